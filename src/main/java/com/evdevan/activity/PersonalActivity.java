/*
 * Shows and edits the signed-in user's profile. Cached values come from the "userInfo" preferences
 * and from intent extras or saved state, and a background request to getuserinfo.php fills the
 * rest through infoHandler on the main thread. Each inline edit (nickname, sex, identity, school,
 * birth year, grade) updates its label at once and sends a PUT to BASEURL2 "user/id/{uid}";
 * updateHandler then mirrors nickname or avatar changes to the chat SDK. The avatar runs camera or
 * gallery, then crop, then setPicToView, a file upload, uploadFileHandler and headpicHandler.
 * Other fields are edited in child screens whose results come back through onActivityResult.
 */
package com.evdevan.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Selection;
import android.text.Spannable;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.network.ConnectPHPToUpLoadFile;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.JPushManager;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.utils.UserSessionUtils;
import com.evdevan.view.MyDialogBt;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 * 
 */
public class PersonalActivity extends Activity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Tag for the log lines written by the chat-sync callbacks in updateUserInfoForChat.
	 */
	private final String TAG = PersonalActivity.class.getCanonicalName();

	private Context context;
	/**
	 * Backed by the private "userInfo" preferences file. editor is fetched again from it before
	 * each write, and each write is committed at once.
	 */
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	private View btn_title_back;

	private LinearLayout layoutHeadUpload, layoutNickname, layout_profile_major;
	protected String realname;

	private LinearLayout layout_profile_wechat, layout_profile_alipay;

	@SuppressWarnings("unused")
	private LinearLayout layoutSex, layoutProfileSchool;

	private LinearLayout layoutProfileJob, layoutProfileAge, layoutProfileMyshop;
	private LinearLayout layoutProfileProduce, layoutProfileGrade;
	private LinearLayout layoutProfileBing;
	private TextView tvProfileSex, tvProfileAge, tvProfileJob, tvProfileSchool;

	private TextView tvUsername, tvMobile,tvGrade,tv_profile_wechat;
	@SuppressWarnings("unused")
	private TextView tv_profile_alipay, tv_profile_major;
	private TextView tv_profile_myshop, tv_profile_personal_introduction;
	private EditText etmajor;

	private RadioGroup radioGroupSex, radioGroupJob;
	private RadioButton radioMale, radioFemale;
	private RadioButton radioTeacher, radio_undergraduate, radio_graduate,
			radio_doctor, radio_social;

	/**
	 * sexType is 1 for male, 2 for female and 3 when neither is set. jobType 1 to 5 matches
	 * jobtitle "1" to "5", and 6 means none. Both are seeded when their dialog opens, changed by
	 * onCheckedChanged, and read by the dialog's confirm button.
	 */
	private int sexType, jobType;
	private String gradeStr, weixinStr, alipayStr, alipayStrBind,
			description, specialty_name, shop, ownertype2, usernameMine,
			majorString, schoolStr, schoolString;
	/**
	 * Which field the latest request changed ("username", "sex", "jobtitle", "school", "birday",
	 * "grade" or "headpic") and its value. updateUserInfoForChat reads them when a reply arrives.
	 */
	private String mUpdateUserInfoType;
	/**
	 * cutnameString is the bare file name of the saved avatar, which is sent to the server.
	 * filename is its full cache path. timeString is the base name of the camera shot and is kept
	 * in the instance state so the photo path can be rebuilt.
	 */
	private String jobStr, usernameStr, cutnameString, filename,
			timeString;

	protected String age;
	private String mUpdateUserInfoValue;
	private int ageRes;

	/**
	 * Loaded from preferences. Picking identity 2 to 5 sets it to 2; picking identity 1 writes 1
	 * to preferences but leaves this field unchanged.
	 */
	private int ownertype;

	protected String jobtitle;
	protected String sex;
	protected int result;
	protected String   school;

	private View titleSetting;

	private TextView tv;

	private ImageView iv_people;

	/**
	 * Created only in uploadFileHandler. Both handler and headpicHandler call hide on it, so each
	 * needs an instance to exist by the time its message arrives.
	 */
	private ProgressDialogShowOrHide pdsh;

	private ImageLoader imageLoader;

	private DisplayImageOptions optionsHead;

	private String username;

	private String mobile, headpic;

	private EditText etname;
	private EditText etschool;

	private RoundedWebImageView mineHeadImg;
	protected String sexStr;

	/**
	 * Photo-source dialog. takePhoto and pickPhoto dismiss it, so they expect it to have been
	 * shown first.
	 */
	MyDialogBt mDialogBt;

	/** 用户ID */
	private int uid;

	/**
	 * Only the initial profile read uses BASEURL. Field edits go to BASEURL2 "user/id/{uid}"
	 * instead.
	 */
	private String URL_GET_PROFILE = ConstUtils.BASEURL + "getuserinfo.php";
	private String URL_UPDATE_USERINFO = ConstUtils.BASEURL
			+ "updateuserinfo.php";
	/**
	 * Set to the current date when a picker dialog is built, and used as that picker's starting
	 * date.
	 */
	private Calendar c = null;

	/**
	 * Created in a field initializer while the activity is built on the main thread, so its
	 * replies run there and may touch views. A null msg.obj is reported as a network failure.
	 * Otherwise a "result" of 0 means success.
	 */
	private Handler infoHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					// getString throws if a key is missing. The catch below then leaves the fields
					// already read assigned and the rest as they were.
					result = ((JSONObject) msg.obj).getInt("result");
					if (0 == result) {
						realname = ((JSONObject) msg.obj)
								.getString("realname");
						sex = ((JSONObject) msg.obj).getString("sex");
						age = ((JSONObject) msg.obj).getString("age");
						// 获取你的身份
						jobtitle = ((JSONObject) msg.obj).getString("jobtitle");

						school = ((JSONObject) msg.obj).getString("school");

						// sex, jobtitle and school are kept as server codes so the edit dialogs
						// can preselect the current choice. For example, sex "1" shows 女 and later
						// checks the female button.
						if (sex.equals("0")) {
							tvProfileSex.setText("男");
						} else if (sex.equals("1")) {
							tvProfileSex.setText("女");
						} else {
							tvProfileSex.setText("");
						}
						tvProfileAge.setText(age);
						// The nickname shown comes from usernameMine (intent or saved state), not
						// from this reply.
						tvUsername.setText(usernameMine);
						// This replaces the identity text that init set from the ownertype intent
						// extra.
						if (jobtitle.equals("1")) {
							tvProfileJob.setText("老师");
						} else if (jobtitle.equals("2")) {
							tvProfileJob.setText("本科生");
						} else if (jobtitle.equals("3")) {
							tvProfileJob.setText("研究生");
						} else if (jobtitle.equals("4")) {
							tvProfileJob.setText("博士生");
						} else if (jobtitle.equals("5")) {
							tvProfileJob.setText("社会人员");
						} else {
							tvProfileJob.setText("");
						}
						// An empty school is shown as 未填写, but the school field keeps the empty
						// string, so the school dialog opens blank.
						if (school.equals("")) {
							tvProfileSchool.setText("未填写");
						} else {
							tvProfileSchool.setText(school);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Ids for the managed dialogs opened through showDialog. The activity builds each one once in
	 * onCreateDialog and shows the same instance again on later taps.
	 */
	private static final int DATE_DIALOG = 0;
	private static final int GRADE_DIALOG = 1;
	/**
	 * Receives the reply to every PUT edit. A nonzero result shows no message; the label already
	 * shows the new value.
	 */
	private Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {

				try {
					result = ((JSONObject) msg.obj).getInt("result");
					if (0 == result) {
						// Every PUT to user/id/{uid} reports here. updateUserInfoForChat reads
						// mUpdateUserInfoType and mUpdateUserInfoValue when the reply arrives, so
						// they reflect whichever edit was started most recently.
						updateUserInfoForChat();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	private String URL_CHANGEUSERNAME = ConstUtils.BASEURL
			+ "changeusername.php";
	/**
	 * On result 0 it saves usernameStr as "username" in preferences, shows it and syncs it to
	 * chat. On result 1 it reports failure. It hides pdsh in every branch.
	 */
	private Handler handler = new Handler() {

		// This local result hides the activity's result field inside this handler.
		private int result;

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					if (0 == result) {
						editor = shared.edit();
						editor.putString("username", usernameStr);
						editor.commit();
						username = usernameStr;
						tvUsername.setText(usernameStr);

						updateUserInfoForChat();

						Toast.makeText(context, "昵称修改成功", Toast.LENGTH_SHORT)
								.show();

					} else if (1 == result) {
						Toast.makeText(context, "昵称修改失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
	};

	/**
	 * what 0 is treated as a successful upload and 1 as a failure. On success the new file name is
	 * linked to the user through changeuserimg.php, and headpicHandler handles that reply.
	 */
	private Handler uploadFileHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Sends cutnameString, the bare name and not the cache path, as "headpic".
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", uid + ""));
				params.add(new BasicNameValuePair("headpic", cutnameString));
				Log.v("tag_upload", "change-------cutnameString ==" + cutnameString);

				new Thread(new ConnectPHPToGetJSON(URL_CHANGEUSERIMG, headpicHandler,
						params)).start();
				// This progress dialog is the one headpicHandler hides. It is created only here, after
				// the upload succeeds.
				pdsh = new ProgressDialogShowOrHide();// 实例化
				pdsh.showCustomProgrssDialog("", context);// 显示进度条
				break;
			case 1:
				Toast.makeText(context, "文件上传失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Declared below uploadFileHandler, but that handler reads it only when a message arrives, and
	 * by then instance initialization has set it.
	 */
	private String URL_CHANGEUSERIMG = ConstUtils.BASEURL
			+ "changeuserimg.php";
	/**
	 * On result 0 it calls updateUserInfoForChat. setPicToView left the type as "headpic", so the
	 * chat avatar is replaced with the local file.
	 */
	private Handler headpicHandler = new Handler() {

		private int hResult;

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					hResult = ((JSONObject) msg.obj).getInt("result");
					if (0 == hResult) {
						updateUserInfoForChat();
						Toast.makeText(context, "头像修改成功", Toast.LENGTH_SHORT)
								.show();
					} else if (1 == hResult) {
						Toast.makeText(context, "头像修改失败", Toast.LENGTH_SHORT)
								.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs after a network failure too, so the progress dialog never stays open.
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
	};

	/**
	 * Order matters here. Preferences are read first, then the string fields, then checkNull
	 * normalizes them, then init binds views and fills them, and only then does the profile
	 * request start. That way infoHandler always finds bound views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		context = this;

		shared = context.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);

		// 0 is the fallback when no id is stored.
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);
		username = shared.getString("username", "");
		mobile = shared.getString("mobile", "");
		// When non-empty, this value takes priority over alipayStr in the Alipay row.
		alipayStrBind = shared.getString("alipayContent", "");
		// After recreation the values come from the bundle written in onSaveInstanceState. This is
		// also the only source of timeString, which the camera result needs.
		if (savedInstanceState != null) {
			gradeStr = savedInstanceState.getString("gradeStr");
			weixinStr = savedInstanceState.getString("weixinStr");
			alipayStr = savedInstanceState.getString("alipayStr");
			description = savedInstanceState.getString("description");
			specialty_name = savedInstanceState.getString("specialty_name");
			shop = savedInstanceState.getString("shop");
			ownertype2 = savedInstanceState.getString("ownertype2");
			usernameMine = savedInstanceState.getString("usernameMine");
			timeString = savedInstanceState.getString("timeString");
		} else {

			Intent intent = getIntent();

			gradeStr = intent.getStringExtra("grade");
			weixinStr = intent.getStringExtra("weixin");
			alipayStr = intent.getStringExtra("alipay");
			description = intent.getStringExtra("description"); // 个人介绍
			specialty_name = intent.getStringExtra("specialty_name"); // 专长名称
			shop = intent.getStringExtra("shop"); // 店名
			ownertype2 = intent.getStringExtra("ownertype"); // 身份
			usernameMine = intent.getStringExtra("username"); // 昵称
		}
		// Each of the eight strings must be non-null here, so every intent extra read above must
		// be present on a fresh start.
		checkNull();

		init();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid", uid + ""));

		// Runs on a new thread. The JSON reply, or a null obj on failure, comes back through
		// infoHandler.
		new Thread(new ConnectPHPToGetJSON(URL_GET_PROFILE, infoHandler,
				params)).start();

		// The same large head icon is used while loading, for an empty URI and on failure. Images
		// are cached in memory and on disk.
		optionsHead = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_head_large)
				.showImageForEmptyUri(R.drawable.icon_head_large)
				.showImageOnFail(R.drawable.icon_head_large).cacheInMemory(true)
				.cacheOnDisk(true).build();

		imageLoader = ImageLoader.getInstance();
		;

	}


	/**
	 * Turns the server's "0" or "" into 未填写 for display. For example, a grade of "0" becomes 未填写,
	 * and that text is also what gets saved and passed on later.
	 */
	private void checkNull() {
		if (gradeStr.equals("0") || gradeStr.equals("")) {
			gradeStr = "未填写";
		}

		if (weixinStr.equals("0") || weixinStr.equals("")) {
			weixinStr = "未填写";
		}

		if (alipayStr.equals("0") || alipayStr.equals("")) {
			alipayStr = "未填写";
		}

		if (description.equals("0") || description.equals("")) {
			description = "未填写";
		}

		if (specialty_name.equals("0") || specialty_name.equals("")) {
			specialty_name = "未填写";
		}

		if (shop.equals("0") || shop.equals("")) {
			shop = "未填写";
		}

		if (ownertype2.equals("0") || ownertype2.equals("")) {
			ownertype2 = "未填写";
		}

		if (usernameMine.equals("0") || usernameMine.equals("")) {
			usernameMine = "未填写";
		}
	}

	/**
	 * The keys must match the ones onCreate reads back. timeString is included so the camera path
	 * survives recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putString("gradeStr", gradeStr);
		outState.putString("weixinStr", weixinStr);
		outState.putString("alipayStr", alipayStr);
		outState.putString("description", description);
		outState.putString("specialty_name", specialty_name);
		outState.putString("shop", shop);
		outState.putString("ownertype2", ownertype2);
		outState.putString("usernameMine", usernameMine);
		outState.putString("timeString", timeString);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the views and routes every clickable row to onClick. It then fills the rows from the
	 * normalized strings; sex, age and school wait for infoHandler.
	 */
	private void init() {

		tv = (TextView) findViewById(R.id.titleTv);
		tv.setText("个人信息");

		titleSetting = (TextView) findViewById(R.id.titleSetting);

		titleSetting.setVisibility(View.GONE);

		iv_people = (ImageView) findViewById(R.id.iv_people);
		iv_people.setVisibility(View.GONE);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);

		layoutSex = (LinearLayout) findViewById(R.id.layout_profile_sex);
		layoutSex.setOnClickListener(this);

		layoutHeadUpload = (LinearLayout) findViewById(R.id.layout_personal_head_upload);
		layoutHeadUpload.setOnClickListener(this);

		layoutNickname = (LinearLayout) findViewById(R.id.layout_username);
		layoutNickname.setOnClickListener(this);

		layoutProfileSchool = (LinearLayout) findViewById(R.id.layout_profile_school);
		layoutProfileSchool.setOnClickListener(this);

		tvUsername = (TextView) findViewById(R.id.tv_username);
		tvMobile = (TextView) findViewById(R.id.tv_personal_mobile);

		tvProfileSex = (TextView) findViewById(R.id.tv_profile_sex);
		tvProfileAge = (TextView) findViewById(R.id.tv_profile_age);
		tvProfileJob = (TextView) findViewById(R.id.tv_profile_job);
		tvProfileSchool = (TextView) findViewById(R.id.tv_profile_school);

		tv_profile_major = (TextView) findViewById(R.id.tv_profile_major);

		layoutProfileAge = (LinearLayout) findViewById(R.id.layout_profile_age);
		layoutProfileAge.setOnClickListener(this);

		layoutProfileJob = (LinearLayout) findViewById(R.id.layout_profile_job);
		layoutProfileJob.setOnClickListener(this);

		layoutProfileGrade = (LinearLayout) findViewById(R.id.layout_profile_grade);
		layoutProfileGrade.setOnClickListener(this);

		layoutProfileProduce = (LinearLayout) findViewById(R.id.layout_profile_personal_introduction);
		layoutProfileProduce.setOnClickListener(this);

		layoutProfileMyshop = (LinearLayout) findViewById(R.id.layout_profile_myshop);
		layoutProfileMyshop.setOnClickListener(this);

		layoutProfileBing = (LinearLayout) findViewById(R.id.layout_personal_mobile);
		layoutProfileBing.setOnClickListener(this);

		tvGrade = (TextView) findViewById(R.id.tv_profile_grade);

		layout_profile_alipay = (LinearLayout) findViewById(R.id.layout_profile_alipay);
		layout_profile_alipay.setOnClickListener(this);

		layout_profile_wechat = (LinearLayout) findViewById(R.id.layout_profile_wechat);
		layout_profile_wechat.setOnClickListener(this);

		layout_profile_major = (LinearLayout) findViewById(R.id.layout_profile_major);
		layout_profile_major.setOnClickListener(this);

		tv_profile_wechat = (TextView) findViewById(R.id.tv_profile_wechat);
		tv_profile_alipay = (TextView) findViewById(R.id.tv_profile_alipay);

		tv_profile_myshop = (TextView) findViewById(R.id.tv_profile_myshop);
		tv_profile_personal_introduction = (TextView) findViewById(R.id.tv_profile_personal_introduction);

		mineHeadImg = (RoundedWebImageView) findViewById(R.id.img_mine_head_person);
		mineHeadImg.setOnClickListener(this);

		tvGrade.setText(gradeStr);
		tv_profile_wechat.setText(weixinStr);
		// Uses the value from preferences when one is stored, and otherwise the intent value.
		if (!alipayStrBind.equals("")) {
			tv_profile_alipay.setText(alipayStrBind);
		} else {
			tv_profile_alipay.setText(alipayStr);
		}

		tv_profile_personal_introduction.setText(description);
		tv_profile_major.setText(specialty_name);
		tv_profile_myshop.setText(shop);
		tvProfileJob.setText(ownertype2);
		tvMobile.setText(mobile);
		tvUsername.setText(usernameMine);

	}

	@Override
	protected void onResume() {

		super.onResume();

		tvUsername.setText(usernameMine);
		headpic = shared.getString("headpic", "");
		if (!headpic.equals("")) {
			imageLoader.displayImage(headpic, mineHeadImg, optionsHead);
			

		} else {
			String platformName = UserSessionUtils.getThirdPlatformName(context);
			if(platformName!=null) {
				String portraitUrl = UserSessionUtils.getThirdPlatformForIconUrl(context,platformName);
				imageLoader.displayImage(portraitUrl,mineHeadImg,optionsHead);
			}else {
				mineHeadImg.setImageResource(R.drawable.icon_head_large);
			}
		};

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;

		case R.id.layout_personal_head_upload:
			// A new photo dialog is built on each tap. Its three buttons are routed back into this
			// switch.
			mDialogBt = new MyDialogBt(context, "");
			mDialogBt.show();
			mDialogBt.registerCamera.setOnClickListener(this);
			mDialogBt.registerPhoto.setOnClickListener(this);
			mDialogBt.negativeCancel.setOnClickListener(this);
			break;
		case R.id.register_camera_bt:
			// The camera writes its full-size photo to external storage, so both permissions are
			// needed. Request code 211 continues in onRequestPermissionsResult.
			if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},211);
            } else {
                takePhoto();
			}
			break;
		case R.id.register_photo_bt:
			// Picking from the gallery needs only storage. Request 212 continues in
			// onRequestPermissionsResult.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},212);
            } else {
                pickPhoto();
			}
			break;
		case R.id.register_cancel_bt:
			mDialogBt.dismiss();
			break;
		// Nickname dialog, prefilled with the current name.
		case R.id.layout_username:
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog,
					(ViewGroup) findViewById(R.id.dialog));
			etname = (EditText) layout.findViewById(R.id.etname);
			etname.setText(usernameMine);

			CharSequence text = etname.getText();
			// Puts the cursor at the end of the prefilled text.
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}

			new AlertDialog.Builder(this)
					.setTitle("请输入昵称：")
					.setView(layout)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									usernameStr = etname.getText().toString();
									// AlertDialog closes after this handler returns even when the
									// input is rejected, so the user must tap the row again to
									// retry.
									if ("".equals(usernameStr)) {
										Toast.makeText(context, "请输入昵称",
												Toast.LENGTH_SHORT).show();
									} else if (usernameStr.length() > 12) {
										Toast.makeText(context, "昵称长度不得超过12个字符", Toast.LENGTH_SHORT)
												.show();
									} else {
										// The label and usernameMine change before the server
										// replies, and updateHandler does not undo them on
										// failure.
										dialog.dismiss();
										tvUsername.setText(usernameStr);
										usernameMine = usernameStr;
										String URL_UPDATE_GRADEINFO = ConstUtils.BASEURL2
												+ "user/id/" + uid;

										List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
										params2.add(new BasicNameValuePair(
												"username", "" + usernameStr));
										params2.add(new BasicNameValuePair(
												"id", uid + ""));
										mUpdateUserInfoType = "username";
										mUpdateUserInfoValue = usernameStr;
										new Thread(
												new ConnectPHPToGetJSONPut(
														URL_UPDATE_GRADEINFO,
														updateHandler, params2))
												.start();

									}
								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.layout_profile_sex:
			LayoutInflater inflater2 = getLayoutInflater();
			View layout2 = inflater2.inflate(R.layout.dialog_sex,
					(ViewGroup) findViewById(R.id.layout_dialog_sex));

			radioGroupSex = (RadioGroup) layout2
					.findViewById(R.id.radioGroup_sex);

			radioMale = (RadioButton) layout2.findViewById(R.id.radio_male);
			radioFemale = (RadioButton) layout2.findViewById(R.id.radio_female);

			// Preselects from the server code: "0" gives sexType 1, "1" gives 2, anything else
			// gives 3 with no button checked.
			if ("0".equals(sex)) {
				radioMale.setChecked(true);
				sexType = 1;
			} else if ("1".equals(sex)) {
				radioFemale.setChecked(true);
				sexType = 2;
			} else {
				radioMale.setChecked(false);
				radioFemale.setChecked(false);
				sexType = 3;
			}
			// Attached after preselection, so the setChecked calls above do not reach
			// onCheckedChanged.
			radioGroupSex.setOnCheckedChangeListener(this);

			new AlertDialog.Builder(this)
					.setTitle("请选择性别：")
					.setView(layout2)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// With sexType 3 (no button picked), sex and sexStr keep what
									// they held before, and that is what gets shown and sent.
									if (sexType == 1) {
										sex = "0";
										sexStr = "男";
									} else if (sexType == 2) {
										sex = "1";
										sexStr = "女";
									}

									tvProfileSex.setText(sexStr);

									String URL_UPDATE_GRADEINFO = ConstUtils.BASEURL2
											+ "user/id/" + uid;
									List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
									params2.add(new BasicNameValuePair("sex",
											"" + sex));
									params2.add(new BasicNameValuePair("id",
											uid + ""));
									mUpdateUserInfoType = "sex";
									mUpdateUserInfoValue = sexStr;
									new Thread(new ConnectPHPToGetJSONPut(
											URL_UPDATE_GRADEINFO, updateHandler,
											params2)).start();

								}
							}).setNegativeButton("取消", null).show();
			break;

		case R.id.layout_profile_age:

			showDialog(DATE_DIALOG);

			break;

		case R.id.layout_profile_job:

			LayoutInflater inflater3 = getLayoutInflater();
			View layout3 = inflater3.inflate(R.layout.dialog_job,
					(ViewGroup) findViewById(R.id.layout_dialog_job));

			radioGroupJob = (RadioGroup) layout3
					.findViewById(R.id.radioGroup_job);

			radioTeacher = (RadioButton) layout3
					.findViewById(R.id.radio_teacher);
			radio_undergraduate = (RadioButton) layout3
					.findViewById(R.id.radio_undergraduate);
			radio_graduate = (RadioButton) layout3
					.findViewById(R.id.radio_graduate);
			radio_doctor = (RadioButton) layout3.findViewById(R.id.radio_doctor);
			radio_social = (RadioButton) layout3
					.findViewById(R.id.radio_social);

			// Same preselection scheme as sex. An unknown code clears all five buttons and sets
			// jobType 6.
			if ("1".equals(jobtitle)) {
				radioTeacher.setChecked(true);
				jobType = 1;
			} else if ("2".equals(jobtitle)) {
				radio_undergraduate.setChecked(true);
				jobType = 2;
			} else if ("3".equals(jobtitle)) {
				radio_graduate.setChecked(true);
				jobType = 3;
			} else if ("4".equals(jobtitle)) {
				radio_doctor.setChecked(true);
				jobType = 4;
			} else if ("5".equals(jobtitle)) {
				radio_social.setChecked(true);
				jobType = 5;
			} else {
				radioTeacher.setChecked(false);
				radio_undergraduate.setChecked(false);
				radio_graduate.setChecked(false);
				radio_doctor.setChecked(false);
				radio_social.setChecked(false);
				jobType = 6;
			}
			radioGroupJob.setOnCheckedChangeListener(this);

			new AlertDialog.Builder(this)
					.setTitle("请选择身份：")
					.setView(layout3)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Push tag set. Only the undergraduate choice adds "student";
									// every other choice passes an empty set.
									HashSet<String> h = new HashSet<String>();
									if (jobType == 1) {
										jobtitle = "1";
										jobStr = "老师";

										// Teacher stores ownertype 1 and every student or social
										// choice stores 2. jobType 6 writes nothing.
										editor = shared.edit();
										editor.putInt("ownertype", 1);
										editor.commit();

									} else if (jobType == 2) {
										jobtitle = "2";
										jobStr = "本科生";

										editor = shared.edit();
										editor.putInt("ownertype", 2);
										ownertype = 2;
										editor.commit();
										h.add("student");
									} else if (jobType == 3) {
										jobtitle = "3";
										jobStr = "研究生";

										editor = shared.edit();
										editor.putInt("ownertype", 2);
										ownertype = 2;
										editor.commit();
									} else if (jobType == 4) {
										jobtitle = "4";
										jobStr = "博士生";

										editor = shared.edit();
										editor.putInt("ownertype", 2);
										ownertype = 2;
										editor.commit();

									} else if (jobType == 5) {
										jobtitle = "5";
										jobStr = "社会人员";

										editor = shared.edit();
										editor.putInt("ownertype", 2);
										ownertype = 2;
										editor.commit();
									}

									// Called on every confirm, including jobType 6, where jobtitle
									// and jobStr stay unchanged.
									JPushManager.getInstance().setTags(h);

									tvProfileJob.setText(jobStr);

									String URL_UPDATE_GRADEINFO = ConstUtils.BASEURL2
											+ "user/id/" + uid;
									List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
									params2.add(new BasicNameValuePair(
											"jobtitle", "" + jobtitle));
									params2.add(new BasicNameValuePair("id",
											uid + ""));

									mUpdateUserInfoType = "jobtitle";
									mUpdateUserInfoValue = jobtitle;
									new Thread(new ConnectPHPToGetJSONPut(
											URL_UPDATE_GRADEINFO, updateHandler,
											params2)).start();

								}
							}).setNegativeButton("取消", null).show();
			break;

		case R.id.layout_profile_major:

			// The major is chosen in another screen. Request 9 returns "selectSpecialtyName" to
			// onActivityResult.
			Intent intentGrade = new Intent(context,
					SelectMajorActivity.class);
			intentGrade.putExtra("id", uid + "");
			intentGrade.putExtra("activity_id", "1");
			startActivityForResult(intentGrade, 9);
			break;

		case R.id.layout_profile_school:

			LayoutInflater inflater4 = getLayoutInflater();
			View layout4 = inflater4.inflate(R.layout.dialog_school,
					(ViewGroup) findViewById(R.id.dialog_school));

			etschool = (EditText) layout4.findViewById(R.id.etschool);
			etschool.setText(school);
			schoolString = tvProfileSchool.getText().toString();

			CharSequence text2 = etschool.getText();
			if (text2 instanceof Spannable) {
				Spannable spanText = (Spannable) text2;
				Selection.setSelection(spanText, text2.length());
			}

			new AlertDialog.Builder(this)
					.setTitle("请输入您的学校名称：")
					.setView(layout4)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// An empty entry shows 未填写 but is still sent as an empty
									// string, which clears the school on the server.
									schoolStr = etschool.getText().toString();
									if (schoolStr.equals("")) {
										tvProfileSchool.setText("未填写");
									} else {
										tvProfileSchool.setText(schoolStr);
									}

									school = schoolStr;

									dialog.dismiss();

									String URL_UPDATE_GRADEINFO = ConstUtils.BASEURL2
											+ "user/id/" + uid;
									List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
									params2.add(new BasicNameValuePair(
											"school", "" + schoolStr));
									params2.add(new BasicNameValuePair("id",
											uid + ""));

									mUpdateUserInfoType = "school";
									mUpdateUserInfoValue = schoolStr;
									new Thread(new ConnectPHPToGetJSONPut(
											URL_UPDATE_GRADEINFO, updateHandler,
											params2)).start();

								}
							}).setNegativeButton("取消", null).show();

			break;
		
		case R.id.layout_profile_grade:
			showDialog(GRADE_DIALOG);
			break;
				 
		// Opens the binding screen only when no mobile is stored. With a number stored, the tap
		// does nothing.
		case R.id.layout_personal_mobile:
			if (mobile.equals("")) {
				Intent intentMobile = new Intent(context,
						BingTelephoneNumberActivity.class);
				intentMobile.putExtra("id", uid + "");
				// 绑定电话
				startActivityForResult(intentMobile, 8);
			}
			break;
		
        case R.id.layout_profile_wechat:
            // 微信账号
            Intent intentWechat = new Intent(context,
                    WechatChangeActivity.class);
            // Passes the current value. Request 7's "result" extra updates the row.
            intentWechat.putExtra("id", uid + "");
            intentWechat.putExtra("weixinStr", weixinStr);
            startActivityForResult(intentWechat, 7);

            break;

		// Request 6 returns the new Alipay account in "result".
		case R.id.layout_profile_alipay:
			// 支付宝
			Intent intentAlipay = new Intent(context,
					AlipayActivity.class);
			intentAlipay.putExtra("id", uid + "");
			intentAlipay.putExtra("alipayStr", alipayStr);
			startActivityForResult(intentAlipay, 6);

			break;

		// Request 5. A non-empty result is also stored through UserSessionUtils as
		// "OnlineStoreUrl".
		case R.id.layout_profile_myshop:
			Intent intentShop = new Intent(context,
					MyShopActivity.class);
			intentShop.putExtra("id", uid + "");
			intentShop.putExtra("shop", shop);
			startActivityForResult(intentShop, 5);
			;
			break;

		// Request 4. The returned text is shortened for display in onActivityResult.
		case R.id.layout_profile_personal_introduction:
			Intent intentIntroduction = new Intent(
					context, ProduceActivity.class);
			intentIntroduction.putExtra("id", uid + "");
			intentIntroduction.putExtra("description", description);
			startActivityForResult(intentIntroduction, 4);
			break;
		default:
			break;
		}

	}

	/**
	 * Builds a date picker for each dialog id. Because managed dialogs are built once, the
	 * starting date is the date the picker first opened.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker dp, int year,int month, int dayOfMonth) {

							// month is zero-based, hence +1, and format pads to two digits. For
							// month 2 and day 5 the string is the year followed by "0305", and
							// substring(0,4) keeps just the year.
							String s = year + format(month + 1)+ format(dayOfMonth);
							int birth = Integer.parseInt(s.substring(0,4));
							
							// Uses the current year in the GMT+8 time zone.
							Time time = new Time("GMT+8");
							time.setToNow();
							int yearCurrent = time.year; 
									
									
							// Only years are compared, so a birthday later this year still counts
							// as a full year. A birth year one below the current year gives age 1.
							ageRes = yearCurrent - birth;

							tvProfileAge.setText(String.valueOf(ageRes));

							String URL_UPDATE_GRADEINFO = ConstUtils.BASEURL2+ "user/id/" + uid;
							List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
							// Only the birth year is sent, under the key "birday".
							params2.add(new BasicNameValuePair("birday", ""+ birth));
							params2.add(new BasicNameValuePair("id",uid + ""));

							mUpdateUserInfoType = "birday";
							mUpdateUserInfoValue = ""+birth;
							new Thread(new ConnectPHPToGetJSONPut(URL_UPDATE_GRADEINFO,
									updateHandler, params2)).start();

						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			break;
		case GRADE_DIALOG:
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker dp, int year,
								int month, int dayOfMonth) {

							Time time = new Time("GMT+8");
							time.setToNow();
							// 年级只取所选年份
							int graduate = year;
							// The grade is the year picked; month and day are ignored.
							tvGrade.setText(String.valueOf(graduate));

							String URL_UPDATE_GRADEINFO = ConstUtils.BASEURL2
									+ "user/id/" + uid;
							List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
							params2.add(new BasicNameValuePair("grade", ""
									+ graduate));
							params2.add(new BasicNameValuePair("id", uid + ""));

							mUpdateUserInfoType = "grade";
							mUpdateUserInfoValue = "" + graduate;
							new Thread(new ConnectPHPToGetJSONPut(
									URL_UPDATE_GRADEINFO, updateHandler, params2))
									.start();

						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			break;
		}
		return dialog;
	}

	/**
	 * Pads to two digits: 3 becomes "03" and 12 stays "12".
	 */
	private String format(int x) {
		String s = "" + x;
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	/**
	 * The camera is told to write into DCIM/Camera, so the folder is created first when storage is
	 * mounted.
	 */
	public static void createSDCardDir() {
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
				.getExternalStorageState())) {
			// 创建一个文件夹对象，赋值为外部存储器的目录
			File sdcardDir = Environment.getExternalStorageDirectory();
			// 得到一个路径，内容是sdcard的文件夹路径和名字
			String path = sdcardDir.getPath() + "/DCIM/Camera";
			File path1 = new File(path);
			if (!path1.exists()) {
				// 若不存在，创建目录
				path1.mkdirs();
			}
		}
	}

	 @TargetApi(23)
     @Override
     public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
         if(requestCode == 211){
             if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                 takePhoto();
             }else{
                 Toast.makeText(this,"您禁止了拍照或相册权限",Toast.LENGTH_SHORT).show();
 			}
         }
         if(requestCode == 212) {
 		    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                 pickPhoto();
             } else {
             Toast.makeText(this,"您禁止了相册权限",Toast.LENGTH_SHORT).show();
 		    }
         }
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
     }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {// RESULT_OK
			if (requestCode == 1) {
				// Rebuilds the same path takePhoto gave EXTRA_OUTPUT, so timeString must still
				// hold that shot's name.
				File temp = new File(Environment.getExternalStorageDirectory()
						.getPath() + "/DCIM/Camera/" + timeString + ".jpg");
				startPhotoZoom(Uri.fromFile(temp));
			} else if (requestCode == 2) {
				// For the gallery, the picked item's URI comes back in data.
				startPhotoZoom(data.getData());
			} else if (requestCode == 3) {
				if (data != null) {
					setPicToView(data);
				}
			} else if (requestCode == 4) {
				String result = data.getExtras().getString("result");

				if (result.equals("")) {
					tv_profile_personal_introduction.setText("未填写");
				} else {
					// Text of ten or more chars is cut to ten and "..." is added. A 12-char text
					// shows its first ten chars plus "...", and exactly ten chars also get "...".
					if (result.length() >= 10) {
						String shortString = result.substring(0, 10);
						tv_profile_personal_introduction.setText(shortString
								+ "...");
					} else {
						tv_profile_personal_introduction.setText(result);
					}
				}
			} else if (requestCode == 5) {
				String result = data.getExtras().getString("result");

				if (result.equals("")) {
					tv_profile_myshop.setText("未填写");
				} else {
					tv_profile_myshop.setText(result);
					UserSessionUtils.saveUserInfo(this,"OnlineStoreUrl",result);
				}
			} else if (requestCode == 6) {
				String result = data.getExtras().getString("result");

				if (result.equals("")) {
					tv_profile_alipay.setText("未填写");
				} else {
					tv_profile_alipay.setText(result);
				}
			} else if (requestCode == 7) {
				String result = data.getExtras().getString("result");

				if (result.equals("")) {
					tv_profile_wechat.setText("未填写");
				} else {
					tv_profile_wechat.setText(result);

				}
			} else if (requestCode == 8) {
				String result = data.getExtras().getString("result");

				if (result.equals("")) {
					tvMobile.setText("未填写");
				} else {
					tvMobile.setText(result);

				}
			}else if(requestCode == 9){
                String selectSpecialtyName = data.getExtras().getString("selectSpecialtyName");

                if (selectSpecialtyName.equals("")) {
                    tv_profile_major.setText("未填写");
                } else {
                    tv_profile_major.setText(selectSpecialtyName);
                }
            }
		}

	}

	/**
	 * savaBitmap must run first, because it sets filename and cutnameString for every step after
	 * it. The bitmap comes from the "data" extra that crop returns because return-data is true.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			savaBitmap(photo);
			imageLoader.displayImage("file://" + filename, mineHeadImg,
					optionsHead);  
			
			// 将头像放入缓存
			ConstUtils.mCache.addBitmapToDiskCache(context, cutnameString, photo);

			editor = shared.edit();
			// Stored before the upload finishes, so onResume already shows the new local image
			// even if the upload fails.
			editor.putString("headpic", "file://" + filename);
			editor.commit();

			Log.v("tag_photo", "user img :" + cutnameString);
			mUpdateUserInfoType = "headpic";
			mUpdateUserInfoValue = filename;
			new Thread(new ConnectPHPToUpLoadFile(filename, uploadFileHandler))
					.start();
		}
	}

	/**
	 * Asks a crop activity for a square 150 by 150 image. With return-data set, the bitmap comes
	 * back inside the result intent and not as a file, under request 3.
	 */
	public void startPhotoZoom(Uri uri) {
		Log.v("tag_photo", "path = " + uri.getPath());
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}

	/**
	 * Saves the bitmap as a JPEG at quality 100 in the app cache dir and records the name and path
	 * in fields.
	 */
	public void savaBitmap(Bitmap bitmap) {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat df = new SimpleDateFormat("'UIMG'_yyyyMMddHHmmss");
		String timestr = df.format(date);
		// The pattern quotes UIMG as literal text, so the name is "superpaper" plus "UIMG_" plus
		// 14 timestamp digits plus ".jpg". Two saves in the same second share one name.
		cutnameString = "superpaper" + timestr + ".jpg";
		filename = context.getCacheDir().getPath() + "/" + cutnameString;
		Log.v("tag_photo", "filename " + filename);
		File f = new File(filename);
		FileOutputStream fOut = null;
		try {
			f.createNewFile();
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == radioGroupSex) {
			if (checkedId == radioMale.getId()) {
				sexType = 1;
			} else if (checkedId == radioFemale.getId()) {
				sexType = 2;
			}
		} else if (group == radioGroupJob) {
			if (checkedId == radioTeacher.getId()) {
				jobType = 1;
			} else if (checkedId == radio_undergraduate.getId()) {
				jobType = 2;
			} else if (checkedId == radio_graduate.getId()) {
				jobType = 3;
			} else if (checkedId == radio_doctor.getId()) {
				jobType = 4;
			} else if (checkedId == radio_social.getId()) {
				jobType = 5;
			}
		}
	}

	/**
	 * 更新聊天中的用户资料
	 */
	private void updateUserInfoForChat() {
		// Only "headpic" and "username" reach the chat SDK. The other types fetch the chat user
		// info and change nothing.
		if (mUpdateUserInfoType.equals("headpic")) {
			// 图片地址，图片可存放于手机存储，sdcard上。
			File file = new File(mUpdateUserInfoValue);
			// For "headpic", mUpdateUserInfoValue holds the full local file path from savaBitmap,
			// not the server file name.
			JMessageClient.updateUserAvatar(file, new BasicCallback() {
				@Override
				public void gotResult(int responseCode, String responseMessage) {
					if (responseCode == 0) {
						Log.i(TAG, "Chat update chat avatar success");
					} else {
						Log.i(TAG, "Chat update chat avatar failed");
					}
				}
			});

		} else {
			// 修改个人昵称
			UserInfo myUserInfo = JMessageClient.getMyInfo();
			// Only the nickname field is sent to the chat server.
			if (mUpdateUserInfoType.equals("username")) {
				myUserInfo.setNickname(mUpdateUserInfoValue);
				UserInfo.Field field = UserInfo.Field.nickname;
				JMessageClient.updateMyInfo(field, myUserInfo,
						new BasicCallback() {
							@Override
							public void gotResult(int responseCode,
									String responseMessage) {
								if (responseCode == 0) {
									Log.i(TAG, "Chat update chat info success");
								} else {
									Log.i(TAG, "Chat update chat info failed");
								}
							}
						});
			}
		}
	}

	/**
	 * 进入系统相机
	 */
	private void takePhoto() {
		// Names the shot by timestamp and makes sure its folder exists. The camera writes the full
		// image to that file, so onActivityResult gets no bitmap and rebuilds the path from
		// timeString.
		mDialogBt.dismiss();

		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMddHHmmss");
		timeString = dateFormat.format(date);

		createSDCardDir();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(
				MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory() + "/DCIM/Camera",
						timeString + ".jpg")));
		startActivityForResult(intent, 1);// 采用ForResult打开
	}

	/**
	 * 进入系统相册
	 */
	private void pickPhoto() {
		mDialogBt.dismiss();
		// Lets the user pick any image from external media. Request 2 returns its URI for
		// cropping.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		startActivityForResult(intent, 2);
	}

}
