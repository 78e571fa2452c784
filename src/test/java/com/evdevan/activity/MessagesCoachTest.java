/*
 * Tests the coaching offer screen (CoachSendActivity) and the appeal screen (AppealbackActivity)
 * against a shared StandInServer. The offer test walks through each refusal on submit, the prompt
 * shown while no shop is saved, and finally a stored tutor row together with the result intent
 * returned to the chat. The appeal test adds pictures from the camera and the gallery by writing
 * real JPEG files, checks the cap of six pictures, opening one in the viewer and deleting, then
 * submits and reads the stored appeal.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.ScreenHelp.login;
import static com.evdevan.activity.ScreenHelp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.UserSessionUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Coaching: the offer (CoachSendActivity), the appeal (AppealbackActivity). */
@RunWith(RobolectricTestRunner.class)
public class MessagesCoachTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String toast() {
		// String.valueOf turns a missing toast into "null", so an assert fails on a mismatch
		// instead of a null value.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void coachOfferIsCheckedAndSentWithAShop() {
		login(1);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CoachSendActivity.class)
				.putExtra("currentId", "13800000001").putExtra("targetId", "13800000003");
		ActivityController<CoachSendActivity> c = Robolectric.buildActivity(CoachSendActivity.class, in).setup();
		CoachSendActivity a = c.get();
		View send = a.findViewById(R.id.coach_send_commit_bt);
		// The tutor row count is taken first; an unchanged count later shows that the refusals and
		// the shop prompt sent nothing.
		int tutors = server.store().table("tutor").size();
		send.performClick();
		assertEquals("请输入辅导类型", toast());
		type(a, R.id.coach_send_subjectET, "论文修改");
		send.performClick();
		assertEquals("请输入辅导天数", toast());
		// The days field starts empty: reduce, three increases and a reduce give "2", which shows
		// the first reduce did not go below zero (0, 0, 3, 2).
		a.findViewById(R.id.coach_send_days_reduceIB).performClick();
		for (int i = 0; i < 3; i++) a.findViewById(R.id.coach_send_days_increaseIB).performClick();
		a.findViewById(R.id.coach_send_days_reduceIB).performClick();
		assertEquals("2", ((EditText) a.findViewById(R.id.coach_send_daysET)).getText().toString());
		send.performClick();
		assertEquals("请输入辅导金币数量", toast());
		// A lone "." contains no digits and is refused just like an empty amount.
		type(a, R.id.coach_send_totalAmountET, ".");
		send.performClick();
		assertEquals("请输入辅导金币数量", toast());
		type(a, R.id.coach_send_totalAmountET, "10");
		send.performClick();
		// With no shop URL saved, submit shows a dialog; its positive button opens
		// PersonalActivity and creates no tutor row.
		AlertDialog bind = ShadowAlertDialog.getLatestAlertDialog();
		bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PersonalActivity.class.getName(), started(a));
		assertEquals(tutors, server.store().table("tutor").size());

		UserSessionUtils.saveUserInfo(a, "OnlineStoreUrl", "http://weidian.com/?userid=100000001");
		// Pausing and resuming lets the screen pick up the shop URL saved above, so the next click
		// submits.
		c.pause().resume();
		send.performClick();
		waitFor(a::isFinishing);
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result intent carries the new tutor row's id; teacher 1 is the logged-in user and
		// student 3 comes from the target mobile.
		Row t = server.store().get("tutor", result.getIntExtra(CoachSendActivity.COACH_SEND_ID, -1));
		assertEquals("1 3 论文修改 2", t.str("teacher_user") + " " + t.str("tutor_user") + " " + t.str("title") + " " + t.str("duration"));
		// The coin is compared as a float, so "10" and "10.0" in the store both pass.
		assertEquals(10f, Float.parseFloat(t.str("coin")), 0f);
		assertEquals("论文修改", result.getStringExtra(CoachSendActivity.COACH_SEND_SUBJECT));
		assertEquals(2, result.getIntExtra(CoachSendActivity.COACH_SEND_DAYS, 0));
		assertEquals(10f, result.getFloatExtra(CoachSendActivity.COACH_SEND_COINS, 0), 0f);
	}

	/** Writes a small JPEG where a camera or gallery app would have left it. */
	private static File jpeg(String path) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		// The stream is closed by try-with-resources before the activity reads the file.
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static void fromGallery(AppealbackActivity a) throws Exception {
		a.findViewById(R.id.btn_appeal_picture).performClick();
		// The dialog's photo button opens the gallery picker, which the next assert checks as
		// ACTION_PICK.
		a.mDialogBt.registerPhoto.performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// nanoTime in the name keeps the five picked files distinct.
		File f = jpeg(a.getCacheDir() + "/gallery" + System.nanoTime() + ".jpg");
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	@Test
	public void appealTakesUpToSixPicturesAndIsSent() throws Exception {
		login(3);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), AppealbackActivity.class)
				.putExtra("tutor_id", "1").putExtra("teacher_user_id", "1");
		AppealbackActivity a = Robolectric.buildActivity(AppealbackActivity.class, in).setup().get();
		ViewGroup pics = (ViewGroup) a.findViewById(R.id.appeal_picture_flowlayout);
		View add = a.findViewById(R.id.btn_appeal_picture);
		// With invalid image data disallowed, a missing file decodes to no bitmap, so the failure
		// path is taken.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing picture decodes to nothing, as on a phone
		add.performClick();
		a.mDialogBt.registerCamera.performClick();
		// The camera reports success but no file exists at its output path, so only the add button
		// stays in the layout (one child).
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null); // no photo was left
		assertEquals("加载图片失败，请重试", toast());
		assertEquals(1, pics.getChildCount());
		add.performClick();
		a.mDialogBt.registerCamera.performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The JPEG is written at the path the camera intent asked for, so this result decodes.
		jpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		for (int i = 0; i < 5; i++) fromGallery(a);
		// One camera picture plus five from the gallery make six pictures and the add button,
		// which hides once the limit is reached.
		assertEquals(7, pics.getChildCount());
		assertEquals(View.GONE, add.getVisibility());
		((ViewGroup) pics.getChildAt(1)).getChildAt(0).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewPagerActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(6, view.getStringArrayListExtra("imgUrls").size());
		assertEquals(1, view.getIntExtra("picPos", -1));
		// Child 1 of each picture container is its delete control; four deletions leave two
		// pictures plus the add button, which shows again.
		for (int i = 0; i < 4; i++) ((ViewGroup) pics.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(3, pics.getChildCount());
		assertEquals(View.VISIBLE, add.getVisibility());

		a.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals("请输入反馈内容", toast());
		type(a, R.id.et_feedback_content, "老师没有按时辅导");
		a.findViewById(R.id.btn_feedback_submit).performClick();
		assertEquals("请输入您的联系方式", toast());
		assertFalse(a.isFinishing());
		type(a, R.id.et_feedback_contact, "13800000003");
		a.findViewById(R.id.btn_feedback_submit).performClick();
		waitFor(a::isFinishing);
		assertEquals("提交申诉成功！", toast());
		List<Row> appeals = server.store().rows("appeal", r -> r.str("content").equals("老师没有按时辅导"));
		assertEquals("1 13800000003 3", appeals.get(0).str("tutor_id") + " " + appeals.get(0).str("contact") + " "
				+ appeals.get(0).str("appeal_user_id"));
		// The two remaining pictures are stored as two comma-separated entries.
		assertEquals(2, appeals.get(0).str("pics").split(",").length);
	}
}
