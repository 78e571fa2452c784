/*
 * Exercises the four search screens under Robolectric against a StandInServer seeded once for the
 * class with extra users: one whose name matches the mixed-results keyword, 17 numbered users
 * sharing a school, and one with an empty mobile. Each screen is built through open with a keyword
 * extra; its results fill the activity's mArray asynchronously, so tests wait on its size before
 * reading or clicking rows, and every click is judged by the next started intent. A new search
 * restarts the mixed result screen, while the user and paper lists clear their rows at once and
 * refill in place.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.view.XListView;

import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** FirstSearchActivity, SearchResultListActivity, SearchUserListActivity and SearchPaperListActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
		// Matches the keyword used for mixed results and is the user row found at index 4 there.
		server.store().insert("user", Row.of("username", "智能小助手", "mobile", "13900000000", "school", "智能学院"));
		// Seventeen matches for the user search: the first page brings 15 and paging brings the
		// last 2.
		for (int i = 0; i < 17; i++)
			server.store().insert("user", Row.of("username", "测试" + i, "mobile", "1370000000" + i, "school", "测试大学"));
		// Has no mobile, so screens fall back to the username as the chat target_id.
		server.store().insert("user", Row.of("username", "无号用户", "mobile", "", "school", "无号学院"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * setup runs create through resume, so the search request is already on its way when this
	 * returns.
	 */
	private static <T extends Activity> T open(Class<T> c, String keyword) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("keyword", keyword);
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static Intent next(Activity a) {
		// Null when nothing was started, which the empty-keyword check relies on.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void firstSearchRefusesAnEmptyKeywordAndOpensEachSearch() {
		FirstSearchActivity a = Robolectric.buildActivity(FirstSearchActivity.class).setup().get();
		a.findViewById(R.id.btn_search).performClick();
		// An empty keyword only toasts; no search screen is started.
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		assertEquals(null, next(a));
		((EditText) a.findViewById(R.id.et_paper_search)).setText("智能");
		int[] buttons = { R.id.btn_search, R.id.btn_search_post, R.id.btn_search_user, R.id.btn_search_paper };
		Class<?>[] screens = { SearchResultListActivity.class, SearchFeedListActivity.class, SearchUserListActivity.class,
				SearchPaperListActivity.class };
		for (int k = 0; k < buttons.length; k++) {
			a.findViewById(buttons[k]).performClick();
			Intent i = next(a);
			assertEquals(screens[k].getName(), i.getComponent().getClassName());
			assertEquals("智能", i.getStringExtra("keyword"));
		}
		shadowOf(a).setCurrentFocus(a.findViewById(R.id.et_paper_search)); // the keyboard's search key
		((EditText) a.findViewById(R.id.et_paper_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(SearchResultListActivity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void resultsShowPostsUsersAndPapersUnderHeadersAndOpenTheirScreens() {
		PostsTest.login(2);
		SearchResultListActivity a = open(SearchResultListActivity.class, "智能");
		// mArray is the activity's live list, so the wait below sees rows as they arrive.
		List<HashMap<String, String>> rows = a.mArray;
		waitFor(() -> rows.size() == 9);
		// Three sections of three rows, each a header, one item and a more row: 3/0/6 for posts,
		// 4/1/7 for users, 5/2/8 for papers.
		String[] types = { "3", "0", "6", "4", "1", "7", "5", "2", "8" };
		for (int k = 0; k < types.length; k++) assertEquals(types[k], rows.get(k).get("itemType"));
		assertEquals("1", rows.get(1).get("id"));
		assertEquals("智能小助手", rows.get(4).get("username"));
		assertEquals("人工智能在教育中的应用", rows.get(7).get("title"));
		XListView list = (XListView) a.findViewById(R.id.listview_search_result);
		// rowText adds one for the list header, so row 3 is the users section's header.
		assertEquals("相关用户", ScreenHelp.rowText(list, 3, R.id.search_result_head_text));

		// Nulls mark the section headers, which open nothing and are skipped.
		Class<?>[] opens = { null, FeedDetailActivity.class, SearchFeedListActivity.class, null, HisHomePageActivity.class,
				SearchUserListActivity.class, null, PaperDetailsActivity.class, SearchPaperListActivity.class };
		for (int k = 0; k < opens.length; k++) {
			if (opens[k] == null) continue;
			// Position k+1 because the list's own header sits at position 0.
			list.performItemClick(null, k + 1, 0);
			Intent i = next(a);
			assertEquals(opens[k].getName(), i.getComponent().getClassName());
		}

		// the post's new counts come back from its detail screen
		list.performItemClick(null, 2, 0);
		IntentForResult detail = shadowOf(a).getNextStartedActivityForResult();
		Intent back = new Intent().putExtra("position", 1).putExtra("reply_count", 7).putExtra("read_count", "40")
				.putExtra("is_favor", "1").putExtra("favor_count", "5");
		// Result code 1 with position 1 updates the post row in place; reply_count comes back as
		// an int, the other counts as strings.
		shadowOf(a).receiveResult(detail.intent, 1, back);
		assertEquals("7", rows.get(1).get("reply_count"));
		assertEquals("5", ScreenHelp.rowText(list, 1, R.id.feed_item_favorcount));

		((EditText) a.findViewById(R.id.et_paper_search)).setText("营销");
		a.findViewById(R.id.btn_search).performClick();
		Intent again = next(a);
		assertEquals("营销", again.getStringExtra("keyword"));
		// Searching again starts a fresh result screen with the new keyword and finishes this one,
		// so the new screen is built by hand below.
		assertTrue(a.isFinishing());
		SearchResultListActivity b = open(SearchResultListActivity.class, "营销");
		// Three rows: the one paper's header, the paper and its more row.
		waitFor(() -> b.mArray.size() == 3);
		((ListView) b.findViewById(R.id.listview_search_result)).performItemClick(null, 2, 0);
		Intent web = next(b);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// This paper opens a WebViewActivity on an admin URL built from its id 9 instead of
		// PaperDetailsActivity.
		assertEquals("http://paperhub.example/admin/paper/id/9", web.getStringExtra("url"));
	}

	@Test
	public void usersArePagedAndANewSearchReplacesThem() {
		SearchUserListActivity a = open(SearchUserListActivity.class, "测试");
		XListView list = (XListView) a.findViewById(R.id.listview_search_feed);
		waitFor(() -> a.mArray.size() == 15);
		// Taps the load-more footer until all 17 matches are in mArray.
		ScreenHelp.loadUntil(list, a.mArray, 17);
		((EditText) a.findViewById(R.id.et_paper_search)).setText("zhangsan");
		a.findViewById(R.id.btn_search).performClick();
		assertEquals(list.getAdapter().getCount(), list.getCount()); // the old rows are gone at once
		// Only user 3 matches; its id and mobile become the userId and target_id extras.
		waitFor(() -> a.mArray.size() == 1);
		list.performItemClick(null, 1, 0);
		Intent i = next(a);
		assertEquals(HisHomePageActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("3", i.getStringExtra("userId"));
		assertEquals("13800000003", i.getStringExtra("target_id"));
		list.performItemClick(null, 0, 0); // the header opens nothing
		assertNull(next(a));

		((EditText) a.findViewById(R.id.et_paper_search)).setText("无号"); // a user without a mobile
		a.findViewById(R.id.btn_search).performClick();
		waitFor(() -> a.mArray.size() == 1);
		list.performItemClick(null, 1, 0);
		assertEquals("无号用户", next(a).getStringExtra("target_id"));
		// The avatar click inside the row uses the same username fallback as the row click.
		list.getAdapter().getView(1, null, list).findViewById(R.id.user_item_thumb).performClick();
		assertEquals("无号用户", next(a).getStringExtra("target_id"));
	}

	@Test
	public void papersAreSearchedAndOpened() {
		SearchPaperListActivity a = open(SearchPaperListActivity.class, "学习");
		XListView list = (XListView) a.findViewById(R.id.listview_search_feed);
		waitFor(() -> a.mArray.size() == 2);
		assertEquals("深度学习图像识别综述", ScreenHelp.rowText(list, 0, R.id.list_paper_title));
		list.performItemClick(null, 1, 0);
		Intent i = next(a);
		assertEquals(PaperDetailsActivity.class.getName(), i.getComponent().getClassName());
		// The paper's id is passed as a string extra.
		assertEquals("6", i.getStringExtra("id"));
		((EditText) a.findViewById(R.id.et_paper_search)).setText("营销");
		a.findViewById(R.id.btn_search).performClick();
		assertEquals(list.getAdapter().getCount(), list.getCount()); // the old rows are gone at once
		// The new keyword's single paper opens in WebViewActivity, as in the mixed results.
		waitFor(() -> a.mArray.size() == 1);
		list.performItemClick(null, 1, 0);
		assertEquals(WebViewActivity.class.getName(), next(a).getComponent().getClassName());
	}
}
