/*
 * Opens the detail screens for news items and activities with an id and an optional group id,
 * waits until the name field fills from the class's server, and compares the shown fields with the
 * stored rows. Each detail screen is also opened for id 999, which has no row, to check the
 * failure toast and that the loading dialog closes. The call screen test keeps its
 * ActivityController so it can pause and resume the screen after logging in as another user. The
 * last test binds three list adapters directly to hand-made rows, including a realflg header row
 * and a recycled row view.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdevan.adapter.ConferInfosListAdapter;
import com.evdevan.adapter.NewsListAdapter2;
import com.evdevan.adapter.NewsListAdapter3;
import com.evdevan.server.StandInServer;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The news and activity detail screens, and the news adapters no screen uses yet. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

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
	 * Puts id and groupid as string extras, groupid possibly null, and resumes the screen through
	 * setup().
	 */
	private static <T extends Activity> T open(Class<T> c, String id, String groupid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("id", id).putExtra("groupid", groupid);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void newsDetailsShowTheItemCountTheViewAndCall() {
		NewsDetailsActivity1 a = open(NewsDetailsActivity1.class, "29", null);
		// The test takes a filled name field as the sign that the item's reply has been shown.
		waitFor(() -> !text(a, R.id.tv_news_details_name).isEmpty());
		assertEquals("考研资讯：最新通知", text(a, R.id.titleTv));
		assertEquals("2016-05-05", text(a, R.id.tv_news_details_date));
		assertEquals("1", text(a, R.id.tv_news_details_viewnum));
		assertEquals(server.store().get("news", 29).str("content"), text(a, R.id.tv_news_details_content));
		assertEquals(server.store().get("news", 29).str("keywords"), text(a, R.id.tv_news_details_keywords));
		// The call button starts ACTION_CALL with the item's number as a tel: URI.
		a.findViewById(R.id.layout_news_details_call_call).performClick();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:020-66660011", call.getDataString());

		// Item 1 has a content picture; item 31 has neither picture nor phone, so both views are
		// gone.
		NewsDetailsActivity1 b = open(NewsDetailsActivity1.class, "1", null);
		waitFor(() -> !text(b, R.id.tv_news_details_name).isEmpty());
		assertEquals(View.VISIBLE, b.findViewById(R.id.iv_news_details_content_pic).getVisibility());
		NewsDetailsActivity1 c = open(NewsDetailsActivity1.class, "31", null);
		waitFor(() -> !text(c, R.id.tv_news_details_name).isEmpty());
		assertEquals(View.GONE, c.findViewById(R.id.layout_news_details_call_call).getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.iv_news_details_content_pic).getVisibility());
		open(NewsDetailsActivity1.class, "999", null); // no such item
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		// The loading dialog must close on a failed load as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void callDetailsShowTheBadgeAndAskALoggedOutUserToLogIn() {
		// With user 0 the call button leads to LoginNewActivity instead of dialing.
		PostsTest.login(0);
		// The controller is kept so the screen can be paused and resumed after logging in as user
		// 3, as on return from the login screen.
		ActivityController<NewsDetailsCallActivity> ctl = Robolectric.buildActivity(NewsDetailsCallActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewsDetailsCallActivity.class).putExtra("id", "1").putExtra("groupid", "1")).setup();
		NewsDetailsCallActivity a = ctl.get();
		waitFor(() -> !text(a, R.id.tv_news_details_call_name).isEmpty());
		// Item 1 of group 1 shows one badge text and its picture; item 2 shows the other badge and
		// hides the call button, and item 5 of group 2 shows no badge at all.
		assertEquals("可投稿", text(a, R.id.tv_news_details_call_empty));
		assertEquals("2016-05-01", text(a, R.id.tv_news_details_call_date));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_news_details_call_content_pic).getVisibility());
		a.findViewById(R.id.layout_news_details_call_call).performClick();
		assertEquals(LoginNewActivity.class.getName(), ScreenHelp.started(a));
		PostsTest.login(3);
		ctl.pause().resume(); // back from logging in
		a.findViewById(R.id.layout_news_details_call_call).performClick();
		assertEquals("tel:020-88880010", shadowOf(a).getNextStartedActivity().getDataString());

		NewsDetailsCallActivity full = open(NewsDetailsCallActivity.class, "2", "1");
		waitFor(() -> !text(full, R.id.tv_news_details_call_name).isEmpty());
		assertEquals("版面已满", text(full, R.id.tv_news_details_call_empty));
		assertEquals(View.GONE, full.findViewById(R.id.layout_news_details_call_call).getVisibility());
		NewsDetailsCallActivity journal = open(NewsDetailsCallActivity.class, "5", "2");
		waitFor(() -> !text(journal, R.id.tv_news_details_call_name).isEmpty());
		assertEquals(View.GONE, journal.findViewById(R.id.tv_news_details_call_empty).getVisibility());
		open(NewsDetailsCallActivity.class, "999", "1"); // no such item
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void activityDetailsShowTheActivity() {
		ActivityDetailsActivity a = open(ActivityDetailsActivity.class, "1", null);
		waitFor(() -> !text(a, R.id.tv_news_details_name).isEmpty());
		assertEquals("论文写作训练营", text(a, R.id.titleTv));
		assertEquals("写作,训练营", text(a, R.id.tv_news_details_keywords));
		assertEquals("1", text(a, R.id.tv_news_details_viewnum));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_news_details_content_pic).getVisibility());
		// The stored viewnum of the activity matches the count shown.
		assertEquals(1, server.store().get("activity", 1).num("viewnum"));
		open(ActivityDetailsActivity.class, "999", null); // no such activity
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theOtherNewsAdaptersShowTheirRows() {
		// A bare Activity serves only as a context for inflating rows; getView is given null for
		// both the recycled view and the parent.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Row 0 is a normal item with a title and picture name; row 1 has an empty title, no
		// picture and realflg 1, and is drawn as a header with a fixed label.
		for (String[] r : new String[][] { { "招聘会", "0", "news_1_0.jpg" }, { "", "1", "" } }) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("title", r[0]);
			m.put("realflg", r[1]);
			m.put("listitem_pic_name", r[2]);
			m.put("createdate", "2016-05-05 09:00:00");
			m.put("description", "春季招聘");
			rows.add(m);
		}
		for (BaseAdapter ad : new BaseAdapter[] { new NewsListAdapter2(a, rows), new NewsListAdapter3(a, rows),
				new ConferInfosListAdapter(a, rows, 1) }) {
			View row = ad.getView(0, null, null);
			assertEquals("招聘会", ((TextView) row.findViewById(R.id.tv_list_news_title)).getText().toString());
			// createdate is cut to its date part.
			assertEquals("2016-05-05", ((TextView) row.findViewById(R.id.tv_list_news_createdate)).getText().toString());
			// ConferInfosListAdapter is checked on the normal row only.
			if (ad instanceof ConferInfosListAdapter) continue;
			View header = ad.getView(1, null, null);
			assertEquals("▼ 新视野", ((TextView) header.findViewById(R.id.tv_list_news_title)).getText().toString());
			assertEquals(View.GONE, header.findViewById(R.id.iv_list_pic).getVisibility());
		}
		NewsListAdapter2 two = new NewsListAdapter2(a, rows);
		View desc = two.getView(0, null, null);
		assertEquals("春季招聘", ((TextView) desc.findViewById(R.id.tv_list_news_description)).getText().toString());
		// Measuring at an exact width of 480 and laying the row out gives it a real size before
		// the same view is bound again below.
		desc.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		desc.layout(0, 0, 480, desc.getMeasuredHeight());
		two.getView(0, desc, null); // laid out: a one-line title shows the description
		assertEquals(View.VISIBLE, desc.findViewById(R.id.tv_list_news_description).getVisibility());
		two.getView(1, desc, null); // the header row in the recycled view
		// The recycled view must get its description hidden again once it holds a header.
		assertEquals(View.GONE, desc.findViewById(R.id.tv_list_news_description).getVisibility());
	}
}
