/*
 * Shows a list of image URLs or local paths full screen, one PhotoView per image stacked in a
 * ViewFlipper, starting at the page given by the intent and moving one page per horizontal fling.
 * onCreate builds every page up front and hands each one to the shared ImageLoader. The
 * GestureDetector's fling handler changes the displayed child and refreshes the "n/total" counter.
 * dispatchTouchEvent feeds every touch to that detector before the views see it, so a fling that
 * turned a page is cancelled for the PhotoView underneath instead of ending as the tap that closes
 * the screen.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bm.library.PhotoView;
import com.evdevan.utils.ConstUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 看大图：imgUrls 里的图片一张一页，从 picPos 页开始，左右滑动翻页，点图片关闭。
 * imgUrls 可以是网址(帖子图片)，也可以是本机文件路径(发帖、申诉时选的图片)。
 */
public class ViewPagerActivity extends Activity {

	private ViewFlipper viewPager;
	private TextView tvNumber;
	private ArrayList<String> imgUrls;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);

		// A missing extra becomes an empty list, so the loop adds no pages and showNumber clears
		// the counter instead of failing on null.
		imgUrls = getIntent().getStringArrayListExtra("imgUrls");
		if (imgUrls == null)
			imgUrls = new ArrayList<String>();
		int picPos = getIntent().getIntExtra("picPos", 0);

		viewPager = (ViewFlipper) findViewById(R.id.viewpager);
		tvNumber = (TextView) findViewById(R.id.number_tv);

		ImageLoader imageLoader = ImageLoader.getInstance();
		for (int i = 0; i < imgUrls.size(); i++) {
			PhotoView photoView = new PhotoView(this, null);
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			viewPager.addView(photoView);
			imageLoader.displayImage(toUri(imgUrls.get(i)), photoView, ConstUtils.options);
		}
		// An out-of-range start position, e.g. picPos 5 with 3 images, is ignored and the flipper
		// stays on its first child.
		if (picPos >= 0 && picPos < imgUrls.size()) {
			viewPager.setDisplayedChild(picPos);
		}
		showNumber();

		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null || e2 == null)
					return false;
				float dx = e2.getX() - e1.getX();
				// Flings that are more vertical than horizontal are not handled, so
				// dispatchTouchEvent passes them through as ordinary touches.
				if (Math.abs(dx) < Math.abs(e2.getY() - e1.getY()))
					return false;
				int cur = viewPager.getDisplayedChild();
				// A negative dx is a swipe to the left; at the last or first page the fling
				// returns false and the event goes to the views unchanged.
				if (dx < 0 && cur < imgUrls.size() - 1) {		// 向左滑：下一张
					viewPager.setDisplayedChild(cur + 1);
				} else if (dx > 0 && cur > 0) {		// 向右滑：上一张
					viewPager.setDisplayedChild(cur - 1);
				} else {
					return false;
				}
				showNumber();
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the detector first; when onFling turns a page it returns true and
		// the original event is not delivered.
		if (gestureDetector.onTouchEvent(ev)) {
			// 翻了页：图片收到取消而不是抬起，不会当成点击关闭
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		// Touches that were not a page turn are dispatched normally, so a plain tap reaches the
		// PhotoView and closes the screen.
		return super.dispatchTouchEvent(ev);
	}

	/** 网址原样使用，本机路径加上 file:// */
	private static String toUri(String path) {
		if (path == null)
			return "";
		if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://"))
			return path;
		return "file://" + path;
	}

	private void showNumber() {
		// With no images the counter is blank; otherwise it is the displayed child plus one over
		// the count, e.g. "2/5".
		if (imgUrls.size() == 0) {
			tvNumber.setText("");
		} else {
			tvNumber.setText((viewPager.getDisplayedChild() + 1) + "/" + imgUrls.size());
		}
	}
}
