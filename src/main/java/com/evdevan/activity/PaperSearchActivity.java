/*
 * Runs a keyword search over papers of one type, chosen by the "type_id" extra, and shows the
 * results in a paged XListView. The search button or the keyboard's search action calls
 * searchPaperbyKeyword, which resets paging and starts a background request. kHandler receives the
 * JSON reply on the main thread, appends rows to kArray and advances start_pos. Scrolling near the
 * end, pulling up or pulling down calls onLoadMore, which requests the next page until all
 * total_num rows are loaded. The loadmoreFlg, loadingmore and listfull flags, shared by these
 * methods, decide whether the adapter is attached or notified and whether another page may be
 * requested.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.evdevan.adapter.MypaperListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 按关键字搜索投稿
public class PaperSearchActivity extends Activity implements
		XListView.IXListViewListener {

	private Context context;
	private String typename;
	private String URL_GET_KEY_PAPER = ConstUtils.BASEURL + "searchpaper.php";
	private String type_id;
	private String keyword;
	/**
	 * Offset of the next page to request; each reply advances it by the number of rows returned,
	 * and a new search or refresh sets it back to 0.
	 */
	public int start_pos;
	public int list_num;
	protected int kResult;
	/**
	 * Total match count from the last reply; onLoadMore requests only while start_pos is below it,
	 * so it blocks paging until a search has answered.
	 */
	protected int k_total_num;
	private XListView paperSearchListView;

	/**
	 * Rows shared with listAdapter, which is built over this same list; each map holds id, title,
	 * description, createdate and url as strings.
	 */
	public ArrayList<HashMap<String, String>> kArray;
	private MypaperListAdapter listAdapter;
	private ImageView backImg;
	private TextView tvTitle;
	private EditText search;
	private Button btnSearch;
	private int midwindows_height;
	private ProgressDialogShowOrHide pdsh;

	/**
	 * Created with the activity, so replies posted by the network thread are handled here on the
	 * main thread.
	 */
	private Handler kHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Clearing this on every reply, including failures, lets the scroll listener ask for
			// the next page again.
			loadingmore = false;
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					k_total_num = ((JSONObject) msg.obj).getInt("total_num");

					// A zero count means kArray was already cleared by searchPaperbyKeyword, so
					// notifying empties the visible list.
					if (k_total_num == 0) {
						listAdapter.notifyDataSetChanged(); // 清掉上次搜索的结果
						Toast.makeText(context, "没有数据", Toast.LENGTH_LONG)
								.show();
					} else {
						JSONArray mJSONArray = ((JSONObject) msg.obj)
								.getJSONArray("list");
						// Rows are appended only when result is 0; any other value leaves the list
						// and start_pos unchanged.
						kResult = ((JSONObject) msg.obj).getInt("result");
						if (kResult == 0) {
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonObject = mJSONArray
										.getJSONObject(i);
								int id = jsonObject.getInt("id");
								String title = jsonObject.getString("title");
								String description = jsonObject
										.getString("description");
								String createdate = jsonObject
										.getString("createdate");
								String url = jsonObject.getString("url");
								HashMap<String, String> hMap = new HashMap<String, String>();

								hMap.put("id", "" + id);
								hMap.put("title", title);
								hMap.put("description", description);
								hMap.put("createdate", createdate);
								hMap.put("url", url);
								kArray.add(hMap);
							}
							// For example, with total_num 20 and 15 rows per page, the first reply
							// moves start_pos from 0 to 15 and the second from 15 to 20.
							start_pos += mJSONArray.length();
							// The first page of a search attaches the adapter; later pages only
							// notify it, so the scroll position is kept.
							if (loadmoreFlg) {
								listAdapter.mArray = kArray;
								listAdapter.notifyDataSetChanged();
							} else {
								paperSearchListView.setAdapter(listAdapter);
							}
							// Once every row is present, listfull stops the scroll listener and
							// pull-up loading is turned off.
							if (kArray.size() == k_total_num) {
								listfull = true;
								paperSearchListView.setPullLoadEnable(false);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			super.handleMessage(msg);
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_paper);
		context = this;
		Intent intent = getIntent();
		type_id = intent.getStringExtra("type_id");
		typename = intent.getStringExtra("typename");
		kArray = new ArrayList<HashMap<String, String>>();

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(typename + "搜索");

		search = (EditText) findViewById(R.id.et_paper_search);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) search
							.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					keyword = search.getText().toString();

					// An empty keyword only shows a prompt; no request is sent.
					if ("".equals(keyword)) {
						Toast.makeText(context, "请输入搜索关键字",
								Toast.LENGTH_SHORT).show();
					} else {
						searchPaperbyKeyword();
					}
				}
				// Returning false lets the default handling of the editor action still run.
				return false;
			}
		});
		btnSearch = (Button) findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				keyword = search.getText().toString();

				if ("".equals(keyword)) {
					Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT)
							.show();
				} else {
					searchPaperbyKeyword();
				}

			}
		});

		paperSearchListView = (XListView) findViewById(R.id.listview_paper_search);
		paperSearchListView.setPullLoadEnable(true);
		paperSearchListView.setRefreshTime();
		paperSearchListView.setXListViewListener(this, 1);
		listAdapter = new MypaperListAdapter(context, kArray);
		paperSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The click position is one ahead of the kArray index, so row 1 opens kArray entry
				// 0.
				position = position - 1;
				// An empty url opens the detail screen with the paper's id; any other url opens it
				// in WebViewActivity.
				if (kArray.get(position).get("url").equals("")) {
					// 打开投稿详情页
					Intent intent = new Intent(context,
							PaperDetailsActivity.class);
					intent.putExtra("id", kArray.get(position).get("id"));
					intent.putExtra("title", kArray.get(position).get("title"));
					intent.putExtra("createdate", kArray.get(position).get(
							"createdate"));
					intent.putExtra("flgPaper", "0");
					intent.putExtra("position", "" + position);
					startActivity(intent);
				} else {
					// 打开html5页面
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("url", kArray.get(position).get("url"));
					intent.putExtra("titleStr", kArray.get(position)
							.get("title"));
					startActivity(intent);
				}

			}
		});

		// 这里实现自动加载的功能
		paperSearchListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						// Fires within seven rows of the end: with 17 rows in total, first visible
						// 5 and 6 visible, 5 + 6 + 7 = 18 ≥ 17 starts a load.
						if ((firstVisibleItem + visibleItemCount) + 7 >= totalItemCount) {
							if (loadingmore) {
							} else {
								Log.v("paperdebug", "Start to Autoloadmore ");
								// The all-zero case is the empty list before any layout; loading
								// is also skipped once listfull is set.
								if ((firstVisibleItem == 0)
										&& (visibleItemCount == 0)
										&& (totalItemCount == 0)
										|| listfull) {
									Log.v("paperdebug", "loadmore false ");
									return;
								} else
									onLoadMore(0);
							}
						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadmoreFlg = false;
		int windows_height = getDisplayMetricsHeight();
		// Uses the longer screen side so the value does not change with orientation.
		midwindows_height = windows_height - 100
				- 93;
	}

	/**
	 * Starts a new search from offset 0 with pages of 15, clearing the previous results and
	 * showing a progress dialog until kHandler hides it.
	 */
	private void searchPaperbyKeyword() {

		start_pos = 0;
		list_num = 15;
		kArray.clear();
		listAdapter.notifyDataSetChanged();
		listfull = false;
		// 第一页正在加载，滚动时不再重复请求
		loadingmore = true;
		loadmoreFlg = false; // 回复时挂上适配器：搜索前下拉过，列表还没有适配器
		paperSearchListView.setPullLoadEnable(true);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("type_id", type_id));
		params.add(new BasicNameValuePair("keywords", keyword));
		params.add(new BasicNameValuePair("start_pos", start_pos + ""));
		params.add(new BasicNameValuePair("list_num", list_num + ""));
		new Thread(new ConnectPHPToGetJSON(URL_GET_KEY_PAPER, kHandler, params)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	/**
	 * loadmoreFlg picks notify over attach in kHandler, loadingmore guards against duplicate
	 * requests while one is running, and listfull marks that every row is loaded.
	 */
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull = false;

	@Override
	public void onRefresh(int id) {
		// Setting loadmoreFlg makes kHandler notify the adapter instead of attaching it.
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		start_pos = 0;
		list_num = 15;
		// 重置分页，清空列表，请求第一页；还没搜索或没有结果时onLoadMore收起进度框
		kArray.clear();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
		onLoadMore(0);
	}

	@Override
	public void onLoadMore(int paperid) {
		// With k_total_num still 0 before any search, this branch disables loading and closes any
		// progress dialog.
		if (start_pos < k_total_num) {
			loadmoreFlg = true;
			loadingmore = true;
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type_id", type_id));
			params.add(new BasicNameValuePair("keywords", keyword));
			params.add(new BasicNameValuePair("start_pos", start_pos + ""));
			params.add(new BasicNameValuePair("list_num", list_num + ""));
			new Thread(new ConnectPHPToGetJSON(URL_GET_KEY_PAPER, kHandler, params))
					.start();
		} else {
			paperSearchListView.setPullLoadEnable(false);
			if (pdsh != null)
				pdsh.hideCustomProgressDialog();
		}
	}

	/**
	 * Returns the larger of width and height, so portrait and landscape give the same value.
	 */
	private int getDisplayMetricsHeight() {
		@SuppressWarnings("deprecation")
		int width = getWindowManager().getDefaultDisplay().getWidth();
		@SuppressWarnings("deprecation")
		int height = getWindowManager().getDefaultDisplay().getHeight();
		return Math.max(width, height);
	}

	//判断是否需要自动加载
	private void setListPosition(XListView xListView,
			ArrayList<HashMap<String, String>> alist) {
		// Compares the measured list height with midwindows_height from onResume to decide whether
		// pull-up loading is offered.
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		xListView.setSelection(0);
		// 列表高于可用屏幕高度时才允许上拉加载
		if (midwindows_height < ListViewH) {
			xListView.setPullLoadEnable(true);
		} else {
			xListView.setPullLoadEnable(false);
		}
	}

}
