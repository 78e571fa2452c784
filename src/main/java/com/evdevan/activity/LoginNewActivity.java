/*
 * Signs a user in either with a username and password posted to the login endpoint, or through QQ
 * authorization whose identity is then registered or logged in against the same backend. Server
 * replies come back from background threads through Handlers built on the UI thread. On success,
 * profile fields are written to the "userInfo" SharedPreferences, a JPush alias and a
 * teacher/student tag are set, and the JMessage chat account is logged in or registered. The QQ
 * path passes its state through m3rdPlatformInfo, filled step by step by SDK callbacks and read by
 * later steps. mQQCallbackListener holds whichever SDK listener is current so onActivityResult can
 * forward results to it, and one static progress dialog spans each flow until its end or failure.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.JPushManager;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.utils.UserSessionUtils;
import com.mirirel.android.chatting.utils.HandleResponseCode;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginNewActivity extends Activity implements View.OnClickListener {

	private Button register, showPwd;
	private ImageView btn_title_back;
	private EditText userName, password;
	private TextView loginForget;
	private Button mLoginPlatformQQ;
	private Button mLoginPlatformWechat;
	private Button mLoginPlatformAlipay;
	private final String TAG = "LoginNewActivity";
	/**
	 * Text of the name and password fields, captured each time the login button is pressed.
	 */
	private String name, psd;
	/**
	 * Result code of the last reply parsed by a login handler; 0 means success.
	 */
	protected int result;
	private Context context;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private Button btnLogin;
	/**
	 * Profile values from the last successful username/password login, copied into the preferences
	 * by its handler.
	 */
	protected int id;
	protected String username, mobile, headpic, jpushalias, myinvite_code;
	private TextView tv;
	private QQAuth mQQAuth;
	private Tencent mTencent;
	private UserInfo mQQUserInfo;
	private IUiListener mQQCallbackListener;
	private IWXAPI mWechat;
	/**
	 * Per-authorization QQ state under the keys ThirdPlatform, ThirdPlatformUserId,
	 * ThirdPlatformToken, ThirdPlatformExpiresIn, ThirdPlatformUser, ThirdPlatformIconUrl and
	 * ThirdPlatformPwd. It is cleared when a new authorization completes and nulled in onDestroy.
	 */
	private Map<String, String> m3rdPlatformInfo;
	/**
	 * Server "ownertype" kept as text. It is parsed with Integer.parseInt before being stored, and
	 * updateUserInfoForApp sends it as "jobtitle".
	 */
	private String ownerType;
	private String subjectId;
	private String specialtyId;
	/**
	 * Static, so one dialog object is shared by every instance of this activity. It is created
	 * lazily when a flow starts, and the handlers null-check it before hiding.
	 */
	private static ProgressDialogShowOrHide mLoadingDlg = null;

    private String URL_LOGIN = ConstUtils.BASEURL + "login.php";
    private String URL_REGISTER = ConstUtils.BASEURL + "regist.php";
	private String URL_UPDATE_USERINFO = ConstUtils.BASEURL + "updateuserinfo.php";

    /**
     * True while the password field is masked; each press of the show button flips it.
     */
    private boolean isHidden = true;
	/**
	 * Set once QQ authorization completes. loginForChat reads it to choose between finishing and
	 * pushing the QQ nickname to the chat profile.
	 */
	private boolean mIs3rdPlatformLogin = false;
	/**
	 * True only after a fresh backend registration, which makes startNextStepActivity open
	 * SelectIdentityActivity instead of finishing.
	 */
	private boolean mIsFirstLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_new);
		context = this;
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		editor = shared.edit();
		// Pre-fills the name field with the mobile number stored by the last login, or leaves it
		// empty on first use.
		String mobile = shared.getString("mobile", "");
		userName = (EditText) findViewById(R.id.login_name);
		userName.setText(mobile);
		// Places the cursor after the pre-filled text so typing appends to it.
		Editable etext = userName.getText();
		if (etext instanceof Spannable) {
			Spannable spanText = (Spannable) etext;
			Selection.setSelection(spanText, etext.length());
		}
		password = (EditText) findViewById(R.id.login_password);
		showPwd = (Button) findViewById(R.id.btn_login_showpwd);
		showPwd.setOnClickListener(this);
		loginForget = (TextView) findViewById(R.id.tv_login_forget);
		loginForget.setOnClickListener(this);
		btnLogin = (Button) findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(this);
		register = (Button) findViewById(R.id.tv_login_register);
		register.setOnClickListener(this);
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tv = (TextView) findViewById(R.id.titleTv);
		tv.setText("账号登录");
		mLoginPlatformQQ = (Button) findViewById(R.id.tv_login_third_platform_qqBT);
		mLoginPlatformQQ.setOnClickListener(this);
		mLoginPlatformWechat = (Button) findViewById(R.id.tv_login_third_platform_wechatBT);
		mLoginPlatformWechat.setOnClickListener(this);
		mLoginPlatformAlipay = (Button) findViewById(R.id.tv_login_third_platform_alipayBT);
		mLoginPlatformAlipay.setOnClickListener(this);

		m3rdPlatformInfo = new HashMap<>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_login_forget:
				Intent forget = new Intent(LoginNewActivity.this, ResetpwdActivity.class);
				startActivity(forget);
				break;
			case R.id.tv_login_register:
				Intent r = new Intent(LoginNewActivity.this, RegisterActivity.class);
				startActivity(r);
				// Registering closes this screen, while the reset-password screen is opened on top
				// of it.
				this.finish();
				break;
			case R.id.btn_login_showpwd:
				if (isHidden) {
					password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					showPwd.setText("隐藏");
				} else {
					password.setTransformationMethod(PasswordTransformationMethod.getInstance());
					showPwd.setText("显示");
				}
				// The flag flips after the transformation is applied. The cursor is then moved to
				// the end of the password text.
				isHidden = !isHidden;
				password.postInvalidate();
				Editable etext = password.getText();
				if (etext instanceof Spannable) {
					Spannable spanText = (Spannable) etext;
					Selection.setSelection(spanText, etext.length());
				}
				break;
			case R.id.btn_login:
				loginForNormal();
				break;
			case R.id.tv_login_third_platform_qqBT:
			case R.id.tv_login_third_platform_wechatBT:
			case R.id.tv_login_third_platform_alipayBT:
				loginWithThirdPlatforms(v.getId());
				break;
			case R.id.btn_title_back:
				this.finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result to the current listener, which is the login listener during
		// authorization and the user-info listener after getQQUserInfoWithQQPlatform replaces it.
		Tencent.onActivityResultData(requestCode, resultCode, data, mQQCallbackListener);
		// QQ SDK request / login result codes
		if (requestCode == 10100) {
			if (resultCode == 11101) {
				Tencent.handleResultData(data, mQQCallbackListener);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		m3rdPlatformInfo.clear();
		m3rdPlatformInfo = null;
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private void loginForNormal() {
		// Created on the UI thread, so the reply is handled there. msg.obj is treated as the
		// parsed JSONObject, or null when no response was obtained.
		Handler loginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					mLoadingDlg.hideCustomProgressDialog();
					Toast.makeText(LoginNewActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
				} else {
					try {
						// Any non-zero result is reported as a wrong username or password.
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							id = ((JSONObject) msg.obj).getInt("id");
							username = ((JSONObject) msg.obj).getString("username");
							mobile = ((JSONObject) msg.obj).getString("mobile");
							headpic = ((JSONObject) msg.obj).getString("headpic");
							jpushalias = ((JSONObject) msg.obj).getString("jpushalias");
							myinvite_code = ((JSONObject) msg.obj).getString("myinvite_code");
							// Missing ownertype defaults to "0". A JSON null arrives from
							// optString as the text "null" and is also mapped to "0", so parseInt
							// below gets a number.
							ownerType = ((JSONObject) msg.obj).optString("ownertype", "0");
							if (ownerType.equals("null") || ownerType.isEmpty()) {
								ownerType = "0";
							}

							// JSON nulls for subject and specialty become empty strings, which the
							// check below treats as not set.
							subjectId = ((JSONObject) msg.obj).optString("subject_id", "");
							if (subjectId.equals("null")) {
								subjectId = "";
							}

							specialtyId = ((JSONObject) msg.obj).optString("specialty_id", "");
							if (specialtyId.equals("null")) {
								specialtyId = "";
							}

							editor.putString("username", username);
							editor.putInt("id", id);
							editor.putString("mobile", mobile);
							// The server returns a relative picture path, so the image base URL is
							// prefixed before storing.
							editor.putString("headpic", ConstUtils.IMGURL + headpic);
							editor.putString("jpushalias", jpushalias);
							editor.putString("myinvite_code", myinvite_code);
							editor.remove("password");
							editor.putInt("ownertype", Integer.parseInt(ownerType));
							// When subject or specialty is missing, the owner type and specialty
							// are pushed to the server instead of being saved locally. In that
							// case the stored subjectId and specialtyId keep their previous
							// values.
							if (ownerType.isEmpty() || subjectId.isEmpty() || specialtyId.isEmpty()) {
								updateUserInfo(id, Integer.parseInt(ownerType), specialtyId);
							} else {
								editor.putString("subjectId", subjectId);
								editor.putString("specialtyId", specialtyId);
							}
							// The commit must happen before the tag choice below, which reads
							// ownertype back from the preferences: 1 gives "teacher", anything
							// else "student".
							editor.commit();
							JPushManager.getInstance().setAlias(jpushalias);
							Set<String> setTag = new HashSet<String>();
							setTag.add(shared.getInt("ownertype", 0) == 1 ? "teacher" : "student");
							JPushManager.getInstance().setTags(setTag);
							// The chat account for a normal login is keyed by the mobile number. A
							// successful chat login hides the dialog and finishes this activity.
							String username = mobile;
							String passwordForJChat = "YOUR_CHAT_PASSWORD";
							loginForChat(username, passwordForJChat);

							Log.v("devlog", "myinvite_code == " + myinvite_code);
							Log.v("devlog", "jpushalias == " + jpushalias);
						} else {
							mLoadingDlg.hideCustomProgressDialog();
							Toast.makeText(LoginNewActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mLoadingDlg.hideCustomProgressDialog();
					}
				}
				super.handleMessage(msg);
			}
		};
		name = userName.getText().toString();
		psd = password.getText().toString();

		// Empty fields are rejected before any request. The name is checked first, so only one
		// message is shown.
		if ("".equals(name)) {
			Toast.makeText(LoginNewActivity.this, "请输入用户名或手机号码", Toast.LENGTH_SHORT).show();
		} else if ("".equals(psd)) {
			Toast.makeText(LoginNewActivity.this, "请输入密码", Toast.LENGTH_SHORT)
					.show();
		} else {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("username", name));
			params.add(new BasicNameValuePair("password", psd));
			// The request thread starts before the dialog exists. The reply is handled on the UI
			// thread only after this method returns, so the handler above can call mLoadingDlg
			// without a null check.
			new Thread(new ConnectPHPToGetJSON(URL_LOGIN, loginHandler, params)).start();
			if (null == mLoadingDlg) {
				mLoadingDlg = new ProgressDialogShowOrHide();
			}
			mLoadingDlg.showCustomProgrssDialog("", this.context);
		}
	}

	// 更新userinfo中的JobTitle 和 speciatyId字段
	private void updateUserInfo(int id, int ownerType, String specialtyId) {
		// Sends a PUT to user/id/{id} with the owner type as "jobtitle" and the specialty. The
		// reply is only logged, and the login flow does not wait for it.
		String URL_UPDATEUSERINFO = ConstUtils.BASEURL2 + "user/id/" + id;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("jobtitle", ownerType + ""));
		params.add(new BasicNameValuePair("specialty_id", specialtyId));
		new Thread(new ConnectPHPToGetJSONPut(URL_UPDATEUSERINFO, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					Log.w(TAG, "set owner type and specialty failed");
				} else {
					try {
						int result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							Log.d(TAG, "set owner type and specialty success");
						} else {
							Log.w(TAG, "set owner type and specialty failed");
						}
					} catch (JSONException e) {
						Log.w(TAG, "set owner type and specialty failed");
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		}, params)).start();
	}

	/**
	 * Routes each platform button to its own flow; only QQ performs a login.
	 */
	private void loginWithThirdPlatforms(int viewId) {
		switch (viewId) {
			case R.id.tv_login_third_platform_qqBT:
				loginWithQQPlatform();
				break;
			case R.id.tv_login_third_platform_wechatBT:
				loginWithWeChatPlatform();
				break;
			case R.id.tv_login_third_platform_alipayBT:
				loginWithAlipayPlatform();
				break;
			default:
				break;
		}
	}

	/**
	 * Callers pass the QQ user id as userName along with the stored or derived password. The same
	 * id is later used for the chat login.
	 */
	private void loginFor3rdPlatform(String url, final String userName, final String password) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("username", userName));
		params.add(new BasicNameValuePair("password", password));

		Handler loginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					Toast.makeText(LoginNewActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
				} else {
					// The success toast is shown as soon as any reply arrives, before the result
					// code is checked.
					Toast.makeText(LoginNewActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
					try {
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							int appId = ((JSONObject) msg.obj).getInt("id");
							String appUserName = ((JSONObject) msg.obj).getString("username");
							((JSONObject) msg.obj).getString("mobile");
							((JSONObject) msg.obj).getString("headpic");
							String jpushAlias = ((JSONObject) msg.obj).getString("jpushalias");
							String myInviteCode = ((JSONObject) msg.obj).getString("myinvite_code");
							// Writes the shared ownerType field, which updateUserInfoForApp then
							// sends as "jobtitle".
							ownerType = ((JSONObject) msg.obj).optString("ownertype", "0");
							if (ownerType.equals("null")) {
								ownerType = "0";
							}
							editor.putString("username", appUserName);
							editor.putInt("id", appId);
							// Mobile and picture are blanked here. updateUserInfoForApp then
							// stores the QQ nickname and icon URL in their place.
							editor.putString("mobile", "");
							editor.putString("headpic", "");
							editor.putString("jpushalias", jpushAlias);
							editor.putString("myinvite_code", myInviteCode);
							editor.putString("password", "");
							if (!ownerType.isEmpty()) {
								editor.putInt("ownertype", Integer.parseInt(ownerType));
							}
							editor.commit();
							JPushManager.getInstance().setAlias(jpushAlias);
							Set<String> setTag = new HashSet<String>();
							setTag.add(shared.getInt("ownertype", 0) == 1 ? "teacher" : "student");
							JPushManager.getInstance().setTags(setTag);
							// Because mIs3rdPlatformLogin is set on this path, a successful chat
							// login continues into updateUserInfoForChat rather than finishing.
							updateUserInfoForApp(appId);
							String passwordForJChat = "YOUR_CHAT_PASSWORD";
							loginForChat(userName, passwordForJChat);
						} else {
							if (null != mLoadingDlg) {
								mLoadingDlg.hideCustomProgressDialog();
							}
							Toast.makeText(LoginNewActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (null != mLoadingDlg) {
							mLoadingDlg.hideCustomProgressDialog();
						}
					}
				}
				super.handleMessage(msg);
			}
		};

		new Thread(new ConnectPHPToGetJSON(url, loginHandler, params)).start();
	}

	/**
	 * The QQ user id is sent in the "mobile" field, and the derived password goes with it.
	 */
	private void registerFor3rdPlatform(String url, String userName, String password) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("mobile", userName));
		params.add(new BasicNameValuePair("password", password));
		new Thread(new ConnectPHPToGetJSON(url, new Handler() {
			// This handler keeps its own result, separate from the activity's field.
			private int result;

			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					if (null != mLoadingDlg) {
						mLoadingDlg.hideCustomProgressDialog();
					}
					Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
				} else {
					try {
						// 0 is a new registration, 1 a failure, 2 an existing account (which falls
						// back to a login with the same credentials), and 3 an invite-code
						// message.
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
							int appUserId = ((JSONObject) msg.obj).getInt("id");
							String appUserName = ((JSONObject) msg.obj).getString("username");
							((JSONObject) msg.obj).getString("mobile");
							((JSONObject) msg.obj).getString("headpic");
							String appJPushALias = ((JSONObject) msg.obj).getString("jpushalias");
							String appMyInviteCode = ((JSONObject) msg.obj).getString("myinvite_code");
							// A fresh editor replaces the shared field, so later writes through
							// editor go to this one.
							editor = shared.edit();
							editor.putInt("id", appUserId);
							editor.putString("username", appUserName);
							editor.putString("mobile", "");
							editor.putString("headpic", "");
							editor.putString("password", "");
							editor.putString("jpushalias", appJPushALias);
							editor.putString("myinvite_code", appMyInviteCode);
							editor.commit();
							// Marks the session as a first login, so the flow ends at the identity
							// selection screen.
							mIsFirstLogin = true;
							updateUserInfoForApp(appUserId);
							String passwordForJChat = "YOUR_CHAT_PASSWORD";
							// The chat account is registered under the same QQ user id used for
							// the backend.
							registerForChat(userName, passwordForJChat);
						} else if (result == 1) {
							if (null != mLoadingDlg) {
								mLoadingDlg.hideCustomProgressDialog();
							}
							Toast.makeText(context, "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
						} else if (result == 2) {
							mIsFirstLogin = false;
							loginFor3rdPlatform(URL_LOGIN, userName, password);
						} else if (result == 3) {
							Toast.makeText(context, "邀请码有误，请确认", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		}, params)).start();
	}

	/**
	 * Overwrites the stored username and picture with the QQ nickname and icon URL before telling
	 * the server. It posts uid, realname and the current ownerType as jobtitle to user/id/{uid}.
	 */
	private void updateUserInfoForApp(int uid) {
		String nickName = m3rdPlatformInfo.get("ThirdPlatformUser");
		String iconUrl = m3rdPlatformInfo.get("ThirdPlatformIconUrl");
		editor = shared.edit();
		editor.putString("username", nickName);
		editor.putString("headpic", iconUrl);
		editor.commit();
        String URL_UPDATE_USER_INFO = ConstUtils.BASEURL2 + "user/id/"+uid;
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid", uid + ""));
		params.add(new BasicNameValuePair("realname", nickName));
		params.add(new BasicNameValuePair("jobtitle", ownerType));

		// 更新APP用户信息
		new Thread(new ConnectPHPToGetJSON(URL_UPDATE_USER_INFO, new Handler() {
			private int result;

			@Override
			public void handleMessage(Message msg) {
				// A failure here only shows a toast; the login flow continues through the chat
				// step regardless.
				if (msg.obj == null) {
					Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				} else {
					try {
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							Toast.makeText(context, "APP平台用户信息更新成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "APP平台用户信息更新失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		}, params)).start();
	}

	/**
	 * Saved credentials are reused only when a saved password exists and both the saved user id
	 * and access token equal the current ones. Otherwise a password is derived and registration is
	 * attempted, and result 2 there falls back to login.
	 */
	private void checkThirdPlatformHasRegistered() {
		String nickName = m3rdPlatformInfo.get("ThirdPlatformUser");
		String userId = m3rdPlatformInfo.get("ThirdPlatformUserId");
		String platform = m3rdPlatformInfo.get("ThirdPlatform");
		String accessToken = m3rdPlatformInfo.get("ThirdPlatformToken");

		String userName = UserSessionUtils.getThirdPlatformForUserName(context, platform);
		String savedUserId = UserSessionUtils.getThirdPlatformForUserId(context, platform);
		String savedAccToken = UserSessionUtils.getThirdPlatformForAccessToken(context, platform);
		String savedPassword = UserSessionUtils.getThirdPlatformForPassword(context, platform);
		if (savedUserId != null && savedAccToken != null && savedPassword != null
				&& savedUserId.equals(userId) && savedAccToken.equals(accessToken)) {
			mIsFirstLogin = false;
			loginFor3rdPlatform(URL_LOGIN, savedUserId, savedPassword);
		} else {
			String password = generateThirdPlatformPasswordWithUserId(userId);
			// Stored in the map so saveThirdPlatformInfo can persist it once the chat profile
			// update succeeds.
			m3rdPlatformInfo.put("ThirdPlatformPwd", password);
			registerFor3rdPlatform(URL_REGISTER, userId, password);
		}
	}

	/**
	 * Persists the current QQ values under the platform key. It runs only after the chat nickname
	 * update succeeds, so the next authorization with the same id and token takes the login branch
	 * in checkThirdPlatformHasRegistered.
	 */
	private void saveThirdPlatformInfo() {
		String userName = m3rdPlatformInfo.get("ThirdPlatformUser");
		String password = m3rdPlatformInfo.get("ThirdPlatformPwd");
		String userId = m3rdPlatformInfo.get("ThirdPlatformUserId");
		String platform = m3rdPlatformInfo.get("ThirdPlatform");
		String iconUrl = m3rdPlatformInfo.get("ThirdPlatformIconUrl");
		String accessToken = m3rdPlatformInfo.get("ThirdPlatformToken");

		UserSessionUtils.saveThirdPlatformName(context, platform);
		UserSessionUtils.saveThirdPlatformForUserName(context, userName, platform);
		UserSessionUtils.saveThirdPlatformForPassword(context, password, platform);
		UserSessionUtils.saveThirdPlatformForUserId(context, userId, platform);
		UserSessionUtils.saveThirdPlatformForAccessToken(context, accessToken, platform);
		UserSessionUtils.saveThirdPlatformForIconUrl(context, iconUrl, platform);
	}

	/**
	 * Derives the password from the id prefix. A 32-character id gives its first 15 characters,
	 * and a 10-character id gives its first 9. The id must be non-empty for the substring to be
	 * valid.
	 */
	private String generateThirdPlatformPasswordWithUserId(String userId) {
		String idStr = new String(userId);
		String password = null;
		if (idStr.length() > 16) {
			password = idStr.substring(0, 15);
		} else {
			password = idStr.substring(0, idStr.length() - 1);
		}

		return password;
	}

	private void loginWithQQPlatform() {
		// Both SDK instances are created on the first QQ login and reused afterwards.
		if (mQQAuth == null) {
			mQQAuth = QQAuth.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}

		if (mTencent == null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}

		IUiListener QQLoginListener = new IUiListener() {
			@Override
			public void onError(UiError error) {
				Toast.makeText(getApplicationContext(), "QQ授权失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Object response) {
				Toast.makeText(getApplicationContext(), "QQ授权成功", Toast.LENGTH_SHORT).show();
				if (null == mLoadingDlg) {
					mLoadingDlg = new ProgressDialogShowOrHide();
				}
				mLoadingDlg.showCustomProgrssDialog("", context);

				JSONObject jsonObj = (JSONObject) response;
				try {
					String openId = jsonObj.getString("openid");
					String accessToken = jsonObj.getString("access_token");
					String expiresIn = jsonObj.getString("expires_in");
					mIs3rdPlatformLogin = true;
					// Clears values from an earlier authorization so later steps see only this
					// session.
					if (!m3rdPlatformInfo.isEmpty()) {
						m3rdPlatformInfo.clear();
					}
					m3rdPlatformInfo.put("ThirdPlatform", "ThirdPlatformQQ");
					m3rdPlatformInfo.put("ThirdPlatformUserId", openId);
					m3rdPlatformInfo.put("ThirdPlatformExpiresIn", expiresIn);
					m3rdPlatformInfo.put("ThirdPlatformToken", accessToken);
					// The token must be set on mTencent first so the session is valid when the
					// user-info request is built.
					setQQOpenIdAndToken(openId, accessToken, expiresIn);
					getQQUserInfoWithQQPlatform();

					Log.e(TAG, "----> QQ信息 ： OpneId = " + openId
							+ ";expiresIn" + expiresIn);
				} catch (JSONException e) {
					e.printStackTrace();

					if (null != mLoadingDlg) {
						mLoadingDlg.hideCustomProgressDialog();
					}
					Toast.makeText(getApplicationContext(), "QQ授权成功异常", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel() {
				Toast.makeText(getApplicationContext(), "QQ授权取消", Toast.LENGTH_SHORT).show();
			}
		};
		// Stored before login so onActivityResult can hand the authorization result to this
		// listener.
		mQQCallbackListener = QQLoginListener;
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", QQLoginListener);
		} else {
			// A still-valid session is logged out first, so authorization always runs again and
			// yields a fresh token.
			mTencent.logout(this);
			mTencent.login(this, "all", QQLoginListener);
		}
	}

	private void setQQOpenIdAndToken(String openId, String token, String expiresIn) {
		// The token and openid are applied only when all three values are non-empty. Otherwise the
		// session stays as it was.
		if (!(TextUtils.isEmpty(token)) && !(TextUtils.isEmpty(expiresIn))
				&& !(TextUtils.isEmpty(openId))) {
			mTencent.setAccessToken(token, expiresIn);
			mTencent.setOpenId(openId);
		}
	}

	private void getQQUserInfoWithQQPlatform() {
		// With no valid session, mQQUserInfo keeps whatever it held before this call.
		if (mTencent != null && mTencent.isSessionValid()) {
			QQToken qqToken = mTencent.getQQToken();
			mQQUserInfo = new UserInfo(this, qqToken);
		}

		IUiListener QQUserInfoListener = new IUiListener() {
			@Override
			public void onError(UiError error) {
				if (null != mLoadingDlg) {
					mLoadingDlg.hideCustomProgressDialog();
				}
				Toast.makeText(LoginNewActivity.this, "获取QQ登录的用户信息失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Object response) {
				JSONObject jsonObj = (JSONObject) response;
				try {
					String nickName = jsonObj.getString("nickname");
					// "figureurl_qq_2" supplies the icon URL saved as the profile picture.
					String iconUrl = jsonObj.getString("figureurl_qq_2");

					m3rdPlatformInfo.put("ThirdPlatformUser", nickName);
					m3rdPlatformInfo.put("ThirdPlatformIconUrl", iconUrl);

					checkThirdPlatformHasRegistered();
				} catch (JSONException e) {
					e.printStackTrace();
					if (null != mLoadingDlg) {
						mLoadingDlg.hideCustomProgressDialog();
					}
					Toast.makeText(LoginNewActivity.this, "获取QQ登录的用户信息异常", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel() {
				Toast.makeText(LoginNewActivity.this, "获取QQ登录的用户信息取消", Toast.LENGTH_SHORT).show();
			}
		};
		// Replaces the login listener so later activity results reach this user-info listener.
		mQQCallbackListener = QQUserInfoListener;
		mQQUserInfo.getUserInfo(mQQCallbackListener);
	}

	/**
	 * Both the WeChat and Alipay flows only show an unsupported-platform message.
	 */
	private void loginWithWeChatPlatform() {
		Toast.makeText(this, getString(R.string.string_not_support_login_with_platform),
				Toast.LENGTH_SHORT).show();
	}

	private void loginWithAlipayPlatform() {
		Toast.makeText(this, getString(R.string.string_not_support_login_with_platform),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Status 0 is success. A normal login ends by hiding the dialog and finishing, while the QQ
	 * path goes on to update the chat nickname.
	 */
	private void loginForChat(final String userName, final String password) {
		JMessageClient.login(userName, password, new BasicCallback() {
			@Override
			public void gotResult(final int status, String desc) {
				if (status == 0) {// 登录成功
					Log.i(TAG, "Chat login success, status = " + status);
					if (mIs3rdPlatformLogin) {
						updateUserInfoForChat(null);
					} else {
						if (null != mLoadingDlg) {
							mLoadingDlg.hideCustomProgressDialog();
						}
						finish();
					}
				}
				else { // 登录失败
					if (null != mLoadingDlg) {
						mLoadingDlg.hideCustomProgressDialog();
					}
					// Any other status is passed to HandleResponseCode with the activity as
					// context.
					HandleResponseCode.onHandle(LoginNewActivity.this, status, false);
				}
			}
		});
	}

	/**
	 * After a successful registration, the same credentials are used to log in. A login failure
	 * only hides the dialog, without a message.
	 */
	private void registerForChat(final String userName, final String password) {
		JMessageClient.register(userName, password, new BasicCallback() {
			@Override
			public void gotResult(final int status, String desc) {
				if (status == 0) {
					JMessageClient.login(userName, password, new BasicCallback() {
						@Override
						public void gotResult(final int status, String desc) {
							if (status == 0) {// 登录成功
								updateUserInfoForChat(null);
							} else { // 登录失败
								if (null != mLoadingDlg) {
									mLoadingDlg.hideCustomProgressDialog();
								}
							}
						}
					});
				} else if (status == 810007)
				{
					// Status 810007 also leads to a login with the same credentials instead of an
					// error.
					JMessageClient.login(userName, password, new BasicCallback() {
						@Override
						public void gotResult(final int status, String desc) {
							if (status == 0) {// 登录成功
								updateUserInfoForChat(null);
							} else { // 登录失败
								if (null != mLoadingDlg) {
									mLoadingDlg.hideCustomProgressDialog();
								}
							}
						}
					});
				} else { // 注册失败
					if (null != mLoadingDlg) {
						mLoadingDlg.hideCustomProgressDialog();
					}
					HandleResponseCode.onHandle(context, status, false);
				}
			}
		});
	}

	/**
	 * A null nick takes the QQ nickname from m3rdPlatformInfo; only the nickname field of the chat
	 * profile is updated.
	 */
	private void updateUserInfoForChat(String nick) {
		String nickName = null;
		if (null == nick) {
			nickName = m3rdPlatformInfo.get("ThirdPlatformUser");
		} else {
			nickName = nick;
		}

		cn.jpush.im.android.api.model.UserInfo myUserInfo = JMessageClient.getMyInfo();
		myUserInfo.setNickname(nickName);
		JMessageClient.updateMyInfo(cn.jpush.im.android.api.model.UserInfo.Field.nickname, myUserInfo,
				new BasicCallback() {
			@Override
			public void gotResult(int status, String desc) {
				// Only a successful update persists the QQ credentials and leaves the screen. On
				// failure nothing is saved, so the next attempt registers again.
				if (status == 0) {
					saveThirdPlatformInfo();
					startNextStepActivity();
				} else {
					if (null != mLoadingDlg) {
						mLoadingDlg.hideCustomProgressDialog();
					}
					Toast.makeText(LoginNewActivity.this, "用户信息更新失败", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "Chat update user.nickname failed");
				}
			}
		});
	}

	/**
	 * A first login opens SelectIdentityActivity and leaves this activity in the back stack. Any
	 * other login simply finishes.
	 */
	private void startNextStepActivity() {
		if (null != mLoadingDlg) {
			mLoadingDlg.hideCustomProgressDialog();
		}
		if (mIsFirstLogin) {
			Intent intent = new Intent(context, SelectIdentityActivity.class);
			startActivity(intent);
		} else {
			finish();
		}
	}
}
