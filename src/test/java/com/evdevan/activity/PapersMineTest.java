/*
 * Tests paper screens against the class's server: a paper's details and its text export, the
 * user's paper list with paging, ticking and deleting, and the paper generator's title check,
 * share step and export. Export is checked end to end by accepting the confirm dialog, reading the
 * saved toast, then comparing and removing the written text file. The list test depends on its
 * steps' order, since each delete changes which rows sit at which positions and where the next
 * page starts. Each change of user is followed by pause and resume, as on coming back from the
 * login screen.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.ScreenHelp.login;
import static com.evdevan.activity.ScreenHelp.pull;
import static com.evdevan.activity.ScreenHelp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.SharePopupWindow;
import com.evdevan.view.XListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A paper's details and its export, the user's generated papers, and the paper generator. */
@RunWith(RobolectricTestRunner.class)
public class PapersMineTest {

	/**
	 * Toast text the export must show once the file is written.
	 */
	private static final String SAVED = "保存成功，请到存储卡中的conferplat/paper_download/目录下查看";
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the positive button of the newest alert dialog, then runs the main looper's queued
	 * work so what the button posted has happened before the caller checks.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Confirms the export and returns the file written, deleting it. */
	private static String exported(String name) throws Exception {
		confirm();
		assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
		// Named after the title passed in, with a .txt ending.
		File f = new File("/mnt/sdcard/evdevan/paper_download/" + name + ".txt");
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		f.delete();
		// Walks up from the file's folder while the path lies under /mnt/sdcard; File.delete fails
		// on a folder that still holds anything, so such folders stay.
		for (File dir = f.getParentFile(); dir.getPath().startsWith("/mnt/sdcard"); dir = dir.getParentFile()) {
			dir.delete(); // only the app's own empty folders go
		}
		return s;
	}

	@Test
	public void detailsShowThePaperAndExportItOnceLoggedIn() throws Exception {
		login(0);
		// flgPaper 0 opens the paper read-only: titleSetting, which deletes when the list opens a
		// paper with flgPaper 1, is hidden.
		Intent start = new Intent().putExtra("id", "5").putExtra("title", "人工智能在教育中的应用")
				.putExtra("createdate", "2016-04-01 10:00:00").putExtra("flgPaper", "0").putExtra("position", "0");
		ActivityController<PaperDetailsActivity> c = Robolectric.buildActivity(PaperDetailsActivity.class, start).setup();
		PaperDetailsActivity a = c.get();
		waitFor(() -> text(a, R.id.tv_paper_details_content).startsWith("人工智能技术正在改变教育方式。"));
		assertEquals("人工智能在教育中的应用", text(a, R.id.tv_paper_details_name));
		assertEquals("2016-04-01", text(a, R.id.tv_paper_details_date));
		assertEquals(View.GONE, a.findViewById(R.id.titleSetting).getVisibility());

		a.findViewById(R.id.btn_export_txt).performClick();
		// As user 0 export leads to LoginNewActivity; after logging in as user 3 and resuming, it
		// asks for confirmation and writes the body shown.
		assertEquals(LoginNewActivity.class.getName(), started(a));
		login(3);
		c.pause().resume(); // back from logging in
		a.findViewById(R.id.btn_export_txt).performClick();
		assertEquals(text(a, R.id.tv_paper_details_content), exported("人工智能在教育中的应用"));
	}

	@Test
	public void myPapersPageTickDeleteAndDeleteFromDetails() {
		login(4); // no papers: a pull asks again, and its reply takes the dialog away
		MypaperListActivity none = Robolectric.buildActivity(MypaperListActivity.class).setup().get();
		waitFor(() -> "没有数据".equals(ShadowToast.getTextOfLatestToast()));
		pull((XListView) none.findViewById(R.id.listview_mypaper));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		login(2);
		// Seventeen generated papers (type 3) for user 2 dated 1 to 17 January, and one for user 1
		// that must not appear; the first page holds 15, newest first.
		for (int i = 1; i <= 17; i++) {
			server.store().insert("paper", Row.of("type", 3, "user_id", 2, "title", "生成" + i, "description", "首句" + i,
					"content", "首句" + i + "。", "createddate", String.format("2015-01-%02d 10:00:00", i)));
		}
		server.store().insert("paper", Row.of("type", 3, "user_id", 1, "title", "别人的", "createddate", "2015-02-01 10:00:00"));
		MypaperListActivity a = Robolectric.buildActivity(MypaperListActivity.class).setup().get();
		XListView list = (XListView) a.findViewById(R.id.listview_mypaper);
		waitFor(() -> a.mArray.size() == 15);
		assertEquals("生成17", a.mArray.get(0).get("title"));
		assertEquals("2015-01-17", ScreenHelp.rowText(list, 0, R.id.tv_list_paper_createdate));

		a.findViewById(R.id.titleSetting).performClick();
		assertEquals("删除", text(a, R.id.titleDelete));
		int first = Integer.parseInt(a.mArray.get(0).get("id")), second = Integer.parseInt(a.mArray.get(1).get("id"));
		// Positions 1 and 2 come after the list header, so the first two rows are ticked.
		for (int pos = 1; pos <= 2; pos++) {
			((CheckBox) list.getAdapter().getView(pos, null, list).findViewById(R.id.mypaper_checkBox1)).setChecked(true);
		}
		a.findViewById(R.id.titleDelete).performClick();
		// Rows leave the list at once; the server deletes follow.
		assertEquals(13, a.mArray.size());
		waitFor(() -> server.store().get("paper", first) == null && server.store().get("paper", second) == null);
		PapersTest.scrollUntil(list, () -> a.mArray.size() == 15); // the next page starts after the rows left
		// With the two newest gone 15 papers remain, so the full page ends with the oldest.
		assertEquals("生成1", a.mArray.get(14).get("title"));

		// Id of the top row, which is then opened and deleted from its details screen, while the
		// second row at position 2 is ticked.
		String third = a.mArray.get(0).get("id");
		((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.mypaper_checkBox1)).setChecked(true);
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		// From this list the details open with flgPaper 1, making titleSetting a delete button.
		assertEquals("1", open.getStringExtra("flgPaper"));
		PaperDetailsActivity d = Robolectric.buildActivity(PaperDetailsActivity.class, open).setup().get();
		d.findViewById(R.id.titleSetting).performClick();
		confirm();
		waitFor(d::isFinishing);
		assertNull(server.store().get("paper", Integer.parseInt(third)));
		// Hands the details screen's result back to the list, which drops the deleted row: 14
		// rows, led by the next newest.
		shadowOf(a).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		assertEquals(14, a.mArray.size());
		assertEquals("生成14", a.mArray.get(0).get("title"));
		a.findViewById(R.id.titleDelete).performClick(); // the tick was on a row that has moved up: nothing goes
		assertEquals(14, a.mArray.size());
		pull(list); // the list loads again, and the dialog goes
		waitFor(() -> a.mArray.size() == 14 && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void generatorChecksTitleAndLoginShowsTextOnlyAfterShareThenExports() throws Exception {
		login(0);
		ActivityController<PaperGenetatorActivity> c = Robolectric.buildActivity(PaperGenetatorActivity.class).setup();
		PaperGenetatorActivity a = c.get();
		EditText title = (EditText) a.findViewById(R.id.et_paper_title);
		// An empty title is turned away with a toast; a title entered while user 0 is active leads
		// to login.
		a.findViewById(R.id.btn_paper_genetator).performClick();
		assertEquals("请输入论文题目", ShadowToast.getTextOfLatestToast());
		title.setText("学习");
		a.findViewById(R.id.btn_paper_genetator).performClick();
		assertEquals(LoginNewActivity.class.getName(), started(a));

		login(3);
		c.pause().resume();
		title.setText("量子纠缠");
		a.findViewById(R.id.btn_paper_genetator).performClick();
		waitFor(() -> "无内容生成,请您减少生成题目的字数或更换同义词哦!".equals(ShadowToast.getTextOfLatestToast()));

		title.setText("学习");
		a.findViewById(R.id.btn_paper_genetator).performClick();
		// The test reaches the popup the screen opened through the static getInstance() and waits
		// for it to show.
		SharePopupWindow popup = SharePopupWindow.getInstance();
		waitFor(popup::isShowing);
		assertEquals("", text(a, R.id.tv_paper_body)); // the share-to-see gate
		a.findViewById(R.id.btn_export_txt).performClick();
		assertEquals("没有可导出的论文", ShadowToast.getTextOfLatestToast());

		// Calling the popup's completion listener as if a QQ share had finished releases the body
		// and stores the paper.
		popup.getShareCompleteListener().onShareComplete(SharePopupWindow.ShareType.QQ);
		waitFor(() -> text(a, R.id.tv_paper_body).contains("学习"));
		// The paper is stored as type 3 under user 3 with the body shown as its content.
		Row mine = server.store().rows("paper", p -> p.num("type") == 3 && p.str("title").equals("学习")).get(0);
		assertEquals(3, mine.num("user_id"));
		assertEquals(text(a, R.id.tv_paper_body), mine.str("content"));
		// Here btn_chooseall brings up the export confirm dialog that exported() accepts.
		a.findViewById(R.id.btn_chooseall).performClick();
		assertTrue(exported("学习").contains("学习"));
	}
}
