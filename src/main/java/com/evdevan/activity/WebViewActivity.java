/*
 * Opens the intent's url in an in-app WebView with JavaScript on, titled by titleStr, and keeps
 * link navigation inside it. A progress bar tracks loading until it reaches 100, and the back key
 * walks back through the page history before it leaves the screen.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 在应用内的网页视图中打开 url，标题栏显示 titleStr。页面内的链接也在这里打开，返回键先回退网页。
 */
public class WebViewActivity extends Activity {

	private WebView webView;
	private ProgressBar pbWebBrowser;
	private TextView tvTitle;
	private ImageView backImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String titleStr = intent.getStringExtra("titleStr");

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText(titleStr == null ? "" : titleStr);

		pbWebBrowser = (ProgressBar) findViewById(R.id.pb_WebBrowser);
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				pbWebBrowser.setProgress(newProgress);
				// The bar hides at 100 and shows again whenever a later load reports less.
				pbWebBrowser.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
		// A null or empty url loads nothing, leaving a blank page under the title.
		if (url != null && !url.isEmpty()) {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes back a page only while the WebView has history; otherwise the default handling
		// closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
