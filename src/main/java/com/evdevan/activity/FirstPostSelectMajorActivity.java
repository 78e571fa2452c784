/*
 * Lets the user pick a specialty under an already chosen subject and then publish a post whose
 * text and up to two picture paths arrive in the intent from the previous screen. onCreate builds
 * one radio button per specialty of that subject, and each button's listener records the checked
 * specialty in selectSpecialtyId and selectSpecialtyName. Tapping the title's publish text runs
 * submitPost, which uploads on a background thread and reports back through submitHander on the
 * main thread. A successful reply posts a refresh event, sets RESULT_OK and closes the screen. A
 * failed or banned reply only shows a toast and leaves the screen open.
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
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.data.Specialty;
import com.evdevan.network.ConnectPHPToUpLoadFileWithParams;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.utils.SubjectManager;
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FirstPostSelectMajorActivity extends Activity implements
		OnClickListener {
	private final static String TAG = "FirstPostSelectMajorActivity";
	private ImageView btn_title_back;
	private FlowRadioGroup radiogroup_major;
	private TextView tv;
	private Context context;
	private SharedPreferences shared;
	/**
	 * Logged-in user id, read from the "userInfo" preferences key "id"; it is 0 when that key is
	 * absent.
	 */
	private int uid;
	/**
	 * Subject id from the intent; it keys both the title lookup and the specialty list.
	 */
	private String selectSubjectId;
	/**
	 * Written only by the radio listeners when a button becomes checked, so it stays null until
	 * one fires; submitPost sends it as specialty_id.
	 */
	private String selectSpecialtyId; // 选择学科的id
	private String selectSubjectName;
	private String selectSpecialtyName;
	private TextView titlefinish;
	/**
	 * Created only in submitPost; the handler hides it only when it exists.
	 */
	private ProgressDialogShowOrHide pdsh;
	private String content;
	/**
	 * Optional local picture paths from the intent; a null or empty path is left out of the
	 * upload.
	 */
	private String picPath1;
	private String picPath2;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_post_select_major);
		context = this;
		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		Intent intent = getIntent();
		selectSubjectId = intent.getStringExtra("selectSubjectId");
		String subjectName = SubjectManager.getInstance().getSubjectName(
				selectSubjectId);
		content = intent.getStringExtra("content");
		picPath1 = intent.getStringExtra("picPath1");
		picPath2 = intent.getStringExtra("picPath2");

		tv = (TextView) this.findViewById(R.id.titleTv);
		tv.setText(subjectName);

		btn_title_back = (ImageView) this.findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);

		radiogroup_major = (FlowRadioGroup) this
				.findViewById(R.id.radiogroup_post_major);

		titlefinish = (TextView) this.findViewById(R.id.titlefinish);
		titlefinish.setText("发布");
		titlefinish.setOnClickListener(this);
		titlefinish.setVisibility(View.VISIBLE);
		// Colour state list applied to every specialty button's text.
		ColorStateList colors = getResources().getColorStateList(
				R.color.color_radio_button_selector);
		ArrayList<Specialty> specialties = SubjectManager.getInstance()
				.getSpecialtyList(selectSubjectId);
		if (specialties != null) {
			for (int j = 0; j < specialties.size(); j++) {
				Specialty specialty = specialties.get(j);
				final String specialtyId = specialty.id;
				final String specialtyName = specialty.name;
				RadioButton radioSpecialty = new RadioButton(this);
				// Each button's view id is the specialty id parsed as an int, so ids must be
				// numeric strings; a non-numeric id makes parseInt throw NumberFormatException
				// inside onCreate.
				int i_specialtyId = Integer.parseInt(specialtyId);
				radioSpecialty.setId(i_specialtyId);
				// A transparent button drawable removes the radio circle, leaving the background
				// selector to show the checked state.
				radioSpecialty.setButtonDrawable(android.R.color.transparent);
				radioSpecialty.setPadding(20, 20, 20, 20);
				radioSpecialty.setTextSize(13);
				radioSpecialty.setTextColor(colors);
				radioSpecialty.setGravity(Gravity.CENTER);
				radioSpecialty.setBackgroundResource(R.drawable.selector_radio_button);
				radioSpecialty.setText(specialtyName);
				radiogroup_major.addView(radioSpecialty);
				// The listener captures this button's id and name, and only a change to checked
				// writes them, so the fields hold the most recently checked specialty.
				radioSpecialty
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									selectSpecialtyId = specialtyId;
									selectSpecialtyName = specialtyName;
								}
							}
						});
			}
			// Checks the first specialty through the same parsed id its button was given, after
			// its listener is attached; for a list with ids "12" and "15", button 12 is checked.
			if (specialties.size() > 0) {
				Specialty specialty = specialties.get(0);
				String specialtyId = specialty.id;
				int i_specialtyId = Integer.parseInt(specialtyId);
				radiogroup_major.check(i_specialtyId);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Both the back image and the publish text register this activity as their listener; the
		// clicked view's id picks which action runs.
		switch (v.getId()) {
		case R.id.btn_title_back:
			this.finish();
			break;
		case R.id.titlefinish:
			submitPost();
			break;
		default:
			break;
		}
	}

	private void submitPost() {
		String url = ConstUtils.BASEURL2 + "paper";
		// Upload form fields; user_id is the int turned into text, so uid 37 is sent as "37",
		// while is_active and type are always "1".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		params.put("user_id", "" + uid);
		params.put("specialty_id", selectSpecialtyId);
		params.put("is_active", "1");
		params.put("type", "1");
		// Each picture goes in its own one-entry map keyed pic1 or pic2; with only picPath2 set,
		// the list holds a single map keyed pic2.
		ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
		if (picPath1 != null && !picPath1.isEmpty()) {
			HashMap<String, String> file = new HashMap<String, String>();
			file.put("pic1", picPath1);
			files.add(file);
		}
		if (picPath2 != null && !picPath2.isEmpty()) {
			HashMap<String, String> file = new HashMap<String, String>();
			file.put("pic2", picPath2);
			files.add(file);
		}

		// The upload runs off the main thread and answers through submitHander; the progress
		// dialog is shown just after the thread starts.
		new Thread(new ConnectPHPToUpLoadFileWithParams(url, submitHander,
				params, files)).start();

		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so the no-argument
	 * constructor binds it to the main looper and handleMessage may touch views and finish the
	 * activity.
	 */
	private Handler submitHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The dialog is hidden before any branch, so it closes on every outcome.
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			if (msg.obj == null) {
				Toast.makeText(context, "发表帖子失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject json = (JSONObject) msg.obj;
					// getInt throws JSONException when "result" is missing or not numeric, which
					// lands in the catch below and shows the failure toast; only 0 counts as
					// success.
					int result = json.getInt("result");
					if (result != 0) {
						Toast.makeText(context, "发表帖子失败", Toast.LENGTH_SHORT)
								.show();
					} else {
						JSONObject data = json.optJSONObject("data");
						if (data != null) {
							// A nonzero ban_speak shows the server's msg (empty if absent) and
							// returns before the success steps, so no refresh event is posted and
							// the screen stays open.
							int ban_speak = data.optInt("ban_speak", 0);
							if (ban_speak != 0) {
								String ban_msg = data.optString("msg", "");
								Toast.makeText(context, ban_msg,
										Toast.LENGTH_SHORT).show();
								return;
							}
						}
						Toast.makeText(context, "发表帖子成功", Toast.LENGTH_SHORT)
								.show();
						
						//发出刷新事件
						EventBus.getDefault().post(new Event.RefreshEvent(true, 0));
						

						// RESULT_OK tells the calling screen that the post was published.
						FirstPostSelectMajorActivity.this
								.setResult(Activity.RESULT_OK);
						FirstPostSelectMajorActivity.this.finish();
					}

				} catch (JSONException e) {
					Toast.makeText(context, "发表帖子失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	};
}
