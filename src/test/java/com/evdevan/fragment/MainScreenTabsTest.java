/*
 * Robolectric tests of MainActivity's home and paper tabs, and of the unread count on the mine tab
 * button, against a StandInServer started once for the class. Before each test the "userInfo"
 * preferences are reset to user 3, and SubjectManager's subjects are reloaded. tab builds the
 * activity, switches tabs and runs the main looper so the fragment exists. The tests then read
 * list adapters' row maps directly and follow the intents that clicks start, building the started
 * activities themselves where a flow goes across screens.
 */
package com.evdevan.fragment;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.activity.ActivityDetailsActivity;
import com.evdevan.activity.FeedDetailActivity;
import com.evdevan.activity.FirstPostActivity;
import com.evdevan.activity.FirstPostSelectMajorActivity;
import com.evdevan.activity.MainActivity;
import com.evdevan.activity.PaperListActivity;
import com.evdevan.activity.StudyInfoListActivity;
import com.evdevan.adapter.FeedAndRecommendListAdapter;
import com.evdevan.aq.R;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.SubjectManager;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The home and paper tabs of MainActivity and the unread badge, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTabsTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Logged in as zhangsan (user 3, one unread notice), the subjects loaded as at the start. */
	@Before
	public void loginAndLoadSubjects() {
		// clear() drops keys left by an earlier test before the id is set, so each test starts
		// with only the user id.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().clear()
				.putInt("id", 3).commit();
		SubjectManager.getInstance().updateSubjects();
		// SubjectManager is a singleton, so the wait confirms this reload has finished before any
		// tab reads subject names.
		waitFor(() -> "工学".equals(SubjectManager.getInstance().getSubjectName("2")));
	}

	private static MainActivity tab(int radio) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(radio).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the tab's fragment is added
		return main;
	}

	/**
	 * Like opens in the mine test, but without a click. A null intent makes getComponent throw and
	 * fails the test.
	 */
	private static Intent started(Activity a, Class<?> screen) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The ids of the subject circle's rows. */
	private static List<String> posts(Activity a) {
		List<String> ids = new ArrayList<String>();
		ListView list = (ListView) a.findViewById(R.id.listview_news);
		// Reads the adapter's backing mArray rather than the views, so rows count whether or not
		// they are laid out.
		for (HashMap<String, String> row : ((FeedAndRecommendListAdapter) list.getAdapter()).mArray) {
			ids.add(row.get("id"));
		}
		return ids;
	}

	@Test
	public void homeTabOpensGroupListsActivitiesAndTheSubjectCircle() {
		MainActivity main = tab(R.id.radio_home);
		waitFor(() -> posts(main).contains("3")); // the first subject, 文学

		main.findViewById(R.id.btn_study).performClick();
		// btn_study opens a dialog; its layout_type2 entry is expected to start
		// StudyInfoListActivity for group "12".
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_type2).performClick();
		Intent i = started(main, StudyInfoListActivity.class);
		assertEquals("留学资讯", i.getStringExtra("conferTypeStr"));
		assertEquals("12", i.getStringExtra("groupid"));

		ListView activities = (ListView) main.findViewById(R.id.listview_activity);
		waitFor(() -> activities.getAdapter().getCount() == 2);
		// Position 0 is the first row; the expected id "2" shows the newer activity comes first.
		activities.performItemClick(null, 0, 0); // newest first
		assertEquals("2", started(main, ActivityDetailsActivity.class).getStringExtra("id"));

		// This is a view whose id is the number 2, the subject button; the later check that
		// selectedSubjectId is "2" ties the two together.
		main.findViewById(2).performClick(); // 工学
		// An exact list, so both the set of posts and their order are checked.
		waitFor(() -> posts(main).equals(List.of("2", "1")));
		main.findViewById(R.id.btn_send_message).performClick();
		assertEquals("2", started(main, FirstPostActivity.class).getStringExtra("selectedSubjectId"));
	}

	@Test
	public void aNewPostReachesTheCircleThroughRefreshEvent() {
		MainActivity main = tab(R.id.radio_home);
		waitFor(() -> posts(main).contains("3")); // 文学
		// Counted before posting, so the later wait proves exactly one row arrived without the
		// test reloading the list.
		int had = posts(main).size();
		main.findViewById(R.id.btn_send_message).performClick();
		// Each screen in the posting flow is built from the intent its predecessor started,
		// chaining MainActivity, FirstPostActivity and FirstPostSelectMajorActivity.
		FirstPostActivity write = Robolectric.buildActivity(FirstPostActivity.class,
				started(main, FirstPostActivity.class)).setup().get();
		((EditText) write.findViewById(R.id.et_paper_input)).setText("新帖");
		write.findViewById(R.id.iv_submit).performClick(); // 下一步
		Robolectric.buildActivity(FirstPostSelectMajorActivity.class, started(write, FirstPostSelectMajorActivity.class))
				.setup().get().findViewById(R.id.titlefinish).performClick();
		waitFor(() -> posts(main).size() == had + 1);
		// The new row must be first, and its id is looked up on the server to prove it is the
		// paper just written.
		assertEquals("新帖", server.store().get("paper", Integer.parseInt(posts(main).get(0))).str("content"));
	}

	@Test
	public void aLikeInThePostShowsOnItsRowOnReturn() {
		MainActivity main = tab(R.id.radio_home);
		waitFor(() -> posts(main).contains("3")); // 文学
		ListView list = (ListView) main.findViewById(R.id.listview_news);
		// The HashMap itself is kept, because the final check expects it to be updated in place.
		HashMap<String, String> row = ((FeedAndRecommendListAdapter) list.getAdapter()).mArray.get(0);
		String favor = row.get("favor");
		list.performItemClick(null, 0, 0);
		// The row is opened for a result, so the intent is taken from the for-result queue.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class, open).setup().get();
		XListView comments = (XListView) detail.findViewById(R.id.listview_feed_comments);
		// The view at adapter position 1 is fetched directly, without laying the list out.
		View header = comments.getAdapter().getView(1, null, comments);
		header.findViewById(R.id.layout_feed_item_favor).performClick();
		String liked = "" + (Integer.parseInt(favor) + 1);
		waitFor(() -> liked.equals(((TextView) header.findViewById(R.id.feed_item_favorcount)).getText().toString()));
		detail.findViewById(R.id.btn_title_back).performClick();
		// Robolectric doesn't hand the detail screen's result back on its own, so it is delivered
		// here with the code and intent set by the back button.
		shadowOf(main).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		assertEquals(liked, row.get("favor"));
	}

	@Test
	public void paperTabOpensACategoryAndMineShowsTheUnreadBadge() {
		MainActivity main = tab(R.id.radio_paper);
		ListView types = (ListView) main.findViewById(R.id.listview_paper_type);
		waitFor(() -> types.getAdapter().getCount() == 2);
		// Position 1 is the second category; its extras are expected as strings, including
		// position "1".
		types.performItemClick(null, 1, 1);
		Intent i = started(main, PaperListActivity.class);
		assertEquals("2", i.getStringExtra("id"));
		assertEquals("经济管理", i.getStringExtra("typename"));
		assertEquals("1", i.getStringExtra("position"));

		// Looked up before the tab switch, showing the badge lives in the activity's own layout
		// rather than in the mine fragment.
		TextView badge = (TextView) main.findViewById(R.id.btn_target_mine);
		main.findViewById(R.id.radio_mine).performClick();
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		// User 3's single unread notice gives the count "1".
		assertEquals("1", badge.getText().toString());
	}
}
