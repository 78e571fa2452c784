/*
 * Collects feedback text and a contact entry and, once both are non-empty, sends them with the
 * stored user id to the feedback script on a background thread. The reply comes back through the
 * handler, which expects a null object or a JSONObject. A null object is reported as a connection
 * failure. A JSON "result" of 0 closes the screen, and any other value asks the user to retry. The
 * progress dialog opened at submit time is hidden after each reply, and both the problems row and
 * its text open ProblemActivity.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户反馈界面
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {

	private Context context;
	private SharedPreferences shared;
	// 标题
	private TextView tvTitle, titleSetting;
	// 返回主界面
	private ImageView btn_title_back;
	// 标题头
	private ImageView iv_people;
	// 反馈提交
	private Button feedbackSubmit;
	// 反馈内容
	private EditText feedbackContent;
	// 反馈联系方式
	private EditText feedbackContact;
	// 反馈问题
	private LinearLayout layoutFeedbackProblems;
	private TextView tvProblems;
	// 反馈提交后的内容
	private String contentStr, contactStr;
	/**
	 * Read from the "userInfo" preferences key "id" and sent as the "uid" parameter; it is 0 when
	 * no user is stored.
	 */
	private int uid;
	private ProgressDialogShowOrHide pdsh;
	/**
	 * Full endpoint, built once from ConstUtils.BASEURL.
	 */
	private String URL_FEEDBACK = ConstUtils.BASEURL + "submitfeedback.php";

	/**
	 * Created as a field, so it is bound to the thread that constructs the activity, which is the
	 * main thread; this lets it show toasts and call finish().
	 */
	private Handler handler = new Handler() {
		private int result;

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(FeedbackActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					// getInt throws JSONException when "result" is missing or not numeric; that
					// case is only printed, with no toast, but the dialog below is still hidden.
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						Toast.makeText(FeedbackActivity.this, "反馈成功！", Toast.LENGTH_SHORT).show();
						finish();
					} else {
						Toast.makeText(FeedbackActivity.this, "反馈失败,请稍后重试！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// Hides the dialog that onClick opened when the request was started.
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		context = this;
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		initView();
	}

	private void initView() {
		// 返回
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		// 监听返回按钮
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("意见反馈");
		// 标题的设置不显示
		titleSetting = (TextView) findViewById(R.id.titleSetting);
		titleSetting.setVisibility(View.GONE);

		// 标题的头像不显示
		iv_people = (ImageView) findViewById(R.id.iv_people);
		iv_people.setVisibility(View.GONE);
		feedbackContent = (EditText) findViewById(R.id.et_feedback_content);
		feedbackContact = (EditText) findViewById(R.id.et_feedback_contact);
		feedbackSubmit = (Button) findViewById(R.id.btn_feedback_submit);
		feedbackSubmit.setOnClickListener(this);
		layoutFeedbackProblems = (LinearLayout) findViewById(R.id.layout_feedback_problems);
		layoutFeedbackProblems.setOnClickListener(this);
		tvProblems = (TextView) findViewById(R.id.tv_problems);
		tvProblems.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.btn_feedback_submit:
			contentStr = feedbackContent.getText().toString();
			contactStr = feedbackContact.getText().toString();
			// Only an exactly empty string is rejected, so text made only of spaces passes both
			// checks.
			if ("".equals(contentStr)) {
				Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
			} else if ("".equals(contactStr)) {
				Toast.makeText(this, "请输入您的联系方式", Toast.LENGTH_SHORT).show();
			} else {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("uid", uid + ""));
				params.add(new BasicNameValuePair("content", contentStr));
				params.add(new BasicNameValuePair("mobile", contactStr));
				// The request runs on its own thread with this activity's handler, and the
				// progress dialog is shown right after it starts.
				new Thread(new ConnectPHPToGetJSON(URL_FEEDBACK, handler, params)).start();
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);
			}
			break;
		// Both ids fall through to the same intent, so tapping the row or its text behaves alike.
		case R.id.layout_feedback_problems:
		case R.id.tv_problems:
			Intent intent = new Intent(this, ProblemActivity.class);
			startActivity(intent);
			break;
		}
	}
}
