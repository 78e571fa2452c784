/*
 * Shows one news group in two panes: subgroups on the left and a paged news list on the right. The
 * data lives in list fields of ListDataUtils, chosen by the groupid extra, so a reopened group
 * reuses what it loaded before. On first entry subHandler fetches the subgroups, adds one empty
 * page list per subgroup to AllArray, then requests the first page of subgroup 0. Each page
 * request runs on a worker thread and replies through a handler made by newsHandler(), which tags
 * the reply with a sequence number so nHandler drops any reply that is not for the latest request.
 * Scrolling near the bottom, picking a subgroup and the filter screen all drive paging through
 * start_pos, loadingmore and listfull.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.ConferInfosListAdapter2;
import com.evdevan.adapter.InfoLeftSubListAdapter;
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

/**
 * 资讯信息列表界面 样式一
 */
public class InformationListStyle1Activity extends Activity implements
		View.OnClickListener, XListView.IXListViewListener {

	private ImageView ivTitleBack; // 标题栏左侧返回箭头
	private ImageView ivScreening; // 标题栏右侧筛选按钮
	private ImageView ivSearch; // 标题栏右侧搜索按钮
	private TextView tvTitle; // 标题栏:标题

	private Context context;

	private SharedPreferences shared;
	/**
	 * Raw member type. Requests send 1 for types 1 and 5, 2 for types 2, 3 and 4, and any other
	 * value unchanged.
	 */
	private int ownertype; // 本人在当前会议所属的成员类型

	private ListView leftSubListView; // 分组ListView
	private XListView rightInfoListView; // 资讯信息ListView

	private String conferTypeStr; // 传过来的“资讯信息”模块的名称
	private ConferInfosListAdapter2 newsListAdapter; // 会议资讯界面 右边资讯列表的适配器
	private InfoLeftSubListAdapter infoLeftSubListAdapter; // 会议信息界面 左侧子分组的适配器

	/**
	 * Holds one page list per subgroup, at the same index as that subgroup in subArray. nHandler
	 * appends replies to the list at subindex.
	 */
	public ArrayList<ArrayList<HashMap<String, String>>> AllArray; // 会议所有信息的数据集合
	public ArrayList<HashMap<String, String>> subArray; // 存放会议分组的数据集合
	private ProgressDialogShowOrHide pdsh; // 加载等待动画

	protected int result; // 从net返回的资讯信息列表数据：数据发送结果（int）；0：返回发送成功
	protected int subResult; // 从net返回的子分组数据：数据发送结果（int）；0：返回发送成功
	protected int total_num; // 从net返回的资讯信息列表数据：数据总数（int）
	protected int sub_total_num; // 资讯分组列表总数（int）
	protected int subnum; // 子分组的数量

	/**
	 * Chooses which subgroup_id onLoadMore sends. A subgroup click sets it together with subindex,
	 * so both hold the last clicked position and are 0 until a click.
	 */
	private int subPos; // 所在分组的位置
	int position;
	/**
	 * Index into AllArray where nHandler stores replies and from which the right list is shown.
	 */
	public int subindex = 0; // 二级列表的临时索引
	private String groupid; // 资讯分组的id（String）
	private String tag_id = "0"; // 筛选标签的id（String）
	/**
	 * start_pos is the offset of the next page and equals the number of items already held for the
	 * current subgroup. list_num is the page size.
	 */
	public int start_pos, list_num; // 请求列表数据时传入的参数
	/**
	 * The long screen side minus 50 and 93. setListPosition compares the list height against it.
	 */
	private int midwindows_height; // 中间窗口的高度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_list_style1);

		context = this;
		shared = context.getSharedPreferences("userInfo", Activity.MODE_PRIVATE); // 获取本地信息的SharedPreferences
		// Defaults to 0 when nothing is stored, and requests send 0 unchanged.
		ownertype = shared.getInt("ownertype", 0); // 从本地获取本人在当前会议所属的成员类型（int）

		Intent intent = getIntent();
		conferTypeStr = intent.getStringExtra("conferTypeStr"); // 传过来的资讯名称
		groupid = intent.getStringExtra("groupid"); // 资讯分组id
		Log.v("tracer_a", "groupid == " + groupid);

		// Page size. subHandler and onActivityResult reset it to the same 15.
		list_num = 15; // 每次请求的条数

		// 获取xml文件中的控件
		ivTitleBack = (ImageView) findViewById(R.id.iv_title_back); // 标题栏左侧返回箭头
		ivTitleBack.setOnClickListener(this);
		ivScreening = (ImageView) findViewById(R.id.iv_screening); // 标题栏右侧筛选按钮
		ivScreening.setOnClickListener(this);
		ivSearch = (ImageView) findViewById(R.id.iv_search); // 标题栏右侧搜索按钮
		ivSearch.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_info_style1_title); // 标题栏:标题
		tvTitle.setText(conferTypeStr); // 标题栏:标题
		
		// 判断并获取当前的数据
		if (groupid.equals("1")) {
			// 获得分组数据
			subArray = ListDataUtils.Info1_subArray;
			// 获得资讯数据
			AllArray = ListDataUtils.Info1_mArray;
		} else if (groupid.equals("2")) {
			// Groups "1", "2" and "10" each have their own pair of lists in ListDataUtils, so
			// their loaded data stays separate.
			subArray = ListDataUtils.Info2_subArray;
			AllArray = ListDataUtils.Info2_mArray;
		} else if (groupid.equals("10")) {
			subArray = ListDataUtils.Info3_subArray;
			AllArray = ListDataUtils.Info3_mArray;
		}

		/**
		 * 定义listview及适配器
		 */
		// 获取控件，设置适配器
		leftSubListView = (ListView) findViewById(R.id.listview_info_left_sub); // 左侧子分组
		// The adapter is given the subArray reference itself, so entries that subHandler adds
		// later appear in it.
		infoLeftSubListAdapter = new InfoLeftSubListAdapter(context, subArray);

		rightInfoListView = (XListView) findViewById(R.id.listview_info_right_list); // 右侧资讯信息界面
		// 添加上拉下拉监听器
		rightInfoListView.setPullLoadEnable(true);
		rightInfoListView.setRefreshTime();
		// Registers this activity for the list's refresh and load-more callbacks, onRefresh and
		// onLoadMore.
		rightInfoListView.setXListViewListener(this, 1);
		// Starts empty. The handlers later point its mArray at the current subgroup's list instead
		// of copying it.
		newsListAdapter = new ConferInfosListAdapter2(context, new ArrayList<HashMap<String, String>>(), 2);

		// 为子分组列表添加点击事件
		leftSubListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// 设置被选中的子分组项
						infoLeftSubListAdapter.setSelectItem(position);
						infoLeftSubListAdapter.notifyDataSetInvalidated(); // 刷新子分组的选中状态
						// 在右侧列表中显示相应位置的数据，显示保存好的数据
						subPos = position; // 所在分组的位置，考虑到以后的加载更多，必须保存改位置
						// Resets paging for the newly chosen subgroup: it is not yet known to be
						// full, and no request is outstanding.
						loadmoreFlg = true;
						listfull = false;
						loadingmore = false;
						subindex = position;
						// Needed even when cached data is shown and no request follows. Without
						// it, a page still loading for the previous subgroup would be appended at
						// the new subindex.
						newsSeq++; // 旧分组还在路上的回复作废
						if (AllArray.get(subindex).size() != 0) { // 如果有当前分组的数据，则直接显示
							// For example, 30 cached items make the next page start at offset 30.
							start_pos = AllArray.get(subindex).size(); // 从已有数据之后继续加载
							// 设置当前的适配器为newsListAdapter
							newsListAdapter.mArray = AllArray.get(subindex);
							newsListAdapter.notifyDataSetChanged();
						} else { // 如果没有当前分组的数据，动态加载
							// 记录子分组列表的最后一项，加载更多的时候用，控制listview动态添加。
							start_pos = 0;
							loadingmore = true; // 这一页在路上，滚动不再重复请求
							// 获取新闻数据的URL
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							// For example, ownertype 5 is sent as 1, 3 as 2, and 0 as 0.
							int tempOwnerType = ownertype;
							if (ownertype == 1 || ownertype == 5) {
								tempOwnerType = 1;
							} else if (ownertype == 2 || ownertype == 3
									|| ownertype == 4) {
								tempOwnerType = 2;
							}
							params.add(new BasicNameValuePair("ownertype", ""
									+ tempOwnerType));
							params.add(new BasicNameValuePair("group_id", ""
									+ groupid));
							params.add(new BasicNameValuePair("subgroup_id",
									subArray.get(position).get("subgroup_id")));
							params.add(new BasicNameValuePair("tag_id", ""
									+ tag_id));
							params.add(new BasicNameValuePair("start_pos", ""
									+ start_pos));
							params.add(new BasicNameValuePair("list_num", ""
									+ list_num));
							// 发送请求数据，并接受相应的json数据
							new Thread(new ConnectPHPToGetJSON(
									URL_GETCONFERNEWSINFO, newsHandler(), params))
									.start();
							// 显示加载等待动画
							pdsh = new ProgressDialogShowOrHide();
							// nHandler hides this dialog when the reply to this request arrives.
							pdsh.showCustomProgrssDialog("", context);

						}
					}
				});

		// 为资讯信息右侧列表添加点击时间
		rightInfoListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// 列表带有头部，位置减一
						int i = position - 1;
						// An empty url means the item is opened in NewsDetailsCallActivity by its
						// id. Any other url opens in WebViewActivity with the item's title.
						if (AllArray.get(subindex).get(i).get("url").equals("")) {
							Intent intent = new Intent(context,
									NewsDetailsCallActivity.class);
							intent.putExtra("id",
									AllArray.get(subindex).get(i).get("id"));
							intent.putExtra("groupid", "" + groupid);
							startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									WebViewActivity.class);
							intent.putExtra("url",
									AllArray.get(subindex).get(i).get("url"));
							intent.putExtra("titleStr",
									AllArray.get(subindex).get(i).get("title"));
							startActivity(intent);
						}
					}

				});

		// 实现onScroll方法，监听到目前可见的item，可以得到firstItem的值，结合visibleItem，得到底部的index，totalCount的值
		rightInfoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 到底部 自动加载更多
				if (firstVisibleItem + visibleItemCount + 7 < totalItemCount) {
					// Returns while more than seven rows lie below the visible ones. For example,
					// with first 10, visible 8 and total 30, 25 < 30, so nothing loads; at a total
					// of 25 the check fails and loading may start.
					return;
				}
				// Every reply to the latest request, failed ones included, clears this flag in
				// nHandler, so only one page request is in flight at a time.
				if (loadingmore) {
					// 如果在读取中，则忽略本次操作
					return;
				}
				Log.v("tracer_b", "Start to Autoloadmore ");
				if (firstVisibleItem == 0 && visibleItemCount == 0
						&& totalItemCount == 0) {
					// 如果notifyDataSetChanged到adpater，firstVisibleItem、visibleItemCount、totalItemCount都等于零
					return;
				}
				if (listfull) {
					// 如果加载完毕，忽略本次操作
					return;
				}
				// onLoadMore sets loadingmore first, so later scroll events return early until
				// nHandler clears it.
				onLoadMore(0);
			}
		});

		// Left false here, so nHandler attaches the adapter itself when the first page comes from
		// subHandler's request.
		loadmoreFlg = false; // 表明不是加载更多
		// Takes the larger of width and height, which is the long side in either orientation. For
		// example, 1920 gives a middle height of 1920 - 50 - 93 = 1777.
		int windows_height = getDisplayMetricsHeight();// 获得窗口高度
		// 实际窗口可显示高度 中间窗口的高度 = 窗口高度 - 导航条高度 - 操作条高度
		midwindows_height = windows_height - 50 - 93; // 中间窗口的高度

		// 先进如页面时，加载会议资讯的分组信息。若之前已经加载过了，就不用再次加载了
		if (subArray.size() == 0) {
			// 清空当前会议资讯子分组数据
			subArray.clear();
			// 给子分组适配器设置数据
			infoLeftSubListAdapter.mArray = subArray;
			// 获取子分组的URL
			ArrayList<BasicNameValuePair> paras_sub = new ArrayList<BasicNameValuePair>();
			// This request names the parameter groupid, while page requests name it group_id.
			paras_sub.add(new BasicNameValuePair("groupid", groupid));
			// 发送子分组请求数据，并接受相应的json数据
			new Thread(new ConnectPHPToGetJSON(URL_GETSUBGROUP, subHandler,
					paras_sub)).start();
			// 显示加载等待动画
			pdsh = new ProgressDialogShowOrHide();
			// The dialog stays open through the follow-up page request. nHandler hides it, or
			// subHandler does after a failure or an empty reply.
			pdsh.showCustomProgrssDialog("", context);

		} else {
			// 给左侧分组列表设置适配器
			leftSubListView.setAdapter(infoLeftSubListAdapter);
			// 显示第一个分组的资讯信息
			if (AllArray.size() == 0 || AllArray.get(0).size() == 0) { // 第一个分组还没有数据，从头开始加载
				start_pos = 0;
				rightInfoListView.setAdapter(newsListAdapter); // 列表布局后滚动监听加载第一页
			} else {
				// The first subgroup is already cached, so it is shown at once and paging
				// continues after its last item.
				start_pos = AllArray.get(0).size();
				newsListAdapter.mArray = AllArray.get(0);
				rightInfoListView.setAdapter(newsListAdapter);
				newsListAdapter.notifyDataSetChanged();
			}
		}
	}

	/** 加载更多的标记,标记是否点击了listviewitem选项 */
	boolean loadmoreFlg = false;
	/** 标记是否已经在拉取数据 */
	boolean loadingmore = false;
	/** 记录当前分组的数据是否已经全部加载 **/
	boolean listfull = false;

	@Override
	public void onRefresh(int id) {
		if (AllArray.size() == 0) // 分组还没加载到，没有可刷新的
			return;
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		// 清空当前子分组的数据
		start_pos = 0;
		// Clears only the current subgroup's list. No request is sent here; with listfull and
		// loadingmore cleared, onScroll can call onLoadMore, which now starts from offset 0.
		AllArray.get(subindex).clear();
		// 显示加载等待动画
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	/**
	 * 滚动到底部时，加载更多数据（当前分组资讯信息）
	 */
	@Override
	public void onLoadMore(int id) {
		// Marks a request in flight before building it, so onScroll won't send a duplicate.
		// nHandler clears the flag on any reply to the latest request.
		loadmoreFlg = true;
		loadingmore = true;

		// 获取新闻数据的URL
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		int tempOwnerType = ownertype;
		if (ownertype == 1 || ownertype == 5) {
			tempOwnerType = 1;
		} else if (ownertype == 2 || ownertype == 3 || ownertype == 4) {
			tempOwnerType = 2;
		}
		params.add(new BasicNameValuePair("ownertype", "" + tempOwnerType));
		params.add(new BasicNameValuePair("group_id", "" + groupid));
		// subPos, not subindex, chooses the subgroup that is sent.
		params.add(new BasicNameValuePair("subgroup_id", subArray.get(subPos)
				.get("subgroup_id")));
		params.add(new BasicNameValuePair("tag_id", "" + tag_id));
		params.add(new BasicNameValuePair("start_pos", "" + start_pos));
		params.add(new BasicNameValuePair("list_num", "" + list_num));
		// 发送请求数据，并接受相应的json数据
		new Thread(new ConnectPHPToGetJSON(URL_GETCONFERNEWSINFO, newsHandler(),
				params)).start();
	}

	// 标题栏各按钮事件
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.iv_title_back: // 标题栏左侧返回箭头
			this.finish();
			break;
		case R.id.iv_screening: // 标题栏右侧筛选按钮
			// Group "2" uses its own filter screen. Both screens get the current tag_id and use
			// request code 1, the only code onActivityResult handles.
			if (groupid.equals("2")) {
				intent = new Intent(context, ScreeningPublishActivity.class);
				intent.putExtra("conferTypeStr", conferTypeStr);
				intent.putExtra("groupid", groupid);
				intent.putExtra("tag_id", tag_id);
				startActivityForResult(intent, 1);
			} else {
				intent = new Intent(context, ScreeningActivity.class); // 筛选界面
				intent.putExtra("conferTypeStr", conferTypeStr);
				intent.putExtra("groupid", groupid);
				intent.putExtra("tag_id", tag_id);
				startActivityForResult(intent, 1);
			}
			break;
		case R.id.iv_search: // 标题栏右侧搜索按钮
			intent = new Intent(context, SearchActivity.class); // 搜索界面
			intent.putExtra("conferTypeStr", conferTypeStr);
			intent.putExtra("groupid", groupid);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	// 获得屏幕窗口的尺寸信息
	private int getDisplayMetricsHeight() {
		int appWidth = getWindowManager().getDefaultDisplay().getWidth();
		int appHeight = getWindowManager().getDefaultDisplay().getHeight();
		return Math.max(appHeight, appWidth);
	}

	// 设置listview的位置
	private void setListPosition(XListView list,
			ArrayList<HashMap<String, String>> arraylist) {
		// Jumps to the top, then enables pull-to-load only when the measured list is taller than
		// the middle window.
		int listheight = ListViewSetHeightUtil.getXListViewHeight(list);// 获取listview高度
		list.setSelection(0);
		if (midwindows_height < listheight) {
			list.setPullLoadEnable(true);
		} else {
			list.setPullLoadEnable(false);
		}
	}
	
	// 资讯分组列表 URL
	private String URL_GETSUBGROUP = ConstUtils.BASEURL + "confer_subgroup.php";
	// 获取分组数据的handler
	private Handler subHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null obj means the request failed, so the dialog is hidden and the failure
			// reported.
			if (msg.obj == null) {
				pdsh.hideCustomProgressDialog();
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				if (ListDataUtils.Info1_subArray != null
						&& ListDataUtils.Info2_subArray != null
						&& ListDataUtils.Info3_subArray != null) {
					try {
						// A total_num of 0 ends with a "no data" toast. Otherwise list and result
						// are read, and only a result of 0 fills the subgroups.
						sub_total_num = ((JSONObject) msg.obj).getInt("total_num"); // Json中的总数，0，1...
						if (sub_total_num != 0) {
							// 处理json数据，把总json中的list部分取出，located至mJSONArray
							JSONArray mJSONArray = (((JSONObject) msg.obj)
									.getJSONArray("list"));
							// 从net返回的子分组数据：数据发送结果（int）；0：返回发送成功
							subResult = ((JSONObject) msg.obj).getInt("result");
							if (subResult == 0) {// 返回发送成功
								// 把数据添加到资讯分组的ListView中
								subnum = mJSONArray.length();
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject mJSONObject = mJSONArray
											.getJSONObject(i);
									int subgroup_id = mJSONObject.getInt("id");
									String subgroupname = mJSONObject
											.getString("subgroupname");
									HashMap<String, String> map = new HashMap<String, String>(); // 单分组的数据
									map.put("subgroup_id", subgroup_id + "");
									map.put("subgroupname", subgroupname);
									subArray.add(map); // 装载数据
									// Adding one empty page list per subgroup keeps AllArray index
									// i in step with subArray index i. For example, 4 subgroups
									// give 4 empty lists.
									AllArray.add(new ArrayList<HashMap<String, String>>()); // 同步记录每个sub的数据
								}

								// 给左侧分组列表设置适配器
								infoLeftSubListAdapter.mArray = subArray;
								leftSubListView.setAdapter(infoLeftSubListAdapter);
								// 设置子分组选中效果为单选
								leftSubListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

								// 记录列表的最后一项，加载更多的时候用，控制listview动态添加。
								start_pos = 0;
								// Next the first page of subgroup 0 is requested, with loadmoreFlg
								// still false from onCreate, so nHandler will attach the adapter.
								list_num = 15;
								// 获取新闻数据的URL
								ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								int tempOwnerType = ownertype;
								if (ownertype == 1 || ownertype == 5) {
									tempOwnerType = 1;
								} else if (ownertype == 2 || ownertype == 3
										|| ownertype == 4) {
									tempOwnerType = 2;
								}
								params.add(new BasicNameValuePair("ownertype",
										"" + tempOwnerType));
								params.add(new BasicNameValuePair("group_id",
										"" + groupid));
								params.add(new BasicNameValuePair("subgroup_id",
										subArray.get(0).get("subgroup_id")));
								params.add(new BasicNameValuePair("tag_id", ""
										+ tag_id));
								params.add(new BasicNameValuePair("start_pos", ""
										+ start_pos));
								params.add(new BasicNameValuePair("list_num", ""
										+ list_num));
								// 发送请求数据，并接受相应的json数据
								new Thread(new ConnectPHPToGetJSON(
										URL_GETCONFERNEWSINFO, newsHandler(), params))
										.start();

							}
						} else {
							pdsh.hideCustomProgressDialog();
							Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT)
									.show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// 当数据为空的时候，表示Activity被回收了，从服务器重新加载数据；
					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);
					finish();
				}
			}
			super.handleMessage(msg);
		}
	};

	// 资讯信息列表 URL
	private String URL_GETCONFERNEWSINFO = ConstUtils.BASEURL
			+ "confer_newsinfo.php";
	// 获取数据的handler
	private Handler nHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != newsSeq) // 不是最后一次请求的回复，丢弃
				return;
			// 返回数据的时候，隐藏等待动画的按钮
			if (pdsh != null)
				pdsh.hideCustomProgressDialog();
			// Cleared before any other check, so a failed or empty reply still lets scrolling ask
			// again.
			loadingmore = false;
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				if (ListDataUtils.Info1_mArray != null
						&& ListDataUtils.Info2_mArray != null
						&& ListDataUtils.Info3_mArray != null) {
					try {
						total_num = ((JSONObject) msg.obj).getInt("total_num");
						if (total_num != 0) {
							// Every item is already held, so pull-to-load is switched off, though
							// the reply is still parsed below.
							if (AllArray.get(subindex).size() == total_num) {
								rightInfoListView.setPullLoadEnable(false);
							}
							JSONArray mJSONArray = (((JSONObject) msg.obj)
									.getJSONArray("list"));
							result = ((JSONObject) msg.obj).getInt("result");

							if (result == 0) {
								for (int i = 0; i < mJSONArray.length(); i++) { // JSON数据依次载入
									JSONObject mJSONObject = mJSONArray
											.getJSONObject(i);

									int id = mJSONObject.getInt("id");
									String listitem_pic_name = mJSONObject
											.getString("listitem_pic_name");
									String title = mJSONObject
											.getString("title");
									String createdate = mJSONObject
											.getString("createdate");
									String url = mJSONObject.getString("url");
									int realflg = mJSONObject.getInt("realflg");

									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", "" + id);
									map.put("listitem_pic_name",
											listitem_pic_name);
									map.put("title", title);
									map.put("createdate", createdate);
									map.put("url", url);
									map.put("realflg", "" + realflg);
									
									
									// Items always go into the group at subindex. A reply asked
									// for before a group switch or a newer request was dropped
									// above, so it never lands in another group.
									AllArray.get(subindex).add(map);// 特定左列表位置添加数据信息
								}

								// 记录列表的最后一项，加载更多的时候用，控制listview动态添加。
								start_pos = start_pos + mJSONArray.length();

								// 设置当前的适配器
								if (loadmoreFlg) {
									// start_pos has just advanced by the items received, e.g. 15 +
									// 15 = 30 for the next request. Only a load with loadmoreFlg
									// false attaches the adapter; later loads just point it at the
									// current list.
									newsListAdapter.mArray = AllArray
											.get(subindex);
									newsListAdapter.notifyDataSetChanged();
								} else {
									// 设置当前的适配器
									rightInfoListView.setAdapter(newsListAdapter);
									newsListAdapter.mArray = AllArray
											.get(subindex);
									newsListAdapter.notifyDataSetChanged();
								}

								// 如果数据读取完毕，则不再加载更多
								if (AllArray.get(subindex).size() == total_num) {
									// For example, a total_num of 32 is reached after pages of 15,
									// 15 and 2. listfull then makes onScroll return early.
									listfull = true;
									rightInfoListView.setPullLoadEnable(false);
								}
							}
						} else {
							// An empty result still attaches the adapter and marks the subgroup
							// full, so scrolling stops requesting.
							rightInfoListView.setAdapter(newsListAdapter);
							newsListAdapter.mArray = AllArray.get(subindex);
							newsListAdapter.notifyDataSetChanged();
							listfull = true;
							rightInfoListView.setPullLoadEnable(false);
							Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT)
									.show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// 当数据为空的时候，表示Activity被回收了，从服务器重新加载数据；
					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);
					finish();
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Raised by each newsHandler() call and by subgroup clicks. nHandler keeps only replies tagged
	 * with its current value.
	 */
	private int newsSeq; // 资讯请求的序号
	// 每次请求带上新的序号（arg1）交给nHandler
	private Handler newsHandler() {
		// Incremented before the thread starts, so the new request owns the latest number and
		// older ones become stale. For example, newsSeq 4 becomes 5, and a reply still tagged 4 is
		// dropped.
		final int seq = ++newsSeq;
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Forwards the reply unchanged except for arg1, which carries this request's
				// number.
				nHandler.sendMessage(nHandler.obtainMessage(msg.what, seq, 0, msg.obj));
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {// 只处理来自筛选界面的结果
			if (resultCode == RESULT_OK) {

				// 获取筛选界面传回的标签id
				tag_id = data.getStringExtra("tag_id");
				
				// 记录子分组列表的最后一项，加载更多的时候用，控制listview动态添加。
				start_pos = 0;
				list_num = 15;
				// 清空所有分组的数据
				for (int i = 0; i < AllArray.size(); i++) {
					// Every subgroup is cleared, because its cached pages were fetched with the
					// previous tag.
					AllArray.get(i).clear();
				}
				loadmoreFlg = true;
				listfull = false;
				loadingmore = false;
				// The current subgroup is shown empty and no request is sent here. With
				// loadingmore and listfull cleared, onScroll can then call onLoadMore from offset
				// 0.
				rightInfoListView.setPullLoadEnable(false);
				// 设置当前的适配器
				newsListAdapter.mArray = AllArray.get(subindex);
				newsListAdapter.notifyDataSetChanged();
				// 显示加载等待动画
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);

				
			}
		}
	}

}
