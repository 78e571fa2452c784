/*
 * Builds WelcomeActivity from a launcher intent and MainActivity from the intent Welcome started.
 * It then runs the main looper until a shown ListView holds a data row or ten seconds pass. After
 * that it lays the decor view out, prints its shown texts and draws it into a PNG. The server is
 * stopped in finally, even when a step throws.
 */
package com.evdevan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.activity.MainActivity;
import com.evdevan.activity.WelcomeActivity;
import com.evdevan.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): the host's part. Starts the stand-in server, launches WelcomeActivity
 * as the launcher does, follows it into MainActivity, prints the texts on the screen and writes a
 * screenshot to target/start-screen.png. Not a test: surefire runs it only when named
 * (mvn -B test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
			// getNextStartedActivity returns the intent Welcome passed to startActivity, so
			// MainActivity is built with exactly the extras Welcome gave it.
			Intent next = shadowOf(welcome).getNextStartedActivity();
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			View screen = main.getWindow().getDecorView();
			// Unlike TestSupport.waitFor, running out of time here does not fail: the run goes on
			// and records whatever the screen shows by then.
			long end = System.currentTimeMillis() + 10000;
			while (!listShown(screen) && System.currentTimeMillis() < end) {
				// idle runs the tasks posted to the main looper, which is how replies handled off
				// the main thread reach the views; the sleep gives those threads time between
				// rounds.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, screen.getWidth(), screen.getHeight());
			System.out.println("=== " + main.getClass().getSimpleName() + " ===");
			printTexts(screen);
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			File file = new File("target/start-screen.png");
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("screenshot: " + file.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/**
	 * Searches depth-first for a shown ListView with a data row. The adapter's count includes
	 * headers and footers, so a list with one header, one footer and a count of 2 has no data row
	 * yet, and the search goes on.
	 */
	private static boolean listShown(View view) {
		if (view instanceof ListView && view.isShown()) {
			ListView list = (ListView) view;
			return list.getAdapter() != null
					&& list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (listShown(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A view that is not shown is skipped with its whole subtree; otherwise texts print in child
	 * order, and buttons, being TextViews, print their labels too.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
