// Stand-in for the native liveness engine, which is not here: it looks at no face, 10 frames an action.
package com.valmeza.livingdetection.jni;

import android.graphics.Bitmap;
import android.util.Base64;

import com.valmeza.livingdetection.bean.EsLivingTitle;

import java.io.ByteArrayOutputStream;

public class LDTNative {
    private static final int FRAMES_PER_ACTION = 10;
    private static String actions = "";
    private static int frames;

    // 每一位数字是一个动作，从头开始
    public static void init(int livingTypeList) {
        actions = String.valueOf(livingTypeList);
        frames = 0;
    }

    public static LDTResult detect(Bitmap frame) {
        if (frame == null) {
            return new LDTResult(0, "没有图像", "");
        }
        int total = actions.length() * FRAMES_PER_ACTION;
        frames = Math.min(frames + 1, total);
        int digit = actions.charAt((frames - 1) / FRAMES_PER_ACTION) - '0';
        if (digit < 1 || digit > EsLivingTitle.values().length) {
            return new LDTResult(0, "不支持的动作: " + digit, "");
        }
        if (frames == total) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return new LDTResult(100, "", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        }
        if (frames % FRAMES_PER_ACTION == 0) {
            return new LDTResult(-98, "", "");
        }
        return new LDTResult(frames * 100 / total, "title_" + EsLivingTitle.values()[digit - 1].name(), "");
    }
}
