// Stand-in for com.bm.library.PhotoView (a zoomable ImageView library served by no registry): a plain
// ImageView, with the constructor layouts inflate it through.
package com.bm.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
