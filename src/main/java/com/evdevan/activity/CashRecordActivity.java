/*
 * Shows the current user's account records as a paged list, with a month header row before each
 * new month. onCreate requests page 1 on a worker thread for the user id stored in the "userInfo"
 * preferences. onLoadMore requests later pages when XListView or the near-bottom scroll listener
 * asks. onRefresh resets paging to page 0, clears the rows and re-attaches the adapter.
 * recordHandler turns each response into string maps in mArrayNew and inserts a header map
 * whenever an item's month differs from lastMonth. It also updates pageno, total_pages,
 * loadingmore and listfull, which gate further loads.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.CashRecordListAdapter;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashRecordActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * start_pos counts every raw item received since the last refresh, skipped ones included;
	 * list_num is only ever set to 15.
	 */
	private int uid, start_pos, list_num;
	protected int result, total_num;
	private SharedPreferences shared;
	private ProgressDialogShowOrHide pdsh;
	public ArrayList<HashMap<String, String>> mArray;
	public ArrayList<HashMap<String, String>> mArrayNew;
	private XListView recordListView;
	private int midwindows_height;
	private CashRecordListAdapter listAdapter;
	private String keyword;
	private ImageView backImg;
	private TextView tvTitle;
	private Context context;
	/**
	 * Last page requested: 1 for onCreate, raised before each later request and lowered on any
	 * failed response, a null one included, so that page is asked for again.
	 */
	private int pageno = 1; 
	private int pagesize = 15; 
	private String mUserId;
	private int total_pages = 0;
	/**
	 * Lets the first onLoadMore after a refresh through although pageno and total_pages are both
	 * 0.
	 */
	private boolean isRefresh=false;
	/**
	 * Month of the last row appended, kept across pages so a page that continues the same month
	 * gets no second header; onRefresh empties it so the first row again gets one.
	 */
	private String lastMonth="";
	
	/**
	 * The user id is appended to this path; paging goes in the pageno and pagesize parameters.
	 */
	private String URL_GETCASHINFO = ConstUtils.BASEURL2 + "account/list/user_id/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cash_record);
		context = this;
		Intent intent = this.getIntent();
		if (intent.hasExtra("keyword")) {
			keyword = intent.getStringExtra("keyword");
		} else {
			keyword = "";
		}
		if (keyword == null)
			keyword = "";

		shared = this.getSharedPreferences("userInfo", 0);
		uid = shared.getInt("id", 0);

		list_num = 15;
		mArrayNew = new ArrayList<HashMap<String, String>>();
		mArrayNew.clear();

		backImg = (ImageView) this.findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				finish();
			}
		});

		tvTitle = (TextView) this.findViewById(R.id.titleTv);
		tvTitle.setText("账单记录");

		recordListView = (XListView) this.findViewById(R.id.listview_cash_record);
		recordListView.setPullLoadEnable(true);
		// 设置更新时间
		recordListView.setRefreshTime();
		// 设置监听器
		recordListView.setXListViewListener(this, 1);

		// Built here but attached only by recordHandler on the first page or by onRefresh.
		listAdapter = new CashRecordListAdapter(this, mArrayNew);

		recordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// With firstVisibleItem 0, visibleItemCount 9 and totalItemCount 15, 0 + 9 + 7 =
				// 16 is at least 15, so a load starts.
				if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount) {// 接近列表底部时，则执行操作

					if (loadingmore == false) {// 如果没在加载，则判断是否到底
						Log.v("devuser", "Start to Autoloadmore ");

						// All-zero values mean nothing is laid out yet, so no load is started.
						if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
							return;
						if (!listfull)
							onLoadMore(0);
					}
				}
			}
		});

		int windows_height = getDisplayMetricsHeight();
		// Long screen side minus 60 and 93, e.g. 1920 gives 1767; setListPosition uses it.
		midwindows_height = windows_height - 60 - 93;

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pageno", "" + pageno));
		params.add(new BasicNameValuePair("pagesize", "" + pagesize));

		// A null msg.obj from this request is treated by recordHandler as a failed connection.
		Thread mThread = new Thread(new ConnectPHPToGetJSONGet(URL_GETCASHINFO + uid, recordHandler, params));
		mThread.start();

	}

	@Override
	public void onRefresh(int id) {

		loadmoreFlg = true;

		listfull = false;
		loadingmore = false;
		start_pos = 0;

		list_num = 15;
		mArrayNew.clear();
		// With pageno 0 and isRefresh set, the next onLoadMore requests page 1.
		pageno = 0;
		total_pages = 0;
		isRefresh=true;
		lastMonth="";
		// 首页失败时还没挂上适配器；挂上后列表重新布局，滚动监听加载第一页
		recordListView.setAdapter(listAdapter);
		if (pdsh == null)
			pdsh = new ProgressDialogShowOrHide();

		pdsh.showCustomProgrssDialog("", context);
	}

	@Override
	public void onLoadMore(int id) {

		// With total_pages 4 and pageno 4 no request is sent and pull-to-load is turned off.
		if(pageno>=total_pages&&!isRefresh){
			recordListView.setPullLoadEnable(false);
		}else{
			
			if(isRefresh){
				isRefresh=false;
			}
			
			// loadingmore stays true until recordHandler runs, so the scroll listener cannot send
			// the same page twice.
			loadmoreFlg = true;
			loadingmore = true;
			// 加载更多！发送Http请求，
			pageno++;
		
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("pageno", "" + pageno));
			params.add(new BasicNameValuePair("pagesize", "" + pagesize));

			Thread mThread = new Thread(new ConnectPHPToGetJSONGet(URL_GETCASHINFO + uid, recordHandler, params));
			mThread.start();

		}

	}

	// 处理账单记录列表数据，按月份插入分组标题
	private Handler recordHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (pdsh != null)
				pdsh.hideCustomProgressDialog();
			loadingmore=false;
			recordListView.stopRefresh();
		
			if (msg.obj == null) {
				// Only the toast and the page step back happen here; listfull stays false.
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				// 请求失败，页码退回，下次重新请求这一页
				pageno--;
			} else {
				try {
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
										String id = jsonItem.optString("id", "");
										if (!id.isEmpty()) {
											String user_id = jsonItem.optString("user_id", "");
											if (!user_id.isEmpty()) {
												String coin = jsonItem.optString("coin", "");
												// optString returns the text "null" for a JSON null,
												// so each field maps it back to an empty string.
												if (coin.equals("null"))
													coin = "";
												String type = jsonItem.optString("type", "");
												if (type.equals("null"))
													type = "";
												
												String month=jsonItem.optString("month", "");
												if (month.equals("null"))
													month = "";
												
												String created_on = jsonItem.optString("created_on", "");
												if (created_on.equals("null"))
													created_on = "";
												String week = jsonItem.optString("week", "");
												if (week.equals("null"))
													week = "";

												String user_headpic = jsonItem.optString("user_headpic", "");
												if (user_headpic.equals("null"))
													user_headpic = "";
												String target_user_headpic = jsonItem.optString("target_user_headpic", "");
												if (target_user_headpic.equals("null"))
													target_user_headpic = "";
												
												// Starting from lastMonth "" with items in months
												// "5", "5", "4", the rows become header 5月, item,
												// item, header 4月, item.
												if(!lastMonth.equals(month)){
													lastMonth=month;
													String monthText=month+"月";
													
													// Only the created_on of the first item of a month
													// is parsed; an empty or malformed date throws
													// ParseException and the header keeps month+"月".
													SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
													try {
														Date created_date=formatter.parse(created_on);
														Date current_date =new Date();
														
														 // Both dates are compared by their local year and
														 // month fields, so an item from the present month
														 // gets the header 本月.
														 if(created_date.getYear()==current_date.getYear()&&created_date.getMonth()==current_date.getMonth()){
															 monthText="本月"; 
														 }
														
													} catch (ParseException e) {
														e.printStackTrace();
													}
                                                    
													HashMap<String, String> map=new HashMap<String, String>();
													map.put("monthText", monthText);
													// isMonth "1" marks a header map that holds only
													// monthText; item maps carry "0".
													map.put("isMonth", "1");
													mArrayNew.add(map);
												}
												
												HashMap<String, String> map = new HashMap<String, String>();
												map.put("id", id);
												map.put("user_id", user_id);
												map.put("coin", coin);
												map.put("type", type);
												map.put("month", month);
												
												map.put("created_on", created_on);
												map.put("week", week);
												map.put("isMonth", "0");
												map.put("user_headpic", user_headpic);
												map.put("target_user_headpic", target_user_headpic);
												mArrayNew.add(map);

											}
										}
									}
								}
								start_pos = start_pos + mJSONArray.length();
							}

							// On the first page loadmoreFlg is false and the adapter is attached;
							// later pages only notify it.
							if (loadmoreFlg) {
								listAdapter.mArray = mArrayNew;
								listAdapter.notifyDataSetChanged();
							}else{
								recordListView.setAdapter(listAdapter);
							}
							// Once the last page has arrived, scrolling and pulling stop
							// requesting.
							if(pageno>=total_pages){
								listfull=true;
								recordListView.setPullLoadEnable(false);
							}
						}
					} else {
						// A non-zero result steps the page back so the same page is requested
						// again.
						pageno--;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response is handled like a server error.
					pageno--;
				}

			}

			super.handleMessage(msg);

		}
	};

	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	private int getDisplayMetricsHeight() {
		/**
		 * 获取屏幕的宽度
		 */
		int width = getWindowManager().getDefaultDisplay().getWidth();
		/**
		 * 获取屏幕的高度
		 */
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// Returns the longer screen side whatever the orientation.
		return Math.max(width, height);
	}

	// 根据ListView高度决定是否允许上拉加载

	private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist) {

		// Pull-to-load is enabled only when this measured height exceeds midwindows_height.
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);

		// 设置显示ListView初始位置

		xListView.setSelection(0);
		if (midwindows_height < ListViewH)
			xListView.setPullLoadEnable(true);
		else
			xListView.setPullLoadEnable(false);

	}

}
