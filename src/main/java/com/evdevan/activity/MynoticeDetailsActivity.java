/*
 * Shows one notice whose title, date and content come in as Intent extras, under a fixed screen
 * title and with a back button.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 系统消息详情：标题(title)、日期(createdate)和内容(content，可能带 HTML 标签)。
 */
public class MynoticeDetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_details);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		String createdate = intent.getStringExtra("createdate");

		ImageView backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("消息详情");
		TextView tvNoticeTitle = (TextView) findViewById(R.id.title);
		tvNoticeTitle.setText(title == null ? "" : title);
		TextView tvDate = (TextView) findViewById(R.id.tv_notice_details_date);
		tvDate.setText(createdate == null ? "" : createdate);
		TextView tvContent = (TextView) findViewById(R.id.tv_notice_details_content);
		// Html.fromHtml turns tags in the content into styled text instead of showing them
		// literally. A missing content, title or date extra shows as empty, never null.
		tvContent.setText(content == null ? "" : Html.fromHtml(content));
	}
}
