/*
 * Searches users by keyword and shows the results as a paged list that loads further pages as the
 * user nears the bottom. onCreate sends the request for page 1 on a background thread. Every reply
 * comes back as a Message to handler, which parses it, appends rows to mArray and redraws the
 * UserListAdapter. onLoadMore increments pageno and requests the next page. onRefresh empties the
 * list and resets paging, so the following onLoadMore starts again at page 1. The scroll listener
 * reads loadingmore and listfull to keep requests from overlapping or running past the last page.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdevan.adapter.UserListAdapter;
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

public class SearchUserListActivity extends Activity implements XListView.IXListViewListener { 
	private static final String TAG = "SearchUserListActivity";
	private SharedPreferences shared;
	
	private ImageView backImg;
	private EditText searchEdit;
	private Button searchBtn;
	
	private int uid;
	private XListView searchUserListView;

	private Context context;
	
	protected int result;
	private int list_num;
	private UserListAdapter listAdapter;
	
	private ProgressDialogShowOrHide pdsh;
	/**
	 * Page of the most recent request. It starts at 1 to match the request sent from onCreate, and
	 * onLoadMore increments it before each later request.
	 */
	private int pageno = 1;
	private int pagesize = 15;
	/**
	 * Page count reported by the server. While it is 0, onLoadMore's pageno < total_pages test
	 * fails unless isRefresh is set.
	 */
	private int total_pages = 0;
	/**
	 * Set by onRefresh so that the next onLoadMore may run even though total_pages was reset to 0.
	 */
	private boolean isRefresh = false;
	
	protected int total_num;
	private int midwindows_height;
	/**
	 * Running count of entries in the received list arrays, skipped entries included; two full
	 * pages of 15 give 30.
	 */
	private int start_pos;
	private String keyword;

	public ArrayList<HashMap<String, String>> mArray;

	private String URL_GETUSERLIST = ConstUtils.BASEURL2+ "user/list";

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_feed);
		
		context = this;
		
		Intent intent = getIntent();
		// A missing extra and a null value both become an empty keyword.
		if (intent.hasExtra("keyword")) {
			keyword = intent.getStringExtra("keyword");
		} else {
			keyword = "";
		}
		if (keyword == null) {
			keyword = "";
		}
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid= shared.getInt("id", 0);
		list_num = 15;
		mArray = new ArrayList<HashMap<String, String>>(); 
		mArray.clear();
		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchUserListActivity.this.finish();
			}
		});
		searchEdit = (EditText) findViewById(R.id.et_paper_search);
		searchEdit.setText(keyword);
		searchBtn = (Button) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// keyword is overwritten before the blank check, so blank text that is rejected
				// here still becomes the key for later page requests.
				keyword = searchEdit.getText().toString();
				if (keyword == null || keyword.trim().isEmpty()) {
					Log.d("", "search failed, keyword is empty");
					return;
				}
				searchUserListView.setSelection(0);
				onRefresh(1);
			}
		});
		
		searchUserListView = (XListView) findViewById(R.id.listview_search_feed);
		searchUserListView.setPullLoadEnable(true);
		searchUserListView.setRefreshTime();
		searchUserListView.setXListViewListener(this,1);
		listAdapter = new UserListAdapter(this, mArray);
		
		// 列表项点击事件
		searchUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long rowId) {
								// Positions are shifted down by one before indexing mArray, so row
								// 1 maps to mArray entry 0; the header and anything past the end of
								// mArray are ignored.
								position = position - 1;
								if((mArray.size() == 0) || (position < 0) || (position >= mArray.size())){
									return;
								}
								HashMap<String, String> m = mArray.get(position);
								String userId = m.get("id");
								// The mobile number is preferred as the target id, with the
								// username as a fallback; if both are missing or empty, no page is
								// opened.
								String targetId = m.get("mobile");
								if (TextUtils.isEmpty(targetId)) {
									targetId = m.get("username");
									if (TextUtils.isEmpty(targetId)) {
										Toast.makeText(SearchUserListActivity.this, "取不到此用户ID", Toast.LENGTH_SHORT).show();
										return;
									}
								}
								Intent intent = new Intent(context, HisHomePageActivity.class);
								intent.putExtra("userId", userId);
								intent.putExtra("target_id", targetId);
								startActivity(intent);
								}
						});
		searchUserListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {  
          } 
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Fires when the end is within 7 rows of the last visible one: with 10 rows above,
				// 8 visible and 25 in total, 10 + 8 + 7 = 25 meets the test. loadingmore blocks a
				// second request while one is in flight.
				if ((firstVisibleItem + visibleItemCount + 7) >= totalItemCount && !loadingmore) {
					
						Log.v("searchdev", "Start to Autoloadmore ");
					
					// All three counts are zero before the list has laid out anything, and that
					// callback is ignored.
					if (!(firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)) {
						
						if (listfull == false) {
						onLoadMore(0);
						}
					}
					
				}
			}
		});
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("key", keyword));
		params.add(new BasicNameValuePair("pageno", "" + pageno));
		params.add(new BasicNameValuePair("pagesize", "" + pagesize));
		new Thread(new ConnectPHPToGetJSONGet(
				URL_GETUSERLIST,handler, params)).start();
		
		// The dialog can safely be shown after the thread starts, because handler runs on the main
		// thread only after onCreate returns.
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
		
	}
	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views. A null msg.obj counts as a network failure; any other obj is cast to the
	 * JSON reply.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null) {
                pdsh.hideCustomProgressDialog();
			}
			// Cleared on every reply, failures included, so the scroll listener can ask again.
			loadingmore = false;
		//	检查是否能获取网络数据
			if (msg.obj == null) {
				Toast.makeText(SearchUserListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject json = (JSONObject) msg.obj;
					
				// A result other than 0, or a missing data object, ends handling without changing
				// the list or listfull.
				result = json.getInt("result");
				if (result != 0) {
					Log.w(TAG, "get user list failed");
					return;
				}
				JSONObject data = json.optJSONObject("data");
				if(data == null){
					Log.w(TAG, "get user list failed, data is null");
					return;
				}
				total_num = data.optInt("total_count",0);
				total_pages = data.optInt("total_pages",0);
				Log.v("listdev", "total_num == " + total_num);

				JSONArray mJSONArray = data.optJSONArray("list");

				if(mJSONArray!=null)
				{					

				for(int i=0;i<mJSONArray.length();i++){
					JSONObject jsonItem = mJSONArray.optJSONObject(i);
					if (jsonItem == null)
						continue;
					// Rows without a usable id are dropped. In the other fields the text null
					// becomes an empty string, or 0 for the two count fields.
					String id = jsonItem.optString("id", "");
					if (id.isEmpty() || id.equals("null")) 
						continue;
					String username = jsonItem.optString("username","");
					String mobile = jsonItem.optString("mobile","");
					if (username.equals("null")) username = "";
					if (mobile.equals("null")) mobile = "";
					String headpic = jsonItem.optString("headpic","");
					if (headpic.equals("null")) headpic = "";
					String school = jsonItem.optString("school","");
					if (school.equals("null")) school = "";
					String ownertype = jsonItem.optString("ownertype","");
					if (ownertype.equals("null")) ownertype = "";
					String paper_reply_count = jsonItem.optString("paper_reply_count","0");
					if (paper_reply_count.equals("null")) paper_reply_count = "0";
					String user_avg_score = jsonItem.optString("user_avg_score","0");
					if (user_avg_score.equals("null")) user_avg_score = "0";
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", id);
					map.put("username", username);
					map.put("mobile", mobile);
					map.put("headpic", headpic);
					map.put("school", school);
					map.put("ownertype", ownertype);
					map.put("paper_reply_count", paper_reply_count);
					map.put("user_avg_score", user_avg_score);
					mArray.add(map);
					}
				start_pos = start_pos+mJSONArray.length();
				
				// After a refresh or a later page the adapter is already attached and only needs a
				// redraw. The first reply attaches it to the list view.
				if (loadmoreFlg) {
					listAdapter.mArray = mArray;
					listAdapter.notifyDataSetChanged();
				} else {
					searchUserListView.setAdapter(listAdapter);
					listAdapter.mArray = mArray;
					listAdapter.notifyDataSetChanged();
				}
				
				// With total_pages 3, the replies for pages 1 and 2 leave loading open and the
				// reply for page 3 closes it. A reply reporting 0 pages closes it at once.
				if (pageno >= total_pages) {
					
					listfull = true;
					searchUserListView.setPullLoadEnable(false);
				}
				}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};

	
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	@Override
	public void onRefresh(int id) {
		// Resets paging without sending a request. pageno 0 with isRefresh true lets the next
		// onLoadMore pass its guard and ask for page 1. loadmoreFlg stays true, so the adapter is
		// not attached again.
		isRefresh = true;
		pageno = 0;
		total_pages = 0;
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		start_pos = 0;
		list_num = 15;
		// Clearing in place keeps the same list the adapter holds, so the redraw shows it empty.
		mArray.clear();
		listAdapter.notifyDataSetChanged();
		if (pdsh == null) {
			pdsh = new ProgressDialogShowOrHide();
		}
		pdsh.showCustomProgrssDialog("", context);
		
		
	}

	@Override
	public void onLoadMore(int id) {
		// Runs only while pages remain or right after a refresh. For example, after page 1 arrives
		// with total_pages 4, this asks for page 2.
		if (pageno < total_pages || isRefresh) {
			if (isRefresh) {
				isRefresh = false;
			}
			
			loadmoreFlg = true;
			loadingmore = true;
			pageno ++;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("key", keyword));
			params.add(new BasicNameValuePair("pageno", "" + pageno));
			params.add(new BasicNameValuePair("pagesize", "" + pagesize));
			new Thread(new ConnectPHPToGetJSONGet(
					URL_GETUSERLIST,handler, params)).start();
		}
	}

}
