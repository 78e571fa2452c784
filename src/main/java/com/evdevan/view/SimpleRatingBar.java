/*
 * Draws five stars in a row. Each gets a grey star, then the same star in orange, clipped to the
 * part of the rating that falls on it. setRating clamps the value to 0..5 and redraws, and
 * onMeasure asks for 16 dp per star.
 */
package com.evdevan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A row of five stars filled up to the rating (which may be fractional). */
public class SimpleRatingBar extends View {

    private static final int STARS = 5;

    private float mRating = 0;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();

    public SimpleRatingBar(Context context) {
        super(context);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getNumberOfStars() {
        return STARS;
    }

    public void setRating(float rating) {
        // Example: 7 becomes 5 and -1 becomes 0.
        mRating = Math.max(0, Math.min(STARS, rating));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STARS, widthMeasureSpec),
                resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each star gets a square cell: the height, or a fifth of the width if that is smaller.
        float size = Math.min(getHeight(), getWidth() / (float) STARS);
        for (int i = 0; i < STARS; i++) {
            // The star is centred in cell i with a radius of 90 percent of half the cell.
            buildStar(i * size + size / 2, size / 2, size / 2 * 0.9f);
            mPaint.setColor(0xFFDDDDDD);
            canvas.drawPath(mStar, mPaint);
            // Part of star i that is filled: a rating of 3.4 gives 1 for stars 0 to 2, 0.4 for
            // star 3 and 0 for star 4.
            float fill = Math.max(0, Math.min(1, mRating - i));
            if (fill > 0) {
                canvas.save();
                // The clip is horizontal, so a partial star fills from its left edge.
                canvas.clipRect(i * size, 0, i * size + size * fill, size);
                mPaint.setColor(0xFFFFB400);
                canvas.drawPath(mStar, mPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Ten points, 36 degrees apart and starting straight up, alternate between the outer radius
     * and 40 percent of it, which makes a five-pointed star.
     */
    private void buildStar(float cx, float cy, float r) {
        mStar.reset();
        for (int k = 0; k < 10; k++) {
            double angle = Math.PI / 5 * k - Math.PI / 2;
            float radius = k % 2 == 0 ? r : r * 0.4f;
            float x = cx + (float) (radius * Math.cos(angle));
            float y = cy + (float) (radius * Math.sin(angle));
            if (k == 0) {
                mStar.moveTo(x, y);
            } else {
                mStar.lineTo(x, y);
            }
        }
        mStar.close();
    }
}
