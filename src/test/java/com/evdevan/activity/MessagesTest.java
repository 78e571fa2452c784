/*
 * Drives the notice list, the notice detail and the comment-list screens under Robolectric against
 * one StandInServer that all tests in the class share. Each test inserts rows straight into the
 * server's store, sets the user with login, builds the screen and polls with waitFor until
 * background loads fill the activity's row arrays. It then clicks rows and checks the intents
 * started, the texts shown and the read flags written back to the store. Paging is checked with
 * loadUntil after a first page of at least 15 rows, and pull asks for the first page again.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.ScreenHelp.loadUntil;
import static com.evdevan.activity.ScreenHelp.login;
import static com.evdevan.activity.ScreenHelp.pull;
import static com.evdevan.activity.ScreenHelp.rowText;
import static com.evdevan.activity.ScreenHelp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

/** The notices (MynoticeListActivity, MynoticeDetailsActivity) and the reputation (MyUsercommentListActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Shared by every test, so rows one test inserts stay in the store for the others; each test
	 * inserts for its own user id so the counts it waits for are not disturbed.
	 */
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
	 * Inserts one unread usernotice row for touid and returns it. Types 2 and 5 get paper_id and
	 * user_id 3, other types 0. The day goes into both the content and the created date; it is
	 * padded to two digits, so string order matches day order (day 7 becomes 07 and sorts before
	 * 17).
	 */
	private static Row notice(int touid, int type, String title, String url, int day) {
		return server.store().insert("usernotice", Row.of("touid", touid, "type", type, "title", title, "content", "内容" + day,
				"url", url, "paper_id", type == 2 || type == 5 ? 3 : 0, "user_id", type == 2 || type == 5 ? 3 : 0,
				"readstatus", "0", "createddate", String.format("2016-06-%02d 10:00:00", day)));
	}

	/**
	 * Finds the row by its type rather than assuming an order from the server, and fails the test
	 * when no notice of that type is held.
	 */
	private static int row(List<HashMap<String, String>> rows, String type) {
		for (int i = 0; i < rows.size(); i++) if (type.equals(rows.get(i).get("type"))) return i;
		throw new AssertionError("no notice of type " + type);
	}

	@Test
	public void noticesOpenTheirTargetsAndAreMarkedRead() {
		// Gives user 2 four news notices (types 2 to 5) and two system notices (type 1), matching
		// the 4 and 2 the wait below expects.
		Row reply = notice(2, 2, "", "", 2);
		notice(2, 3, "你获得了10学币", "", 3);
		notice(2, 4, "提现已到账", "", 4);
		notice(2, 5, "", "", 5);
		Row sys = notice(2, 1, "系统维护通知", "", 6);
		notice(2, 1, "活动", "http://paperhub.example/act", 7);
		login(2);
		MynoticeListActivity a = Robolectric.buildActivity(MynoticeListActivity.class).setup().get();
		waitFor(() -> a.mArray_news.size() == 4 && a.mArray_system.size() == 2);
		ListView news = (ListView) a.findViewById(R.id.listview_notice_list);
		// News comes newest first: the day 5 notice (type 5) is row 0 and the day 2 notice (type
		// 2) is row 3. Both were stored with empty titles, so the titles checked are the ones the
		// screen picks by type, and the name belongs to user_id 3.
		assertEquals("在评论@到了你", rowText(news, 0, R.id.notice_item_title));
		assertEquals("回复了你的帖子", rowText(news, 3, R.id.notice_item_title));
		assertEquals("zhangsan", rowText(news, 3, R.id.notice_item_name));
		// Item positions are the row index plus one, because the list holds one view ahead of its
		// rows; the system list's clicks at positions 1 and 2 follow the same rule.
		news.performItemClick(null, row(a.mArray_news, "2") + 1, 0);
		Intent feed = shadowOf(a).getNextStartedActivity();
		assertEquals(FeedDetailActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals("3", feed.getStringExtra("paperId"));
		// Polled because the read flag is set only after the server answers; the store row must
		// change as well as the activity's copy.
		waitFor(() -> "1".equals(a.mArray_news.get(row(a.mArray_news, "2")).get("readstatus")));
		assertEquals("1", server.store().get("usernotice", reply.id()).str("readstatus"));
		// Adapter position 4 is the type 2 row (index 3 plus one), and once it is read its unread
		// tip is GONE.
		assertEquals(View.GONE, news.getAdapter().getView(4, null, news).findViewById(R.id.notice_item_tip).getVisibility());
		news.performItemClick(null, row(a.mArray_news, "3") + 1, 0);
		assertEquals(MyAccountActivity.class.getName(), started(a));
		news.performItemClick(null, row(a.mArray_news, "4") + 1, 0);
		assertEquals(CashRecordActivity.class.getName(), started(a));

		// The title's right button switches to the system list, which is why that list's
		// visibility is checked next.
		a.findViewById(R.id.title_right_btn).performClick();
		ListView system = (ListView) a.findViewById(R.id.listview_notice_list_system);
		assertEquals(View.VISIBLE, system.getVisibility());
		pull((XListView) system); // the system notices again, and the dialog closes
		waitFor(() -> a.mArray_system.size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
		// Position 1 is the newer system notice (day 7), which has a url and so opens the web
		// screen. Position 2 is the day 6 notice, which has no url and opens the detail screen.
		system.performItemClick(null, 1, 0);
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://paperhub.example/act", web.getStringExtra("url"));
		// Builds the web screen from the captured intent to check that it loads the url it was
		// handed.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		assertEquals("http://paperhub.example/act", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		system.performItemClick(null, 2, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MynoticeDetailsActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("系统维护通知", detail.getStringExtra("title"));
		assertEquals(sys.str("createddate"), detail.getStringExtra("createdate"));
		MynoticeDetailsActivity shown = Robolectric.buildActivity(MynoticeDetailsActivity.class, detail).setup().get();
		assertEquals("系统维护通知", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		// The detail shows the content parsed as HTML, so the expected text goes through
		// Html.fromHtml too, and both sides are trimmed so that only the text is compared.
		assertEquals(Html.fromHtml(sys.str("content")).toString().trim(),
				((TextView) shown.findViewById(R.id.tv_notice_details_content)).getText().toString().trim());
		// Opening the detail marks this system notice read on the server; the check polls for it.
		waitFor(() -> server.store().get("usernotice", sys.id()).str("readstatus").equals("1"));
		a.findViewById(R.id.btn_title_setting_select).performClick();
		assertEquals(NotificationSettingActivity.class.getName(), started(a));
	}

	@Test
	public void noticesPageAndRefresh() {
		// Seventeen notices on days 1 to 17 are more than one page of 15, so a second page must be
		// loaded.
		for (int day = 1; day <= 17; day++) notice(4, 2, "", "", day);
		login(4);
		MynoticeListActivity a = Robolectric.buildActivity(MynoticeListActivity.class).setup().get();
		XListView news = (XListView) a.findViewById(R.id.listview_notice_list);
		waitFor(() -> a.mArray_news.size() >= 15);
		// loadUntil keeps asking for pages until all 17 are held; the day 17 notice must lead.
		loadUntil(news, a.mArray_news, 17);
		assertEquals("2016-06-17 10:00:00", a.mArray_news.get(0).get("createddate"));
		// The day 18 notice is added after everything has loaded, so the refresh must replace the
		// 17 rows held with one page of 15 led by it.
		notice(4, 2, "", "", 18);
		pull(news); // the first page again, now led by the new notice
		waitFor(() -> a.mArray_news.size() == 15 && a.mArray_news.get(0).get("createddate").startsWith("2016-06-18"));
	}

	@Test
	public void aRecycledRowKeepsTheSystemIcon() {
		notice(1, 3, "你获得了10学币", "", 1);
		notice(1, 2, "", "", 2).put("user_id", 1); // from wanglaoshi, who has a head picture
		login(1);
		MynoticeListActivity a = Robolectric.buildActivity(MynoticeListActivity.class).setup().get();
		waitFor(() -> a.mArray_news.size() == 2);
		ListView news = (ListView) a.findViewById(R.id.listview_notice_list);
		ImageLoader.getInstance().clearMemoryCache(); // so his picture takes a moment to come
		// Binding the type 2 row to a fresh view starts a load of that user's picture, which is
		// delayed because the memory cache was cleared.
		View row = news.getAdapter().getView(row(a.mArray_news, "2") + 1, null, news);
		// Rebinds the same view to the type 3 row, as ListView recycling does. That row shows an
		// icon and no user picture.
		news.getAdapter().getView(row(a.mArray_news, "3") + 1, row, news);
		ImageView thumb = (ImageView) row.findViewById(R.id.notice_item_thumb);
		Object icon = thumb.getDrawable();
		// Once no load is pending for the view, the drawable must still be the icon, so the
		// picture started by the first binding must not land on the reused row.
		waitFor(() -> ImageLoader.getInstance().getLoadingUriForView(thumb) == null); // nothing more on its way
		assertSame(icon, thumb.getDrawable());
	}

	@Test
	public void myCommentsShowReceivedAndSentWithStars() {
		// User 1's comment to teacher 2 (score 60) shows in user 1's sent list, which is why
		// mArray_send is expected to hold one row.
		server.store().insert("user_comment", Row.of("teacher_user_id", 2, "comment_user_id", 1, "tutor_id", 1, "score", 60,
				"comment", "资料很全", "created_on", "2016-06-01 09:00:00"));
		Intent in = new Intent(RuntimeEnvironment.getApplication(), MyUsercommentListActivity.class).putExtra("userId", "1");
		MyUsercommentListActivity a = Robolectric.buildActivity(MyUsercommentListActivity.class, in).setup().get();
		waitFor(() -> a.mArray_received.size() == 1 && a.mArray_send.size() == 1);
		ListView received = (ListView) a.findViewById(R.id.listview_my_received_comment_list);
		assertEquals("zhaoliu", rowText(received, 0, R.id.user_comment_name));
		assertEquals("讲解清楚，很有耐心。", rowText(received, 0, R.id.user_comment_content));
		// Reads the rating bar's private mRating field by reflection. Adapter position 1 is
		// received row 0, and the comparison allows 0.01 for float error.
		assertEquals(4.5f, ReflectionHelpers.<Float>getField(received.getAdapter().getView(1, null, received)
				.findViewById(R.id.user_comment_score), "mRating"), 0.01f);
		// Switches to the sent list, which must show the comment inserted above.
		a.findViewById(R.id.title_right_btn).performClick();
		ListView sent = (ListView) a.findViewById(R.id.listview_my_send_comment_list);
		assertEquals(View.VISIBLE, sent.getVisibility());
		assertEquals("资料很全", rowText(sent, 0, R.id.user_comment_content));
		pull((XListView) sent); // it loads again, and its dialog goes
		waitFor(() -> a.mArray_send.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void othersReputationShowsOnlyReceivedPaged() {
		// Sixteen comments to user 3 on days 1 to 16 are one more than a page of 15.
		for (int i = 1; i <= 16; i++)
			server.store().insert("user_comment", Row.of("teacher_user_id", 3, "comment_user_id", 4, "score", 80,
					"comment", "好" + i, "created_on", String.format("2016-06-%02d 09:00:00", i)));
		// TYPE_OTHERSCOMMENTLIST sets the screen up for someone else's reputation: a different
		// title, no left button, and an empty sent list, as the last assertion checks.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), MyUsercommentListActivity.class)
				.putExtra("userId", "3").putExtra("commentListType", MyUsercommentListActivity.TYPE_OTHERSCOMMENTLIST);
		MyUsercommentListActivity a = Robolectric.buildActivity(MyUsercommentListActivity.class, in).setup().get();
		assertEquals("TA的口碑", ((android.widget.TextView) a.findViewById(R.id.select_titleTv)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.title_left_btn).getVisibility());
		XListView received = (XListView) a.findViewById(R.id.listview_my_received_comment_list);
		waitFor(() -> a.mArray_received.size() >= 15);
		loadUntil(received, a.mArray_received, 16);
		// Newest first across both pages, so the day 16 comment leads.
		assertEquals("好16", a.mArray_received.get(0).get("comment"));
		assertEquals(0, a.mArray_send.size());
	}
}
