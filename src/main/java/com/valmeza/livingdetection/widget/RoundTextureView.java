/*
 * A TextureView whose content can be clipped to a rounded rectangle of the set radius.
 */
package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;

// 圆角预览
public class RoundTextureView extends TextureView {
    private int radius;

    public RoundTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    // 按 radius 裁剪成圆角
    public void turnRound() {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // radius is read whenever the outline is computed, so after setRadius you must
                // call turnRound or invalidateOutline again. Before setRadius it is 0, giving
                // square corners.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
        invalidateOutline();
    }
}
