/*
 * Lets the user pick one of five identities, each stored as a code from 1 to 5, then saves the
 * pick and moves on to SelectMajorActivity. init finds the views and gives each check box a
 * listener that unchecks the other four and enables the Next button only while a box is checked.
 * onCreate then checks the box for the identity saved under ownertype in userInfo, which runs the
 * same listeners, so ownertype is set and Next is enabled. onClick either writes ownertype back to
 * the preferences and opens the next screen, or closes this one from the back image.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

public class SelectIdentityActivity extends Activity implements View.OnClickListener{
	
	private ImageView btn_title_back;
	private Button btn_select_next;
	
	//身份选择
	private CheckBox btn_select_undergraduate;
	private CheckBox btn_select_teacher;
	private CheckBox btn_select_master;
	private CheckBox btn_select_Doctoral;
	private CheckBox btn_select_social;
	/**
	 * Code of the checked identity: 1 teacher, 2 undergraduate, 3 master, 4 doctoral, 5 social.
	 * Only a box being checked writes it, so unchecking keeps the last code while Next is
	 * disabled.
	 */
	private int ownertype = 2;
	private SharedPreferences.Editor editor ;
	/**
	 * Identity saved on an earlier visit, or 0 when none has been saved.
	 */
	private int savedOwnerType;
	
	private EditText userName;
	private EditText password;
	private Button showPwd;
	private Button register;
	private String psd;
	private String name;
	private Context context;
	private ProgressDialogShowOrHide pdsh;
	private TextView tv;
	
	protected String mobile;
	protected String headpic;
	protected String jpushalias;
	protected int result;
	protected int id;
	protected String username;
	protected String myinvite_code;
	private SharedPreferences shared;

	private String URL_LOGIN = ConstUtils.BASEURL+"login.php";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_identity);
		context = this;
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		savedOwnerType = shared.getInt("ownertype", 0);
		editor  =shared.edit();
		
		shared.getString("mobile", "");
		
	
		// init must run first, because the switch below checks boxes that init finds. Checking a
		// box fires its listener; a saved 3, for example, checks the master box, sets ownertype to
		// 3 and enables Next.
		init();

		switch (savedOwnerType) {
		case 1:btn_select_teacher.setChecked(true);
		
			break;
       case 2://本科生
    	   btn_select_undergraduate.setChecked(true);
     	break;
	case 3://硕士生
		btn_select_master.setChecked(true);
	break;
	case 4://博士生
		btn_select_Doctoral.setChecked(true);
		break;
	case 5://社会行业
		btn_select_social.setChecked(true);
		break;
	// Any other code, 0 included, checks nothing, so Next stays disabled as init left it.
	default:
			break;
		}
	}
	 
	
	@SuppressLint("ResourceAsColor")
	private void init(){
		tv = (TextView) findViewById(R.id.titleTv);
		tv.setText("选择身份");
		
		btn_title_back = (ImageView)findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		
		btn_select_next = (Button)findViewById(R.id.btn_identity_next);
		btn_select_next.setOnClickListener(this);
		// Only the checked branch of a box listener enables Next, so the default ownertype is
		// never saved unless a box is checked.
		btn_select_next.setEnabled(false);
		
		btn_select_undergraduate = (CheckBox)findViewById(R.id.btn_identity_undergraduate);
		// This listener refers to boxes that are found further down in init. That is sound because
		// no box is checked until init returns.
		btn_select_undergraduate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each listener writes its own code only when its box is checked. When a
				// box is checked, the other four are unchecked, which keeps the choice to exactly
				// one.
				if (isChecked) ownertype = 2;
				if (!isChecked) {
					btn_select_undergraduate.setChecked(false);
					// Unchecking the only checked box leaves no identity chosen, so Next is
					// disabled until another box is checked.
					btn_select_teacher.setEnabled(true);
					btn_select_master.setEnabled(true);
					btn_select_Doctoral.setEnabled(true);
					btn_select_social.setEnabled(true);
					btn_select_next.setEnabled(false);
				}else {
					// Setting the box's own state again does not fire its listener, since the
					// state is unchanged.
					btn_select_undergraduate.setChecked(true);
					btn_select_teacher.setChecked(false);
					btn_select_master.setChecked(false);
					btn_select_Doctoral.setChecked(false);
					btn_select_social.setChecked(false);
					// Next is enabled last because each uncheck above fires that box's listener,
					// which disables Next. For example, checking undergraduate while teacher is
					// checked runs the teacher listener with false, and this line then turns Next
					// back on.
					btn_select_next.setEnabled(true);
				}


			}
		});
		
		
		
		btn_select_teacher = (CheckBox)findViewById(R.id.btn_select_teacher);
		btn_select_teacher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@SuppressLint("ResourceAsColor")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same pattern as the undergraduate box, with code 1.
				if (isChecked) ownertype = 1;
				if (!isChecked) {
					btn_select_teacher.setChecked(false);
					btn_select_undergraduate.setEnabled(true);
					btn_select_master.setEnabled(true);
					btn_select_Doctoral.setEnabled(true);
					btn_select_social.setEnabled(true);
					btn_select_next.setEnabled(false);
				}else {
					btn_select_teacher.setChecked(true);
					
					
					btn_select_undergraduate.setChecked(false);
					btn_select_master.setChecked(false);
					btn_select_Doctoral.setChecked(false);
					btn_select_social.setChecked(false);
					btn_select_next.setEnabled(true);	
				}
			}
		});
		
		btn_select_master = (CheckBox)findViewById(R.id.btn_select_master);
		btn_select_master.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@SuppressLint("ResourceAsColor")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same pattern, with code 3.
				if (isChecked) ownertype = 3;
				if (!isChecked) {
					btn_select_master.setChecked(false);
				
					btn_select_undergraduate.setEnabled(true);
					btn_select_teacher.setEnabled(true);
					btn_select_Doctoral.setEnabled(true);
					btn_select_social.setEnabled(true);
					btn_select_next.setEnabled(false);
					btn_select_next.setEnabled(false);
				}else {

					btn_select_master.setChecked(true);
					
					btn_select_undergraduate.setChecked(false);
					btn_select_teacher.setChecked(false);
					btn_select_Doctoral.setChecked(false);	
					btn_select_social.setChecked(false);
					btn_select_next.setEnabled(true);
				}
			}
		});
		
		
		btn_select_Doctoral = (CheckBox)findViewById(R.id.btn_select_Doctoral);
		btn_select_Doctoral.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@SuppressLint("ResourceAsColor")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same pattern, with code 4.
				if (isChecked) ownertype = 4;
				if (!isChecked) {
					btn_select_Doctoral.setChecked(false);
					btn_select_undergraduate.setEnabled(true);
					btn_select_teacher.setEnabled(true);
					btn_select_master.setEnabled(true);
					btn_select_social.setEnabled(true);
					btn_select_next.setEnabled(false);
				}else {
					btn_select_Doctoral.setChecked(true);
					
					btn_select_undergraduate.setChecked(false);
					btn_select_teacher.setChecked(false);
					btn_select_master.setChecked(false);
					btn_select_social.setChecked(false);
					btn_select_next.setEnabled(true);
				}
			}
		});
		//社会行业
		btn_select_social = (CheckBox)findViewById(R.id.btn_select_social);
		btn_select_social.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@SuppressLint("ResourceAsColor")
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same pattern, with code 5.
				if (isChecked) ownertype = 5;
				if (!isChecked) {
					btn_select_social.setChecked(false);
					btn_select_undergraduate.setEnabled(true);
					btn_select_teacher.setEnabled(true);
					btn_select_master.setEnabled(true);
					btn_select_Doctoral.setEnabled(true);
					btn_select_next.setEnabled(false);
				}else {
					btn_select_social.setChecked(true);
					
					btn_select_undergraduate.setChecked(false);
					btn_select_teacher.setChecked(false);
					btn_select_master.setChecked(false);
					btn_select_Doctoral.setChecked(false);
					btn_select_next.setEnabled(true);
				}
			}
		});


		
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			finish();
			break;

		case R.id.btn_identity_next:
			// commit writes ownertype before it returns, so the choice is stored before
			// SelectMajorActivity starts.
			shared = getSharedPreferences("userInfo", MODE_PRIVATE);
			editor  =shared.edit();
			editor.putInt("ownertype", ownertype);
			editor.commit();
			Intent intent = new Intent(context,SelectMajorActivity.class);
			// The extra is a String rather than an int, so it must be read as a string.
			intent.putExtra("activity_id", "0");
			startActivity(intent);
        	
			break;
		
		default:
			break;
		}

	}
	
	
}
