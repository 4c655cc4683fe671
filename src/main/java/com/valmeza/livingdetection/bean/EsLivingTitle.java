/*
 * Maps action names to prompt strings through each constant's string resource, so the text follows
 * the device language.
 */
package com.valmeza.livingdetection.bean;

import android.content.Context;

import com.ifaa.esfaceauth.R;

// 检测动作的提示，顺序即动作数字 1..4
public enum EsLivingTitle {
    BLINK(R.string.living_title_blink),
    OPEN_MOUTH(R.string.living_title_open_mouth),
    SHAKE_HEAD(R.string.living_title_shake_head),
    NOD_HEAD(R.string.living_title_nod_head);

    private final int titleId;

    EsLivingTitle(int titleId) {
        this.titleId = titleId;
    }

    // 按名称取提示文字，没有对应的则原样返回
    public static String getTitleWithTitleEnum(Context context, String name) {
        for (EsLivingTitle title : values()) {
            // The match is exact and case-sensitive against the constant name, so "blink" or
            // "title_BLINK" falls through and comes back unchanged.
            if (title.name().equals(name)) {
                return context.getString(title.titleId);
            }
        }
        return name;
    }
}
