/*
 * Exercises SettingActivity under Robolectric against a StandInServer started once for the class,
 * whose user 1 row is kept in me and used as the logged-in account. settings(true) writes that
 * user's id and mobile into userInfo before building the screen; settings(false) leaves userInfo
 * as it is. The screen then loads service texts from the server asynchronously, so those checks
 * wait. The static prefs, text and opens helpers are package-visible and SettingsPagesTest imports
 * them.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SettingActivity against the stand-in server and the JPush/JMessage stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static StandInServer server;
	/**
	 * Seeded user 1, read once; its id and mobile log the screen in and its mobile logs in to
	 * chat.
	 */
	private static Row me;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
		me = server.store().user(1);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view and checks the screen it starts. */
	static Intent opens(Activity a, int id, Class<?> screen) {
		a.findViewById(id).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static SettingActivity settings(boolean loggedIn) {
		if (loggedIn) {
			prefs("userInfo").edit().putInt("id", me.id()).putString("mobile", me.str("mobile")).commit();
		}
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Asserts the dialog is showing before pressing the positive button; idling the main looper
	 * lets the button's listener run.
	 */
	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchesSaveAndNoticeStopsAndResumesPush() {
		SettingActivity a = settings(false);
		a.findViewById(R.id.wiperSwitch_sound).performClick();
		// The sound setting defaults to on, so one tap stores false.
		assertFalse(prefs("settings").getBoolean("sound", true));
		a.findViewById(R.id.wiperSwitch_notice).performClick();
		assertFalse(prefs("settings").getBoolean("notice", true));
		// Turning notices off also stops push, and turning them back on resumes it.
		assertTrue(JPushInterface.isPushStopped(a));
		a.findViewById(R.id.wiperSwitch_notice).performClick();
		assertTrue(prefs("settings").getBoolean("notice", false));
		assertFalse(JPushInterface.isPushStopped(a));
	}

	@Test
	public void cacheSizeShownAndClearedToZero() throws Exception {
		// 4096 bytes in the cache directory make the shown size nonzero before clearing.
		File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
		try (FileOutputStream out = new FileOutputStream(junk)) {
			out.write(new byte[4096]);
		}
		SettingActivity a = settings(false);
		assertNotEquals("0KB", text(a, R.id.tv_cache));
		a.findViewById(R.id.layout_clear_cache).performClick();
		assertEquals("0KB", text(a, R.id.tv_cache));
		assertEquals("缓存已清理", ShadowToast.getTextOfLatestToast());
		assertFalse(junk.exists());
	}

	@Test
	public void loggedInRowsOpenTheirScreensWithTheServiceTexts() {
		SettingActivity a = settings(true);
		// The service phone arrives from the server's config after the screen opens.
		waitFor(() -> server.store().config.get("service_tel").equals(text(a, R.id.tv_mine_servicetel)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_pwd).getVisibility());
		opens(a, R.id.layout_setting_pwd, LoginpwdUpdateActivity.class);
		opens(a, R.id.layout_mine_feedback, FeedbackActivity.class);
		Intent about = opens(a, R.id.layout_mine_about, AboutUsActivity.class);
		assertEquals(server.store().config.get("service_aboutme"), about.getStringExtra("service_aboutme"));
	}

	@Test
	public void logoutAsksThenClearsUserPushAndChat() {
		// An alias and a chat login are set first so logout has something to clear.
		JPushInterface.setAlias(RuntimeEnvironment.getApplication(), "u1", null);
		JMessageClient.login(me.str("mobile"), "YOUR_CHAT_PASSWORD", null);
		SettingActivity a = settings(true);
		waitFor(() -> JMessageClient.getMyInfo() != null);
		a.findViewById(R.id.btn_login_exit).performClick();
		// The button only asks; nothing is cleared until the dialog is confirmed.
		assertEquals(me.id(), prefs("userInfo").getInt("id", 0));
		confirm();
		// The default -1 shows the id is written as 0, not removed.
		assertEquals(0, prefs("userInfo").getInt("id", -1));
		assertNull(JPushInterface.getRecordedAlias());
		// Tags end up as the single tag "nothing", and the alias is cleared.
		assertEquals(Collections.singleton("nothing"), JPushInterface.getRecordedTags());
		assertNull(JMessageClient.getMyInfo());
		assertEquals(LoginNewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void loggedOutHidesPasswordAndLogoutAndShowsServicePhone() {
		SettingActivity a = settings(false);
		// Without a logged-in id the password row and logout button are hidden, while the service
		// phone still loads.
		assertEquals(View.GONE, a.findViewById(R.id.layout_pwd).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_login_exit).getVisibility());
		waitFor(() -> server.store().config.get("service_tel").equals(text(a, R.id.tv_mine_servicetel)));
	}
}
