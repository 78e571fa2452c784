/*
 * Shows the current user's withdrawal records as a paged list. onCreate reads the user id from the
 * "userInfo" preferences and requests page 1 on a worker thread. Later pages are requested by
 * onLoadMore, which XListView calls and which the scroll listener calls near the bottom. onRefresh
 * resets paging to page 0 and re-attaches the adapter. Every response reaches recordHandler, which
 * appends string maps to mArrayNew and updates pageno, total_pages, loadingmore and listfull;
 * those values decide whether another request is sent.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.adapter.WatchCashRecordListAdapter;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Withdrawal history screen. Page 1 is fetched in onCreate, later pages come from onLoadMore, and
 * every response is handled by recordHandler on the main thread.
 */
public class CashPostalRecordActivity extends Activity implements XListView.IXListViewListener {

	/**
	 * start_pos counts every raw item received since the last refresh, including items skipped for
	 * a missing id or user_id; list_num is only ever set to 15.
	 */
	private int uid, start_pos, list_num;
	protected int result, total_num;
	private SharedPreferences shared;
	private ProgressDialogShowOrHide pdsh;
	public ArrayList<HashMap<String, String>> mArrayNew;
	private XListView recordListView;
	private int midwindows_height;
	private EditText searchEdit;
	private Button searchBtn;
	private WatchCashRecordListAdapter listAdapter;
	private String keyword;
	private ImageView backImg;
	private TextView tvTitle;
	private Context context;
	/**
	 * pageno is the last page requested: 1 for the request in onCreate, raised before each later
	 * request and lowered again when the result is non-zero or the JSON cannot be read, so that
	 * page is asked for next time.
	 */
	private int pageno = 1; 
	private int pagesize = 15; 
	private String mUserId;
	/**
	 * Stays 0 until a response carries total_pages; onLoadMore and recordHandler compare it with
	 * pageno to decide whether more pages exist.
	 */
	private int total_pages = 0;
	/**
	 * Set by onRefresh so the next onLoadMore goes ahead even though pageno and total_pages are
	 * both 0 after the reset; onLoadMore clears it again.
	 */
	private boolean isRefresh=false;
	
	/**
	 * The user id is appended to this path for each request; paging travels in the pageno and
	 * pagesize parameters.
	 */
	private String URL_GETCASHINFO = ConstUtils.BASEURL2+ "withdrawal/list/user_id/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_watch_cash_record);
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
		// Falls back to 0 when no id is saved, and the request path then ends in 0.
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
		tvTitle.setText("提现记录");

		recordListView = (XListView) this.findViewById(R.id.listview_cash_record_watch);
		recordListView.setPullLoadEnable(true);
		recordListView.setPullRefreshEnable(true);
		// 设置更新时间
		recordListView.setRefreshTime();
		// 设置监听器
		recordListView.setXListViewListener(this, 1);

		// The adapter is only built here; recordHandler attaches it when page 1 arrives, or
		// onRefresh attaches it.
		listAdapter = new WatchCashRecordListAdapter(this, mArrayNew);
		

		recordListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// With firstVisibleItem 10, visibleItemCount 8 and totalItemCount 25, 10 + 8 + 7 =
				// 25 reaches the total, so a load starts about seven rows before the end.
				if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount) {// 接近列表底部时，则执行操作
					if (loadingmore == false) {// 如果没在加载，则判断是否到底
						Log.v("devuser", "Start to Autoloadmore ");
						// An all-zero callback means no rows are laid out yet, so no load is
						// started for it.
						if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
							return;
						// listfull blocks auto-loading after the last page or a failed connection.
						if (!listfull)
							onLoadMore(0);
					}
				}
			}
		});

		int windows_height = getDisplayMetricsHeight();
		// The long screen side minus 60 and 93, for example 1920 - 60 - 93 = 1767; setListPosition
		// compares the list height against it.
		midwindows_height = windows_height - 60 - 93;

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pageno", "" + pageno));
		params.add(new BasicNameValuePair("pagesize", "" + pagesize));

		// recordHandler treats a null msg.obj from this request as a failed connection.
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
		isRefresh=true;
		// pageno 0 means the next onLoadMore, let through by isRefresh, asks for page 1 again.
		pageno = 0;
		total_pages = 0;
		// The handler only appends, so old rows must be dropped before the reload.
		mArrayNew.clear();
		// 首页失败时还没挂上适配器；挂上后列表重新布局，滚动监听加载第一页
		recordListView.setAdapter(listAdapter);
		if (pdsh == null)
			pdsh = new ProgressDialogShowOrHide();

		pdsh.showCustomProgrssDialog("", context);

	}

	@Override
	public void onLoadMore(int id) {

		// With total_pages 3 and pageno 3 no request is sent and pull-to-load is turned off.
		if(pageno>=total_pages&&!isRefresh){
			recordListView.setPullLoadEnable(false);
		}else{
			if(isRefresh){
				isRefresh=false;
			}
			// loadingmore stays true until recordHandler runs, which keeps the scroll listener
			// from sending the same page twice.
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

	// 处理提现记录列表数据
	private Handler recordHandler = new Handler() {
		public void handleMessage(Message msg) 
		{
	
			if (pdsh != null)
				pdsh.hideCustomProgressDialog();
			recordListView.stopRefresh();
			// Cleared before parsing so that a failed or bad response does not block later loads.
			loadingmore = false;
			
			if (msg.obj == null) {
	             recordListView.setPullLoadEnable(false);			
				// 网络失败后不再自动加载后面的页，下拉刷新从第一页重新加载
				listfull = true;
			} else {
				try {
					// getInt throws when result is missing, which reaches the catch and undoes the
					// page step.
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
										// Items without an id or user_id are not shown.
										if (!id.isEmpty()) {
											String user_id = jsonItem.optString("user_id", "");
											if (!user_id.isEmpty()) {
												String coin = jsonItem.optString("coin", "");
												// optString returns the text "null" for a JSON null,
												// so each field maps it back to an empty string, or
												// to "0" for status.
												if (coin.equals("null"))
													coin = "";
												String money = jsonItem.optString("money", "");
												if (money.equals("null"))
													money = "";
												
												String status = jsonItem.optString("status", "0");
												if (status.equals("null"))
													status = "0";
												
												String created_on = jsonItem.optString("created_on", "");
												if (created_on.equals("null"))
													created_on = "";
												String weixin = jsonItem.optString("weixin", "");
												if (weixin.equals("null"))
													weixin = "";
												String alipay = jsonItem.optString("alipay", "");
												if (alipay.equals("null"))
													alipay = "";
												String alipay_name = jsonItem.optString("alipay_name", "");
												if (alipay_name.equals("null"))
													alipay_name = "";
												String alipay_mobile = jsonItem.optString("alipay_mobile", "");
												if (alipay_mobile.equals("null"))
													alipay_mobile = "";
												

												HashMap<String, String> map = new HashMap<String, String>();
												map.put("id", id);
												map.put("user_id", user_id);
												map.put("coin", coin);
												map.put("money", money);
												map.put("status", status);
											
												map.put("created_on", created_on);
												
												map.put("weixin", weixin);
												
												map.put("alipay", alipay);
												
												map.put("alipay_name", alipay_name);
												
												map.put("alipay_mobile", alipay_mobile);
												
											
												mArrayNew.add(map);

											}
										}
									}
								}
								start_pos = start_pos + mJSONArray.length();
							}

							// loadmoreFlg is still false for the page requested in onCreate, so
							// that first response attaches the adapter; every later one only tells
							// it the rows changed.
							if (loadmoreFlg) {
								listAdapter.mArray = mArrayNew;
								listAdapter.notifyDataSetChanged();
							}else{
								recordListView.setAdapter(listAdapter);
							}
							
							// With total_pages 2, the response to page 2 marks the list full and
							// turns pull-to-load off, so neither scrolling nor pulling sends
							// another request.
							if(pageno>=total_pages){
								listfull=true;
								recordListView.setPullLoadEnable(false);
							}
						}

					} else {
						// 请求失败，页码退回，下次重新请求这一页
						pageno--;
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response is handled like a server error, and the same page is
					// requested next time.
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
		// The longer side whatever the orientation: 1080 by 1920 gives 1920.
		return Math.max(width, height);
	}

	// 根据ListView高度决定是否允许上拉加载

	private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist) {

		// Pull-to-load is switched on only when the measured list height exceeds midwindows_height
		// from onCreate.
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);

		// 设置显示ListView初始位置

		xListView.setSelection(0);
		if (midwindows_height < ListViewH)
			xListView.setPullLoadEnable(true);
		else
			xListView.setPullLoadEnable(false);

	}

}
