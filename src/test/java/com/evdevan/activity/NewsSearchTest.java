/*
 * Tests the tag picker screens and the keyword search against the class's server. Each picker is
 * built with a group id and the tag currently chosen, and is checked for what it lists, which row
 * is marked, what it returns or starts, and that it finishes; the search test runs several
 * searches on one screen in turn, each one replacing the rows of the last.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.view.XListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** ScreeningActivity, ScreeningPublishActivity (the group's tags) and SearchActivity (news by keyword). */
@RunWith(RobolectricTestRunner.class)
public class NewsSearchTest {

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
	public void freshCaches() {
		ListDataUtils.clearAll();
		PostsTest.login(0);
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true); // pulls need it
	}

	/**
	 * Builds a picker with a fixed conferTypeStr, the group id and the chosen tag id, resumed
	 * through setup().
	 */
	private static <T extends Activity> T screening(Class<T> c, String groupid, String tagId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("conferTypeStr", "资讯")
				.putExtra("groupid", groupid).putExtra("tag_id", tagId);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void screeningListsTheGroupsTagsAndReturnsThePickedOne() {
		ScreeningActivity a = screening(ScreeningActivity.class, "1", "2");
		// mArray holds an all-tags entry first, then the group's two tags; list row 0 shows that
		// entry.
		waitFor(() -> a.mArray.size() == 3);
		XListView list = (XListView) a.findViewById(R.id.listview_info_screening);
		assertEquals("全部", ScreenHelp.rowText(list, 0, R.id.tv_list_item_left_sub));
		ScreenHelp.pull(list); // the tags again
		waitFor(() -> a.mArray.size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		// Adapter positions include the list header, so position 3 is the third entry, tag 2, the
		// one passed in and drawn selected; position 2, clicked next, is tag 1.
		assertTrue(list.getAdapter().getView(3, null, list).findViewById(R.id.tv_list_item_left_sub).isSelected()); // 文学, the current one
		list.performItemClick(null, 2, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("tag_id"));
		assertEquals("工学", shadowOf(a).getResultIntent().getStringExtra("tagname"));
		assertTrue(a.isFinishing());

		ScreeningActivity other = screening(ScreeningActivity.class, "10", "0"); // another group: its own tags
		waitFor(() -> other.mArray.size() == 3 && "自然科学".equals(other.mArray.get(1).get("tagname")));

		ScreeningPublishActivity p = screening(ScreeningPublishActivity.class, "2", "0");
		waitFor(() -> p.mArray.size() == 3);
		assertEquals("理工类", p.mArray.get(1).get("tagname"));
		// The people icon hands the group to SearchActivity and closes the picker.
		p.findViewById(R.id.iv_people).performClick();
		assertEquals("SearchActivity 2", NewsListsTest.opened(p, "groupid"));
		assertTrue(p.isFinishing());
	}

	/**
	 * Types the keyword into the field and presses search.
	 */
	private static void search(SearchActivity a, String keyword) {
		((EditText) a.findViewById(R.id.et_info_search)).setText(keyword);
		a.findViewById(R.id.btn_search).performClick();
	}

	@Test
	public void searchFindsTheGroupsItemsPagedAndSaysWhenThereAreNone() {
		// Seventeen group-10 items numbered 0 to 16 and dated 1 to 17 April; the second keyword
		// matches all of them, so the first page stops at 15 and loadUntil fetches the last two.
		for (int i = 0; i < 17; i++)
			server.store().insert("news", Row.of("group_id", 10, "subgroup_id", 101, "title", "项目申报指南" + i, "content", "",
					"createdate", String.format("2016-04-%02d 09:00:00", i + 1)));
		SearchActivity a = NewsListsTest.open(SearchActivity.class, "科研项目", "10");
		XListView list = (XListView) a.findViewById(R.id.listview_info_search);
		ScreenHelp.pull(list); // nothing searched yet: nothing to load
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An empty keyword is turned away with a toast.
		search(a, "");
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		search(a, "指南1");
		waitFor(() -> a.kArray.size() == 8); // 指南1, 指南10 … 指南16: all of them
		search(a, "申报"); // a new search pages again
		waitFor(() -> a.kArray.size() == 15);
		ScreenHelp.loadUntil(list, a.kArray, 17);
		// Newest first: item 16, dated 17 April, heads the list.
		assertEquals("项目申报指南16", ScreenHelp.rowText(list, 0, R.id.tv_list_news_title));

		search(a, "没有这样的词");
		assertEquals(2, list.getCount()); // the earlier rows go at once
		waitFor(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list.getCount()); // the list knows it is empty: header and footer only

		// In group 1 a result opens either as a web page or in NewsDetailsCallActivity, as the
		// style-1 list does.
		SearchActivity b = NewsListsTest.open(SearchActivity.class, "学术会议", "1");
		search(b, "研讨会");
		waitFor(() -> b.kArray.size() == 2);
		XListView bl = (XListView) b.findViewById(R.id.listview_info_search);
		bl.performItemClick(null, 1, 0);
		assertEquals("WebViewActivity http://paperhub.example/news/11", NewsListsTest.opened(b, "url"));
		bl.performItemClick(null, 2, 0);
		assertEquals("NewsDetailsCallActivity 2", NewsListsTest.opened(b, "id"));
	}
}
