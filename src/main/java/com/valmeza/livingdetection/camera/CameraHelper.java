/*
 * Opens one camera2 device by id and draws its preview into a TextureView. For every frame drawn
 * while a capture session exists, it takes the view's bitmap, runs LDTNative.detect on it, and
 * reports each step through a CameraListener. Builder must set every field before start(). From
 * there, start waits for the texture, openCamera asks CameraManager, onOpened picks a size and
 * orientation and creates the session, and onConfigured starts the repeating preview request.
 * cameraDevice and captureSession are the shared state: callbacks set them, stop and onError clear
 * them, and openCamera and the frame handler check them.
 */
package com.valmeza.livingdetection.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.valmeza.livingdetection.jni.LDTNative;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.MyLog;

import java.util.Arrays;
import java.util.Collections;

// camera2 预览，每一帧交给检测引擎
public class CameraHelper {
    private CameraListener cameraListener;
    private String specificCameraId;
    private CameraManager cameraManager;
    private TextureView textureView;
    /**
     * Must be set before the camera opens: startPreview multiplies its x and y with no null check,
     * and that area chooses the output size.
     */
    private Point previewViewSize;
    /**
     * Counted in quarter turns; startPreview multiplies it by 90.
     */
    private int rotation;

    /**
     * Non-null from onOpened until stop or onError; openCamera uses it to refuse a second open.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private Surface surface;

    // 设备是否有这个摄像头
    public static boolean isCameraCanUse(Context context, String cameraId) throws CameraAccessException {
        // Exact string match against the listed ids. getCameraIdList can throw
        // CameraAccessException, which the caller must handle.
        return Arrays.asList(((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraIdList()).contains(cameraId);
    }

    public void start() {
        // The listener is attached first. If the texture is not ready yet,
        // onSurfaceTextureAvailable opens the camera later; if it is ready, the camera opens now.
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        if (textureView.isAvailable()) {
            openCamera();
        }
    }

    public void stop() {
        // The session closes before the device. onCameraClosed fires only when a device was open,
        // so calling stop twice reports the close once.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
            surface.release();
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
            cameraListener.onCameraClosed();
        }
    }

    private void openCamera() {
        // 已打开的不再重复打开
        if (cameraDevice != null) {
            return;
        }
        try {
            // A null handler delivers stateCallback on the calling thread's looper. Failures such
            // as a missing camera permission or an unknown id go to onCameraError instead of
            // propagating.
            cameraManager.openCamera(specificCameraId, stateCallback, null);
        } catch (Exception e) {
            cameraListener.onCameraError(e);
        }
    }

    private void startPreview(CameraCharacteristics characteristics) throws CameraAccessException {
        // 取与预览控件面积最接近的输出尺寸
        Size previewSize = null;
        int area = previewViewSize.x * previewViewSize.y;
        // The closest area wins and aspect ratio is ignored. For a 720x1280 view (area 921600),
        // 1280x720 (difference 0) beats 1920x1080 (difference 1152000). On a tie, the strict <
        // keeps the earlier size.
        for (Size size : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class)) {
            if (previewSize == null || Math.abs(size.getWidth() * size.getHeight() - area)
                    < Math.abs(previewSize.getWidth() * previewSize.getHeight() - area)) {
                previewSize = size;
            }
        }
        // 由传感器方向和屏幕旋转算出显示方向，前置镜头镜像
        boolean isMirror = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        int orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Example: front lens, sensor 270, rotation 0 gives (360 - 270) % 360 = 90. With rotation
        // 1 it gives (360 - 0) % 360 = 0, the outer % turning 360 into 0. A back lens with sensor
        // 90 and rotation 1 gives (90 - 90 + 360) % 360 = 0.
        int displayOrientation = isMirror ? (360 - (orientation + rotation * 90) % 360) % 360 : (orientation - rotation * 90 + 360) % 360;
        // Reported before the surface and session exist, so a listener can size its view for
        // previewSize before any frame arrives.
        cameraListener.onCameraOpened(cameraDevice, cameraDevice.getId(), previewSize, displayOrientation, isMirror);

        textureView.getSurfaceTexture().setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        surface = new Surface(textureView.getSurfaceTexture());
        final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(surface);
        // new Handler() takes the current thread's looper, which exists because onOpened runs on
        // the looper that openCamera was called from.
        cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(@NonNull CameraCaptureSession session) {
                captureSession = session;
                try {
                    session.setRepeatingRequest(builder.build(), null, null);
                } catch (Exception e) {
                    cameraListener.onCameraError(e);
                }
            }

            @Override
            public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                cameraListener.onCameraError(new Exception("预览配置失败"));
            }
        }, new Handler());
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            try {
                startPreview(cameraManager.getCameraCharacteristics(camera.getId()));
            } catch (Exception e) {
                cameraListener.onCameraError(e);
            }
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // A disconnect is handled like an error with code ERROR_CAMERA_DISABLED: the device is
            // closed and the error reported.
            onError(camera, ERROR_CAMERA_DISABLED);
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            camera.close();
            // Cleared so openCamera may open again. stop will then not call onCameraClosed for
            // this device.
            cameraDevice = null;
            cameraListener.onCameraError(new Exception("摄像头出错: " + error));
        }
    };

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        // 每一帧预览交给检测引擎
        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            // Updates that arrive before onConfigured, or after stop, are ignored.
            if (captureSession == null) {
                return;
            }
            // The bitmap has the view's width and height, not previewSize.
            Bitmap bitmap = textureView.getBitmap();
            cameraListener.onPreview(bitmap);
            // Detection runs synchronously on the thread delivering texture updates, after
            // onPreview has seen the same bitmap, so a slow detect delays the next frame.
            LDTResult ldtResult = LDTNative.detect(bitmap);
            MyLog.debug("CameraHelper frame: " + ldtResult.process + " " + ldtResult.msg);
            cameraListener.onStatus(ldtResult);
        }
    };

    public static class Builder {
        /**
         * One helper per Builder: build() returns the same object every time, and no setter checks
         * its value.
         */
        private final CameraHelper helper = new CameraHelper();

        public Builder cameraListener(CameraListener cameraListener) {
            helper.cameraListener = cameraListener;
            return this;
        }

        public Builder specificCameraId(String specificCameraId) {
            helper.specificCameraId = specificCameraId;
            return this;
        }

        public Builder context(Context context) {
            helper.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            return this;
        }

        public Builder previewOn(TextureView textureView) {
            helper.textureView = textureView;
            return this;
        }

        public Builder previewViewSize(Point previewViewSize) {
            helper.previewViewSize = previewViewSize;
            return this;
        }

        public Builder rotation(int rotation) {
            helper.rotation = rotation;
            return this;
        }

        public CameraHelper build() {
            return helper;
        }
    }
}
