/*
 * Drives the newer list screens against a StandInServer that the class shares: a user's posts and
 * replied posts, post search, the coaching list with its evaluation screen, and invites. This
 * class has its own login, which writes a user id and invite code into the userInfo preferences,
 * and its own start. Each test polls with waitFor until the screen's mArray fills from the server,
 * then compares row ids or fields. Results between screens are fed in with receiveResult, so a
 * list's handling of a returned result is checked directly.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.server.Store;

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
import org.robolectric.shadows.ShadowToast;

/** The new list screens (posts, replied posts, post search, coaching and its evaluation, invites). */
@RunWith(RobolectricTestRunner.class)
public class NewScreensListsTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Writes the id and the code INV00 followed by the id using commit, which writes
	 * synchronously, so the screen reads them at once; user 1 gets INV001, as the invite test
	 * expects.
	 */
	private static void login(int id) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putInt("id", id)
				.putString("myinvite_code", "INV00" + id).commit();
	}

	/**
	 * Runs the activity up to resumed with the given intent; some callers pass null.
	 */
	private static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Collects ids in list order, so comparing with List.of also checks the order.
	 */
	private static List<String> ids(ArrayList<HashMap<String, String>> rows) {
		List<String> out = new ArrayList<>();
		for (HashMap<String, String> r : rows) out.add(r.get("id"));
		return out;
	}

	@Test
	public void feedListShowsOwnPostsAndOpensDetail() {
		login(3);
		// feedListType 0 lists the user's own posts and 1 the posts the user replied to, as the
		// next test shows.
		FeedListActivity posts = start(FeedListActivity.class, new Intent().putExtra("feedListType", 0).putExtra("userId", "3"));
		waitFor(() -> posts.mArray.size() > 0);
		assertEquals(List.of("1"), ids(posts.mArray));
		ListView list = (ListView) posts.findViewById(R.id.listview_feed_list);
		// Position 1 is the first post after the list's leading view; the detail request carries
		// its row index, 0, as position.
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(posts).getNextStartedActivityForResult().intent;
		assertEquals(FeedDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(0, detail.getIntExtra("position", -1));
		// The returned extras update the row at that position: reply_count becomes 5 and
		// favor_count is stored under favor.
		shadowOf(posts).receiveResult(detail, 1, new Intent().putExtra("position", 0).putExtra("reply_count", 5)
				.putExtra("read_count", "13").putExtra("is_favor", "1").putExtra("favor_count", "2"));
		assertEquals("5", posts.mArray.get(0).get("reply_count"));
		assertEquals("2", posts.mArray.get(0).get("favor"));
	}

	@Test
	public void repliedPostsAreThePostsTheUserRepliedTo() {
		login(3);
		FeedListActivity replied = start(FeedListActivity.class, new Intent().putExtra("feedListType", 1).putExtra("userId", "3"));
		waitFor(() -> replied.mArray.size() > 0);
		assertEquals(List.of("2"), ids(replied.mArray));
	}

	@Test
	public void searchFeedFindsPostsByKeywordAndSearchesAgain() {
		login(0);
		SearchFeedListActivity activity = start(SearchFeedListActivity.class, new Intent().putExtra("keyword", "论文"));
		waitFor(() -> activity.mArray.size() > 0);
		// Results for the starting keyword come with the higher id first; typing a new keyword and
		// pressing the button replaces the list.
		assertEquals(List.of("3", "2"), ids(activity.mArray));
		((EditText) activity.findViewById(R.id.et_paper_search)).setText("机械");
		activity.findViewById(R.id.btn_search).performClick();
		waitFor(() -> ids(activity.mArray).equals(List.of("1")));
	}

	@Test
	public void coachListEvaluationIsStoredAndMarksTheRow() {
		login(3);
		// Adds a coaching session between user 3 and teacher 2 that has no comment yet; it must
		// come first among user 3's two sessions.
		Row tutor = server.store().insert("tutor", Row.of("teacher_user", 2, "tutor_user", 3, "title", "开题报告",
				"duration", 7, "coin", "0", "created_on", Store.now()));
		MyCoachListActivity coach = start(MyCoachListActivity.class, null);
		waitFor(() -> coach.mArray.size() == 2);
		HashMap<String, String> row = coach.mArray.get(0);
		assertEquals("" + tutor.id(), row.get("id"));
		assertEquals("lilaoshi", row.get("teacher_user_name"));
		assertEquals("0", row.get("is_comment"));

		ListView list = (ListView) coach.findViewById(R.id.listview_coach_list_response);
		// Adapter position 1 is row 0, the new session, and its evaluate button starts the
		// evaluation screen for a result.
		list.getAdapter().getView(1, null, list).findViewById(R.id.coach_item_evaluate).performClick();
		Intent evaluate = shadowOf(coach).getNextStartedActivityForResult().intent;
		evaluatebackActivity activity = start(evaluatebackActivity.class, evaluate);
		// Publishing with no text is refused with a toast first.
		activity.findViewById(R.id.evaluate_publish_btn).performClick();
		assertEquals("请填写评价内容", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.evaluate_content)).setText("讲得清楚");
		View stars = activity.findViewById(R.id.post_satisfaction);
		long t = SystemClock.uptimeMillis();
		// A touch 70% of the way across the star bar sets the score to the 80 checked next, which
		// is also the score stored.
		stars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.7f, 5, 0));
		assertEquals("80分", ((TextView) activity.findViewById(R.id.text_score_percent)).getText().toString());
		activity.findViewById(R.id.evaluate_publish_btn).performClick();
		// The screen finishes with RESULT_OK once the comment is sent, leaving exactly one comment
		// for the session, by user 3 with score 80.
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		List<Row> stored = server.store().where("user_comment", "tutor_id", tutor.id());
		assertEquals(1, stored.size());
		assertEquals(80, stored.get(0).num("score"));
		assertEquals(3, stored.get(0).num("comment_user_id"));

		// Feeding the evaluation screen's own result back marks the first row as commented at
		// once, with no wait.
		shadowOf(coach).receiveResult(evaluate, Activity.RESULT_OK,
				shadowOf(activity).getResultIntent());
		assertEquals("1", coach.mArray.get(0).get("is_comment"));
	}

	@Test
	public void inviteShowsTheLinkAndTheInvitedFriends() {
		login(1);
		// The link comes from the invite_url extra, the code from the preferences written by
		// login, and the two friends from the server.
		MyinviteActivity activity = start(MyinviteActivity.class, new Intent().putExtra("invite_url", "http://invite.example/1"));
		waitFor(() -> activity.mArray.size() == 2);
		assertEquals("http://invite.example/1", ((TextView) activity.findViewById(R.id.tv_invite_content)).getText().toString());
		assertEquals("INV001", ((TextView) activity.findViewById(R.id.tv_invite_code)).getText().toString());
		assertEquals("zhaoliu", activity.mArray.get(0).get("username"));
		assertEquals("2016-04-05 10:00:00", activity.mArray.get(0).get("createdate"));
	}
}
