/*
 * Opens FeedDetailActivity for one post id at a time and checks what it loads from and sends to
 * the server: the post shown as the list's header row, its comments, the read count, new comments
 * and @-replies, likes, copying, sharing and the dialog for a missing post. login writes only a
 * user id to a cleared preferences file; with id 0 comments and likes open the login screen, and
 * id 4 is refused by the server when posting. header() builds the post row again on each call so
 * assertions see current values. Row objects from the store are waited on to change, so they
 * reflect later updates.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.view.ShareDialog;
import com.evdevan.view.XListView;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** FeedDetailActivity against the stand-in server: the post and its comments, commenting, @-reply, copy, like, share. */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static void login(int id) {
		// clear() drops every key from an earlier login, and commit() writes before returning, so
		// an activity built next sees the new id.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.edit().clear().putInt("id", id).commit();
	}

	private static FeedDetailActivity open(String paperId) {
		// The post id travels as a string extra; setup() runs the activity through create, start
		// and resume.
		return Robolectric.buildActivity(FeedDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity.class).putExtra("paperId", paperId)).setup().get();
	}

	private static View header(FeedDetailActivity a) {
		XListView list = (XListView) a.findViewById(R.id.listview_feed_comments);
		// Position 0 is the list's own header; position 1 is the post itself.
		return list.getAdapter().getView(1, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void showsPostAndCommentsCountsTheReadAndPostsAComment() {
		login(2);
		Row paper = server.store().get("paper", 2);
		int reads = paper.num("read_count");
		FeedDetailActivity a = open("2");
		// Waits until both the comment list and the author's name are filled.
		waitFor(() -> a.mArray.size() == 1 && !text(header(a), R.id.feed_item_name).isEmpty());
		View h = header(a);
		assertEquals(paper.str("content"), text(h, R.id.feed_item_content));
		assertEquals("wanglaoshi", text(h, R.id.feed_item_name));
		assertEquals("全部评论（1）", text(h, R.id.feed_item_comment_header));
		assertEquals("很有帮助，谢谢老师！", a.mArray.get(0).get("content"));
		// Opening the post adds one read on the server.
		waitFor(() -> paper.num("read_count") == reads + 1);

		((EditText) a.findViewById(R.id.edit_feed_comment)).setText("感谢分享");
		a.findViewById(R.id.btn_feed_comment).performClick();
		// The new comment heads the list, and the reply count goes from 1 to 2.
		waitFor(() -> a.mArray.size() == 2);
		assertEquals("感谢分享", a.mArray.get(0).get("content"));
		assertEquals("2", text(header(a), R.id.feed_item_commentcount));
		assertEquals(2, paper.num("reply_count"));
		int likes = paper.num("favor");
		header(a).findViewById(R.id.layout_feed_item_favor).performClick(); // a like sends no notice
		waitFor(() -> paper.num("favor") == likes + 1);
		// Still one notice of type 2 for user 1, so the like added none of that type.
		assertEquals(1, server.store().rows("usernotice", n -> n.num("touid") == 1 && n.num("type") == 2).size());
		a.findViewById(R.id.btn_title_back).performClick();
		Intent back = shadowOf(a).getResultIntent();
		// Going back hands the counts to the caller: reply_count as an int, read_count as the text
		// the header shows.
		assertEquals(2, back.getIntExtra("reply_count", -1));
		assertEquals(text(header(a), R.id.feed_item_readcount), back.getStringExtra("read_count"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void atRepliesCopiesLikesOnceSharesAndOpensAuthorAndPicture() throws Exception {
		login(3);
		FeedDetailActivity a = open("1");
		waitFor(() -> a.mArray.size() >= 2 && !text(header(a), R.id.feed_item_name).isEmpty());
		XListView list = (XListView) a.findViewById(R.id.listview_feed_comments);
		int n = a.mArray.size();
		// Comments fill positions 2 to n + 1, so n + 1 is the last of them.
		list.performItemClick(null, n + 1, 0); // the oldest comment, by wanglaoshi
		EditText edit = (EditText) a.findViewById(R.id.edit_feed_comment);
		assertEquals("@wanglaoshi", edit.getHint().toString());
		a.findViewById(R.id.btn_feed_comment).performClick(); // an @ alone may be sent
		waitFor(() -> a.mArray.size() == n + 1);
		// The @-reply leaves a type 5 notice for user 1.
		assertTrue(server.store().notices(1).stream().anyMatch(x -> x.num("type") == 5));
		edit.setText("再补充一句"); // an ordinary comment after it @s no one
		a.findViewById(R.id.btn_feed_comment).performClick();
		waitFor(() -> a.mArray.size() == n + 2);
		assertEquals(0, server.store().rows("paper_reply", x -> x.str("content").equals("再补充一句")).get(0).num("at"));
		// After two new comments the n + 2 comments fill positions 2 to n + 3, so n + 3 is again
		// the oldest; with n = 2 that is position 5.
		int row = n + 3;

		// A long press opens the dialog with the copy button.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_copycomment).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("可以考虑工业机器人路径规划方向。", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("评论已复制至剪贴板", ShadowToast.getTextOfLatestToast());

		Row paper = server.store().get("paper", 1);
		header(a).findViewById(R.id.layout_feed_item_favor).performClick();
		// The like is sent in the background; the header count goes from 1 to 2.
		waitFor(() -> "2".equals(text(header(a), R.id.feed_item_favorcount)));
		header(a).findViewById(R.id.layout_feed_item_favor).performClick(); // liked already: nothing sent
		// Gives a second request, if one were sent, time to reach the server before checking the
		// count stayed at 2.
		Thread.sleep(300);
		assertEquals(2, paper.num("favor"));

		// Share is tapped only once the first picture has been loaded into its view.
		waitFor(() -> ((ImageView) header(a).findViewById(R.id.feed_item_pic1)).getDrawable() instanceof BitmapDrawable);
		a.findViewById(R.id.titleshare).performClick(); // with its loaded picture
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		header(a).findViewById(R.id.feed_item_name).performClick();
		Intent his = shadowOf(a).getNextStartedActivity();
		assertEquals(HisHomePageActivity.class.getName(), his.getComponent().getClassName());
		// The author's user id is passed to the profile screen.
		assertEquals("3", his.getStringExtra("userId"));
		header(a).findViewById(R.id.feed_item_pic1).performClick();
		Intent pics = shadowOf(a).getNextStartedActivity();
		assertEquals(Arrays.asList(server.imgUrl("post_1a.jpg")), pics.getStringArrayListExtra("imgUrls"));
	}

	@Test
	public void pagesCommentsAndReloadsOnPull() {
		login(0);
		for (int i = 0; i < 17; i++)
			server.store().insert("paper_reply", Row.of("paper_id", 4, "user_id", 1, "content", "第" + i + "条", "at", 0,
					"created_on", String.format("2016-06-01 10:%02d:00", i)));
		android.app.ActivityThread.currentActivityThread().getInstrumentation().setInTouchMode(true); // pulls need it
		FeedDetailActivity a = open("4");
		XListView list = (XListView) a.findViewById(R.id.listview_feed_comments);
		ScreenHelp.loadUntil(list, a.mArray, 17);
		// Newest first, so the oldest of 17 sits at index 16.
		assertEquals("第0条", a.mArray.get(16).get("content"));
		server.store().insert("paper_reply", Row.of("paper_id", 4, "user_id", 1, "content", "新的", "at", 0, "created_on", "2016-07-01 10:00:00"));
		ScreenHelp.pull(list);
		// The pull reloads only the first page: 15 comments with the newest on top.
		waitFor(() -> a.mArray.size() == 15 && "新的".equals(a.mArray.get(0).get("content")));
		list.setSelection(list.getCount() - 1); // scrolling to the end loads the rest
		// 17 earlier comments plus the new one.
		waitFor(() -> a.mArray.size() == 18);
	}

	@Test
	public void sharesButRefusesLoggedOutEmptyLongAndMutedComments() {
		login(0);
		FeedDetailActivity a = open("3");
		waitFor(() -> !text(header(a), R.id.feed_item_name).isEmpty());
		// Sharing works without a login.
		a.findViewById(R.id.titleshare).performClick(); // a post without pictures shares its text
		assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
		a.findViewById(R.id.btn_feed_comment).performClick();
		assertEquals(LoginNewActivity.class.getName(), ScreenHelp.started(a));
		header(a).findViewById(R.id.layout_feed_item_favor).performClick();
		assertEquals(LoginNewActivity.class.getName(), ScreenHelp.started(a));

		login(4); // muted
		FeedDetailActivity b = open("3");
		waitFor(() -> !text(header(b), R.id.feed_item_name).isEmpty());
		b.findViewById(R.id.btn_feed_comment).performClick();
		// An empty comment is refused before anything is sent.
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		EditText edit = (EditText) b.findViewById(R.id.edit_feed_comment);
		// 500 characters are refused; the limit is under 500.
		char[] longText = new char[500];
		Arrays.fill(longText, '字');
		edit.setText(new String(longText));
		b.findViewById(R.id.btn_feed_comment).performClick();
		assertEquals("发送字数要少于500字", ShadowToast.getTextOfLatestToast());
		edit.setText("我要发言");
		b.findViewById(R.id.btn_feed_comment).performClick();
		// The server refuses the muted user, and the typed text stays in the field.
		waitFor(() -> "您已被禁言，暂时不能发言".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("我要发言", edit.getText().toString());
		// No comment reached post 3.
		assertTrue(server.store().where("paper_reply", "paper_id", 3).isEmpty());
	}

	@Test
	public void aDeletedPostSaysSoAndCloses() {
		login(0);
		// No post has id 999, so the screen shows a dialog and finishes when it is confirmed.
		FeedDetailActivity a = open("999");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("该帖子已删除", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
	}
}
