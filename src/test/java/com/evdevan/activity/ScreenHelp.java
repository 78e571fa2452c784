package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.view.XListView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** Helpers for the money and message screens' tests: log in, what a screen started, list rows, paging. */
final class ScreenHelp {

	private ScreenHelp() {
	}

	/**
	 * Clears every earlier key first, so only the id is left from one test to the next.
	 */
	static void login(int id) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.edit().clear().putInt("id", id).commit();
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** The text of a view in row i (0-based, header skipped) of a list. */
	static String rowText(ListView list, int i, int viewId) {
		// Adapter position 0 is the header, so row i is at position i + 1.
		return ((TextView) list.getAdapter().getView(i + 1, null, list).findViewById(viewId)).getText().toString();
	}

	/** Taps the load-more footer, a page at a time, until the list holds n rows. */
	static void loadUntil(XListView list, List<?> rows, int n) {
		while (rows.size() < n) {
			int had = rows.size();
			// The last adapter position is the load-more footer.
			list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
			// Waits for the page to arrive before tapping again, so each tap loads one page.
			waitFor(() -> rows.size() > had);
		}
	}

	/** Drags the list down (to its top, then the header past its height) and lets go, as a finger would. */
	static void pull(XListView list) {
		// Lets pending layout finish first, so the touch sees a laid-out list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
		// Moves in 100 px steps from y 10 to 1010, a 1000 px drag.
		for (int y = 110; y <= 1010; y += 100) list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 1010, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the list lays out again
	}
}
