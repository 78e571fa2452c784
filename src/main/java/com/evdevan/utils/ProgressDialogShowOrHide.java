/*
 * Holds one progress dialog: showing builds and shows a new one, and hiding dismisses it only
 * while it is showing.
 */
package com.evdevan.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 网络请求时显示、收到回复后隐藏的进度框。
 */
public class ProgressDialogShowOrHide {

	private ProgressDialog dialog;

	public void showCustomProgrssDialog(String msg, Context context) {
		dialog = new ProgressDialog(context);
		// An empty msg falls back to the default loading text, and a null msg is passed through
		// unchanged.
		dialog.setMessage("".equals(msg) ? "加载中..." : msg);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void hideCustomProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
