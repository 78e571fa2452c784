/*
 * Shows either a signed-in user's profile page or a guest page, and sends taps on its rows to
 * other screens. onCreateView inflates the layout, reads uid from the "userInfo" preferences and
 * binds the views and click listeners. Each onResume rereads uid: for 0 it shows the guest panel
 * and fetches service info on a background thread; otherwise it shows the logged-in panel and
 * starts two fetches whose JSON replies reach meHandler and userHandler. Those handlers fill
 * shared String fields, update the text views and persist some profile values through
 * UserSessionUtils. onClick later copies those fields into Intent extras, so they stay null until
 * userHandler has run.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.FeedListActivity;
import com.evdevan.activity.HandwritingListActivity;
import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.MyAccountActivity;
import com.evdevan.activity.MyCoachListActivity;
import com.evdevan.activity.MyUsercommentListActivity;
import com.evdevan.activity.MyinviteActivity;
import com.evdevan.activity.MynoticeListActivity;
import com.evdevan.activity.MypaperListActivity;
import com.evdevan.activity.PersonalActivity;
import com.evdevan.activity.RegisterActivity;
import com.evdevan.activity.SettingActivity;
import com.evdevan.aq.R;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.UserSessionUtils;
import com.evdevan.view.RoundedWebImageView;
import com.mirirel.android.entity.Event;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Title bar text, filled in onCreateView.
	 */
	private TextView tv;
	
	private Context context;
	/**
	 * "userInfo" preferences, opened in onCreateView; onResume reads from it, so onCreateView must
	 * run first.
	 */
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	
	/**
	 * Profile fields written by userHandler and read by onClick; null until the first successful
	 * reply. A JSON null arrives from optString as the text "null" and is normalized before use.
	 */
	protected String id;
	protected String username;
	protected String school;
	protected String ownertype2;
	protected String specialty_name;
	protected String subject_name;
	protected String paper_reply_count;
	protected String user_avg_score;
	protected String posts_count;
	protected String handwriting_number;
	protected String my_headpic;
	protected String get_favor;
	protected String error;
	protected String description;
	private String generate_count;
	/**
	 * Read from the "ownertype" preference in onCreateView.
	 */
	private int ownertype;
	
	/**
	 * Filled by userHandler, set to "0" when the server sends null, and passed as extras to
	 * PersonalActivity.
	 */
	private String weixinStr;	
	private String alipayStr;
	private String gradeStr;
	private String jobStr;
	private String shopStr;	

	/**
	 * Exactly one of these two panels is visible; onResume chooses between them by uid.
	 */
	private FrameLayout layoutMineStatusLogin;
	private FrameLayout layoutMineStatusNotLogin;
	
	// 游客栏目：登录、注册
	private TextView tvRegister;
	private TextView tvLogin;
	
	// 我的登录背景图片，显示个人头像、昵称等信息
	private RoundedWebImageView mineHeadImg;
	private TextView mineUsername;
	private TextView mineSchool;
	private TextView mineIdentity;
	private TextView mineMajor;
	
	private ImageView mineHeadRight;

	private RadioGroup radioGroupJob;
	private int jobType;// 教师或者学生
	private RadioButton radioTeacher;
	private RadioButton radioStudent;

	// 个人点赞数、评论数、信誉分、批改数、帖子数
	private TextView tv_praise_number;
	private TextView tv_comments_number;
	private TextView tv_reputation_number;
	private TextView tv_handwriting_number;
	private TextView tv_post_number;
	

	// 标题栏：设置、返回
	private TextView titleSetting;
	private ImageView btn_title_back;

	// 已登录栏目：我的消息、消息数量提示
	// 已登录栏目：我的帖子、我的评论、我的感言、我的批改、我的账户
	// 已登录栏目：我的邀请、我的论判、我的辅导
	private LinearLayout layoutMineMyMsg;	
	private LinearLayout layoutMinePost;
	private LinearLayout layoutMineComment;
	private LinearLayout layoutMineReputation;
	private LinearLayout layoutHandwriting;
	private LinearLayout layoutMineMyaccount;
	private LinearLayout layoutMineMyInvite;
	private LinearLayout layoutMineMyPaper;
	private LinearLayout layoutMineMyCoach;
	private LinearLayout layoutMineJob;
	/**
	 * The tip dot is shown only when meHandler sees a notice count above zero.
	 */
	private ImageView ivMineNoticeTip;
	private TextView tvMineNoticeNum;
	private TextView tvMinePaperNum;

	/**
	 * One placeholder drawable serves for loading, empty URI and failure; images are cached in
	 * memory and on disk.
	 */
	private DisplayImageOptions optionsHead;
	private ImageLoader imageLoader;

	private String headpic;
	private String mobile;
	/**
	 * Logged-in user id from preferences; 0 means no user is logged in, and onClick sends guarded
	 * rows to the login screen.
	 */
	private int uid;
	
	// 获取我的信息
	private String URL_GETMEINFO = ConstUtils.BASEURL+"getmeinfo.php";
	protected String notice_num;				// 通知数量
	protected String paper_num;					// 论判数量
	protected String service_aboutme;			// 服务说明
	protected String service_tel;				// 联系方式
	protected String invite_url;				// 邀请好友的连接 
	/**
	 * Written by both meHandler and userHandler, so it holds the code of whichever reply was
	 * handled last.
	 */
	protected int result;
	
	/**
	 * Handles the getmeinfo reply: stores notice and paper counts, service info and the invite
	 * link, then updates the notice views and the app badge.
	 */
	private Handler meHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// A null reply is ignored without a message, unlike userHandler, which shows a toast.
			if(msg.obj != null)
			{
				try {
					// getInt throws JSONException when "result" is missing; the catch below then
					// skips the rest of the handling.
					result = ((JSONObject) msg.obj).getInt("result");
					if(result == 0)
					{
						// All five keys are required; if one is missing getString throws, and
						// fields assigned before it keep their new values.
						notice_num = ((JSONObject) msg.obj).getString("notice_num");
						paper_num = ((JSONObject) msg.obj).getString("paper_num");
						service_aboutme = ((JSONObject) msg.obj).getString("service_aboutme");
						service_tel = ((JSONObject) msg.obj).getString("service_tel");
						invite_url = ((JSONObject) msg.obj).getString("invite_url");
						
						// notice_num must be an integer string: "3" shows the tip dot, "0" hides
						// it. A non-numeric value raises NumberFormatException, which the
						// JSONException catch does not handle.
						if(Integer.parseInt(notice_num)>0)
							ivMineNoticeTip.setVisibility(View.VISIBLE);
						else 
							ivMineNoticeTip.setVisibility(View.GONE);
						tvMineNoticeNum.setText(notice_num);
						tvMinePaperNum.setText(String.valueOf(paper_num));
						// Also forwards the same count to the app badge through EventBus.
						setUnreadMessageNumber(notice_num);
					}
					else
					{
						// Any nonzero result shows a short failure toast and leaves the views as
						// they were.
						Toast.makeText(context, "\u83b7\u53d6\u4fe1\u606f\u5931\u8d25", Toast.LENGTH_SHORT).show();
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	//联系方式
	private String URL_GETSERVICETEL = ConstUtils.BASEURL+"getservice_tel.php";
	/**
	 * Used only on the guest path; it stores the service text and phone fields and updates no
	 * view.
	 */
	private Handler stelHandler = new Handler(){
		// This private field shadows the fragment's result, so guest replies never change the
		// outer value.
		private int result;
		public void handleMessage(Message msg) 
		{
			if (msg.obj != null) 
			{
				try {
					result = ((JSONObject) msg.obj).getInt("result");
					if (result == 0) 
					{
						service_aboutme = ((JSONObject) msg.obj)
								.getString("service_aboutme");
						service_tel = ((JSONObject) msg.obj)
								.getString("service_tel");
					}					 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	// 获取个人信息
	private String URL_GETUSERINFO = ConstUtils.BASEURL2+"user/id/";
	/**
	 * Handles the user-info reply: normalizes each field, persists the non-null ones and fills the
	 * profile header and counters.
	 */
	private Handler userHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// The try below is the body of this else, so a null reply shows only the long toast.
			if(msg.obj == null)
				Toast.makeText(context, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25", Toast.LENGTH_LONG).show();
			else
			try 
			{
				JSONObject json = (JSONObject)msg.obj;
				result = json.getInt("result");
				if(result == 0)
				{
					JSONObject jsonItem = json.getJSONObject("data");
					id = jsonItem.optString("id","");
					// An empty or "null" id returns at once, skipping every view update and the
					// super call.
					if(id.equals("null") || id.isEmpty())
						return;

					// id must parse as an integer here or NumberFormatException escapes the
					// handler.
					UserSessionUtils.saveIntUserInfo(context, "id", Integer.parseInt(id));
					
					username = jsonItem.optString("username", "");
					// A JSON null becomes an empty string and is not saved, so the stored value
					// from an earlier login is kept.
					if(username.equals("null"))
						username = "";
					else
						UserSessionUtils.saveUserInfo(context, "username", username);
					
					my_headpic = jsonItem.optString("headpic", "");
					if(my_headpic.equals("null"))
						my_headpic = "";
					else
						UserSessionUtils.saveUserInfo(context, "headpic", my_headpic);
					
					subject_name = jsonItem.optString("subject_name","");
					if(subject_name.equals("null"))
						subject_name = "";
					else
						UserSessionUtils.saveUserInfo(context, "subjectName", subject_name);
					
					specialty_name = jsonItem.optString("specialty_name","");
					if(specialty_name.equals("null"))
						specialty_name = "";
					else
						UserSessionUtils.saveUserInfo(context, "specialtyName", specialty_name);
					
					school = jsonItem.optString("school", "");
					if(school.equals("null"))
						school = "";
					else
						UserSessionUtils.saveUserInfo(context, "school", school);
					
					ownertype2 = jsonItem.optString("ownertype", "");
					if(ownertype2.equals("null"))
						ownertype2 = "";
					else
						UserSessionUtils.saveIntUserInfo(context, "ownertype", Integer.parseInt(ownertype2));
					
					description = jsonItem.optString("description", "");
					if(description.equals("null"))
						description = "";
					else
						UserSessionUtils.saveUserInfo(context, "description", description);
					
					paper_reply_count = jsonItem.optString("paper_reply_count", "");
					// Counters use "0" for a JSON null, but a missing key leaves "" from the
					// default; only user_avg_score defaults to "0" when missing.
					if(paper_reply_count.equals("null"))
						paper_reply_count = "0";
					
					user_avg_score =  jsonItem.optString("user_avg_score", "0");
					if(user_avg_score.equals("null"))
						user_avg_score =  "0";		
					
					posts_count = jsonItem.optString("posts_count", "");
					if(posts_count.equals("null"))
						posts_count = "0";	
					
					handwriting_number = jsonItem.optString("paper_count", "");
					if(handwriting_number.equals("null"))
						handwriting_number = "0";
					
					// Parsed and normalized here, but no view shows it.
					generate_count = jsonItem.optString("generate_count", "");
					if(generate_count.equals("null"))
						generate_count = "0";
					
					get_favor = jsonItem.optString("get_favor", "");
					if(get_favor.equals("null"))
						get_favor = "0";
					
					gradeStr = jsonItem.optString("grade", "");
					if (gradeStr.equals("null"))
						gradeStr = "0";
					
					weixinStr = jsonItem.optString("weixin", "");
					// "0" stands in for an absent payment value; non-null values are saved under
					// their own session keys.
					if(weixinStr.equals("null"))
						weixinStr = "0";
					else
						UserSessionUtils.saveUserInfo(context, "wechat_pay", weixinStr);
					
					alipayStr = jsonItem.optString("alipay", "");
					if(alipayStr.equals("null"))
						alipayStr = "0";		
					else
						UserSessionUtils.saveUserInfo(context, "alipay", alipayStr);
						
					shopStr = jsonItem.optString("shop", "");
					if(shopStr.equals("null"))
						shopStr = "0";
					else
						UserSessionUtils.saveUserInfo(context, "OnlineStoreUrl", shopStr);
							
					tv_praise_number.setText(get_favor);
					tv_comments_number.setText(paper_reply_count);
					
					// An empty username falls back to the nickname stored for a third-party
					// platform login, when a platform name is stored.
					if(TextUtils.isEmpty(username)){
						String platformName = UserSessionUtils.getThirdPlatformName(context);
						if(platformName != null){
							String nickName = UserSessionUtils.getThirdPlatformForUserName(context, platformName);
							mineUsername.setText(nickName);
						}else{
							mineUsername.setText(username);
						}
					}else{
						mineUsername.setText(username);
					}
					
					mineSchool.setText(school);	
					// Identity label comes from ConstUtils.getOwnerType applied to the raw
					// ownertype text.
					mineIdentity.setText(ConstUtils.getOwnerType(ownertype2));
					mineMajor.setText(specialty_name);	
					
					tv_handwriting_number.setText(handwriting_number);
					tv_post_number.setText(posts_count);						
					
					// user_avg_score is "0" when null or missing.
					float fScore = Float.parseFloat(user_avg_score);
					// A reply of "4.5" is parsed to 4.5f, then formatted by
					// ConstUtils.getFormattedFloat for the reputation view.
					String strScore = ConstUtils.getFormattedFloat(fScore);
					tv_reputation_number.setText(strScore);
	 			}
				else
					Toast.makeText(context, "\u83b7\u53d6\u4fe1\u606f\u5931\u8d25", Toast.LENGTH_SHORT).show();
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			super.handleMessage(msg);
		};
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine_fragment, null);
		// Kept for the handlers, which use it for toasts and session writes after the fetches
		// finish.
		context = getActivity();
		
		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Initial read only; onResume rereads uid, so logins and logouts made in other screens
		// show up on return.
		uid = shared.getInt("id", 0);
		ownertype=shared.getInt("ownertype", 0);
		Log.v("appdev", "Mine       >>>uid " + uid);
		
		layoutMineStatusLogin = (FrameLayout) view.findViewById(R.id.layout_mine_status_login);
		layoutMineStatusNotLogin = (FrameLayout) view.findViewById(R.id.layout_mine_status_notlogin);
		
		tvRegister = (TextView) view.findViewById(R.id.tv_mine_register);
		tvLogin = (TextView) view.findViewById(R.id.tv_mine_login);
		
		tvRegister.setOnClickListener(this);
		tvLogin.setOnClickListener(this);
		
		mineHeadImg = (RoundedWebImageView) view.findViewById(R.id.img_mine_head);
		mineHeadImg.setOnClickListener(this);
		mineUsername = (TextView) view.findViewById(R.id.mine_user_name);
		mineHeadRight = (ImageView) view.findViewById(R.id.profile_head_right);
		mineHeadRight.setOnClickListener(this);
        
		tv = (TextView) view.findViewById(R.id.titleTv);
		tv.setText("\u6211\u7684");
		titleSetting = (TextView) view.findViewById(R.id.titleSetting);
		titleSetting.setVisibility(View.VISIBLE);
		titleSetting.setOnClickListener(this);
		btn_title_back = (ImageView) view.findViewById(R.id.btn_title_back);
		btn_title_back.setVisibility(View.GONE);

		layoutMineMyMsg = (LinearLayout) view.findViewById(R.id.layout_mine_mymsg);
		layoutMineMyMsg.setOnClickListener(this);
		ivMineNoticeTip = (ImageView) view.findViewById(R.id.iv_mine_notice_tip);
		tvMineNoticeNum = (TextView) view.findViewById(R.id.tv_mine_notice_num);
		// Hidden at creation; meHandler sets its text but does not change its visibility.
		tvMineNoticeNum.setVisibility(View.GONE);
		

		layoutMinePost = (LinearLayout) view.findViewById(R.id.layout_post);
		layoutMinePost.setOnClickListener(this);
		layoutMineComment = (LinearLayout) view
				.findViewById(R.id.layout_comment);
		layoutMineComment.setOnClickListener(this);
		layoutMineReputation = (LinearLayout) view
				.findViewById(R.id.layout_reputation);
		layoutMineReputation.setOnClickListener(this);
		
		layoutHandwriting = (LinearLayout) view
				.findViewById(R.id.layout_handwriting);
		layoutHandwriting.setOnClickListener(this);		
		
		layoutMineMyaccount = (LinearLayout) view
				.findViewById(R.id.layout_mine_myaccount);
		layoutMineMyaccount.setOnClickListener(this);
		
		layoutMineMyInvite = (LinearLayout) view.findViewById(R.id.layout_mine_myInvite);
		layoutMineMyInvite.setOnClickListener(this);		
		
		layoutMineMyPaper = (LinearLayout) view
				.findViewById(R.id.layout_mine_mypaper);
		layoutMineMyPaper.setOnClickListener(this);
		
		layoutMineMyCoach = (LinearLayout) view
				.findViewById(R.id.layout_mine_coach);
		layoutMineMyCoach.setOnClickListener(this);
		
		tvMinePaperNum = (TextView) view.findViewById(R.id.tv_mine_paper_num);
		
		mineSchool=(TextView)view.findViewById(R.id.mine_school);
		
		mineIdentity=(TextView)view.findViewById(R.id.mine_identity);
		mineMajor=(TextView)view.findViewById(R.id.mine_major);

		tv_praise_number = (TextView) view
				.findViewById(R.id.tv_praise_number);

		tv_handwriting_number = (TextView) view
				.findViewById(R.id.tv_handwriting_number);

		tv_post_number = (TextView) view
				.findViewById(R.id.tv_post_number);

		tv_reputation_number = (TextView) view
				.findViewById(R.id.tv_reputation_number);

		tv_comments_number = (TextView) view
				.findViewById(R.id.tv_comments_number);
		

		optionsHead = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.icon_head_large)
			    .showImageForEmptyUri(R.drawable.icon_head_large)
			    .showImageOnFail(R.drawable.icon_head_large)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		imageLoader = ImageLoader.getInstance();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rereading on every resume keeps the panel choice and later click checks in step with the
		// stored login.
		uid = shared.getInt("id", 0);
		mobile = shared.getString("mobile", null);
			
		if (uid == 0) 
		{					
			layoutMineStatusLogin.setVisibility(View.GONE);
			layoutMineStatusNotLogin.setVisibility(View.VISIBLE);	
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// The guest request carries no parameters.
			new Thread(new ConnectPHPToGetJSON(URL_GETSERVICETEL, stelHandler, params)).start();	
		}else{			
			layoutMineStatusNotLogin.setVisibility(View.GONE);			
			layoutMineStatusLogin.setVisibility(View.VISIBLE);
			
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// The user id is posted as "uid" for getmeinfo.
			params.add(new BasicNameValuePair("uid",""+uid));
			new Thread(new ConnectPHPToGetJSON(URL_GETMEINFO, meHandler, params)).start();
			
			// 获取个人信息
			ArrayList<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
			ConnectPHPToGetJSONGet conn = new ConnectPHPToGetJSONGet(URL_GETUSERINFO + uid, userHandler, params2);
			// 2*60*1000 = 120000 ms, a two-minute read timeout that applies only to this user-info
			// request.
			conn.setReadTimeOut(2*60*1000);
			new Thread(conn).start();
		}

		// 显示头像
		headpic = shared.getString("headpic", "");
		if (!headpic.equals("")) 
		{
			imageLoader.displayImage(headpic, mineHeadImg, optionsHead);
		}else{
			// Without a saved picture, a third-party platform icon is used when a platform name is
			// stored, else the default drawable.
			String platformName = UserSessionUtils.getThirdPlatformName(context);
			if(platformName != null){
				String iconUrl = UserSessionUtils.getThirdPlatformForIconUrl(context, platformName);
				imageLoader.displayImage(iconUrl, mineHeadImg, optionsHead);
			}else{
				mineHeadImg.setImageResource(R.drawable.icon_head_large);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Rows other than register, login and settings send a guest (uid 0) to the login screen
		// instead of their target.
		Intent intent = null;
		switch (v.getId()) 
		{
		// Both head views open PersonalActivity with the same extras, taken from the last
		// userHandler reply; before one arrives "" + ownertype2 gives the text "null".
		case R.id.img_mine_head:
			intent = new Intent(context, PersonalActivity.class);
			intent.putExtra("grade", gradeStr);
			intent.putExtra("weixin", weixinStr);
			intent.putExtra("alipay", alipayStr);
			intent.putExtra("description",description);
			intent.putExtra("specialty_name",specialty_name);
			intent.putExtra("shop", shopStr);
			intent.putExtra("ownertype", ""+ownertype2);
			intent.putExtra("username", username);
			startActivity(intent);
			
			break;
		case R.id.profile_head_right:
			intent = new Intent(context, PersonalActivity.class);
			intent.putExtra("grade", gradeStr);
			intent.putExtra("weixin", weixinStr);
			intent.putExtra("alipay", alipayStr);
			intent.putExtra("description",description);
			intent.putExtra("specialty_name",specialty_name);
			intent.putExtra("shop", shopStr);
			intent.putExtra("ownertype", ""+ownertype2);
			intent.putExtra("username", username);
			startActivity(intent);
			break;
			
		case R.id.tv_mine_register:
			intent = new Intent(context, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_mine_login:
			intent = new Intent(context, LoginNewActivity.class);
			startActivity(intent);
			break;
			
		case R.id.layout_post:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, FeedListActivity.class);
				// feedListType 0 lists posts and 1 lists comments; both pass the user id as a
				// String extra.
				intent.putExtra("feedListType", 0);
				intent.putExtra("userId", "" + uid);
				startActivity(intent);
			}
			break;
			
		case R.id.layout_comment:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, FeedListActivity.class);
				intent.putExtra("feedListType", 1);
				intent.putExtra("userId", "" + uid);
				startActivity(intent);
			}
			break;
			
		case R.id.layout_reputation:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, MyUsercommentListActivity.class);
				intent.putExtra("userId", "" + uid);
				intent.putExtra("commentListType", 0);
				startActivity(intent);
			}
			break;
			
		case R.id.layout_handwriting:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, HandwritingListActivity.class);
				startActivity(intent);
			}
			break;			
			
		case R.id.layout_mine_mymsg:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, MynoticeListActivity.class);
				startActivity(intent);
			}
			break;
			
		case R.id.layout_mine_myaccount:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, MyAccountActivity.class);
				startActivity(intent);
			}
			break;
			
		case R.id.layout_mine_coach:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, MyCoachListActivity.class);
				startActivity(intent);
			}
			break;
			
		case R.id.layout_mine_myInvite:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, MyinviteActivity.class);
				// invite_url comes from meHandler and is still null if that reply has not arrived.
				intent.putExtra("invite_url",invite_url);
				startActivity(intent);
			}		
			break;		
			
		case R.id.layout_mine_mypaper:
			if (uid == 0) 
			{
				intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				intent = new Intent(context, MypaperListActivity.class);				
				startActivity(intent);
			}
			break;	
			
		// Settings opens without a login check.
		case R.id.titleSetting:
			intent = new Intent(context, SettingActivity.class);
			startActivity(intent);
			break;
			
			
		default:
			break;
		}
	}

	/**
	 * Maps the teacher choice to 1 and the student choice to 2; any other id leaves jobType
	 * unchanged.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == radioGroupJob) 
		{
			if (checkedId == radioTeacher.getId()) 
			{
				jobType = 1;
			} else if (checkedId == radioStudent.getId()) 
			{
				jobType = 2;
			}
		}
	}
	
	/**
	 * m must be an integer string, as in meHandler, or parseInt throws.
	 */
	private void setUnreadMessageNumber(String m){
		int count = Integer.parseInt(m);
		updateUnreadAppBadgeNumber(count);
	}
	
	private void updateUnreadAppBadgeNumber(int count){
		// Posts the count on the default EventBus inside an Event.BadgeEvent, and its subscribers
		// receive it.
		EventBus.getDefault().post(new Event.BadgeEvent(0,count,1));
	}
}
