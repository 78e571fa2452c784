/*
 * Lets a signed-in user change their password. Three fields take the old, new and repeated new
 * password, and each has a button that toggles whether its text is masked. Submit first validates
 * the input locally, then posts uid, old_pw and new_pw to changepassword.php on a
 * ConnectPHPToGetJSON thread. It also shows a progress dialog, which handler hides when the reply
 * arrives. The uid is the id saved in the "userInfo" preferences and read once in onCreate.
 * updatePasswordForChat changes the password separately through JMessageClient and closes the
 * screen on status 0.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.mirirel.android.chatting.utils.HandleResponseCode;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginpwdUpdateActivity extends Activity implements View.OnClickListener {
	
	private ImageView loginpwdBackImg;      //返回按钮
	private EditText loginpwdOld;		//原始密码输入框
	private EditText loginpwdNew;		//新密码输入框
	private EditText loginpwdNewConfirm;	//新密码确认输入框
	private Button btnShowOld;			//显示原始密码
	private Button btnShowNew;			//显示新密码
	private Button btnShowNewConfirm;	//显示新密码确认
	private String URL_LOGINPWD = ConstUtils.BASEURL+"changepassword.php";
	private String oldPassword;
	private String newPassword;
	private String newPasswordConfirm;
	private Button loginpwdSubmit;		//submit button
	/**
	 * Read from "userInfo" in onCreate; when no id is stored it is 0, and that 0 is still sent as
	 * uid.
	 */
	private int id;   //用户id
	private SharedPreferences shared;
	private TextView tvTitle;	//显示标题文字
	/**
	 * A new dialog is created on each submit; handler hides it, so it relies on a submit having
	 * set this field first.
	 */
	private ProgressDialogShowOrHide pdsh;
	private Context context;
	/**
	 * 按钮是否按下标示，true为隐藏，false为显示
	 */
	private boolean isHidden1 = true;
	/**
	 * The old, new and confirm fields each have their own flag; each flag starts true, so the
	 * first press of its button unmasks that field.
	 */
	private boolean isHidden2 = true;
	private boolean isHidden3 = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginpwd_update);
		context = this;
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		id = shared.getInt("id", 0);
		
		loginpwdBackImg = (ImageView) findViewById(R.id.btn_title_back);
		loginpwdBackImg.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("修改密码");
		
		loginpwdOld = (EditText) findViewById(R.id.loginpwd_old);
		loginpwdNew = (EditText) findViewById(R.id.loginpwd_new);
		loginpwdNewConfirm = (EditText) findViewById(R.id.loginpwd_new_confirm);
		
		btnShowOld = (Button) findViewById(R.id.btn_loginpwd_show_old);
		btnShowOld.setOnClickListener(this);
		btnShowNew = (Button) findViewById(R.id.btn_loginpwd_show_new);
		btnShowNew.setOnClickListener(this);
		btnShowNewConfirm = (Button) findViewById(R.id.btn_loginpwd_show_new_confirm);
		btnShowNewConfirm.setOnClickListener(this);
		
		loginpwdSubmit = (Button) findViewById(R.id.btn_loginpwd_submit);
		loginpwdSubmit.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_loginpwd_show_old:     //显示密码按钮
			// HideReturnsTransformationMethod shows the characters and
			// PasswordTransformationMethod masks them again; the flag flips after the branch, so
			// the button text names the next action.
			if (isHidden1) {
				loginpwdOld.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnShowOld.setText("隐藏");
			} else {
				loginpwdOld.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnShowOld.setText("显示");
			}
			isHidden1 = !isHidden1;
			loginpwdOld.postInvalidate();
			// 切换后将EditText光标置于末尾
			CharSequence charSequence = loginpwdOld.getText();
			// An EditText's text is normally Spannable; the check guards the cast before the
			// cursor is moved to the end.
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
			break;
		case R.id.btn_loginpwd_show_new:     //新密码显示按钮
			// Same toggle as the old-password field, driven by isHidden2.
			if (isHidden2) {
				loginpwdNew.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnShowNew.setText("隐藏");
			} else {
				loginpwdNew.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnShowNew.setText("显示");
			}
			isHidden2 = !isHidden2;
			loginpwdNew.postInvalidate();
			// 切换后将EditText光标置于末尾
			charSequence = loginpwdNew.getText();
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
			break;
		case R.id.btn_loginpwd_show_new_confirm:		//新密码确认显示按钮
			// Same toggle again, driven by isHidden3 for the confirmation field.
			if (isHidden3) {
				loginpwdNewConfirm.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				btnShowNewConfirm.setText("隐藏");
			} else {
				loginpwdNewConfirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
				btnShowNewConfirm.setText("显示");
			}
			isHidden3 = !isHidden3;
			loginpwdNewConfirm.postInvalidate();
			// 切换后将EditText光标置于末尾
			charSequence = loginpwdNewConfirm.getText();
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
			break;
		case R.id.btn_loginpwd_submit:         //确定修改按钮
			oldPassword = loginpwdOld.getText().toString();
			newPassword = loginpwdNew.getText().toString();
			newPasswordConfirm = loginpwdNewConfirm.getText().toString();
			// The checks run in order, and each failure returns before any request: old "a", new
			// "b", confirm "c" stops at the mismatch, while old "a", new "a", confirm "a" stops at
			// the same-password check.
			if ("".equals(oldPassword)) {
				Toast.makeText(context, "请输入原密码",Toast.LENGTH_LONG).show();
				return;
			}
			if ("".equals(newPassword)) {
				Toast.makeText(context, "请输入新密码",Toast.LENGTH_LONG).show();
				return;
			}
			if (!newPassword.equals(newPasswordConfirm)) {
				Toast.makeText(context, "新密码输入不一致，请重新输入",Toast.LENGTH_LONG).show();
				return;
			}
			
			if (oldPassword.equals(newPassword)) {
				Toast.makeText(context, "新旧密码相同，请重新输入新密码",Toast.LENGTH_LONG).show();
				return;
			}
			
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// uid is sent as the decimal text of id, for example 42 becomes "42".
			params.add(new BasicNameValuePair("uid", id+""));
			params.add(new BasicNameValuePair("old_pw", oldPassword));
			params.add(new BasicNameValuePair("new_pw", newPassword));
			
			new Thread(new ConnectPHPToGetJSON(URL_LOGINPWD, handler, params))
					.start();
			 // handler runs on the main thread, so it cannot hide the dialog before this click
			 // handler returns and the dialog is shown.
			 pdsh = new ProgressDialogShowOrHide();
			 pdsh.showCustomProgrssDialog("", context);
			break;
		default:
			break;
		}
	}

	/**
	 * Result 0 reports success and closes the screen, 1 reports a failed change and 2 a wrong old
	 * password; any other value shows nothing. The dialog is hidden in every branch, including a
	 * null obj and a JSONException.
	 */
	private Handler handler = new Handler(){
		// This result belongs to the anonymous handler and is separate from any field of the
		// activity.
		private int result;
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj == null){
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			}else{
				try {
					result = ((JSONObject)msg.obj).getInt("result");
					if(result == 0){
						Toast.makeText(context, "登录密码修改成功", Toast.LENGTH_SHORT).show();
						finish();
					}else if(result == 1){
						Toast.makeText(context, "登录密码修改失败", Toast.LENGTH_SHORT).show();
					}else if(result == 2){
						Toast.makeText(context, "原密码错误", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
		
	};
	
	private void updatePasswordForChat(){
		// When isCurrentUserPasswordValid accepts newPassword, the password_same_to_previous
		// message is shown and no update is sent.
		if(JMessageClient.isCurrentUserPasswordValid(newPassword)){
			Toast.makeText(context,
					context.getString(R.string.password_same_to_previous), 
					Toast.LENGTH_SHORT).show();
		}else{
			final ProgressDialog dialog = new ProgressDialog(context);
	        dialog.setMessage(context.getString(R.string.modifying_hint));
	        dialog.show();
	        // Uses the oldPassword and newPassword stored by the last submit click; the dialog is
	        // dismissed before the status is checked, and any non-zero status goes to
	        // HandleResponseCode.onHandle.
	        JMessageClient.updateUserPassword(oldPassword, newPassword, new BasicCallback() {
	            @Override
	            public void gotResult(int status, String desc) {
	                dialog.dismiss();
	                if (status == 0) {
	                	Toast.makeText(context, "登录密码修改成功", Toast.LENGTH_SHORT).show();
						finish();
	                } else {
	                    HandleResponseCode.onHandle(context, status, false);
	                }
	            }
	        });
		}
	}

}
