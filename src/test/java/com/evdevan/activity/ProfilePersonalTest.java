/*
 * Drives PersonalActivity under Robolectric against a StandInServer started once for the class,
 * checking each editable profile row both on screen and in the server's record of user 3. Before
 * each test, open sets the device clock, logs in to chat, writes the user into the shared prefs,
 * builds the activity from the extras the mine tab passes, and waits for the profile to load. The
 * dialog, date and avatar helpers click a row, act on the newest dialog or started intent, and go
 * through confirm, which idles the main looper so the dialog's listener has run before anything is
 * asserted.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.AccountLoginTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevan.server.StandInServer;

import cn.jpush.im.android.api.JMessageClient;

import java.util.Calendar;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** PersonalActivity as the mine tab opens it, for seed user 3 (zhangsan), logged in to chat. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePersonalTest {
	/**
	 * Started once for the whole class, so the store it holds is shared by every test in this
	 * class.
	 */
	private static StandInServer server;
	/**
	 * Rebuilt by open before each test.
	 */
	private PersonalActivity a;

	@BeforeClass
	public static void startServer() { server = StandInServer.start(); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	/** The device clock at the wall clock's time (Robolectric starts it in 1970; ages use it). */
	static void clockNow() { SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); }

	@Before
	public void open() {
		// Must run before the activity is built, or ages shown on screen would be computed from a
		// 1970 clock and the age assertions would fail.
		clockNow();
		JMessageClient.login("13800000003", "YOUR_CHAT_PASSWORD", null); // the seed user's chat account
		// Committed before buildActivity so the activity already sees user 3 when it starts;
		// ownertype 2 is checked again after the identity change.
		prefs().edit().putInt("id", 3).putInt("ownertype", 2).putString("username", "zhangsan").commit();
		// ownertype travels here as display text, not a number; the empty weixin extra is what
		// makes the WeChat row show its not-filled placeholder.
		Intent i = new Intent().putExtra("grade", "2014").putExtra("weixin", "").putExtra("alipay", "13800000003")
				.putExtra("description", "").putExtra("specialty_name", "机械工程").putExtra("shop", "")
				.putExtra("ownertype", "本科生").putExtra("username", "zhangsan");
		a = Robolectric.buildActivity(PersonalActivity.class, i).setup().get();
		// Sex is not among the extras, so only the server's profile response can fill that row;
		// waiting on it means every async field has arrived.
		waitFor(() -> !text(R.id.tv_profile_sex).isEmpty()); // the profile has arrived
	}

	private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	/**
	 * Reads user 3's field straight from the server store, so saves can be checked without the UI.
	 */
	private String user(String key) { return server.store().user(3).str(key); }

	/**
	 * Relies on the row click showing its AlertDialog synchronously, so getLatestAlertDialog
	 * returns that dialog and not an older one.
	 */
	private void dialog(int row, Consumer<AlertDialog> fill) {
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		fill.accept(d);
		confirm(d);
	}

	/** The dialog hands the click on to its listener through the main looper. */
	static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * DatePickerDialog months are 0-based, so 4 is May; only the year is checked by the callers.
	 */
	private void date(int row, int year) {
		a.findViewById(row).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, 4, 7);
		confirm(d);
	}

	@Test
	public void nicknameIsCheckedThenSaved() {
		// An empty nickname is refused with a toast and nothing is saved.
		dialog(R.id.layout_username, d -> ((EditText) d.findViewById(R.id.etname)).setText(""));
		assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
		// Ten plus three characters: 13, one over the 12-character limit the toast states.
		dialog(R.id.layout_username, d -> ((EditText) d.findViewById(R.id.etname)).setText("一二三四五六七八九十一二三"));
		assertEquals("昵称长度不得超过12个字符", ShadowToast.getTextOfLatestToast());
		dialog(R.id.layout_username, d -> ((EditText) d.findViewById(R.id.etname)).setText("小张"));
		assertEquals("小张", text(R.id.tv_username));
		// Both the server row and the chat nickname are updated asynchronously, hence the wait
		// after the label already changed.
		waitFor(() -> "小张".equals(user("username")) && "小张".equals(JMessageClient.getMyInfo().getNickname()));
	}

	@Test
	public void showsTheProfileThenSavesSexAgeIdentitySchoolAndGrade() {
		// The age label is the device year minus the seeded birth year 1996, which is why open
		// sets the clock.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1996), text(R.id.tv_profile_age));
		assertEquals("本科生", text(R.id.tv_profile_job));
		assertEquals("未填写", text(R.id.tv_profile_wechat));
		dialog(R.id.layout_profile_sex, d -> d.findViewById(R.id.radio_female).performClick());
		assertEquals("女", text(R.id.tv_profile_sex));
		date(R.id.layout_profile_age, 1990);
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990), text(R.id.tv_profile_age));
		dialog(R.id.layout_profile_job, d -> d.findViewById(R.id.radio_doctor).performClick());
		assertEquals("博士生", text(R.id.tv_profile_job));
		// Choosing the doctor identity leaves the local ownertype at 2 while the server receives
		// 4, as the wait below checks.
		assertEquals(2, prefs().getInt("ownertype", 0));
		dialog(R.id.layout_profile_school, d -> ((EditText) d.findViewById(R.id.etschool)).setText("中山大学"));
		assertEquals("中山大学", text(R.id.tv_profile_school));
		date(R.id.layout_profile_grade, 2015);
		assertEquals("2015", text(R.id.tv_profile_grade));
		// Checked in one wait because each save is a separate async request; female is stored as
		// "1".
		waitFor(() -> "1".equals(user("sex")) && "1990".equals(user("birday")) && "4".equals(user("ownertype"))
				&& "中山大学".equals(user("school")) && "2015".equals(user("grade")));
	}

	@Test
	public void sexAndIdentityOpenWithoutAProfile() {
		// With id 99 the server refuses the profile, so the second activity is used before any
		// profile data exists; its sex and identity dialogs must still open.
		prefs().edit().putInt("id", 99).commit(); // no such user: the profile is refused
		PersonalActivity early = Robolectric.buildActivity(PersonalActivity.class, a.getIntent()).setup().get();
		early.findViewById(R.id.layout_profile_sex).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		early.findViewById(R.id.layout_profile_job).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Opens the upload dialog, taps the gallery or camera button, and returns the
	 * started-for-result intent after checking its action.
	 */
	private IntentForResult avatar(int button, String action) {
		a.findViewById(R.id.layout_personal_head_upload).performClick();
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return started(action);
	}

	/**
	 * Fails on a null dereference if nothing was started for a result.
	 */
	private IntentForResult started(String action) {
		IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, next.intent.getAction());
		return next;
	}

	@Test
	public void avatarFromGalleryOrCameraIsCroppedUploadedAndSet() {
		// Granted up front so the camera and storage paths start their intents without a
		// permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String crop = "com.android.camera.action.CROP";
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The gallery result carries the picked URI; the crop screen must be started on that same
		// URI.
		shadowOf(a).receiveResult(avatar(R.id.register_photo_bt, Intent.ACTION_PICK).intent, Activity.RESULT_OK,
				new Intent().setData(picked));
		assertEquals(picked, started(crop).intent.getData());

		// The camera result carries no data; the crop is started next and its result, a bitmap
		// under "data", is the one that gets uploaded.
		shadowOf(a).receiveResult(avatar(R.id.register_camera_bt, MediaStore.ACTION_IMAGE_CAPTURE).intent,
				Activity.RESULT_OK, null);
		Bitmap photo = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(started(crop).intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		waitFor(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		String name = user("headpic");
		// The uploaded name is what the server stores as headpic and also a key in its files map.
		assertTrue(name.startsWith("superpaperUIMG_") && server.store().files.containsKey(name));
		assertTrue(prefs().getString("headpic", "").matches("file://.*" + name));
	}

	@Test
	public void rowsOpenTheirEditorsAndShowWhatTheyReturn() {
		// The alipay case returns an empty string and shows the placeholder; the introduction case
		// returns 11 characters and shows the first 10 followed by "...".
		Object[][] rows = { // row, screen, result key, returned, shown in, shown
				{R.id.layout_profile_wechat, WechatChangeActivity.class, "result", "zs_wx", R.id.tv_profile_wechat, "zs_wx"},
				{R.id.layout_profile_alipay, AlipayActivity.class, "result", "", R.id.tv_profile_alipay, "未填写"},
				{R.id.layout_profile_myshop, MyShopActivity.class, "result", "http://s.cn", R.id.tv_profile_myshop, "http://s.cn"},
				{R.id.layout_profile_personal_introduction, ProduceActivity.class, "result", "机械工程专业在读本科生",
						R.id.tv_profile_personal_introduction, "机械工程专业在读本科..."},
				{R.id.layout_personal_mobile, BingTelephoneNumberActivity.class, "result", "139", R.id.tv_personal_mobile, "139"},
				{R.id.layout_profile_major, SelectMajorActivity.class, "selectSpecialtyName", "金融学", R.id.tv_profile_major, "金融学"}};
		for (Object[] row : rows) {
			a.findViewById((Integer) row[0]).performClick();
			IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
			// Appending the "id" extra to the class name checks both the screen and that it was
			// passed user id 3 in one assertion.
			assertEquals(((Class<?>) row[1]).getName() + "3", opened.intent.getComponent().getClassName() + opened.intent.getStringExtra("id"));
			// Major returns under a different key, selectSpecialtyName, which is why the key is a
			// column of the table.
			shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra((String) row[2], (String) row[3]));
			assertEquals(row[5], text((Integer) row[4]));
		}
	}
}
