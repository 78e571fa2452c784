/*
 * Shows the about screen: onCreate keeps the "service_aboutme" extra, decodes a drawable through
 * readBitMap for the header picture, fills the version line from getVersion, and sends clicks on
 * the back button and both rows to this activity's onClick. onClick picks by view id: the
 * agreement row opens AgreementActivity, the about row passes the kept extra and a title on to
 * AboutActivity, and back closes the screen.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

public class AboutUsActivity extends Activity implements View.OnClickListener {

	private LinearLayout layoutAboutUsAgreement, layoutAboutUsAbout;
	private TextView tvAboutUsVersion,tvTitle;
	private ImageView btn_title_back, ivAboutUsPic;
	/**
	 * Taken from the launching intent and only passed on to AboutActivity; it is null when the
	 * extra was not supplied.
	 */
	private String service_aboutme;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		context = AboutUsActivity.this;
		Intent intent = getIntent();
		service_aboutme = intent.getStringExtra("service_aboutme");
		
		btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
		btn_title_back.setOnClickListener(this);
		
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("关于我们");
		
		ivAboutUsPic = (ImageView) findViewById(R.id.iv_about_us_pic);
		// readBitMap returns null on any decode failure, and setImageBitmap(null) then leaves the
		// picture empty.
		Bitmap bitmap = readBitMap(context, R.drawable.bg_aboutme);
		ivAboutUsPic.setImageBitmap(bitmap);
		layoutAboutUsAgreement = (LinearLayout) findViewById(R.id.layout_about_us_agreement);
		layoutAboutUsAgreement.setOnClickListener(this);

		layoutAboutUsAbout = (LinearLayout) findViewById(R.id.layout_about_us_about);
		layoutAboutUsAbout.setOnClickListener(this);

		tvAboutUsVersion = (TextView) findViewById(R.id.tv_about_us_version);
		tvAboutUsVersion.setText(getVersion());
	}

	@SuppressWarnings("resource")
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel with no alpha instead of 4, so a 1000x500 image needs
		// about 1,000,000 bytes rather than 2,000,000.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap btp = null;
		// Errors are logged rather than thrown, so every failure path returns null to the caller.
		try {
			btp = BitmapFactory.decodeStream(is, null, opt);
		} catch (OutOfMemoryError e) {
			Log.v("lishide", "OutOfMemoryError " + e.toString());
			if (btp != null && !btp.isRecycled()) {
				btp.recycle();
			}
		} catch (Exception e) {
			Log.v("lishide", "bitMapUtils e" + e.toString());
		}
		return btp;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_about_us_agreement:
			Intent intent1 = new Intent(context, AgreementActivity.class);
			startActivity(intent1);
			break;

		case R.id.layout_about_us_about:
			Intent intent2 = new Intent(context, AboutActivity.class);
			intent2.putExtra("service_aboutme", service_aboutme);
			intent2.putExtra("titleStr", "关于我们");
			startActivity(intent2);
			break;

		case R.id.btn_title_back:
			finish();	
			break;
			
		default:
			break;
		}
	}

	
	public String getVersion() { 
		String versionStr;
		try {
			PackageManager packageManager = getPackageManager();
			// Flag 0 asks for no extra package details; only versionName is read.
			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			String version = packInfo.versionName;
			// The resource prefix is joined straight to versionName, so versionName "1.2" gives
			// the prefix text followed by "1.2".
			versionStr = getString(R.string.version_name) + version;
		} catch (Exception e) {
			e.printStackTrace();
			versionStr = getString(R.string.can_not_find_version_name);
		}
		return versionStr;
	}

}
