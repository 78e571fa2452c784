/*
 * Checks two post-row adapters against the server: the rows FeedListActivity builds from fetched
 * data, and FeedAndRecommendListAdapter fed hand-built maps. Each like tap is checked three ways:
 * the map behind the row, the text of a freshly built row view, and the favor count of the paper
 * row in the server's store. Login state comes from PostsTest.login, which writes only a user id
 * to preferences; with id 0 a like tap opens the login screen.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.adapter.FeedAndRecommendListAdapter;
import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The post rows: likes and picture taps in FeedListActivity's rows (FeedListAdapter), and FeedAndRecommendListAdapter. */
@RunWith(RobolectricTestRunner.class)
public class PostsRowsTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aRowLikesOnceAndOpensItsPictures() {
		PostsTest.login(3);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FeedListActivity.class);
		FeedListActivity a = Robolectric.buildActivity(FeedListActivity.class, i).setup().get();
		waitFor(() -> a.mArray.size() == 1);
		ListView list = (ListView) a.findViewById(R.id.listview_feed_list);
		// Position 0 is the list header, so 1 is the first post; a null convertView makes getView
		// build a new view from the current map.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("1", text(row, R.id.feed_item_favorcount));
		row.findViewById(R.id.layout_feed_item_favor).performClick();
		// The like is sent in the background, so the test waits on the map before building the row
		// again.
		waitFor(() -> "2".equals(a.mArray.get(0).get("favor")));
		View again = list.getAdapter().getView(1, null, list);
		assertEquals("2", text(again, R.id.feed_item_favorcount));
		// The server's count went from 1 to 2 for this one tap.
		assertEquals(2, server.store().get("paper", 1).num("favor"));

		again.findViewById(R.id.feed_item_pic1).performClick();
		Intent pics = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewPagerActivity.class.getName(), pics.getComponent().getClassName());
		// The picture view gets the list of picture URLs; this post has one.
		assertEquals(Arrays.asList(server.imgUrl("post_1a.jpg")), pics.getStringArrayListExtra("imgUrls"));

		// Logged out: the same tap now starts the login screen instead of sending a like.
		PostsTest.login(0);
		again.findViewById(R.id.layout_feed_item_favor).performClick();
		assertEquals(LoginNewActivity.class.getName(), ScreenHelp.started(a));
	}

	private static HashMap<String, String> map(String... kv) {
		HashMap<String, String> m = new HashMap<String, String>();
		// Keys and values alternate, so map("a", "1") gives {a=1}; an odd number of arguments
		// throws on kv[k + 1].
		for (int k = 0; k < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
		return m;
	}

	@Test
	public void feedAndRecommendRowsShowNewsAndPostsAndLike() {
		PostsTest.login(1);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Row n = server.store().get("news", 1), p = server.store().get("paper", 3);
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// recommendflag "1" makes this a news row and "0" below makes a post row, as the
		// assertions on each view check.
		rows.add(map("recommendflag", "1", "title", n.str("title"), "createdate", n.str("createdate"),
				"listitem_pic_name", n.str("listitem_pic_name")));
		rows.add(map("recommendflag", "0", "type", "1", "id", "3", "user_id", "2", "username", "lilaoshi", "mobile", "13800000002",
				"title", "", "content", p.str("content"), "createddate", p.str("createddate"), "pic1", "", "pic2", "",
				"read_count", "5", "reply_count", "0", "favor", "0", "is_favor", "0", "school", "北京大学", "ownertype", "1",
				"specialty", "汉语言文学", "headpic", ""));
		FeedAndRecommendListAdapter adapter = new FeedAndRecommendListAdapter(a, rows);
		View news = adapter.getView(0, null, null);
		assertEquals(n.str("title"), text(news, R.id.tv_list_news_title));
		// The news row is expected to show its date as 2016-05-01.
		assertEquals("2016-05-01", text(news, R.id.tv_list_news_createdate));
		View post = adapter.getView(1, null, null);
		assertEquals(p.str("content"), text(post, R.id.feed_item_content));
		// An empty pic1 hides the first picture view.
		assertEquals(View.GONE, post.findViewById(R.id.feed_item_pic1).getVisibility());
		post.findViewById(R.id.layout_feed_item_favor).performClick();
		// The adapter writes favor and is_favor back into the map it was given, so the test
		// watches its own rows list.
		waitFor(() -> "1".equals(rows.get(1).get("favor")) && "1".equals(rows.get(1).get("is_favor")));
		// The server's paper row now counts one like.
		assertEquals(1, server.store().get("paper", 3).num("favor"));
	}
}
