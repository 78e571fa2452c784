/*
 * Searches a group's news by keyword and pages through the results, opening each item either in a
 * news-detail screen or as a web page. A search from the keyboard or the button resets paging and
 * posts the first request. Each reply arrives in kHandler, which appends rows to kArray and
 * attaches or refreshes the adapter. Later pages come from the list's load-more callback, or
 * automatically from the scroll listener as the end nears. Three flags coordinate this:
 * loadingmore blocks duplicate requests while one is pending, listfull stops paging once every
 * result is held, and loadmoreFlg chooses between refreshing the adapter and attaching it.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.ConferInfosListAdapter2;
import com.evdevan.network.ConnectPHPToGetJSON;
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

public class SearchActivity extends Activity implements XListView.IXListViewListener {
	private XListView infoSearchListView;
	/**
	 * Offset sent as start_pos; each reply advances it by its item count, for example 0, then 15,
	 * then 30.
	 */
	public int start_pos;
	private ImageView backImg;
	private TextView tvTitle;
	private Context context;
	public ArrayList<HashMap<String, String>> kArray;
	private ConferInfosListAdapter2 listAdapter;

	private String group_id;
	private String conferTypeStr;

	private int midwindows_height;
	private ProgressDialogShowOrHide pdsh;
	private EditText search;
	private Button btnSearch;
	private String keywords;

	/**
	 * Page size sent with each request; both a new search and a refresh set it to 15.
	 */
	public int list_num;
	private String URL_GETKEYNEWS = ConstUtils.BASEURL + "confer_searchnews.php";

	protected int kResult;

	protected int k_total_num;

	/**
	 * Read from the userInfo preferences with default 0, then folded to 1 or 2 before it is sent.
	 */
	private int ownertype;
	private SharedPreferences shared;

	private Handler kHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null)
				pdsh.hideCustomProgressDialog();

			// Cleared on every reply, failures included, so the scroll listener may ask again.
			loadingmore = false;
			if (msg.obj == null) { // 网络不给力，直接返回数据空
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					// total_num is the full match count for the keywords, while list holds only
					// the current page.
					k_total_num = ((JSONObject) msg.obj).getInt("total_num");
					// A zero total shows the emptied kArray and a toast; listfull stays false.
					if (k_total_num == 0) {
						listAdapter.notifyDataSetChanged(); // the earlier rows are gone
						Toast.makeText(context, "没有数据", Toast.LENGTH_LONG).show();
					} else {
						JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
						kResult = ((JSONObject) msg.obj).getInt("result");
						if (kResult == 0) {
							// Each item must carry id, listitem_pic_name, title, createdate, url
							// and realflg; a missing key throws JSONException and the rest of that
							// page is skipped.
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								int id = jsonItem.getInt("id");
								String listitem_pic_name = jsonItem.getString("listitem_pic_name");
								String title = jsonItem.getString("title");
								String createdate = jsonItem.getString("createdate");
								String url = jsonItem.getString("url");
								int realflg = jsonItem.getInt("realflg");
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", "" + id);
								map.put("listitem_pic_name", listitem_pic_name);
								map.put("title", title);
								map.put("createdate", createdate);
								map.put("url", url);
								map.put("realflg", "" + realflg);
								kArray.add(map);
							}
							start_pos = start_pos + mJSONArray.length();
							if (loadmoreFlg) {// 用于加载更多
								listAdapter.mArray = kArray;
								listAdapter.notifyDataSetChanged();
							} else {
								infoSearchListView.setAdapter(listAdapter);
							}

							// Example: a total of 40 with pages of 15 fills at 15, then 30, then
							// 40, and paging stops there.
							if (kArray.size() == k_total_num) {
								listfull = true;
								infoSearchListView.setPullLoadEnable(false);// 隐藏"载入更多".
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
		setContentView(R.layout.activity_search);
		context = this;

		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		ownertype = shared.getInt("ownertype", 0);

		Intent intent = getIntent();
		conferTypeStr = intent.getStringExtra("conferTypeStr");
		group_id = intent.getStringExtra("groupid");
		kArray = new ArrayList<HashMap<String, String>>();

		backImg = (ImageView) findViewById(R.id.btn_title_back);// 返回
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(conferTypeStr + "搜索");

		search = (EditText) findViewById(R.id.et_info_search);// 搜索词
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) search.getContext().getSystemService(INPUT_METHOD_SERVICE);
					// The keyboard is hidden before the search starts; returning false leaves the
					// editor's own handling of the action in place.
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					keywords = search.getText().toString();
					// An empty box only shows a toast; no request is made.
					if ("".equals(keywords)) {
						Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
					} else {
						// 查询获取一页数据
						searchInfobyKeyword();
					}
				}
				return false;
			}
		});
		
		btnSearch = (Button) findViewById(R.id.btn_search);// 搜索按钮
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				keywords = search.getText().toString();
				if ("".equals(keywords)) {
					Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
				} else {
					// 查询获取一页数据
					searchInfobyKeyword();
				}
			}
		});

		infoSearchListView = (XListView) findViewById(R.id.listview_info_search);
		infoSearchListView.setPullLoadEnable(true);// 开启"载入更多".
		infoSearchListView.setRefreshTime();
		infoSearchListView.setXListViewListener(this, 1);
		listAdapter = new ConferInfosListAdapter2(context, kArray, 2);

		infoSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				int i = position - 1;// 减去XListView的headerView
				if (kArray.get(i).get("url").equals("")) {// 无url时打开新闻详情

					Intent intent = new Intent(context, NewsDetailsCallActivity.class);
					intent.putExtra("id", kArray.get(i).get("id"));
					intent.putExtra("groupid", "" + group_id);
					startActivity(intent);

				} else {// 有url时用网页打开
					Intent intent = new Intent(context, WebViewActivity.class);

					intent.putExtra("url", kArray.get(i).get("url"));
					intent.putExtra("titleStr", kArray.get(i).get("title"));
					startActivity(intent);
				}
			}
		});

		infoSearchListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Worked case: firstVisibleItem 10, visibleItemCount 8 and totalItemCount 25 give
				// 10 + 8 + 7 = 25 ≥ 25, so a page is requested once the view is within seven rows
				// of the end.
				if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount) {
					if (!loadingmore) {
						Log.v("devtag", "Start to Autoloadmore ");
						// All three counts at zero means the list has no rows laid out yet, so
						// nothing is loaded.
						if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0) {
							Log.v("devtag", "loadmore false ");

						} else if (listfull) {
							Log.v("devtag", "loadmore false ");
						} else {

							onLoadMore(0);
						}
					}
				}
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After returning to this screen, the next reply attaches the adapter instead of only
		// notifying it.
		loadmoreFlg = false;
		int windows_height = getDisplayMetricsHeight();
		// Example: 1280 - 100 - 93 = 1087 on a 720×1280 screen.
		midwindows_height = windows_height - 100 - 93;
	}

	private void searchInfobyKeyword() {
		start_pos = 0;
		list_num = 15;
		kArray.clear();
		listAdapter.notifyDataSetChanged(); // 旧的结果马上从列表去掉
		// A new search pages again; its first page is on the way, so scrolling does not ask twice.
		listfull = false;
		loadingmore = true;
		loadmoreFlg = false; // 回复时挂上适配器：搜索前下拉过，列表还没有适配器
		infoSearchListView.setPullLoadEnable(true);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// ownertype 1 and 5 are sent as 1, and 2 to 4 as 2; any other value, such as the default
		// 0, is sent unchanged.
		int tempOwnerType = ownertype;
		if (ownertype == 1 || ownertype == 5) {
			tempOwnerType = 1;
		} else if (ownertype == 2 || ownertype == 3 || ownertype == 4) {
			tempOwnerType = 2;
		}
		params.add(new BasicNameValuePair("ownertype", "" + tempOwnerType));

		params.add(new BasicNameValuePair("keywords", keywords));
		params.add(new BasicNameValuePair("group_id", group_id));
		params.add(new BasicNameValuePair("start_pos", "" + start_pos));
		params.add(new BasicNameValuePair("list_num", "" + list_num));
		new Thread(new ConnectPHPToGetJSON(URL_GETKEYNEWS, kHandler, params)).start();
		// A dialog is created for each request, and kHandler hides it when the reply arrives.
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);

	}

	@Override
	public void onRefresh(int id) {
		// 重置分页，显示进度框，请求第一页；还没搜索或没有结果时onLoadMore收起进度框
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		start_pos = 0;
		list_num = 15;
		// kArray is emptied before onLoadMore, so the refetched first page replaces the old rows
		// rather than being appended to them.
		kArray.clear();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
		onLoadMore(0);


	}

	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	@Override
	public void onLoadMore(int id) {
		// k_total_num is kept from the last reply, so after a refresh the same keywords are
		// requested again from offset 0.
		if (start_pos < k_total_num) {
			loadmoreFlg = true;
			loadingmore = true;

			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			int tempOwnerType = ownertype;
			if (ownertype == 1 || ownertype == 5) {
				tempOwnerType = 1;
			} else if (ownertype == 2 || ownertype == 3 || ownertype == 4) {
				tempOwnerType = 2;
			}
			params.add(new BasicNameValuePair("ownertype", "" + tempOwnerType));

			params.add(new BasicNameValuePair("keywords", keywords));
			params.add(new BasicNameValuePair("group_id", group_id));
			params.add(new BasicNameValuePair("start_pos", "" + start_pos));
			params.add(new BasicNameValuePair("list_num", "" + list_num));
			new Thread(new ConnectPHPToGetJSON(URL_GETKEYNEWS, kHandler, params)).start();
		} else {
			infoSearchListView.setPullLoadEnable(false);// 隐藏"载入更多".
			if (pdsh != null)
				pdsh.hideCustomProgressDialog();
		}
	}

	/* 取屏幕宽高中较大的一边 */
	@SuppressWarnings("deprecation")
	private int getDisplayMetricsHeight() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// Taking the larger side keeps the result independent of orientation.
		return Math.max(width, height);
	}

	/* 根据listview的高度决定是否开启"载入更多" */
	private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist) {
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		// Scrolls to the top, then enables load-more only when the measured list height exceeds
		// midwindows_height.
		xListView.setSelection(0);
		if (midwindows_height < ListViewH) {
			xListView.setPullLoadEnable(true);// 开启"载入更多".
		} else {
			xListView.setPullLoadEnable(false);// 隐藏"载入更多".
		}
	}

}
