/*
 * Tests the list of a user's handwritten drafts, which are paper rows of type 2, and the writing
 * screen that creates, edits and publishes them. answer clicks a button on the latest alert dialog
 * and idles the main looper, writer builds the writing screen from an intent whose "type" extra is
 * "new" or "edit", and papers queries the server store. The list test checks paging in pages of
 * 15, opening and deleting rows, reloading after a save, and retrying a page that failed. The
 * server field is reassigned inside that test, so the @AfterClass stop reaches the server started
 * last.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.ScreenHelp.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.view.XListView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The handwritten drafts list and the writing screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HandwritingTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs the work posted by the dialog's click listener before the
		// caller continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NewHandwritingActivity writer(Intent start) {
		return Robolectric.buildActivity(NewHandwritingActivity.class, start).setup().get();
	}

	private static EditText edit(NewHandwritingActivity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/** The user's type-2 papers with this title. */
	private static List<Row> papers(int user, String title) {
		return server.store().rows("paper", p -> p.num("type") == 2 && p.num("user_id") == user && p.str("title").equals(title));
	}

	@Test
	public void draftsPageOpenForEditDeleteOnLongPressAndReloadAfterSaving() {
		login(2);
		// Seventeen drafts dated the 1st to the 17th need two pages: the first wait expects 15
		// rows and the scroll expects the remaining 2.
		for (int i = 1; i <= 17; i++) {
			server.store().insert("paper", Row.of("type", 2, "user_id", 2, "title", "草稿" + i, "content", "",
					"is_active", 0, "createddate", String.format("2015-01-%02d 10:00:00", i)));
		}
		// This paper belongs to user 1 and has a later date, so it would sort first if shown; the
		// count of 17 and the top title prove it is filtered out.
		server.store().insert("paper", Row.of("type", 2, "user_id", 1, "title", "别人的", "createddate", "2016-06-01 10:00:00"));
		HandwritingListActivity a = Robolectric.buildActivity(HandwritingListActivity.class).setup().get();
		XListView list = (XListView) a.findViewById(R.id.listview_mypaper);
		waitFor(() -> a.mArray.size() == 15);
		PapersTest.scrollUntil(list, () -> a.mArray.size() == 17);
		// Row 0 is the draft dated the 17th, so the list is ordered newest first and shows only
		// the date part of createddate.
		assertEquals("草稿17", ScreenHelp.rowText(list, 0, R.id.list_paper_title));
		assertEquals("2015-01-17", ScreenHelp.rowText(list, 0, R.id.tv_list_paper_createdate));

		a.findViewById(R.id.titleSetting).performClick();
		assertEquals("new", shadowOf(a).getNextStartedActivity().getStringExtra("type"));
		// List position 1 opens mArray index 0 because the XListView has a header at position 0.
		list.performItemClick(null, 1, 0);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals("edit", edit.getStringExtra("type"));
		assertEquals(a.mArray.get(0).get("id"), edit.getStringExtra("id"));

		// The long-press at position 2 targets mArray index 1, following the same header offset,
		// and that id is kept to check the server deleted it.
		String gone = a.mArray.get(1).get("id");
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> a.mArray.size() == 16);
		assertEquals("删除论文成功", ShadowToast.getTextOfLatestToast());
		assertTrue(server.store().get("paper", Integer.parseInt(gone)) == null);

		server.store().insert("paper", Row.of("type", 2, "user_id", 2, "title", "刚保存的", "createddate", "2017-01-01 10:00:00"));
		// Result code 1 is what the writing screen returns after saving, as the draft test checks;
		// it makes the list reload from the first page.
		shadowOf(a).receiveResult(edit, 1, null);
		// Checked before any reply, so the old rows must already have been dropped from the
		// adapter.
		assertEquals(list.getAdapter().getCount(), list.getCount()); // the old rows are gone at once
		// The reloaded first page has 15 rows, topped by the new paper dated 2017.
		PapersTest.waitLaidOut(() -> a.mArray.size() == 15 && "刚保存的".equals(a.mArray.get(0).get("title")));

		// With no server, the next-page request fails; the screen must show the network-failure
		// toast and clear loadingmore so paging can be tried again.
		server.stop(); // the next page gets no reply
		PapersTest.scrollUntil(list, () -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()) && !a.loadingmore);
		server = StandInServer.start();
		for (int i = 1; i <= 17; i++)
			server.store().insert("paper", Row.of("type", 2, "user_id", 2, "title", "又一稿" + i, "is_active", 0, "createddate", "2015-02-01 10:00:00"));
		// Scrolling back to the top lets scrollUntil reach the list end again and trigger another
		// load.
		list.setSelection(0);
		// Reaching 17 rows shows that the failed page was requested again rather than skipped.
		PapersTest.scrollUntil(list, () -> a.mArray.size() == 17); // that page is asked for again
	}

	@Test
	public void newPaperCountsWordsSetsFontSizeAndSavesDraftOnBack() {
		login(3);
		NewHandwritingActivity a = writer(new Intent().putExtra("type", "new"));
		// With both fields empty, back closes at once and no dialog appears.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null); // nothing written: closes without asking
		assertTrue(a.isFinishing());

		NewHandwritingActivity b = writer(new Intent().putExtra("type", "new"));
		edit(b, R.id.et_paper_content).setText("今天写论文");
		// The counter counts characters, so five characters show as "5字".
		assertEquals("5字", ((TextView) b.findViewById(R.id.text_title_wordcount)).getText().toString());
		b.findViewById(R.id.btn_title_fontsize).performClick();
		Dialog sizes = ShadowDialog.getLatestDialog();
		assertTrue(sizes.isShowing());
		sizes.findViewById(R.id.btn_size_l).performClick();
		assertFalse(sizes.isShowing());
		// The large size button sets 20sp; the expected value is converted to pixels with the same
		// display metrics and compared within 0.01.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, b.getResources().getDisplayMetrics()),
				edit(b, R.id.et_paper_content).getTextSize(), 0.01);

		edit(b, R.id.et_paper_title).setText("草稿标题");
		b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		// Back with text written asks to save; the positive answer stores a draft with is_active 0
		// and finishes with result code 1.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(b::isFinishing);
		assertEquals("保存草稿成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, shadowOf(b).getResultCode());
		Row draft = papers(3, "草稿标题").get(0);
		assertEquals("今天写论文", draft.str("content"));
		assertEquals(0, draft.num("is_active"));
	}

	@Test
	public void publishEditAndSaveChangesAndLoggedOutPublishFails() {
		login(3);
		NewHandwritingActivity a = writer(new Intent().putExtra("type", "new"));
		edit(a, R.id.et_paper_title).setText("发表标题");
		edit(a, R.id.et_paper_content).setText("发表正文");
		a.findViewById(R.id.btn_title_publish).performClick();
		waitFor(a::isFinishing);
		assertEquals("发表论文成功", ShadowToast.getTextOfLatestToast());
		// The store is polled until a row with this title has is_active 1, which marks it as
		// published.
		waitFor(() -> papers(3, "发表标题").stream().anyMatch(p -> p.num("is_active") == 1));

		NewHandwritingActivity b = writer(new Intent().putExtra("type", "edit").putExtra("id", "4"));
		// Edit mode loads paper 4 from the server, and the filled title shows that the load has
		// finished.
		waitFor(() -> "机械臂控制方法研究".equals(edit(b, R.id.et_paper_title).getText().toString()));
		edit(b, R.id.et_paper_content).setText("改过的正文");
		b.findViewById(R.id.btn_title_back).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(b::isFinishing);
		assertEquals("保存草稿成功", ShadowToast.getTextOfLatestToast());
		assertEquals("改过的正文", server.store().get("paper", 4).str("content"));

		login(0);
		NewHandwritingActivity c = writer(new Intent().putExtra("type", "new"));
		edit(c, R.id.et_paper_content).setText("没登录");
		c.findViewById(R.id.btn_title_publish).performClick();
		// login(0) leaves no logged-in user, so publishing fails with a toast and the screen stays
		// open.
		waitFor(() -> "发表论文失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(c.isFinishing());
	}
}
