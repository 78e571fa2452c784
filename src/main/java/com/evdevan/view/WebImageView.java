package com.evdevan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that ImageLoader fills with a picture from the web. */
public class WebImageView extends ImageView {

    /**
     * Adds no behaviour of its own; ImageLoader sets the picture.
     */
    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
