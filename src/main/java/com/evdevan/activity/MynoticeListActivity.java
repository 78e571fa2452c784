/*
 * Shows the signed-in user's notices in two paged lists, one per tab. Each list is filled by
 * background GET requests, and their JSON replies come back on a main-thread Handler that appends
 * rows and tracks the page count. onCreate asks for page 1 of both lists at once. The status field
 * picks which list is shown and which list onRefresh and onLoadMore act on, so every paging step
 * goes to the visible tab. Tapping a row opens a screen chosen from the row's data, then reports
 * the notice as read and marks the row locally once the server answers with result 0.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.NoticeListAdapter;
import com.evdevan.adapter.NoticeListSystemAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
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
 * 
 * @description: 消息列表（新消息与系统消息）
 * 
 */
public class MynoticeListActivity extends Activity implements XListView.IXListViewListener,View.OnClickListener{

	private Context context;
	private ImageView backImg;
	private XListView noticeListViewNews;
	private XListView noticeListViewSystem;
	private SharedPreferences shared;
	/**
	 * User id read from the userInfo preferences, 0 when none is stored; it goes into the path of
	 * both list URLs.
	 */
	private int uid;
	/**
	 * Row data shared with the adapters: each map holds one notice's fields as strings, with JSON
	 * nulls already turned into empty strings.
	 */
	public ArrayList<HashMap<String, String>> mArray_news;
	public ArrayList<HashMap<String, String>> mArray_system;
	public int start_pos_news;
	public int list_num_news;
	public int start_pos_system;
	public int list_num_system;
	private NoticeListAdapter listAdapterNews;
	private NoticeListSystemAdapter listAdapterSystem;
	private TextView newsBtn;
	private TextView systemBtn;
	private int ownertype;
	public static final int TYPE_MYFEEDLIST = 0;
	public static final int TYPE_MYCOMMENTLIST = 1;
	public static final int TYPE_OTHERSFEEDLIST = 2;
	public static final int TYPE_OTHERSCOMMENTLIST = 3;
	private TextView tvTitle;
	private ProgressDialogShowOrHide pdsh;
	protected int total_num_news;
	/**
	 * Page numbers start at 1 and are raised before a request is sent, then lowered again when
	 * that request fails, so they name the last page asked for successfully.
	 */
	private int pageno_new = 1;
	private int pagesize_new = 15;
	private TextView titleSetting;
	private int total_pages_new = 0;
	/**
	 * Set by onRefresh so the next onLoadMore may fetch page 1 even though the reset counts give 0
	 * < 0, which would otherwise stop it.
	 */
	private boolean isRefresh_new = false;
	protected int total_num_system;
	private int pageno_system = 1;
	private int pagesize_system = 15;
	private int total_pages_system = 0;
	private boolean isRefresh_system = false;
	/**
	 * Starts at 1, and setStatus at the end of onCreate flips it to 2 with the news list visible;
	 * from then on 2 means the news tab is shown and 1 means the system tab is shown.
	 */
	private int status = 1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_list);
		context = this;
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);
		mArray_news = new ArrayList<HashMap<String, String>>();
		mArray_system = new ArrayList<HashMap<String, String>>();
		backImg = (ImageView) findViewById(R.id.btn_title_back_select);
		backImg.setOnClickListener(this);
		
		newsBtn = (TextView) findViewById(R.id.title_left_btn);
		newsBtn.setText("新消息");
		newsBtn.setOnClickListener(this);
		systemBtn = (TextView) findViewById(R.id.title_right_btn);
		systemBtn.setText("系统消息");
		systemBtn.setOnClickListener(this);
		titleSetting = (TextView) findViewById(R.id.btn_title_setting_select);
		titleSetting.setVisibility(View.VISIBLE);
		titleSetting.setOnClickListener(this);
		
		noticeListViewNews = (XListView) findViewById(R.id.listview_notice_list);
		noticeListViewNews.setPullLoadEnable(true);
		noticeListViewNews.setPullRefreshEnable(true);
		noticeListViewNews.setRefreshTime();
		// Both lists register with the same id, and onRefresh and onLoadMore ignore it,
		// dispatching on status instead.
		noticeListViewNews.setXListViewListener(this,1);
		// The adapter is built here but attached only when handler_news receives the first page,
		// or by onRefresh.
		listAdapterNews = new NoticeListAdapter(context, mArray_news);
		noticeListViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Data rows sit one position after their index in mArray_news, so position 1 maps
				// to index 0.
				int i = position-1;
				String type = mArray_news.get(i).get("type");
				String paperId = mArray_news.get(i).get("paper_id");
				if(type.equals("2") || type.equals("5")){   //评论或点赞
					Intent intent = new Intent(context,FeedDetailActivity.class);
					intent.putExtra("paperId",paperId);
					startActivity(intent);
				}else if(type.equals("3")){  //赏金
					Intent intent_record=new Intent(context,MyAccountActivity.class);
					startActivity(intent_record);
				}else if(type.equals("4")){  //提现，提现完成
					Intent intent_record=new Intent(context,CashRecordActivity.class);
					startActivity(intent_record);
				}
				
				// Whatever screen was opened, including none for other types, the notice id is
				// then sent to be marked read.
				String URL_READ_USER_NOTICE = ConstUtils.BASEURL+"readusernotice.php";
				// Copied into a final local so the anonymous Handler below can read it and update
				// the same row.
				final int pos = i;
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", mArray_news.get(i).get("id")));
				new Thread(new ConnectPHPToGetJSON(URL_READ_USER_NOTICE, new Handler(){
					int readresult;
					@Override
					public void handleMessage(Message msg) {
						// A null msg.obj is treated as a failed connection; the row then stays
						// unread.
						if(msg.obj==null){
							Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
						}else{
							try {
								readresult = ((JSONObject)msg.obj).getInt("result");
								if(readresult==0){
									mArray_news.get(pos).put("readstatus", "1");
									listAdapterNews.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						super.handleMessage(msg);
					}
				}, params)).start();
			}
			
		});
		
		noticeListViewNews.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}

			@Override
			public void onScroll(AbsListView arg0, int firstItem,
					int visibleCount, int total) {
				// 接近列表底部且当前未在加载时，自动加载更多
				if ((firstItem + visibleCount + 7 >= total) && !loadingmore_news) {
					Log.v("noticedev", "Start to Autoloadmore ");
					// A callback with all three counts zero is skipped, as is any call after the
					// last page has arrived.
					if ((firstItem != 0 || visibleCount != 0 || total != 0)
							&& !listfull_news) {
						// onLoadMore acts on whichever tab status selects, not on this list by
						// reference.
						onLoadMore(0);
					}else{
						Log.v("noticedev", "loadmore false ");
					}
				}
			}
		});
		noticeListViewSystem = (XListView) findViewById(R.id.listview_notice_list_system);
		noticeListViewSystem.setPullLoadEnable(true);
		noticeListViewSystem.setPullRefreshEnable(true);
		noticeListViewSystem.setRefreshTime();
		noticeListViewSystem.setXListViewListener(this,1);
		listAdapterSystem = new NoticeListSystemAdapter(context, mArray_system);
		noticeListViewSystem.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				int i = position-1;
				// Every map built by handler_system has a url, empty when the server sent none, so
				// an empty one opens the local detail screen and any other opens the web view.
				if(mArray_system.get(i).get("url").equals("")){
					Intent intent = new Intent(context,MynoticeDetailsActivity.class);
					intent.putExtra("title", mArray_system.get(i).get("title"));
					intent.putExtra("content", mArray_system.get(i).get("content"));
					// The createddate field is passed under the extra name createdate.
					intent.putExtra("createdate", mArray_system.get(i).get("createddate"));
					startActivity(intent);
				}else{
					Intent intent = new Intent(context,WebViewActivity.class);
					intent.putExtra("url", mArray_system.get(i).get("url"));
					intent.putExtra("titleStr", mArray_system.get(i).get("title"));
					startActivity(intent);
				}
				
				String URL_READ_USER_NOTICE = ConstUtils.BASEURL+"readusernotice.php";
				final int pos = i;
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", mArray_system.get(i).get("id")));
				new Thread(new ConnectPHPToGetJSON(URL_READ_USER_NOTICE, new Handler(){
					int readresult;
					@Override
					public void handleMessage(Message msg) {
						if(msg.obj==null){
							Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
						}else{
							try {
								readresult = ((JSONObject)msg.obj).getInt("result");
								if(readresult==0){
									mArray_system.get(pos).put("readstatus", "1");
									listAdapterSystem.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						super.handleMessage(msg);
					}
				}, params)).start();
			}
			
		});
		noticeListViewSystem.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}

			@Override
			public void onScroll(AbsListView arg0, int firstItem,
					int visibleCount, int total) {
				// 接近列表底部且当前未在加载时，自动加载更多
				if ((firstItem + visibleCount + 7 >= total) && !loadingmore_system) {
					Log.v("noticedev", "Start to Autoloadmore ");
					if ((firstItem != 0 || visibleCount != 0 || total != 0)
							&& !listfull_system) {
						onLoadMore(0);
					}else{
						Log.v("noticedev", "loadmore false ");
					}
				}
			}
		});
		
		//新消息请求
		pageno_new = 1;
		// Page 1 of the news list is requested with type 2 in the URL path; pageno and pagesize go
		// as parameters.
		pagesize_new = 15;
		
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pageno", ""+pageno_new));
		params.add(new BasicNameValuePair("pagesize", ""+pagesize_new));
		// Example: with uid 42 the URL ends in usernotice/list/user_id/42/type/2.
		String url_new = URL_GETNEWSLIST_NEW+"/user_id/"+uid+"/type/"+2;
		new Thread(new ConnectPHPToGetJSONGet(url_new, handler_news, params)).start();
		
		//系统消息请求
		pageno_system = 1;
		pagesize_system = 15;
		
		ArrayList<BasicNameValuePair> params1 = new ArrayList<BasicNameValuePair>();
		params1.add(new BasicNameValuePair("pageno", ""+pageno_system));
		params1.add(new BasicNameValuePair("pagesize", ""+pagesize_system));
		// Same endpoint as the news list, told apart only by type 1 in the path.
		String url_system = URL_GETNEWSLIST_SYSTEM+"/user_id/"+uid+"/type/"+1;
		new Thread(new ConnectPHPToGetJSONGet(url_system, handler_system, params1)).start();
		 
		
		// One dialog covers both first requests; whichever handler answers first hides it.
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
		// Called once with status 1, this shows the news tab and sets status to 2.
		setStatus();
	}

	
    private String URL_GETNEWSLIST_NEW = ConstUtils.BASEURL2+"usernotice/list";
    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and may touch the views and the row lists.
     */
    private Handler handler_news = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(pdsh!=null){
				pdsh.hideCustomProgressDialog();
			}
        	// Cleared on every reply, success or not, so the scroll listener may ask again.
        	loadingmore_news = false;
            if (msg.obj==null) {
                Toast.makeText(MynoticeListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                // 请求失败，页码退回，下次重新请求这一页
                pageno_new--;
            }else {
            	try {
					int result = ((JSONObject) msg.obj).getInt("result");
					// Any result other than 0 also rolls the page number back, so the same page is
					// asked for next time.
					if (result == 0) {
						JSONObject data = ((JSONObject) msg.obj).getJSONObject("data");
						total_num_news = data.getInt("total_count");
						total_pages_new = data.getInt("total_pages");
						JSONArray mJSONArray = data.optJSONArray("list");
						if(mJSONArray!=null){
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								String id = jsonItem.optString("id","");
								// Entries without a usable id are dropped, because marking a row
								// read sends its id.
								if(id.isEmpty() || id.equals("null")){
									continue;
								}
								String touid= jsonItem.optString("touid","");
								// org.json's optString returns the text "null" for a JSON null, so
								// each field maps that text to an empty string.
								if(touid.equals("null")){
									touid = "";
								}
								String title= jsonItem.optString("title","");
								if(title.equals("null")){
									title = "";
								}
								String content= jsonItem.optString("content","");
								if(content.equals("null")){
									content = "";
								}
								String url= jsonItem.optString("url","");
								if(url.equals("null")){
									url = "";
								}
								// News rows default readstatus to "0"; system rows default it to
								// an empty string.
								String readstatus= jsonItem.optString("readstatus","0");
								if(readstatus.equals("null")){
									readstatus = "0";
								}
								String createddate= jsonItem.optString("createddate","");
								if(createddate.equals("null")){
									createddate = "";
								}
								String type= jsonItem.optString("type","");
								if(type.equals("null")){
									type = "";
								}
								String paper_id= jsonItem.optString("paper_id","");
								if(paper_id.equals("null")){
									paper_id = "";
								}
								String user_id= jsonItem.optString("user_id","");
								if(user_id.equals("null")){
									user_id = "";
								}
								String headpic= jsonItem.optString("headpic","");
								if(headpic.equals("null")){
									headpic = "";
								}
								String username= jsonItem.optString("username","");
								if(username.equals("null")){
									username = "";
								}
								String mobile= jsonItem.optString("mobile","");
								if(mobile.equals("null")){
									mobile = "";
								}
								
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", id);
								map.put("touid", touid);
								map.put("title", title);
								map.put("content", content);
								map.put("url", url);
								map.put("readstatus", readstatus);
								map.put("createddate", createddate);
								map.put("type", type);
								map.put("paper_id", paper_id);
								map.put("user_id", user_id);
								map.put("headpic", headpic);
								map.put("username", username);
								map.put("mobile", mobile);
								mArray_news.add(map);
							}
							
							// Until the first onLoadMore or onRefresh the list has no adapter, so
							// the first page attaches it; later pages only notify the adapter.
							if (loadmoreFlg_news) {
								listAdapterNews.mArray = mArray_news;
								listAdapterNews.notifyDataSetChanged();
							} else {
								noticeListViewNews.setAdapter(listAdapterNews);
								listAdapterNews.mArray = mArray_news;
								listAdapterNews.notifyDataSetChanged();
							}
						}
						// Example: on page 3 of 3 the list is marked full and pull-to-load is
						// turned off; a total_pages of 0 does the same on page 1.
						if (pageno_new >= total_pages_new) {
							listfull_news = true;
							noticeListViewNews.setPullLoadEnable(false);
						}
					} else {
						pageno_new--;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            super.handleMessage(msg);
        }
    };
    
    private String URL_GETNEWSLIST_SYSTEM = ConstUtils.BASEURL2+"usernotice/list";
    /**
     * Follows the same flow as handler_news for the system list, with fewer fields per row.
     */
    private Handler handler_system = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(pdsh!=null){
				pdsh.hideCustomProgressDialog();
			}
        	loadingmore_system = false;
            if (msg.obj==null) {
                Toast.makeText(MynoticeListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                // The page number steps back so the failed page is asked for again.
                pageno_system--;
            }else {
            	try {
					int result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) {
						JSONObject data = ((JSONObject) msg.obj).getJSONObject("data");
						total_num_system = data.getInt("total_count");
						total_pages_system = data.getInt("total_pages");
						JSONArray mJSONArray = data.optJSONArray("list");
						if(mJSONArray!=null){
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								String id = jsonItem.optString("id","");
								if(id.isEmpty() || id.equals("null")){
									continue;
								}
								String touid= jsonItem.optString("touid","");
								if(touid.equals("null")){
									touid = "";
								}
								String title= jsonItem.optString("title","");
								if(title.equals("null")){
									title = "";
								}
								String content= jsonItem.optString("content","");
								if(content.equals("null")){
									content = "";
								}
								String url= jsonItem.optString("url","");
								if(url.equals("null")){
									url = "";
								}
								String readstatus= jsonItem.optString("readstatus","");
								if(readstatus.equals("null")){
									readstatus = "";
								}
								String createddate= jsonItem.optString("createddate","");
								if(createddate.equals("null")){
									createddate = "";
								}
								String type= jsonItem.optString("type","");
								if(type.equals("null")){
									type = "";
								}
								
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", id);
								map.put("touid", touid);
								map.put("title", title);
								map.put("content", content);
								map.put("url", url);
								map.put("readstatus", readstatus);
								map.put("createddate", createddate);
								map.put("type", type);
								mArray_system.add(map);
							}
							
							// Same rule as the news list: attach the adapter on the first page,
							// otherwise only notify.
							if (loadmoreFlg_system) {
								listAdapterSystem.mArray = mArray_system;
								listAdapterSystem.notifyDataSetChanged();
							} else {
								noticeListViewSystem.setAdapter(listAdapterSystem);
								listAdapterSystem.mArray = mArray_system;
								listAdapterSystem.notifyDataSetChanged();
							}
						}
						if (pageno_system >= total_pages_system) {
							listfull_system = true;
							noticeListViewSystem.setPullLoadEnable(false);
						}
					} else {
						pageno_system--;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            super.handleMessage(msg);
        }
    };

	
	protected int result_news;
	/**
	 * loadmoreFlg marks that a list has been through onLoadMore or onRefresh, loadingmore blocks
	 * the scroll listener while a request is out, and listfull ends paging after the last page.
	 */
	boolean loadmoreFlg_news = false;
	boolean loadingmore_news = false;
	boolean listfull_news = false;
	protected int result_system;
	boolean loadmoreFlg_system = false;
	boolean loadingmore_system = false;
	boolean listfull_system = false;
	@Override
	public void onRefresh(int id) {
		// Only the visible tab is reset; the other keeps its rows and page state.
		if(status==2){
			loadmoreFlg_news = true;
			start_pos_news = 0;
			list_num_news = 15;
			mArray_news.clear();
			// 首页失败时还没挂上适配器；挂上后列表重新布局，滚动监听加载第一页
			noticeListViewNews.setAdapter(listAdapterNews);
			listfull_news = false;
			loadingmore_news = false;
			// With the page number and total both 0, the guard in onLoadMore passes only through
			// isRefresh_new, and the next call asks for page 1.
			pageno_new = 0;
			total_pages_new = 0;
			isRefresh_new = true;
		}else{
			loadmoreFlg_system = true;
			start_pos_system = 0;
			list_num_system = 15;
			mArray_system.clear();
			noticeListViewSystem.setAdapter(listAdapterSystem);
			listfull_system = false;
			loadingmore_system = false;
			pageno_system = 0;
			total_pages_system = 0;
			isRefresh_system = true;
		}
		if(pdsh==null){
			pdsh = new ProgressDialogShowOrHide();
		}
		// The dialog stays up until the next reply reaches a handler.
		pdsh.showCustomProgrssDialog("", context);
	}

	@Override
	public void onLoadMore(int id) {
		if(status==2){
			// Example: after page 2 of 5, 2 < 5 lets page 3 be fetched; at 5 of 5 nothing is sent
			// unless a refresh has set isRefresh_new.
			if (pageno_new < total_pages_new || isRefresh_new) {
				if(isRefresh_new){
					isRefresh_new = false;
				}
				
				loadmoreFlg_news = true;
				loadingmore_news = true;
				// Raised before sending; handler_news lowers it again on a failed or rejected
				// reply.
				pageno_new++;
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("pageno", ""+pageno_new));
				params.add(new BasicNameValuePair("pagesize", ""+pagesize_new));
				String url_new = URL_GETNEWSLIST_NEW+"/user_id/"+uid+"/type/"+2;
				new Thread(new ConnectPHPToGetJSONGet(url_new, handler_news, params)).start();
			} 
		}else{
			if (pageno_system < total_pages_system || isRefresh_system) {
				if(isRefresh_system){
					isRefresh_system = false;
				}
				loadmoreFlg_system = true;
				loadingmore_system = true;
				// Same paging steps as the news branch, applied to the system list.
				pageno_system++;
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("pageno", ""+pageno_system));
				params.add(new BasicNameValuePair("pagesize", ""+pagesize_system));
				String url_system = URL_GETNEWSLIST_SYSTEM+"/user_id/"+uid+"/type/"+1;
				new Thread(new ConnectPHPToGetJSONGet(url_system, handler_system, params)).start();
			} 
		}
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back_select:
			finish();
			break;
		case R.id.title_left_btn:
			// The news button acts only while the system tab is shown (status 1), and the system
			// button only while news is shown (status 2), so tapping the active tab does nothing.
			if(status==1){
				setStatus();
			}
			break;
		case R.id.title_right_btn:
			if(status==2){
				setStatus();
			}
			break;
		case R.id.btn_title_setting_select:
			Intent intent = new Intent(context,NotificationSettingActivity.class);
			startActivity(intent);
		default:
			break;
		}
	}
	
	
	/**
	 * Toggles between the tabs: from status 1 it shows news and sets 2, from status 2 it shows
	 * system and sets 1; the selected button gets the highlight text colour and the other gets
	 * white.
	 */
	private void setStatus() {
		if(status==1){
			newsBtn.setBackgroundResource(R.drawable.btn_left_select);
			newsBtn.setTextColor(0xFFFF006C);
			systemBtn.setBackgroundResource(R.drawable.btn_right_unselect);
			systemBtn.setTextColor(Color.WHITE);
			noticeListViewSystem.setVisibility(View.GONE);
			noticeListViewNews.setVisibility(View.VISIBLE);
			status = 2;
		}else if(status==2){
			newsBtn.setBackgroundResource(R.drawable.btn_left_unselect);
			newsBtn.setTextColor(Color.WHITE);
			systemBtn.setBackgroundResource(R.drawable.btn_right_select);
			systemBtn.setTextColor(0xFFFF006C);
			noticeListViewNews.setVisibility(View.GONE);
			noticeListViewSystem.setVisibility(View.VISIBLE);
			status = 1;
		}
		
	}

}
