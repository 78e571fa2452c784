/*
 * Loads one activity's details from the server by the "id" extra and shows them. onCreate looks up
 * the views, starts a ConnectPHPToGetJSON thread with that id, and shows a progress dialog. The
 * reply reaches handler, which was created on the main thread when this instance was built. Its
 * messages therefore run only after onCreate returns, so pdsh and imageLoader, assigned after the
 * thread starts, are already set. On result 0 it fills the title, name, view count, keywords and
 * content, adds the picture when one is named, and reveals two icons. Any other result shows a
 * toast.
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
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.WebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityDetailsActivity extends Activity {

	private Context context;
	private ImageView btn_title_back;
	private TextView tvTitle;
	/**
	 * Endpoint for the detail request; the id is its only parameter.
	 */
	private String URL_GETCONTENT = ConstUtils.BASEURL + "get_activitycontent.php";
	private String id;
	private ImageView ivNewsDetailsPink;
	private TextView tvNewsDetailsName, tvNewsDetailsViewnum, tvNewsDetailsKeywords, tvNewsDetailsContent;
	private WebImageView ivNewsDetailsContentPic;
	private ImageLoader imageLoader;
	private ImageView ivDetailsViewnum;
	public ArrayList<HashMap<String, String>> aArray;
	private String content_pic_name;
	private ProgressDialogShowOrHide pdsh;
	protected int aResult;
	protected String title;
	protected String content;
	protected String keywords;
	protected String viewnum;
	protected int a_total_num;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_details1);
		context = ActivityDetailsActivity.this;
		Intent intent = getIntent();
		// This id identifies which record to fetch; the screen shows nothing else until the reply
		// arrives.
		id = intent.getStringExtra("id");
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		ivNewsDetailsPink = (ImageView) findViewById(R.id.iv_news_details_pink);
		tvNewsDetailsName = (TextView) findViewById(R.id.tv_news_details_name);
		tvNewsDetailsViewnum = (TextView) findViewById(R.id.tv_news_details_viewnum);
		ivDetailsViewnum = (ImageView) findViewById(R.id.iv_details_viewnum);
		tvNewsDetailsKeywords = (TextView) findViewById(R.id.tv_news_details_keywords);
		tvNewsDetailsContent = (TextView) findViewById(R.id.tv_news_details_content);
		ivNewsDetailsContentPic = (WebImageView) findViewById(R.id.iv_news_details_content_pic);

		// 得到活动详情
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();// 存放请求参数
		params.add(new BasicNameValuePair("id", id));
		new Thread(new ConnectPHPToGetJSON(URL_GETCONTENT, handler, params)).start();
		pdsh = new ProgressDialogShowOrHide();
		// The dialog is hidden on every reply; only a JSON error leaves it showing.
		pdsh.showCustomProgrssDialog("", context);
		imageLoader = ImageLoader.getInstance();
	}

	// 从后台得到活动详情数据
	private Handler handler = new Handler() {

		// Runs on the main thread, so it may touch the views directly.
		@Override
		public void handleMessage(Message msg) {

			if (msg.obj == null) {// 加载失败
				pdsh.hideCustomProgressDialog();
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					// getInt and getString throw JSONException when a key is missing, which skips
					// the remaining updates.
					aResult = ((JSONObject) msg.obj).getInt("result");
					if (aResult == 0) {
						title = ((JSONObject) msg.obj).getString("title");
						content = ((JSONObject) msg.obj).getString("content");
						keywords = ((JSONObject) msg.obj).getString("keywords");
						viewnum = ((JSONObject) msg.obj).getString("viewnum");
						content_pic_name = ((JSONObject) msg.obj).getString("content_pic_name");
						tvTitle.setText(title);
						tvNewsDetailsName.setText(title);
						tvNewsDetailsViewnum.setText(viewnum);
						tvNewsDetailsKeywords.setText(keywords);
						tvNewsDetailsContent.setText(content);
						// Both an empty name and the literal text "null" mean no picture, and the
						// view keeps its default visibility. A name such as "a.jpg" is loaded from
						// ConstUtils.IMGURL + "a.jpg".
						if (content_pic_name.equals("") == false && content_pic_name.equals("null") == false) {
							ivNewsDetailsContentPic.setVisibility(View.VISIBLE);
							imageLoader.displayImage(ConstUtils.IMGURL + content_pic_name, ivNewsDetailsContentPic, ConstUtils.options2);
						}
						// These two icons appear only once data has been filled in, so a failed
						// load does not show them beside empty text.
						ivNewsDetailsPink.setVisibility(View.VISIBLE);
						ivDetailsViewnum.setVisibility(View.VISIBLE);
						pdsh.hideCustomProgressDialog();
					} else {
						pdsh.hideCustomProgressDialog();
						Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			super.handleMessage(msg);
		}
	};

}
