/*
 * Lets the user file an appeal against the tutor whose tutor_id arrives in the launching intent,
 * or in saved state after the activity is recreated, with up to six attached photos. Tapping the
 * add button opens MyDialogBt; its camera and gallery buttons go through a permission check
 * (request codes 211/212) to takePhoto or pickPhoto. onActivityResult turns the result into a file
 * path, and setPicToView shrinks the image, re-saves it in the cache dir and inserts a thumbnail
 * before the add button. picPathList, picBitmapList and the thumbnail children of layoutAppealPics
 * are kept index-aligned. Submit uploads text and file paths on a background thread, and handler
 * reports the server result.
 */
package com.evdevan.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToUpLoadFileWithParams;
import com.evdevan.utils.BitMapUtils;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.FlowLayout;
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
 * 申诉功能，用户提交申诉内容、联系方式及图片
 */

public class AppealbackActivity extends Activity implements View.OnClickListener{

    //拍照、相册选图的requestCode
    private static final int PHOTOHRAPH = 1;
    private static final int PHOTOZOOM = 2;

    private ImageView btn_title_back,iv_people;
    private TextView tvTitle,titleSetting;
    private EditText feedbackContent, feedbackContact;
    private Button feedbackSubmit;
    private Context context;
    Intent intent;
    
    private LinearLayout layoutFeedbackProblems;
    private TextView tvProblems;
    /**
     * Name stem of the camera output file, set in takePhoto and saved in onSaveInstanceState so
     * onActivityResult can rebuild the same path even if the activity was recreated while the
     * camera app was in front.
     */
    private String timeString;
    MyDialogBt mDialogBt;

    private SharedPreferences shared;
    /**
     * Read from prefs with default 0 when no id is stored; sent as appeal_user_id on submit.
     */
    private int uid;

    private String contentStr, contactStr;

    private ProgressDialogShowOrHide pdsh;

    /**
     * Parallel lists: entry i in both matches child i of layoutAppealPics, which only holds
     * because thumbnails are inserted ahead of the add button and always removed from the view and
     * both lists together.
     */
    private ArrayList<String> picPathList = new ArrayList<>();
    private ArrayList<Bitmap> picBitmapList = new ArrayList<>();
    private ImageView btnAddPic;

    private FlowLayout layoutAppealPics;

    /**
     * Built once per instance; the upload posts to this endpoint.
     */
    private String URL_APPEAL = ConstUtils.BASEURL2 + "appeal";

    private String tutor_id, teacher_user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appealback);
        context = this;
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        uid = shared.getInt("id", 0);

        // A non-null bundle means recreation, so the ids come from onSaveInstanceState rather than
        // the intent, and timeString survives a pending camera capture.
        if(savedInstanceState!=null)
        {
            tutor_id = savedInstanceState.getString("tutor_id");
            teacher_user_id = savedInstanceState.getString("teacher_user_id");
            timeString = savedInstanceState.getString("timeString");
        }else{
            Intent intent=getIntent();
            tutor_id = intent.getStringExtra("tutor_id");
            teacher_user_id = intent.getStringExtra("teacher_user_id");
        }

        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("tutor_id",tutor_id);
        outState.putString("teacher_user_id",teacher_user_id);
        outState.putString("timeString",timeString);
        super.onSaveInstanceState(outState);
    }

    private void initView() {
        btn_title_back=(ImageView)findViewById(R.id.btn_title_back);
        btn_title_back.setOnClickListener(this);
        tvTitle=(TextView)findViewById(R.id.titleTv);
        tvTitle.setText("申诉");
        titleSetting=(TextView)findViewById(R.id.titleSetting);
        titleSetting.setVisibility(View.GONE);
        iv_people=(ImageView)findViewById(R.id.iv_people);
        iv_people.setVisibility(View.GONE);

        feedbackContent = (EditText) findViewById(R.id.et_feedback_content);
        feedbackContact = (EditText) findViewById(R.id.et_feedback_contact);
        feedbackSubmit = (Button) findViewById(R.id.btn_feedback_submit);
        feedbackSubmit.setOnClickListener(this);
        
        btnAddPic = (ImageView) findViewById(R.id.btn_appeal_picture);
        btnAddPic.setOnClickListener(this);
        layoutAppealPics = (FlowLayout) findViewById(R.id.appeal_picture_flowlayout);
        
        layoutFeedbackProblems = (LinearLayout) findViewById(R.id.layout_feedback_problems);
        layoutFeedbackProblems.setOnClickListener(this);
        tvProblems = (TextView)findViewById(R.id.tv_problems);
        tvProblems.setOnClickListener(this);
        
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the activity's views and the dialog's camera, gallery and
        // cancel buttons, which are registered on this object when the dialog is shown.
        switch(v.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
            case R.id.btn_appeal_picture:
                // A new dialog is built on every tap and kept in mDialogBt, because takePhoto,
                // pickPhoto and the cancel case dismiss whichever dialog is current.
                mDialogBt = new MyDialogBt(context,"");
                mDialogBt.show();
                mDialogBt.registerCamera.setOnClickListener(this);
                mDialogBt.registerPhoto.setOnClickListener(this);
                mDialogBt.negativeCancel.setOnClickListener(this);
                break;
            case R.id.btn_feedback_submit:
                // 提交申诉内容、联系方式及图片，并弹出进度条
                contentStr = feedbackContent.getText().toString();
                contactStr = feedbackContact.getText().toString();
                // Only exact emptiness is rejected, so whitespace-only content or contact passes;
                // content is checked before contact, so only the first missing field is reported.
                if("".equals(contentStr)) {
                    Toast.makeText(this,"请输入反馈内容",Toast.LENGTH_SHORT).show();
                } else if("".equals(contactStr)) {
                    Toast.makeText(this,"请输入您的联系方式",Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String,String> params = new HashMap<>();
                    params.put("tutor_id",tutor_id);
                    params.put("content",contentStr);
                    params.put("contact",contactStr);
                    params.put("appeal_user_id",uid+"");
                    //存放待上传图片的路径
                    ArrayList<HashMap<String,String>> files = new ArrayList<>();
                    for (int i = 0; i < picPathList.size() ; i++) {
                        HashMap<String, String> file = new HashMap<>();
                        // Every file goes under the same PHP-style array key pic[], so any number
                        // of photos, zero included, travel as one list field.
                        file.put("pic[]", picPathList.get(i));
                        files.add(file);
                    }
                    // The upload runs off the main thread and replies through handler; the
                    // progress dialog is shown right after start and hidden when the reply
                    // arrives.
                    new Thread(new ConnectPHPToUpLoadFileWithParams(URL_APPEAL, handler, params, files)).start();
                    pdsh = new ProgressDialogShowOrHide();
                    pdsh.showCustomProgrssDialog("", context);
                }
                break;
            case R.id.layout_feedback_problems:
            case R.id.tv_problems:
                Intent intent = new Intent(AppealbackActivity.this, ProblemActivity.class);
                startActivity(intent);
                break;
            case R.id.register_camera_bt:
                // The camera path needs both camera and storage write permission because the photo
                // is written to external storage; the gallery path below asks only for storage.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 211);//声明requestCode,用于回调的时候检验
                } else {
                    takePhoto();
                }
                break;
            case R.id.register_photo_bt:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                        .PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 212);//声明requestCode,用于回调的时候检验
                } else {
                    pickPhoto();
                }
                break;
            case R.id.register_cancel_bt:
                mDialogBt.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 权限请求回调方法
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode ==211){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // permission denied
                Toast.makeText(this, "您禁止了拍照或相册权限",Toast.LENGTH_SHORT).show();
            }
        }
        if(requestCode ==212){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickPhoto();
            } else {
                // permission denied
                Toast.makeText(this, "您禁止了相册权限",Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 拍照上传图片
     */
    private void takePhoto() {
        mDialogBt.dismiss();
        //用当前时间作为文件名称
        Date date = new Date(System.currentTimeMillis());
        // Quoted IMG stays literal, giving a name of IMG_ plus 14 digits (year to second); the
        // same value is kept in timeString for onActivityResult.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMddHHmmss");
        timeString = dateFormat.format(date);
        PersonalActivity.createSDCardDir();
        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full-size image to this file, so the PHOTOHRAPH
        // result reads the file and ignores the returned intent data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                .getExternalStorageDirectory() + "/DCIM/Camera",
                timeString+".jpg")));
        startActivityForResult(intent, PHOTOHRAPH);
    }
    /**
     * 从手机相册中选取图片
     */
    private void pickPhoto() {
        mDialogBt.dismiss();
        intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        startActivityForResult(intent, PHOTOZOOM);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks and captures are ignored, leaving the lists untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case PHOTOHRAPH:
                    //设置文件保存路径，为SD卡的Camera下的一张名为timeString.jpg的照片
                    File temp = new File(Environment
                            .getExternalStorageDirectory().getPath()+"/DCIM/Camera/"+timeString+".jpg");
                    String takePath = temp.getAbsolutePath();
                    setPicToView(takePath);
                    break;
                case PHOTOZOOM:
                    Uri fileUri = data.getData();
                    String pickPath;
                    // A file-scheme URI already carries the path; any other scheme, such as a
                    // content URI from the gallery, is resolved through the MediaStore DATA
                    // column.
                    if (fileUri.getScheme().equals("file")) {
                        pickPath = fileUri.getPath();
                    } else {
                        pickPath = changeUriToPath(fileUri);
                    }
                    setPicToView(pickPath);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 将Uri转化为路径
     * @param uri
     * @return
     */
    private String changeUriToPath(Uri uri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // Queries only the DATA column and reads it from the first row, returning the on-disk path
        // of the picked image.
        Cursor actualImageCursor = managedQuery(uri, proj, null, null, null);
        int actual_image_column_index = actualImageCursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        actualImageCursor.moveToFirst();
        String currentImagePath = actualImageCursor
                .getString(actual_image_column_index);
        return currentImagePath;
    }

    /**保存图片到本地
     * @param bitmap
     * @return
     */
    private String savaBitmap(Bitmap bitmap) {
        //用当前时间作为文件名称
        Date date = new Date(System.currentTimeMillis());
        // Produces superpaperUIMG_ plus 14 timestamp digits plus .jpg inside the app cache
        // directory, so the uploaded copy is separate from the user's original.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'UIMG'_yyyyMMddHHmmss");
        String timeStr = dateFormat.format(date);
        String cutnameString = "superpaper" + timeStr + ".jpg";
        String filename = context.getCacheDir().getPath() + "/" + cutnameString;
        Log.v("appeal","filename "+filename);
        File f = new File(filename);
        FileOutputStream fOut = null;
        try {
            f.createNewFile();
            fOut = new FileOutputStream(f);
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string is the failure signal that setPicToView checks with isEmpty.
            filename="";
            return filename;
        }
        // Quality 100 keeps the reduced-size bitmap at maximum JPEG quality; the file is smaller
        // than the original mainly because of the downsampled dimensions.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            filename="";
        }
        return filename;
    }

    private void setPicToView(String path) {
        // Decodes the file at a reduced size bounded by the 480 and 800 arguments; null means the
        // image could not be read, and nothing is added.
        Bitmap bitmap = BitMapUtils.decodeSampledBitmapFromFile(path, 480, 800);
        //取不到图片时不保存
        if (bitmap == null) {
            Toast.makeText(context,"加载图片失败，请重试",Toast.LENGTH_LONG).show();
            return;
        }
        String picPath = savaBitmap(bitmap);
        if (picPath.isEmpty()) {
            Toast.makeText(context,"加载图片失败，请重试",Toast.LENGTH_LONG).show();
            // The bitmap is not kept in any list on this path, so it is released here.
            bitmap.recycle();
        } else {
            //保存图片的路径
            picPathList.add(picPath);
            //保存图片的bitmap
            picBitmapList.add(bitmap);

            //若显示的图片有6张则隐藏照相的“+”号
            if (picBitmapList.size() >= 6) {
                btnAddPic.setVisibility(View.GONE);
            }

            //已有图片时更换照相的“+”号的图片
            if(picBitmapList.size()>=1){
                btnAddPic.setImageResource(R.drawable.appeal_add_pic1);
            }

            // Each thumbnail cell is an 80dp square with 5dp margins, converted to pixels for the
            // current screen density.
            int layoutWidth = ConstUtils.dp2px(context, 80);
            int margin = ConstUtils.dp2px(context, 5);

            RelativeLayout picLayout = new RelativeLayout(context);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(layoutWidth, layoutWidth);
            params.setMargins(margin, margin, margin, margin);
            //将图片放到照相的“+”号之前
            layoutAppealPics.addView(picLayout, layoutAppealPics.getChildCount() - 1, params);
            ImageView appealImage = new ImageView(context);
            appealImage.setImageBitmap(bitmap);
            RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
            picLayout.addView(appealImage,imageLayoutParams);
            // Both listeners get the container through the tag and look up its current index with
            // indexOfChild, because indices shift after deletions and a stored number would go
            // stale.
            appealImage.setTag(picLayout);
            appealImage.setOnClickListener(new PicClickListener());

            ImageView deleteBtn = new ImageView(context);
            deleteBtn.setImageResource(R.drawable.post_add_picture_delete);
            RelativeLayout.LayoutParams deleteLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            deleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            deleteLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            picLayout.addView(deleteBtn,deleteLayoutParams);
            deleteBtn.setTag(picLayout);
            deleteBtn.setOnClickListener(new DeleteClickListener());
        }
    }

    class PicClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            View parent = (View) view.getTag();
            // The child index equals the position in picPathList, so the pager opens on the tapped
            // picture.
            int pos = layoutAppealPics.indexOfChild(parent);
            Intent picIntent = new Intent(context,ViewPagerActivity.class);
            picIntent.putStringArrayListExtra("imgUrls",picPathList);
            picIntent.putExtra("picPos",pos);
            context.startActivity(picIntent);
        }
    }

    class DeleteClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            View parent = (View) view.getTag();
            int pos = layoutAppealPics.indexOfChild(parent);
            // The view and both lists are trimmed at the same index to stay aligned; the bitmap is
            // fetched before removal and recycled only after its ImageView has left the layout.
            layoutAppealPics.removeViewAt(pos);
            Bitmap bitmap=picBitmapList.get(pos);
            picPathList.remove(pos);
            picBitmapList.remove(pos);
            bitmap.recycle();

            //若显示的图片少于6张则显示照相的“+”号
            if (picBitmapList.size() < 6) {
                btnAddPic.setVisibility(View.VISIBLE);
            }
            // With no pictures left, the add button returns to its initial image, reversing the
            // swap made in setPicToView.
            if(picBitmapList.size()==0){
                btnAddPic.setImageResource(R.drawable.post_add_picture);
            }
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Hides the progress dialog before any outcome is shown; the null check covers a
            // message arriving with no dialog created.
            if (pdsh!= null) {
                pdsh.hideCustomProgressDialog();
            }

            // A null payload, a nonzero result or an unparsable reply all count as failure and
            // keep the form open; only result 0 closes the activity.
            if (msg.obj == null) {
                Toast.makeText(context, "提交申诉失败,请稍后重试！",Toast.LENGTH_SHORT).show();
            } else {
                try {
                    int result = ((JSONObject) msg.obj).getInt("result");
                    if (result != 0) {
                        Toast.makeText(context,"提交申诉失败,请稍后重试！",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context,"提交申诉成功！",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "提交申诉失败,请稍后重试！",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }

    };
}
