/*
 * Settings screen that lets the user toggle sound and push notifications, see and clear cached
 * data, clear chat history, open password change, feedback and about screens, call support, and
 * log out. onCreate sends every row to the shared onClick switch and shows each switch's state
 * from the "settings" preferences. The stored login id from "userInfo" decides whether the
 * password and logout rows appear. Each onResume starts a background request whose JSON reply
 * arrives on one of two Handlers, which fill in the support phone and about text that onClick
 * later uses. Logout resets the stored identity, push alias and tags, chat login and badges, then
 * opens the login screen.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.DataCleanManager;
import com.evdevan.utils.GetFolderSizeManager;
import com.evdevan.utils.JPushManager;
import com.evdevan.utils.UILApplication;
import com.evdevan.utils.UserSessionUtils;
import com.evdevan.view.SwitchButton;
import com.mirirel.android.chatting.utils.FileHelper;
import com.mirirel.android.entity.Event;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity implements View.OnClickListener {

	private ImageView btn_title_back;
	private TextView tvTitle;
	private Context context;
	private LinearLayout layoutSettingPwd, layoutMineFeedback,
			layoutMineAbout, layoutMineServiceTel, layoutPwd,
			layoutClearCache,layoutClearChat;

	private TextView  tvCache, tvMineServicetel;
	private Button btnLoginExit;
	private SharedPreferences shared, sharedSettings;
	private SharedPreferences.Editor editor, editorSettings;
	protected int result;
	private Intent intent;
	protected String notice_num;
	protected String paper_num;
	protected String service_aboutme;
	protected String service_tel;
	protected String invite_url;
	private int id;
	private int uid;	
	private long cacheSize;
	private String cacheFormatSize;
	private String mobile;
	//设置缓存的根目录
	private File evdevanPath;
	private String mSavePath = "/mnt/sdcard/evdevan/";
	
	private String URL_GETSERVICETEL=ConstUtils.BASEURL + "getservice_tel.php";
	private String URL_GETMEINFO=ConstUtils.BASEURL + "getmeinfo.php";
	

	/**
	 * Set to the most recently created instance in onCreate, so other code can reach this screen.
	 */
	public static SettingActivity instance = null;
	private static final String TAG = SettingActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		context = this;
		instance = this;
		shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// 0 means "not logged in"; onResume uses the same default, and logout writes 0 back.
		id = shared.getInt("id", 0);
		sharedSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		editorSettings = sharedSettings.edit();
		// Both toggles default to on when no choice has been stored yet.
		boolean setting_sound = sharedSettings.getBoolean("sound", true);
		boolean setting_notice = sharedSettings.getBoolean("notice", true);
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("设置");	
		layoutPwd = (LinearLayout) findViewById(R.id.layout_pwd);
		layoutSettingPwd = (LinearLayout) findViewById(R.id.layout_setting_pwd);
		layoutSettingPwd.setOnClickListener(this);
		
		layoutMineAbout = (LinearLayout) findViewById(R.id.layout_mine_about);
		layoutMineAbout.setOnClickListener(this);
		layoutMineFeedback = (LinearLayout) findViewById(R.id.layout_mine_feedback);
		layoutMineFeedback.setOnClickListener(this);
		layoutMineServiceTel = (LinearLayout) findViewById(R.id.layout_mine_servicetel);
		tvMineServicetel = (TextView) findViewById(R.id.tv_mine_servicetel);
		layoutMineServiceTel.setOnClickListener(this);
		
		final SwitchButton sbSound = (SwitchButton) findViewById(R.id.wiperSwitch_sound);
		// The stored state is shown before the listener is attached, so this first call cannot
		// reach the listener and write the value back.
		sbSound.setSwitchOnOrOff(setting_sound);
		sbSound.setOnChangeListener(new SwitchButton.OnChangeListener() {

			@Override
			public void onChange(SwitchButton sb, boolean state) {
				editorSettings.putBoolean("sound", state);
				// commit writes synchronously, so the choice is on disk before the callback
				// returns.
				editorSettings.commit();				

			}
		});
		final SwitchButton sbNotice = (SwitchButton) findViewById(R.id.wiperSwitch_notice);
		sbNotice.setSwitchOnOrOff(setting_notice);
		sbNotice.setOnChangeListener(new SwitchButton.OnChangeListener() {

			@Override
			public void onChange(SwitchButton sb, boolean state) {
				editorSettings.putBoolean("notice", state);
				editorSettings.commit();
				// This switch controls JPush itself, not just a preference: off stops push
				// delivery for the whole app and on resumes it.
				if (state) {
					JPushInterface
							.resumePush(UILApplication.getInstance());
				} else {
					JPushInterface
							.stopPush(UILApplication.getInstance());
				}

			}
		});
		layoutClearCache = (LinearLayout) findViewById(R.id.layout_clear_cache);
		layoutClearCache.setOnClickListener(this);
		layoutClearChat = (LinearLayout) findViewById(R.id.layout_clear_chat);
		layoutClearChat.setOnClickListener(this);
		tvCache = (TextView) findViewById(R.id.tv_cache);
		// 缓存目录设置
	    evdevanPath = context.getCacheDir();
		File diskdir=ImageLoader.getInstance().getDiskCache().getDirectory();
		// 将手机中的所有缓存的大小存储到变量中
		cacheSize = GetFolderSizeManager.getFolderSize(evdevanPath);
		long cache2=GetFolderSizeManager.getFolderSize(diskdir);
		Log.v("settingcache", "cache dir2===="+cache2);
		cacheSize=cacheSize+cache2;
		// 将缓存的格式转换为合适的大小
		cacheFormatSize = GetFolderSizeManager.getFormatSize(cacheSize);
		// 显示缓存大小
		tvCache.setText(cacheFormatSize);
				
		btnLoginExit = (Button) findViewById(R.id.btn_login_exit);
		btnLoginExit.setOnClickListener(this);
		
		// Guests (id 0) get no password or logout rows. id is read only here, so a later login
		// shows up only when this activity is created again.
		if (id == 0) {
			layoutPwd.setVisibility(View.GONE);
			btnLoginExit.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on each resume, because the login state may have changed while another screen
		// was open.
		uid = shared.getInt("id", 0);
		mobile = shared.getString("mobile", null);
		// Guests fetch only the public support info. Logged-in users send their uid to fetch their
		// own info, which also carries the support fields. Each request runs on a new thread and
		// returns its JSON through the matching Handler, which runs on the main thread where it
		// was created.
		if(uid==0){
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			Thread threadgetmeinfo = new Thread(new ConnectPHPToGetJSON(URL_GETSERVICETEL, stelHandler,params));			
			threadgetmeinfo.start();
		}else{
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("uid", ""+uid));
			Thread threadgetmeinfo = new Thread(new ConnectPHPToGetJSON(URL_GETMEINFO, meHandler,params));			
			threadgetmeinfo.start();
		}
		
	}
	// 我信息json解析Handler
		private Handler meHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A null payload is reported as a network failure; otherwise a "result" of 0 in
				// the JSON means success.
				if (msg.obj == null) {
					Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				} else {
					try {
						// A missing key throws JSONException, which is only printed. Fields read
						// before the missing key keep their new values, and the label is not
						// updated.
						result=((JSONObject) msg.obj).getInt("result");
						if(result==0){
							notice_num=((JSONObject) msg.obj).getString("notice_num");
							paper_num=((JSONObject) msg.obj).getString("paper_num");
							service_aboutme=((JSONObject) msg.obj).getString("service_aboutme");
							service_tel=((JSONObject) msg.obj).getString("service_tel");	
							invite_url=((JSONObject) msg.obj).getString("invite_url");
							// Only service_tel is displayed. The other values stay in fields, and
							// service_aboutme is later passed to the about screen.
							tvMineServicetel.setText(service_tel);															
						}else{
							Toast.makeText(context, "获取信息失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
				
			}
			
			
		};
		// 服务电话json解析Handler
		private Handler stelHandler = new Handler() {
			// This field shadows the activity's result, so a guest reply never updates the outer
			// field.
			private int result;

			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
				} else {
					try {
						result=((JSONObject) msg.obj).getInt("result");
						// Unlike in meHandler, a non-zero result here is ignored without a
						// message, leaving earlier values in place.
						if(result==0){
							service_aboutme=((JSONObject) msg.obj).getString("service_aboutme");
							service_tel=((JSONObject) msg.obj).getString("service_tel");							
							tvMineServicetel.setText(service_tel);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
				
			}
	
};
	private void showSignDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("退出登录");
		builder.setMessage("您确定要退出登录吗？");
		// Not cancelable, so the user must choose one of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The local session is cleared first: id 0 marks the user as logged out
						// for this screen and for onResume, and an empty headpic drops the stored
						// avatar. Then third-party login data and the JPush alias are reset, and
						// the tags are replaced by a set holding the single placeholder "nothing".
						editor=shared.edit();
						editor.putInt("id",0);
						editor.putString("headpic", "");						
						editor.commit();
						UserSessionUtils.cleanThirdPlatformInfo(context);						
						JPushManager.getInstance().setAlias("");
						HashSet<String> tags=new HashSet<>();
						tags.add("nothing");
						JPushManager.getInstance().setTags(tags);
						// Chat logout and the badge reset happen before the login screen opens,
						// and finish removes this screen from the back stack.
						LogoutForChat();
						updateUnreadChatBadgeNumber(0, 0);
						intent = new Intent(context, LoginNewActivity.class);
	            		startActivity(intent);
					        
	            		finish();
						
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		Dialog noticeDialog = builder.create();
		noticeDialog.show();

	}
	private void showChatDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("清除全部聊天记录");
		builder.setMessage("您确定要清除聊天记录吗？");
		builder.setCancelable(false);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing is left to whichever subscriber handles ClearAllEvent; this
						// dialog only posts the event with the "clear_all_single" tag.
						EventBus.getDefault().post(new Event.ClearAllEvent("clear_all_single"));
						dialog.dismiss();						
						
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		Dialog noticeDialog = builder.create();
		noticeDialog.show();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;
		case R.id.layout_setting_pwd:
			intent=new Intent(context,LoginpwdUpdateActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_clear_chat:
			showChatDialog();
			break;
		case R.id.layout_clear_cache:
			// Deletes the internal cache, the folder at mSavePath and both image loader caches,
			// then shows 0KB without measuring again.
			DataCleanManager.cleanInternalCache(context);
			DataCleanManager.cleanCustomCache(mSavePath);
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiskCache();
			Toast.makeText(context, "缓存已清理", Toast.LENGTH_SHORT).show();				
			tvCache.setText("0KB");
			break;			
		case R.id.layout_mine_feedback:
			intent=new Intent(context,FeedbackActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_mine_about:
			intent=new Intent(context,AboutUsActivity.class);
			// service_aboutme is still null if no reply has arrived yet.
			intent.putExtra("service_aboutme", service_aboutme);
			startActivity(intent);
			break;
		// service_tel stays null until one of the Handlers has received a successful reply, so a
		// tap before then does nothing.
		case R.id.layout_mine_servicetel:
			// 还没取到客服电话时不拨打
			if (service_tel == null)
				break;
			// ACTION_CALL places the call at once without a dialer screen, which Android allows
			// only with the CALL_PHONE permission.
			intent = new Intent(
					android.content.Intent.ACTION_CALL, Uri.parse("tel:"+service_tel));
			startActivity(intent);
			break;
		case R.id.btn_login_exit:
			showSignDialog();
			break;
			default:
				break;	
		}
		
	}
	/**
	 * Logs out of JMessage only when it reports a current user. The user name and an avatar path
	 * are put into a local intent. The path comes from the SDK's avatar file, or else from
	 * FileHelper's local copy if that file exists.
	 */
	private void LogoutForChat(){
		//定义intent
		Intent intent = new Intent();
		UserInfo info = JMessageClient.getMyInfo();
		if (null != info) {
			intent.putExtra("userName", info.getUserName());
			File file = info.getAvatarFile();
			if (null != file && file.isFile()) {
				intent.putExtra("avatarFilePath", file.getAbsolutePath());
			} else {
				String path = FileHelper.getUserAvatarPath(info.getUserName());
				File localAvatarFile = new File(path);
				if (localAvatarFile.exists()) {
					intent.putExtra("avatarFilePath", localAvatarFile.getAbsolutePath());
				}
			}
			JMessageClient.logout();
		} else {
			Log.d(TAG, "user info is null!");
		}
	}
	/**
	 * Both counts posted come from the local appNumber, so the BadgeEvent always carries 0 and 0,
	 * with 2 as its last argument, whatever values are passed in.
	 */
	private void updateUnreadChatBadgeNumber(int chatBadgeNumber, int appBadgeNumber) {
		//角标更新
		int appNumber = 0;
		EventBus.getDefault().post(new Event.BadgeEvent(appNumber, appNumber, 2));
	}
}
