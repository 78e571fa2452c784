/*
 * Searches published posts of types 1 and 2 by keyword and shows the matches page by page. The
 * first keyword comes from the "keyword" extra; the search button replaces it and reloads from
 * page 1 through onRefresh. requestPage runs the paper/list request on a new thread, and the
 * handler parses rows with FeedListActivity.parseFeed into mArray before attaching or refreshing
 * the adapter. A tapped row opens the detail screen, and FeedListActivity.updateFeed writes the
 * returned counts back into that row.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdevan.adapter.FeedListAdapter;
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
 * 搜索帖子：按关键字分页查找已发表的帖子(帖子和手写论文)，可在搜索框里重新搜索；点一行进入帖子详情。
 */
public class SearchFeedListActivity extends Activity implements XListView.IXListViewListener {

	//for search feed
	private ImageView backImg;
	private EditText searchEdit;
	private Button searchBtn;
	/**
	 * The current search text. It is sent as the "key" parameter for every page.
	 */
	private String keyword;

	//for feed list
	private XListView searchFeedListView;
	private int uid;
	private SharedPreferences shared;

	private Context context;
	private FeedListAdapter listAdapter;
	private ProgressDialogShowOrHide pdsh;
	protected int result, total_num;
	private int pageno = 1, pagesize = 15, total_pages = 0;

	private String URL_GETFEEDLIST = ConstUtils.BASEURL2 + "paper/list";
	public ArrayList<HashMap<String, String>> mArray;
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	// 获取帖子列表消息处理方法
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Cleared before the outcome is checked, so a failed request does not block later
			// loads.
			loadingmore = false;
			searchFeedListView.stopRefresh();
			searchFeedListView.stopLoadMore();
			if (msg.obj == null) {
				Toast.makeText(SearchFeedListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						// optJSONObject and optInt let a reply without data or counts through
						// without throwing. A missing data object leaves the list unchanged, and
						// missing counts read as 0.
						JSONObject data = ((JSONObject) msg.obj).optJSONObject("data");
						if (data != null) {
							total_num = data.optInt("total_count", 0);
							total_pages = data.optInt("total_pages", 0);
							JSONArray mJSONArray = data.optJSONArray("list");
							if (mJSONArray != null) {
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray.optJSONObject(i);
									if (jsonItem != null) {
										HashMap<String, String> map = FeedListActivity.parseFeed(jsonItem);
										if (map != null)
											mArray.add(map);
									}
								}
							}
							if (loadmoreFlg) {
								listAdapter.mArray = mArray;
								listAdapter.notifyDataSetChanged();
							} else {
								searchFeedListView.setAdapter(listAdapter);
							}
							if (total_num == 0) {
								Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
							}
							if (pageno >= total_pages) {
								listfull = true;
								searchFeedListView.setPullLoadEnable(false);
							} else {
								searchFeedListView.setPullLoadEnable(true);
							}
						}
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
		setContentView(R.layout.activity_search_feed);
		context = this;
		keyword = getIntent().getStringExtra("keyword");
		// A null extra becomes "", so the first request sends an empty key.
		if (keyword == null)
			keyword = "";

		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		mArray = new ArrayList<HashMap<String, String>>();

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SearchFeedListActivity.this.finish();
			}
		});
		searchEdit = (EditText) findViewById(R.id.et_paper_search);
		searchEdit.setText(keyword);
		searchBtn = (Button) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String key = searchEdit.getText().toString();
				// Blank or whitespace-only input is refused. Other input is stored as typed,
				// surrounding spaces included.
				if (key.trim().isEmpty()) {
					Toast.makeText(context, "请输入关键字", Toast.LENGTH_SHORT).show();
				} else {
					keyword = key;
					// Jumps back to the top before the list is cleared and refilled from page 1.
					searchFeedListView.setSelection(0);
					onRefresh(1);
				}
			}
		});

		// 获取listview列表
		searchFeedListView = (XListView) findViewById(R.id.listview_search_feed);
		searchFeedListView.setPullLoadEnable(true);
		searchFeedListView.setPullRefreshEnable(true);
		searchFeedListView.setRefreshTime();
		searchFeedListView.setXListViewListener(this, 1);
		listAdapter = new FeedListAdapter(this, mArray);
		searchFeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// 减去列表头部
				int i = pos - 1;
				// Positions on the header or past the last row fall outside mArray and are
				// ignored.
				if (i < 0 || i >= mArray.size())
					return;
				Intent intent = new Intent(context, FeedDetailActivity.class);
				intent.putExtra("position", i);
				intent.putExtra("feed", mArray.get(i));
				startActivityForResult(intent, 1);
			}
		});
		// 滚动监听
		searchFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Example: with totalItemCount 20, firstVisibleItem 5 and visibleItemCount 8, 5 + 8 +
			// 7 = 20 triggers the next page. All-zero counts are skipped.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 滚动到底，触发自动加载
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
		loadingmore = true;
		requestPage();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	private void requestPage() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// 登录时才带 favor_user_id，返回的 is_favor 表示自己是否赞过
		if (uid != 0)
			params.add(new BasicNameValuePair("favor_user_id", "" + uid));
		params.add(new BasicNameValuePair("type", "1,2"));
		params.add(new BasicNameValuePair("is_active", "1"));
		params.add(new BasicNameValuePair("order", "1"));
		params.add(new BasicNameValuePair("key", keyword));
		params.add(new BasicNameValuePair("pageno", "" + pageno));
		params.add(new BasicNameValuePair("pagesize", "" + pagesize));
		new Thread(new ConnectPHPToGetJSONGet(URL_GETFEEDLIST, handler, params)).start();
	}

	// 刷新：清空后重新请求第一页
	@Override
	public void onRefresh(int id) {
		// Serves both pull-to-refresh and the search button. It clears the rows, asks for page 1
		// with the current keyword and shows the progress dialog, creating pdsh if it does not
		// exist yet.
		mArray.clear();
		listAdapter.notifyDataSetChanged();
		loadmoreFlg = true;
		listfull = false;
		loadingmore = true;
		pageno = 1;
		total_pages = 0;
		requestPage();
		if (pdsh == null)
			pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	// 加载下一页
	@Override
	public void onLoadMore(int id) {
		// While a request runs, or once pageno has reached total_pages (including 0 before the
		// first reply), it only calls stopLoadMore. Otherwise it moves to the next page.
		if (loadingmore || pageno >= total_pages) {
			searchFeedListView.stopLoadMore();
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
		// 帖子详情返回(结果码 1)：更新这一行的计数
		if (requestCode == 1 && resultCode == 1 && data != null && FeedListActivity.updateFeed(mArray, data)) {
			listAdapter.notifyDataSetChanged();
		}
	}
}
