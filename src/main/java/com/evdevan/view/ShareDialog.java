package com.evdevan.view;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evdevan.activity.SelectPicPopupWindowActivity;

/**
 * The share sheet for a post. SelectPicPopupWindowActivity is a Dialog (despite its name), so the
 * caller opens this with show(). The sheet shares the link, title and text; the picture forms of
 * the constructor are taken as the caller gives them, and the sheet keeps its logo as the image.
 */
public class ShareDialog extends SelectPicPopupWindowActivity {

    public ShareDialog(Activity context, String url, String title, String content) {
        super(context, url, title, content);
    }

    /**
     * Builds the same sheet as the four-argument form; image and imageUrl are not passed to the
     * superclass.
     */
    public ShareDialog(Activity context, String url, String title, String content,
                       Bitmap image, String imageUrl) {
        super(context, url, title, content);
    }
}
