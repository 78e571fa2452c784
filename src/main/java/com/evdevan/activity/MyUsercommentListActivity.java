/*
 * Shows two paged comment lists for the user id from the Intent: comments that user received as a
 * teacher and comments that user sent, each in its own XListView with its own page counters and
 * flags. The status field decides which list is visible and which one onRefresh and onLoadMore act
 * on. onCreate requests page 1 of the received list, and of the sent list too when viewing the
 * user's own comments, then shows the received list. Each request runs on a background thread, and
 * its reply goes to that list's Handler, which turns items into maps, appends them and refreshes
 * the adapter.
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
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.UserCommentListAdapter;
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
 * 我的口碑列表
 */
public class MyUsercommentListActivity extends Activity implements XListView.IXListViewListener,View.OnClickListener{
	private Context context;
	
	private XListView receivedUsercommentListView;//老师收到学生的评价
	private XListView sendUsercommentListView;//学生发送给老师的评价
	/**
	 * Each entry maps the nine item keys written by the handlers to strings; the handlers assign
	 * this same list object to the adapter's mArray, so clearing it also empties what the adapter
	 * shows.
	 */
	public ArrayList<HashMap<String,String>> mArray_received;//老师收到学生评价数据集合
	public ArrayList<HashMap<String,String>> mArray_send;//学生发送给老师评价数据集合
	private UserCommentListAdapter receivedAdapter;//老师收到学生的评论适配器
	private UserCommentListAdapter sendAdapter;//学生发送给老师的评论适配器
	private int list_num_received;
	/**
	 * Running count of items in all replies, including items skipped for a missing id; it is only
	 * read by the page-load log and reset on refresh.
	 */
	private int start_pos_received;
	/**
	 * Last page requested; onLoadMore increments it before sending, and onRefresh sets it to 0 so
	 * the next request is page 1.
	 */
	private int pageno_received=1;//当前页码
	private int pagesize_received=15;//每页条数
	/**
	 * Page count from the latest successful reply; while it is 0, before any reply, onLoadMore
	 * sends nothing unless a refresh is pending.
	 */
	private int total_pages_received=0;//共*页
	private int total_num_received;
	/**
	 * Set by onRefresh so the next onLoadMore runs even though pageno is not below total_pages;
	 * that call clears it again.
	 */
	private boolean isRefresh_received = false;//判断是否是刷新
	
	private int list_num_send;
	private int start_pos_send;
	private int pageno_send=1;//当前页码
	private int pagesize_send=15;//每页条数
	private int total_pages_send=0;//共*页
	private int total_num_send;
	private boolean isRefresh_send = false;//判断是否是刷新
	
	private ImageView backImg;
	private TextView tvTitle;//顶部title
	private TextView receivedCommentBtn;//老师收到学生的评论按钮
	private TextView sendCommentBtn;//学生发送给老师的评论按钮
	/**
	 * 1 means the sent list is visible and 2 means the received list is visible; setStatus flips
	 * between them, and onCreate calls it once, so the screen starts at 2.
	 */
	private int status = 1;//状态
	private int ownertype;//用户类型：老师或者学生
	
	private SharedPreferences shared;
	private String userId;
	private ProgressDialogShowOrHide pdsh;
	public static final int TYPE_MYCOMMENTLIST=0;//我的口碑
	public static final int TYPE_OTHERSCOMMENTLIST=1;//TA的口碑
	private int result_received;//老师收到学生的评论列表请求到的结果
	private int result_send;//学生发送给老师的评论列表请求到的结果
	/**
	 * The user id is appended to the path for each request; paging goes in the pageno and pagesize
	 * parameters.
	 */
	private String URL_GETCOMMENTLIST_RECEIVED = ConstUtils.BASEURL2+"user_comment/list/teacher_user_id/";//老师收到学生的评论列表请求链接
	private String URL_GETCOMMENTLIST_SEND = ConstUtils.BASEURL2+"user_comment/list/comment_user_id/";//学生发送给老师的评论列表请求链接
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_usercomment_list);
		context = this;
		shared =MyUsercommentListActivity.this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);//获取存储的用户信息
		ownertype = shared.getInt("ownertype", 0);//得到当前用户类型
		Intent intent = getIntent();
		userId = intent.getStringExtra("userId");
		
		mArray_received = new ArrayList<HashMap<String,String>>();//初始化老师收到学生评论列表
		mArray_send= new ArrayList<HashMap<String,String>>();//初始化学生发送给老师评论列表
		
		//找控件
		findView();
		
		// The default 0 is the user's own comment list. For another user's list both tab buttons
		// are hidden, the title shows instead, and only the received list is requested below.
		int commentListType= intent.getIntExtra("commentListType", 0);
		if(commentListType==TYPE_OTHERSCOMMENTLIST){
			receivedCommentBtn.setVisibility(View.GONE);
			sendCommentBtn.setVisibility(View.GONE);
			tvTitle = (TextView) findViewById(R.id.select_titleTv);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText("TA的口碑");
		}
		
		//2.1 老师收到学生的评论列表
		receivedUsercommentListView = (XListView) findViewById(R.id.listview_my_received_comment_list);
		receivedUsercommentListView.setPullLoadEnable(true);//设置可以加载更多
		receivedUsercommentListView.setPullRefreshEnable(true);//设置可以刷新
		receivedUsercommentListView.setRefreshTime();//设置刷新时间
		receivedUsercommentListView.setXListViewListener(this,1);//设置监听
		receivedAdapter = new UserCommentListAdapter(context,mArray_received);//加载数据
		receivedUsercommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				int listIdx = position - 1;//here is the list index
		
			}
		});
		//2.1.1监听滑动列表
		receivedUsercommentListView.setOnScrollListener(new  AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// 距离列表底部不足7条时自动加载更多
				if(firstVisibleItem+visibleItemCount+7 >= totalItemCount && !loadingmore_received){
					Log.v("AutoLoad", "Start to Autoloadmore ");
					if(
							// the condition: means the list is empty
							(firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
							||
							// the condition: means there is no more data to load
							listfull_received)
					{
						Log.v("AutoLoad", "loadmore false ");
					}
					else{
						// onLoadMore ignores its argument and picks the list by status, so this
						// loads the visible list, not necessarily the view that scrolled.
						onLoadMore(0);//开始加载更多当前选项卡
					}
				}
			}
		});
		
		//2.2 其他人给老师的评论列表
		sendUsercommentListView = (XListView) findViewById(R.id.listview_my_send_comment_list);
		sendUsercommentListView.setPullLoadEnable(true);//设置可以加载更多
		sendUsercommentListView.setPullRefreshEnable(true);//设置可以刷新
		sendUsercommentListView.setRefreshTime();//设置刷新时间
		sendUsercommentListView.setXListViewListener(this,1);//设置监听
		sendAdapter = new UserCommentListAdapter(context,mArray_send);//加载数据
		sendUsercommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						int listIdx = position - 1;//here is the list index
						
					}
		});
		sendUsercommentListView.setOnScrollListener(new  AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// 距离列表底部不足7条时自动加载更多
				if(firstVisibleItem+visibleItemCount+7 >= totalItemCount && !loadingmore_send){
					Log.v("AutoLoad", "Start to Autoloadmore ");
					if(
					   // the condition: means the list is empty
					   (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
					   ||
					   // the condition: means there is no more data to load
					   listfull_send)
					{
						Log.v("AutoLoad", "loadmore false ");
					}
					else{
						onLoadMore(0);//开始加载更多当前选项卡
					}
				}
			}
		});
		
		//3. 老师收到学生的评论列表
		pageno_received = 1;//默认从第1页开始
		pagesize_received = 15;//默认数量15条
		ArrayList<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("pageno", pageno_received+""));
		params.add(new BasicNameValuePair("pagesize", pagesize_received+""));
		new Thread(new ConnectPHPToGetJSONGet(URL_GETCOMMENTLIST_RECEIVED+userId+"", handler_received,params)).start();	

		// The sent list is requested only for the user's own comments; for another user's list it
		// stays empty.
		if(commentListType==TYPE_MYCOMMENTLIST){
			//4. 学生发送给老师的评论列表
			pageno_send = 1;//默认从第1页开始
			pagesize_send = 15;//默认数量15条
			ArrayList<BasicNameValuePair> params1=new ArrayList<BasicNameValuePair>();
			params1.add(new BasicNameValuePair("pageno", pageno_send+""));
			params1.add(new BasicNameValuePair("pagesize", pagesize_send+""));
			new Thread(new ConnectPHPToGetJSONGet(URL_GETCOMMENTLIST_SEND+userId+"", handler_send,params1)).start();
		}
	     
		// Runs while status is 1, so it shows the received list and sets status to 2 before any
		// reply arrives.
		setStatus();
		pdsh = new ProgressDialogShowOrHide();
		// One dialog covers both first requests; whichever reply comes first hides it.
		pdsh.showCustomProgrssDialog("", context);//显示加载框
	}
	    
	@Override
	public void onRefresh(int id) {
		// Only the visible list is reset. Its array is cleared, which also clears the adapter's
		// rows once the handler has assigned it, and loadmoreFlg is set so the next reply only
		// notifies the adapter.
		if(status == 2){
			loadmoreFlg_received = true;
			start_pos_received=0;
			list_num_received = 15;
			mArray_received.clear();
			listfull_received=false;
			loadingmore_received=false;
			// pageno 0 together with isRefresh lets the next onLoadMore pass its check and request
			// page 1; total_pages 0 keeps any further call from loading until that reply arrives.
			pageno_received=0;
			total_pages_received=0;
			isRefresh_received=true;
		}
		else{
			loadmoreFlg_send = true;
			start_pos_send=0;
			list_num_send = 15;
			mArray_send.clear();
			listfull_send=false;
			loadingmore_send=false;
			pageno_send=0;
			total_pages_send=0;
			isRefresh_send=true;
		}
		if (pdsh==null) {
			pdsh = new ProgressDialogShowOrHide();
		}
		// Nothing here starts a request: XListView then lays the list out again, its scroll
		// listener calls onLoadMore, and that reply's handler hides the dialog.
		pdsh.showCustomProgrssDialog("", context);//显示加载框
    }

	/**
	 * loadmoreFlg makes the handler notify the adapter instead of attaching it; loadingmore is
	 * true while a page request is pending and blocks auto-load; listfull is set once the last
	 * page arrives and also blocks auto-load.
	 */
	boolean loadmoreFlg_received = false;
	boolean loadingmore_received = false;
	boolean listfull_received = false;
	boolean loadmoreFlg_send = false;
	boolean loadingmore_send = false;
	boolean listfull_send = false;
	@Override
	public void onLoadMore(int id) {
		// Example: after page 1 of 3, 1 < 3 so page 2 is requested; after page 3, 3 < 3 fails and
		// nothing is sent.
		if(status == 2){
			if(pageno_received<total_pages_received||isRefresh_received){
				if(isRefresh_received) isRefresh_received=false;
				loadmoreFlg_received = true;
				// Set before the thread starts so scroll events during the request do not send a
				// duplicate; the handler clears it.
				loadingmore_received=true;
				pageno_received++;
				ArrayList<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("pageno", pageno_received+""));
				params.add(new BasicNameValuePair("pagesize", pagesize_received+""));
				new Thread(new ConnectPHPToGetJSONGet(URL_GETCOMMENTLIST_RECEIVED+userId+"", handler_received,params)).start();	
				Log.v("PageLoad", "start_pos == " + start_pos_received);
			}
		}
		else{
			if(pageno_send<total_pages_send||isRefresh_send){
				if(isRefresh_send) isRefresh_send=false;
				loadmoreFlg_send = true;
				loadingmore_send=true;
				pageno_send++;
				ArrayList<BasicNameValuePair> params1=new ArrayList<BasicNameValuePair>();
				params1.add(new BasicNameValuePair("pageno", pageno_send+""));
				params1.add(new BasicNameValuePair("pagesize", pagesize_send+""));
				new Thread(new ConnectPHPToGetJSONGet(URL_GETCOMMENTLIST_SEND+userId+"", handler_send,params1)).start();
				Log.v("PageLoad", "start_pos == " + start_pos_send);
			}
		}
	}
	
	/**
	 * Created as a field on the main thread, so replies are handled there and may update views;
	 * the shared dialog is hidden on every reply.
	 */
	private Handler handler_received = new Handler(){//异步处理
		@Override
		public void handleMessage(Message msg) {
			if(pdsh!=null){
				pdsh.hideCustomProgressDialog();//加载框消失
			}
			// Cleared before parsing, so a failed or unparsable reply lets auto-load try again on
			// the next scroll.
			loadingmore_received=false;
			if (msg.obj == null) {
				Toast.makeText(MyUsercommentListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject json = (JSONObject)msg.obj;
					result_received = json.getInt("result");
					// A non-zero result adds nothing and leaves the full flag and the pull-to-load
					// setting as they are.
					if (result_received == 0) {
						JSONObject data = json.getJSONObject("data");
						// getInt throws if total_count or total_pages is missing; the exception is
						// only printed and no items are added. An exception partway through the
						// loop keeps the items already added.
						total_num_received = data.getInt("total_count");
						total_pages_received = data.getInt("total_pages");
						JSONArray  mJSONArray = data.optJSONArray("list");
						if(mJSONArray!= null){
							for (int i=0; i<mJSONArray.length();i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								String id = jsonItem.optString("id", "");
								// Items whose id is empty or the literal text null are skipped; in
								// the other fields the text null becomes an empty string, or 0 for
								// score.
								if(!id.isEmpty()&&!id.equals("null")){
									String score =jsonItem.optString("score", "0");
									if(score.equals("null")) score = "0";
									String comment = jsonItem.optString("comment", "");
									if(comment.equals("null")) comment = "";
									String created_on = jsonItem.optString("created_on", "");
									if(created_on.equals("null")) created_on = "";
									String comment_user_id = jsonItem.optString("comment_user_id", "");
									if(comment_user_id.equals("null")) comment_user_id = "";
									String cu_user_name = jsonItem.optString("cu_user_name", "");
									if(cu_user_name.equals("null")) cu_user_name = "";
									String comment_user_headpic = jsonItem.optString("comment_user_headpic", "");
									if(comment_user_headpic.equals("null")) comment_user_headpic = "";
									String comment_user_school = jsonItem.optString("comment_user_school", "");
									if(comment_user_school.equals("null")) comment_user_school = "";
									String comment_user_ownertype = jsonItem.optString("comment_user_ownertype", "");
									if(comment_user_ownertype.equals("null")) comment_user_ownertype = "";
									
									HashMap<String,String> map = new HashMap<String,String>();
									map.put("id", id);//评论id
									map.put("score", score);//评论老师的分数
									map.put("comment", comment);//评论老师的内容
									map.put("created_on", created_on);//评论老师的时间
									map.put("comment_user_id", comment_user_id);//评论老师的id
									map.put("cu_user_name", cu_user_name);//评论老师的名字
									map.put("comment_user_headpic", comment_user_headpic);//评论老师的头像
									map.put("comment_user_school", comment_user_school);//评论老师的学校
									map.put("comment_user_ownertype", comment_user_ownertype);//评论老师的类型:学生or老师
									mArray_received.add(map);
								}
							}
							// Advances by the raw array length, so skipped items still count.
							start_pos_received=start_pos_received+mJSONArray.length();
							// Only a reply to a request made before any onLoadMore or onRefresh
							// call has this flag false and attaches the adapter; later replies
							// just notify it.
							if(loadmoreFlg_received) {
								//load more
								receivedAdapter.mArray =  mArray_received;
								receivedAdapter.notifyDataSetChanged();
							}
							else{
								receivedUsercommentListView.setAdapter(receivedAdapter);//加载数据列表
								receivedAdapter.mArray = mArray_received;
								receivedAdapter.notifyDataSetChanged();
							}
							
							// Example: page 2 of 2 sets listfull and turns pull-to-load off; a
							// reply with total_pages 0 also counts as full. A reply without a list
							// array skips this check.
							if(pageno_received >=total_pages_received){//已到最底页
								listfull_received = true;
								receivedUsercommentListView.setPullLoadEnable(false);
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
	
	/**
	 * Same steps as handler_received, applied to the sent list's array, adapter, view, counters
	 * and flags.
	 */
	private Handler handler_send = new Handler(){//异步处理
		@Override
		public void handleMessage(Message msg) {
			if(pdsh!=null){
				pdsh.hideCustomProgressDialog();//加载框消失
			}
			loadingmore_send=false;
			if (msg.obj == null) {
				Toast.makeText(MyUsercommentListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject json = (JSONObject)msg.obj;
					result_send = json.getInt("result");
					if (result_send == 0) {
						JSONObject data = json.getJSONObject("data");
						total_num_send = data.getInt("total_count");
						total_pages_send = data.getInt("total_pages");
						JSONArray  mJSONArray = data.optJSONArray("list");
						if(mJSONArray!= null){
							for (int i=0; i<mJSONArray.length();i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								String id = jsonItem.optString("id", "");
								if(!id.isEmpty()&&!id.equals("null")){
									String score =jsonItem.optString("score", "0");
									if(score.equals("null")) score = "0";
									String comment = jsonItem.optString("comment", "");
									if(comment.equals("null")) comment = "";
									String created_on = jsonItem.optString("created_on", "");
									if(created_on.equals("null")) created_on = "";
									String comment_user_id = jsonItem.optString("comment_user_id", "");
									if(comment_user_id.equals("null")) comment_user_id = "";
									String cu_user_name = jsonItem.optString("cu_user_name", "");
									if(cu_user_name.equals("null")) cu_user_name = "";
									String comment_user_headpic = jsonItem.optString("comment_user_headpic", "");
									if(comment_user_headpic.equals("null")) comment_user_headpic = "";
									String comment_user_school = jsonItem.optString("comment_user_school", "");
									if(comment_user_school.equals("null")) comment_user_school = "";
									String comment_user_ownertype = jsonItem.optString("comment_user_ownertype", "");
									if(comment_user_ownertype.equals("null")) comment_user_ownertype = "";
									
									HashMap<String,String> map = new HashMap<String,String>();
									map.put("id", id);//评论id
									map.put("score", score);//评论老师的分数
									map.put("comment", comment);//评论老师的内容
									map.put("created_on", created_on);//评论老师的时间
									map.put("comment_user_id", comment_user_id);//评论老师的id
									map.put("cu_user_name", cu_user_name);//评论老师的名字
									map.put("comment_user_headpic", comment_user_headpic);//评论老师的头像
									map.put("comment_user_school", comment_user_school);//评论老师的学校
									map.put("comment_user_ownertype", comment_user_ownertype);//评论老师的类型:学生or老师
									mArray_send.add(map);
								}
							}
							// Counts skipped items as well, matching the received list.
							start_pos_send=start_pos_send+mJSONArray.length();
							if(loadmoreFlg_send) {
								//load more
								sendAdapter.mArray =  mArray_send;
								sendAdapter.notifyDataSetChanged();
							}
							else{
								sendUsercommentListView.setAdapter(sendAdapter);//加载数据列表
								sendAdapter.mArray = mArray_send;
								sendAdapter.notifyDataSetChanged();
							}
							
							// Reaching the last page stops auto-load and pull-to-load for the sent
							// list only.
							if(pageno_send >=total_pages_send){//已到最底页
								listfull_send = true;
								sendUsercommentListView.setPullLoadEnable(false);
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
	
	/**
	 * 查找控件
	 */
	private void findView() {
		//1.返回
		backImg = (ImageView) findViewById(R.id.btn_title_back_select);
		backImg.setOnClickListener(this);//实现点击监听
		//2.TA收到的评论
		receivedCommentBtn = (TextView) findViewById(R.id.title_left_btn);
		// The left button stands for the received list and the right button for the sent list,
		// matching the two branches of setStatus.
		receivedCommentBtn.setText("他人评价");
		receivedCommentBtn.setOnClickListener(this);//实现点击监听
		//3.其他给老师的评论
		sendCommentBtn = (TextView) findViewById(R.id.title_right_btn);
		sendCommentBtn.setText("自己评价");
		sendCommentBtn.setOnClickListener(this);//实现点击监听
	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back_select:
			finish();
			break;
		case R.id.title_left_btn://TA的口碑
			// Each button acts only while its own list is hidden; because setStatus toggles,
			// calling it from the already selected tab would switch away.
			if(status==1){
				setStatus();
			}
			break;
		case R.id.title_right_btn://我的口碑
			if(status==2){
				setStatus();
			}
			break;
		}
	}
	
	/**
	 * 设置我的口碑与TA的口碑显示
	 */
	private void setStatus() {
		// Switching only changes which view is visible and how the buttons look; neither list is
		// reloaded, and each keeps its rows and paging state.
		if(status == 1){//切换到TA的口碑
			// The selected button gets its select drawable and the 0xffff006c text color, the
			// other its unselect drawable and opaque white text.
			receivedCommentBtn.setBackgroundResource(R.drawable.btn_left_select);
			receivedCommentBtn.setTextColor(0xffff006c);

			sendCommentBtn.setBackgroundResource(R.drawable.btn_right_unselect);
			sendCommentBtn.setTextColor(0xffffffff);
			
			sendUsercommentListView.setVisibility(View.GONE);
			receivedUsercommentListView.setVisibility(View.VISIBLE);
			status = 2;
		}else if(status == 2){//切换到我的口碑
			receivedCommentBtn.setBackgroundResource(R.drawable.btn_left_unselect);
			receivedCommentBtn.setTextColor(0xffffffff);
			
			sendCommentBtn.setBackgroundResource(R.drawable.btn_right_select);
			sendCommentBtn.setTextColor(0xffff006c);
			
			receivedUsercommentListView.setVisibility(View.GONE);
			sendUsercommentListView.setVisibility(View.VISIBLE);
			status = 1;
		}
	}
}
