/*
 * Collects a tutoring subject, a day count and a coin amount, creates the session on the server,
 * and returns the new id and details to the caller with setResult. Days can be typed or stepped
 * with the plus and minus buttons, and the amount field is limited to one decimal place. On
 * commit, isInputValid checks the fields in order and parses the day count and amount into mDays
 * and mTotalAmount. If no online store URL is stored, it shows a dialog leading to
 * PersonalActivity instead of submitting. Otherwise requestCoachId posts to the "tutor" endpoint,
 * and a successful reply goes to sendCoachMessage, which finishes with RESULT_OK and the
 * COACH_SEND_* extras.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPost;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.utils.UserSessionUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 创建 辅导
 */
public class CoachSendActivity extends Activity implements View.OnClickListener {

	/** 创建辅导创建好后的 ID */
	public static final String COACH_SEND_ID = "coach_send_id";
	/** 创建辅导的 主题 */
	public static final String COACH_SEND_SUBJECT = "coach_send_subject";
	/** 创建辅导的 创建日期 */
	public static final String COACH_SEND_DATE = "coach_send_date";
	/** 创建辅导的 天数(持续时间) */
	public static final String COACH_SEND_DAYS = "coach_send_days";
	/** 辅导金币总数 */
	public static final String COACH_SEND_COINS = "coach_send_total_amount";
	/** 网店地址 */
	public static final String COACH_SEND_ONLINE_STORE = "coach_online_store";

	private ImageButton mReturnBtn;
	private ImageButton mMenuBtn;
	private TextView mTitle;
	private ListView mListView;
	/**
	 * Shared by the step buttons and by isInputValid; requestCoachId and sendCoachMessage read
	 * whatever value was parsed last.
	 */
	private int mDays = 0;

	private float mTotalAmount = 0;

	private Button mCommitButton;

	/** 增加和减少天数 */
	private ImageButton mIncreaseBtn;
	private ImageButton mReduceBtn;

	/** 显示主题输入框 */
	private EditText mSubjectET;
	/** 显示天数编辑框 */
	private EditText mDaysET;
	/** 显示总开销编辑框 */
	private EditText mTotalAmountET;
	/** 绑定网店提示 */
	private TextView mNoticeTV;

	/** 目标用户用户名 */
	private String mTargetId;
	/** 当前用户用户名 */
	private String mCurrentId;
	/** 辅导主题 */
	private String mCoachSubject;

	private ProgressDialogShowOrHide mPdsh;

	private String URL_GET_COACH_ID =  ConstUtils.BASEURL2 + "tutor";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_coach_send);

		initActionBar();
		initData();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, so returning from PersonalActivity after binding a store
		// hides the notice; isInputValid treats the notice's visibility as the "store bound" flag.
		String onlineStoreUrl = UserSessionUtils.getUserInfo(this,
				"OnlineStoreUrl");
		if (onlineStoreUrl == null || onlineStoreUrl.isEmpty()) {
			mNoticeTV.setVisibility(View.VISIBLE);
		} else {
			mNoticeTV.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coach_send_days_increaseIB:
			onIncreaseDays();
			break;
		case R.id.coach_send_days_reduceIB:
			onReduceDays();
			break;
		case R.id.coach_send_commit_bt:
			onSendCoach();
			break;
		default:
			break;
		}
	}

	private void initActionBar() {
		mReturnBtn = (ImageButton) findViewById(R.id.return_btn);
		mReturnBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Going back reports RESULT_CANCELED with an empty intent, so the caller gets none
				// of the COACH_SEND_* extras.
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(getString(R.string.chat_coach_title));

		mMenuBtn = (ImageButton) findViewById(R.id.right_btn);
		mMenuBtn.setVisibility(View.GONE);
	}

	private void initData() {

		mDays = 0;
		mTotalAmount = 0;

		Intent intent = getIntent();
		// These ids are sent as "tutor_user" and "teacher_user" respectively.
		mTargetId = intent.getStringExtra("targetId");
		mCurrentId = intent.getStringExtra("currentId");
	}

	private void initView() {

		mSubjectET = (EditText) findViewById(R.id.coach_send_subjectET);

		mDaysET = (EditText) findViewById(R.id.coach_send_daysET);
		mTotalAmountET = (EditText) findViewById(R.id.coach_send_totalAmountET);
		mTotalAmountET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mTotalAmountET.setFilters(new InputFilter[] { lengthfilter });

		mIncreaseBtn = (ImageButton) findViewById(R.id.coach_send_days_increaseIB);
		mIncreaseBtn.setOnClickListener(this);
		mReduceBtn = (ImageButton) findViewById(R.id.coach_send_days_reduceIB);
		mReduceBtn.setOnClickListener(this);

		mCommitButton = (Button) findViewById(R.id.coach_send_commit_bt);
		mCommitButton.setOnClickListener(this);

		mNoticeTV = (TextView) findViewById(R.id.coach_send_notice_tv);
	}

	/** 增加天数 */
	private void onIncreaseDays() {

		// An empty field counts as 0, so the first press shows 1; text that is not an integer
		// makes parseInt throw NumberFormatException.
		String daysStr = mDaysET.getText().toString();
		if (daysStr == null) {
			mDays = 0;
		} else {
			if (daysStr.equals("")) {
				mDays = 0;
			} else {
				mDays = Integer.parseInt(daysStr);
			}
		}
		++mDays;
		mDaysET.setText(String.valueOf(mDays));
	}

	/** 天数减少一 */
	private void onReduceDays() {
		String daysStr = mDaysET.getText().toString();
		if (daysStr == null) {
			mDays = 0;
		} else {
			if (daysStr.equals("")) {
				mDays = 0;
			} else {
				mDays = Integer.parseInt(daysStr);
			}
		}

		// Stops at 0. When the value is already 0 the text is not rewritten, so an empty field
		// stays empty.
		if (mDays != 0) {
			--mDays;
			mDaysET.setText(String.valueOf(mDays));
		}
	}

	/** 创建辅导 提交时向 服务器发送数据 */
	private void onSendCoach() {

		// The check returns true when the input is usable; only then is the request sent.
		if (isInputValid()) {
			// isInputValid has already stored the parsed subject, days and amount in fields;
			// requestCoachId sends those fields.
			requestCoachId();
		}

	}

	/**
	 * 向服务器请求 辅导 ID
	 */
	private void requestCoachId() {

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("teacher_user", mCurrentId));
		params.add(new BasicNameValuePair("tutor_user", mTargetId));
		params.add(new BasicNameValuePair("title", mCoachSubject));
		// The numbers go as strings; mTotalAmount is a float, so an amount of 5 is sent as "5.0".
		params.add(new BasicNameValuePair("duration", "" + mDays));
		params.add(new BasicNameValuePair("coin", "" + mTotalAmount));

		new Thread(new ConnectPHPToGetJSONPost(URL_GET_COACH_ID, new Handler() {
			private int result;

			@Override
			public void handleMessage(Message msg) {
				// Hidden before any branch, so the dialog closes on network failure, server errors
				// and JSON errors alike.
				mPdsh.hideCustomProgressDialog();
				if (msg.obj == null) {
					// 网络连接失败
					Toast.makeText(getApplicationContext(), "网络连接失败，请稍后再试！",
							Toast.LENGTH_LONG).show();
				} else {
					try {
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							// Success requires result 0, a "data" object and an "id" in it; any
							// missing piece shows the same failure toast and leaves the form open.
							// A missing "created_on" throws JSONException, which only logs.
							if (((JSONObject) msg.obj).has("data")) {
								// data 正常值时 为 JSONObject
								JSONObject jsonObj = ((JSONObject) msg.obj)
										.getJSONObject("data");

								if (jsonObj.has("id")) {
									int coachId = jsonObj.getInt("id");
									// 辅导创建时间
									String dateString = jsonObj
											.getString("created_on");

									sendCoachMessage(coachId, dateString);
								} else {
									Toast.makeText(getApplicationContext(),
											"获取辅导ID失败，请稍后再试！", Toast.LENGTH_LONG)
											.show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"获取辅导ID失败，请稍后再试！", Toast.LENGTH_LONG)
										.show();
							}

						} else {
							Toast.makeText(getApplicationContext(),
									"获取辅导ID失败，请稍后再试！", Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		}, params)).start();

		// Created once and reused for later submits; it is shown after the thread starts and
		// hidden by the handler.
		if (mPdsh == null) {
			mPdsh = new ProgressDialogShowOrHide();
		}
		mPdsh.showCustomProgrssDialog("", this);

	}

	/** 执行发送消息逻辑 */
	private void sendCoachMessage(int coachId, String dateString) {
		String dateStr = null;
		try {
			dateStr = generateDateString(dateString);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If the server date fails to parse, today's date in the same month/day format is used
		// instead, so the result always carries a date string.
		if (dateStr == null) {
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");
			dateStr = dateFormat.format(date);
		}

		// Read again here so the caller gets the URL that is stored at the moment of finishing.
		String onlineStoreUrl = UserSessionUtils.getUserInfo(this,
				"OnlineStoreUrl");

		Intent intent = new Intent();
		intent.putExtra(COACH_SEND_ID, coachId);
		intent.putExtra(COACH_SEND_SUBJECT, mCoachSubject);
		intent.putExtra(COACH_SEND_DATE, dateStr);
		intent.putExtra(COACH_SEND_DAYS, mDays);
		intent.putExtra(COACH_SEND_COINS, mTotalAmount);
		intent.putExtra(COACH_SEND_ONLINE_STORE, onlineStoreUrl);

		// The result must be set before finish so that the caller receives RESULT_OK with these
		// extras.
		setResult(RESULT_OK, intent);

		CoachSendActivity.this.finish();

	}

	// 日期格式转换 为 月 日
	private String generateDateString(String dateString) throws Exception {
		// Expects the server's "yyyy-MM-dd HH:mm:ss" text and keeps only the month and day with
		// the 月/日 markers; a ParseException propagates to sendCoachMessage.
		DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = inputDateFormat.parse(dateString);
		SimpleDateFormat outputDateFormat = new SimpleDateFormat("MM月dd日");
		return outputDateFormat.format(date);
	}

	/** 保留 一位小数点 */

	private static final int DECIMAL_DIGITS = 1;

	InputFilter lengthfilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// 删除等特殊字符，直接返回
			if ("".equals(source.toString())) {
				return null;
			}
			String dValue = dest.toString();
			String[] splitArray = dValue.split("\\.");
			if (splitArray.length > 1) {
				String dotValue = splitArray[1];
				// Example: the field holds "12.3" and "4" is typed, so dotValue is "3", diff = 1 +
				// 1 - 1 = 1, and the returned empty subsequence rejects the key. With "12." the
				// split yields only ["12"], so one decimal digit is allowed. The check looks at
				// the whole existing text, not the cursor position.
				int diff = dotValue.length() + 1 - DECIMAL_DIGITS;
				if (diff > 0) {
					return source.subSequence(start, Math.max(start, end - diff));
				}
			}

			return null;
		}
	};

	/** 检验创建 辅导 前填写的 输入框 是否符合逻辑 */
	private boolean isInputValid() {
		boolean valid = false;

		if (mSubjectET.getText().length() == 0 || mSubjectET.getText().equals("")) {
			Toast.makeText(this, "请输入辅导类型", Toast.LENGTH_SHORT).show();
		} else {
			mCoachSubject = mSubjectET.getText().toString();
			if (mDaysET.getText().length() == 0 || mDaysET.getText().equals("")) {
				Toast.makeText(this, "请输入辅导天数", Toast.LENGTH_SHORT).show();
			} else {
				// Assigns the shared mDays, so a typed value overrides whatever the step buttons
				// last set.
				mDays = Integer.parseInt(mDaysET.getText().toString());
				// A lone "." is rejected here because Float.parseFloat would throw on it.
				if (mTotalAmountET.getText().length() == 0 || mTotalAmountET.getText().equals("")
						|| ".".equals(mTotalAmountET.getText().toString())) {
					Toast.makeText(this, "请输入辅导金币数量", Toast.LENGTH_SHORT).show();
				} else {
					mTotalAmount = Float.parseFloat(mTotalAmountET.getText()
							.toString());
					// 执行验证绑定网店的方法
					if (mNoticeTV.getVisibility() == View.VISIBLE) {
						showDialogWithMessage("请先绑定【个人信息】->【我的店铺】的网址!");
					} else {
						valid = true;
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Opens PersonalActivity preloaded with the session's profile fields so that the store URL can
	 * be added there; the owner type is stored as an int and passed through
	 * ConstUtils.getOwnerType.
	 */
	private void bindOnlineStoreUrl() {
		Intent intent = new Intent();
		intent.setClass(this, PersonalActivity.class);

		intent.putExtra("grade",
				UserSessionUtils.getUserInfo(this, "grade"));

		intent.putExtra("weixin",
				UserSessionUtils.getUserInfo(this, "wechat_pay"));
		intent.putExtra("alipay",
				UserSessionUtils.getUserInfo(this, "alipay"));
		intent.putExtra("description", UserSessionUtils.getUserInfo(this,
				"description"));

		intent.putExtra("specialty_name", UserSessionUtils.getUserInfo(this,
				"specialtyName"));

		intent.putExtra("shop",
				UserSessionUtils.getUserInfo(this, "OnlineStoreUrl"));

		int ownerType = UserSessionUtils.getIntUserInfo(this,
				"ownertype");

		intent.putExtra("ownertype", ConstUtils.getOwnerType("" + ownerType));
		intent.putExtra("username",
				UserSessionUtils.getUserInfo(this, "username"));

		startActivity(intent);
	}

	private void showDialogWithMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton("去绑定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The form stays open underneath; after binding, onResume hides the notice and the
				// user must press commit again.
				bindOnlineStoreUrl();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}
}
