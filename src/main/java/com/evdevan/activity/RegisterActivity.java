/*
 * Drives a phone-number sign-up screen: it checks the form, requests an SMS code, posts the new
 * account to a PHP endpoint on a worker thread, then saves the returned profile and registers the
 * same mobile number with the JMessage chat service. Clicks routed through onClick start both
 * network paths; msgHandler stores the code MsgCheckUtil reports, and handler reads the JSON that
 * ConnectPHPToGetJSON sends back. The fields code and codeMobile link sending to submitting, so a
 * submit only passes when the typed code and number match the latest request. A TimeCount timer
 * locks the send button for a minute after each request, and every outcome of the chat step opens
 * SelectIdentityActivity.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.JPushManager;
import com.evdevan.utils.MsgCheckUtil;
import com.evdevan.utils.PhoneFormatCheckUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.mirirel.android.chatting.utils.HandleResponseCode;
import com.zxing.codescan.activity.MipcaActivityCapture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as click listener on each control and routes every click through one switch on
 * the view id.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	
	private EditText registerTel,registerCode,registerPwd,registerPwdConfirm,registerSpreadingCode;
	private ImageView registerBackImg;
	private Button btnRegisterCode,btnRegisterShow1,btnRegisterShow2,btnSpreadingCode,registerSubmit;
	private CheckBox register_checkBox_agree;
	private TextView tvRegisterAgreement, tv;
	/**
	 * code holds the SMS code msgHandler received and is cleared on each new request, so a code
	 * from an earlier request never matches after resending.
	 */
	private String registerSpreadingCodeStr = "",code = "";
	private String mobileStr,psd1,psd2,registerCodeStr;
	/**
	 * Compared with the current number at submit, so editing the number after requesting a code
	 * makes the code check fail.
	 */
	private String codeMobile = "";//验证码发送到的手机号
	/**
	 * true while the first password field shows masked text; flipped on each show/hide click, and
	 * isHidden2 does the same for the confirm field.
	 */
	private boolean isHidden1 = true;
	private boolean isHidden2 = true;
	private Context context;
	private SharedPreferences shared;
	/**
	 * Shared with handler, which writes the profile returned by the server through it.
	 */
	private SharedPreferences.Editor editor;
	//扫描跳转Activity RequestCode
	private static final int SCANNIN_GREQUEST_CODE = 1;
	/**
	 * Created anew on each valid submit; handler hides it, and registerForChat hides it again.
	 */
	private ProgressDialogShowOrHide pdsh;
	
	//添加短信倒计时器
	private TimeCount time;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		// Private "userInfo" store; handler later also reads ownertype from it to pick the push
		// tag.
		shared = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		editor = shared.edit();
		initView();
		
		//定时器
		time = new TimeCount(60000, 1000);
	}

	private void initView() {
		registerTel = (EditText) findViewById(R.id.register_tel);
		registerCode = (EditText) findViewById(R.id.register_code);
		registerPwd = (EditText) findViewById(R.id.register_psw);
		registerPwdConfirm = (EditText) findViewById(R.id.register_psw_confirm);
		registerSpreadingCode = (EditText) findViewById(R.id.register_spreading_code);
		
		registerBackImg = (ImageView) findViewById(R.id.btn_title_back);
		registerBackImg.setOnClickListener(this);
		
		btnRegisterCode = (Button) findViewById(R.id.btn_register_code);
		btnRegisterCode.setOnClickListener(this);
		
		btnRegisterShow1 = (Button) findViewById(R.id.btn_register_show1);
		btnRegisterShow1.setOnClickListener(this);
		
		btnRegisterShow2 = (Button) findViewById(R.id.btn_register_show2);
		btnRegisterShow2.setOnClickListener(this);
		
		btnSpreadingCode = (Button) findViewById(R.id.btn_spreading_code);
		btnSpreadingCode.setOnClickListener(this);
		
		registerSubmit = (Button) findViewById(R.id.register_submit);
		registerSubmit.setOnClickListener(this);
		
		register_checkBox_agree = (CheckBox) findViewById(R.id.register_checkBox_agree);
		register_checkBox_agree.setOnClickListener(this);
		// Starts checked; the submit check reads the view's selected flag, which is separate from
		// this checked state.
		register_checkBox_agree.setChecked(true);
		
		tvRegisterAgreement = (TextView) findViewById(R.id.tv_register_agreement);
		tvRegisterAgreement.setOnClickListener(this);
		
		tv = (TextView) findViewById(R.id.titleTv);
		tv.setText("注册");
	}

	//用于页面点击事件的响应
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_title_back:
			finish();
			break;
			
		//发送验证码
		case R.id.btn_register_code:
			mobileStr = registerTel.getText().toString();				
			// The empty case is tested first so it gets its own message before the format check.
			if("".equals(mobileStr)){
				Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
			}else if(!PhoneFormatCheckUtils.isPhoneLegal(mobileStr)){
				Toast.makeText(context, "您输入的手机号码不正确，请重新输入", Toast.LENGTH_SHORT).show();
			}else{
				//向用户输入的手机号发送验证码
				code = "";
				codeMobile = mobileStr;
				MsgCheckUtil myMsgCheckUtil = new MsgCheckUtil(
						msgHandler, mobileStr);
				// MsgCheckUtil reports its result to msgHandler; the countdown starts at once
				// without waiting for that reply.
				myMsgCheckUtil.sendMsgReq2();
				
				//发送验证码之后，倒计时开始
				time.start();
			}
			break;
			
			//显示或隐藏密码 第一个密码输入框
		case R.id.btn_register_show1:
			// When masked, switch to plain text and relabel the button "隐藏"; otherwise restore
			// masking.
			if (isHidden1) {

				// 设置EditText文本为可见的
				registerPwd.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
				btnRegisterShow1.setText("隐藏");
			} else {
				// 设置EditText文本为隐藏的
				registerPwd
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				btnRegisterShow1.setText("显示");
			}
			isHidden1 = !isHidden1;
			registerPwd.postInvalidate();
			// 切换后将EditText光标置于末尾
			CharSequence charSequence = registerPwd.getText();
			// Selection can only be set on Spannable text, so the cast is guarded.
			if (charSequence instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence;
				Selection.setSelection(spanText, charSequence.length());
			}
			break;

			//显示或隐藏密码 第二个密码输入框
		case R.id.btn_register_show2:
			if (isHidden2) {
				// 设置EditText文本为可见的
				registerPwdConfirm
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				btnRegisterShow2.setText("隐藏");
			} else {
				// 设置EditText文本为隐藏的
				registerPwdConfirm
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				btnRegisterShow2.setText("显示");
			}
			isHidden2 = !isHidden2;
			registerPwdConfirm.postInvalidate();
			// 切换后将EditText光标置于末尾
			CharSequence charSequence2 = registerPwdConfirm.getText();
			if (charSequence2 instanceof Spannable) {
				Spannable spanText = (Spannable) charSequence2;
				Selection.setSelection(spanText, charSequence2.length());
			}
			break;
			
		case R.id.btn_spreading_code:
			Intent intent2 = new Intent(context, MipcaActivityCapture.class);
			// The scan result returns to onActivityResult under SCANNIN_GREQUEST_CODE.
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent2, SCANNIN_GREQUEST_CODE);
			break;

		case R.id.register_checkBox_agree:
			// Each click flips the selected flag, kept apart from the checked state;
			// register_submit looks only at this flag.
			if (register_checkBox_agree.isSelected()) {
				register_checkBox_agree.setSelected(false);
			} else {
				register_checkBox_agree.setSelected(true);
			}
			break;

		case R.id.tv_register_agreement:
			Intent intent = new Intent(context,
					AgreementActivity.class);
			startActivity(intent);
			break;
			
		//用户点击注册按钮，注册判断与处理	
		case R.id.register_submit:
			psd1 = registerPwd.getText().toString();
			psd2 = registerPwdConfirm.getText().toString();
			mobileStr = registerTel.getText().toString();
			registerCodeStr = registerCode.getText().toString();
			registerSpreadingCodeStr = registerSpreadingCode.getText().toString();
			
			// Checks run in order and the first failure shows one toast and stops; for example, a
			// correct code requested for one number and submitted with another number ends at
			// "验证码有误".
			if("".equals(mobileStr)){
				Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
			}else if(!PhoneFormatCheckUtils.isPhoneLegal(mobileStr)){
				Toast.makeText(context, "您输入的手机号码不正确，请重新输入", Toast.LENGTH_SHORT).show();
			}else if("".equals(registerCodeStr)){
				Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
			}else if(!code.equals(registerCodeStr) || !mobileStr.equals(codeMobile)){
				Toast.makeText(context, "验证码有误", Toast.LENGTH_SHORT).show();
			}else if("".equals(psd1)){
				Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
			}else if(psd1.length() < 6 || psd1.length() > 16){
				Toast.makeText(context, "密码为6~16位字母和数字，请确认密码位数", Toast.LENGTH_SHORT).show();
			}else if(!psd1.equals(psd2)){
				Toast.makeText(context, "密码输入不一致，请重新输入", Toast.LENGTH_SHORT).show();
			}else if(register_checkBox_agree.isSelected()){
				Toast.makeText(context, "请同意《服务条款》", Toast.LENGTH_SHORT).show();
			}else{
				
				
				// Both branches post mobile and password; invite_code is sent only when the field
				// is non-empty, so an empty field sends no such key.
				if(registerSpreadingCodeStr.equals("")){
					List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
					postParams.add(new BasicNameValuePair("mobile", mobileStr));
					postParams.add(new BasicNameValuePair("password", psd1));
					// The request runs on a plain thread and answers through handler, which runs
					// on the main thread because it was created there.
					new Thread(new ConnectPHPToGetJSON(URL_REGISTER, handler, postParams)).start();
					pdsh = new ProgressDialogShowOrHide();
					pdsh.showCustomProgrssDialog("",context);
				}else{
					List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
					postParams.add(new BasicNameValuePair("mobile", mobileStr));
					postParams.add(new BasicNameValuePair("password", psd1));
					postParams.add(new BasicNameValuePair("invite_code", registerSpreadingCodeStr));
					Log.v("register", "registerSpreadingCodeStr == "+registerSpreadingCodeStr);
					new Thread(new ConnectPHPToGetJSON(URL_REGISTER, handler, postParams)).start();
					pdsh = new ProgressDialogShowOrHide();
					pdsh.showCustomProgrssDialog("",context);
				}				
			}			
			break;
		}
	}

	//接收扫描结果，填入邀请码
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
        case SCANNIN_GREQUEST_CODE:
            if(resultCode == RESULT_OK){
				// The scanner returns its text in the "result" extra, which fills the invite-code
				// field.
				Bundle b = data.getExtras();
                registerSpreadingCode.setText(b.getString("result"));
            }
            break;
		}
	}

	/**
	 * Field initializers run before onCreate, so the URL and both handlers exist before any click
	 * arrives.
	 */
	private String URL_REGISTER = ConstUtils.BASEURL+"regist.php";	
	private Handler handler = new Handler() {
		private int result;

		@Override
		public void handleMessage(Message msg) {
			// The dialog is hidden on every reply, including failures.
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// A null obj means no JSON came back, which is reported as a network failure.
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// 获取JSONObject
					result = ((JSONObject) msg.obj).getInt("result");
					// 0 is success, 1 a general failure, 2 a number already registered, 3 a bad
					// invite code; any other value shows nothing.
					if (result == 0) {
						// 提示注册成功
						Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT)
								.show();
						// 接收JSON中其它参数的值
						int appUserId = ((JSONObject) msg.obj).getInt("id");
						String username = ((JSONObject) msg.obj).getString("username");
						String mobile = ((JSONObject) msg.obj).getString("mobile");
						String headpic = ((JSONObject) msg.obj).getString("headpic");
						String jpushalias = ((JSONObject) msg.obj).getString("jpushalias");		
						String myinvite_code = ((JSONObject) msg.obj).getString("myinvite_code");	
						// 将用户数据存入SharePreferences
						editor.putString("username", username);
						editor.putInt("id", appUserId);
						editor.putString("mobile", mobile);
						editor.putString("headpic", headpic);
						editor.putString("jpushalias", jpushalias);
						editor.putString("myinvite_code", myinvite_code);
						// Drops any saved password so it is not kept alongside the new profile.
						editor.remove("password");
						// Written synchronously before the push setup below reads ownertype from
						// the same store.
						editor.commit();
						JPushManager.getInstance().setAlias(jpushalias);		
						// One-tag set: ownertype 1 gives "teacher"; any other value, including the
						// default 0 when the key is absent, gives "student".
						JPushManager.getInstance().setTags(new HashSet<String>(){{
				            add(shared.getInt("ownertype", 0)  == 1?"teacher":"student");
				        }});
						// The chat account uses the submitted mobile number as its name and a
						// fixed password constant.
						String loginName = mobileStr;
						String loginPwd = "YOUR_CHAT_PASSWORD";
						registerForChat(loginName,loginPwd);

					} else if (result == 1) {
						Toast.makeText(context, "注册失败，请稍后重试",
								Toast.LENGTH_SHORT).show();
					} else if (result == 2) {
						Toast.makeText(context, "该手机号码已注册",
								Toast.LENGTH_SHORT).show();
					} else if (result == 3) {
						Toast.makeText(context, "邀请码有误，请确认",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}

	};
	
	//接收短信验证码的获取结果
	private Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// obj carries the code as a string; an empty string means sending failed and leaves
			// code empty.
			String result = (String) msg.obj;

			if (result.equals("")) {
				//发送验证码失败
				Toast.makeText(context, "验证码获取失败", Toast.LENGTH_SHORT).show();
			} else {
				code = (String) msg.obj;
			}
			super.handleMessage(msg);
		}

	};
	
	//倒计时类
	class TimeCount extends CountDownTimer {
		  /**
		   * Holds the send button disabled while counting down and re-enables it when time runs
		   * out.
		   */
		  public TimeCount(long millisInFuture, long countDownInterval) {
		   super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
		  }
		  @Override
		  public void onFinish() {//计时完毕时触发
			  btnRegisterCode.setText("重新发送");
			  btnRegisterCode.setClickable(true);
		  }
		  @Override
		  public void onTick(long millisUntilFinished) {//计时过程显示
			  // Shows whole seconds left; for example, 42 900 ms remaining displays 42.
			  btnRegisterCode.setClickable(false);
			  btnRegisterCode.setText("重新发送("+ millisUntilFinished / 1000 +"秒)");
		  }
	}
	
	/**
	 * Registers the chat account and, only if that succeeds, logs in with it; every path ends by
	 * opening SelectIdentityActivity and finishing this screen, with failures reported through
	 * HandleResponseCode first.
	 */
	private void registerForChat(final String userName,final String password){
	    JMessageClient.register(userName, password, new BasicCallback() {
	        @Override
	        public void gotResult(int status, String desc) {
	        	// pdsh was set by the submit that led here, so it is hidden once more in case it
	        	// was shown again.
	        	pdsh.hideCustomProgressDialog();	
	            if (status == 0) {
	            	
	            	JMessageClient.login(userName, password, new BasicCallback() {
	                    @Override
	                    public void gotResult(int status, String desc) {
	                        if (status == 0) {
	                        	Intent intent = new Intent(RegisterActivity.this,
	                        			SelectIdentityActivity.class);
	                        	startActivity(intent);
		        				finish();
		        				
	                        } else {
	                            HandleResponseCode.onHandle(context, status, false);
	                            Intent intent = new Intent(RegisterActivity.this,
	                            		SelectIdentityActivity.class);
	        					startActivity(intent);
	        					finish();
	        					
	                        }
	                    }
	                });
	            } else {
	                // A failed chat registration skips the login but still moves on to identity
	                // selection.
	                HandleResponseCode.onHandle(context, status, false);
                	Intent intent = new Intent(RegisterActivity.this,
                			SelectIdentityActivity.class);
					startActivity(intent);
					finish();
					
	            }
	        }
	    });

	}
	
}
