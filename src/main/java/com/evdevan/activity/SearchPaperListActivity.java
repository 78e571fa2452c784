/*
 * Shows a paged list of papers matching a search keyword, fetched from the server, and opens the
 * tapped entry. onCreate sends the request for page 1 on a background thread. handler then parses
 * each JSON response into maps that it appends to mArray, which the adapter displays. Scrolling
 * near the end calls onLoadMore for the next page until pageno reaches total_pages. A new search
 * calls onRefresh, which empties the list and resets paging so that the next onLoadMore starts
 * again at page 1. The flags loadmoreFlg, loadingmore, listfull and isRefresh are shared by these
 * callbacks and the handler; they decide whether the adapter is attached or only notified, and
 * whether another request may go out.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdevan.adapter.MypaperListAdapter;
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

public class SearchPaperListActivity extends Activity implements
		XListView.IXListViewListener {

	//for search feed
	private ImageView backImg;
	private EditText searchEdit;
	private Button searchBtn;
	
	/**
	 * Search text, sent as the key parameter; never null after onCreate, and replaced by the edit
	 * box text on each search button press.
	 */
	private String keyword;

	//for feed list
	private XListView searchFeedListView;
	/**
	 * Read from the userInfo preferences in onCreate, 0 when no id is stored.
	 */
	private int uid;
	private SharedPreferences shared;

	private Context context;
	private MypaperListAdapter listAdapter;
	private ProgressDialogShowOrHide pdsh;
	protected int result, total_num;

	/**
	 * pageno is the page most recently requested. total_pages comes from the server and stays 0
	 * until a response reports it, so onLoadMore sends nothing before then unless isRefresh is
	 * set.
	 */
	private int start_pos, list_num, pageno = 1,pagesize=15,total_pages=0;

	private String URL_GETFEEDLIST = ConstUtils.BASEURL2 + "paper/list";
	public ArrayList<HashMap<String, String>> mArray;
	/**
	 * Set by onRefresh to let exactly one onLoadMore call past the total_pages check, because
	 * onRefresh resets total_pages to 0; onLoadMore clears it.
	 */
	boolean isRefresh = false;
	private String paper_type="4";
	private String is_active="1";

	// 获取论文列表消息处理方法
	private Handler handler = new Handler() {

		// Runs for every page response; msg.obj is either null, shown as a network failure, or the
		// parsed JSON object.
		@Override
		public void handleMessage(Message msg) {

			// The dialog is hidden before anything else, so it closes on failure and on a non-zero
			// result alike.
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Clearing loadingmore here lets the scroll listener request again after any response,
			// including a failed one.
			loadingmore=false;	
			if (msg.obj == null) {
				Toast.makeText(SearchPaperListActivity.this, "网络连接失败",
						Toast.LENGTH_LONG).show();
			} else {
				try {
					// Only result 0 changes the list. getInt throws if result is missing, which
					// lands in the catch below.
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {

							JSONObject data = ((JSONObject) msg.obj).optJSONObject("data");
							if(data!=null)
							{
								total_num=data.optInt("total_count", 0);
								// Updated on every response, so the end-of-list check below uses
								// the server's latest page count; a response without total_pages
								// leaves it 0 and marks the list full at once.
								total_pages = data.optInt("total_pages",0);
								JSONArray mJSONArray = data
										.optJSONArray("list");

								if (mJSONArray != null) {

									for (int i = 0; i < mJSONArray
											.length(); i++) {
										JSONObject jsonItem = mJSONArray
												.optJSONObject(i);
										if (jsonItem != null) {
											// 得到每个id，根据这个id来获取信息
											String id = jsonItem
													.optString("id", "");
											// Items with a missing or empty id are dropped.
											if(!id.isEmpty()){
												String type="";
												String title = "";
												String content = "";
												String content_html = "";
												String pic1 = "";
												String pic2 = "";
												String createddate = "";
												String read_count = "";
												String reply_count = "";
												String favor = "";
												String is_favor = "";
												String user_id = "";
												String username = "";
												String mobile = "";
												String headpic = "";
												String specialty = "";
												String school = "";
												String ownertype = "";

												// optString returns the text "null" for a JSON null,
												// so each field maps that text back to an empty
												// string, or to "0" for counts.
												type = jsonItem.optString("type","1");
												if (type.equals("null")) type = "";
												title = jsonItem.optString("title","");
												if (title.equals("null")) title = "";
												content = jsonItem.optString("content","");
												if (content.equals("null")) content = "";
												content_html = jsonItem.optString("content_html","");
												if (content_html.equals("null")) content_html = "";
												pic1 = jsonItem.optString("pic1",
														"");
												if (pic1.equals("null")) pic1 = "";
												pic2 = jsonItem.optString("pic2",
														"");
												if (pic2.equals("null")) pic2 = "";
												// Unlike the other fields, createddate uses
												// getString, so an item without it throws and stops
												// parsing of the page; items already added from that
												// page stay in mArray.
												createddate = jsonItem.getString(
														"createddate");
												if (createddate.equals("null")) createddate = "";
												read_count = jsonItem.optString(
														"read_count", "0");
												if (read_count.equals("null")) read_count = "0";
												reply_count = jsonItem.optString(
														"reply_count", "0");
												if (reply_count.equals("null")) reply_count = "0";
												favor = jsonItem.optString(
														"favor", "0");
												if (favor.equals("null")) favor = "0";
												is_favor =jsonItem
														.optInt("is_favor", 0)+"";
												user_id = jsonItem.optString(
														"user_id", "");
												if (user_id.equals("null")) user_id = "";
												username = jsonItem.optString(
														"username", "");
												if (username.equals("null")) username = "";
												mobile = jsonItem.optString(
														"mobile", "");
												if (mobile.equals("null")) mobile = "";
												headpic = jsonItem.optString(
														"headpic", "");
												if (headpic.equals("null")) headpic = "";
												specialty = jsonItem
														.optString("specialty",
																"");
												if (specialty.equals("null")) specialty = "";
												school = jsonItem.optString(
														"school", "");
												if (school.equals("null")) school = "";
												ownertype =jsonItem
														.optString("ownertype",
																"");
												if (ownertype.equals("null")) ownertype = "";

												// Only id, title, description (taken from content),
												// createdate and url (taken from content_html) are
												// stored; the item click listener uses an empty url
												// to choose between the detail screen and a web
												// view.
												HashMap<String, String> map = new HashMap<String, String>();
												map.put("id", id + "");

												map.put("title", title);
												map.put("description", content);
												map.put("createdate", createddate);
												map.put("url", content_html);

												mArray.add(map);
											}
											
										}
									}
									// 记录分页时提交的start_pos
									start_pos = start_pos
											+ mJSONArray.length();
								}

								// The response to the request from onCreate arrives with
								// loadmoreFlg false and attaches the adapter. Later pages and
								// refreshes have set loadmoreFlg, so the shared list is only
								// re-notified.
								if (loadmoreFlg==true) {
									// 分页，数据更新
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								} else {
									searchFeedListView
											.setAdapter(listAdapter);
								}
								Log.v("liuchao", "feed list ======= mArray size = "+mArray.size()+"total_num =="+total_num);
								// Example: with total_pages 3, onCreate requests page 1 and
								// onLoadMore requests pages 2 and 3. After page 3's response,
								// pageno 3 >= 3, so listfull stops auto-loading and pull-up
								// loading is disabled.
								if ( pageno>= total_pages) {
									listfull = true;
									searchFeedListView.setPullLoadEnable(false);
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
		Intent intent = getIntent();
		// A missing or null extra becomes an empty keyword, which the initial request still sends.
		if(intent.hasExtra("keyword")){
			keyword = intent.getStringExtra("keyword");
		}else{
			keyword="";
		}
		if(keyword==null)keyword="";
		
		
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		// 初始化,分页时使用
		list_num = 15;
		// 初始化mArray
		mArray = new ArrayList<HashMap<String, String>>();
		mArray.clear();

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				SearchPaperListActivity.this.finish();
			}
		});
		searchEdit = (EditText) findViewById(R.id.et_paper_search);
		searchEdit.setText(keyword);
		searchBtn = (Button) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				keyword = searchEdit.getText().toString();
				// A blank keyword is only logged. Otherwise the list jumps to the top and
				// onRefresh resets the paging.
				if(keyword==null||keyword.trim().isEmpty()){
	    			Log.d("", "search failed, keyword is empty");
	    		}else{
	    			searchFeedListView.setSelection(0);
	    			// onRefresh sends no request itself; the fetch for page 1 goes out when
	    			// onLoadMore next runs, which isRefresh permits.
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
		// 设置adapter
		listAdapter = new MypaperListAdapter(this, mArray);
		// 点击列表触发点击事件
		searchFeedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// pos counts the list header as row 0, so pos 1 is mArray index 0. Taps on the header
			// or footer fall outside 0..size-1 and are ignored.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// 减去列表头部
				int i = pos - 1;
				// 点击头部或尾部时不处理
				if (i < 0 || i >= mArray.size()) {
					return;
				}
				// An empty url opens the paper in-app, passing id, title, date, flgPaper "0" and
				// the row index as a string; any other url opens in WebViewActivity.
				if(mArray.get(i).get("url").equals("")){//论文直接跳转
					Intent intent = new Intent(
							context,
							PaperDetailsActivity.class);
					intent.putExtra(
							"id",
							mArray.get(i).get("id"));
					intent.putExtra(
							"title",
							mArray.get(i).get("title"));
					intent.putExtra(
							"createdate",
							mArray.get(i)
							.get("createdate"));
					intent.putExtra(
							"flgPaper",
							"0");
					intent.putExtra("position", ""+i);
					startActivity(intent);
				}else{//论文外部链接跳转webview
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("url",
							mArray.get(i).get("url"));
					intent.putExtra("titleStr",
							mArray.get(i).get("title"));
					startActivity(intent);
				}
			}
		});
		// 滚动监听
		searchFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Auto-load fires when the last visible row is within 7 rows of the end; for example,
			// first 10, visible 8 and total 25 gives 10+8+7 = 25 >= 25. It is skipped while a
			// request is in flight, when the list reports no rows at all, or once listfull is set.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// 滚动到底，触发自动加载
				if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount) {
					if(loadingmore){
						// 自动加载标志判断是否处于加载状态
					} else {
						Log.v("liuchao", "Start to Autoloadmore ");
						if (firstVisibleItem == 0 && visibleItemCount == 0
								&& totalItemCount == 0) {
							// 当前无内容,屏蔽自动加载
						} else {
							if (listfull) {
								// 已经到达尾部,屏蔽自动加载
							} else {
								// onLoadMore still compares pageno with total_pages before
								// sending.
								onLoadMore(0);
							}
						}
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
			// The initial request always asks for page 1 with 15 rows, using the keyword from the
			// intent.
			pageno = 1;
			pagesize = 15;

			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type", paper_type));
			params.add(new BasicNameValuePair("order", "1"));
			params.add(new BasicNameValuePair("key", keyword));
			params.add(new BasicNameValuePair("pageno", ""+pageno));
			params.add(new BasicNameValuePair("pagesize",""+pagesize));
			// 得到list列表
			ConnectPHPToGetJSONGet conn = new ConnectPHPToGetJSONGet(
					URL_GETFEEDLIST, handler, params);
			conn.setReadTimeOut(2 * 60000);
			// The request runs on its own thread and is given handler, whose handleMessage hides
			// the dialog shown next.
			new Thread(conn).start();

			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);

	}
	
	

	/**
	 * loadmoreFlg makes the handler notify rather than call setAdapter, loadingmore blocks
	 * overlapping auto-loads, and listfull blocks auto-loads after the last page.
	 */
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	// 刷新
	@Override
	public void onRefresh(int id) {
		// 初始化,分页时使用
		list_num = 15;
		// pageno is set to 0 so that the next onLoadMore advances it to page 1. Clearing mArray
		// and then notifying empties the visible list at once.
		start_pos = 0;
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		pageno = 0;
		total_pages = 0;
		isRefresh = true;
		// 每次刷新前都对mArray进行初始化清空
		mArray.clear();
		listAdapter.notifyDataSetChanged();
		if (pdsh == null)
			pdsh = new ProgressDialogShowOrHide();
		// This dialog is hidden only by the handler, so it stays up until the request sent by a
		// later onLoadMore returns.
		pdsh.showCustomProgrssDialog("", context);

	}
	// 加载
	@Override
	public void onLoadMore(int id) {
		// Proceeds when more pages remain or right after a refresh; isRefresh is consumed here, so
		// only one request gets past the total_pages check.
		if (pageno < total_pages||isRefresh){
			if(isRefresh){
				isRefresh=false;
			}
			loadmoreFlg = true;
			// loadingmore is set before the thread starts so that scroll events in the meantime
			// send no duplicate request. pageno is advanced before the params are built, so the
			// request asks for the next page.
			loadingmore=true;
			pageno++;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type", paper_type));
			params.add(new BasicNameValuePair("order", "1"));
			params.add(new BasicNameValuePair("key", keyword));
			params.add(new BasicNameValuePair("pageno", ""+pageno));
			params.add(new BasicNameValuePair("pagesize",""+pagesize));
			
			ConnectPHPToGetJSONGet conn = new ConnectPHPToGetJSONGet(
					URL_GETFEEDLIST, handler, params);
			conn.setReadTimeOut(2 * 60000);
			new Thread(conn).start();
		}
		
	}

}
