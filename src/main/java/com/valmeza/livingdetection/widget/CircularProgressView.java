/*
 * Draws a grey ring and a blue arc whose sweep follows progress. setProgress animates each change,
 * redrawing on every animation frame.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// 环形进度条，0..100
public class CircularProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();
    private int progress;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Inset by 6, half the 12 px stroke width, so the stroke stays inside the view's bounds.
        rectF.set(6, 6, getWidth() - 6, getHeight() - 6);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(rectF, paint);
        paint.setColor(Color.BLUE);
        // Starts at 12 o'clock (-90 degrees) and sweeps clockwise: progress 25 gives 90 degrees.
        // Nothing limits progress to 0..100.
        canvas.drawArc(rectF, -90, 360f * progress / 100, false, paint);
    }

    // 在 animTime 毫秒内过渡到 progress
    public void setProgress(int progress, int animTime) {
        // Animates from the value currently shown, so a new call continues from where the ring is.
        // An animTime of 0 reaches the target on the first update.
        ValueAnimator animator = ValueAnimator.ofInt(this.progress, progress);
        animator.setDuration(animTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircularProgressView.this.progress = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }
}
