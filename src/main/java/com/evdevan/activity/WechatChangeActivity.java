/*
 * Lets the user edit their WeChat id and saves it to the user record on the server. onCreate fills
 * the field from the weixinStr extra, showing a missing value or 未填写 as empty. Tapping finish
 * starts a background request with the new value, returns that value to the caller under result
 * with RESULT_OK and closes the screen. personHandler later shows a toast for the server's result
 * code.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.MyDialogBt;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WechatChangeActivity extends Activity implements OnClickListener{
	private Context context;
	private TextView tv;
	private ImageView image_back;
	private String userid;
	private EditText etWechat;
	MyDialogBt mDialogBt;
	private TextView iv_finish;
	Bitmap bitmap;
	Intent intent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wechat);
		context = this;
		tv = (TextView) findViewById(R.id.titleProduce);
		tv.setText("微信");
		image_back = (ImageView) findViewById(R.id.image_title_back);
		image_back.setOnClickListener(this);
		iv_finish = (TextView) findViewById(R.id.iv_finish);
		iv_finish.setOnClickListener(this);

		etWechat = (EditText) findViewById(R.id.et_wechat_input);
		Intent intent = getIntent();
		userid=intent.getStringExtra("id");
		String weixinStr=intent.getStringExtra("weixinStr");
		if (weixinStr == null) {
			weixinStr = "";
		}
		else if(weixinStr.equals("未填写")){
			weixinStr = "";
		}
		etWechat.setText(weixinStr);
	}

	/**
	 * Runs on the main thread when the request ends; a null message object means no response and
	 * shows no toast, while result 0 means success.
	 */
	private Handler personHandler = new Handler() {
		public void handleMessage(Message msg) {

			if (msg.obj != null) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					int result = obj.getInt("result");
					if (result == 0) {
						Toast.makeText(
								context, "修改成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_finish:
			String content = etWechat.getText().toString();

			// userid goes into the URL path and is also sent as a parameter.
			String URL_UPDATE_USER = ConstUtils.BASEURL2 + "user/id/"
					+ userid + "";

			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("weixin", content));
			params.add(new BasicNameValuePair("id", "" + userid));
			new Thread(new ConnectPHPToGetJSONPut(URL_UPDATE_USER,
					personHandler, params)).start();
			// The value is handed back without waiting for the server, so the caller sees the new
			// id even if saving fails later.
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", "" + content);

			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case R.id.image_title_back:
			finish();
			break;
		}
	}
}
