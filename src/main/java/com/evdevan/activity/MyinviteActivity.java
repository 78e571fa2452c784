/*
 * Shows the user's invite link from the "invite_url" extra, the invite code saved in the
 * "userInfo" preferences, and a paged list of invited users from invite/list/user_id/{uid}.
 * requestPage runs the request on a new thread. The handler turns each row's username, status and
 * createdate into a map in mArray, updates the invited-count text, then attaches or refreshes the
 * adapter. Refresh, load-more and a near-bottom scroll listener use loadingmore to allow one
 * request at a time, and listfull stops loading after the last page.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.MyinviteAdapter;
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
 * 我的邀请：自己的邀请链接(invite_url)和邀请码，以及邀请到的好友(invite/list/user_id/{uid})，分页。
 */
public class MyinviteActivity extends Activity implements XListView.IXListViewListener {

	private Context context;
	private TextView tvInviteUrl, tvInviteCode, tvInviteNum;
	private XListView inviteListView;
	private MyinviteAdapter listAdapter;
	private ProgressDialogShowOrHide pdsh;
	public ArrayList<HashMap<String, String>> mArray;

	private int uid;
	/**
	 * uid is appended to this path; with nobody signed in, it is 0.
	 */
	private String URL_GETINVITELIST = ConstUtils.BASEURL2 + "invite/list/user_id/";
	protected int result, total_num;
	private int pageno = 1, pagesize = 15, total_pages = 0;
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Cleared before the outcome is checked, so a failed request does not block later
			// loads.
			loadingmore = false;
			inviteListView.stopRefresh();
			inviteListView.stopLoadMore();
			if (msg.obj == null) {
				Toast.makeText(MyinviteActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						JSONObject data = ((JSONObject) msg.obj).getJSONObject("data");
						// getInt throws if total_count or total_pages is missing; the catch then
						// leaves the count text and the list unchanged.
						total_num = data.getInt("total_count");
						total_pages = data.getInt("total_pages");
						JSONArray mJSONArray = data.optJSONArray("list");
						if (mJSONArray != null) {
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								// 适配器截取日期前 10 位，JSON null 读成的 "null" 换成 ""
								HashMap<String, String> map = new HashMap<String, String>();
								// Rows are kept without any id check, so each object in the list
								// becomes a row with just these three keys.
								for (String key : new String[] { "username", "status", "createdate" }) {
									String value = jsonItem.optString(key, "");
									map.put(key, value.equals("null") ? "" : value);
								}
								mArray.add(map);
							}
						}
						// Set from total_count on every page, so it shows the server's total
						// rather than the rows loaded so far: 40 invited with 15 loaded still
						// reads 40.
						tvInviteNum.setText("已邀请" + total_num + "位好友");
						if (loadmoreFlg) {
							listAdapter.mArray = mArray;
							listAdapter.notifyDataSetChanged();
						} else {
							inviteListView.setAdapter(listAdapter);
						}
						// Example: with total_pages 1, the first reply gives 1 >= 1, so loading
						// stops after one page.
						if (pageno >= total_pages) {
							listfull = true;
							inviteListView.setPullLoadEnable(false);
						} else {
							inviteListView.setPullLoadEnable(true);
						}
					} else {
						Toast.makeText(context, "获取邀请列表失败", Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.activity_myinvite);
		context = this;
		SharedPreferences shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		// 我的页面的个人信息还没返回时为 null
		String invite_url = getIntent().getStringExtra("invite_url");
		mArray = new ArrayList<HashMap<String, String>>();

		ImageView backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("我的邀请");
		tvInviteUrl = (TextView) findViewById(R.id.tv_invite_content);
		tvInviteUrl.setText(invite_url == null ? "" : invite_url);
		tvInviteCode = (TextView) findViewById(R.id.tv_invite_code);
		tvInviteCode.setText(shared.getString("myinvite_code", ""));
		tvInviteNum = (TextView) findViewById(R.id.tv_invite_num);

		inviteListView = (XListView) findViewById(R.id.listview_myinvite);
		inviteListView.setPullLoadEnable(true);
		inviteListView.setPullRefreshEnable(true);
		inviteListView.setRefreshTime();
		inviteListView.setXListViewListener(this, 1);
		listAdapter = new MyinviteAdapter(this, mArray);
		inviteListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Example: with totalItemCount 20, firstVisibleItem 4 and visibleItemCount 9, 4 + 9 +
			// 7 = 20 triggers the next page. All-zero counts are skipped.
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
		new Thread(new ConnectPHPToGetJSONGet(URL_GETINVITELIST + uid, handler, params)).start();
	}

	@Override
	public void onRefresh(int id) {
		// Runs only when no request is out. It empties the list, resets paging to page 1 and keeps
		// the attached adapter.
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
			inviteListView.stopLoadMore();
			return;
		}
		loadmoreFlg = true;
		loadingmore = true;
		pageno++;
		requestPage();
	}
}
