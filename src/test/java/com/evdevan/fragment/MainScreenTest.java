/*
 * Robolectric tests of the start screen and the coach tab against a StandInServer seeded once for
 * the class with two subjects and 24 users. coachTab logs in as user 1 with subject 9 and waits
 * for the first page of 15 coaches; the tests then page, pull to refresh, search, open rows and
 * post a subject change through EventBus. Rows are read from the UserListAdapter under XListView's
 * HeaderViewListAdapter. Tests that change server data put it back in finally blocks, because
 * every test shares one store.
 */
package com.evdevan.fragment;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.evdevan.activity.HisHomePageActivity;
import com.evdevan.activity.MainActivity;
import com.evdevan.activity.WelcomeActivity;
import com.evdevan.adapter.UserListAdapter;
import com.evdevan.aq.R;
import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.SubjectManager;
import com.evdevan.view.XListView;
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The start and the coach tab against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
		// Each specialty's subject_id points at its subject, and the users below join through
		// specialty_id.
		server.store().insert("subject", Row.of("id", 9, "name", "测试学"));
		server.store().insert("specialty", Row.of("id", 901, "subject_id", 9, "name", "测试专业"));
		server.store().insert("subject", Row.of("id", 8, "name", "另一学科"));
		server.store().insert("specialty", Row.of("id", 801, "subject_id", 8, "name", "另一专业"));
		for (int i = 1; i <= 24; i++) { // 21 coaches in subject 9, 3 others in subject 8
			// Mobiles are built by appending 1000 + i, so user 1 gets "13900001001". The first two
			// users are at 青松书院, which the search test relies on.
			server.store().insert("user", Row.of("username", (i <= 21 ? "coach" : "other") + i, "mobile", "1390000" + (1000 + i),
					"ownertype", 1, "school", i <= 2 ? "青松书院" : "测试大学", "specialty_id", i <= 21 ? "901" : "801"));
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** MainActivity for a logged-in user of subject 9, its first page shown. */
	private static ActivityController<MainActivity> coachTab() {
		// The preferences aren't cleared here, so keys written by earlier tests remain alongside
		// these two.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putInt("id", 1).putString("subjectId", "9").commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitForNames(c.get(), 15, "coach");
		return c;
	}

	private static XListView list(Activity a) {
		return (XListView) a.findViewById(R.id.listview_coach_infos);
	}

	private static List<HashMap<String, String>> rows(Activity a) {
		// XListView wraps its adapter in a HeaderViewListAdapter, so the UserListAdapter and its
		// rows are unwrapped from it.
		return ((UserListAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter()).mArray;
	}

	private static List<String> names(Activity a) {
		List<String> out = new ArrayList<String>();
		for (HashMap<String, String> r : rows(a)) {
			out.add(r.get("username"));
		}
		return out;
	}

	private static void waitForNames(Activity a, int count, String prefix) {
		// An empty prefix matches every name, so then only the count is checked.
		waitFor(() -> names(a).size() == count && names(a).stream().allMatch(s -> s.startsWith(prefix)));
	}

	/** Scrolls back to the top, pulls the header down far and lets go. */
	private static void pullDown(XListView list) {
		// Scrolls up by one list height per attempt until the first row is visible, as a pull only
		// starts from the top.
		waitFor(() -> {
			list.scrollListBy(-list.getHeight());
			return list.getFirstVisiblePosition() == 0;
		});
		// Every event carries the same time, so the gesture rests on the y positions alone.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		// Moves at 60, 110 and so on up to 760, fifteen in all, then lets go at 800: a drag of 790
		// pixels from the touch at 10.
		for (int y = 60; y <= 800; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 800, 0));
	}

	@Test
	public void startOpensMainOnTheCoachTabWithSubjectsLoaded() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The welcome screen finishes itself after starting MainActivity, so it isn't left
		// underneath.
		assertTrue(welcome.isFinishing());
		waitFor(() -> "测试学".equals(SubjectManager.getInstance().getSubjectName("9")));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(R.id.radio_coach, MainActivity.main_tab_RadioGroup.getCheckedRadioButtonId());
		assertEquals("辅导", ((TextView) main.findViewById(R.id.titleTv)).getText().toString());
		waitForNames(main, 15, ""); // logged out, no subject: the first page of all users
		// zhaoliu is none of the users seeded in this class, so this shows the page reaches users
		// outside subject 9.
		assertTrue(names(main).contains("zhaoliu"));
	}

	@Test
	public void coachListIsTheSubjectsUsersPagedAndRefreshedByAPull() {
		MainActivity main = coachTab().get();
		// Selecting the second-to-last position brings the end of the list into view, which is
		// what triggers the next page.
		list(main).setSelection(list(main).getCount() - 2); // to the end: the next page loads
		waitForNames(main, 21, "coach");
		// 21 distinct names prove that the second page didn't repeat rows of the first.
		assertEquals(21, names(main).stream().distinct().count());

		Row late = server.store().insert("user", Row.of("username", "coachLate", "specialty_id", "901"));
		// A score of 100 is what lets the new user come first once the list is reloaded.
		Row score = server.store().insert("user_comment", Row.of("teacher_user_id", late.id(), "score", 100));
		try {
			pullDown(list(main)); // reloads from page 1, where the best-rated new user comes first
			waitFor(() -> names(main).size() == 15 && names(main).get(0).equals("coachLate"));
		} finally {
			server.store().delete("user", late.id());
			server.store().delete("user_comment", score.id());
		}
	}

	@Test
	public void searchFindsByKeyAndBackClearsIt() {
		MainActivity main = coachTab().get();
		View back = main.findViewById(R.id.btn_title_back);
		TextView key = (TextView) main.findViewById(R.id.et_user_search);
		key.setText("  ");
		main.findViewById(R.id.btn_search).performClick();
		// A key of only spaces is expected to do nothing, so the back button stays hidden.
		assertEquals(View.GONE, back.getVisibility()); // a blank key is ignored

		key.setText("青松");
		main.findViewById(R.id.btn_search).performClick();
		// Only coach1 and coach2 have a school containing 青松.
		waitForNames(main, 2, "coach");
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		waitForNames(main, 15, "coach");
		// Back is expected to clear the key, hide itself and reload the first page of 15.
		assertEquals("", key.getText().toString());
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void rowOpensHisHomePage() {
		Row two = server.store().user("coach2");
		String mobile = two.str("mobile");
		// The row returned by the store is changed in place, so the next request is expected to
		// see the empty mobile.
		two.put("mobile", ""); // a user without a mobile: his user name is the one to open
		try {
			MainActivity main = coachTab().get();
			// Item position 1 opens rows(0), because position 0 is taken by the list header.
			list(main).performItemClick(null, 1, 1);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(HisHomePageActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(rows(main).get(0).get("id"), intent.getStringExtra("userId"));
			assertEquals(rows(main).get(0).get("mobile"), intent.getStringExtra("target_id"));
			list(main).performItemClick(null, 2, 2);
			// The second row, coach2, has no mobile, so its username is expected as target_id.
			assertEquals("coach2", shadowOf(main).getNextStartedActivity().getStringExtra("target_id"));
		} finally {
			// Restored in finally because the change is made directly on the row shared with the
			// other tests.
			two.put("mobile", mobile);
		}
	}

	@Test
	public void refreshUserListEventReloadsForTheNewSubject() {
		ActivityController<MainActivity> c = coachTab();
		EventBus.getDefault().post(new Event.RefreshUserListEvent(true, "8"));
		// The posted event is only expected to take effect once the activity passes through pause
		// and resume.
		c.pause().resume();
		// Subject 8 has exactly the three "other" users, so the list must have switched subjects.
		waitForNames(c.get(), 3, "other");
		// coachFragment is a private field of MainActivity, read by reflection so its EventBus
		// registration can be checked after destroy.
		CoachFragment coach = ReflectionHelpers.getField(c.get(), "coachFragment");
		c.pause().stop().destroy();
		assertFalse(EventBus.getDefault().isRegistered(coach));
	}
}
