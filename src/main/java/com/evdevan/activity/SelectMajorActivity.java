/*
 * Builds a two-level chooser in which each subject radio button, once checked, rebuilds the
 * specialty group from that subject's list and then checks either the saved specialty or the first
 * one. Checked values are kept in the select* fields. The next button stays disabled until a
 * specialty listener has fired. onClick writes the choice to the "userInfo" preferences. The next
 * button then opens MainActivity as a new task, while the finish title returns the choice as a
 * result, sends it to the server on a background thread and posts refresh events. Subject
 * listeners must be attached before the closing check in onCreate, because that check is what
 * builds the specialty list.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.data.Specialty;
import com.evdevan.data.Subject;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.SubjectManager;
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择专业的主Activity
 */
public class SelectMajorActivity extends Activity implements View.OnClickListener{
    /**
     * Tag for the log lines written by both server-response handlers.
     */
    private static final String TAG = "SelectMajorActivity";

    private TextView                tv;             // 标题文字
    private Button btn_select_first;  // 下一步按钮
    private TextView titlefinish;
    private ImageView               btn_title_back; //标题返回
    private Context context;

    private FlowRadioGroup radiogroup_subject;  // 选择学科的RadioGroup
    private FlowRadioGroup radiogroup_major;    // 选择专业的RadioGroup

    /**
     * Read from the launching intent; only "1" changes the screen, swapping the next button for
     * the finish title.
     */
    private String activity_id;                     //区别从那个页面跳转过来

    private String  selectSubjectId;        // 由RadioGroup选择到的学科ID
    private String  selectSubjectName;      // 由RadioGroup选择到的学科名称
    /**
     * Starts empty and is reset to empty whenever another subject is checked, so the isEmpty
     * checks in onClick tell whether a specialty of the current subject has been chosen.
     */
    private String  selectSpecialtyId = ""; // 由RadioGroup选择到的专业ID
    private String  selectSpecialtyName;    // 由RadioGroup选择到的专业名称
    /**
     * Read from preferences in onCreate and written back unchanged on the next-button path;
     * nothing on this screen changes it.
     */
    private int     selectownertype;

    // 读取缓存
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    // 如果原来选择过学科和专业则选中
    private String  userSubjectId              = "";
    /**
     * Empty means no earlier choice, which makes the subject listeners check the first specialty
     * instead of a saved one.
     */
    private String  userSpecialtyId            = "";

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_major);
        context=this;
        // The same "userInfo" file is written in onClick, so a later visit preselects what was
        // saved here.
        shared = getSharedPreferences("userInfo",
                Context.MODE_PRIVATE);
        userSubjectId = shared.getString("subjectId", "");
        userSpecialtyId = shared.getString("specialtyId", "");
        selectownertype=shared.getInt("ownertype",0);
        tv = (TextView) this.findViewById(R.id.titleTv);
        tv.setText("选择专业");
        btn_title_back = (ImageView)findViewById(R.id.btn_title_back);
        btn_title_back.setOnClickListener(this);
        btn_select_first = (Button) findViewById(R.id.btn_select_first);
        btn_select_first.setOnClickListener(this);
        // Enabled only by a specialty listener; the automatic check at the end of onCreate usually
        // enables it before the user taps anything.
        btn_select_first.setEnabled(false);
        radiogroup_subject = (FlowRadioGroup) findViewById(R.id.radiogroup_subject);
        radiogroup_major = (FlowRadioGroup) findViewById(R.id.radiogroup_major);
        titlefinish=(TextView) findViewById(R.id.titlefinish);
        titlefinish.setOnClickListener(this);
        activity_id = getIntent().getStringExtra("activity_id");
        if(activity_id.equals("0")){

        }
        // Caller expects a result here, so the finish title replaces the next button.
        if(activity_id.equals("1")){
            btn_select_first.setVisibility(View.GONE);
            titlefinish.setVisibility(View.VISIBLE);
        }

        // 获取所有学科信息列表
        ArrayList<Subject> subjects =
                SubjectManager.getInstance().getSubjectList();

        // 为radiogroup_subject增加选项
        for (int inx = 0; inx < subjects.size(); inx++) {
            // Each subject becomes one button; its id, name and specialty list are captured as
            // finals for its listener.
            Subject subject = subjects.get(inx);

            final String subjectId = subject.id;
            final String subjectName = subject.name;
            final ArrayList<Specialty> specialties = subject.specialtyList;

            // 新建一个RadioButton
            RadioButton radioButton = new RadioButton(
                    this.context);

            // 设置按钮ID
            int i_subjectId = Integer.parseInt(subjectId);
            // The numeric subject id becomes the view id so radiogroup_subject.check() can select
            // it by the same number; subject "12" gets view id 12. A non-numeric id makes parseInt
            // throw NumberFormatException.
            radioButton.setId(i_subjectId);

            // A transparent button drawable hides the radio dot, so checked state shows only
            // through the text colour and background selectors.
            radioButton.setButtonDrawable(android.R.color.transparent);  // 无圆点RadioButton
            radioButton.setPadding(20, 20, 20, 20);     // 设置自定义按钮间的间隔

            radioButton.setTextSize(13);
            radioButton.setGravity(Gravity.CENTER);

            // 按钮的文字颜色
            ColorStateList colors = getResources().getColorStateList(R.color.color_radio_button_selector);
            // The colour state list switches the text colour when the button's checked state
            // changes.
            radioButton.setTextColor(colors);

            // 设置按钮背景色
            radioButton.setBackgroundResource(R.drawable.selector_radio_button);

            // 设置按钮中的文字
            radioButton.setText(subjectName);

            // 添加至RadioGroup
            radiogroup_subject.addView(radioButton);

            // 如果选中某个按钮，为选中的学科和专业ID赋值
            radioButton
                    .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                        // Also called when the button is unchecked; only the checked call does any
                        // work.
                        @Override
                        public void onCheckedChanged(
                                CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                selectSubjectId = subjectId;
                                selectSubjectName = subjectName;
                                // Clearing the specialty makes onClick prompt again until a
                                // specialty of the newly checked subject is chosen, even though
                                // the next button may still be enabled.
                                selectSpecialtyId = "";
                                selectSpecialtyName = "";

                                // 为radiogroup_major增加选项
                                radiogroup_major.removeAllViews(); // 如果之前有选项则先清空

                                // Rebuilds the specialty buttons from scratch for this subject,
                                // using the same look and numeric-id scheme as the subject
                                // buttons.
                                for (int specialty_inx = 0; specialty_inx < specialties
                                        .size(); specialty_inx++) {
                                    Specialty specialty = specialties.get(specialty_inx);
                                    final String specialtyId = specialty.id;
                                    final String specialtyName = specialty.name;
                                    // 新建一个RadioButton
                                    RadioButton radioButton =
                                            new RadioButton(context);

                                    // 设置按钮ID
                                    int i_specialtyId = Integer.parseInt(specialtyId);
                                    // Specialty "305" gets view id 305, which is what the check()
                                    // calls below look up.
                                    radioButton.setId(i_specialtyId);

                                    radioButton.setButtonDrawable(android.R.color.transparent);  // 无圆点RadioButton
                                    radioButton.setPadding(20, 20, 20, 20);     // 设置自定义按钮间的间隔

                                    radioButton.setTextSize(13);
                                    radioButton.setGravity(Gravity.CENTER);

                                    // 按钮的文字颜色
                                    ColorStateList colors = getResources().getColorStateList(R.color.color_radio_button_selector);
                                    radioButton.setTextColor(colors);

                                    // 设置按钮背景色
                                    radioButton.setBackgroundResource(R.drawable.selector_radio_button);

                                    // 设置按钮中的文字
                                    radioButton.setText(specialtyName);

                                    // 添加至RadioGroup
                                    radiogroup_major.addView(radioButton);

                                    // 如果选中某个按钮，为选中的专业ID赋值，并使下一步按钮可点击
                                    radioButton
                                            .setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                                                // Records the chosen specialty and enables the next
                                                // button; unchecked calls are ignored.
                                                @Override
                                                public void onCheckedChanged(
                                                        CompoundButton buttonView, boolean isChecked) {
                                                    if (isChecked) {
                                                        btn_select_first.setEnabled(true);
                                                        selectSpecialtyId = specialtyId;
                                                        selectSpecialtyName = specialtyName;

                                                    }
                                                }
                                            });

                                }

                                // 如果学科和专长为空(第一次设置)，则选择第一个学科和第一个专长
                                if (userSpecialtyId.isEmpty()) {
                                    // First-time case: checking the first specialty fires its
                                    // listener, which fills selectSpecialtyId and enables the next
                                    // button. A subject with no specialties leaves nothing checked
                                    // and the specialty fields empty.
                                    if (specialties.size() > 0) {
                                        Specialty specialty = specialties.get(0);
                                        String specialtyId = specialty.id;
                                        int i_specialtyId = Integer.parseInt(specialtyId);
                                        radiogroup_major.check(i_specialtyId);
                                    }
                                } else {
                                    // The saved specialty id is used on every subject switch, not
                                    // only when the saved subject is checked.
                                    int i_specialtyId = Integer.parseInt(userSpecialtyId);
                                    radiogroup_major.check(i_specialtyId);
                                }
                            }
                        }
                    });

        }

        // 如果学科和专长为空(第一次设置)，则选择第一个学科和第一个专长
        if (userSubjectId.isEmpty()) {
            // First-time case: checking the first subject fires its listener, which builds and
            // preselects the specialty group. With no subjects nothing is checked and the next
            // button stays disabled.
            if (subjects.size() > 0) {
                Subject subject = subjects.get(0);
                String subjectId = subject.id;
                int i_subjectId = Integer.parseInt(subjectId);
                radiogroup_subject.check(i_subjectId);
            }
        } else {
            // Rechecks the saved subject, which triggers the same specialty build as a tap would.
            int i_subjectId = Integer.parseInt(userSubjectId);
            radiogroup_subject.check(i_subjectId);
        }

    }
    @Override
    public void onClick(View v) {
        // Dispatches the back icon, the next button and the finish title; the save paths differ
        // only in where control goes afterwards.
        switch (v.getId()) {
            case R.id.btn_title_back:
                finish();       // 关闭窗体
                break;

            case R.id.btn_select_first:
                // 未选中专业时 selectSpecialtyId 为空串
                if (selectSpecialtyId.isEmpty()) {
                    // Shown when no specialty of the current subject is checked; nothing is saved
                    // in that case.
                    Toast.makeText(context, "请选择专业", Toast.LENGTH_SHORT).show();
                } else {
                    // 把选择的科目专业存入偏好中
                    editor=shared.edit();
                    // Writes all four choice keys plus the owner type read in onCreate.
                    editor.putString("subjectId", selectSubjectId);
                    editor.putString("subjectName", selectSubjectName);
                    editor.putString("specialtyId", selectSpecialtyId);
                    editor.putString("specialtyName", selectSpecialtyName);
                    editor.putInt("ownertype",selectownertype);
                    // commit() writes synchronously, so the new values are stored before the user
                    // id is read and before MainActivity starts.
                    editor.commit();
                    // A stored id of 0 means there is no user to update on the server, so the
                    // choice is kept only in preferences.
                    int uid = shared.getInt("id", 0);
                    if(uid != 0){
                        // Re-reads the owner type just written, so it equals selectownertype.
                        int ownertype = shared.getInt("ownertype", 0);
                        updateUserInfo(uid, ownertype, selectSpecialtyId);
                    }
                    Intent intent = new Intent(context, MainActivity.class);
                    // 清除之前所有的activity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // FLAG_ACTIVITY_CLEAR_TASK only works together with FLAG_ACTIVITY_NEW_TASK;
                    // combined, they leave MainActivity as the only activity in the task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
                break;
                // Result path used when activity_id is "1": saves the choice, returns it to the
                // caller, updates the server and closes.
                case R.id.titlefinish:
                    if (selectSpecialtyId.isEmpty()) {
                        Toast.makeText(context, "请选择专业", Toast.LENGTH_SHORT).show();
                    } else {
                        // 把选择的科目专业存入偏好中
                        shared = this.getSharedPreferences("userInfo",
                                Context.MODE_PRIVATE);
                        // Unlike the next-button path, the owner type is not written here.
                        editor=shared.edit();
                        editor.putString("subjectId", selectSubjectId);
                        editor.putString("subjectName", selectSubjectName);
                        editor.putString("specialtyId", selectSpecialtyId);
                        editor.putString("specialtyName", selectSpecialtyName);
                        editor.commit();
                        //传值回可输入界面
                        Intent intentFinish = new Intent();
                        Bundle bundle = new Bundle();
                        String selectspecialtyidparam="" + selectSpecialtyId;
                        String selectspecialtyparam=""+selectSpecialtyName;
                        bundle.putString("selectSpecialtyId",selectspecialtyidparam );
                        bundle.putString("selectSpecialtyName",selectspecialtyparam );

                        intentFinish.putExtras(bundle);
                        // The result is set before finish() so the caller receives RESULT_OK with
                        // the specialty id and name in the extras.
                        setResult(RESULT_OK , intentFinish);
                        // 把选择的专业保存到服务器
                         shared = getSharedPreferences("userInfo",
                        Context.MODE_PRIVATE);
                        // The stored user id goes into the request URL; id 57 gives BASEURL2 +
                        // "user/id/57".
                        int id = shared.getInt("id",0);
                        String URL_UPDATE_GRADEINFO = ConstUtils.BASEURL2
                                +"user" + "/id/" + id;
                        // Sends only the specialty and user id, with no owner type, unlike
                        // updateUserInfo.
                        List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
                        params2.add(new BasicNameValuePair("specialty_id", ""
                                + selectSpecialtyId));
                        params2.add(new BasicNameValuePair("id",""+id));
                        // The request runs on a new thread. The Handler is created here on the
                        // main thread, so its handleMessage runs there when a message is delivered
                        // to it.
                        new Thread(new ConnectPHPToGetJSONPut(URL_UPDATE_GRADEINFO,
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        // A null response object is logged as a failure; the
                                        // outcome only reaches the log, never the UI.
                                        if(msg.obj == null){
                                            Log.w(TAG,"set owner type and specialty failed");
                                        }else {
                                            try {
                                                JSONObject returnObject = (JSONObject)msg.obj;
                                                int result = returnObject.getInt("result");
                                                // A "result" of 0 counts as success and any other
                                                // value as failure; a missing "result" key lands in
                                                // the JSONException branch.
                                                if(result == 0){
                                                    Log.d(TAG,"set owner type and specialty success");
                                                }else{
                                                    Log.w(TAG,"set owner type and specialty failed");
                                                }
                                            } catch (JSONException e) {
                                                Log.w(TAG,"set owner type and specialty failed");
                                                e.printStackTrace();
                                            }
                                        }
                                        super.handleMessage(msg);
                                    }
                                }, params2)).start();
                        //通知刷新相关页面
                        EventBus.getDefault().post(new Event.RefreshEvent(true,1));
                        EventBus.getDefault().post(new Event.RefreshUserListEvent(true,selectSubjectId));
                        finish();
                    }
                break;
        }
    }
    /**
     * Sends the owner type as "jobtitle", together with the specialty id, to the user's record on
     * a background thread; the reply is only logged, using the same rules as the handler in
     * onClick.
     */
    private void updateUserInfo(int userId, int ownerType, String specialtyId){
        String URL_UPDATEUSERINFO =
                ConstUtils.BASEURL2+"user"+"/id/"+userId;
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("jobtitle", "" + ownerType));
        params.add(new BasicNameValuePair("specialty_id", specialtyId));
        new Thread(new ConnectPHPToGetJSONPut(URL_UPDATEUSERINFO,
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if(msg.obj == null){
                            Log.w(TAG,"set owner type and specialty failed");
                        }else {
                            try {
                                JSONObject returnObject = (JSONObject)msg.obj;
                                int result = returnObject.getInt("result");
                                if(result == 0){
                                    Log.d(TAG,"set owner type and specialty success");
                                }else{
                                    Log.w(TAG,"set owner type and specialty failed");
                                }
                            } catch (JSONException e) {
                                Log.w(TAG,"set owner type and specialty failed");
                                e.printStackTrace();
                            }
                        }
                        super.handleMessage(msg);
                    }
                }, params)).start();
    }

}
