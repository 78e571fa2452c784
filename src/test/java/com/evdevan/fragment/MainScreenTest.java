package com.evdevan.fragment;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.evdevan.activity.FeedListActivity;
import com.evdevan.activity.HandwritingListActivity;
import com.evdevan.activity.HisHomePageActivity;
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
import com.evdevan.activity.WelcomeActivity;
import com.evdevan.adapter.UserListAdapter;
import com.evdevan.aq.R;
import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.server.Store;
import com.evdevan.utils.SubjectManager;
import com.evdevan.view.XListView;
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start, the coach tab and the mine tab of MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static StandInServer server;
	private static Row me;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
		Store st = server.store();
		st.insert("subject", Row.of("id", 9, "name", "测试学"));
		st.insert("specialty", Row.of("id", 901, "subject_id", 9, "name", "测试专业"));
		st.insert("subject", Row.of("id", 8, "name", "另一学科"));
		st.insert("specialty", Row.of("id", 801, "subject_id", 8, "name", "另一专业"));
		for (int i = 1; i <= 20; i++) {
			st.insert("user", Row.of("username", "coach" + i, "mobile", "1390000" + (1000 + i), "ownertype", 1,
					"school", i <= 2 ? "青松书院" : "测试大学", "specialty_id", "901", "headpic", ""));
		}
		for (int i = 1; i <= 3; i++) {
			st.insert("user", Row.of("username", "other" + i, "mobile", "1370000" + (1000 + i), "ownertype", 2,
					"school", "测试大学", "specialty_id", "801", "headpic", ""));
		}
		me = st.insert("user", Row.of("username", "mine", "mobile", "13912345678", "ownertype", 1, "school", "明德大学",
				"specialty_id", "901", "headpic", ""));
		st.insert("paper", Row.of("type", 1, "user_id", me.id(), "is_active", 1, "favor", 3, "title", "t", "createddate", Store.now()));
		st.insert("paper", Row.of("type", 2, "user_id", me.id(), "is_active", 1, "favor", 2, "title", "h", "createddate", Store.now()));
		st.insert("paper_reply", Row.of("paper_id", 1, "user_id", me.id(), "content", "好", "created_on", Store.now()));
		st.insert("user_comment", Row.of("teacher_user_id", me.id(), "comment_user_id", 1, "score", 80, "comment", "好"));
		st.insert("usernotice", Row.of("touid", me.id(), "type", 1, "title", "t", "content", "c", "readstatus", "0",
				"createddate", Store.now()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static void login(Row user, String subjectId) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
				.putInt("id", user.id()).putString("mobile", user.str("mobile")).putString("subjectId", subjectId)
				.putString("specialtyId", user.str("specialty_id")).commit();
	}

	private static List<String> names(Activity a) {
		UserListAdapter adapter = (UserListAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(adapter.mArray.get(i).get("username"));
		}
		return out;
	}

	private static XListView list(Activity a) {
		return (XListView) a.findViewById(R.id.listview_coach_infos);
	}

	private static void waitForNames(Activity a, int count, String prefix) {
		waitFor(() -> {
			List<String> n = names(a);
			return n.size() == count && n.stream().allMatch(s -> s.startsWith(prefix));
		});
	}

	private static Intent clickAndGetStarted(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** Pulls the list's header down far and lets go. */
	private static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 60; y <= 800; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 800, 0));
	}

	@Test
	public void startOpensMainOnTheCoachTabWithSubjectsLoaded() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertOpens(MainActivity.class, next);
		assertTrue(welcome.isFinishing());
		waitFor(() -> "测试学".equals(SubjectManager.getInstance().getSubjectName("9")));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(R.id.radio_coach, MainActivity.main_tab_RadioGroup.getCheckedRadioButtonId());
		assertEquals("辅导", ((TextView) main.findViewById(R.id.titleTv)).getText().toString());
		// logged out, no subject: the first page of all users
		waitForNames(main, 15, "");
		assertTrue(names(main).contains("zhaoliu"));
	}

	@Test
	public void coachListIsTheSubjectsUsersPagedAndRefreshedByAPull() {
		login(me, "9");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 21 users in subject 9: page 1 of 15, the rest loaded as the list scrolls to its end
		waitForNames(main, 15, "");
		list(main).setSelection(list(main).getCount() - 2);
		waitForNames(main, 21, "");
		assertFalse(names(main).contains("other1"));
		assertEquals(21, names(main).stream().distinct().count());

		// a pull reloads from page 1: a new, best-rated user comes first
		Row late = server.store().insert("user", Row.of("username", "coachLate", "mobile", "13600001111",
				"ownertype", 1, "school", "测试大学", "specialty_id", "901", "headpic", ""));
		Row score = server.store().insert("user_comment", Row.of("teacher_user_id", late.id(), "score", 100));
		try {
			waitFor(() -> {
				list(main).scrollListBy(-list(main).getHeight()); // back up to the top, then pull
				return list(main).getFirstVisiblePosition() == 0;
			});
			pullDown(list(main));
			waitFor(() -> names(main).size() == 15 && names(main).get(0).equals("coachLate"));
		} finally {
			server.store().delete("user", late.id());
			server.store().delete("user_comment", score.id());
		}
	}

	@Test
	public void searchFindsByKeyAndBackClearsIt() {
		login(me, "9");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForNames(main, 15, "");
		View back = main.findViewById(R.id.btn_title_back);
		TextView key = (TextView) main.findViewById(R.id.et_user_search);

		key.setText("  ");
		main.findViewById(R.id.btn_search).performClick();
		assertEquals(View.GONE, back.getVisibility());

		key.setText("青松");
		main.findViewById(R.id.btn_search).performClick();
		waitForNames(main, 2, "coach");
		assertEquals(View.VISIBLE, back.getVisibility());

		back.performClick();
		waitForNames(main, 15, "");
		assertEquals("", key.getText().toString());
		assertEquals(View.GONE, back.getVisibility());
	}

	@Test
	public void rowOpensHisHomePage() {
		login(me, "9");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForNames(main, 15, "");
		UserListAdapter adapter = (UserListAdapter) ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter();
		list(main).performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertOpens(HisHomePageActivity.class, intent);
		assertEquals(adapter.mArray.get(0).get("id"), intent.getStringExtra("userId"));
		assertEquals(adapter.mArray.get(0).get("mobile"), intent.getStringExtra("target_id"));
	}

	@Test
	public void refreshUserListEventReloadsForTheNewSubject() {
		login(me, "9");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitForNames(c.get(), 15, "");
		EventBus.getDefault().post(new Event.RefreshUserListEvent(true, "8"));
		c.pause().resume();
		waitForNames(c.get(), 3, "other");
	}

	@Test
	public void mineLoggedOutOffersLoginAndRegisterAndGatesTheRest() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertOpens(LoginNewActivity.class, clickAndGetStarted(main, R.id.iv_people));
		main.findViewById(R.id.radio_mine).performClick();
		waitFor(() -> main.findViewById(R.id.layout_mine_status_notlogin) != null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_mine_status_notlogin).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_mine_status_login).getVisibility());
		assertOpens(LoginNewActivity.class, clickAndGetStarted(main, R.id.tv_mine_login));
		assertOpens(RegisterActivity.class, clickAndGetStarted(main, R.id.tv_mine_register));
		for (int id : new int[] { R.id.layout_post, R.id.layout_comment, R.id.layout_reputation, R.id.layout_handwriting,
				R.id.layout_mine_mymsg, R.id.layout_mine_myaccount, R.id.layout_mine_coach, R.id.layout_mine_myInvite,
				R.id.layout_mine_mypaper }) {
			assertOpens(LoginNewActivity.class, clickAndGetStarted(main, id));
		}
	}

	@Test
	public void mineLoggedInShowsTheUserAndOpensEachEntry() {
		login(me, "9");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// iv_people switches to the mine tab, hiding the coach tab
		main.findViewById(R.id.iv_people).performClick();
		waitFor(() -> main.findViewById(R.id.layout_mine_status_login) != null);
		assertEquals(R.id.radio_mine, MainActivity.main_tab_RadioGroup.getCheckedRadioButtonId());
		for (Fragment f : main.getFragmentManager().getFragments()) {
			assertEquals(f instanceof CoachFragment, f.isHidden());
		}
		TextView reputation = (TextView) main.findViewById(R.id.tv_reputation_number);
		waitFor(() -> "80.0".equals(reputation.getText().toString())
				&& main.findViewById(R.id.iv_mine_notice_tip).getVisibility() == View.VISIBLE);
		String[][] shown = { { "mine" }, { "明德大学" }, { "老师" }, { "测试专业" }, { "1" }, { "1" }, { "5" }, { "1" } };
		int[] ids = { R.id.mine_user_name, R.id.mine_school, R.id.mine_identity, R.id.mine_major, R.id.tv_post_number,
				R.id.tv_comments_number, R.id.tv_praise_number, R.id.tv_handwriting_number };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i][0], ((TextView) main.findViewById(ids[i])).getText().toString());
		}

		Intent i = clickAndGetStarted(main, R.id.img_mine_head);
		assertOpens(PersonalActivity.class, i);
		assertEquals("mine", i.getStringExtra("username"));
		assertEquals("1", i.getStringExtra("ownertype"));
		assertEquals("测试专业", i.getStringExtra("specialty_name"));
		assertOpens(PersonalActivity.class, clickAndGetStarted(main, R.id.profile_head_right));
		String uid = String.valueOf(me.id());
		i = clickAndGetStarted(main, R.id.layout_post);
		assertOpens(FeedListActivity.class, i);
		assertEquals(0, i.getIntExtra("feedListType", -1));
		assertEquals(uid, i.getStringExtra("userId"));
		i = clickAndGetStarted(main, R.id.layout_comment);
		assertOpens(FeedListActivity.class, i);
		assertEquals(1, i.getIntExtra("feedListType", -1));
		i = clickAndGetStarted(main, R.id.layout_reputation);
		assertOpens(MyUsercommentListActivity.class, i);
		assertEquals(uid, i.getStringExtra("userId"));
		assertEquals(0, i.getIntExtra("commentListType", -1));
		i = clickAndGetStarted(main, R.id.layout_mine_myInvite);
		assertOpens(MyinviteActivity.class, i);
		assertTrue(i.getStringExtra("invite_url").startsWith(server.store().config.get("invite_url")));
		assertOpens(HandwritingListActivity.class, clickAndGetStarted(main, R.id.layout_handwriting));
		assertOpens(MynoticeListActivity.class, clickAndGetStarted(main, R.id.layout_mine_mymsg));
		assertOpens(MyAccountActivity.class, clickAndGetStarted(main, R.id.layout_mine_myaccount));
		assertOpens(MyCoachListActivity.class, clickAndGetStarted(main, R.id.layout_mine_coach));
		assertOpens(MypaperListActivity.class, clickAndGetStarted(main, R.id.layout_mine_mypaper));
		assertOpens(SettingActivity.class, clickAndGetStarted(main, R.id.titleSetting));

		main.findViewById(R.id.radio_coach).performClick();
		waitFor(() -> main.getFragmentManager().getFragments().stream().allMatch(f -> f.isHidden() == (f instanceof MineFragment)));
	}
}
