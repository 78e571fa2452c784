/*
 * Edits the user's personal introduction. The current text comes in through the "description"
 * extra, and "未填写" or a missing value is shown as an empty field. Tapping finish sends the new
 * text for the user in the "id" extra through ConnectPHPToGetJSONPut on a new thread. It then
 * returns the text to the caller under "result" with RESULT_OK and closes at once. personHandler
 * shows a success or failure toast when the reply arrives.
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

public class ProduceActivity extends Activity implements View.OnClickListener{
	private Context context;
	private TextView tv;
	private ImageView image_back;
	private EditText description;
	Bitmap bitmap;
	private String userid;
	private TextView iv_finish;
	MyDialogBt mDialogBt;
	Intent intent;
    public String content;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_produce);
		context=this;
		tv=(TextView)findViewById(R.id.titleProduce);
		tv.setText("个人介绍");
		image_back=(ImageView)findViewById(R.id.image_title_back);
		image_back.setOnClickListener(this);
		iv_finish=(TextView)findViewById(R.id.iv_finish);
        iv_finish.setOnClickListener(this);
		description=(EditText)findViewById(R.id.et_paper_input);
		Intent intent=getIntent();
		userid=intent.getStringExtra("id");
        String introduce = intent.getStringExtra("description");
        // The "未填写" marker is turned into an empty field so the user does not edit the marker text
        // itself.
        if (introduce == null || introduce.equals("未填写")) {
            introduce = "";
        }
        description.setText(introduce);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.iv_finish:
            content = description.getText().toString();
            // The user id is put into the URL path and also sent again as the "id" parameter.
            String URL_PERSONINTRODUCE = ConstUtils.BASEURL2 + "user/id/" + userid;
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("description", content));
            params.add(new BasicNameValuePair("id", "" + userid));
            new Thread(new ConnectPHPToGetJSONPut(URL_PERSONINTRODUCE, personHandler, params)).start();
            // 把修改后的介绍返回给调用方
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", "" + content);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
			break;
		case R.id.image_title_back:
			finish();
			break;
		}
	}
    private Handler personHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null reply shows nothing; only a parsed result of 0 counts as success, and any
			// other value shows the failure toast.
			if (msg.obj != null) {
				JSONObject json = (JSONObject) msg.obj;
				try {
					int result = json.getInt("result");
					if (result == 0) {
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
	};

}
