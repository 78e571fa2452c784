/*
 * Drives the news list screens against one server shared by the class, opening each screen with a
 * title and group id and checking its rows, its clicks and the screens they start. The style-1
 * test is one chain: subgroup switching, a tag filter returned from ScreeningActivity, a pull
 * after a server insert, and a second screen reading the lists the first left behind, so its steps
 * must keep their order. Before each test ListDataUtils.clearAll() runs and user 0 is logged in.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.view.XListView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The news lists: InformationListStyle1Activity (subgroups, filter), InformationListStyle2, Job and Study lists. */
@RunWith(RobolectricTestRunner.class)
public class NewsListsTest {

	/**
	 * Rows inserted or deleted through its store stay for the rest of the class, since nothing
	 * here resets them between tests.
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

	@Before
	public void freshCaches() {
		ListDataUtils.clearAll();
		PostsTest.login(0);
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true); // pulls need it
	}

	/**
	 * Puts the group's title in conferTypeStr and its id in groupid and runs the screen through
	 * setup(), so it is resumed before use; the other test classes reuse it.
	 */
	static <T extends Activity> T open(Class<T> c, String title, String groupid) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("conferTypeStr", title).putExtra("groupid", groupid);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/**
	 * Takes the next intent the activity started, removing it from the queue, and returns its
	 * class name stripped of everything up to the last dot, a space and the given extra, e.g. a
	 * SearchActivity started with groupid 1 gives "SearchActivity 1".
	 */
	static String opened(Activity a, String extra) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + i.getStringExtra(extra);
	}

	@Test
	public void style1ShowsSubgroupsTheirItemsAndFiltersByTag() throws Exception {
		InformationListStyle1Activity a = open(InformationListStyle1Activity.class, "学术会议", "1");
		waitFor(() -> a.AllArray.size() == 2 && a.AllArray.get(0).size() == 2);
		XListView right = (XListView) a.findViewById(R.id.listview_info_right_list);
		assertEquals("学术会议2：古典文学研讨会", ScreenHelp.rowText(right, 0, R.id.tv_list_news_title));
		ListView left = (ListView) a.findViewById(R.id.listview_info_left_sub);
		assertEquals("国际会议", ScreenHelp.rowText(left, 0, R.id.tv_list_item_left_sub)); // no header: row 1
		left.performItemClick(null, 1, 0);
		waitFor(() -> a.AllArray.get(1).size() == 2);
		// The right XListView counts its pull header as position 0, so 1 is the first item, opened
		// as a web page, and 2 the second, opened in NewsDetailsCallActivity.
		right.performItemClick(null, 1, 0);
		assertEquals("WebViewActivity http://paperhub.example/news/11", opened(a, "url"));
		right.performItemClick(null, 2, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsDetailsCallActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getStringExtra("id"));
		assertEquals("1", detail.getStringExtra("groupid"));

		// The filter screen is started for a result; handing back tag 1 reloads the selected
		// subgroup with only item 3.
		a.findViewById(R.id.iv_screening).performClick();
		IntentForResult filter = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ScreeningActivity.class.getName(), filter.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(filter.intent, Activity.RESULT_OK, new Intent().putExtra("tag_id", "1").putExtra("tagname", "工学"));
		waitFor(() -> a.AllArray.get(1).size() == 1 && "3".equals(a.AllArray.get(1).get(0).get("id")));

		// Newer than the rest and tagged 1, so it passes the filter still in force and heads the
		// second subgroup after the pull.
		server.store().insert("news", Row.of("group_id", 1, "subgroup_id", 12, "tag_id", 1, "title", "新会议", "content", "",
				"createdate", "2016-06-01 09:00:00"));
		ScreenHelp.pull(right);
		waitFor(() -> a.AllArray.get(1).size() == 2 && "新会议".equals(a.AllArray.get(1).get(0).get("title")));

		left.performItemClick(null, 0, 0); // not loaded since the filter: loads
		left.performItemClick(null, 1, 0); // loaded: shown at once, while the other group's page is on its way
		assertEquals("新会议", ScreenHelp.rowText(right, 0, R.id.tv_list_news_title));
		// Gives the first subgroup's request time to answer while the second one is on show.
		Thread.sleep(300);
		waitFor(() -> a.AllArray.get(1).size() == 2); // that page stays out of this group
		left.performItemClick(null, 0, 0);
		waitFor(() -> a.AllArray.get(0).size() == 1 && "1".equals(a.AllArray.get(0).get(0).get("id")));
		left.performItemClick(null, 1, 0);
		// Tag 0 lifts the filter: the second subgroup shows its two earlier items and the inserted
		// one.
		shadowOf(a).receiveResult(filter.intent, Activity.RESULT_OK, new Intent().putExtra("tag_id", "0").putExtra("tagname", "全部"));
		waitFor(() -> a.AllArray.get(1).size() == 3);
		InformationListStyle1Activity again = open(InformationListStyle1Activity.class, "学术会议", "1"); // the first group, emptied: loads
		waitFor(() -> again.AllArray.get(0).size() == 2);
		assertEquals("学术会议2：古典文学研讨会", ScreenHelp.rowText((XListView) again.findViewById(R.id.listview_info_right_list), 0, R.id.tv_list_news_title));

		a.findViewById(R.id.iv_search).performClick();
		assertEquals("SearchActivity 1", opened(a, "groupid"));
		// Group 2's filter button opens ScreeningPublishActivity instead of ScreeningActivity.
		InformationListStyle1Activity b = open(InformationListStyle1Activity.class, "期刊征稿", "2");
		b.findViewById(R.id.iv_screening).performClick();
		assertEquals("ScreeningPublishActivity 2", opened(b, "groupid"));
		// Removing subgroups 101 and 102 leaves group 10 with none; the test then needs only the
		// dialog to close and the pull to raise nothing.
		server.store().delete("subgroup", 101);
		server.store().delete("subgroup", 102);
		InformationListStyle1Activity none = open(InformationListStyle1Activity.class, "科研项目", "10"); // no subgroups yet
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		ScreenHelp.pull((XListView) none.findViewById(R.id.listview_info_right_list)); // nothing to refresh
	}

	@Test
	public void style2PagesCachesAndShowsHeaderRows() {
		// Seventeen more group-4 items dated 1 to 17 April give the group a first page and a later
		// one.
		for (int i = 0; i < 17; i++)
			server.store().insert("news", Row.of("group_id", 4, "title", "旧闻" + i, "content", "",
					"createdate", String.format("2016-04-%02d 09:00:00", i + 1)));
		InformationListStyle2Activity a = open(InformationListStyle2Activity.class, "科研综合", "4");
		XListView list = (XListView) a.findViewById(R.id.list_info_style2);
		waitFor(() -> a.mArray.size() >= 15);
		// The second row is a header row with a fixed label.
		assertEquals("▼ 新视野", ScreenHelp.rowText(list, 1, R.id.tv_list_news_title));
		ScreenHelp.loadUntil(list, a.mArray, 20);
		// Positions count the list header: 1 opens the first item in NewsDetailsActivity1, 3 the
		// third as a web page.
		list.performItemClick(null, 1, 0);
		assertEquals("NewsDetailsActivity1 16", opened(a, "id"));
		list.performItemClick(null, 3, 0);
		assertEquals("WebViewActivity http://paperhub.example/news/4", opened(a, "url"));

		// A second screen for the group shows at once the 20 rows the first one loaded, without
		// waiting on the server.
		InformationListStyle2Activity cached = open(InformationListStyle2Activity.class, "科研综合", "4");
		assertEquals(20, cached.mArray.size());
		server.store().insert("news", Row.of("group_id", 4, "title", "刚发布", "content", "", "createdate", "2016-06-01 09:00:00"));
		ScreenHelp.pull((XListView) cached.findViewById(R.id.list_info_style2));
		// The pull drops the later page and starts again at the first, now led by the new item.
		waitFor(() -> cached.mArray.size() >= 15 && "刚发布".equals(cached.mArray.get(0).get("title")));
	}

	@Test
	public void jobAndStudyListsOpenTheirItems() {
		JobInfoListActivity job = open(JobInfoListActivity.class, "高校招聘", "19");
		waitFor(() -> job.mArray.size() == 3);
		((ListView) job.findViewById(R.id.list_info_style2)).performItemClick(null, 1, 0);
		assertEquals("NewsDetailsActivity1 47", opened(job, "id"));
		ScreenHelp.pull((XListView) job.findViewById(R.id.list_info_style2)); // the first page again
		waitFor(() -> job.mArray.size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
		StudyInfoListActivity study = open(StudyInfoListActivity.class, "考研资讯", "11");
		waitFor(() -> study.mArray.size() == 3);
		List<?> rows = study.mArray;
		// Row 1 of the study list carries realflg 1.
		assertEquals("1", ((java.util.Map<?, ?>) rows.get(1)).get("realflg"));
		((ListView) study.findViewById(R.id.list_info_style2)).performItemClick(null, 3, 0);
		assertEquals("NewsDetailsActivity1 31", opened(study, "id"));
		ScreenHelp.pull((XListView) study.findViewById(R.id.list_info_style2));
		waitFor(() -> study.mArray.size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
	}
}
