/*
 * Builds the home tab: a search entry, three buttons that open dialog grids of groups for
 * information, study and jobs, a paged activity list, and a row of subject radio buttons whose
 * checked subject drives a paged list of posts. Each list has its own array, adapter, loading flag
 * and handler; a background request's reply is appended in the handler on the main thread, and
 * onScroll asks for the next page when the last row shows and no load is running. Changing
 * subject, a refresh event on the EventBus, or a result code 1 clears the post list and reloads
 * from page one, while a post detail result only updates its row.
 */
package com.evdevan.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.ActivityDetailsActivity;
import com.evdevan.activity.FeedDetailActivity;
import com.evdevan.activity.FeedListActivity;
import com.evdevan.activity.FirstPostActivity;
import com.evdevan.activity.FirstSearchActivity;
import com.evdevan.activity.InformationListStyle1Activity;
import com.evdevan.activity.InformationListStyle2Activity;
import com.evdevan.activity.JobInfoListActivity;
import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.StudyInfoListActivity;
import com.evdevan.adapter.ConferInfosListAdapter;
import com.evdevan.adapter.FeedAndRecommendListAdapter;
import com.evdevan.aq.R;
import com.evdevan.data.Subject;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.SubjectManager;
import com.evdevan.utils.UserSessionUtils;
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页：搜索，资讯/学习/就业的分组九宫格，活动列表，学科圈(选中学科的帖子和提问，发帖)。
 */
public class HomeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, RadioGroup.OnCheckedChangeListener {

	// 各类的分组名称和图标，分组id从 1(资讯)、11(学习)、19(就业)起连续
	private static final String[] CONFER_NAMES = { "学术会议", "期刊征稿", "科研动态", "科研综合", "学术讲座", "基金申报", "成果推广",
			"学术论坛", "科研合作", "科研项目" };
	/**
	 * Each icon array lines up index for index with its name array, since showGroups reads
	 * icons[i] for names[i]; the two must keep equal length.
	 */
	private static final int[] CONFER_ICONS = { R.drawable.icon_confer, R.drawable.icon_confer_publication,
			R.drawable.icon_confer_match, R.drawable.icon_confer_research, R.drawable.icon_confer_computer,
			R.drawable.icon_confer_english, R.drawable.icon_confer_instruction, R.drawable.icon_confer_paperlead,
			R.drawable.icon_confer_options, R.drawable.icon_confer_publish };
	/**
	 * The eight study names map to groups 11 to 18 and the six job names to 19 to 24, the ranges
	 * listOf chooses between.
	 */
	private static final String[] STUDY_NAMES = { "考研资讯", "留学资讯", "考博资讯", "英语学习", "计算机等级", "公务员考试", "职业资格", "学习方法" };
	private static final int[] STUDY_ICONS = { R.drawable.icon_study_kaoyan, R.drawable.icon_study_liuxue,
			R.drawable.icon_study_match, R.drawable.icon_study_kaozheng, R.drawable.icon_study_computer,
			R.drawable.icon_study_cet, R.drawable.icon_study_paperinc, R.drawable.icon_study_homework };
	private static final String[] JOB_NAMES = { "高校招聘", "企业招聘", "实习机会", "科研助理", "博士后招收", "兼职信息" };
	private static final int[] JOB_ICONS = { R.drawable.icon_job_gwy, R.drawable.icon_job_sy, R.drawable.icon_job_guoqi,
			R.drawable.icon_job_wq, R.drawable.icon_job_my, R.drawable.icon_job_jz };
	// 九宫格的格子：布局、图标、名称
	private static final int[][] CELLS = { { R.id.layout_type1, R.id.iv_type1, R.id.tv_type1 },
			{ R.id.layout_type2, R.id.iv_type2, R.id.tv_type2 }, { R.id.layout_type3, R.id.iv_type3, R.id.tv_type3 },
			{ R.id.layout_type4, R.id.iv_type4, R.id.tv_type4 }, { R.id.layout_type5, R.id.iv_type5, R.id.tv_type5 },
			{ R.id.layout_type6, R.id.iv_type6, R.id.tv_type6 }, { R.id.layout_type7, R.id.iv_type7, R.id.tv_type7 },
			{ R.id.layout_type8, R.id.iv_type8, R.id.tv_type8 }, { R.id.layout_type9, R.id.iv_type9, R.id.tv_type9 } };

	private Context context;
	private ListView activityListView;
	private ListView feedListView;

	// 活动列表(PHP 分页：start_pos、list_num)
	private ArrayList<HashMap<String, String>> activityArray = new ArrayList<HashMap<String, String>>();
	private ConferInfosListAdapter activityAdapter;
	/**
	 * total_num from the latest activity reply; onScroll stops requesting once the array holds
	 * that many rows.
	 */
	private int activityTotal;
	/**
	 * Set before a request starts and cleared in the handler, so scrolling at the bottom does not
	 * start a second request for the same page.
	 */
	private boolean activityLoading = false;

	// 学科圈：选中学科的帖子(REST 分页：pageno、pagesize)
	private ArrayList<HashMap<String, String>> feedArray = new ArrayList<HashMap<String, String>>();
	private FeedAndRecommendListAdapter feedAdapter;
	/**
	 * The checked radio button id as text; empty until the first subject is checked.
	 */
	private String subjectId = "";
	/**
	 * 1-based page last requested; total_pages comes from each reply and bounds further paging.
	 */
	private int pageno = 1;
	private int total_pages = 0;
	private boolean feedLoading = false;

	private Handler activityHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared first, even on failure, so a failed page can be asked for again by
			// scrolling.
			activityLoading = false;
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject json = (JSONObject) msg.obj;
				// Rows are appended, not replaced; the next start_pos is the array size, e.g.
				// after two replies of 15 the next request starts at 30.
				activityTotal = json.getInt("total_num");
				JSONArray list = json.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject item = list.getJSONObject(i);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("id", item.getString("id"));
					map.put("title", item.getString("title"));
					map.put("createdate", item.getString("createdate"));
					map.put("listitem_pic_name", item.getString("listitem_pic_name"));
					activityArray.add(map);
				}
				activityAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private Handler feedHandler = new Handler() {
		public void handleMessage(Message msg) {
			feedLoading = false;
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject data = ((JSONObject) msg.obj).getJSONObject("data");
				total_pages = data.getInt("total_pages");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					// parseFeed may return null for an entry, which is then skipped; kept rows get
					// recommendflag "0" before the adapter shows them.
					HashMap<String, String> map = FeedListActivity.parseFeed(list.getJSONObject(i));
					if (map != null) {
						map.put("recommendflag", "0");
						feedArray.add(map);
					}
				}
				feedAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_fragment, null);
		context = getActivity();
		// Registered here and unregistered in onDestroyView, so refresh events only reach a
		// fragment whose views exist.
		EventBus.getDefault().register(this);

		for (int id : new int[] { R.id.first_et_paper_search, R.id.btn_information, R.id.btn_study, R.id.btn_job,
				R.id.btn_send_message }) {
			view.findViewById(id).setOnClickListener(this);
		}

		activityListView = (ListView) view.findViewById(R.id.listview_activity);
		activityAdapter = new ConferInfosListAdapter(context, activityArray, 2);
		activityListView.setAdapter(activityAdapter);
		activityListView.setOnItemClickListener(this);
		activityListView.setOnScrollListener(this);
		// The first activity page is requested as soon as the list has its adapter.
		loadActivities();

		feedListView = (ListView) view.findViewById(R.id.listview_news);
		feedAdapter = new FeedAndRecommendListAdapter(context, feedArray);
		feedListView.setAdapter(feedAdapter);
		feedListView.setOnItemClickListener(this);
		feedListView.setOnScrollListener(this);

		// 每个学科一个按钮(按钮id即学科id)，默认选中第一个
		RadioGroup circle = (RadioGroup) view.findViewById(R.id.radiogroup_subjectcircle);
		circle.setOnCheckedChangeListener(this);
		ColorStateList colors = getResources().getColorStateList(R.color.color_radio_button_selector);
		for (Subject subject : SubjectManager.getInstance().getSubjectList()) {
			RadioButton radioButton = new RadioButton(context);
			// The subject id string becomes the button id, so onCheckedChanged turns checkedId
			// straight back into subjectId; a non-numeric id would throw NumberFormatException
			// here.
			radioButton.setId(Integer.parseInt(subject.id));
			radioButton.setButtonDrawable(android.R.color.transparent);
			radioButton.setPadding(20, 20, 20, 20);
			radioButton.setGravity(Gravity.CENTER);
			radioButton.setTextColor(colors);
			radioButton.setBackgroundResource(R.drawable.selector_radio_button);
			radioButton.setText(subject.name);
			circle.addView(radioButton);
		}
		// 不用 check(id)：它会回调两次，加载两遍
		if (circle.getChildCount() > 0) {
			((RadioButton) circle.getChildAt(0)).setChecked(true);
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	private void loadActivities() {
		activityLoading = true;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The offset is the number of activities already held, with 15 per page.
		params.add(new BasicNameValuePair("start_pos", "" + activityArray.size()));
		params.add(new BasicNameValuePair("list_num", "15"));
		new Thread(new ConnectPHPToGetJSON(ConstUtils.BASEURL + "activity_list.php", activityHandler, params)).start();
	}

	private void loadFeeds() {
		feedLoading = true;
		// Zero means no logged-in user; only a non-zero id is sent as favor_user_id.
		int uid = UserSessionUtils.getIntUserInfo(context, UserSessionUtils.kUserId);
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("subject_id", subjectId));
		params.add(new BasicNameValuePair("type", "1,2"));
		params.add(new BasicNameValuePair("is_active", "1"));
		params.add(new BasicNameValuePair("order", "1"));
		if (uid != 0) {
			params.add(new BasicNameValuePair("favor_user_id", "" + uid));
		}
		params.add(new BasicNameValuePair("pageno", "" + pageno));
		params.add(new BasicNameValuePair("pagesize", "15"));
		new Thread(new ConnectPHPToGetJSONGet(ConstUtils.BASEURL2 + "paper/list", feedHandler, params)).start();
	}

	// 换学科或刷新：清空后从第一页重新加载
	private void reloadFeeds() {
		// Clearing and notifying before the request empties the list at once, and resetting pageno
		// makes onScroll page from the first page again.
		feedArray.clear();
		feedAdapter.notifyDataSetChanged();
		pageno = 1;
		loadFeeds();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// checkedId is the subject id set on each button in onCreateView.
		subjectId = "" + checkedId;
		reloadFeeds();
	}

	// 发了新帖或换了专业：重新加载学科圈
	public void onEventMainThread(Event.RefreshEvent event) {
		// Only events whose needRefresh is true reload the list.
		if (event.needRefresh()) {
			reloadFeeds();
		}
	}

	// 自己学科的帖子直接发表时，FirstPostActivity 以结果码 1 返回；帖子详情(请求码 2)以结果码 1 返回这一行的计数
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 2 with result 1 is a returning post detail: updateFeed applies data to the
		// matching row and the list is redrawn only if it reports a change. Any other request with
		// result 1, such as posting from request 1, reloads the whole list.
		if (resultCode == 1 && requestCode == 2) {
			if (FeedListActivity.updateFeed(feedArray, data)) {
				feedAdapter.notifyDataSetChanged();
			}
		} else if (resultCode == 1) {
			reloadFeeds();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.first_et_paper_search:
			startActivity(new Intent(context, FirstSearchActivity.class));
			break;
		case R.id.btn_information:
			showGroups(((Button) v).getText(), CONFER_NAMES, CONFER_ICONS, 1);
			break;
		case R.id.btn_study:
			showGroups(((Button) v).getText(), STUDY_NAMES, STUDY_ICONS, 11);
			break;
		case R.id.btn_job:
			showGroups(((Button) v).getText(), JOB_NAMES, JOB_ICONS, 19);
			break;
		case R.id.btn_send_message:
			// A user id of 0 opens the login screen instead of the posting screen.
			if (UserSessionUtils.getIntUserInfo(context, UserSessionUtils.kUserId) == 0) {
				startActivity(new Intent(context, LoginNewActivity.class));
			} else {
				intent = new Intent(context, FirstPostActivity.class);
				// The posting screen gets the current subject, and its result comes back to
				// onActivityResult under request code 1.
				intent.putExtra("selectedSubjectId", subjectId);
				startActivityForResult(intent, 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 一类的分组九宫格(多于九个时接着下一个九宫格)，点格子打开这个分组的列表。
	 */
	private void showGroups(CharSequence title, final String[] names, int[] icons, final int firstGroup) {
		final Dialog dialog = new Dialog(context);
		LinearLayout grids = new LinearLayout(context);
		grids.setOrientation(LinearLayout.VERTICAL);
		View grid = null;
		for (int i = 0; i < names.length; i++) {
			// Every ninth name starts a new grid; e.g. the ten information groups fill one grid
			// and put the tenth in the first cell of a second.
			if (i % 9 == 0) {
				grid = LayoutInflater.from(context).inflate(R.layout.layout_type_nine_grid, grids, false);
				grids.addView(grid);
			}
			((ImageView) grid.findViewById(CELLS[i % 9][1])).setImageResource(icons[i]);
			((TextView) grid.findViewById(CELLS[i % 9][2])).setText(names[i]);
			View cell = grid.findViewById(CELLS[i % 9][0]);
			// Cells are shown one by one, so cells after the last name in a grid keep the
			// visibility the layout gives them.
			cell.setVisibility(View.VISIBLE);
			// i is copied to a final local so each listener keeps its own index.
			final int n = i;
			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Group ids run upward from firstGroup: the third study cell opens group 13.
					int group = firstGroup + n;
					Intent intent = new Intent(context, listOf(group));
					intent.putExtra("conferTypeStr", names[n]);
					intent.putExtra("groupid", "" + group);
					startActivity(intent);
				}
			});
		}
		dialog.setTitle(title);
		dialog.setContentView(grids);
		dialog.show();
		// The size is set after show, once the dialog window exists, stretching the grids to full
		// width.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	// 资讯 1、2、10 有子分组和标签，3-9 没有；学习 11-18；就业 19-24
	private static Class<?> listOf(int group) {
		// For example group 5 gives InformationListStyle2Activity, 15 StudyInfoListActivity and 20
		// JobInfoListActivity.
		if (group == 1 || group == 2 || group == 10) {
			return InformationListStyle1Activity.class;
		}
		if (group < 10) {
			return InformationListStyle2Activity.class;
		}
		return group <= 18 ? StudyInfoListActivity.class : JobInfoListActivity.class;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		// Activity rows open their details by id; post rows pass their whole map and position
		// under request code 2, so the row can be updated on return.
		if (parent == activityListView) {
			intent = new Intent(context, ActivityDetailsActivity.class);
			intent.putExtra("id", activityArray.get(position).get("id"));
		} else {
			intent = new Intent(context, FeedDetailActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("feed", feedArray.get(position));
			startActivityForResult(intent, 2);
			return;
		}
		startActivity(intent);
	}

	// 滚到最后一行时加载下一页
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Nothing happens until the last row is at least partly visible, and an empty list never
		// triggers loading.
		if (totalItemCount == 0 || firstVisibleItem + visibleItemCount < totalItemCount) {
			return;
		}
		// Activities page by offset until activityTotal is reached; posts raise pageno before the
		// request and stop at total_pages.
		if (view == activityListView && !activityLoading && activityArray.size() < activityTotal) {
			loadActivities();
		} else if (view == feedListView && !feedLoading && pageno < total_pages) {
			pageno++;
			loadFeeds();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
