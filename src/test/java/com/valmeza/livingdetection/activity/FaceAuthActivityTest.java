/*
 * Checks each way a run ends (success, refused permission, missing camera, back button, engine
 * error, timeout, disconnect) and that titles and breadcrumbs move with frames. Every ending must
 * report exactly one result with its code. Cases reuse Example's helpers and its static results
 * list. Several restart within one test, and each start clears results.
 */
package com.valmeza.livingdetection.activity;

import static com.valmeza.livingdetection.activity.Example.*;
import static com.valmeza.livingdetection.constants.EsLivingDetectErrorCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ifaa.esfaceauth.R;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.zaldano.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FaceAuthActivityTest {

    /**
     * Because it fails on any second callback, this also checks that no path reports twice.
     */
    private static EsLivingDetectResult onlyResult(int code) {
        assertEquals(1, results.size());
        assertEquals(code, results.get(0).getCode());
        return results.get(0);
    }

    private static void idleOneSecond() {
        // Advances the paused main looper by one second, running delayed posts such as the screen
        // closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void launcherOpensMainActivity() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zaldano.app");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isResumed());
    }

    @Test
    public void startOpensScreenWithBreadcrumbs() {
        // There is no permission and no camera here, so the screen stays on its initializing
        // title. 12 has two digits, giving two breadcrumbs.
        FaceAuthActivity screen = start(12).get();
        assertEquals(screen.getString(R.string.living_title_initializing), ((TextView) screen.findViewById(R.id.tv_face_status)).getText().toString());
        assertEquals(2, screen.breadcrumbsView.getChildCount());
    }

    @Test
    public void refusedPermissionEndsScreen() {
        FaceAuthActivity screen = start(1).get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Both requested permissions are answered as denied.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        onlyResult(ELD_PERMISSION);
        idleOneSecond();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraOpensOnlyWhenDeviceHasIt() {
        grantPermissions();
        ActivityController<FaceAuthActivity> controller = start(1);
        // No camera has been added yet in this test, so opening fails with the message checked
        // below.
        idleOneSecond();
        controller.pause().stop();
        assertEquals("前置摄像头不可用", onlyResult(ELD_EXCEPTION).getMsg());

        addFrontCamera();
        ViewGroup.LayoutParams preview = detecting(1).get().findViewById(R.id.texture_preview).getLayoutParams();
        // Preview height follows the 1280x720 output turned upright: a width of 720 gives a height
        // of 1280.
        assertEquals(preview.width * 1280 / 720, preview.height);
    }

    @Test
    public void framesMoveTitlesAndBreadcrumbs() {
        addFrontCamera();
        FaceAuthActivity screen = detecting(12).get();
        TextView title = screen.findViewById(R.id.tv_face_status);
        // Frame 1 of 20 for actions 12: digit 1 is BLINK, and progress is 1 * 100 / 20 = 5.
        deliverFrames(screen, 1);
        assertEquals(screen.getString(R.string.living_title_blink), title.getText().toString());
        // Frame 10 ends the first action with -98, and frame 11 reads digit 2, OPEN_MOUTH, so the
        // second breadcrumb becomes selected.
        deliverFrames(screen, 10);
        assertEquals(screen.getString(R.string.living_title_open_mouth), title.getText().toString());
        assertTrue(screen.breadcrumbsView.getChildAt(1).isSelected());
    }

    @Test
    public void lastFrameSucceedsOnceAndClosesLater() {
        addFrontCamera();
        ActivityController<FaceAuthActivity> controller = detecting(1);
        // With action 1 the total is 10 frames, so frame 10 returns process 100 with the base64
        // JPEG as data.
        deliverFrames(controller.get(), 10);
        EsLivingDetectResult result = onlyResult(ELD_SUCCESS);
        assertEquals("token-42", result.getToken());
        assertFalse(result.getData().isEmpty());
        assertFalse(controller.get().isFinishing());
        idleOneSecond();
        assertTrue(controller.get().isFinishing());
        // A frame after finishing, followed by the stop, must not add a second result.
        deliverFrames(controller.get(), 1);
        controller.pause().stop();
        onlyResult(ELD_SUCCESS);
    }

    @Test
    public void backButtonCancelsOnce() {
        ActivityController<FaceAuthActivity> controller = start(1);
        controller.get().findViewById(R.id.btn_back).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        idleOneSecond();
        assertEquals("用户主动取消", onlyResult(ELD_CANCLE).getMsg());
    }

    @Test
    public void engineErrorTimeoutAndCameraErrorEndInTheirCodes() {
        CameraManager cameraManager = addFrontCamera();
        // For actions 15, frames 1 to 10 run BLINK. Frame 11 reads digit 5, beyond the four
        // EsLivingTitle constants, which gives the unsupported-action message.
        deliverFrames(detecting(15).get(), 11);
        assertEquals("不支持的动作: 5", onlyResult(ELD_EXCEPTION).getMsg());

        FaceAuthActivity screen = detecting(1).get();
        // Moving the recorded start back 31 s makes the next frame count as past the screen's time
        // limit.
        screen.timeing -= 31_000; // started 31 s ago
        deliverFrames(screen, 1);
        onlyResult(ELD_TIMEOUT);

        ActivityController<FaceAuthActivity> controller = detecting(1);
        // A disconnect goes through onError to onCameraError, which ends the run as ELD_EXCEPTION.
        shadowOf(cameraManager).triggerDisconnect();
        idleOneSecond();
        controller.pause().stop();
        onlyResult(ELD_EXCEPTION);
    }
}
