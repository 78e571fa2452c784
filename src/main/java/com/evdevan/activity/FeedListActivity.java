/*
 * Lists, page by page from paper/list, either the posts a user wrote or the posts that user
 * replied to, as chosen by feedListType. requestPage sends the query for the current pageno on a
 * new thread. The handler, created on the main thread, parses each row with parseFeed into mArray,
 * then attaches or refreshes the adapter and uses total_pages to allow or stop further pages.
 * Refresh, pull-up and the near-bottom scroll listener all go through onRefresh and onLoadMore,
 * which use loadingmore so that one request runs at a time.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.FeedListAdapter;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的帖子(feedListType 0：userId 发的帖子)和我的评论(feedListType 1：userId 回复过的帖子)。
 * 分页加载，下拉刷新；点一行进入帖子详情，返回时把浏览、评论、点赞数写回这一行。
 */
public class FeedListActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * Values of the feedListType extra. Any value other than TYPE_MYREPLIES is treated as
	 * TYPE_MYPOSTS, for both the title and the query.
	 */
	public static final int TYPE_MYPOSTS = 0;
	public static final int TYPE_MYREPLIES = 1;

	private Context context;
	private ImageView backImg;
	private TextView tvTitle;
	private XListView feedListView;
	private FeedListAdapter listAdapter;
	private ProgressDialogShowOrHide pdsh;
	public ArrayList<HashMap<String, String>> mArray;

	private int feedListType;
	private String userId;
	private int uid;
	private SharedPreferences shared;

	private String URL_GETFEEDLIST = ConstUtils.BASEURL2 + "paper/list";
	protected int result, total_num;
	private int pageno = 1, pagesize = 15, total_pages = 0;
	/**
	 * loadmoreFlg stays false only until the first refresh or load-more, so only the first
	 * response calls setAdapter. loadingmore is true while a request is outstanding. listfull,
	 * once the last page is in, stops the scroll listener from calling onLoadMore.
	 */
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Cleared before anything else, so a failed or unparseable reply still lets the next
			// refresh or load-more run.
			loadingmore = false;
			feedListView.stopRefresh();
			feedListView.stopLoadMore();
			if (msg.obj == null) {
				Toast.makeText(FeedListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					// getInt throws when result is missing; the catch then skips the whole update
					// and leaves the rows as they were.
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						JSONObject data = ((JSONObject) msg.obj).optJSONObject("data");
						if (data != null) {
							total_num = data.optInt("total_count", 0);
							total_pages = data.optInt("total_pages", 0);
							JSONArray mJSONArray = data.optJSONArray("list");
							if (mJSONArray != null) {
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray.optJSONObject(i);
									if (jsonItem != null) {
										HashMap<String, String> map = parseFeed(jsonItem);
										if (map != null)
											mArray.add(map);
									}
								}
							}
							if (loadmoreFlg) {
								listAdapter.mArray = mArray;
								listAdapter.notifyDataSetChanged();
							} else {
								feedListView.setAdapter(listAdapter);
							}
							if (total_num == 0) {
								Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
							}
							// 最后一页：不再自动加载
							if (pageno >= total_pages) {
								// Example: with total_pages 3, the reply to page 3 gives 3 >= 3
								// and pull-up loading is turned off. An empty result with
								// total_pages 0 ends loading after page 1.
								listfull = true;
								feedListView.setPullLoadEnable(false);
							} else {
								feedListView.setPullLoadEnable(true);
							}
						}
					} else {
						Toast.makeText(context, "获取帖子失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 帖子行：FeedListAdapter 和帖子详情读的键都放进去(JSON null 读成的 "null" 换回默认值)。没有 id 的行返回 null。
	 */
	public static HashMap<String, String> parseFeed(JSONObject jsonItem) throws JSONException {
		// Rows whose id is missing, empty or JSON null are dropped; the callers check for this
		// null return before adding.
		String id = opt(jsonItem, "id", "");
		if (id.isEmpty())
			return null;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("type", opt(jsonItem, "type", "1"));
		map.put("title", opt(jsonItem, "title", ""));
		map.put("content", opt(jsonItem, "content", ""));
		map.put("content_html", opt(jsonItem, "content_html", ""));
		map.put("pic1", opt(jsonItem, "pic1", ""));
		map.put("pic2", opt(jsonItem, "pic2", ""));
		// Unlike the other fields, this uses getString, so a row without createddate throws
		// JSONException. In the handler, that ends the loop and skips the adapter update for that
		// page.
		String createddate = jsonItem.getString("createddate");
		map.put("createddate", createddate.equals("null") ? "" : createddate);
		map.put("read_count", opt(jsonItem, "read_count", "0"));
		map.put("reply_count", opt(jsonItem, "reply_count", "0"));
		map.put("favor", opt(jsonItem, "favor", "0"));
		map.put("is_favor", "" + jsonItem.optInt("is_favor", 0));
		map.put("user_id", opt(jsonItem, "user_id", ""));
		map.put("username", opt(jsonItem, "username", ""));
		map.put("mobile", opt(jsonItem, "mobile", ""));
		map.put("headpic", opt(jsonItem, "headpic", ""));
		map.put("specialty", opt(jsonItem, "specialty", ""));
		map.put("school", opt(jsonItem, "school", ""));
		map.put("ownertype", opt(jsonItem, "ownertype", ""));
		return map;
	}

	/**
	 * optString returns the text "null" for a JSON null. This maps that, and a literal "null"
	 * string, back to def, so {"pic1": null} with def "" gives "".
	 */
	private static String opt(JSONObject json, String key, String def) {
		String value = json.optString(key, def);
		return value.equals("null") ? def : value;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_list);
		context = this;

		Intent intent = getIntent();
		feedListType = intent.getIntExtra("feedListType", TYPE_MYPOSTS);
		userId = intent.getStringExtra("userId");
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		// Without a userId extra, the signed-in user's own items are listed. With nobody signed
		// in, uid is 0 and the query sends "0".
		if (userId == null)
			userId = "" + uid;

		mArray = new ArrayList<HashMap<String, String>>();

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(feedListType == TYPE_MYREPLIES ? "我的评论" : "我的帖子");

		feedListView = (XListView) findViewById(R.id.listview_feed_list);
		feedListView.setPullLoadEnable(true);
		feedListView.setPullRefreshEnable(true);
		feedListView.setRefreshTime();
		feedListView.setXListViewListener(this, 1);
		listAdapter = new FeedListAdapter(this, mArray);
		feedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
		feedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Example: with totalItemCount 20, firstVisibleItem 5 and visibleItemCount 8, 5 + 8 +
			// 7 = 20, so the next page is requested while about seven items are still below.
			// All-zero counts are skipped.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 滚动到底，自动加载下一页
				if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount && !loadingmore && !listfull
						&& !(firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)) {
					onLoadMore(0);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});

		// 第一页
		pageno = 1;
		loadingmore = true;
		requestPage();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	private void requestPage() {
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (feedListType == TYPE_MYREPLIES) {
			// 回复过的帖子：帖子和手写论文都能回复
			params.add(new BasicNameValuePair("reply_user_id", userId));
			params.add(new BasicNameValuePair("type", "1,2"));
		} else {
			params.add(new BasicNameValuePair("user_id", userId));
			params.add(new BasicNameValuePair("type", "1"));
		}
		params.add(new BasicNameValuePair("is_active", "1"));
		params.add(new BasicNameValuePair("order", "1"));
		if (uid != 0)
			params.add(new BasicNameValuePair("favor_user_id", "" + uid));
		params.add(new BasicNameValuePair("pageno", "" + pageno));
		params.add(new BasicNameValuePair("pagesize", "" + pagesize));
		new Thread(new ConnectPHPToGetJSONGet(URL_GETFEEDLIST, handler, params)).start();
	}

	// 刷新：清空后重新请求第一页
	@Override
	public void onRefresh(int id) {
		// Returns early while a request is out. Otherwise the list is emptied at once and page 1
		// is fetched again, and loadmoreFlg true keeps the attached adapter.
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

	// 加载下一页
	@Override
	public void onLoadMore(int id) {
		// Example: pageno 2 with total_pages 3 moves on to page 3. If pageno already equals
		// total_pages, or total_pages is still 0, it only calls stopLoadMore.
		if (loadingmore || pageno >= total_pages) {
			feedListView.stopLoadMore();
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
		if (requestCode == 1 && resultCode == 1 && data != null && updateFeed(mArray, data)) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/** 把帖子详情返回的计数写进 position 那一行；没有返回的值保留原值。位置或评论数无效时不改，返回 false */
	public static boolean updateFeed(List<HashMap<String, String>> rows, Intent data) {
		// A missing position or reply_count extra reads as -1 and rejects the update; the other
		// three extras are optional.
		int position = data.getIntExtra("position", -1);
		int reply_count = data.getIntExtra("reply_count", -1);
		if (position < 0 || position >= rows.size() || reply_count < 0)
			return false;
		HashMap<String, String> item = rows.get(position);
		item.put("reply_count", "" + reply_count);
		// Each pair is {row key, extra key}, so favor is read from the favor_count extra. For
		// example, position 2, reply_count 5 and favor_count "9" give row 2 reply_count "5" and
		// favor "9", and keep read_count and is_favor when those extras are absent.
		String[][] keys = { { "read_count", "read_count" }, { "is_favor", "is_favor" }, { "favor", "favor_count" } };
		for (String[] k : keys) {
			String value = data.getStringExtra(k[1]);
			if (value != null)
				item.put(k[0], value);
		}
		return true;
	}
}
