/*
 * Builds an Android Dialog holding three public buttons from an inflated layout. The caller
 * attaches click listeners and calls show, then closes it through dismiss, since the Dialog field
 * is private and reachable only through these two methods.
 */
package com.evdevan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.evdevan.aq.R;

public class MyDialogFontSize {

    private Dialog mDialog;

    public Button btnFontSizeS;
    public Button btnFontSizeM;
    public Button btnFontSizeL;

    public MyDialogFontSize(Context context) {

        View view = LayoutInflater.from(context).inflate(
                R.layout.font_size_btn, null);
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(view);
        // A touch outside the dialog closes it without any button firing.
        mDialog.setCanceledOnTouchOutside(true);

        btnFontSizeS = (Button) view.findViewById(R.id.btn_size_s);
        btnFontSizeM = (Button) view.findViewById(R.id.btn_size_m);
        btnFontSizeL = (Button) view.findViewById(R.id.btn_size_l);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

}
