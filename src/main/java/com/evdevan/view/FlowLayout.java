/*
 * Wraps children into left-to-right rows. measureRows sizes each visible child and finds where
 * rows break, and layoutRows applies the same break rule to place them, so the two must stay in
 * step. Both are static and take the parent and a gap, so another ViewGroup can reuse them;
 * FlowLayout itself passes a gap of 0. Children whose params carry no margins are read through a
 * zero-margin copy.
 */
package com.evdevan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** A ViewGroup whose children (with their margins) wrap into rows, left to right. */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measureRows(this, widthMeasureSpec, heightMeasureSpec, 0);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutRows(this, r - l, 0);
    }

    /**
     * Measures the children of parent as wrapping rows; gap is added between children and rows
     * on top of their margins. Returns the parent's measured width and height.
     */
    public static int[] measureRows(ViewGroup parent, int widthMeasureSpec, int heightMeasureSpec, int gap) {
        // With an UNSPECIFIED width there is no real limit, so the children never wrap.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int inner = maxWidth - parent.getPaddingLeft() - parent.getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            MarginLayoutParams lp = margins(child);
            int used = parent.getPaddingLeft() + parent.getPaddingRight() + lp.leftMargin + lp.rightMargin;
            child.measure(getChildMeasureSpec(widthMeasureSpec, used, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, parent.getPaddingTop() + parent.getPaddingBottom()
                            + lp.topMargin + lp.bottomMargin, lp.height));
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A row breaks only when it already holds a child (x > 0), so a child wider than the
            // row is placed alone rather than after an empty row. Example: inner 300, widths 120,
            // 120, 120, gap 0: x goes 120, then 240, then 360 > 300 breaks, giving rows of two and
            // one.
            if (x > 0 && x + w > inner) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += w + gap;
            // x carries a trailing gap after each child, so that gap is taken off before the row
            // width is compared with the widest so far.
            widest = Math.max(widest, x - gap);
            rowHeight = Math.max(rowHeight, h);
        }
        // Adds the last row, which the loop never closes, and the vertical padding.
        height += rowHeight + parent.getPaddingTop() + parent.getPaddingBottom();
        widest += parent.getPaddingLeft() + parent.getPaddingRight();
        // resolveSize fits the wanted size to the spec: an EXACTLY size wins, and an AT_MOST size
        // caps it.
        return new int[] {resolveSize(widest, widthMeasureSpec), resolveSize(height, heightMeasureSpec)};
    }

    /** Places the measured children of parent in wrapping rows within width. */
    public static void layoutRows(ViewGroup parent, int width, int gap) {
        // x starts at the left padding and is tested against the width less the right padding,
        // which matches measureRows' test of x from 0 against the width less both paddings.
        int inner = width - parent.getPaddingRight();
        int x = parent.getPaddingLeft(), y = parent.getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            MarginLayoutParams lp = margins(child);
            int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Same break rule as in measureRows, so children land in the rows that were measured.
            if (x > parent.getPaddingLeft() && x + w > inner) {
                x = parent.getPaddingLeft();
                y += rowHeight + gap;
                rowHeight = 0;
            }
            // The child sits inside its margins at its measured size, so measure must have run
            // before layout.
            child.layout(x + lp.leftMargin, y + lp.topMargin,
                    x + lp.leftMargin + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
            x += w + gap;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    private static MarginLayoutParams margins(View child) {
        LayoutParams lp = child.getLayoutParams();
        // new MarginLayoutParams(lp) keeps the width and height and sets every margin to zero.
        return lp instanceof MarginLayoutParams ? (MarginLayoutParams) lp : new MarginLayoutParams(lp);
    }

    /**
     * Together with the generate methods below, this makes children added to FlowLayout itself
     * carry MarginLayoutParams, so margins() normally returns the child's own params.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p)
                : new MarginLayoutParams(p);
    }
}
