/*
 * Starts a liveness run. startLivingDetect saves the token in a static field, passes the action
 * digits to LDTNative.init, then opens FaceAuthActivity with the same digits and the callback. All
 * state here is static, so a second start replaces the first token. The single LivingViewStyle
 * instance is shared by every run.
 */
package com.valmeza.livingdetection;

import android.content.Context;

import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.jni.LDTNative;
import com.valmeza.livingdetection.util.MyLog;

// 活体检测入口
public class EsLivingDetectionManager {
    // 前置摄像头
    public static String cameraID = "1";
    public static String _token;

    private static final LivingViewStyle livingViewStyle = new LivingViewStyle();

    public static LivingViewStyle LivingViewStyleInstance() {
        return livingViewStyle;
    }

    // 开始活体检测，livingTypeList 每一位数字是一个动作
    public static void startLivingDetect(Context context, String token, int livingTypeList, EsLivingDetectCallback callback) {
        MyLog.debug("EsLivingDetectionManager startLivingDetect");
        _token = token;
        LDTNative.init(livingTypeList);
        FaceAuthActivity.startFaceAuthActivity(context, livingTypeList, callback);
    }
}
