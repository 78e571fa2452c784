/*
 * Lets the user reset their login password after proving ownership of a mobile number with an SMS
 * code. Tapping the code button validates the number, clears any stored code, asks MsgCheckUtil to
 * send a code and starts a 60-second countdown that blocks re-sending. msgHandler stores the code
 * that arrives. Tapping reset checks every field in a fixed order, then posts the number and new
 * password to findpassword.php on a worker thread. handler shows the outcome, closing the screen
 * on success.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.MsgCheckUtil;
import com.evdevan.utils.PhoneFormatCheckUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetpwdActivity extends Activity implements View.OnClickListener {

	private Context context;
	private String mobileStr;
	/**
	 * Code most recently delivered through msgHandler; it stays empty until a code arrives, so no
	 * entered code can match before then.
	 */
	private String code = "";
	private String codeMobile = "";// 验证码发送到的手机号
	private String security_code;
	private String password, passwordConfirm;
	private EditText resetpwdMobile, resetpwdCode, resetpwdPwd,
			resetpwdPwdConfirm;
	private ImageView resetpwdBackImg;
	private Button btnResetpwdCode;
	private Button btnResetpwdShow1;
	private Button btnResetpwdShow2;
	private boolean isHidden1 = true;
	private boolean isHidden2 = true;

	private Button btnResetpwd;
	private TimeCount time;
	private TextView tv;
	// 加载窗口
	private ProgressDialogShowOrHide pdsh;

	/**
	 * Endpoint that receives the reset request built in onClick.
	 */
	private String URL_FINDPWD = ConstUtils.BASEURL + "findpassword.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd);
		context = this;
		initView();
		// Countdown of 60000 ms ticking every 1000 ms, so the code button is locked for about a
		// minute after each send.
		time = new TimeCount(60 * 1000, 1000);
		tv = (TextView) this.findViewById(R.id.titleTv);
		tv.setText("忘记密码");
	}


	private void initView() {
		resetpwdMobile = (EditText) findViewById(R.id.resetpwd_mobile);
		resetpwdCode = (EditText) findViewById(R.id.resetpwd_code);
		resetpwdPwd = (EditText) findViewById(R.id.resetpwd_psw);
		resetpwdPwdConfirm = (EditText) findViewById(R.id.resetpwd_psw_confirm);

		resetpwdBackImg = (ImageView) findViewById(R.id.btn_title_back);
		resetpwdBackImg.setOnClickListener(this);

		btnResetpwdCode = (Button) findViewById(R.id.btn_resetpwd_code);
		btnResetpwdCode.setOnClickListener(this);

		btnResetpwdShow1 = (Button) findViewById(R.id.btn_resetpwd_show1);
		btnResetpwdShow1.setOnClickListener(this);

		btnResetpwdShow2 = (Button) findViewById(R.id.btn_resetpwd_show2);
		btnResetpwdShow2.setOnClickListener(this);

		btnResetpwd = (Button) findViewById(R.id.btn_resetpwd);
		btnResetpwd.setOnClickListener(this);
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 获取验证码
		case R.id.btn_resetpwd_code:
			mobileStr = resetpwdMobile.getText().toString();
			if ("".equals(mobileStr)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			} else if (!PhoneFormatCheckUtils.isPhoneLegal(mobileStr)) {
				Toast.makeText(this, "您输入的手机号码不正确，请重新输入",
						Toast.LENGTH_SHORT).show();
			} else {
				// Clearing the old code first means a code received for an earlier request cannot
				// validate this one, and codeMobile ties the coming code to this number.
				code = "";
				codeMobile = mobileStr;
				MsgCheckUtil checkUtil = new MsgCheckUtil(msgHandler, mobileStr);
				checkUtil.sendMsgReq2();
				// Starts the lock on the code button at the moment the request is made, not when
				// the code arrives.
				time.start();
			}
			break;
		// 返回上一页
		case R.id.btn_title_back:
			finish();
			break;
		// 显示
		case R.id.btn_resetpwd_show1:
			// isHidden1 tracks the current state, so each tap flips the field between masked and
			// plain text and relabels the button to the opposite action.
			if (isHidden1) {
				// 设置EditText文本为可见的
				resetpwdPwd.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				btnResetpwdShow1.setText("隐藏");
			} else {
				// 设置EditText文本为隐藏的
				resetpwdPwd.setTransformationMethod(PasswordTransformationMethod
						.getInstance());
				btnResetpwdShow1.setText("显示");
			}
			isHidden1 = !isHidden1;
			resetpwdPwd.postInvalidate();
			// 切换后将EditText光标置于末尾
			CharSequence charSequence = resetpwdPwd.getText();
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
			break;

		case R.id.btn_resetpwd_show2:
			if (isHidden2) {
				// 设置EditText文本为可见的
				resetpwdPwdConfirm
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				btnResetpwdShow2.setText("隐藏");
			} else {
				// 设置EditText文本为隐藏的
				resetpwdPwdConfirm
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				btnResetpwdShow2.setText("显示");
			}
			isHidden2 = !isHidden2;
			resetpwdPwdConfirm.postInvalidate();
			// 切换后将EditText光标置于末尾
			CharSequence charSequence2 = resetpwdPwdConfirm.getText();
			if (charSequence2 instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence2;
				Selection.setSelection(spanText, charSequence2.length());
			}
			break;

		case R.id.btn_resetpwd:
			mobileStr = resetpwdMobile.getText().toString();
			security_code = resetpwdCode.getText().toString();
			password = resetpwdPwd.getText().toString();
			passwordConfirm = resetpwdPwdConfirm.getText().toString();
			//判断各种情况
			if ("".equals(mobileStr)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
			} else if (!PhoneFormatCheckUtils.isPhoneLegal(mobileStr)) {
				Toast.makeText(this, "您输入的手机号码不正确，请重新输入",
						Toast.LENGTH_SHORT).show();
			} else if("".equals(security_code)){
				Toast.makeText(this, "请输入验证码",
						Toast.LENGTH_SHORT).show();
			} else if (!code.equals(security_code) || !mobileStr.equals(codeMobile)){
				Toast.makeText(this, "验证码有误",
						Toast.LENGTH_SHORT).show();
			} else if ("".equals(password)){
				Toast.makeText(this, "请输入密码",
						Toast.LENGTH_SHORT).show();
			} else if (!password.equals(passwordConfirm)){
				Toast.makeText(this, "密码输入不一致，请重新输入",
						Toast.LENGTH_SHORT).show();
			}else if (password.length() < 6 || password.length() > 16){
				Toast.makeText(this, "密码为6~16位字母和数字，请确认密码位数",
						Toast.LENGTH_SHORT).show();
			}else {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("userinfo", mobileStr));
				params.add(new BasicNameValuePair("password", password));

				// The network call runs off the UI thread and reports back through handler, which
				// also closes the progress dialog opened just below.
				new Thread(new ConnectPHPToGetJSON(URL_FINDPWD, handler, params))
						.start();
				// 开启加载动画
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);
			}
			break;
		}
	}

	// 获取服务器返回的响应消息
	private Handler handler = new Handler() {
		private int result;

		@Override
		public void handleMessage(Message msg) {
			// A null payload is treated as a failed connection.
			if (msg.obj == null) {
				Toast.makeText(ResetpwdActivity.this, "网络连接失败",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Result 0 means success and closes the screen; 1 means failure; any other
					// value shows no message.
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						Toast.makeText(ResetpwdActivity.this, "登录密码修改成功",
								Toast.LENGTH_SHORT).show();
						finish();
					} else if (result == 1) {
						Toast.makeText(ResetpwdActivity.this, "登录密码修改失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs after every outcome, including a JSON error, so the dialog never stays open
			// once a reply is handled.
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
	};

	// 获取验证码的handle
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An empty string marks a failed SMS request; any other value becomes the code that
			// the reset check compares against.
			if (((String) msg.obj).equals("")) {
				Toast.makeText(ResetpwdActivity.this, "验证码获取失败",
						Toast.LENGTH_SHORT).show();
			} else {
				code = (String) msg.obj;
			}
			super.handleMessage(msg);
		}
	};

	// 验证码倒计时
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			btnResetpwdCode.setText("重新发送");
			btnResetpwdCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			btnResetpwdCode.setClickable(false);
			// Whole seconds by integer division, e.g. 59500 ms left shows 59.
			btnResetpwdCode.setText("重新发送(" + millisUntilFinished / 1000 + "秒)");
		}
	}

}
