/*
 * Callbacks from CameraHelper: opened with the chosen preview size, orientation and mirroring,
 * then each frame's bitmap followed by its engine result, then closed, plus errors.
 */
package com.valmeza.livingdetection.camera;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraDevice;
import android.util.Size;

import com.valmeza.livingdetection.jni.LDTResult;

public interface CameraListener {
    void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    void onPreview(Bitmap bitmap);

    void onCameraClosed();

    void onCameraError(Exception e);

    // 检测引擎对每一帧的结果
    void onStatus(LDTResult ldtResult);
}
