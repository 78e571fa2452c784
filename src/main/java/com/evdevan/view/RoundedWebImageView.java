/*
 * Clips the image's drawing to the largest centred circle that fits in the view, reusing one Path
 * across draws.
 */
package com.evdevan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/** A WebImageView that draws its picture clipped to a circle (head pictures). */
public class RoundedWebImageView extends WebImageView {

    private final Path mClip = new Path();

    public RoundedWebImageView(Context context) {
        super(context);
    }

    public RoundedWebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw because the size may change: a 100 x 60 view gets a circle of
        // radius 30 centred at (50, 30).
        mClip.reset();
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
                Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
