/*
 * Shows another user's profile. onCreate binds the views and shows a name built from target_id at
 * once. When a userId was given, it fetches user/id/{userId} on a new thread, and the handler
 * fills in name, school, identity, major, introduction, counts, reputation and avatar from the
 * data object. Clicks open that user's reputation list, or open a chat with target_id once someone
 * is signed in, and the login screen otherwise.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.utils.UserSessionUtils;
import com.evdevan.view.RoundedWebImageView;
import com.evdevan.view.SimpleRatingBar;
import com.mirirel.android.chatting.ChatActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TA的主页：userId 用户的资料(user/id/{userId})，点口碑进入 TA的口碑(MyUsercommentListActivity，commentListType 1)。
 * target_id 是该用户的手机号或用户名，用户名为空时显示它(手机号打码)；私信和他聊天(ChatActivity)。
 */
public class HisHomePageActivity extends Activity implements View.OnClickListener {

	private Context context;
	private String userId;
	private String targetId;
	private ProgressDialogShowOrHide pdsh;
	/**
	 * userId is appended directly to this path.
	 */
	private String URL_GETUSERINFO = ConstUtils.BASEURL2 + "user/id/";

	private ImageView backImg;
	private TextView tvTitle;
	private RoundedWebImageView ivHead;
	private TextView tvName, tvSchool, tvOwnerType, tvMajor, tvIntroduction;
	private TextView tvPostNum, tvCommentNum, tvPraiseNum, tvReputationNum;
	private SimpleRatingBar reputationBar;
	private LinearLayout layoutReputation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.his_home_page);
		context = this;

		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		targetId = intent.getStringExtra("target_id");
		// A null target_id becomes "", so the name helper and the chat extra never receive null.
		if (targetId == null)
			targetId = "";

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("TA的主页");

		ivHead = (RoundedWebImageView) findViewById(R.id.img_teacher_head);
		tvName = (TextView) findViewById(R.id.username_tv);
		tvSchool = (TextView) findViewById(R.id.mine_school);
		tvOwnerType = (TextView) findViewById(R.id.mine_identity);
		tvMajor = (TextView) findViewById(R.id.mine_major);
		tvIntroduction = (TextView) findViewById(R.id.his_home_introduction);
		tvPostNum = (TextView) findViewById(R.id.his_home_post_number);
		tvCommentNum = (TextView) findViewById(R.id.his_home_comments_number);
		tvPraiseNum = (TextView) findViewById(R.id.his_home_praise_number);
		tvReputationNum = (TextView) findViewById(R.id.his_home_reputation_number);
		reputationBar = (SimpleRatingBar) findViewById(R.id.his_home_reputation);
		layoutReputation = (LinearLayout) findViewById(R.id.layout_reputation);
		layoutReputation.setOnClickListener(this);
		findViewById(R.id.btn_send_message).setOnClickListener(this);

		// Set before any request, so the screen still has a name when the request fails or is
		// never sent.
		tvName.setText(ConstUtils.getUserName("", targetId));

		// userId 为空时不请求，只显示传进来的名字
		if (userId == null || userId.trim().isEmpty()) {
			Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
			return;
		}
		ConnectPHPToGetJSONGet conn = new ConnectPHPToGetJSONGet(URL_GETUSERINFO + userId, handler, null);
		// The long read timeout (2 * 60000) is set on this one request object only.
		conn.setReadTimeOut(2 * 60000);
		new Thread(conn).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null)
				pdsh.hideCustomProgressDialog();
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject json = (JSONObject) msg.obj;
					// getInt and getJSONObject throw when result or data is missing; the catch
					// then leaves every view as it was.
					if (json.getInt("result") == 0) {
						JSONObject data = json.getJSONObject("data");
						String username = opt(data, "username", "");
						tvName.setText(ConstUtils.getUserName(username, targetId));
						tvSchool.setText(opt(data, "school", ""));
						tvOwnerType.setText(ConstUtils.getOwnerType(opt(data, "ownertype", "")));
						tvMajor.setText(opt(data, "specialty_name", ""));
						tvIntroduction.setText(opt(data, "description", ""));
						// Counts fall back to the text "0" when absent or JSON null.
						tvPostNum.setText(opt(data, "posts_count", "0"));
						tvCommentNum.setText(opt(data, "paper_reply_count", "0"));
						tvPraiseNum.setText(opt(data, "get_favor", "0"));

						// 口碑：0～100 分，按星数折算，如 5 颗星 80 分显示 4 颗
						float fScore = 0;
						try {
							// A missing, null or non-numeric score falls back to 0, so the number
							// and the stars both show zero instead of failing.
							fScore = Float.parseFloat(opt(data, "user_avg_score", "0"));
						} catch (NumberFormatException e) {
							fScore = 0;
						}
						tvReputationNum.setText(ConstUtils.getFormattedFloat(fScore));
						// The star count comes from the bar itself: a 10-star bar with a score of
						// 80 gets 10 * 80 / 100 = 8.
						reputationBar.setRating(reputationBar.getNumberOfStars() * fScore / 100);

						String headpic = opt(data, "headpic", "");
						ImageLoader.getInstance().displayImage(headpic, ivHead, ConstUtils.optionsThumb);
					} else {
						Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	/** optString，JSON null 读成的 "null" 换回默认值 */
	private static String opt(JSONObject json, String key, String def) {
		String value = json.optString(key, def);
		return value.equals("null") ? def : value;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.layout_reputation:
			Intent intent = new Intent(context, MyUsercommentListActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("commentListType", MyUsercommentListActivity.TYPE_OTHERSCOMMENTLIST);
			startActivity(intent);
			break;
		case R.id.btn_send_message:
			// 私信：未登录时先登录
			if (UserSessionUtils.getIntUserInfo(context, UserSessionUtils.kUserId) == 0) {
				startActivity(new Intent(context, LoginNewActivity.class));
			} else {
				// The chat is keyed by target_id, not userId; when target_id was missing, this
				// sends "".
				startActivity(new Intent(context, ChatActivity.class).putExtra("target_id", targetId));
			}
			break;
		default:
			break;
		}
	}
}
