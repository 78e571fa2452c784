/*
 * Composes a post with text and up to two pictures, taken with the camera or picked from the
 * gallery. Each picture is decoded through BitMapUtils against a 480 by 800 target, saved again as
 * a JPEG in the cache directory, and kept in two parallel lists of path and bitmap. The
 * thumbnails, delete buttons, image viewer and upload all index into these lists. When the chosen
 * subject differs from the user's stored subject, submit passes the text and picture paths to
 * FirstPostSelectMajorActivity and finishes once that returns RESULT_OK. Otherwise the post is
 * uploaded directly and submitHander reports the result.
 */
package com.evdevan.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToUpLoadFileWithParams;
import com.evdevan.utils.BitMapUtils;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogBt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第一次发帖子
 */
public class FirstPostActivity extends Activity implements View.OnClickListener {

	private Context context;
	private int uid;
	private int ownertype;
	/**
	 * Taken from the launching intent, or from saved state after recreation; onCreate compares it
	 * with userSubjectId.
	 */
	private String selectedSubjectId;
	private String userSpecialtyId;
	private String userSubjectId;
	private TextView backText;
	private EditText editContent;

	private SharedPreferences shared;
	/**
	 * File name stem of the camera shot; it is saved with the instance state so that
	 * onActivityResult can rebuild the same path if the activity was recreated while the camera
	 * was open.
	 */
	private String timeString;
	private Intent intent;
	MyDialogBt mDialogBt; // 弹出拍照和相机选择dialog
	private ProgressDialogShowOrHide pdsh;

	private RelativeLayout image_picture_layout, image_picture1_layout; // 插入图片的布局
	private ImageView image_picture, image_picture1; // 插入的图片
	private ImageView image_picture_delete, image_picture1_delete;// 插入图片后的删除事件

	private TextView btnSubmit;

	/**
	 * Set in onCreate when the subjects differ, and decides whether submit moves to the next step
	 * or uploads at once.
	 */
	private boolean needSelectSpecialty = false;
	private ImageView btn_paper_picture;

	private String picPath1 = "";
	private String picPath2 = "";
	
	/**
	 * Index 0 belongs to the first thumbnail and index 1 to the second; setPicToView and deletePic
	 * change both lists together so that they stay the same length.
	 */
	private ArrayList<String> picPathList = new ArrayList<String>();	//存储图片路径
	private ArrayList<Bitmap> picBitmapList = new ArrayList<Bitmap>();	//存储Bitmap

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_first_post_paper);
		context = this;

		// After recreation, the subject and the pending camera name come from the bundle, not from
		// the intent.
		if (savedInstanceState != null) {
			selectedSubjectId = savedInstanceState.getString("selectedSubjectId");
			timeString = savedInstanceState.getString("timeString");
		} else {
			selectedSubjectId = getIntent().getStringExtra("selectedSubjectId");
		}

		// 获取个人专业
		shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		userSpecialtyId = shared.getString("specialtyId", "");
		userSubjectId = shared.getString("subjectId", "");
		ownertype = shared.getInt("ownertype", 0);

		btn_paper_picture = (ImageView) findViewById(R.id.btn_paper_picture);
		btn_paper_picture.setOnClickListener(this);

		// 标题
		backText = (TextView) findViewById(R.id.text_title_back);
		backText.setOnClickListener(this);

		btnSubmit = (TextView) findViewById(R.id.iv_submit);
		btnSubmit.setOnClickListener(this);

		// With a stored subject "3" and a selected "5", the button reads "下一步" and submit goes to
		// the major selection. A null selectedSubjectId also takes this branch.
		if (!userSubjectId.equals(selectedSubjectId)) {
			btnSubmit.setText("下一步");
			needSelectSpecialty = true;
		}

		editContent = (EditText) findViewById(R.id.et_paper_input);

		// 图片
		image_picture_layout = (RelativeLayout) findViewById(R.id.image_picture_layout);
		image_picture1_layout = (RelativeLayout) findViewById(R.id.image_picture1_layout);
		image_picture = (ImageView) findViewById(R.id.image_picture);
		image_picture.setOnClickListener(this);
		image_picture1 = (ImageView) findViewById(R.id.image_picture1);
		image_picture1.setOnClickListener(this);
		image_picture_delete = (ImageView) findViewById(R.id.image_picture_delete);
		image_picture_delete.setOnClickListener(this);
		image_picture1_delete = (ImageView) findViewById(R.id.image_picture1_delete);
		image_picture1_delete.setOnClickListener(this);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("selectedSubjectId", selectedSubjectId);
		outState.putString("timeString", timeString);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The back key is always consumed: it finishes at once when there is no text and no picture,
	 * and otherwise asks for confirmation first. Other keys keep the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			String postContent = editContent.getText().toString();
			if (postContent.trim().isEmpty() && (picPathList == null || picPathList.isEmpty())) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}else{
				alertQuit();
			}
			flag = true;
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 监听
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 进入看大图
		case R.id.image_picture:
		case R.id.image_picture1:
			// Index into picPathList for the viewer: 0 for the first thumbnail and 1 for the
			// second.
			int picPos = 0;
			if (v.getId()==R.id.image_picture1) {
				picPos = 1;
			}
			Intent picIntent = new Intent(context, ViewPagerActivity.class);
			picIntent.putStringArrayListExtra("imgUrls", picPathList);
			picIntent.putExtra("picPos", picPos);
			context.startActivity(picIntent);
			break;
		// 点击图片边上的删除
		case R.id.image_picture_delete:
			deletePic(0);
			break;
		case R.id.image_picture1_delete:
			deletePic(1);
			break;
		// 选择加载本地图片
		case R.id.btn_paper_picture:
			// The dialog's camera, photo and cancel buttons are routed back into this same onClick
			// through their ids.
			mDialogBt = new MyDialogBt(context, "");
			mDialogBt.show();
			mDialogBt.registerCamera.setOnClickListener(this);
			mDialogBt.registerPhoto.setOnClickListener(this);
			mDialogBt.negativeCancel.setOnClickListener(this);
			break;
		// 返回
		case R.id.text_title_back:
			String postContent = editContent.getText().toString();
			if (postContent.trim().isEmpty() && (picPathList == null || picPathList.isEmpty())) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}else{
				alertQuit();
			}
			break;
		// 提交
		case R.id.iv_submit:
			String content = editContent.getText().toString();
			if (content.trim().isEmpty()) {
				Toast.makeText(context, "请填写帖子内容", Toast.LENGTH_LONG).show();
				break;
			}
			if (needSelectSpecialty) {
				Intent intent = new Intent(context, FirstPostSelectMajorActivity.class);
				intent.putExtra("selectSubjectId", selectedSubjectId);
				intent.putExtra("content", content);
				// Missing pictures, also one deleted since the last tap, are passed on as "".
				picPath1 = "";
				picPath2 = "";
				if (picPathList.size() > 0) {
					picPath1 = picPathList.get(0);
					if (picPathList.size() > 1) {
						picPath2 =  picPathList.get(1);
					}
				}
				intent.putExtra("picPath1", picPath1);
				intent.putExtra("picPath2", picPath2);
				// Uses request code 0, and onActivityResult finishes this screen when that step
				// returns RESULT_OK.
				startActivityForResult(intent, 0);
			} else {
				submitPost();
			}
			break;
		// 相机
		case R.id.register_camera_bt:
			// The camera needs both permissions. If either is missing, both are requested with
			// code 211, and onRequestPermissionsResult calls takePhoto once they are granted.
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
				takePhoto();
			}else{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},211);
			}		
			break;
		// 相册
		case R.id.register_photo_bt:
			// The gallery needs only storage access, which is requested with code 212.
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
				pickPhoto();
			}else{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},212);
			}
			break;
		// 取消
		case R.id.register_cancel_bt:
			mDialogBt.dismiss();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled, so a cancelled camera, picker or next step leaves the screen
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				finish();
				break;
			case 1:
				// Rebuilds the same path that takePhoto handed to the camera, from timeString.
				File temp = new File(
						Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/" + timeString + ".jpg");
				String takePath = temp.getAbsolutePath();
				setPicToView(takePath);
				break;
			case 2:
				Uri fileUri = data.getData();
				String pickPath;
				// A "file" URI already carries the path, while any other scheme is looked up
				// through the content resolver.
				if (fileUri.getScheme().equals(("file"))) {
					pickPath = fileUri.getPath();
				} else {
					pickPath = changeUriToPath(fileUri);
				}
				setPicToView(pickPath);
				break;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 211 needs two grants, for camera and storage; code 212 needs one.
		if (requestCode == 211) {
			if ((grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					&& (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				takePhoto();
			} else {
				Toast.makeText(this, "您禁止了拍照或相册权限", Toast.LENGTH_SHORT).show();
			}
		}
		if (requestCode == 212) {
			if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				pickPhoto();
			} else {
				Toast.makeText(this, "您禁止了相册权限", Toast.LENGTH_SHORT).show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// 相机选择
	private void takePhoto() {
		// takePhoto and pickPhoto are only reached from the dialog's buttons, or from a permission
		// request those buttons made, so mDialogBt is already set here.
		mDialogBt.dismiss(); // 关闭弹框
		// 使用系统当前日期加以调整作为照片的名称
		Date date = new Date(System.currentTimeMillis());
		// Yields a stem such as IMG_ followed by 14 digits, to the second; takePhoto and
		// onActivityResult both append ".jpg" to it.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss");
		timeString = dateFormat.format(date);
		// 创建SD卡目录
		PersonalActivity.createSDCardDir();
		intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera", timeString + ".jpg")));
		startActivityForResult(intent, 1);
	}

	// 相册选择
	private void pickPhoto() {
		mDialogBt.dismiss();
		intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 2);
	}

	// 提交
	private void submitPost() {
		// Uploads go to BASEURL2 plus "paper", with the user's own specialty id, since this path
		// runs only when the subjects match.
		String url = ConstUtils.BASEURL2+ "paper";
		String content = editContent.getText().toString();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", content);
		params.put("user_id", uid + "");
		params.put("specialty_id", userSpecialtyId);
		params.put("is_active", "1");
		params.put("type", "1");

		// Each picture travels in its own map, with pic1 for index 0 and pic2 for index 1, so up
		// to two file entries are added in list order.
		ArrayList<HashMap<String, String>> files = new ArrayList<HashMap<String, String>>();
		if (picPathList.size() > 0) {
			HashMap<String, String> file = new HashMap<String, String>();
			file.put("pic1", picPathList.get(0));
			files.add(file);
		}
		if (picPathList.size() > 1) {
			HashMap<String, String> file = new HashMap<String, String>();
			file.put("pic2", picPathList.get(1));
			files.add(file);
		}

		new Thread(new ConnectPHPToUpLoadFileWithParams(url, submitHander, params, files)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
	}

	/**
	 * Hides the progress dialog first, if one was shown. A null object, a non-zero result or a
	 * JSON error each show the failure toast. A result of 0 whose data has a non-zero ban_speak
	 * shows the server's msg instead.
	 */
	private Handler submitHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(pdsh!= null){
				pdsh.hideCustomProgressDialog();
			}

			if (msg.obj == null) {
				Toast.makeText(context, "发表帖子失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject json = (JSONObject) msg.obj;
					int result = json.getInt("result");
					if (result != 0) {
						Toast.makeText(context, "发表帖子失败", Toast.LENGTH_SHORT).show();
					} else {
						JSONObject data = json.optJSONObject("data");
						if (data != null) {
							int ban_speak = data.optInt("ban_speak", 0);
							if (ban_speak != 0) {
								String ban_msg = data.optString("msg", "");
								Toast.makeText(context, ban_msg, Toast.LENGTH_SHORT).show();
								// Returns without finishing, so the post stays on screen.
								return;
							}
						}
						
						Toast.makeText(context, "发表帖子成功", Toast.LENGTH_SHORT).show();

						// Result code 1 tells the caller that the post was published.
						FirstPostActivity.this.setResult(1);
						FirstPostActivity.this.finish();
					}
				} catch (JSONException e) {
					Toast.makeText(context, "发表帖子失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Reads the DATA column of the first row the resolver returns for the URI, then closes the
	 * cursor.
	 */
	private String changeUriToPath(Uri uri) {
		String currentImagePath;
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor actualImageCursor = getContentResolver().query(uri, filePathColumn, null, null, null);
		actualImageCursor.moveToFirst();
		int columnIndex = actualImageCursor.getColumnIndex(filePathColumn[0]);
		currentImagePath = actualImageCursor.getString(columnIndex);
		actualImageCursor.close();

		return currentImagePath;
	}

	/**
	 * Writes the bitmap to the cache directory as "superpaper" plus a UIMG_ timestamp plus ".jpg",
	 * and returns that path. It returns "" when the file cannot be created or opened, or when
	 * flush or close fails.
	 */
	private String savaBitmap(Bitmap bitmap) {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'UIMG'_yyyyMMddHHmmss");
		String timeStr = dateFormat.format(date);
		String cutnameString = "superpaper" + timeStr + ".jpg";
		String filename = context.getCacheDir().getPath() + "/" + cutnameString;
		Log.v("appdebug", "filename " + filename);
		File f = new File(filename);

		FileOutputStream fOut = null;
		try {
			f.createNewFile();
			fOut = new FileOutputStream(f);
		} catch (Exception e) {
			e.printStackTrace();
			filename = "";
		}
		// 文件无法打开时直接返回空路径
		if (fOut == null) {
			return filename;
		}
		// Quality 100, so the re-saved file keeps the decoded pixels at full JPEG quality.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
			filename = "";
		}

		return filename;
	}

	/**
	 * The first success fills the first slot and changes the add icon. The second fills the second
	 * slot and hides the add button, which caps the post at two pictures.
	 */
	private void setPicToView(String path) {
		int scaleWidth = 480;
		int scaleHeight = 800;
		
		Bitmap bitmap = BitMapUtils.decodeSampledBitmapFromFile(path, scaleWidth, scaleHeight);

		// 解不出图片时同样按失败处理
		String picPath = bitmap == null ? "" : savaBitmap(bitmap);
		if (picPath.isEmpty()) {
			Toast.makeText(context, "加载图片失败，请重试", Toast.LENGTH_LONG).show();
			// A bitmap that decoded but could not be saved is recycled, since neither list holds
			// it.
			if (bitmap != null) bitmap.recycle();
		} else {
			picPathList.add(picPath);
			picBitmapList.add(bitmap);
			if (picBitmapList.size()==1) {
				image_picture.setImageBitmap(bitmap);
				image_picture_layout.setVisibility(View.VISIBLE);
				btn_paper_picture.setImageResource(R.drawable.post_add_picture_add);
			}else{
				image_picture1.setImageBitmap(bitmap);
				image_picture1_layout.setVisibility(View.VISIBLE);
				btn_paper_picture.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Deleting index 1 hides the second slot and shows the add button again. Deleting index 0 with
	 * two pictures moves the former second bitmap into the first slot and hides the second slot.
	 * With one picture, it hides the first slot and restores the first add icon.
	 */
	private void deletePic(int pos){
		if (pos == 1) {
			image_picture1_layout.setVisibility(View.GONE);
			btn_paper_picture.setVisibility(View.VISIBLE);
			Bitmap bitmap = picBitmapList.get(pos);
			picPathList.remove(pos);
			picBitmapList.remove(pos);
			// Recycled only after it has been removed from both lists.
			bitmap.recycle();
		} else if (pos == 0) {
			Bitmap bitmap = picBitmapList.get(pos);
			picPathList.remove(pos);
			picBitmapList.remove(pos);
			if (picBitmapList.size()==1) {
				image_picture.setImageBitmap(picBitmapList.get(0));
				image_picture1_layout.setVisibility(View.GONE);
				btn_paper_picture.setVisibility(View.VISIBLE);
			} else{
				image_picture_layout.setVisibility(View.GONE);
				btn_paper_picture.setImageResource(R.drawable.post_add_picture);
			} 
			bitmap.recycle();
		}
	}

	/**
	 * "是" returns RESULT_CANCELED and closes the screen, while "否" only closes the dialog and
	 * keeps the draft.
	 */
	private void alertQuit() {
		new AlertDialog.Builder(context).setMessage("是否取消发帖？")
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						FirstPostActivity.this.setResult(Activity.RESULT_CANCELED);
						FirstPostActivity.this.finish();
					}
				}).show();
	}
}
