/*
 * Lets the user edit their Alipay account. onCreate fills the field from the "alipayStr" extra.
 * Tapping finish sends a PUT to user/id/<userid> with the text and id, shows a progress dialog,
 * and at once stores the text in the "userInfo" preferences as "alipayContent". personHandler
 * hides the dialog. On result 0 it returns the text to the caller through backToPreviousActivity;
 * on other results it shows a toast and leaves the screen open. The back arrow closes the screen
 * without setting a result.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogBt;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayActivity extends Activity implements View.OnClickListener {
	private TextView iv_finish;
	private ImageView image_back;
	private EditText etAlipay;
	Intent intent;
	private SharedPreferences shared;
	Bitmap bitmap;
	MyDialogBt mDialogBt;
	private SharedPreferences.Editor editor;
	private Context context;
	private TextView tv;
	private ProgressDialogShowOrHide pdsh;
	private String userid;

	 @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_alipay);
	    context = AlipayActivity.this;
	    tv = (TextView) findViewById(R.id.titleProduce);
	    tv.setText("支付宝");
	    image_back = (ImageView) findViewById(R.id.image_title_back);
	    image_back.setOnClickListener(this);
	    iv_finish = (TextView) findViewById(R.id.iv_finish);
	    iv_finish.setOnClickListener(this);
	    etAlipay = (EditText) findViewById(R.id.et_alipay_input);
	    Intent intent = getIntent();
	    userid = intent.getStringExtra("id");
	    shared = context.getSharedPreferences("userInfo", MODE_PRIVATE);
	    String alipayStr = intent.getStringExtra("alipayStr");
	    // A null extra or the placeholder text both open the field empty, so the placeholder is
	    // never edited or sent back as an account.
	    if(alipayStr == null || alipayStr.equals("未填写")){
	    	alipayStr = "";
	    }
	    etAlipay.setText(alipayStr);
	  }
	 @Override
	  public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.iv_finish:
	      String content = etAlipay.getText().toString();  
	 
	        // The user id is put into the path; for example, userid "42" gives BASEURL2 +
	        // "user/id/42". The id is also sent again as a body parameter.
	        String URL_UPDATE_USER = ConstUtils.BASEURL2 + "user/id/" + userid;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();// 存放请求参数
			params.add(new BasicNameValuePair("alipay", content));
			params.add(new BasicNameValuePair("id", userid + ""));
			// 启动一个子线程来完成网络PUT请求
			new Thread(new ConnectPHPToGetJSONPut(URL_UPDATE_USER,
					personHandler, params)).start();
			// A fresh dialog is made on each tap and kept in pdsh, which personHandler later
			// hides.
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
	      // This write happens as soon as the request starts, before and regardless of the
	      // server's reply.
	      editor = shared.edit();
	      editor.putString("alipayContent", content);
	      editor.commit(); 

	      break;
	    case R.id.image_title_back:
	      finish();
	      break;
	    }
	  }
	 /**
	  * Returns the entered text to the caller under "result" with RESULT_OK once the server has
	  * saved it.
	  */
	 private void backToPreviousActivity() {
		 // The field is read when the reply arrives, so it returns whatever text the field holds
		 // at that moment.
		 String content = etAlipay.getText().toString();  
		    Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", content + "");
			intent.putExtras(bundle);
			setResult(Activity.RESULT_OK, intent);
			AlipayActivity.this.finish();
		}
	 private Handler personHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	      // The dialog is hidden first, so it closes on every reply. A null reply then does
	      // nothing more and shows no message.
	      pdsh.hideCustomProgressDialog();
	      if (msg.obj != null) {
	        JSONObject obj = (JSONObject) msg.obj;
	        try {
	          int result = obj.getInt("result");
	          if (result == 0) {
	            Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
	            // 保存成功才把新帐号交回上一页
	            backToPreviousActivity();
	          } else {
	            Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
	          }
	        } catch (JSONException e) {
	          e.printStackTrace();
	        }
	      }
	    }
	  };
	}
