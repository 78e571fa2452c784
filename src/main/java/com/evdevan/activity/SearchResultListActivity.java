/*
 * Shows a combined search result screen for one keyword. The screen is built from three chained
 * GET requests, and each one appends a titled section to a single shared list of string maps.
 * onCreate starts the post request; handler parses it and requests users, userHandler parses those
 * and requests papers, and paperHandler ends the chain by hiding the progress dialog. Each request
 * starts only after the previous handler has run, so any section with results lands in mArray in
 * the order posts, users, papers, always on the main thread. Each row carries an itemType code,
 * which the click listener uses to pick the next screen.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evdevan.adapter.SearchResultListAdapter;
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
 * Implements the XListView listener only so it can be passed to setXListViewListener; both
 * callbacks are empty.
 */
public class SearchResultListActivity extends Activity implements XListView.IXListViewListener {
	private Context context;

	/**
	 * Search text, never null after onCreate; sent as the key parameter of all three requests and
	 * passed on to the see-more screens.
	 */
	private String keyword;
	private String specialtyId;
	/**
	 * Logged-in user id from the userInfo preferences, 0 when absent; only a non-zero id adds
	 * favor_user_id to the post request.
	 */
	private int uid = 0;
	private SharedPreferences shared;

	/**
	 * Rows shared with the adapter built in onCreate; handlers append to it, clicks read it by
	 * index, and onActivityResult edits or removes rows in place.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private SearchResultListAdapter listAdapter;
	private ImageView backImg;
	private EditText searchEdit;
	private Button searchBtn;
	private XListView searchResultListView;
	private ProgressDialogShowOrHide pdsh;

	/**
	 * One endpoint serves both the post query (type "1,2") and the paper query (type "4"); only
	 * the parameters differ.
	 */
	private String URL_SEARCHPAPERLIST = ConstUtils.BASEURL2 + "paper/list";

	// posts result; afterwards requests the user list
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			loadingmore = false;
			// A null obj skips parsing, but the user request at the end of this method still
			// starts.
			if (msg.obj != null) {
				try {
					// A missing result key throws JSONException; a non-zero code shows a no-data
					// toast instead of adding a section.
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						JSONObject data = ((JSONObject) msg.obj).optJSONObject("data");
						if (data != null) {
							JSONArray mJSONArray = data.optJSONArray("list");
							// Header and footer are added only when the array has at least one
							// entry, so an empty result adds no section at all.
							if (mJSONArray != null && mJSONArray.length() >0) {
								{// header
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("itemType", "3");
									item.put("label", "相关帖子");
									mArray.add(item);
								}
								// Reads at most five entries, matching pagesize 5; entries that
								// are not objects or lack an id are skipped, so a section can hold
								// fewer rows than the array.
								for( int i=0; i<mJSONArray.length() && i<5; i++){
									JSONObject jsonItem = mJSONArray.optJSONObject(i);
									if(jsonItem==null){
										continue;
									}
									String id = jsonItem.optString("id", "");
									if(id.isEmpty()){
										continue;
									}
									// org.json optString returns the text "null" for a JSON null,
									// so each field maps that text back to a default: "1" for
									// type, "0" for the counts, an empty string otherwise.
									String type = jsonItem.optString("type", "1");
									if(type.equals("null"))type = "1";
									String title = jsonItem.optString("title", "");
									if(title.equals("null"))title = "";
									String content = jsonItem.optString("content", "");
									if(content.equals("null"))content = "";
									String content_html = jsonItem.optString("content_html", "");
									if(content_html.equals("null"))content_html = "";
									String pic1 = jsonItem.optString("pic1", "");
									if(pic1.equals("null"))pic1 = "";
									String pic2 = jsonItem.optString("pic2", "");
									if(pic2.equals("null"))pic2 = "";
									// getString, unlike optString, throws when createddate is
									// absent, jumping to the catch and skipping the remaining
									// entries, the footer and the adapter update.
									String createddate = jsonItem.getString("createddate");
									if(createddate.equals("null"))createddate = "";
									String read_count = jsonItem.optString("read_count", "");
									if(read_count.equals("null"))read_count = "0";
									String reply_count = jsonItem.optString("reply_count", "");
									if(reply_count.equals("null"))reply_count = "0";
									String favor = jsonItem.optString("favor", "");
									if(favor.equals("null"))favor = "0";
									int is_favor = jsonItem.optInt("is_favor", 0);
									String user_id = jsonItem.optString("user_id", "");
									if(user_id.equals("null"))user_id = "";
									String username = jsonItem.optString("username", "");
									if(username.equals("null"))username = "";
									String mobile = jsonItem.optString("mobile", "");
									if(mobile.equals("null"))mobile = "";
									String headpic = jsonItem.optString("headpic", "");
									if(headpic.equals("null"))headpic = "";
									String specialty = jsonItem.optString("specialty", "");
									if(specialty.equals("null"))specialty = "";
									String school = jsonItem.optString("school", "");
									if(school.equals("null"))school = "";
									String ownertype = jsonItem.optString("ownertype", "");
									if(ownertype.equals("null"))ownertype = "";
									
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("id", id);
									item.put("type", type);
									item.put("title", title);
									item.put("content", content);
									item.put("content_html", content_html);
									item.put("pic1", pic1);
									item.put("pic2", pic2);
									item.put("createddate", createddate);
									item.put("read_count", read_count);
									item.put("reply_count", reply_count);
									item.put("favor", favor);
									item.put("is_favor", "" + is_favor);
									item.put("user_id", user_id);
									item.put("username", "" + username);
									item.put("mobile", "" + mobile);
									item.put("headpic", "" + headpic);
									item.put("specialty", "" + specialty);
									item.put("school", "" + school);
									item.put("ownertype", "" + ownertype);
									
									// itemType 0 marks a post row, which the click listener opens
									// in FeedDetailActivity.
									item.put("itemType", "0");
									mArray.add(item);
								}
								{// footer
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("itemType", "6");
									item.put("label", "查看更多帖子");
									mArray.add(item);
								}
								// When loadmoreFlg is false, setAdapter re-attaches the adapter
								// that onCreate already attached, so the list redraws with the new
								// rows.
								if (loadmoreFlg) {
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								} else {
									searchResultListView.setAdapter(listAdapter);
								}
							}
						}
					} else {
						Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not the response parsed, so the user search always follows the post
			// search; it sends only key and paging, with no type or favor_user_id.
			super.handleMessage(msg);
			ArrayList<BasicNameValuePair> mPairs = new ArrayList<BasicNameValuePair>();
			mPairs.add(new BasicNameValuePair("key", keyword));
			mPairs.add(new BasicNameValuePair("pageno", "1"));
			mPairs.add(new BasicNameValuePair("pagesize","5"));
	        new Thread(new ConnectPHPToGetJSONGet(URL_SEARCHUSERLIST, userHandler, mPairs)).start();
		}

	};

	String URL_SEARCHUSERLIST = ConstUtils.BASEURL2 + "user/list";
	// users result; afterwards requests the paper list
	private Handler userHandler = new Handler() {

		public void handleMessage(Message msg) {
			loadingmore = false;
			if (msg.obj != null) {
				try {
					JSONObject json = (JSONObject) msg.obj;
					result = json.getInt("result");
					if (result == 0) {
						JSONObject data = json.optJSONObject("data");
						if (data != null) {
							JSONArray mJSONArray = data.optJSONArray("list");
							// Same layout as the post section: header type 4, up to five rows of
							// type 1, footer type 7.
							if (mJSONArray != null && mJSONArray.length() > 0) {
								{// header
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("itemType", "4");
									item.put("label", "相关用户");
									mArray.add(item);
								}
								for( int i=0; i<mJSONArray.length() && i<5; i++){
									JSONObject jsonItem = mJSONArray.optJSONObject(i);
									if(jsonItem==null){
										continue;
									}
									String id = jsonItem.optString("id", "");
									// Unlike the post parse, an id whose text is "null" is also
									// skipped here.
									if(id.isEmpty() || id.equals("null")){
										continue;
									}
									String username = jsonItem.optString("username", "");
									if(username.equals("null"))username = "";
									String mobile = jsonItem.optString("mobile", "");
									if(mobile.equals("null"))mobile = "";
									String headpic = jsonItem.optString("headpic", "");
									if(headpic.equals("null"))headpic = "";
									String school = jsonItem.optString("school", "");
									if(school.equals("null"))school = "";
									String ownertype = jsonItem.optString("ownertype", "");
									if(ownertype.equals("null"))ownertype = "";
									// These counts default to "0" both when the key is absent and
									// when it is JSON null.
									String paper_reply_count = jsonItem.optString("paper_reply_count", "0");
									if(paper_reply_count.equals("null"))paper_reply_count = "0";
									String user_avg_score = jsonItem.optString("user_avg_score", "0");
									if(user_avg_score.equals("null"))user_avg_score = "0";
									
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("id", "" + id);
									item.put("username", "" + username);
									item.put("mobile", "" + mobile);
									item.put("headpic", "" + headpic);
									item.put("school", "" + school);
									item.put("ownertype", "" + ownertype);
									item.put("paper_reply_count", paper_reply_count);
									item.put("user_avg_score", user_avg_score);
									
									item.put("itemType", "1");
									mArray.add(item);
								}
								{// footer
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("itemType", "7");
									item.put("label", "查看更多用户");
									mArray.add(item);
								}
								// The adapter is already attached, so notifying it is enough to
								// show the new rows.
								listAdapter.notifyDataSetChanged();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
			
			// The paper search starts after parsing, whatever the outcome; type 4 with order 1
			// selects papers from the same endpoint as the posts.
			ArrayList<BasicNameValuePair> mPairs = new ArrayList<BasicNameValuePair>();
			mPairs.add(new BasicNameValuePair("type", "4"));
			mPairs.add(new BasicNameValuePair("order", "1"));
			mPairs.add(new BasicNameValuePair("key", keyword));
			mPairs.add(new BasicNameValuePair("pageno", "1"));
			mPairs.add(new BasicNameValuePair("pagesize", "5"));
	        ConnectPHPToGetJSONGet conn = new ConnectPHPToGetJSONGet(URL_SEARCHPAPERLIST, paperHandler, mPairs);
    		// A 120000 ms read timeout is set before the thread starts; the other two requests set
    		// none.
    		conn.setReadTimeOut(120000);
	        new Thread(conn).start();
		}

	};
	private Handler paperHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Last handler in the chain, so it closes the dialog that onCreate opened after
			// starting the first request.
			if( pdsh!=null )
				pdsh.hideCustomProgressDialog();

			loadingmore = false;
			if (msg.obj != null) {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						JSONObject data = ((JSONObject) msg.obj).optJSONObject("data");
						if (data != null) {
							JSONArray mJSONArray = data.optJSONArray("list");
							if (mJSONArray != null && mJSONArray.length() >0) {
								{// header
									HashMap<String, String> item = new HashMap<String, String>();
									// Same layout again: header type 5, up to five rows of type 2,
									// footer type 8.
									item.put("itemType", "5");
									item.put("label", "相关论文");
									mArray.add(item);
								}
								for( int i=0; i<mJSONArray.length() && i<5; i++){
									JSONObject jsonItem = mJSONArray.optJSONObject(i);
									if(jsonItem==null){
										continue;
									}
									String id = jsonItem.optString("id", "");
									if(id.isEmpty()){
										continue;
									}
									String type = jsonItem.optString("type", "1");
									if(type.equals("null"))type = "1";
									String title = jsonItem.optString("title", "");
									if(title.equals("null"))title = "";
									String content = jsonItem.optString("content", "");
									if(content.equals("null"))content = "";
									String content_html = jsonItem.optString("content_html", "");
									if(content_html.equals("null"))content_html = "";
									String pic1 = jsonItem.optString("pic1", "");
									if(pic1.equals("null"))pic1 = "";
									String pic2 = jsonItem.optString("pic2", "");
									if(pic2.equals("null"))pic2 = "";
									String createddate = jsonItem.getString("createddate");
									if(createddate.equals("null"))createddate = "";
									// Here a JSON null count becomes an empty string, while an
									// absent key gives "0".
									String read_count = jsonItem.optString("read_count", "0");
									if(read_count.equals("null"))read_count = "";
									String reply_count = jsonItem.optString("reply_count", "0");
									if(reply_count.equals("null"))reply_count = "";
									String favor = jsonItem.optString("favor", "0");
									if(favor.equals("null"))favor = "";
									int is_favor = jsonItem.optInt("is_favor", 0);
									String user_id = jsonItem.optString("user_id", "");
									if(user_id.equals("null"))user_id = "";
									String username = jsonItem.optString("username", "");
									if(username.equals("null"))username = "";
									String mobile = jsonItem.optString("mobile", "");
									if(mobile.equals("null"))mobile = "";
									String headpic = jsonItem.optString("headpic", "");
									if(headpic.equals("null"))headpic = "";
									String specialty = jsonItem.optString("specialty", "");
									if(specialty.equals("null"))specialty = "";
									String school = jsonItem.optString("school", "");
									if(school.equals("null"))school = "";
									String ownertype = jsonItem.optString("ownertype", "");
									if(ownertype.equals("null"))ownertype = "";
									
									// Paper rows keep only five keys, renamed for the click
									// listener: content becomes description, createddate becomes
									// createdate, and content_html becomes url.
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("id", "" + id);
									item.put("title", "" + title);
									item.put("description", "" + content);
									item.put("createdate", "" + createddate);
									item.put("url", "" + content_html);
									
									item.put("itemType", "2");
									mArray.add(item);
								}
								{// footer
									HashMap<String, String> item = new HashMap<String, String>();
									item.put("itemType", "8");
									item.put("label", "查看更多论文");
									mArray.add(item);
								}
								listAdapter.notifyDataSetChanged();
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
		setContentView(R.layout.activity_search_result);
		context = this;

		Intent intent = getIntent();
		// A missing extra and a null value both leave keyword empty, so the requests still run
		// with an empty key.
		if(intent.hasExtra("keyword"))
			keyword = intent.getStringExtra("keyword");
		else
			keyword = "";
		if( keyword==null )keyword="";

		// The userInfo preferences supply the user id (0 when absent) and specialtyId (empty when
		// absent).
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		specialtyId = shared.getString("specialtyId", "");

		list_num = 15;

		mArray = new ArrayList<HashMap<String, String>>();
		mArray.clear();

		// 返回按钮
		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchEdit = (EditText)findViewById(R.id.et_paper_search);
		searchEdit.setText(keyword);
		searchBtn = (Button)findViewById(R.id.btn_search);
		// Restarts this screen with the edited text and finishes the current one, so each search
		// begins with a fresh, empty mArray.
		searchBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				keyword = searchEdit.getText().toString();
				// Blank or whitespace-only text is ignored, and the current results stay on
				// screen.
				if( keyword==null || keyword.trim().isEmpty()){
					Log.d("", "search failed, keyword is empty");
					return;
				}
				Intent intent = new Intent(context, SearchResultListActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);
				finish();
			}
		});

		searchResultListView = (XListView)findViewById(R.id.listview_search_result);
		// Pull-to-refresh and pull-to-load are both off, so only the first five-row page of each
		// search appears here.
		searchResultListView.setPullLoadEnable(false);
		searchResultListView.setPullRefreshEnable(false);
		searchResultListView.setRefreshTime();
		searchResultListView.setXListViewListener(this, 1);

		// The adapter gets the same mArray instance, so rows the handlers append show up after
		// notifyDataSetChanged.
		listAdapter = new SearchResultListAdapter(SearchResultListActivity.this, mArray);
		searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Click position is one ahead of the mArray index: position 1 reads mArray[0],
				// position 3 reads mArray[2].
				int i = position - 1;
				String itemType = mArray.get(i).get("itemType");
				// Header rows (types 3, 4 and 5) match no branch below, so clicking them does
				// nothing.
				if (itemType.equals("0")) {
					Intent intent = new Intent(context, FeedDetailActivity.class);
					// The mArray index goes to the detail screen under request code 1 and comes
					// back in onActivityResult to pick the row to update.
					intent.putExtra("position", i);
					intent.putExtra("feed", mArray.get(i));
					startActivityForResult(intent, 1);
				} else if (itemType.equals("1")) {		//user item
					HashMap<String, String> userInfo = mArray.get(i);
					String userId = userInfo.get("id");
					// The mobile value is preferred as the target id, then username; if both keys
					// are missing, a toast appears and nothing opens.
					String targetId = userInfo.get("mobile");
					if( targetId==null ){
						targetId = userInfo.get("username");
						if( targetId==null ){
							Toast.makeText(context, "取不到此用户ID", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					Intent intent = new Intent(context, HisHomePageActivity.class);
					intent.putExtra("userId", userId);
					intent.putExtra("target_id", targetId);
					startActivity(intent);
				} else if (itemType.equals("2")) {		//paper item
					// An empty url (taken from content_html) opens the in-app paper screen with
					// the position as a string; otherwise the url opens in WebViewActivity.
					if( mArray.get(i).get("url").equals("") ){
						Intent intent = new Intent(context, PaperDetailsActivity.class);
						intent.putExtra("id", mArray.get(i).get("id"));
						intent.putExtra("title", mArray.get(i).get("title"));
						intent.putExtra("createdate", mArray.get(i).get("createdate"));
						intent.putExtra("flgPaper", "0");
						intent.putExtra("position", ""+i);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, WebViewActivity.class);
						intent.putExtra("url", mArray.get(i).get("url"));
						intent.putExtra("titleStr", mArray.get(i).get("title"));
						startActivity(intent);
					}
				} else if (itemType.equals("6")) {		//footer: more feed
	    			Intent intent = new Intent(context, SearchFeedListActivity.class);
	    			intent.putExtra("keyword", keyword);
	    			startActivity(intent);
				} else if (itemType.equals("7")) {		//footer: more user
	    			Intent intent = new Intent(context, SearchUserListActivity.class);
	    			intent.putExtra("keyword", keyword);
	    			startActivity(intent);
				} else if (itemType.equals("8")) {		//footer: more paper
	    			Intent intent = new Intent(context, SearchPaperListActivity.class);
	    			intent.putExtra("keyword", keyword);
	    			startActivity(intent);
				}
			}
		});
		// Attached before any data arrives, so the handlers' notify calls reach this adapter.
		searchResultListView.setAdapter(listAdapter);

		start_pos = 0;
		// search posts first; users and papers are requested from the handlers
		ArrayList<BasicNameValuePair> mPairs = new ArrayList<BasicNameValuePair>();
		// favor_user_id is sent only when uid is non-zero.
		if( uid!=0 )
			mPairs.add(new BasicNameValuePair("favor_user_id", "" + uid));
		mPairs.add(new BasicNameValuePair("type", "1,2"));
		mPairs.add(new BasicNameValuePair("is_active", "1"));
		mPairs.add(new BasicNameValuePair("order", "1"));
		mPairs.add(new BasicNameValuePair("key", keyword));
		mPairs.add(new BasicNameValuePair("pageno", "1"));
		mPairs.add(new BasicNameValuePair("pagesize","5"));
        // The dialog is shown just after the first request starts; paperHandler hides it at the
        // end of the chain.
        new Thread(new ConnectPHPToGetJSONGet(URL_SEARCHPAPERLIST, handler, mPairs)).start();
		pdsh = new ProgressDialogShowOrHide();  
		pdsh.showCustomProgrssDialog("", context); 
	}


	/**
	 * loadmoreFlg selects how handler refreshes the list, and every handler resets loadingmore;
	 * both start false.
	 */
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;
	private int start_pos, list_num;
	/**
	 * result holds the code of the most recent parsed response, overwritten by each handler in
	 * turn.
	 */
	protected int result, total_num;
	private int midwindows_height;

	/**
	 * Both pull gestures are turned off in onCreate; these listener methods do nothing.
	 */
	@Override
	public void onRefresh(int id) {
	}

	@Override
	public void onLoadMore(int id) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 6 with RESULT_OK removes the row at the position sent back as a string
		// extra; a non-numeric value makes parseInt throw NumberFormatException.
		if (requestCode == 6 && resultCode == RESULT_OK) {
			int pos = Integer.parseInt(data.getStringExtra("position"));

			mArray.remove(pos);
			listAdapter.mArray = mArray;
			listAdapter.notifyDataSetChanged();
		} else if (requestCode == 1 && resultCode == 1) {
			// Request code 1 with result 1 comes from FeedDetailActivity, started for post rows;
			// the -1 defaults mean an absent position or reply_count skips the update.
			int position = data.getIntExtra("position", -1);
			int reply_count = data.getIntExtra("reply_count", -1);
			String read_count = data.getStringExtra("read_count");
			String is_favor = data.getStringExtra("is_favor");	//1 or 0
			String favor_count = data.getStringExtra("favor_count");	//field:favor

			// Example: position 2 and reply_count 4 set mArray[2] reply_count to "4" and copy
			// read_count, is_favor and favor from the extras; an out-of-range position changes
			// nothing.
			if(position>=0 && position < mArray.size() && reply_count >= 0){
				mArray.get(position).put("reply_count", "" + reply_count);
				mArray.get(position).put("read_count", read_count);
				mArray.get(position).put("is_favor", is_favor);
				mArray.get(position).put("favor", favor_count);
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
