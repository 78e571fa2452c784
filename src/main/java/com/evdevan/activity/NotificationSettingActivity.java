/*
 * Lets the user turn three notification kinds on or off and keeps each choice both in the local
 * "settings" preferences and on the server. onCreate first sets the switches from local values,
 * then asks the server for the user's stored configuration and overwrites the switches and
 * setting_* fields with it. Each switch change that differs from its setting_* field is committed
 * locally and sent through uploadConfig. The server knows the kinds by type code, "1" system, "2"
 * reply and "3" comment, and the same codes are used for reading and writing.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.SwitchButton;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingActivity extends Activity implements View.OnClickListener{

    /**
     * Log tag for the upload results in uploadConfig.
     */
    private static final String TAG = "NotificationSettingActivity";

    private ImageView btn_title_back;
    private TextView tvTitle;

    //用户数据保存文件名
    private SharedPreferences shared;
    //用户id，未登录为0
    private int uid;

    private SharedPreferences sharedSettings;
    private SharedPreferences.Editor editorSettings;
    /**
     * Last known state of each switch; the onChange handlers compare against these to ignore a
     * callback that repeats the current state.
     */
    private boolean setting_system;
    private boolean setting_comment;
    private boolean setting_reply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_setting);

        shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Read once here; a logged-out user has uid 0, and that 0 is still sent to the server in
        // the query path and in uploads.
        uid = shared.getInt("id", 0);

        // 读取本地配置数据
        sharedSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // One editor is shared by all three switches; each change puts and commits only its own
        // key.
        editorSettings = sharedSettings.edit();
        // Missing keys default to true, so on first use every switch starts on until the server
        // answers.
        setting_system = sharedSettings.getBoolean("system_notification", true);
        setting_comment = sharedSettings.getBoolean("comment_notification", true);
        setting_reply = sharedSettings.getBoolean("reply_notification", true);

        btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
        btn_title_back.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.titleTv);
        tvTitle.setText("通知设置");

        final SwitchButton sbNotification = (SwitchButton) findViewById(R.id.wiperSwitch_notification);
        sbNotification.setSwitchOnOrOff(setting_system);
        sbNotification.setOnChangeListener(new SwitchButton.OnChangeListener() {
            @Override
            public void onChange(SwitchButton sb, boolean state) {
                // Only a real change is saved and uploaded: with setting_system true, a callback
                // with state true does nothing, while false writes the preference and sends type
                // "1" with is_enable "0".
                if (setting_system != state) {
                    setting_system = state;

                    // 保存配置到用户偏好
                    editorSettings.putBoolean("system_notification", state);
                    // commit writes synchronously, so the preference is stored before the upload
                    // thread is started.
                    editorSettings.commit();

                    // 上传到服务器
                    uploadConfig("1", state);
                }

            }
        });

        final SwitchButton sbComment = (SwitchButton) findViewById(R.id.wiperSwitch_comment);
        sbComment.setSwitchOnOrOff(setting_comment);
        sbComment.setOnChangeListener(new SwitchButton.OnChangeListener() {
            @Override
            public void onChange(SwitchButton sb, boolean state) {
                if (setting_comment != state) {
                    setting_comment = state;

                    // 保存配置到用户偏好
                    editorSettings.putBoolean("comment_notification", state);
                    editorSettings.commit();

                    // 上传到服务器
                    uploadConfig("3", state);
                }
            }
        });

        final SwitchButton sbReply = (SwitchButton) findViewById(R.id.wiperSwitch_reply);
        sbReply.setSwitchOnOrOff(setting_reply);
        sbReply.setOnChangeListener(new SwitchButton.OnChangeListener() {
            @Override
            public void onChange(SwitchButton sb, boolean state) {
                if (setting_reply != state) {
                    setting_reply = state;

                    // 保存配置到用户偏好
                    editorSettings.putBoolean("reply_notification", state);
                    editorSettings.commit();

                    // 上传到服务器
                    uploadConfig("2", state);
                }
            }
        });

        // 获取服务器上的配置信息
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // The user id goes into the path, so uid 42 gives BASEURL2 +
        // "user_config/list/user_id/42"; params stays empty.
        String url = ConstUtils.BASEURL2 + "user_config/list/user_id/" + uid;
        // The Handler is created on the main thread, so the switches can be changed directly in
        // handleMessage; a null msg.obj or non-zero result leaves the locally loaded values in
        // place.
        new Thread(new ConnectPHPToGetJSONGet(url,
                new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.obj != null) {
                            try {
                                JSONObject json = (JSONObject) msg.obj;
                                int result = json.getInt("result");
                                if (result == 0) {
                                    JSONArray data = json.getJSONArray("data");
                                    // The switches and the setting_* fields follow the server
                                    // data, so a later tap is compared with what is shown; the
                                    // local preferences are not changed here. Entries with an
                                    // unknown type are skipped.
                                    for (int index = 0; index < data.length(); index++) {
                                        JSONObject item = data.getJSONObject(index);
                                        // A missing type becomes "" and matches no branch; a
                                        // missing is_enable counts as enabled, and any value other
                                        // than "0", say "2", turns the switch on.
                                        String type = item.optString("type", "");
                                        String is_enable = item.optString("is_enable", "1");

                                        if (type != null) {
                                            if (type.equals("1")) {
                                                if (is_enable.equals("0")) {
                                                    sbNotification.setSwitchOnOrOff(false);
                                                } else {
                                                    sbNotification.setSwitchOnOrOff(true);
                                                }
                                                setting_system = !is_enable.equals("0");
                                            } else if (type.equals("2")) {
                                                if (is_enable.equals("0")) {
                                                    sbReply.setSwitchOnOrOff(false);
                                                } else {
                                                    sbReply.setSwitchOnOrOff(true);
                                                }
                                                setting_reply = !is_enable.equals("0");
                                            } else if (type.equals("3")) {
                                                if (is_enable.equals("0")) {
                                                    sbComment.setSwitchOnOrOff(false);
                                                } else {
                                                    sbComment.setSwitchOnOrOff(true);
                                                }
                                                setting_comment = !is_enable.equals("0");
                                            }
                                        }

                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        super.handleMessage(msg);
                    }
                }, params)).start();
    }

    /**
     * Only the title back button is routed here; it just closes the screen, since every switch
     * change is already stored as it happens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_back:
                NotificationSettingActivity.this.finish();
                break;

            default:
                break;
        }

    }

    /**
     * Sends one switch change as user_id, the type code and is_enable "1" or "0" on a new thread.
     * The reply is only logged: a failed or missing response does not roll back the local
     * preference or the switch, so local and server values can differ until the next fetch.
     */
    private void uploadConfig(String type, boolean isEnable) {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("user_id", "" + uid));
        params.add(new BasicNameValuePair("type", type));
        params.add(new BasicNameValuePair("is_enable", isEnable ? "1" : "0"));
        String url = ConstUtils.BASEURL2 + "user_config/change";
        new Thread(new ConnectPHPToGetJSONPut(url,
                new Handler(){
                    public void handleMessage(Message msg) {
                        // A null msg.obj is dropped without any log entry.
                        if (msg.obj!=null) {
                            try{
                                int result=((JSONObject) msg.obj).getInt("result");
                                if (result==0) {
                                    Log.d(TAG, "change config done");
                                } else {
                                    Log.d(TAG, "change config failed");
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "change config failed");
                                e.printStackTrace();
                            }
                        }
                        super.handleMessage(msg);
                    }
                }, params)).start();
    }

}
