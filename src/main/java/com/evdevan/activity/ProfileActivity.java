/*
 * Lets the user view and edit a profile on a server, for the user id stored in the "userInfo"
 * preferences. onCreate starts a background fetch, and infoHandler fills the fields and labels
 * from the JSON reply. Each tapped row opens a dialog. Sex and job dialogs write server codes into
 * sex and jobtitle and text into the labels. Name, school and age write only to the labels. Submit
 * reads the name, age and school labels and the sex and jobtitle fields, then posts them on
 * another background thread. updateHandler hides the progress dialog and closes the screen when
 * the result is 0.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** 个人信息编辑界面*/
public class ProfileActivity extends Activity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{
	/*标题栏*/

	private View btn_title_back;
	private TextView tvTitle;
	/*包含内容*/
	//手机号
	private TextView tvProfileMobile;
	private LinearLayout layoutProfileRealname;
	private TextView tvProfileRealname;
	private LinearLayout layoutProfileSex;
	private TextView tvProfileSex;
	private LinearLayout layoutProfileAge;
	private TextView tvProfileAge;
	private LinearLayout layoutProfileJob;
	private TextView tvProfileJob;
	private LinearLayout layoutProfileSchool;
	private TextView tvProfileSchool;
	private Button btnPrefileSubmit;
	
	/*context*/
	private Context context;
	
	/*sharedpreferences*/
	private SharedPreferences shared;
	
	//已输入信息
	private String realnameString;
	private String ageString;
	private String schoolString;
	
	//用户信息
	private int uid;
	/**
	 * Read from preferences in onCreate, but shown in tvProfileMobile only when a fetch returns
	 * result 0.
	 */
	private String mobile;
	protected String age;
	/**
	 * sex and jobtitle hold server codes, "0" or "1". They stay null until a fetch succeeds.
	 * Submit sends these fields rather than the label text, so the dialogs must keep them in step
	 * with the labels.
	 */
	protected String sex;
	protected String realname;
	protected String jobtitle;
	protected String school;
	
	// 以上用户信息对应到dialog上的显示
	protected String sexStr;
	private String usernameStr; // username -> realname
	private String jobStr;
	private String schoolStr;
	//获取用户信息接口返回参数
	protected int result;
	//获取用户信息url
	private String URL_GET_PROFILE = ConstUtils.BASEURL + "getuserinfo.php";
	//获取用户信息执行线程
	private Handler infoHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A null obj is treated as a connection failure. Otherwise obj must be a JSONObject,
			// and a missing key ends up in the catch below.
			if(msg.obj == null){
				Toast.makeText(context, "网络连接失败",Toast.LENGTH_LONG).show();
			}
			else{
				try {
					// Only result 0 fills the fields and labels. Any other result leaves sex and
					// jobtitle unset, and their dialogs then open with nothing picked.
					result = ((JSONObject) msg.obj).getInt("result");
					if(result == 0){
						realname = ((JSONObject) msg.obj).getString("realname");
						sex = ((JSONObject) msg.obj).getString("sex");
						age = ((JSONObject) msg.obj).getString("age");
						jobtitle = ((JSONObject) msg.obj).getString("jobtitle");
						school = ((JSONObject) msg.obj).getString("school");
						tvProfileMobile.setText(mobile);
						tvProfileRealname.setText(realname);
						// Code "0" shows 男 and "1" shows 女. Any other code blanks the label while
						// sex keeps that raw value.
						if(sex.equals("0")){
							tvProfileSex.setText("男");
						}else if(sex.equals("1")){
							tvProfileSex.setText("女");
						}else{
							tvProfileSex.setText("");
						}
						tvProfileAge.setText(age);
						if(jobtitle.equals("0")){
							tvProfileJob.setText("老师");
						}else if(jobtitle.equals("1")){
							tvProfileJob.setText("学生");
						}else{
							tvProfileJob.setText("");
						}
						tvProfileSchool.setText(school);
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	//加载框
	private ProgressDialogShowOrHide pdsh;

	//修改用户信息url
	private String URL_UPDATE_INFO = ConstUtils.BASEURL + "updateuserinfo.php";
	//修改用户信息执行线程
	private Handler updateHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every path through this handler, including a null reply and a JSON error, reaches
			// the hide call below, so the progress dialog always closes.
			if(msg.obj == null){
				Toast.makeText(context, "网络连接失败",Toast.LENGTH_LONG).show();
			}
			else{
				try {
					updateResult = ((JSONObject) msg.obj).getInt("result");
					if(updateResult == 0){
						Toast.makeText(context, "个人信息修改成功",Toast.LENGTH_SHORT).show();
						// Finishes only on result 0. Any other result leaves the screen open with
						// the edits, so the user can submit again.
						ProfileActivity.this.finish();
					}
					else{
						Toast.makeText(context, "个人信息修改失败",Toast.LENGTH_SHORT).show();
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
	};
	//修改用户信息接口返回参数
	protected int updateResult;
	/*Dialog*/
	//性别选择器
	private RadioGroup radioGroupSex;
	private RadioButton radioMale;
	private RadioButton radioFemale;
	/**
	 * 1 means male is checked, 2 female, 3 nothing. It is set when the dialog opens and then by
	 * onCheckedChanged.
	 */
	private int sexType;
	//姓名输入框
	private EditText etname;
	//日期选择器
	private Calendar c = null;
	//职业选择器
	private RadioGroup radioGroupJob;
	private RadioButton radioTeacher;
	private RadioButton radioStudent;
	private int jobType;
	//学校名称输入框
	private EditText etschool;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		context = this;
		shared = context.getSharedPreferences("userInfo", MODE_PRIVATE);
		// Falls back to 0 when no id is stored; the id is sent as its decimal string.
		uid = shared.getInt("id", 0);
		mobile = shared.getString("mobile", "");
		initView();
		//获取用户信息
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid", uid + ""));
		// The request runs off the main thread. Its reply reaches the UI only through infoHandler.
		new Thread(new ConnectPHPToGetJSON(URL_GET_PROFILE, infoHandler, params)).start();
	}
	private void initView() {
		// Cast to ImageView but kept as a View, since only visibility and the listener are used.
		btn_title_back = (ImageView)findViewById(R.id.btn_title_back);
		btn_title_back.setVisibility(View.VISIBLE);
		btn_title_back.setOnClickListener(this);
		tvTitle = (TextView)findViewById(R.id.titleTv);
		tvTitle.setText("个人信息");
		tvProfileMobile = (TextView)findViewById(R.id.tv_profile_mobile);
		layoutProfileRealname = (LinearLayout)findViewById(R.id.layout_profile_realname);
		layoutProfileRealname.setOnClickListener(this);
		tvProfileRealname = (TextView)findViewById(R.id.tv_profile_realname);
		layoutProfileSex = (LinearLayout)findViewById(R.id.layout_profile_sex);
		layoutProfileSex.setOnClickListener(this);
		tvProfileSex = (TextView)findViewById(R.id.tv_profile_sex);
		layoutProfileAge = (LinearLayout)findViewById(R.id.layout_profile_age);
		layoutProfileAge.setOnClickListener(this);
		tvProfileAge = (TextView)findViewById(R.id.tv_profile_age);
		layoutProfileJob = (LinearLayout)findViewById(R.id.layout_profile_job);
		layoutProfileJob.setOnClickListener(this);
		tvProfileJob = (TextView)findViewById(R.id.tv_profile_job);
		layoutProfileSchool = (LinearLayout)findViewById(R.id.layout_profile_school);
		layoutProfileSchool.setOnClickListener(this);
		tvProfileSchool = (TextView)findViewById(R.id.tv_profile_school);
		btnPrefileSubmit = (Button)findViewById(R.id.btn_profile_submit);
		btnPrefileSubmit.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_title_back:
				this.finish();
				break;
			case R.id.layout_profile_sex:
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.dialog_sex, (ViewGroup) findViewById(R.id.layout_dialog_sex));
				radioGroupSex = (RadioGroup)layout.findViewById(R.id.radioGroup_sex);
				radioMale = (RadioButton)layout.findViewById(R.id.radio_male);
				radioFemale = (RadioButton)layout.findViewById(R.id.radio_female);
				// The choice is preset before the listener is attached, so setChecked does not
				// reach onCheckedChanged here. That is why sexType is assigned directly.
				if("0".equals(sex)){
					radioMale.setChecked(true);
					sexType = 1;
				}
				else if("1".equals(sex)){
					radioFemale.setChecked(true);
					sexType = 2;
				}
				else{
					radioMale.setChecked(false);
					radioFemale.setChecked(false);
					sexType = 3;
				}
				radioGroupSex.setOnCheckedChangeListener(this);
				new AlertDialog.Builder(this)
				.setTitle("请选择性别：")
				.setView(layout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With sexType 3 and nothing picked, sex and sexStr keep their old values,
						// and the label is reset to that old sexStr.
						if(sexType == 1){
							sex = "0";
							sexStr = "男";
							
						}
						else if(sexType == 2){
							sex = "1";
							sexStr = "女";
						}
						tvProfileSex.setText(sexStr);
					}
				})
				.setNegativeButton("取消", null)
				.show();
				
				break;
			case R.id.layout_profile_age:
				// Activity's managed showDialog calls onCreateDialog only the first time and shows
				// the same picker afterwards.
				showDialog(DATE_DIALOG);
				break;
			case R.id.layout_profile_job:
				LayoutInflater inflater1 = getLayoutInflater();
				View layout1 = inflater1.inflate(R.layout.dialog_job, (ViewGroup) findViewById(R.id.layout_dialog_job));
				radioGroupJob = (RadioGroup)layout1.findViewById(R.id.radioGroup_job);
				radioTeacher = (RadioButton)layout1.findViewById(R.id.radio_teacher);
				radioStudent = (RadioButton)layout1.findViewById(R.id.radio_undergraduate);
				if("0".equals(jobtitle)){
					radioTeacher.setChecked(true);
					jobType = 1;
				}
				else if("1".equals(jobtitle)){
					radioStudent.setChecked(true);
					jobType = 2;
				}
				else{
					radioTeacher.setChecked(false);
					radioStudent.setChecked(false);
					jobType = 3;
				}
				radioGroupJob.setOnCheckedChangeListener(this);
				new AlertDialog.Builder(this)
				.setTitle("请选择职业：")
				.setView(layout1)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With jobType 3 and nothing picked, jobtitle and jobStr are left as they
						// were.
						if(jobType == 1){
							jobtitle = "0";
							jobStr = "老师";
							
						}
						else if(jobType == 2){
							jobtitle = "1";
							jobStr = "学生";
						}
						tvProfileJob.setText(jobStr);
					}
				})
				.setNegativeButton("取消", null)
				.show();
				break;
			case R.id.layout_profile_school:
				LayoutInflater inflater2 = getLayoutInflater();
				View layout2 = inflater2.inflate(R.layout.dialog_school, (ViewGroup) findViewById(R.id.dialog_school));
				etschool = (EditText)layout2.findViewById(R.id.etschool);
				// Prefilled from the server value, not from an earlier edit shown in the label.
				etschool.setText(school);
				//将光标移至文字最后
				CharSequence text = etschool.getText();
				if (text instanceof Spannable) {
				    Spannable spanText = (Spannable) text;
				    Selection.setSelection(spanText, text.length());
				}
				new AlertDialog.Builder(this)
				.setTitle("请输入您的学校名称：")
				.setView(layout2)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						schoolStr = etschool.getText().toString();
						tvProfileSchool.setText(schoolStr);
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", null).show();
			
				break;
			case R.id.layout_profile_realname:
				LayoutInflater inflater3 = getLayoutInflater();
				View layout3 = inflater3.inflate(R.layout.dialog, (ViewGroup) findViewById(R.id.dialog));
				etname = (EditText)layout3.findViewById(R.id.etname);
				// Like the school dialog, this starts from the fetched realname rather than the
				// current label.
				etname.setText(realname);
				CharSequence text1 = etname.getText();
				if (text1 instanceof Spannable) {
				    Spannable spanText = (Spannable) text1;
				    Selection.setSelection(spanText, text1.length());
				}
				new AlertDialog.Builder(this)
				.setTitle("请输入您的真实姓名：")
				.setView(layout3)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						usernameStr = etname.getText().toString();
						tvProfileRealname.setText(usernameStr);
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", null)
				.show();
				
				break;
			case R.id.btn_profile_submit:
				// Name, age and school come from the labels, so unconfirmed dialog edits are not
				// sent. Sex and jobtitle come from the code fields.
				realnameString = tvProfileRealname.getText().toString();
				ageString = tvProfileAge.getText().toString();
				schoolString = tvProfileSchool.getText().toString();
				// 判断输入框是否为空
				if("".equals(realnameString)){
					Toast.makeText(context, "请输入真实姓名", Toast.LENGTH_SHORT).show();
					break;
				}
				// These checks compare only with the empty string. The first empty value shows its
				// toast, and the break skips the request.
				if("".equals(sex)){
					Toast.makeText(context, "请选择性别", Toast.LENGTH_SHORT).show();
					break;
				}
				if("".equals(ageString)){
					Toast.makeText(context, "请选择年龄", Toast.LENGTH_SHORT).show();
					break;
				}
				if("".equals(jobtitle)){
					Toast.makeText(context, "请选择职业", Toast.LENGTH_SHORT).show();
					break;
				}
				if("".equals(schoolString)){
					Toast.makeText(context, "请输入学校名称", Toast.LENGTH_SHORT).show();
					break;
				}
				
				// The server receives six form fields. sex and jobtitle go as the codes "0" or
				// "1".
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("uid",uid+""));
				params.add(new BasicNameValuePair("realname",realnameString));
				params.add(new BasicNameValuePair("sex",sex));
				params.add(new BasicNameValuePair("age",ageString));
				params.add(new BasicNameValuePair("jobtitle",jobtitle));
				params.add(new BasicNameValuePair("school",schoolString));
				new Thread(new ConnectPHPToGetJSON(URL_UPDATE_INFO, updateHandler, params)).start();
				// The progress dialog is created after the thread starts; updateHandler hides it
				// when the reply arrives.
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);
				break;
				default:
					break;
		}
	}
	/*日期选择器对话框*/
	/** 日期对话框对应的 ID*/
	private static final int DATE_DIALOG = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			// The picker opens on today's year, month and day.
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker datePicker, int year,
								int monthOfYear, int dayOfMonth) {

							// Example: month index 2 and day 7 give "03" and "07" after the
							// four-digit year, so substring(0, 4) reads the year back.
							String datestring = year + format(monthOfYear + 1)
									+ format(dayOfMonth);

							int birth = Integer.parseInt(datestring.substring(0, 4));
							// The current year is read in the GMT+8 zone.
							Time t = new Time("GMT+8"); // 加上Time Zone资料。
							t.setToNow(); // 取得系统时间。
							int yearCurrent = t.year;
							// Only years are compared. A birth year 20 before the current year
							// gives 20, whatever the month and day, and a future year gives a
							// negative age.
							int ageRes = yearCurrent - birth;
							tvProfileAge.setText(String.valueOf(ageRes));
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			break;

		}
		return dialog;
	}

	/** 当月份数小于 10 前面补 0 ，天数同理 */
	private String format(int x) {
		// Only one-digit values get a leading zero: 3 becomes "03", and 12 stays "12".
		String s = "" + x;
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}
	// 记录性别和职业选择器当前选中的选项
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Groups are told apart by identity against the ones from the last opened dialogs. A
		// checkedId that matches neither button leaves the type unchanged.
		if(group == radioGroupSex){
			if(checkedId == radioMale.getId()){
				sexType = 1;
			}
			else if(checkedId == radioFemale.getId()){
				sexType = 2;
			}
			
		}
		else if(group == radioGroupJob){
			if(checkedId == radioTeacher.getId()){
				jobType = 1;
			}
			else if(checkedId == radioStudent.getId()){
				jobType = 2;
			}
		}
		
	}
}
