/*
 * Generates a paper from a title the user types. The generate button hides the keyboard, checks
 * for text and a logged-in user, and posts uid and keywords to paper_create.php on a background
 * thread. On result 0, kHandler stores content and opens the shared SharePopupWindow; only when
 * the popup reports a completed share does viewHandler copy content into the body view. The txt
 * and select-all buttons both save content to a file named after the typed title, and
 * onActivityResult forwards results to the popup.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.utils.SharePopupWindow;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论文生成器
 */
public class PaperGenetatorActivity extends Activity implements View.OnClickListener {
	private Context context;

	private ImageView btn_title_back, iv_people;
	private TextView tvTitle;
	private EditText etPaperTitle;
	private TextView tvPaperBody;
	private Button btnPaperGenetator, btnExportWord, btnExportTxt, btnChooseall;
	protected int kResult, k_total_num;
	/**
	 * Latest generated text: set in kHandler before the popup opens, shown later by viewHandler,
	 * and written by export.
	 */
	protected String content;

	private SharePopupWindow mPopwindow;

	private String catch_path = "/mnt/sdcard/evdevan/paper_download/";
	/**
	 * Title text as of the last generate tap; it also names the export file, so editing the field
	 * afterwards does not change the file name.
	 */
	private String paperTitleStr;
	private ProgressDialogShowOrHide pdsh;
	private SharedPreferences shared;
	/**
	 * Stored user id, reread each onResume; 0 means no id is stored and routes actions to the
	 * login screen.
	 */
	public int uid;
	private int ownertype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generator_paper);
		context = this;

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PaperGenetatorActivity.this.finish();
			}
		});

		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("论文生成器");

		iv_people = (ImageView) findViewById(R.id.iv_people);
		iv_people.setOnClickListener(this);

		etPaperTitle = (EditText) findViewById(R.id.et_paper_title);
		tvPaperBody = (TextView) findViewById(R.id.tv_paper_body);
		btnPaperGenetator = (Button) findViewById(R.id.btn_paper_genetator);
		btnPaperGenetator.setOnClickListener(this);

		btnExportWord = (Button) findViewById(R.id.btn_export_word);
		btnExportWord.setOnClickListener(this);
		btnExportTxt = (Button) findViewById(R.id.btn_export_txt);
		btnExportTxt.setOnClickListener(this);

		btnChooseall = (Button) findViewById(R.id.btn_chooseall);
		btnChooseall.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		shared = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);
	}

	private String URL_PAPER_GENETATOR = ConstUtils.BASEURL + "paper_create.php";
	private Handler kHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdsh.hideCustomProgressDialog();
			// A null obj means the request produced no JSON.
			if (msg.obj == null) {
				pdsh.hideCustomProgressDialog();
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					kResult = ((JSONObject) (msg.obj)).getInt("result");
					if (kResult == 0) {
						content = ((JSONObject) (msg.obj)).getString("content");

						// The popup is fetched and wired once per activity; later successful
						// replies reuse it and only reopen it.
						if (mPopwindow == null) {
							mPopwindow = SharePopupWindow.getInstance();
							mPopwindow.setActivityAndCompleteListener(PaperGenetatorActivity.this, new SharePopupWindow.OnShareCompleteListener() {
								@Override
								public void onShareComplete(SharePopupWindow.ShareType type) {
									// Posting to viewHandler puts the body update on the main
									// thread's queue, whatever thread the share callback arrives
									// on.
									PaperGenetatorActivity.this.viewHandler.sendEmptyMessage(0);
								}
							});
						}
						mPopwindow.showAtLocation(tvTitle, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

					} else {
						// Any non-zero result gets this toast, and content keeps its previous
						// value.
						Toast.makeText(context, "无内容生成,请您减少生成题目的字数或更换同义词哦!", Toast.LENGTH_SHORT).show();
					}
					pdsh.hideCustomProgressDialog();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);
		}
	};
	private Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null or empty content leaves the previous body text in place.
			if (content != null && !content.equals("")) {
				tvPaperBody.setText(content);
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_paper_genetator:
			InputMethodManager imm = (InputMethodManager) etPaperTitle
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			// 用标题输入框的窗口收起键盘，没有控件获得焦点时也能收起
			imm.hideSoftInputFromWindow(etPaperTitle.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

			// Appending "" turns the Editable into a String.
			paperTitleStr = etPaperTitle.getText() + "";
			if ("".equals(paperTitleStr)) {
				Toast.makeText(context, "请输入论文题目", Toast.LENGTH_SHORT).show();
			} else {
				// The login check comes after the empty-title check, so an empty title never opens
				// the login screen.
				if (uid == 0) {
					Intent intent = new Intent(context, LoginNewActivity.class);
					startActivity(intent);
				} else {
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("uid", uid + ""));
					params.add(new BasicNameValuePair("keywords", paperTitleStr));
					new Thread(new ConnectPHPToGetJSON(URL_PAPER_GENETATOR,
							kHandler, params)).start();

					// pdsh is created after the thread starts, but the reply is handled on the
					// main thread only after this click returns, so kHandler finds it set.
					pdsh = new ProgressDialogShowOrHide();
					pdsh.showCustomProgrssDialog("", context);
				}
			}
			break;
		case R.id.btn_export_word:
			Toast.makeText(context, "word", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_export_txt:
		// Select-all runs the same export path as txt.
		case R.id.btn_chooseall:
			if (uid == 0){
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				// Export needs text in the body, which appears only after a completed share, not
				// just after generation.
				if ("".equals(tvPaperBody.getText().toString())) {
					Toast.makeText(context, "没有可导出的论文", Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(context).setTitle("提示").setMessage("保存论文到存储卡？")
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Saves the field content, the latest generated text, rather than
							// reading the body view.
							String contentStr = content;
							try {
								File file = new File(catch_path);
								if (!file.exists()) {
									file.mkdirs();
								}
								// An existing file with that name is replaced; a title that
								// escapes catch_path throws, and nothing is written.
								FileWriter w = new FileWriter(txtFileInDownloadFolder(paperTitleStr));
								w.flush();
								w.write(contentStr);
								w.close();
								Toast.makeText(context, "保存成功，请到存储卡中的conferplat/paper_download/目录下查看", Toast.LENGTH_LONG).show();
							} catch (Exception e) {
								e.printStackTrace();
							}

							dialog.dismiss();
						}
					}).show();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the popup only once it exists, that is, after a first successful
		// generation.
		if (mPopwindow != null)
			mPopwindow.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The typed title is used as given: "a/b" resolves to paper_download/a/b.txt, passes the
	 * check, and then FileWriter throws if folder a does not exist, which the dialog's catch
	 * absorbs.
	 */
	private File txtFileInDownloadFolder(String name) throws IOException {
		File base = new File(catch_path).getCanonicalFile();
		File target = new File(base, name + ".txt").getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

}
