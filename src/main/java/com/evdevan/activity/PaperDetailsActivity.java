/*
 * Shows one paper fetched by id. onCreate reads the id, title, date, an ownership flag and a list
 * position from the launching Intent. It then starts a background request to get_papercontent.php,
 * and handler fills the views when the JSON reply arrives. The delete action is hidden when
 * flgPaper is "0" and shown when it is "1"; after the user confirms, it posts paper_id to
 * mypaper_delete.php, and delHandler returns the position with RESULT_OK and closes the screen.
 * The txt export writes the loaded content under catch_path, but only when onResume has found a
 * non-zero stored user id; otherwise it opens the login screen.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.WebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperDetailsActivity extends Activity implements View.OnClickListener {
	/**
	 * Paper id from the Intent, sent as id when loading and as paper_id when deleting.
	 */
	private String id;
	private String title;
	/**
	 * Creation date from the Intent; only characters 0 to 9 are shown once the load succeeds.
	 */
	private String createdate;
	/**
	 * Compared with equals in onCreate, so the extra must be present.
	 */
	private String flgPaper;
	/**
	 * Handed back unchanged under the same key in the RESULT_OK Intent after a delete.
	 */
	private String position;

	private Context context;

	private ImageView btn_title_back, ivPink;
	private TextView titleDel;
	private TextView tvTitle, tvPaperDetailsName, tvPaperDetailsDate,
			tvPaperDetailsContent;
	private Button btnExportWord, btnExportTxt;
	protected int aResult, a_total_num;
	/**
	 * Paper body from the load reply; it stays null until handler gets result 0, and the txt
	 * export writes whatever it holds.
	 */
	protected String content;
	private ImageLoader imageLoader;


	public ArrayList<HashMap<String, String>> aArray;

	/**
	 * Base folder for exports; it is created on demand before each write and checked against by
	 * txtFileInDownloadFolder.
	 */
	private String catch_path = "/mnt/sdcard/evdevan/paper_download/";

	/**
	 * Stored user id, reread in each onResume; 0, which is also the default when no id is stored,
	 * sends export taps to the login screen.
	 */
	private int uid;
	private SharedPreferences shared;
	private String content_pic_name;
	private WebImageView ivPaperDetailsContentPic;
	private LinearLayout layoutPaperDetailsExport;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paper_details);

		context = this;

		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		title = intent.getStringExtra("title");
		createdate = intent.getStringExtra("createdate");
		flgPaper = intent.getStringExtra("flgPaper");
		position = intent.getStringExtra("position");

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(title);


		titleDel = (TextView) findViewById(R.id.titleSetting);
		titleDel.setText("删除");

		// Any other value leaves the delete action at its layout visibility.
		if (flgPaper.equals("0")) {
			titleDel.setVisibility(View.GONE);
		} else if (flgPaper.equals("1")) {
			titleDel.setVisibility(View.VISIBLE);
		}
		titleDel.setOnClickListener(this);

		ivPink = (ImageView) findViewById(R.id.iv_paper_details_pink);
		tvPaperDetailsName = (TextView) findViewById(R.id.tv_paper_details_name);
		tvPaperDetailsName.setTextIsSelectable(true);

		tvPaperDetailsDate = (TextView) findViewById(R.id.tv_paper_details_date);
		btnExportWord = (Button) findViewById(R.id.btn_export_word);
		btnExportWord.setOnClickListener(this);
		btnExportTxt = (Button) findViewById(R.id.btn_export_txt);
		btnExportTxt.setOnClickListener(this);
		tvPaperDetailsContent = (TextView) findViewById(R.id.tv_paper_details_content);
		tvPaperDetailsContent.setTextIsSelectable(true);

		ivPaperDetailsContentPic = (WebImageView) findViewById(R.id.iv_paper_details_content_pic);

		layoutPaperDetailsExport = (LinearLayout) findViewById(R.id.layout_paper_details_export);

		// The request runs on its own thread and reports through handler, which was created with
		// the activity on the main thread and so runs there.
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		new Thread(new ConnectPHPToGetJSON(URL_GETPAPERCONTENT, handler, params))
				.start();

		// Setting pdsh after start is still in time, because the reply is only handled on the main
		// thread after onCreate returns.
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);

		imageLoader = ImageLoader.getInstance();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reading here rather than in onCreate picks up a user id stored while another screen,
		// such as the login screen, was in front.
		shared = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
	}

	private String URL_GETPAPERCONTENT = ConstUtils.BASEURL
			+ "get_papercontent.php";
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog();
			}
			// A null obj means the request produced no JSON; a non-zero result leaves the screen
			// empty with no message.
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					aResult = ((JSONObject) (msg.obj)).getInt("result");
					// The export bar, texts and pink marker appear only on result 0, so a failed
					// load keeps export hidden.
					if (aResult == 0) {
						title = ((JSONObject) (msg.obj)).getString("title");
						content = ((JSONObject) (msg.obj)).getString("content");
						content_pic_name = ((JSONObject) (msg.obj))
								.getString("content_pic_name");

						layoutPaperDetailsExport.setVisibility(View.VISIBLE);

						tvPaperDetailsName.setText(title);
						// Keeps the first 10 characters; a shorter createdate throws
						// StringIndexOutOfBoundsException, which the JSONException catch does not
						// cover.
						tvPaperDetailsDate.setText(createdate.substring(0, 10));
						tvPaperDetailsContent.setText(content);

						// org.json's getString returns the text "null" for a JSON null, so both
						// that text and the empty string mean no picture, and the view keeps its
						// layout visibility.
						if (!content_pic_name.equals("")
								&& !content_pic_name.equals("null")) {
							ivPaperDetailsContentPic.setVisibility(View.VISIBLE);
							// The picture URL is IMGURL with the file name appended.
							imageLoader.displayImage(ConstUtils.IMGURL + content_pic_name,
									ivPaperDetailsContentPic, ConstUtils.options2);
						}
						ivPink.setVisibility(View.VISIBLE);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);

		}
	};

	private String URL_DEL_PAPER = ConstUtils.BASEURL + "mypaper_delete.php";
	private Handler delHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// pdsh is set by the time this runs, since only the confirm button posts to delHandler
			// and it creates pdsh in the same step.
			pdsh.hideCustomProgressDialog();
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					delResult = ((JSONObject) (msg.obj)).getInt("result");
					// Only result 0 counts as deleted; any other result keeps the screen open with
					// no message.
					if (delResult == 0) {
						Toast.makeText(context, "该论文已删除", Toast.LENGTH_SHORT)
								.show();

						// The result is set just before finish, so the caller receives this
						// position when the screen closes.
						Intent intent = new Intent();
						intent.putExtra("position", position);
						setResult(RESULT_OK, intent);
						PaperDetailsActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.handleMessage(msg);

		}
	};
	protected int delResult;
	/**
	 * Progress dialog helper, replaced by a new instance for each request.
	 */
	private ProgressDialogShowOrHide pdsh;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Delete asks first; only the positive button sends the request.
		case R.id.titleSetting:
			new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("确定要删除吗？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("paper_id", id));
							new Thread(new ConnectPHPToGetJSON(URL_DEL_PAPER,
									delHandler, params)).start();
							pdsh = new ProgressDialogShowOrHide();
							pdsh.showCustomProgrssDialog("", context);

							dialog.dismiss();
						}
					}).show();
			break;

		case R.id.btn_title_back:
			finish();
			break;

		case R.id.btn_export_txt:
			// With uid 0 the login screen opens instead, and the export is not retried on return.
			if (uid == 0){
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
			}else{
				new AlertDialog.Builder(context).setTitle("提示").setMessage("保存论文到存储卡？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// If no load has succeeded, content is null, write throws, and the catch
						// below swallows it, so no success toast appears.
						String contentStr = content;
						try {
							// The result of mkdirs is not checked; a missing folder surfaces as an
							// exception from the writer.
							File file = new File(catch_path);
							if (!file.exists()) {
								file.mkdirs();
							}
							// The name comes from title, which a successful load overwrites with
							// the server's title. An existing file of that name is replaced, and a
							// title that would leave catch_path makes the helper throw before
							// anything is written.
							FileWriter w = new FileWriter(txtFileInDownloadFolder(title));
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
			break;
		default:
			break;
		}

	}

	/**
	 * Resolves name + ".txt" inside catch_path and throws if the canonical result is not strictly
	 * inside it. For example, "a" gives .../paper_download/a.txt, while "../a" resolves to
	 * .../evdevan/a.txt and is rejected. The added separator also rejects a sibling such as
	 * .../paper_download2/.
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
