/*
 * Inflates a three-button layout into a Dialog with a custom style. The constructor fills the
 * public button fields; the caller sets their listeners and calls show and dismiss. A tap outside
 * the dialog cancels it.
 */
package com.evdevan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdevan.aq.R;

/**
 * The take-photo / pick-photo / cancel dialog. Callers attach their own click listeners to the
 * public buttons and dismiss the dialog themselves.
 */
public class MyDialogBt {

    private Dialog mDialog;

    public Button registerCamera, registerPhoto, negativeCancel;

    public MyDialogBt(Context context, String title) {
        // Inflated without a parent because the Dialog becomes its container through
        // setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view_btn, null);
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(true);

        // When title is null or empty, the title view keeps the visibility the layout gives it;
        // only a real title is set and made visible.
        if (title != null && !title.isEmpty()) {
            TextView titleTV = (TextView) view.findViewById(R.id.toast_view_titleTV);
            titleTV.setText(title);
            titleTV.setVisibility(View.VISIBLE);
        }
        registerCamera = (Button) view.findViewById(R.id.register_camera_bt);
        registerPhoto = (Button) view.findViewById(R.id.register_photo_bt);
        negativeCancel = (Button) view.findViewById(R.id.register_cancel_bt);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
