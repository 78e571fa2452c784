/*
 * Starts the subject list loading through SubjectManager, then opens MainActivity and finishes at
 * once, so this layout is seen only briefly and back from the main screen does not return here.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evdevan.utils.SubjectManager;

/**
 * 启动页：显示欢迎界面，开始加载学科列表(选专业、发帖时直接读取这个列表，不再等待)，
 * 然后打开主界面并关闭自己。列表数据失效时，各列表页也从这里重新开始。
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// 学科和专业列表
		SubjectManager.getInstance().updateSubjects();

		Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
