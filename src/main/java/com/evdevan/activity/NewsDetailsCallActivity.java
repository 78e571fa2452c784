/*
 * Shows one news item fetched from the server by the "id" extra. onCreate binds the views, starts
 * a background request carrying that id and shows a progress dialog. The server's JSON comes back
 * through handler, which fills the title, date, content, optional picture and availability label,
 * then hides the dialog. A call row appears only when the item has a phone number, and its click
 * reads uid, which onResume reloads from the "userInfo" preferences, at the moment of the tap.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.WebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailsCallActivity extends Activity {

    /**
     * Endpoint queried once per screen, with the single parameter "id".
     */
    private String URL_GETCONTENT=ConstUtils.BASEURL+"get_newscontent.php";

    protected int aResult;
    protected String title;
    protected String content;
    private String content_pic_name;
    protected String createdate;
    protected String keywords;
    protected int viewnum;
    protected String tel;
    /**
     * 0 means the item still takes submissions and shows "可投稿"; any other value shows "版面已满".
     */
    protected int emptyflg;
    private String id;
    private Context context;
    /**
     * Parsed from a string extra; group 2 hides the availability label entirely.
     */
    private int groupid;

    private TextView tvTitle;
    private ImageView btn_title_back;
    private TextView tvNewsDetailsCallName,tvNewsDetailsCallEmpty,tvNewsDetailsCallDate,tvNewsDetailsCallContent;
    private WebImageView ivNewsDetailsCallContentPic;
    private ImageView ivPink;
    private LinearLayout newsDetailsCallCall;

    private ProgressDialogShowOrHide pdsh;

    public ArrayList<HashMap<String, String>> aArray;
    protected int a_total_num;

    //用户数据保存文件名
    private SharedPreferences shared;
    //用户id，未登录为0
    private int uid;

    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_details_call);

        context=this;

        Intent intent=getIntent();
        id=intent.getStringExtra("id");
        // A missing or non-numeric "groupid" extra makes parseInt throw NumberFormatException
        // here.
        groupid=Integer.parseInt(intent.getStringExtra("groupid"));
        btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
        btn_title_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsDetailsCallActivity.this.finish();
            }
        });
        tvTitle = (TextView) findViewById(R.id.titleTv);

        ivPink = (ImageView) findViewById(R.id.iv_news_details_call_pink);
        tvNewsDetailsCallName = (TextView) findViewById(R.id.tv_news_details_call_name);
        tvNewsDetailsCallEmpty=(TextView) findViewById(R.id.tv_news_details_call_empty);
        tvNewsDetailsCallDate = (TextView) findViewById(R.id.tv_news_details_call_date);
        tvNewsDetailsCallContent = (TextView) findViewById(R.id.tv_news_details_call_content);
        ivNewsDetailsCallContentPic = (WebImageView) findViewById(R.id.iv_news_details_call_content_pic);
        newsDetailsCallCall = (LinearLayout) findViewById(R.id.layout_news_details_call_call);

        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("id", id));

        // The request runs off the main thread, but its result is delivered through handler, which
        // was built on the main thread, so handleMessage cannot run until onCreate returns and the
        // dialog below is already showing.
        new Thread(new ConnectPHPToGetJSON(URL_GETCONTENT, handler, params)).start();
        pdsh=new ProgressDialogShowOrHide();
        pdsh.showCustomProgrssDialog("", context);

        // Assigned after the request starts, yet still ready in time, since handleMessage only
        // runs after onCreate has finished.
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Runs on the main thread, so views can be updated here. A null msg.obj means the request
     * failed; any JSONException is only printed and leaves the progress dialog showing.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj== null) {
                pdsh.hideCustomProgressDialog();
                Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
            }else{
                try {
                    // A result of 0 means success; any other code is reported with the same toast
                    // as a network failure.
                    aResult=((JSONObject) msg.obj).getInt("result");
                    if (aResult==0) {
                        title = ((JSONObject) msg.obj).getString("title");
                        content = ((JSONObject) msg.obj).getString("content");
                        content_pic_name = ((JSONObject) msg.obj).getString("content_pic_name");
                        createdate = ((JSONObject) msg.obj).getString("createdate");
                        emptyflg=((JSONObject) msg.obj).getInt("emptyflg");
                        tel=((JSONObject) msg.obj).getString("tel");

                        tvTitle.setText(title);
                        tvNewsDetailsCallName.setText(title);
                        // Keeps only the first ten characters of createdate; a shorter value
                        // throws StringIndexOutOfBoundsException.
                        String date=createdate.substring(0, 10);
                        tvNewsDetailsCallDate.setText(date);
                        tvNewsDetailsCallContent.setText(content);

                        if(groupid==2){
                            tvNewsDetailsCallEmpty.setVisibility(View.GONE);
                        }else{
                            tvNewsDetailsCallEmpty.setVisibility(View.VISIBLE);
                            if(emptyflg==0){
                                tvNewsDetailsCallEmpty.setText("可投稿");
                                tvNewsDetailsCallEmpty.setTextColor(Color.rgb(255, 6, 108));
                                tvNewsDetailsCallEmpty.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_empty_yes));
                            }else{
                                tvNewsDetailsCallEmpty.setText("版面已满");
                                tvNewsDetailsCallEmpty.setTextColor(Color.rgb(164, 164, 164));
                                tvNewsDetailsCallEmpty.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_empty_no));
                            }
                        }

                        // Only an exactly empty tel hides the call row; any other string is shown
                        // and dialed as it stands.
                        if("".equals(tel)){
                            newsDetailsCallCall.setVisibility(View.GONE);
                        }else{
                            newsDetailsCallCall.setVisibility(View.VISIBLE);
                            newsDetailsCallCall.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // uid is read when tapped, not when the listener is set, so
                                    // after logging in through LoginNewActivity and returning,
                                    // onResume has refreshed it and the next tap dials instead of
                                    // opening login again.
                                    if(uid==0){
                                        Intent intent=new Intent(context, LoginNewActivity.class);
                                        startActivity(intent);
                                    }else{
                                        Intent intent = new Intent(Intent.ACTION_CALL,
                                                Uri.parse("tel:" + tel));
                                        startActivity(intent);
                                    }

                                }
                            });
                        }

                        // Both an empty name and the text "null" skip the picture, leaving the
                        // view at its layout visibility; otherwise the URL is IMGURL followed by
                        // the name.
                        if(!content_pic_name.equals("") && !content_pic_name.equals("null")){
                            ivNewsDetailsCallContentPic.setVisibility(View.VISIBLE);
                            imageLoader.displayImage(ConstUtils.IMGURL+content_pic_name, ivNewsDetailsCallContentPic, ConstUtils.options2);
                        }

                        ivPink.setVisibility(View.VISIBLE);
                        pdsh.hideCustomProgressDialog();
                    }else{
                        pdsh.hideCustomProgressDialog();
                        Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        //登陆状态保存在"userInfo"文件
        shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Reloaded on every resume rather than once, so a login finished in another screen is seen
        // here; 0 means logged out.
        uid = shared.getInt("id", 0);
    }
}
