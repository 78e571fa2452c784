/*
 * Shows a title and a block of text that the caller passes as the "titleStr" and "service_aboutme"
 * Intent extras, with a back button that closes the screen.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 显示调用者给的一段说明文字(service_aboutme)，标题为 titleStr：关于我们、现金券说明。
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		Intent intent = getIntent();
		String titleStr = intent.getStringExtra("titleStr");
		// 调用者的信息还没取到时为 null
		String content = intent.getStringExtra("service_aboutme");

		ImageView backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.titleTv);
		// A missing extra becomes an empty string, so both views are always set, even when the
		// caller sent nothing.
		tvTitle.setText(titleStr == null ? "" : titleStr);
		TextView tvContent = (TextView) findViewById(R.id.tv_about_content);
		tvContent.setText(content == null ? "" : content);
	}
}
