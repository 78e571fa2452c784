/*
 * Lays out its radio buttons in wrapping rows by handing measuring and placement to FlowLayout's
 * static helpers, passing the same gap to both passes.
 */
package com.evdevan.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.evdevan.view.FlowLayout;

/** A RadioGroup whose buttons wrap into rows instead of one line. */
public class FlowRadioGroup extends RadioGroup {

    public FlowRadioGroup(Context context) {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 8 dp converted to whole pixels: at density 2.75 that is 22.
     */
    private int gap() {
        return (int) (8 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = FlowLayout.measureRows(this, widthMeasureSpec, heightMeasureSpec, gap());
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        FlowLayout.layoutRows(this, r - l, gap());
    }
}
