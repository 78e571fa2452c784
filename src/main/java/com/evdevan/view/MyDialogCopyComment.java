/*
 * Builds an Android Dialog from an inflated layout with two public buttons. Callers set their
 * listeners and call show, then close it through dismiss, since the Dialog itself stays private.
 */
package com.evdevan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.evdevan.aq.R;

public class MyDialogCopyComment {

    private Dialog mDialog;

    public Button mBtnCopyComment;
    public Button mBtnCancel;

    public MyDialogCopyComment(Context context) {

        View view = LayoutInflater.from(context).inflate(
                R.layout.toast_view_copycomment, null);
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(view);
        // Unlike the cash dialog, a touch outside this one closes it too.
        mDialog.setCanceledOnTouchOutside(true);

        mBtnCopyComment = (Button) view.findViewById(R.id.btn_copycomment);
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancelcopy);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

}
