/*
 * Shows one news item. onCreate sends the id extra to get_newscontent.php on a background thread
 * and shows a progress dialog. On the main thread, handler then fills the title, date, view count,
 * keywords and body from the JSON reply. A non-empty tel reveals a row that starts a phone call,
 * and a usable content_pic_name loads a picture through the shared ImageLoader.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

/**
 * 新闻详情页面
 */
public class NewsDetailsActivity1 extends Activity{
	
	public ArrayList<HashMap<String, String>> aArray;
	
	protected String title;
	
	protected String content;
	
	protected String createdate;
	
	protected String keywords;
	
	protected String viewnum;
	
	protected String tel;
	
	private Context context;
	
	protected int aResult;
	
	protected int a_total_num;
	
	private ProgressDialogShowOrHide pdsh;
	
	/**
	 * The news id is sent to this script as its only parameter, named "id".
	 */
	private String URL_GETCONTENT= ConstUtils.BASEURL + "get_newscontent.php";
	
	private String content_pic_name;
	
	private ImageView btn_title_back;
	private TextView  tvTitle;
	
	private ImageView ivNewsDetailsPink;
	
	private TextView tvNewsDetailsName;
	
	private ImageView ivDetailsViewnum;
	
	private TextView tvNewsDetailsViewnum;
	
	private TextView tvNewsDetailsDate;
	
	private TextView tvNewsDetailsKeywords;
	
	private TextView tvNewsDetailsContent;
	
	private WebImageView ivNewsDetailsContentPic;

	private LinearLayout newsDetailsCallCall;
	
	private String id;
	
	private ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_details1);
		
		context=this;
		
		id = getIntent().getStringExtra("id");

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		ivNewsDetailsPink = (ImageView) findViewById(R.id.iv_news_details_pink);
		tvNewsDetailsName = (TextView) findViewById(R.id.tv_news_details_name);
		// The title and body are selectable so the reader can copy text from them.
		tvNewsDetailsName.setTextIsSelectable(true);
		ivDetailsViewnum = (ImageView) findViewById(R.id.iv_details_viewnum);
		tvNewsDetailsViewnum = (TextView) findViewById(R.id.tv_news_details_viewnum);
		tvNewsDetailsDate = (TextView) findViewById(R.id.tv_news_details_date);
		tvNewsDetailsKeywords = (TextView) findViewById(R.id.tv_news_details_keywords);
		tvNewsDetailsContent = (TextView) findViewById(R.id.tv_news_details_content);
		tvNewsDetailsContent.setTextIsSelectable(true);
		ivNewsDetailsContentPic = (WebImageView) findViewById(R.id.iv_news_details_content_pic);
		newsDetailsCallCall = (LinearLayout) findViewById(R.id.layout_news_details_call_call);
		
		//加载数据
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("id",id));
		// The reply is posted to handler, so it is processed on the main thread only after
		// onCreate returns; this is why assigning imageLoader after starting the thread still sets
		// it in time.
		new Thread(new ConnectPHPToGetJSON(URL_GETCONTENT, handler, params)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
		imageLoader = ImageLoader.getInstance();
		
	}
	
	/**
	 * The progress dialog is hidden on every reply; only a JSONException leaves it showing.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			
			if(msg.obj==null){
				pdsh.hideCustomProgressDialog();
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			}else{
				try {
					// Every field is read with getString, so a reply missing any of the seven keys
					// throws before any view is touched.
					aResult = ((JSONObject) msg.obj).getInt("result");
						
					if(aResult == 0){
						title=((JSONObject)msg.obj).getString("title");
						content = ((JSONObject)msg.obj).getString("content");
						createdate = ((JSONObject)msg.obj).getString("createdate");
						keywords = ((JSONObject)msg.obj).getString("keywords");
						viewnum = ((JSONObject)msg.obj).getString("viewnum");
						content_pic_name = ((JSONObject)msg.obj).getString("content_pic_name");
						tel = ((JSONObject)msg.obj).getString("tel");
						
						tvTitle.setText(title);
						tvNewsDetailsName.setText(title);
						// Only the first ten characters of createdate are shown as the date.
						String date = createdate.substring(0, 10);
						tvNewsDetailsDate.setText(date);
						tvNewsDetailsViewnum.setText(viewnum);
						tvNewsDetailsKeywords.setText(keywords);
						tvNewsDetailsContent.setText(content);
						
						// An empty tel hides the call row; otherwise tapping the row starts
						// ACTION_CALL with the number as a tel: URI.
						if("".equals(tel)){
							newsDetailsCallCall.setVisibility(View.GONE);
						}else{
							newsDetailsCallCall.setVisibility(View.VISIBLE);
							newsDetailsCallCall.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent  = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel));
									startActivity(intent);
								}
							});
						}
						
						// The picture view is made visible only when the name is neither empty nor
						// the literal "null"; its URL is ConstUtils.IMGURL followed by the name.
						if(!content_pic_name.equals("") && !content_pic_name.equals("null")){
							ivNewsDetailsContentPic.setVisibility(View.VISIBLE);
							
							imageLoader.displayImage(ConstUtils.IMGURL+content_pic_name, ivNewsDetailsContentPic,ConstUtils.options2);
							
						}
						
						// These icons are shown only after a successful reply, so after a failed
						// load they keep the visibility the layout gives them.
						ivNewsDetailsPink.setVisibility(View.VISIBLE);
						ivDetailsViewnum.setVisibility(View.VISIBLE);
						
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
		};
	};

}
