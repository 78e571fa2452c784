/*
 * Robolectric tests of MainActivity's mine tab against a StandInServer seeded once for the class:
 * one user with a specialty, two papers, a reply, a rating and an unread notice. The logged-out
 * test checks that login and register open their screens and that every other entry opens
 * LoginNewActivity instead. The logged-in test puts the seeded user's id into the "userInfo"
 * preferences before the activity is built. It then checks the profile figures derived from the
 * seed, the extras each entry passes on, and which fragments are hidden on each tab.
 */
package com.evdevan.fragment;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evdevan.activity.FeedListActivity;
import com.evdevan.activity.HandwritingListActivity;
import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.MainActivity;
import com.evdevan.activity.MyAccountActivity;
import com.evdevan.activity.MyCoachListActivity;
import com.evdevan.activity.MyUsercommentListActivity;
import com.evdevan.activity.MyinviteActivity;
import com.evdevan.activity.MynoticeListActivity;
import com.evdevan.activity.MypaperListActivity;
import com.evdevan.activity.PersonalActivity;
import com.evdevan.activity.RegisterActivity;
import com.evdevan.activity.SettingActivity;
import com.evdevan.aq.R;
import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.server.Store;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mine tab of MainActivity, logged out and logged in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMineTest {

	/**
	 * Shared by both tests: the server starts once in startServer and stops once in stopServer.
	 */
	private static StandInServer server;
	/**
	 * The seeded user, kept so the tests can log in with its generated id and compare it with the
	 * "userId" extras.
	 */
	private static Row me;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
		Store st = server.store();
		// The user's specialty_id is the string "701", which matches this specialty, so the major
		// is expected to show as 测试专业.
		st.insert("specialty", Row.of("id", 701, "subject_id", 1, "name", "测试专业"));
		me = st.insert("user", Row.of("username", "mine", "mobile", "13912345678", "ownertype", 1, "school", "明德大学",
				"specialty_id", "701"));
		// The two papers' favor counts, 3 and 2, add up to the "5" expected in tv_praise_number.
		st.insert("paper", Row.of("type", 1, "user_id", me.id(), "is_active", 1, "favor", 3, "createddate", Store.now()));
		st.insert("paper", Row.of("type", 2, "user_id", me.id(), "is_active", 1, "favor", 2, "createddate", Store.now()));
		st.insert("paper_reply", Row.of("paper_id", 1, "user_id", me.id(), "content", "好"));
		// A single rating of 80 is why the logged-in test waits for the reputation text "80.0".
		st.insert("user_comment", Row.of("teacher_user_id", me.id(), "comment_user_id", 1, "score", 80));
		// readstatus "0" leaves this notice unread, which is the condition for iv_mine_notice_tip
		// becoming visible.
		st.insert("usernotice", Row.of("touid", me.id(), "type", 1, "readstatus", "0", "createddate", Store.now()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Clicks the view and checks the screen it starts. */
	private static Intent opens(Activity a, int id, Class<?> screen) {
		a.findViewById(id).performClick();
		// getNextStartedActivity removes the intent it returns, so each call checks only the
		// activity started by this click. If the click started nothing, intent is null and
		// getComponent throws, which fails the test.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void loggedOutOffersLoginAndRegisterAndGatesTheRest() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		opens(main, R.id.iv_people, LoginNewActivity.class);
		main.findViewById(R.id.radio_mine).performClick();
		// The mine fragment's views exist only once the tab switch has run, so they are looked up
		// after this wait.
		waitFor(() -> main.findViewById(R.id.layout_mine_status_notlogin) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_mine_status_notlogin).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_mine_status_login).getVisibility());
		opens(main, R.id.tv_mine_login, LoginNewActivity.class);
		opens(main, R.id.tv_mine_register, RegisterActivity.class);
		// Logged out, each of these nine entries is expected to lead to the login screen rather
		// than to its own screen.
		for (int id : new int[] { R.id.layout_post, R.id.layout_comment, R.id.layout_reputation, R.id.layout_handwriting,
				R.id.layout_mine_mymsg, R.id.layout_mine_myaccount, R.id.layout_mine_coach, R.id.layout_mine_myInvite,
				R.id.layout_mine_mypaper }) {
			opens(main, id, LoginNewActivity.class);
		}
	}

	@Test
	public void loggedInShowsTheUserAndOpensEachEntry() {
		// commit writes synchronously, so the id is in place before MainActivity is built and
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putInt("id", me.id()).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.iv_people).performClick(); // myOwnCheckedChanged: to the mine tab
		// The notice tip and the reputation figure come from separate server answers, so the wait
		// covers both before any field is checked.
		waitFor(() -> main.findViewById(R.id.iv_mine_notice_tip) != null
				&& main.findViewById(R.id.iv_mine_notice_tip).getVisibility() == View.VISIBLE
				&& "80.0".equals(text(main, R.id.tv_reputation_number)));
		// main_tab_RadioGroup is a static field of MainActivity, so this checks the group of the
		// activity created most recently.
		assertEquals(R.id.radio_mine, MainActivity.main_tab_RadioGroup.getCheckedRadioButtonId());
		// Every fragment except CoachFragment must be showing after the switch to the mine tab.
		for (Fragment f : main.getFragmentManager().getFragments()) {
			assertEquals(f instanceof CoachFragment, f.isHidden());
		}
		int[] ids = { R.id.mine_user_name, R.id.mine_school, R.id.mine_identity, R.id.mine_major, R.id.tv_post_number,
				R.id.tv_comments_number, R.id.tv_praise_number, R.id.tv_handwriting_number };
		// Expected in the same order as ids. ownertype 1 is expected to show as 老师, favor 3 + 2
		// gives "5", and the seed's single reply and rating sit behind the other 1s.
		String[] shown = { "mine", "明德大学", "老师", "测试专业", "1", "1", "5", "1" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], text(main, ids[i]));
		}

		Intent i = opens(main, R.id.img_mine_head, PersonalActivity.class);
		assertEquals("mine", i.getStringExtra("username"));
		// ownertype is passed on as a string, although the seed stores the number 1.
		assertEquals("1", i.getStringExtra("ownertype"));
		assertEquals("测试专业", i.getStringExtra("specialty_name"));
		opens(main, R.id.profile_head_right, PersonalActivity.class);
		String uid = String.valueOf(me.id());
		i = opens(main, R.id.layout_post, FeedListActivity.class);
		assertEquals(0, i.getIntExtra("feedListType", -1));
		assertEquals(uid, i.getStringExtra("userId"));
		assertEquals(1, opens(main, R.id.layout_comment, FeedListActivity.class).getIntExtra("feedListType", -1));
		i = opens(main, R.id.layout_reputation, MyUsercommentListActivity.class);
		assertEquals(uid, i.getStringExtra("userId"));
		assertEquals(0, i.getIntExtra("commentListType", -1));
		i = opens(main, R.id.layout_mine_myInvite, MyinviteActivity.class);
		// Only the prefix is checked against the server's configured invite_url, so anything
		// appended to it is free to vary.
		assertTrue(i.getStringExtra("invite_url").startsWith(server.store().config.get("invite_url")));
		opens(main, R.id.layout_handwriting, HandwritingListActivity.class);
		opens(main, R.id.layout_mine_mymsg, MynoticeListActivity.class);
		opens(main, R.id.layout_mine_myaccount, MyAccountActivity.class);
		opens(main, R.id.layout_mine_coach, MyCoachListActivity.class);
		opens(main, R.id.layout_mine_mypaper, MypaperListActivity.class);
		opens(main, R.id.titleSetting, SettingActivity.class);

		// Switching back to the coach tab reverses the hiding: only MineFragment may be hidden, so
		// a wait is needed for the transaction to run.
		main.findViewById(R.id.radio_coach).performClick();
		waitFor(() -> main.getFragmentManager().getFragments().stream()
				.allMatch(f -> f.isHidden() == (f instanceof MineFragment)));
	}
}
