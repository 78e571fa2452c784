/*
 * Lets the user edit a shop address and save it to the server for the user id passed in the
 * launching Intent. The field is prefilled from the Intent. The Done button adds an http prefix if
 * needed, sends the update on a background thread and shows a progress dialog. personHandler hides
 * the dialog and, only when the reply's result is 0, returns the address to the caller through
 * setResult and closes the page.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

/**
 * 我的店铺
 */
public class MyShopActivity extends Activity implements View.OnClickListener{
	private EditText etShop;// 店铺
	private TextView tv;//title
	private TextView iv_finish;//完成
	private String userid;//我的id
	private ImageView image_back;//返回
	private ProgressDialogShowOrHide pdsh;
	private String mOnlineStoreUrl;
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myshop);
		context = MyShopActivity.this;
		//找控件
		findView();
		//接受页面传递过来的参数
		getValueFromPre();
	}
	Bitmap bitmap;
	Intent intent;
	MyDialogBt mDialogBt;
    /**
     * 查找控件
     */
	private void findView() {
		tv = (TextView) findViewById(R.id.titleProduce);
		tv.setText("绑定店铺");

		//1.返回
		image_back = (ImageView) findViewById(R.id.image_title_myshop_back);
		image_back.setOnClickListener(this);//实现点击监听
		//2.店铺
		etShop = (EditText) findViewById(R.id.et_paper_input);
		//3.完成
		iv_finish = (TextView) findViewById(R.id.iv_finish);
		iv_finish.setOnClickListener(this);//实现点击监听
	}
	/**
	 * 获取从上一页面传递过来的参数
	 */
	private void getValueFromPre() {
		Intent intent = getIntent();
		// Both the id and the current shop come from the launching Intent; if the id extra is
		// absent, userid is null and string concatenation later puts the text null into the
		// request path.
		userid = intent.getStringExtra("id");//获取id
		String shopStr = intent.getStringExtra("shop");//获取从上一页面传递过来的参数
		// A null extra or the placeholder text for unfilled shows as an empty field, so the user
		// never edits the placeholder itself.
		if(shopStr==null||shopStr.equals("未填写")){//没有设置过店铺或者是未填写
			shopStr="";
		}
		etShop.setText(shopStr);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_title_myshop_back://点击返回
			finish();//返回上一个页面
			break;
		case R.id.iv_finish://点击完成
			//获取店铺
			String content = etShop.getText().toString();
			//检查店铺是否为空
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(context, "请填写正确的店铺地址", Toast.LENGTH_LONG).show();
				return;
			}
			mOnlineStoreUrl=checkContent(content);
			
			// The user id goes both into the path and into the id parameter. The reply arrives on
			// personHandler, which was created on the main thread, so its handling can touch
			// views.
			String URL_UPDATE_USER = ConstUtils.BASEURL2+"user/id/"+userid;//设置店铺的地址
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("shop",mOnlineStoreUrl));
			params.add(new BasicNameValuePair("id",""+userid));
			new Thread(new ConnectPHPToGetJSONPut(URL_UPDATE_USER,personHandler,params)).start();
			
			// A new dialog object is made for each Done click and kept in pdsh, which
			// personHandler later hides.
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);//显示加载框
			break;
		}
	}
	/**
	 * 返回到上一个页面
	 */
	private void backToPreviousActivity() {
		Intent intent = new Intent();  
        Bundle bundle = new Bundle();  
        // The caller receives the normalized address, including any prefix added by checkContent,
        // under the key result.
        bundle.putString("result", mOnlineStoreUrl+"");  
        intent.putExtras(bundle);  
        setResult(RESULT_OK, intent);  
        finish();
	}
	
	private Handler personHandler = new Handler() {//异步处理
		@Override
		public void handleMessage(Message msg) {
			// The dialog is hidden before the reply is examined, so it also disappears when
			// msg.obj is null; in that case nothing else happens and the page stays open.
			pdsh.hideCustomProgressDialog();//加载框消失
			if (msg.obj != null) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					// A missing result key throws JSONException, which is only printed, leaving
					// the page open with no toast.
					int result = obj.getInt("result");
					if(result == 0){
						Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
						// 保存成功才把新地址交回上一页
						backToPreviousActivity();
					}else{
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	};
	
	/**
	 * 检查输入的店铺的内容保证以“http://”开头
	 */
	private String checkContent(String content) {
		
		String preUrl = "http://";
		if (!content.startsWith("http")) {
			preUrl = preUrl+content;  //在链接地址前面加上http://
			content = preUrl;
		}
		return content;
	}
}
