/*
 * Builds a modal Android Dialog from an inflated layout and exposes its title view and three
 * buttons as public fields. Callers attach their own click listeners, then call show and later
 * dismiss on the same instance.
 */
package com.evdevan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdevan.aq.R;

public class MyDialogCash {

    private Dialog mDialog;

    public TextView titleTV;
    public Button cash_weixin, cash_Alipay, cash_cancel;

    public MyDialogCash(Context context, String title) {

        View view = LayoutInflater.from(context).inflate(
                R.layout.toast_view_cash, null);
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(view);
        // Touches outside the dialog do not close it, so it closes through dismiss or the Back
        // key.
        mDialog.setCanceledOnTouchOutside(false);

        titleTV = (TextView)view.findViewById(R.id.toast_view_titleTV);
        titleTV.setText(title);
        // A null or empty title hides the view with GONE, so it takes no layout space and only the
        // buttons remain.
        titleTV.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        cash_weixin = (Button)view.findViewById(R.id.cash_weixin);
        cash_Alipay = (Button)view.findViewById(R.id.cash_Alipay);
        cash_cancel = (Button)view.findViewById(R.id.cash_cancel);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
