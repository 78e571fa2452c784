/*
 * Follows one coaching session for student 3 from the session list through the appeal and evaluate
 * intents, a star rating and a comment, back to the list marking it evaluated, and then to teacher
 * 2's received comments. The second test builds MynoticeListAdapter and CoachListAdapter directly
 * on an empty Activity with map rows and reads the views they produce. map pairs its varargs into
 * key and value entries.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.ScreenHelp.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.adapter.CoachListAdapter;
import com.evdevan.adapter.MynoticeListAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;

/** My coaching sessions (evaluate one, then the teacher's reputation shows it; appeal one), and the
 * notice and coaching adapters no screen uses yet: MyCoachListActivity, MyUsercommentListActivity, AppealbackActivity. */
@RunWith(RobolectricTestRunner.class)
public class MessagesMyCoachTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void aSessionIsEvaluatedMarkedAndAppealed() {
		// Seed sessions may also belong to student 3, so the test later searches for this row by
		// id instead of assuming its position.
		Row session = server.store().insert("tutor", Row.of("teacher_user", 2, "tutor_user", 3, "title", "论文润色",
				"duration", 7, "coin", "10", "created_on", Store.now()));
		login(3);
		MyCoachListActivity list = Robolectric.buildActivity(MyCoachListActivity.class).setup().get();
		// The expected size is read from the store, so the wait does not depend on how many seed
		// sessions exist.
		int count = server.store().where("tutor", "tutor_user", 3).size();
		waitFor(() -> list.mArray.size() == count);
		int pos = 0;
		while (!list.mArray.get(pos).get("id").equals(session.str("id"))) pos++;
		ListView lv = (ListView) list.findViewById(R.id.listview_coach_list_response);
		// Adapter position pos + 1 holds mArray entry pos because the list has a header at
		// position 0.
		View row = lv.getAdapter().getView(pos + 1, null, lv);
		row.findViewById(R.id.coach_item_appeal).performClick();
		Intent appeal = shadowOf(list).getNextStartedActivity();
		assertEquals(AppealbackActivity.class.getName(), appeal.getComponent().getClassName());
		assertEquals(session.str("id"), appeal.getStringExtra("tutor_id"));
		row.findViewById(R.id.coach_item_evaluate).performClick();
		Intent evaluate = shadowOf(list).getNextStartedActivity();
		assertEquals(evaluatebackActivity.class.getName(), evaluate.getComponent().getClassName());

		evaluatebackActivity e = Robolectric.buildActivity(evaluatebackActivity.class, evaluate).setup().get();
		View stars = e.findViewById(R.id.post_satisfaction);
		// A touch at 70% of the bar's width ends up as a score of 80 in the teacher's received
		// comments checked below.
		stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.7f, 1, 0));
		((EditText) e.findViewById(R.id.evaluate_content)).setText("修改意见很具体");
		e.findViewById(R.id.evaluate_publish_btn).performClick();
		waitFor(e::isFinishing);
		// Handing back the evaluate screen's result marks the session's is_comment as "1", and the
		// rebuilt row disables its evaluate button.
		shadowOf(list).receiveResult(evaluate, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		assertEquals("1", list.mArray.get(pos).get("is_comment"));
		assertFalse(lv.getAdapter().getView(pos + 1, null, lv).findViewById(R.id.coach_item_evaluate).isEnabled());

		Intent rep = new Intent(RuntimeEnvironment.getApplication(), MyUsercommentListActivity.class)
				.putExtra("userId", "2").putExtra("commentListType", MyUsercommentListActivity.TYPE_OTHERSCOMMENTLIST);
		MyUsercommentListActivity r = Robolectric.buildActivity(MyUsercommentListActivity.class, rep).setup().get();
		waitFor(() -> !r.mArray_received.isEmpty());
		// The newest received comment carries the text, score and commenter name from this
		// evaluation.
		assertEquals("修改意见很具体 80 zhangsan", r.mArray_received.get(0).get("comment") + " "
				+ r.mArray_received.get(0).get("score") + " " + r.mArray_received.get(0).get("cu_user_name"));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static HashMap<String, String> map(String... kv) {
		HashMap<String, String> m = new HashMap<>();
		// The loop stops at i + 1 < length, so a trailing key with no value is dropped.
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	public void noticeAndCoachAdaptersShowTheirRows() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<HashMap<String, String>> notices = new ArrayList<>();
		notices.add(map("createdate", "2016-06-01", "title", "放假通知", "content", "<p>端午&nbsp;放假</p>"));
		// The description is shown as text without the HTML tags, and &nbsp; becomes a plain
		// space.
		View n = new MynoticeListAdapter(host, notices).getView(0, null, null);
		assertEquals("放假通知 2016-06-01 端午 放假", text(n, R.id.list_notice_title) + " "
				+ text(n, R.id.list_notice_date) + " " + text(n, R.id.list_notice_desc));
		ArrayList<HashMap<String, String>> tutors = new ArrayList<>();
		tutors.add(map("id", "1", "title", "开题指导", "created_on", "2016-04-02 12:00:00", "duration", "7", "coin", "30",
				"left_over", "0", "teacher_user_id", "1", "teacher_user_name", "13800000001", "teacher_user_headpic", "",
				"mobile", "13800000001", "is_comment", "0"));
		tutors.add(map("id", "2", "title", "论文修改", "created_on", "2016-06-01 12:00:00", "duration", "5", "coin", "10",
				"left_over", "3", "teacher_user_id", "2", "teacher_user_name", "lilaoshi", "teacher_user_headpic", "", "is_comment", "0"));
		CoachListAdapter adapter = new CoachListAdapter(host, tutors);
		View done = adapter.getView(0, null, null);
		// The mobile used as a name is masked to its first and last three digits, left_over 0
		// gives a day count of 0, and the time shows only the date part of created_on.
		assertEquals("开题指导 7 30 138***001 0 2016-04-02", text(done, R.id.coach_item_coachpapername) + " "
				+ text(done, R.id.coach_item_coachdays) + " " + text(done, R.id.coach_item_coachmoney) + " "
				+ text(done, R.id.coach_item_name) + " " + text(done, R.id.coach_item_day) + " " + text(done, R.id.coach_item_time));
		View running = adapter.getView(1, null, null);
		// A session with days left (left_over 3) shows the time icon and hides the date.
		assertEquals(View.VISIBLE, running.findViewById(R.id.coach_item_time_icon).getVisibility());
		assertEquals(View.GONE, running.findViewById(R.id.coach_item_time).getVisibility());
		running.findViewById(R.id.coach_item_name).performClick();
		Intent home = shadowOf(host).getNextStartedActivity();
		assertEquals(HisHomePageActivity.class.getName(), home.getComponent().getClassName());
		// Tapping the name opens the teacher's home page with teacher_user_id as userId and
		// teacher_user_name as target_id.
		assertEquals("2 lilaoshi", home.getStringExtra("userId") + " " + home.getStringExtra("target_id"));
	}
}
