/*
 * Drives the detection flow under Robolectric with a shadow camera; FaceAuthActivityTest imports
 * its static helpers. detecting is start plus granted permissions and a ready preview texture, and
 * deliverFrames stands in for the framework's texture updates. results is static and cleared only
 * by start, so every case must start through start or detecting before reading it.
 */
package com.valmeza.livingdetection.activity;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.*;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.widget.TextView;

import com.ifaa.esfaceauth.R;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.zaldano.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.ArrayList;
import java.util.List;

// The start: opens the app and runs one whole detection (-DlivingTypeList=12) on Robolectric's
// camera shadows, printing what the screen shows. Its device helpers serve the tests too.
@RunWith(RobolectricTestRunner.class)
public class Example {
    static final List<EsLivingDetectResult> results = new ArrayList<>();

    // a front camera "1" with one 1280x720 output
    static CameraManager addFrontCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(LENS_FACING, LENS_FACING_FRONT);
        // With a front lens, sensor 270 gives displayOrientation 90 at rotation 0 in CameraHelper.
        shadow.set(SENSOR_ORIENTATION, 270);
        // A single output size, so startPreview always picks 1280x720 whatever the view's area.
        shadow.set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // "1" is EsLivingDetectionManager's default cameraID. Cases that skip this call see no
        // such camera.
        shadowOf(cameraManager).addCamera("1", characteristics);
        return cameraManager;
    }

    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // opens MainActivity, starts detection from it and opens the screen that this starts
    static ActivityController<FaceAuthActivity> start(int livingTypeList) {
        results.clear();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EsLivingDetectionManager.startLivingDetect(main, "token-42", livingTypeList, new EsLivingDetectCallback() {
            @Override
            public void onFinish(EsLivingDetectResult result) {
                results.add(result);
            }
        });
        // getNextStartedActivity returns the intent that startLivingDetect fired from
        // MainActivity, so the screen receives its extras. setup then runs create, start and
        // resume.
        return Robolectric.buildActivity(FaceAuthActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    // permissions granted, the screen open and its preview surface available
    static ActivityController<FaceAuthActivity> detecting(int livingTypeList) {
        grantPermissions();
        ActivityController<FaceAuthActivity> controller = start(livingTypeList);
        TextureView view = controller.get().findViewById(R.id.texture_preview);
        // The test supplies a texture and fires the availability callback itself, which reaches
        // openCamera through CameraHelper's listener.
        view.setSurfaceTexture(new SurfaceTexture(0));
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), view.getWidth(), view.getHeight());
        // Idling runs the queued camera callbacks (onOpened, session configured, repeating
        // request), so captureSession is set before any frame is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void deliverFrames(Activity screen, int count) {
        TextureView view = screen.findViewById(R.id.texture_preview);
        for (int i = 0; i < count; i++) {
            // Each call is one frame: getBitmap, detect and onStatus. Idling then runs whatever
            // the screen posted to the main thread.
            view.getSurfaceTextureListener().onSurfaceTextureUpdated(view.getSurfaceTexture());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        addFrontCamera();
        // Integer.getInteger reads the system property and falls back to 12, which means blink
        // then open mouth.
        FaceAuthActivity screen = detecting(Integer.getInteger("livingTypeList", 12)).get();
        TextView title = screen.findViewById(R.id.tv_face_status);
        System.out.println("title: " + title.getText());
        // Runs until onFinish fires. LDTNative counts 10 frames per action, so 12 ends on frame
        // 20.
        while (results.isEmpty()) {
            CharSequence before = title.getText();
            deliverFrames(screen, 1);
            if (!title.getText().equals(before)) {
                System.out.println("title: " + title.getText());
            }
        }
        EsLivingDetectResult result = results.get(0);
        // getData() is dereferenced here, so this line relies on a non-null data string.
        System.out.println("result: code " + result.getCode() + ", msg " + result.getMsg() + ", token " + result.getToken()
                + ", data length " + result.getData().length());
    }
}
