/*
 * Shows the common questions text: the stored user id is sent to getcommonqa.php on a background
 * thread while a progress dialog is shown. The handler, created with the activity and so running
 * on the main thread, puts service_commonqa into the text view when result is 0, shows a toast
 * when no reply object arrives, and then hides the dialog.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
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

public class ProblemActivity extends Activity {
	private ImageView btn_title_back;
	private TextView tvTitle, tvProblemContent;
	private ProgressDialogShowOrHide pdsh;
	// 链接PHP程序路径
	private String URL_PROBLEM = ConstUtils.BASEURL + "getcommonqa.php";
	// 在当前页面显示内容
	protected String service_commonqa;
	private int uid;
	private Context context;
	private SharedPreferences shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		context = this;
		// The id is read from the "userInfo" preferences and defaults to 0 when absent, so a
		// request is still sent without a stored user.
		shared = getSharedPreferences("userInfo",
				context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);

		init();

	}

	private void init() {
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("常见问题");
		tvProblemContent = (TextView) findViewById(R.id.tv_problem_content);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid", uid + ""));
		// The request runs off the main thread; its reply reaches handler as msg.obj, which is
		// null when the connection fails.
		new Thread(new ConnectPHPToGetJSON(URL_PROBLEM, handler, params)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);

	}

	private Handler handler = new Handler() {
		private int result;

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {
				Toast.makeText(ProblemActivity.this, "网络连接失败",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					// Any non-zero result leaves the text view as it is, without a message.
					if (result == 0) {
						service_commonqa = ((JSONObject) msg.obj)
								.getString("service_commonqa");
						tvProblemContent.setText(service_commonqa);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached for every reply, whether it succeeded, failed or could not be parsed, so the
			// dialog is always closed.
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		};
	};
}
