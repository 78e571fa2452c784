/*
 * Fetches the service terms text from the server and shows it under a fixed title. onCreate starts
 * a ConnectPHPToGetJSON thread with no parameters and shows a progress dialog. The handler places
 * the text on result 0 and shows a toast on result 1 or on a null reply. It hides the dialog on
 * every path.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// 服务条款
public class AgreementActivity extends Activity {

	private Context context;
	private ProgressDialogShowOrHide pdsh;
	private String URL_AGREEMENT = ConstUtils.BASEURL + "service_protocol.php";
	protected String service_protocol;
	private TextView  tvTitle,tvAgreementContent;
	private ImageView btn_title_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		context = AgreementActivity.this;
		
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("服务条款");
		
		tvAgreementContent = (TextView) findViewById(R.id.tv_agreement_content);
        // The terms request needs no parameters, so an empty list is sent.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        // 启动一个子线程来得到JSON数据
  		new Thread(new ConnectPHPToGetJSON(URL_AGREEMENT, handler, params)).start();
  		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);
		

	}

	// 从后台得到JSON数据
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Overwritten by each reply; it is kept as a handler field, not as a local.
		private int result;
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == null) {// 加载失败
				Toast.makeText(AgreementActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
			} else {
				try {
					result = ((JSONObject) msg.obj).getInt("result");
				    // Only 0 and 1 are handled; any other result leaves the text empty and shows
				    // no message.
				    if(result == 0) {
				    	service_protocol = ((JSONObject) msg.obj).getString("service_protocol");
						tvAgreementContent.setText(service_protocol);
				    } else if(result == 1) {
				    	Toast.makeText(AgreementActivity.this, "获取协议失败", Toast.LENGTH_SHORT).show();
				    } 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Placed after both branches, so the dialog closes on a null reply, on either result
			// and after a JSON error.
			pdsh.hideCustomProgressDialog();
			super.handleMessage(msg);
		}
	};
}
