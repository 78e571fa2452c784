/*
 * Lets a user write a paper's title and body, then save it as a draft or publish it through the
 * server API under ConstUtils.BASEURL2. The launching intent's type extra picks a new paper or an
 * existing one; for an existing one, onCreate fetches its title and content into the editors
 * through handler. The back button, the back key and the publish button all read the two editors
 * and start requests on background threads. The reply handlers run on the main thread and read
 * saveType, editType and pdsh, which the click paths set first. A successful save calls
 * setResult(1) and finishes.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.network.ConnectPHPToUpLoadFileWithParams;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogFontSize;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewHandwritingActivity extends Activity implements
		View.OnClickListener {

	/**
	 * 新建手写论文的编辑类型
	 */
	private static final int EDIT_TYPE_NEW = 0;
	/**
	 * 编辑已存草稿论文的类型
	 */
	private static final int EDIT_TYPE_EDIT = 1;
	/**
	 * 保存草稿
	 */
	private static final int SAVE_TYPE_DRAFT = 0;
	/**
	 * 发布论文
	 */
	private static final int SAVE_TYPE_PUBLISH = 1;

	/**
	 * Holds the "userInfo" preferences, read once in onCreate for the user id and specialty id
	 * sent with new papers.
	 */
	private SharedPreferences shared;
	
	public ArrayList<HashMap<String, String>> aArray;
	protected String  content;

	private ProgressDialogShowOrHide pdsh;

	private Context context;
	HandwritingListActivity handwritingListActivity;
	private MyDialogFontSize mDialogFontSize;
	
	// 接口返回值——查询论文内容
	protected int aResult;

	/**
	 * A missing value gives 0 for uid and an empty string for specialtyId; both go only into
	 * createNewPaper's form.
	 */
	private int uid;
	private String specialtyId;

	/**
	 * Id of the paper being edited, from the "id" extra; in edit mode it builds both the fetch URL
	 * and the PUT URL.
	 */
	private String paperId;
	private String title;
	private String createdate;

	/**
	 * EDIT_TYPE_EDIT sends draft saves to saveChangesToPaper, and EDIT_TYPE_NEW sends them to
	 * createNewPaper(0).
	 */
	private int editType = EDIT_TYPE_NEW;
	/**
	 * The reply handlers read this when a reply arrives, not when the request is sent, and use it
	 * to tell a plain draft save from the draft request sent alongside a publish.
	 */
	private int saveType = SAVE_TYPE_DRAFT;

	/**
	 * The values 0, 1 and 2 map to 13, 16 and 20 sp; the default 1 marks the middle button when
	 * the size dialog first opens.
	 */
	private int fontSizeType = 1;

	/**
	 * In edit mode paperId is appended directly to this path for the GET.
	 */
	private String URL_GETPAPERCONTENT = ConstUtils.BASEURL2 + "paper/list/paper_id/";
	
	private String content_pic_name;

	private ImageView backImg;
	private EditText titleEdit;
	private EditText contentEdit;
	private TextView wordCountText;
	private TextView publishText;
	private ImageView fontSizeImg;

	/**
	 * Handles only the paper-content reply started in onCreate. It hides the progress dialog
	 * first, then fills the editors from the first item of data.list when result is 0. Any other
	 * result, a missing data object or an empty list leaves the editors unchanged, and a
	 * JSONException on result is only logged.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}

			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				JSONObject json = (JSONObject) msg.obj;
				try {
					aResult = json.getInt("result");
					
					if(aResult == 0){
						JSONObject data = json.optJSONObject("data");
						if(data != null){
							JSONArray mJSONArray = data.optJSONArray("list");
							if(mJSONArray != null && mJSONArray.length()>0){
								JSONObject jsonItem = mJSONArray.optJSONObject(0);
								
								// The server may send the literal text "null", which is blanked so
								// the editor does not show it. The local title and content hide
								// the fields of the same names.
								String title = jsonItem.optString("title","");
								if(title.equals("null"))
								{
									title = "";
								}
								
								String content = jsonItem.optString("content", "");
								if(content.equals("null"))
								{
									content = "";
								}
								
								titleEdit.setText(title);
								contentEdit.setText(content);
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_handwriting);

		context = this;

		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		specialtyId = shared.getString("specialtyId", "");

		Intent intent = getIntent();
		paperId = intent.getStringExtra("id");
		String type = intent.getStringExtra("type"); // new or edit

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(this);
		wordCountText = (TextView) findViewById(R.id.text_title_wordcount);
		fontSizeImg = (ImageView) findViewById(R.id.btn_title_fontsize);
		fontSizeImg.setOnClickListener(this);
		publishText = (TextView) findViewById(R.id.btn_title_publish);
		publishText.setOnClickListener(this);
		titleEdit = (EditText) findViewById(R.id.et_paper_title);
		contentEdit = (EditText) findViewById(R.id.et_paper_content);
		contentEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Counts characters, not words, so spaces and line breaks count too: "论文 ab" gives
				// 5 and shows "5字".
				int count = s.length();
				wordCountText.setText(count + "字");
			}
		});
		
		// Any type other than "new" or "edit" keeps the default new-paper mode and loads nothing.
		if (type.equals("new")) {
			editType = EDIT_TYPE_NEW;
		} else if (type.equals("edit")) {

			editType = EDIT_TYPE_EDIT;

			// 获取论文内容
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// The request runs off the main thread, and its reply reaches handler, which hides
			// pdsh.
			new Thread(new ConnectPHPToGetJSONGet(URL_GETPAPERCONTENT
					+ paperId, handler, params)).start();
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// The page closes at once only when both editors are exactly empty; text made only of
		// spaces counts as content and brings up the save prompt.
		case R.id.btn_title_back:
			String title = titleEdit.getText().toString();
			String content = contentEdit.getText().toString();
			if (title.equals("") && content.equals("")) {
				finish();
			} else {
				showDialog();
			}
			break;

		case R.id.btn_title_publish:
			// Set before sending so that the reply handlers see the publish case.
			saveType = SAVE_TYPE_PUBLISH;
			// Publishing first sends the current text as a draft: an update in edit mode, or a new
			// is_active 0 paper otherwise. Both handlers ignore that reply while saveType is
			// SAVE_TYPE_PUBLISH. The text is then always posted as a new paper with is_active 1,
			// and only that second reply hides the dialog, toasts and finishes.
			if (editType == EDIT_TYPE_EDIT) {
				saveChangesToPaper(paperId);
			} else {
				createNewPaper(0);
			}

			createNewPaper(1);
			
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
			break;

		case R.id.btn_title_fontsize:
			// A new size dialog is built on every open, and this activity listens to its three
			// buttons, whose clicks reach the cases below.
			mDialogFontSize = new MyDialogFontSize(context);
			mDialogFontSize.btnFontSizeS.setOnClickListener(this);
			mDialogFontSize.btnFontSizeM.setOnClickListener(this);
			mDialogFontSize.btnFontSizeL.setOnClickListener(this);
			setSelect(fontSizeType);
			mDialogFontSize.show();
			break;

		// Each size case dismisses the dialog and changes the text size only when the choice
		// differs from the current one.
		case R.id.btn_size_s:
			mDialogFontSize.dismiss();
			if (fontSizeType != 0) {
				fontSizeType = 0;
				contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}

			break;

		case R.id.btn_size_m:
			mDialogFontSize.dismiss();
			if (fontSizeType != 1) {
				fontSizeType = 1;
				contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}

			break;

		case R.id.btn_size_l:
			mDialogFontSize.dismiss();
			if (fontSizeType != 2) {
				fontSizeType = 2;
				contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			}

			break;

		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Matches the title-bar back button and returns true, so the system does not also finish
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String title = titleEdit.getText().toString();
			String content = contentEdit.getText().toString();
			if (title.equals("") && content.equals("")) {
				finish();
			} else {
				showDialog();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Asks whether to keep the draft; the dialog cannot be cancelled, so the user must press one
	 * of its two buttons.
	 */
	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("是否保存论文草稿？");
		builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes saves a draft and leaves finishing to the request's reply, so a failed save
				// keeps the user on the page.
				saveType = SAVE_TYPE_DRAFT;
				if (editType == EDIT_TYPE_EDIT) {
					saveChangesToPaper(paperId);
				} else {
					createNewPaper(0);
				}
				
				pdsh = new ProgressDialogShowOrHide();
				pdsh.showCustomProgrssDialog("", context);
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No discards the text and closes the page without sending any request.
				dialog.dismiss();
				finish();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * Highlights the button for type (0 small, 1 medium, 2 large) with the on background and white
	 * text, and resets the other two to the off background with black text; any other value
	 * changes nothing.
	 */
	private void setSelect(int type) {
		switch (type) {
		case 0:
			mDialogFontSize.btnFontSizeS
					.setBackgroundResource(R.drawable.btn_fontsize_on);
			mDialogFontSize.btnFontSizeS.setTextColor(0xffffffff);
			mDialogFontSize.btnFontSizeM
					.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeM.setTextColor(0xff000000);
			mDialogFontSize.btnFontSizeL
					.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeL.setTextColor(0xff000000);
			break;
		case 1:
			mDialogFontSize.btnFontSizeM
					.setBackgroundResource(R.drawable.btn_fontsize_on);
			mDialogFontSize.btnFontSizeM.setTextColor(0xffffffff);
			mDialogFontSize.btnFontSizeS
					.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeS.setTextColor(0xff000000);
			mDialogFontSize.btnFontSizeL
					.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeL.setTextColor(0xff000000);
			break;
		case 2:
			mDialogFontSize.btnFontSizeL
					.setBackgroundResource(R.drawable.btn_fontsize_on);
			mDialogFontSize.btnFontSizeL.setTextColor(0xffffffff);
			mDialogFontSize.btnFontSizeM
					.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeM.setTextColor(0xff000000);
			mDialogFontSize.btnFontSizeS
					.setBackgroundResource(R.drawable.btn_fontsize_off);
			mDialogFontSize.btnFontSizeS.setTextColor(0xff000000);
			break;
		default:
			break;
		}
	}

	// is_active =1 发表 =0保存草稿
	private void createNewPaper(final int isActive) {

		// Posts the form to the paper endpoint through the upload helper with an empty file list;
		// type is always "2".
		String url = ConstUtils.BASEURL2 + "paper";
		
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("title", title);
		params.put("content", content);
		params.put("user_id", "" + uid);
		params.put("specialty_id", specialtyId);
		params.put("is_active", "" + isActive);
		params.put("type", "2");
		
		ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
		
		new Thread(new ConnectPHPToUpLoadFileWithParams(url,
				new Handler() {
					public void handleMessage(Message msg) {
						
						// This reply belongs to the draft sent just before a publish, so it is
						// dropped and the publish reply hides the dialog.
						if(isActive == 0){
							if(saveType == SAVE_TYPE_PUBLISH){
								// 发表时的草稿请求，结果不处理
								return;
							}
						}
						
						if (pdsh != null) {
							pdsh.hideCustomProgressDialog();
						}
						
						if(msg.obj == null){
							Toast.makeText(context, "发表论文失败", Toast.LENGTH_SHORT).show();
						}else{
							try {
								JSONObject json = (JSONObject) msg.obj;
								int result = json.getInt("result");
								if (result != 0) {
									Toast.makeText(context, "发表论文失败", Toast.LENGTH_SHORT).show();
								}else{
									
									JSONObject data = json.optJSONObject("data");
									if(data != null){
										// A non-zero ban_speak means the server refused the post:
										// its msg is shown and the page stays open, with the
										// dialog already hidden.
										int ban_speak = data.optInt("ban_speak", 0);
										if(ban_speak != 0){
											String ban_msg = data.optString("msg", "");
											Toast.makeText(context, ban_msg, Toast.LENGTH_SHORT).show();
											return;
										}
									}
									
									if(saveType == SAVE_TYPE_DRAFT){
										Toast.makeText(context, "保存草稿成功", Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(context, "发表论文成功", Toast.LENGTH_SHORT).show();
									}
									
									// Sets result code 1 before finishing, so the caller can see
									// that a save succeeded.
									setResult(1);
									finish();
									
								}
							} catch (JSONException e) {
								Toast.makeText(context, "发表论文失败", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
				}, params, files)).start();
	}

	private void saveChangesToPaper(String paperId) {

		// Updates an existing paper by PUT; is_active is always "0", so this path only ever stores
		// a draft.
		String url = ConstUtils.BASEURL2 + "paper/id/" + paperId;
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("content", content));
		params.add(new BasicNameValuePair("is_active", "0"));

		new Thread(new ConnectPHPToGetJSONPut(url, new Handler() {
			public void handleMessage(Message msg) {

				// During a publish this reply is ignored without hiding pdsh, because the
				// createNewPaper(1) reply hides it.
				if (saveType == SAVE_TYPE_PUBLISH) {
					// onClick publish button
					return;
				}

				// A what of 0 means success and 1 means failure; any other code shows nothing but
				// still hides the dialog below.
				switch (msg.what) {
				case 0:
					if (saveType == SAVE_TYPE_DRAFT) {
						Toast.makeText(context, "保存草稿成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(context, "发表论文成功", Toast.LENGTH_SHORT)
								.show();
					}

					setResult(1);
					finish();
					break;
				case 1:
					Toast.makeText(context, "保存草稿失败", Toast.LENGTH_SHORT).show();
					break;
				}

				if (pdsh != null) {
					pdsh.hideCustomProgressDialog();
				}

			}
		}, params)).start();
	}
	
	/** 
	 * 将URI转换成文件路径 
	 *  
	 */  
	private String changeUriToPath(Uri uri) {  
	    // Finds the file path of a media URI by reading the DATA column of MediaStore images from
	    // the first row of the managed cursor.
	    String[] proj = { MediaStore.Images.Media.DATA };  
	    Cursor actualImageCursor = managedQuery(uri, proj, null, null, null);  
	    int actual_image_column_index = actualImageCursor  
	            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
	    actualImageCursor.moveToFirst();  
	    String currentImagePath = actualImageCursor.getString(actual_image_column_index);  
	    return currentImagePath;
	}
}
