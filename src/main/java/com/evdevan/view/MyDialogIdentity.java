/*
 * Builds a modal Android Dialog from an inflated layout and binds three of its buttons to public
 * fields for callers to wire up before show. Dismiss closes the same private Dialog.
 */
package com.evdevan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.evdevan.aq.R;

public class MyDialogIdentity {

    private Dialog mDialog;

    public Button identityTeacher,identityStudent,identityCancel;
    public Button registerPhoto,registerCamera,negativeCancel;

    public MyDialogIdentity(Context context, String title) {

        View view = LayoutInflater.from(context).inflate(
                R.layout.toast_view_identity, null);
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setContentView(view);
        // Outside touches are ignored, so the user must pick a button or press Back.
        mDialog.setCanceledOnTouchOutside(false);

        identityTeacher = (Button)view.findViewById(R.id.identity_teacher_bt);
        identityStudent = (Button)view.findViewById(R.id.identity_student_bt);
        identityCancel = (Button)view.findViewById(R.id.identity_cancel_bt);

    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
