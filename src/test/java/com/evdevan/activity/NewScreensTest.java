/*
 * Starts MainActivity, HisHomePageActivity and ViewPagerActivity under Robolectric with the
 * intents their callers pass and checks what each shows; the StandInServer serves the home page's
 * request. The tab test switches tabs four times and checks that one fragment exists per tab, with
 * only the hidden one not shown. The viewer test opens a pager of two pictures at the second and
 * closes it with a tap.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evdevan.fragment.CoachFragment;
import com.evdevan.fragment.MineFragment;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.ConstUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Tabs, his home page and the simple viewers, each as its caller starts it. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static <T extends android.app.Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void mainAddsEachTabOnceAndSwitches() {
		MainActivity activity = start(MainActivity.class, null);
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_coach)).isChecked());
		// Switches through myOwnCheckedChanged with the static tab group; the clicks that follow
		// go through the buttons themselves.
		activity.myOwnCheckedChanged(MainActivity.main_tab_RadioGroup, R.id.radio_mine);
		assertTrue(((RadioButton) activity.findViewById(R.id.radio_mine)).isChecked());
		activity.findViewById(R.id.radio_coach).performClick();
		activity.findViewById(R.id.radio_mine).performClick();
		// Fragment transactions run later on the main looper, so it is idled before counting. Two
		// fragments after four switches means each tab was added once and shown again after that.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<Fragment> fragments = activity.getFragmentManager().getFragments();
		assertEquals(2, fragments.size());
		for (Fragment f : fragments) {
			// With the mine tab showing, only the coach fragment is hidden.
			assertEquals(f instanceof CoachFragment, f.isHidden());
			assertTrue(f instanceof CoachFragment || f instanceof MineFragment);
		}
	}

	@Test
	public void hisHomePageShowsTheUserAndOpensTheirReputation() {
		HisHomePageActivity activity = start(HisHomePageActivity.class, new Intent()
				.putExtra("userId", "1").putExtra("target_id", "13800000001"));
		waitFor(() -> text(activity, R.id.username_tv).equals("wanglaoshi"));
		assertEquals("华南理工大学", text(activity, R.id.mine_school));
		assertEquals("老师", text(activity, R.id.mine_identity));
		// The reputation is shown as a float string.
		assertEquals("90.0", text(activity, R.id.his_home_reputation_number));
		activity.findViewById(R.id.layout_reputation).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyUsercommentListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("userId"));
		// The reputation row opens the comment list for this user with list type 1.
		assertEquals(1, next.getIntExtra("commentListType", 0));
	}

	@Test
	public void viewPagerOpensAtTheTappedPicture() {
		// One picture under ConstUtils.IMGURL and one local path; picPos 1 opens the second, shown
		// as 2/2.
		ArrayList<String> urls = new ArrayList<>(Arrays.asList(ConstUtils.IMGURL + "post_1a.jpg", "/sdcard/DCIM/b.jpg"));
		ViewPagerActivity activity = start(ViewPagerActivity.class, new Intent()
				.putStringArrayListExtra("imgUrls", urls).putExtra("picPos", 1));
		ViewFlipper pager = (ViewFlipper) activity.findViewById(R.id.viewpager);
		assertEquals(2, pager.getChildCount());
		assertEquals(1, pager.getDisplayedChild());
		assertEquals("2/2", text(activity, R.id.number_tv));
		// Tapping the shown picture closes the viewer.
		pager.getCurrentView().performClick();
		assertTrue(activity.isFinishing());
	}
}
