/*
 * Mutable text and background colours stored as ARGB ints, black on white until a setter runs.
 * EsLivingDetectionManager holds the one shared instance.
 */
package com.valmeza.livingdetection.bean;

import android.graphics.Color;

// 检测界面的颜色
public class LivingViewStyle {
    private int textColor = Color.BLACK;
    private int backGroundColor = Color.WHITE;

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBackGroundColor() {
        return backGroundColor;
    }

    public void setBackGroundColor(int backGroundColor) {
        this.backGroundColor = backGroundColor;
    }
}
