/*
 * Shows a paged list of study news items for one group, fetched as JSON from a PHP endpoint.
 * onCreate picks one of the shared lists held in ListDataUtils by groupid, then either shows its
 * entries or sends the first request. onLoadMore, started by pulling or by scrolling near the end,
 * asks for the next page from start_pos. Each response reaches nHandler on the main thread, which
 * appends the items to mArray, advances start_pos and marks the list full once its size reaches
 * total_num. Tapping an item opens a detail screen or a web view.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.NewsListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;
import com.evdevan.view.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 天地显示列表页面
 */
@SuppressLint("HandlerLeak")
public class StudyInfoListActivity extends Activity implements OnClickListener,
		IXListViewListener {

	private Context context;
	private TextView tvTitle;
	private ImageView btn_title_back;
	private XListView newsListView;
	private NewsListAdapter newsListAdapter;
	private String groupid;

	/**
	 * User type read from the userInfo preferences, 0 if absent; requests send it folded into
	 * fewer values.
	 */
	private int ownertype;
	private SharedPreferences shared;
	private String conferTypeStr;

	/**
	 * Both are copied from each response: result 0 means the page came back successfully, and
	 * total_num is the server's count of all items in the group, which ends paging.
	 */
	protected int result;
	protected int total_num;
	private int midwindows_height;
	private ProgressDialogShowOrHide pdsh;
	private ImageView iv_people;

	private String URL_GETSTUDYNEWSINFO = ConstUtils.BASEURL
			+ "study_newsinfo.php";
	/**
	 * start_pos is the offset of the next page to request and tracks how many items are already
	 * held; list_num is the page size.
	 */
	public int start_pos;
	public int list_num;
	/**
	 * Refers to the same list object held in ListDataUtils, so items loaded here stay there after
	 * the activity closes.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	private Handler nHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A dialog exists only after onCreate or onRefresh showed one; it is hidden before any
			// parsing so it also closes on failure.
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// Releasing the load lock lets the scroll listener issue the next request.
			loadingmore = false;
			if (msg.obj == null) {
				// 网络请求失败
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				// If any cached group list has been lost, the shared data is treated as invalid:
				// everything is cleared and the app restarts from WelcomeActivity instead of
				// drawing the list.
				if (ListDataUtils.study_kaoyan_mArray == null
						|| ListDataUtils.study_liuxue_mArray == null
						|| ListDataUtils.study_match_mArray == null
						|| ListDataUtils.study_kaozheng_mArray == null
						|| ListDataUtils.study_computer_mArray == null
						|| ListDataUtils.study_cet_mArray == null
						|| ListDataUtils.study_paperinc_mArray == null
						|| ListDataUtils.study_homework_mArray == null) {
					// The List data is invalid ,go to WelcomeActivity
					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					try {

						total_num = ((JSONObject) msg.obj)
								.getInt("total_num");
						// A group with no items leaves the list untouched.
						if (total_num == 0) {
							// don't need to load data
						} else {
							// Checked before parsing as well, so a response that arrives after the
							// list is already complete turns pull-loading off.
							if (mArray.size() == total_num) {
								newsListView.setPullLoadEnable(false);
							}
							JSONArray mJSONArray = ((JSONObject) msg.obj)
									.getJSONArray("list");
							result = ((JSONObject) msg.obj)
									.getInt("result");
							if (result == 0) {
								// 成功获取
								HashMap<String, String> map;
								// Each item becomes a map of strings; the numeric id and realflg
								// are stored as text, so readers must parse them back.
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray
											.getJSONObject(i);
									int id = jsonItem.getInt("id");						
									String listitem_pic_name = jsonItem
											.getString("listitem_pic_name");
									String title = jsonItem.getString("title");
									String createdate = jsonItem
											.getString("createdate");
									String url = jsonItem.getString("url");
									int realflg = jsonItem.getInt("realflg");
									map = new HashMap<String, String>();
									map.put("id", "" + id);
									map.put("listitem_pic_name",
											listitem_pic_name);
									map.put("title", title);
									map.put("createdate", createdate);
									map.put("url", url);
									map.put("realflg", "" + realflg);
									mArray.add(map);
								}
								// Advancing by the count received rather than by list_num keeps
								// the offset right on a short last page: 15 then 7 items gives
								// start_pos 22.
								start_pos += mJSONArray.length();
								// loadmoreFlg is false only for the first request from onCreate,
								// which still has to attach the adapter; later pages just refresh
								// it.
								if (loadmoreFlg) // 上拉加载更多
								{
									newsListAdapter.mArray = mArray;
									newsListAdapter.notifyDataSetChanged();
								} else // 首次加载
									newsListView.setAdapter(newsListAdapter);

								// Once all total_num items are held, listfull stops
								// scroll-triggered loading and pull-loading is switched off.
								if (mArray.size() == total_num) {
									listfull = true;
									newsListView.setPullLoadEnable(false);
								}

							} else {
								// 获取失败

							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_list_style2);

		context = this;
		shared = context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		ownertype = shared.getInt("ownertype", 0);
		Intent intent = getIntent();
		conferTypeStr = intent.getStringExtra("conferTypeStr");
		groupid = intent.getStringExtra("groupid");
		Log.v("lishide", "group_id=" + groupid);

		list_num = 15;

		// groupid picks which cached list backs this screen; equals is called on groupid, so the
		// extra must be present.
		if (groupid.equals("11"))
			mArray = ListDataUtils.study_kaoyan_mArray;
		else if (groupid.equals("12"))
			mArray = ListDataUtils.study_liuxue_mArray;
		else if (groupid.equals("13"))
			mArray = ListDataUtils.study_match_mArray;
		else if (groupid.equals("14"))
			mArray = ListDataUtils.study_kaozheng_mArray;
		else if (groupid.equals("15"))
			mArray = ListDataUtils.study_computer_mArray;
		else if (groupid.equals("16"))
			mArray = ListDataUtils.study_cet_mArray;
		else if (groupid.equals("17"))
			mArray = ListDataUtils.study_paperinc_mArray;
		else if (groupid.equals("18"))
			mArray = ListDataUtils.study_homework_mArray;

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		iv_people = (ImageView) findViewById(R.id.iv_people);
		iv_people.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(conferTypeStr);

		newsListView = (XListView) findViewById(R.id.list_info_style2);
		newsListView.setPullLoadEnable(true);
		newsListView.setRefreshTime();
		newsListView.setXListViewListener(this, 1);
		// The adapter is built over mArray but attached only once data is available, either below
		// or in nHandler.
		newsListAdapter = new NewsListAdapter(context, mArray);

		newsListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// 转向详情页
				int i = position-1;
				// The click position is one greater than the item's index in mArray, so position 1
				// opens the first item. An empty url opens the in-app detail screen by id;
				// otherwise the url and title go to WebViewActivity.
				if (mArray.get(i).get("url").equals("")) {
					Intent intent = new Intent(context,
							NewsDetailsActivity1.class);
					intent.putExtra("id", mArray.get(i).get("id"));
					startActivity(intent);
				} else {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("url", mArray.get(i).get("url"));
					intent.putExtra("titleStr", mArray.get(i).get("title"));
					startActivity(intent);
				}
			}
		});

		newsListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Loads ahead when the last visible row is within seven of the end:
				// firstVisibleItem 5, visibleItemCount 8 and totalItemCount 20 give 20 >= 20 and
				// start a load. All three being zero happens before the list has any rows, and
				// that case is ignored.
				if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount) {
					if (!loadingmore) {
						Log.v("liuchao", "Start to Autoloadmore ");
						if (firstVisibleItem == 0 && visibleItemCount == 0
								&& totalItemCount == 0) {
							// no need to Autoloadmore
						} else {
							if (!listfull)
								onLoadMore(0);
						}

					}

				}

			}
		});

		int windows_height = getDisplayMetricsHeight();
		// Example: a 1280x720 display gives 1280, and subtracting 60 and 93 leaves 1127; this
		// value is read only in setListPosition.
		midwindows_height = windows_height - 60 - 93;

		// An empty cached list starts from offset 0 behind a progress dialog; a non-empty one is
		// shown at once, and paging resumes from its size.
		if (mArray.size() == 0) {
			start_pos = 0;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// 按用户类型归并请求的ownertype
			int tempOwnerType = ownertype;
			// Owner types 1 and 5 are sent as 1, types 2 to 4 as 2, and any other value unchanged.
			if (tempOwnerType == 1 || tempOwnerType == 5) 
			{
				tempOwnerType = 1;
			} 
			else if(tempOwnerType == 2 || tempOwnerType == 3 || tempOwnerType == 4)
			{
				tempOwnerType = 2;
			}
			params.add(new BasicNameValuePair("ownertype", "" + tempOwnerType));
			params.add(new BasicNameValuePair("group_id", "" + groupid));
			params.add(new BasicNameValuePair("start_pos", "" + start_pos));
			params.add(new BasicNameValuePair("list_num", "" + list_num));
			new Thread(new ConnectPHPToGetJSON(URL_GETSTUDYNEWSINFO, nHandler,
					params)).start();

			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		} else {
			start_pos = mArray.size();
			newsListView.setAdapter(newsListAdapter);
		}
	}

	@Override
	public void onRefresh(int id) {
		// Resets the paging state, empties the shared list and shows a progress dialog; no request
		// is started here, and the dialog is hidden by the next nHandler call.
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		start_pos = 0;
		list_num = 15;
		mArray.clear();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);

	}

	boolean loadmoreFlg = false;
	boolean loadingmore = false; // 加载更多锁
	boolean listfull = false; // 列表内容填满

	@Override
	public void onLoadMore(int id) {
		// Setting loadingmore before the request keeps the scroll listener from starting a second
		// one until nHandler clears it.
		loadmoreFlg = true;
		loadingmore = true;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// 按用户类型归并请求的ownertype
				int tempOwnerType = ownertype;
				if (tempOwnerType == 1 || tempOwnerType == 5) 
				{
					tempOwnerType = 1;
				} 
				else if(tempOwnerType == 2 || tempOwnerType == 3 || tempOwnerType == 4)
				{
					tempOwnerType = 2;
				}
				params.add(new BasicNameValuePair("ownertype", "" + tempOwnerType));
		params.add(new BasicNameValuePair("group_id", "" + groupid));
		params.add(new BasicNameValuePair("start_pos", "" + start_pos));
		params.add(new BasicNameValuePair("list_num", "" + list_num));
		new Thread(new ConnectPHPToGetJSON(URL_GETSTUDYNEWSINFO, nHandler,
				params)).start();

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private int getDisplayMetricsHeight() {
		// Taking the larger dimension gives the long side of the screen in either orientation.
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		return Math.max(width, height);

	}

	/**
	 * 根据LiseView列表是否全部占据一屏调整列表 * @param xListView 列表
	 */
	private void setListPosition(XListView xListView,
			ArrayList<HashMap<String, String>> alist) {

		// Pull-loading is enabled only when the list is taller than midwindows_height.
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		xListView.setSelection(0);
		if (midwindows_height < ListViewH) {
			xListView.setPullLoadEnable(true);
		} else
			xListView.setPullLoadEnable(false);
	}

}
