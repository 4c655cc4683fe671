/*
 * A centred row of numbered TextViews, one per decimal digit of livingTypeList, with exactly one
 * highlighted as the current step.
 */
package com.valmeza.livingdetection.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

// 多个动作时的步骤条，每一位数字一步
public class BreadcrumbsView extends LinearLayout {
    private int step;

    public BreadcrumbsView(Context context, int livingTypeList) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Counts the characters of the decimal form: 12 gives 2 steps and 1234 gives 4, while -12
        // would give 3 because the sign counts.
        int count = String.valueOf(livingTypeList).length();
        for (int i = 1; i <= count; i++) {
            TextView textView = new TextView(context);
            textView.setText(String.valueOf(i));
            textView.setPadding(24, 8, 24, 8);
            addView(textView);
        }
        select(0);
    }

    // 进入下一个动作
    public void nextStep() {
        // Past the last step, the index matches no child, so nothing stays highlighted.
        select(step + 1);
    }

    private void select(int index) {
        step = index;
        for (int i = 0; i < getChildCount(); i++) {
            TextView textView = (TextView) getChildAt(i);
            textView.setSelected(i == index);
            textView.setTextColor(i == index ? Color.BLUE : Color.GRAY);
        }
    }
}
