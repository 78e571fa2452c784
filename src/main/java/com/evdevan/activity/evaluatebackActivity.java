/*
 * Lets the user rate a tutor with stars and a written comment, then posts the tutor id, teacher
 * id, the user's own id from SharedPreferences, a 0–100 score and the text to user_comment on a
 * background thread. The rating bar's touch listener and setStars keep stars, the bar and the
 * score label in step. publish checks the text, disables the button and shows a progress dialog.
 * The handler undoes both on any reply and, when result is 0, returns the launch position with
 * RESULT_OK and closes.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPost;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.RoundedWebImageView;
import com.evdevan.view.SimpleRatingBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评价辅导老师：点星打分(每颗星 100/星数 分)，写评价，提交到 user_comment。成功后返回 position，
 * 我的辅导列表据此把那一行标为已评价；评价出现在老师收到的口碑里。
 */
public class evaluatebackActivity extends Activity {

	private Context context;
	private String tutor_id, teacher_user_id, teacher_user_name, teacher_user_headpic;
	private int position;
	private int uid;
	private int stars = 0;	// 选中的星数
	private ProgressDialogShowOrHide pdsh;
	private String URL_USER_COMMENT = ConstUtils.BASEURL2 + "user_comment";

	private SimpleRatingBar ratingBar;
	private TextView tvScore;
	private EditText etComment;
	private Button btnPublish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluateback);
		context = this;

		Intent intent = getIntent();
		tutor_id = intent.getStringExtra("tutor_id");
		teacher_user_id = intent.getStringExtra("teacher_user_id");
		teacher_user_name = intent.getStringExtra("teacher_user_name");
		teacher_user_headpic = intent.getStringExtra("teacher_user_headpic");
		// -1 when the caller gave no position; it is passed back unchanged on success.
		position = intent.getIntExtra("position", -1);
		SharedPreferences shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// 0 when no user id is stored; it is still sent as comment_user_id.
		uid = shared.getInt("id", 0);

		ImageView backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("评价");

		RoundedWebImageView ivHead = (RoundedWebImageView) findViewById(R.id.evaluate_img_mine_head);
		ImageLoader.getInstance().displayImage(teacher_user_headpic, ivHead, ConstUtils.optionsThumb);
		TextView tvName = (TextView) findViewById(R.id.evaluate_name);
		tvName.setText(ConstUtils.getUserName(teacher_user_name, ""));

		tvScore = (TextView) findViewById(R.id.text_score_percent);
		ratingBar = (SimpleRatingBar) findViewById(R.id.post_satisfaction);
		// 按下或滑到第几颗星就打几颗星
		ratingBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The star under the finger is the touch x scaled to the star count and rounded
				// up, then clamped to 1..n; e.g. with 5 stars on a 500 px bar, x 230 gives
				// ceil(2.3) = 3, and a drag past either end still gives 1 or 5.
				int n = ratingBar.getNumberOfStars();
				if (v.getWidth() > 0) {
					int s = (int) Math.ceil(event.getX() * n / v.getWidth());
					setStars(Math.max(1, Math.min(n, s)));
				}
				// Returning true consumes every touch, so only this listener changes the rating.
				return true;
			}
		});
		// Starts at zero stars, so a comment sent without touching the bar carries score 0.
		setStars(0);

		etComment = (EditText) findViewById(R.id.evaluate_content);
		btnPublish = (Button) findViewById(R.id.evaluate_publish_btn);
		btnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
	}

	private void setStars(int s) {
		stars = s;
		ratingBar.setRating(s);
		tvScore.setText(getScore() + "分");
	}

	/** 0～100 分 */
	private int getScore() {
		// Integer division: 3 of 5 stars gives 300/5 = 60; 2 of 3 stars gives 200/3 = 66.
		return stars * 100 / ratingBar.getNumberOfStars();
	}

	private void publish() {
		String comment = etComment.getText().toString().trim();
		// Only a comment that is empty after trimming is rejected; a score of 0 is accepted.
		if (comment.isEmpty()) {
			Toast.makeText(context, "请填写评价内容", Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("tutor_id", tutor_id));
		params.add(new BasicNameValuePair("teacher_user_id", teacher_user_id));
		params.add(new BasicNameValuePair("comment_user_id", "" + uid));
		params.add(new BasicNameValuePair("score", "" + getScore()));
		params.add(new BasicNameValuePair("comment", comment));
		new Thread(new ConnectPHPToGetJSONPost(URL_USER_COMMENT, handler, params)).start();
		// The button stays disabled until the handler runs, so a second tap cannot post the same
		// comment again while the request is open.
		btnPublish.setEnabled(false);
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread when the request ends; a null obj means the request failed.
			// The button is re-enabled on every reply, failures included, so the user can retry.
			if (pdsh != null)
				pdsh.hideCustomProgressDialog();
			btnPublish.setEnabled(true);
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					if (((JSONObject) msg.obj).getInt("result") == 0) {
						Toast.makeText(context, "评价成功！", Toast.LENGTH_SHORT).show();
						Intent data = new Intent();
						data.putExtra("position", position);
						setResult(RESULT_OK, data);
						finish();
					} else {
						Toast.makeText(context, "评价失败,请稍后重试！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
}
