/*
 * Lets the user pick a category tag for a group and hands the choice back to the launching
 * activity as a result. onCreate reads the group and the current tag from the intent. When the
 * shared list in ListDataUtils is empty, it fetches the tags on a background thread, and the JSON
 * reply reaches cHandler on the main thread. cHandler prepends a 全部 entry with id 0, appends the
 * server tags to that shared list, and attaches or refreshes the adapter. Because the list lives
 * in ListDataUtils, a later launch that finds it filled shows it at once without a request.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.ScreeningListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreeningPublishActivity extends Activity implements XListView.IXListViewListener {
	private XListView infoScreeningListView;
	/**
	 * Counts the server tags received so far, not including the prepended 全部 row; onLoadMore
	 * compares it with c_total_num to decide whether anything is left to fetch.
	 */
	public int start_pos;
	private ImageView backImg;
	private TextView tvTitle;
	private ImageView iv_people;
	private Context context;
	/**
	 * Holds the same list object as ListDataUtils.ScreeningPublishActivity_mArray (assigned in
	 * onCreate), so clearing or filling it here changes what the next launch sees.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private ScreeningListAdapter listAdapter;

	private int midwindows_height;
	private String conferTypeStr;
	private String groupid;
	private int tag_id;
	private ProgressDialogShowOrHide pdsh;
	private String URL_GETCONFERTAG = ConstUtils.BASEURL + "confer_tag.php";
	/**
	 * Tag count reported by the server; it stays 0 when the rows came from the shared list, which
	 * makes onLoadMore switch load-more off.
	 */
	protected int c_total_num;
	protected int cResult;
	
	private Handler cHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdsh.hideCustomProgressDialog();
			if (msg.obj == null) { // 网络不给力，直接返回数据空
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				// A null shared list means the ListDataUtils state is gone, so the screen clears
				// every cached list and restarts from WelcomeActivity instead of parsing the
				// reply.
				if (ListDataUtils.ScreeningPublishActivity_mArray == null) {
					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);

					finish();
				} else {
					try {
						c_total_num = ((JSONObject) msg.obj).getInt("total_num");
						if (c_total_num == 0) {
						} else {
							if (mArray.size() == c_total_num) {
								infoScreeningListView.setPullLoadEnable(false);// 隐藏"载入更多".
							}
							JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
							cResult = ((JSONObject) msg.obj).getInt("result");
							if (cResult == 0) {
								// The 全部 row with id 0 goes in before the server tags, so a
								// complete list holds c_total_num + 1 entries.
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", "0");
								map.put("tagname", "全部");
								mArray.add(map);
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray.getJSONObject(i);
									int id = jsonItem.getInt("id");
									String tagname = jsonItem.getString("tagname");
									HashMap<String, String> map1 = new HashMap<String, String>();
									map1.put("id", "" + id);
									map1.put("tagname", tagname);
									mArray.add(map1);
								}
								start_pos = start_pos + mJSONArray.length();
								// After a refresh or load-more the adapter already wraps mArray,
								// so only a data change is signalled; on the first load the
								// adapter is attached here.
								if (loadmoreFlg) {// 用于加载更多
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								} else {
									infoScreeningListView.setAdapter(listAdapter);
								}
								// Worked case: total_num 5 gives 1 + 5 = 6 rows, so load-more is
								// switched off once every tag is shown.
								if (mArray.size() == c_total_num + 1) {
									infoScreeningListView.setPullLoadEnable(false);// 隐藏"载入更多".
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screening);
		context = this;
		Intent intent = getIntent();
		conferTypeStr = intent.getStringExtra("conferTypeStr");
		groupid = intent.getStringExtra("groupid");
		// tag_id arrives as a string extra and must parse as an int; the adapter uses it as the
		// selected item.
		tag_id = Integer.parseInt(intent.getStringExtra("tag_id"));

		backImg = (ImageView) findViewById(R.id.btn_title_back);// 返回
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		iv_people = (ImageView) findViewById(R.id.iv_people);
		iv_people.setVisibility(View.VISIBLE);
		iv_people.setImageResource(R.drawable.icon_search);

		iv_people.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("conferTypeStr", conferTypeStr);
				intent.putExtra("groupid", groupid);
				startActivity(intent);
				finish();
			}
		});

		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(conferTypeStr + "分类");

		int windows_height = getDisplayMetricsHeight();
		// Example: on a 720×1280 screen the larger side is 1280, which gives 1280 - 60 - 93 =
		// 1127.
		midwindows_height = windows_height - 60 - 93;

		mArray = ListDataUtils.ScreeningPublishActivity_mArray;
		infoScreeningListView = (XListView) findViewById(R.id.listview_info_screening);
		infoScreeningListView.setPullLoadEnable(true);// 开启"载入更多".
		infoScreeningListView.setRefreshTime();// 设置刷新时间
		// 设置监听器
		infoScreeningListView.setXListViewListener(this, 1);
		listAdapter = new ScreeningListAdapter(context, mArray);

		infoScreeningListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Row positions run one ahead of mArray indexes, so position 1 maps to index 0,
				// the 全部 entry with id 0.
				int i = position - 1;
				Intent intent = new Intent();
				intent.putExtra("tag_id", mArray.get(i).get("id"));
				intent.putExtra("tagname", mArray.get(i).get("tagname"));
				// The caller receives the chosen tag's id and name as string extras under
				// RESULT_OK.
				setResult(RESULT_OK, intent);

				finish();
			}
		});
		listAdapter.setSelectItem(tag_id);
		// An empty shared list triggers a fetch behind a progress dialog; otherwise the cached
		// rows are shown and start_pos resumes from their count.
		if (mArray.size() == 0) {
			start_pos = 0;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("groupid", groupid));
			new Thread(new ConnectPHPToGetJSON(URL_GETCONFERTAG, cHandler, params)).start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		} else {
			start_pos = mArray.size();
			infoScreeningListView.setAdapter(listAdapter);
		}
	}

	@Override
	public void onRefresh(int id) {
		loadmoreFlg = true;
		// The shared list is emptied before refetching, so the reply's new 全部 row and tags replace
		// the old rows instead of being appended; loadmoreFlg makes the reply update the existing
		// adapter.
		mArray.clear();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("groupid", groupid));
			new Thread(new ConnectPHPToGetJSON(URL_GETCONFERTAG, cHandler, params)).start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
	}

	boolean loadmoreFlg = false;

	@Override
	public void onLoadMore(int id) {
		// Fetches only while fewer tags are held than the server total; the request carries only
		// groupid.
		if (start_pos < c_total_num) {
			loadmoreFlg = true;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("groupid", groupid));
			new Thread(new ConnectPHPToGetJSON(URL_GETCONFERTAG, cHandler, params)).start();
		} else {
			infoScreeningListView.setPullLoadEnable(false);// 隐藏"载入更多".
		}
	}

	/* 取屏幕宽高中较大的一边 */
	@SuppressWarnings("deprecation")
	private int getDisplayMetricsHeight() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// Taking the larger side gives the same result in portrait and landscape.
		return Math.max(width, height);
	}

	/* 根据listview的高度决定是否开启"载入更多" */
	private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist) {
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		// Scrolls to the top first, then enables load-more only when the measured list height
		// exceeds midwindows_height.
		xListView.setSelection(0);
		if (midwindows_height < ListViewH) {
			xListView.setPullLoadEnable(true);// 开启"载入更多".
		} else {
			xListView.setPullLoadEnable(false);// 隐藏"载入更多".
		}
	}
}
