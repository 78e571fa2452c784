/*
 * Drives the paper library screens in Robolectric against a server started once for the class,
 * whose store each test fills through paper(). Each test builds an activity from start extras,
 * then waits on the row lists the screen keeps (the ListDataUtils cache, mArray or kArray).
 * waitLaidOut and scrollUntil advance the main looper 20 ms per try so layout and page loads can
 * run. Intents the screens start are popped one at a time through opened().
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.ScreenHelp.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.view.XListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The paper library: a category's list, its tag filter and the keyword search. */
@RunWith(RobolectricTestRunner.class)
public class PapersTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void emptyCaches() {
		// Runs before every test so a list cached by an earlier test is not shown again; the first
		// test reads its rows from this cache.
		ListDataUtils.clearAll();
	}

	/** A library paper of category typeId, dated day of January 2015. */
	private static void paper(int typeId, int tagId, String title, int day, String url) {
		// Type is always 4, content is the title plus a fixed suffix, and content_html holds the
		// url; day 5 gives createddate "2015-01-05 10:00:00", so a higher day means a newer paper.
		server.store().insert("paper", Row.of("type", 4, "type_id", typeId, "tag_id", tagId, "title", title,
				"description", "", "content", title + "的正文", "content_html", url,
				"createddate", String.format("2015-01-%02d 10:00:00", day)));
	}

	/** Waits as waitFor does, letting frames pass so that the lists lay out again. */
	static void waitLaidOut(Callable<Boolean> condition) {
		// Each try idles the main looper for 20 ms before checking, so posted layout passes and
		// replies are handled between checks.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		});
	}

	/** Scrolls the list to its end, frame by frame, until the condition holds (the lists page as they scroll). */
	static void scrollUntil(ListView list, Callable<Boolean> condition) {
		waitFor(() -> {
			// Scrolls one full list height per try, so the end of the list comes into view and the
			// next page can be requested.
			list.scrollListBy(list.getHeight());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		});
	}

	private static Intent opened(Activity a) {
		// Pops the next started intent, so each call returns a different one and the calls must
		// follow the order of the taps.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listPagesRefreshesOpensRowsAndFiltersByTag() {
		// 16 papers plus one more make 17 in category 3; the first page holds 15 of them, and two
		// are left for scrolling.
		for (int i = 1; i <= 16; i++) paper(3, 31, "分类论文" + i, i, "");
		paper(3, 32, "网页论文", 17, "http://paper.example/17");
		// The "position" extra picks the slot read from PaperListActivity_mArray below.
		Intent start = new Intent().putExtra("id", "3").putExtra("typename", "测试分类").putExtra("position", "2");
		PaperListActivity a = Robolectric.buildActivity(PaperListActivity.class, start).setup().get();
		XListView list = (XListView) a.findViewById(R.id.listview_paper);
		// The assertions below rely on the activity filling this same list object on refresh and
		// paging, not replacing it.
		List<HashMap<String, String>> rows = ListDataUtils.PaperListActivity_mArray.get(2);
		waitFor(() -> rows.size() == 15);
		assertEquals("测试分类", ((TextView) a.findViewById(R.id.titleTv_paper)).getText().toString());
		// Day 17 is the newest of the first 17 papers, so it heads the list.
		assertEquals("网页论文", rows.get(0).get("title"));

		// Position 0 is the list header, so position 1 is the first row; that row has a url and
		// opens the web view, while row 2 has none and opens the details screen.
		list.performItemClick(null, 1, 0);
		Intent web = opened(a);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://paper.example/17", web.getStringExtra("url"));
		list.performItemClick(null, 2, 0);
		Intent details = opened(a);
		assertEquals(PaperDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(rows.get(1).get("id"), details.getStringExtra("id"));
		assertEquals("0", details.getStringExtra("flgPaper"));

		// Day 30 is newer than every other paper; the pull reloads only the first page (still 15
		// rows, new top), and scrolling then brings 15 + 3 = 18.
		paper(3, 31, "最新论文", 30, "");
		pull(list);
		waitLaidOut(() -> rows.size() == 15 && "最新论文".equals(rows.get(0).get("title")));
		scrollUntil(list, () -> rows.size() == 18);

		a.findViewById(R.id.iv_screening).performClick();
		Intent screening = opened(a);
		assertEquals(PaperScreeningActivity.class.getName(), screening.getComponent().getClassName());
		// No tag has been picked yet, so the filter sent is "0".
		assertEquals("0", screening.getStringExtra("paper_tagid"));
		// Tag 32 was given to only one paper, so the filtered list holds just that row.
		shadowOf(a).receiveResult(screening, Activity.RESULT_OK, new Intent().putExtra("tag_id", "32"));
		waitLaidOut(() -> rows.size() == 1 && "网页论文".equals(rows.get(0).get("title")));

		a.findViewById(R.id.iv_search).performClick();
		assertEquals("3", opened(a).getStringExtra("type_id"));
	}

	@Test
	public void screeningListsAllAndTagsMarksCurrentAndReturnsChoice() {
		Intent start = new Intent().putExtra("type_id", "1").putExtra("typename", "计算机").putExtra("paper_tagid", "2");
		PaperScreeningActivity a = Robolectric.buildActivity(PaperScreeningActivity.class, start).setup().get();
		// Three entries: the "all" entry and two tags.
		waitFor(() -> a.mArray.size() == 3);
		XListView list = (XListView) a.findViewById(R.id.listview_paper_screening);
		assertEquals("全部", ScreenHelp.rowText(list, 0, R.id.tv_list_item_left_sub));
		// Position 3 is the row for the current tag "2" sent in the start intent (position 0 is
		// the list header).
		assertTrue(list.getAdapter().getView(3, null, list).findViewById(R.id.tv_list_item_left_sub).isSelected());
		pull(list); // the tags again, and the dialog goes
		// Waits for the reload to finish and its progress dialog to close.
		waitFor(() -> a.mArray.size() == 3 && !ShadowDialog.getLatestDialog().isShowing());

		// Position 2 is the tag with id 1, which is returned in the result.
		list.performItemClick(null, 2, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("tag_id"));
		assertEquals("人工智能", shadowOf(a).getResultIntent().getStringExtra("tagname"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchRefusesEmptyPagesMatchesAndStaysInCategory() throws Exception {
		// 17 matching papers in category 4, more than one page.
		for (int i = 1; i <= 17; i++) paper(4, 41, "分页检索" + i, i, "");
		Intent start = new Intent().putExtra("type_id", "4").putExtra("typename", "检索");
		PaperSearchActivity a = Robolectric.buildActivity(PaperSearchActivity.class, start).setup().get();
		EditText key = (EditText) a.findViewById(R.id.et_paper_search);
		a.findViewById(R.id.btn_search).performClick();
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		pull((XListView) a.findViewById(R.id.listview_paper_search)); // nothing searched yet: nothing to load
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		key.setText("分页");
		a.findViewById(R.id.btn_search).performClick();
		ListView list = (ListView) a.findViewById(R.id.listview_paper_search);
		// Scrolls until every page has loaded all 17 hits.
		scrollUntil(list, () -> a.kArray.size() == 17);

		key.setText("分页检索17"); // a second search shows its one hit once
		a.findViewById(R.id.btn_search).performClick();
		assertEquals(list.getAdapter().getCount(), list.getCount()); // the old rows are gone at once
		list.scrollListBy(-1); // a scroll before the reply asks for nothing more
		// Three list items: the header, the one hit and the footer.
		waitLaidOut(() -> a.kArray.size() == 1 && list.getCount() == 3);
		// Gives any late page reply time to arrive; the hit count must still be 1 after it.
		Thread.sleep(300);
		waitLaidOut(() -> a.kArray.size() == 1);
		pull((XListView) list); // the hit again, and the dialog goes
		waitLaidOut(() -> a.kArray.size() == 1 && !ShadowDialog.getLatestDialog().isShowing());

		key.setText("人工智能"); // a title of category 1 only
		// Focus on the field is set before the editor action fires.
		shadowOf(a).setCurrentFocus(key); // the keyboard types into it
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search stays in category 4, so a title from category 1 finds nothing.
		waitLaidOut(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, a.kArray.size());
		assertEquals(2, list.getCount()); // the old rows are gone: only the header and the footer
	}
}
