/*
 * Shows a searchable, paged list of users from the user/list endpoint, filtered by a search key
 * and a subject id. Each request runs on its own thread through ConnectPHPToGetJSONGet, with
 * nHandler as its reply handler. nHandler parses each reply, appends rows to mArray, which it
 * shares with UserListAdapter, and turns paging off after the last page. onRefresh clears the list
 * and resets paging so that the next onLoadMore fetches page 1. onLoadMore is called by the list's
 * load-more callback and by the scroll listener when the end is near. A RefreshUserListEvent only
 * records a pending refresh and a subject id, and onResume carries it out.
 */
package com.evdevan.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.HisHomePageActivity;
import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.MainActivity;
import com.evdevan.adapter.UserListAdapter;
import com.evdevan.aq.R;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyListView;
import com.evdevan.view.XListView;
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoachFragment extends Fragment implements View.OnClickListener, XListView.IXListViewListener {

	private static final String TAG = "CoachFragment";
	
	private TextView tv;
	private ImageView iv_people;
	private ImageView btn_title_back;
	private SharedPreferences shared;
	private int uid;
	private int ownertype;
	private String specialId;
	private String subjectId;
	
	private String URL_GETCOACHINFOS;
	private Context context;
	private MyListView coachInfosListView;
	
	int pageno = 1;				// 请求第一页的主题信息
	int pagesize = 15;		// 请求15行的数据
	/**
	 * Set from each reply. Until the first reply it is 0, so pageno >= total_pages holds and
	 * onLoadMore returns early unless a refresh is pending.
	 */
	int total_pages = 0;

	private EditText editUserSearch;
	private Button btnUserSearch;
	/**
	 * Sent as the "key" parameter. Empty means no search filter.
	 */
	private String userSearchKey = "";
	
	private ProgressDialogShowOrHide pdsh;
	private UserListAdapter listAdapter;
	/**
	 * Lets one onLoadMore pass the last-page guard after onRefresh has set both pageno and
	 * total_pages to 0.
	 */
	private boolean isRefresh = false;
	/**
	 * Set by onEventMainThread and used up in onResume, together with mSubjectId.
	 */
	private boolean mNeedRefresh = false;
	private String mSubjectId = "";
	public ArrayList<HashMap<String, String>> mArray;
	public int start_pos;
	public int list_num;
	protected int result;
	protected int total_num;

	public CoachFragment() {
		super();
		URL_GETCOACHINFOS = ConstUtils.BASEURL2 +"user/list";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.coach_fragment, null);
		context = getActivity();
		// 注册 RefreshUserListEvent，在 onDestroyView 里注销
		EventBus.getDefault().register(this);

		// Missing entries read as 0 or "". A uid of 0 is used in onClick to send the user to
		// login.
		shared = context.getSharedPreferences("userInfo", android.content.Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);
		specialId = shared.getString("specialtyId", "");
		subjectId = shared.getString("subjectId", "");

		btn_title_back = (ImageView) view.findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener( CoachFragment.this);
		btn_title_back.setVisibility(View.GONE);
		
		iv_people = (ImageView) view.findViewById(R.id.iv_people);
		iv_people.setVisibility(View.GONE);
		iv_people.setOnClickListener(this);
		
		editUserSearch = (EditText)view.findViewById(R.id.et_user_search);
		btnUserSearch = (Button)view.findViewById(R.id.btn_search);
		btnUserSearch.setOnClickListener(this);
		
		mArray = new ArrayList<HashMap<String, String>>();
		coachInfosListView = (MyListView) view.findViewById(R.id.listview_coach_infos);
		coachInfosListView.setPullLoadEnable(true);
		coachInfosListView.setRefreshTime();
		// Loads the first page right away. pageno is 1 here, so no onLoadMore call is involved.
		coachInfosListView.setXListViewListener(this, 1);
		listAdapter = new UserListAdapter(context, mArray);
	
		coachInfosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// Positions are offset by one from mArray: list position 1 is mArray index 0.
				// Positions past the data are ignored.
				int pos = position - 1;
				if (mArray.size() == 0) {
					return;
				}
				
				if (pos >= mArray.size()) {
					return;
				}

				HashMap<String, String> data = mArray.get(pos);

				String userId = data.get("id");
				String targetId = data.get("mobile");
				if (TextUtils.isEmpty(targetId)) {
					targetId = data.get("username");
					if (TextUtils.isEmpty(targetId)) {
						Toast.makeText(getActivity(), "取不到此用户ID", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				Intent intent = new Intent(context, HisHomePageActivity.class);
				intent.putExtra("userId", userId);
				intent.putExtra("target_id", targetId);
				startActivity(intent);
			} 
		});

		coachInfosListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Starts loading when the last visible row is within 7 of the end: first 10 plus
				// visible 8 plus 7 = 25, which meets a total of 25. loadingmore keeps this from
				// sending a second request while one is pending.
				if ((firstVisibleItem+visibleItemCount+7) >= totalItemCount) {
					if (loadingmore == false) {
						Log.v("autoload", "Start to Autoloadmore ");
						
						// 表示未完成初始化
						if (firstVisibleItem==0 && visibleItemCount==0 && totalItemCount==0) {
							return;
						}
						
						if (listfull) {
							return;
						}
						onLoadMore(0);
					}
				}
			}
		});
		
		coachInfosListView.setAdapter(listAdapter);

		start_pos = 0;
		list_num = 15;
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("key", userSearchKey));
		postParams.add(new BasicNameValuePair("subject_id", subjectId));
		postParams.add(new BasicNameValuePair("pageno",String.valueOf(pageno)));
		postParams.add(new BasicNameValuePair("pagesize",String.valueOf(pagesize)));
		new Thread(new ConnectPHPToGetJSONGet(URL_GETCOACHINFOS, nHandler, postParams)).start();
		
		pdsh = new ProgressDialogShowOrHide();
		return view;
	}

	/**
	 * Takes the reply of each request in msg.obj. A null obj is treated as a failed connection.
	 * Any reply ends the waiting state, so further loads may start.
	 */
	private Handler nHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			
			loadingmore = false;
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			}else {
				try {

					JSONObject json = (JSONObject) msg.obj;
					result = json.getInt("result");
					// A nonzero result or a missing data object leaves the list as it is.
					if (result != 0) {
						Log.w(TAG, "get user list failed");
						return;
					}
					
					JSONObject data = json.optJSONObject("data");
					if (data == null) {
						Log.w(TAG, "get user list failed, data is null");
						return;
					}
					
					total_num = data.optInt("total_count", 0);
					total_pages = data.optInt("total_pages", 0);
					Log.v("coachlog", "total_num == " + total_num);
					JSONArray mJSONArray = data.optJSONArray("list");
					if (mJSONArray != null) {
						
						for (int i = 0; i < mJSONArray.length(); i++) {
							JSONObject jsonItem = mJSONArray.optJSONObject(i);
							if (jsonItem != null) {
								
								String id = jsonItem.optString("id", "");
								// Items without a usable id are skipped. For the other fields,
								// optString gives the text "null" for JSON null, and that text is
								// replaced here by "" or "0", so the adapter never shows or parses
								// it.
								if (id.isEmpty() || id.equals("null")) {
									continue;
								}
								String username = jsonItem.optString("username", "");
								if (username.equals("null")) {
									username = "";
								}
								String mobile = jsonItem.optString("mobile", "");
								if (mobile.equals("null")) {
									mobile = "";
								}
								String headpic = jsonItem.optString("headpic", "");
								if (headpic.equals("null")) {
									headpic = "";
								}
								String school = jsonItem.optString("school", "");
								if (school.equals("null")) {
									school = "";
								}
								String ownertype = jsonItem.optString("ownertype", "");
								if (ownertype.equals("null")) {
									ownertype = "";
								}
								String paper_reply_count = jsonItem.optString("paper_reply_count", "0");
								if (paper_reply_count.equals("null")) {
									paper_reply_count = "0";
								}
								String user_avg_score = jsonItem.optString("user_avg_score", "0");
								if (user_avg_score.equals("null")) {
									user_avg_score = "0";
								}
								
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", id);
								map.put("username", username);
								map.put("mobile", mobile);
								map.put("headpic", headpic);
								map.put("school", school);
								map.put("ownertype", ownertype);
								map.put("paper_reply_count", paper_reply_count);
								map.put("user_avg_score", user_avg_score);
								
								mArray.add(map);
							}
						}
						
						// Grows by the full page length, skipped items included.
						start_pos+= mJSONArray.length();
						// loadmoreFlg stays false only for the first load from onCreateView. In
						// that case the adapter is attached again before the list is notified.
						if (loadmoreFlg) {
							listAdapter.mArray = mArray;
							listAdapter.notifyDataSetChanged();
						}else {
							coachInfosListView.setAdapter(listAdapter);
							listAdapter.mArray = mArray;
							listAdapter.notifyDataSetChanged();

						}

						// After the last page, both the scroll listener and pull-to-load stop
						// asking for more until onRefresh clears listfull.
						if (pageno >= total_pages) {
							
							listfull = true;
							
							// 关闭Xlistview自动加载
							coachInfosListView.setPullLoadEnable(false);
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
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		tv = (TextView)getView().findViewById(R.id.titleTv);
		tv.setText("辅导");
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Read again on resume, so a login made in another screen is picked up by the iv_people
		// handler.
		uid = shared.getInt("id", 0);
		
		// A pending event from while the fragment was hidden is applied here. Its subject id
		// replaces the one from preferences, and the list restarts from the top.
		if (mNeedRefresh) {
			
			mNeedRefresh = false;
			subjectId = mSubjectId;
			
			coachInfosListView.setSelection(0);
			onRefresh(1);
		}
	}
	
	@Override
	public void onDestroyView() {
		
		// Pairs with the register call in onCreateView, so each created view registers once and
		// unregisters once.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		
		super.onPause();
		Log.v("coachlog", "on pause");
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();

	}
	/**
	 * The three flags are shared by onRefresh, onLoadMore, the scroll listener and nHandler.
	 * loadingmore is true while a load-more request is pending, and listfull is true once the last
	 * page has arrived.
	 */
	boolean loadmoreFlg = false;
	boolean loadingmore = false;
	boolean listfull= false;

	@Override
	public void onRefresh(int id) {

		isRefresh = true;
		// Sends no request itself. With pageno 0, the next onLoadMore passes its guard through
		// isRefresh and increments pageno to 1, so the list is rebuilt from the first page.
		pageno = 0;
		total_pages = 0;
		loadmoreFlg = true;
		listfull = false;
		loadingmore = false;
		
		start_pos = 0;
		list_num = 15;
		mArray.clear();

		if(pdsh == null){
			pdsh = new ProgressDialogShowOrHide();
		}
		// The progress dialog is shown only while the fragment is visible. nHandler hides it when
		// a reply arrives.
		if (isVisible()) {
			pdsh.showCustomProgrssDialog("", context);
		}
		
	}

	@Override
	public void onLoadMore(int id) {

		// Past the last page it does nothing, except for the first call after a refresh.
		if (pageno >= total_pages) {
			if (isRefresh == false) {
				return;
			}
		}
		if (isRefresh) {
			isRefresh=false;
		}
		loadmoreFlg = true;
		loadingmore = true;					//标志网络等待状态
		// Incremented before the request, so the handler's pageno >= total_pages test checks the
		// page just requested.
		pageno++;
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("key", userSearchKey));
		postParams.add(new BasicNameValuePair("subject_id", subjectId));
		postParams.add(new BasicNameValuePair("pageno",String.valueOf(pageno)));
		postParams.add(new BasicNameValuePair("pagesize",String.valueOf(pagesize)));
		new Thread(new ConnectPHPToGetJSONGet(URL_GETCOACHINFOS, nHandler, postParams)).start();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_title_back:
			btn_title_back.setVisibility(View.GONE);
			editUserSearch.setText("");
			userSearchKey = "";
			coachInfosListView.setSelection(0);
			onRefresh(1);
			break;
		case R.id.btn_search:
			String key = editUserSearch.getText().toString();
			// Blank or whitespace-only input is ignored. Any other text is stored as typed and
			// starts a fresh search. The back button shown here clears the search again.
			if (key == null || key.trim().isEmpty()) {
				break;
			}
			userSearchKey = key;
			coachInfosListView.setSelection(0);
			onRefresh(1);
			btn_title_back.setVisibility(View.VISIBLE);
			break;
		case R.id.iv_people:
			// A uid of 0 means no saved user id, so the login screen opens. Otherwise the activity
			// switches to the "mine" tab.
			if(uid == 0){
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				((MainActivity)getActivity()).myOwnCheckedChanged(MainActivity.main_tab_RadioGroup,R.id.radio_mine);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called on the main thread by the EventBus naming convention. It only records the request,
	 * and onResume performs the refresh.
	 */
	public void onEventMainThread(Event.RefreshUserListEvent event) {
		
		mNeedRefresh = event.needRefresh();
		mSubjectId = event.getSubjectId();
	}
	
}
