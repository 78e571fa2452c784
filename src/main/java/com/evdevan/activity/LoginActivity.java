/*
 * Signs a user in either by username and password or by mobile number and SMS code, with setStatus
 * switching which form is visible. Both login buttons post the same two parameters, username and
 * password, to login.php on a background ConnectPHPToGetJSON thread, and the reply comes back
 * through handler. On result 0 the user's id, username, mobile and headpic are written to the
 * "userInfo" preferences, the stored password is removed and the screen closes. The code button
 * hands the mobile number to MsgCheckUtil, whose reply arrives as a String through msgHandler.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.MsgCheckUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	
	private ImageView loginBack;
	
	private ImageButton loginCodeIbtn; //发送验证码按钮
	private EditText loginMobile;      //输入手机号
	private EditText loginCode;       //输入验证码
	private EditText userName;
	private EditText password;
	/**
	 * Both login modes post to this one endpoint, so the mobile path reuses the same server script
	 * as the username path.
	 */
	private String URL_LOGIN = ConstUtils.BASEURL+"login.php";
	private String name;
	private String psd;
	private String mobileStr;        //记录手机号
	private String codeStr;          //记录输入的验证码
	private Button btnLoginUsername;   //用户名登录按钮
	private Button btnLoginMobile;     //手机登录按钮
	private TextView loginTitleUsername;    //标题用户名
	private TextView loginTitleMobile;      //标题手机登录
	
	private TextView register;          //免费注册
	private TextView loginForget;       //忘记密码按钮
	
	
	private LinearLayout layout_login_name;
	private LinearLayout layout_login_password;
	private LinearLayout layout_login_mobile;
	private LinearLayout layout_login_code;
	
	private SharedPreferences shared;
	/**
	 * Created once in onCreate and reused by handler, so every profile write after a login goes
	 * through this editor.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * The fields from id to jpushalias are filled only from a successful login reply in handler;
	 * id, username, mobile and headpic are also persisted, while jpushalias is kept in memory
	 * only.
	 */
	protected int id;
	protected String username;
	protected String mobile;
	protected int result;
	protected String headpic;
	protected String jpushalias;
	
	
	private String code;   //保存返回的验证码字符串
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		editor = shared.edit();
		// Prefills the username field with the mobile saved by an earlier successful login; with
		// nothing stored yet the field gets the empty default.
		String mobile = shared.getString("mobile", "");
		
		loginBack = (ImageView) findViewById(R.id.btn_login_back);
		loginBack.setOnClickListener(this);
		
		loginTitleUsername = (TextView) findViewById(R.id.tv_login_title_username);
		loginTitleUsername.setOnClickListener(this);
		loginTitleMobile = (TextView) findViewById(R.id.tv_login_title_mobile);
		loginTitleMobile.setOnClickListener(this);
		
		layout_login_name = (LinearLayout) findViewById(R.id.layout_login_name);
		userName = (EditText) findViewById(R.id.login_name);
		userName.setText(mobile);
		layout_login_password = (LinearLayout) findViewById(R.id.layout_login_password);
		password = (EditText) findViewById(R.id.login_password);
		layout_login_mobile = (LinearLayout) findViewById(R.id.layout_login_mobile);
		loginMobile = (EditText) findViewById(R.id.login_mobile);
		layout_login_code = (LinearLayout) findViewById(R.id.layout_login_code);
		loginCode = (EditText) findViewById(R.id.login_code);
		loginCodeIbtn = (ImageButton) findViewById(R.id.login_code_ibtn);
		loginCodeIbtn.setOnClickListener(this);
		
		loginForget = (TextView) findViewById(R.id.tv_login_forget);
		loginForget.setOnClickListener(this);
		
		btnLoginUsername = (Button) findViewById(R.id.btn_login_username);
		btnLoginUsername.setOnClickListener(this);
		btnLoginMobile = (Button) findViewById(R.id.btn_login_mobile);
		btnLoginMobile.setOnClickListener(this);
		
		register = (TextView) findViewById(R.id.tv_login_register);
		register.setOnClickListener(this);
		
		// Starts in username mode, so only the name and password rows and their login button are
		// visible.
		setStatus(1);
	}

	public void onClick(View v) {
		this.getBaseContext().getResources();
		String usern = "请输入用户名或手机号码";
		String pass = "请输入密码";
		switch (v.getId()) {
		case R.id.btn_login_back:
			finish();
			break;
		case R.id.tv_login_title_username:
			setStatus(1);
			break;
		case R.id.tv_login_title_mobile:
			setStatus(2);
			break;
		case R.id.login_code_ibtn:
			mobileStr = loginMobile.getText().toString();
			if("".equals(mobileStr)){
				Toast.makeText(LoginActivity.this, "请输入手机号码", Toast.LENGTH_LONG).show();
			}else{
				// msgHandler is a field, initialised when the activity is constructed, so it
				// exists before any click can reach here.
				MsgCheckUtil checkUtil = new MsgCheckUtil(msgHandler,mobileStr);
				checkUtil.sendMsgReq2();
				// Disabled once a request is sent so the code cannot be requested repeatedly;
				// msgHandler re-enables it only when the reply is empty.
				loginCodeIbtn.setClickable(false);
			}
			break;
		case R.id.tv_login_forget:
			Intent intent = new Intent(LoginActivity.this,ResetpwdActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_login_username: //用户名登录
			name = userName.getText().toString();
			psd = password.getText().toString();
			// The checks run in order, so an empty name is reported before an empty password, and
			// return leaves onClick without starting a request.
			if ("".equals(name)) {
				Toast.makeText(this, usern, Toast.LENGTH_SHORT).show();
				return;
			}
			if ("".equals(psd)) {
				Toast.makeText(this, pass, Toast.LENGTH_SHORT).show();
				return;
			}
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("username", name));
			params.add(new BasicNameValuePair("password", psd));
			// The request runs off the UI thread, and handler processes its reply later, so
			// nothing after start can rely on the login result.
			new Thread(new ConnectPHPToGetJSON(URL_LOGIN, handler, params))
					.start();
			break;
		case R.id.btn_login_mobile:  //手机登录
			mobileStr = loginMobile.getText().toString();
			codeStr = loginCode.getText().toString();
			if ("".equals(mobileStr)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				return;
			}
			if ("".equals(codeStr)) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}
			List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
			params2.add(new BasicNameValuePair("username", mobileStr));   //后台定为插入的是用户名，实际就是手机号
			// The typed SMS code goes in the password slot, so the server receives it exactly as
			// it would a password.
			params2.add(new BasicNameValuePair("password", codeStr));
			new Thread(new ConnectPHPToGetJSON(URL_LOGIN, handler, params2))
					.start();
			break;
		case R.id.tv_login_register:
			Intent intent2 = new Intent(LoginActivity.this,RegisterActivity.class);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	/**
	 * Created with the no-argument constructor during activity construction, so it runs on the
	 * main thread. A null obj is reported as a network failure; otherwise result 0 means success
	 * and any other value is shown as a wrong username or password.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(LoginActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();// 网络的错误回传
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					// All five values are read before any editor call, so if a key is missing the
					// JSONException skips every write; the error is only printed, and the screen
					// stays open.
					if (result == 0) {
						id = ((JSONObject) msg.obj).getInt("id");
						username = ((JSONObject) msg.obj).getString("username");
						mobile = ((JSONObject) msg.obj).getString("mobile");
						headpic = ((JSONObject) msg.obj).getString("headpic");
						jpushalias = ((JSONObject) msg.obj).getString("jpushalias");
						editor.putString("username", username);
						editor.remove("password");
						editor.putInt("id", id);
						editor.putString("mobile", mobile);
						editor.putString("headpic", headpic);
						// commit writes the values synchronously, before finish closes the screen.
						editor.commit();
						Log.v("appdebug","Login>>>id "+id);
						Log.v("appdebug","Login>>>username "+username);
						finish();
					} else {
						Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	private Handler msgHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// An empty string marks a failed code request and re-enables the code button; any
			// other string is kept in code.
			if(((String)msg.obj).equals("")){
				Toast.makeText(LoginActivity.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
				loginCodeIbtn.setClickable(true);
			}else{
				code = (String) msg.obj;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Mode 1 shows the username and password rows, and mode 2 shows the mobile and code rows; the
	 * active title turns black and the other white. Any other value changes nothing.
	 */
	private void setStatus(int i){
		if(i == 1){    //显示用户名登录
			loginTitleUsername.setTextColor(Color.BLACK);
			loginTitleMobile.setTextColor(Color.WHITE);
			layout_login_name.setVisibility(View.VISIBLE);
			layout_login_password.setVisibility(View.VISIBLE);
			btnLoginUsername.setVisibility(View.VISIBLE);
			layout_login_mobile.setVisibility(View.GONE);
			layout_login_code.setVisibility(View.GONE);
			btnLoginMobile.setVisibility(View.GONE);
		}else if(i == 2){   //显示手机登录
			loginTitleUsername.setTextColor(Color.WHITE);
			loginTitleMobile.setTextColor(Color.BLACK);
			layout_login_name.setVisibility(View.GONE);
			layout_login_password.setVisibility(View.GONE);
			btnLoginUsername.setVisibility(View.GONE);
			layout_login_mobile.setVisibility(View.VISIBLE);
			layout_login_code.setVisibility(View.VISIBLE);
			btnLoginMobile.setVisibility(View.VISIBLE);
		}
	}

}
