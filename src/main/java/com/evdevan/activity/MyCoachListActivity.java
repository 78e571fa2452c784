/*
 * Lists, page by page, the tutoring sessions of the signed-in user from
 * tutor/list/tutor_user_id/{uid}. requestPage starts the request on a new thread with pageno and
 * pagesize. The handler copies the KEYS fields of each row into mArray, then attaches or refreshes
 * the adapter, and sets listfull once pageno reaches total_pages. Refresh, load-more and a
 * near-bottom scroll listener share loadingmore, so one request runs at a time. When the rating
 * screen returns RESULT_OK with a position, that row's is_comment becomes "1".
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
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.CoachListResponseAdapter;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的辅导：当前用户接受的辅导(tutor/list/tutor_user_id/{uid})，分页。每行可以评价老师、申诉；
 * 评价完成后(evaluatebackActivity 返回 position)这一行标为已评价。
 */
public class MyCoachListActivity extends Activity implements XListView.IXListViewListener {

	private Context context;
	private ImageView backImg;
	private TextView tvTitle;
	private XListView coachListView;
	private CoachListResponseAdapter listAdapter;
	private ProgressDialogShowOrHide pdsh;
	public ArrayList<HashMap<String, String>> mArray;

	private int uid;
	private SharedPreferences shared;
	/**
	 * uid is appended to this path; with nobody signed in, it is 0.
	 */
	private String URL_GETCOACHLIST = ConstUtils.BASEURL2 + "tutor/list/tutor_user_id/";
	protected int result, total_num;
	private int pageno = 1, pagesize = 15, total_pages = 0;
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	/**
	 * The only fields copied from each row; anything else the server sends is dropped.
	 */
	private static final String[] KEYS = { "id", "title", "created_on", "duration", "coin", "left_over",
			"teacher_user_id", "teacher_user_name", "teacher_user_headpic", "mobile", "is_comment" };

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Cleared on every response, failures included, so refresh and load-more can run
			// again.
			loadingmore = false;
			coachListView.stopRefresh();
			coachListView.stopLoadMore();
			if (msg.obj == null) {
				Toast.makeText(MyCoachListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						JSONObject data = ((JSONObject) msg.obj).getJSONObject("data");
						// getInt throws when total_count or total_pages is missing. The catch then
						// skips adding rows and updating the adapter.
						total_num = data.getInt("total_count");
						total_pages = data.getInt("total_pages");
						JSONArray mJSONArray = data.optJSONArray("list");
						if (mJSONArray != null) {
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								String id = jsonItem.optString("id", "");
								// Rows whose id is missing, empty or JSON null are skipped.
								if (id.isEmpty() || id.equals("null"))
									continue;
								// 适配器直接比较这些值，JSON null 读成的 "null" 换成 ""
								HashMap<String, String> map = new HashMap<String, String>();
								for (String key : KEYS) {
									String value = jsonItem.optString(key, "");
									map.put(key, value.equals("null") ? "" : value);
								}
								mArray.add(map);
							}
						}
						// Only the first response after onCreate calls setAdapter; later pages and
						// refreshes just notify the attached adapter.
						if (loadmoreFlg) {
							listAdapter.mArray = mArray;
							listAdapter.notifyDataSetChanged();
						} else {
							coachListView.setAdapter(listAdapter);
						}
						if (total_num == 0) {
							Toast.makeText(context, "暂无辅导", Toast.LENGTH_SHORT).show();
						}
						// Example: with total_pages 2, the reply to page 2 gives 2 >= 2, so
						// pull-up loading is turned off and the scroll listener stops calling
						// onLoadMore.
						if (pageno >= total_pages) {
							listfull = true;
							coachListView.setPullLoadEnable(false);
						} else {
							coachListView.setPullLoadEnable(true);
						}
					} else {
						Toast.makeText(context, "获取辅导列表失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coach_list);
		context = this;
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		mArray = new ArrayList<HashMap<String, String>>();

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("我的辅导");

		coachListView = (XListView) findViewById(R.id.listview_coach_list_response);
		coachListView.setPullLoadEnable(true);
		coachListView.setPullRefreshEnable(true);
		coachListView.setRefreshTime();
		coachListView.setXListViewListener(this, 1);
		// 适配器的评价按钮把 context 转成本类来 startActivityForResult
		listAdapter = new CoachListResponseAdapter(this, mArray);
		coachListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Example: with totalItemCount 30, firstVisibleItem 10 and visibleItemCount 13, 10 +
			// 13 + 7 = 30, so loading starts about seven items before the end. All-zero counts are
			// skipped.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount && !loadingmore && !listfull
						&& !(firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)) {
					onLoadMore(0);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		pageno = 1;
		// Marks page 1 as in flight, so a pull-to-refresh before it answers returns early.
		loadingmore = true;
		requestPage();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	private void requestPage() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pageno", "" + pageno));
		params.add(new BasicNameValuePair("pagesize", "" + pagesize));
		new Thread(new ConnectPHPToGetJSONGet(URL_GETCOACHLIST + uid, handler, params)).start();
	}

	@Override
	public void onRefresh(int id) {
		// Runs only when no request is out. It empties the list at once and asks for page 1 again,
		// reusing the attached adapter.
		if (loadingmore)
			return;
		mArray.clear();
		listAdapter.notifyDataSetChanged();
		loadmoreFlg = true;
		listfull = false;
		loadingmore = true;
		pageno = 1;
		total_pages = 0;
		requestPage();
	}

	@Override
	public void onLoadMore(int id) {
		// While a request runs, or once pageno has reached total_pages (including 0 before the
		// first reply), it only calls stopLoadMore.
		if (loadingmore || pageno >= total_pages) {
			coachListView.stopLoadMore();
			return;
		}
		loadmoreFlg = true;
		loadingmore = true;
		pageno++;
		requestPage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 评价成功：这一行不能再评价
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			int position = data.getIntExtra("position", -1);
			// Positions outside mArray are ignored.
			if (position >= 0 && position < mArray.size()) {
				mArray.get(position).put("is_comment", "1");
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
