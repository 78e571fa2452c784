/*
 * Shows the coin usage rules fetched from the server's "config" endpoint with the keyword
 * coin_description. onCreate wires the back button and title. onStart issues a GET on a background
 * thread each time the screen becomes visible. A Handler created on the UI thread writes
 * data.value into the content view and hides the progress dialog.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学币使用规则
 */
public class CoinRulesActivity extends Activity {

	private ImageView mBackBtn;
	private TextView mTitleTV;
	private TextView mContentTV;
	private ProgressDialogShowOrHide pdsh;
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_coin_rules);
		mContext = this;
		
		mBackBtn = (ImageView) findViewById(R.id.btn_title_back);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mTitleTV = (TextView) findViewById(R.id.titleTv);
		mTitleTV.setText("学币规则");
		
		mContentTV = (TextView) findViewById(R.id.coin_rules_content);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Placed in onStart rather than onCreate, so the rules are fetched again whenever the
		// screen returns to the foreground.
		requestCoinRulesFromServer();
	}
	
	private void requestCoinRulesFromServer() {
		String URL_COIN_RULES = ConstUtils.BASEURL2 + "config";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("keyword", "coin_description"));
		new Thread(new ConnectPHPToGetJSONGet(URL_COIN_RULES, new Handler(){
			private int result;

			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					Toast.makeText(mContext, "网络连接失败", Toast.LENGTH_SHORT).show();
				} else {
					try {
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							// If "data" is absent the text view is left unchanged; a result of 1
							// gives a toast, and other values are ignored.
							JSONObject dataObj = ((JSONObject) msg.obj).optJSONObject("data");
							if (dataObj != null) {
								// optString returns an empty string rather than null when "value"
								// is absent, so the view then shows empty text.
								String coinRules = dataObj.optString("value");
								if (coinRules != null) {
									mContentTV.setText(coinRules);
								} else {
									mContentTV.setText("暂无内容");
								}
 							}
						} else if (result == 1) {
							Toast.makeText(mContext, "获取协议失败", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs on every path. pdsh is assigned after the thread starts, but the handler
				// runs on the main thread only after this method returns, so pdsh is set by then.
				pdsh.hideCustomProgressDialog();
				super.handleMessage(msg);
			}
			
		}, params)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", mContext);
	
	}
	
	
}
