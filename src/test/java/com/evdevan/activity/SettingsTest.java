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
import com.mirirel.android.entity.Event;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, notification settings, about us and the coin rules against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static StandInServer server;
	private static Row me;

	/** Receives what the clear-chat dialog posts. */
	public static class ClearListener {
		String what;

		public void onEvent(Event.ClearAllEvent e) {
			what = e.getWhat();
		}
	}

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
		me = server.store().user(1);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshSdks() {
		JPushInterface.reset();
		JMessageClient.reset();
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static void login() {
		prefs("userInfo").edit().putInt("id", me.id()).putString("mobile", me.str("mobile")).commit();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertOpens(Class<?> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	private static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchesSaveAndNoticeStopsAndResumesPush() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		a.findViewById(R.id.wiperSwitch_sound).performClick();
		assertFalse(prefs("settings").getBoolean("sound", true));
		a.findViewById(R.id.wiperSwitch_notice).performClick();
		assertFalse(prefs("settings").getBoolean("notice", true));
		assertTrue(JPushInterface.isPushStopped(a));
		a.findViewById(R.id.wiperSwitch_notice).performClick();
		assertTrue(prefs("settings").getBoolean("notice", false));
		assertFalse(JPushInterface.isPushStopped(a));
	}

	@Test
	public void cacheSizeShownAndClearedToZero() throws Exception {
		File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
		try (FileOutputStream out = new FileOutputStream(junk)) {
			out.write(new byte[4096]);
		}
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertNotEquals("0KB", text(a, R.id.tv_cache));
		a.findViewById(R.id.layout_clear_cache).performClick();
		assertEquals("0KB", text(a, R.id.tv_cache));
		assertEquals("缓存已清理", ShadowToast.getTextOfLatestToast());
		assertFalse(junk.exists());
	}

	@Test
	public void clearChatAsksThenPostsClearAll() {
		ClearListener l = new ClearListener();
		EventBus.getDefault().register(l);
		try {
			SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
			a.findViewById(R.id.layout_clear_chat).performClick();
			assertNull(l.what);
			confirm();
			assertEquals("clear_all_single", l.what);
		} finally {
			EventBus.getDefault().unregister(l);
		}
	}

	@Test
	public void loggedInRowsOpenTheirScreensWithTheServiceTexts() {
		login();
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		waitFor(() -> server.store().config.get("service_tel").equals(text(a, R.id.tv_mine_servicetel)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_pwd).getVisibility());
		assertOpens(LoginpwdUpdateActivity.class, click(a, R.id.layout_setting_pwd));
		assertOpens(FeedbackActivity.class, click(a, R.id.layout_mine_feedback));
		Intent about = click(a, R.id.layout_mine_about);
		assertOpens(AboutUsActivity.class, about);
		assertEquals(server.store().config.get("service_aboutme"), about.getStringExtra("service_aboutme"));
	}

	@Test
	public void logoutAsksThenClearsUserPushAndChat() {
		login();
		JPushInterface.setAlias(RuntimeEnvironment.getApplication(), "u1", null);
		JMessageClient.register(me.str("mobile"), "pw", null);
		JMessageClient.login(me.str("mobile"), "pw", null);
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		waitFor(() -> JMessageClient.getMyInfo() != null);
		a.findViewById(R.id.btn_login_exit).performClick();
		confirm();
		assertEquals(0, prefs("userInfo").getInt("id", -1));
		assertNull(JPushInterface.getRecordedAlias());
		assertEquals(Collections.singleton("nothing"), JPushInterface.getRecordedTags());
		assertNull(JMessageClient.getMyInfo());
		assertOpens(LoginNewActivity.class, shadowOf(a).getNextStartedActivity());
		assertTrue(a.isFinishing());
	}

	@Test
	public void loggedOutHidesPasswordAndLogoutAndShowsServicePhone() {
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.layout_pwd).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_login_exit).getVisibility());
		waitFor(() -> server.store().config.get("service_tel").equals(text(a, R.id.tv_mine_servicetel)));
	}

	@Test
	public void notificationSwitchesComeFromTheServerAndChangesAreKept() {
		login();
		prefs("settings").edit().putBoolean("comment_notification", false).commit();
		server.store().insert("user_config", Row.of("user_id", me.id(), "type", 2, "is_enable", "0"));
		NotificationSettingActivity a = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
		View system = a.findViewById(R.id.wiperSwitch_notification);
		View comment = a.findViewById(R.id.wiperSwitch_comment);
		View reply = a.findViewById(R.id.wiperSwitch_reply);
		// the server's word wins over the local one: comment on, reply off
		waitFor(() -> isOn(comment) && !isOn(reply));
		assertTrue(isOn(system));

		// turning the reply switch back on is saved and sent
		reply.performClick();
		waitFor(() -> "1".equals(config(2)));
		assertTrue(prefs("settings").getBoolean("reply_notification", false));
		system.performClick();
		waitFor(() -> "0".equals(config(1)));
		assertFalse(prefs("settings").getBoolean("system_notification", true));

		// next time the server's list shows the change, whatever the local copy says
		prefs("settings").edit().putBoolean("system_notification", true).commit();
		NotificationSettingActivity again = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
		waitFor(() -> !isOn(again.findViewById(R.id.wiperSwitch_notification)));
	}

	private static String config(int type) {
		for (Row r : server.store().where("user_config", "user_id", me.id())) {
			if (r.num("type") == type) {
				return r.str("is_enable");
			}
		}
		return null;
	}

	/** The switch's state (SwitchButton has no getter). */
	private static boolean isOn(View sb) {
		try {
			java.lang.reflect.Field f = sb.getClass().getDeclaredField("mOn");
			f.setAccessible(true);
			return f.getBoolean(sb);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void aboutUsShowsVersionAndOpensAgreementAndAbout() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), AboutUsActivity.class)
				.putExtra("service_aboutme", "关于文字");
		AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class, start).setup().get();
		assertEquals("版本号：1.0", text(a, R.id.tv_about_us_version));
		assertOpens(AgreementActivity.class, click(a, R.id.layout_about_us_agreement));
		Intent about = click(a, R.id.layout_about_us_about);
		assertOpens(AboutActivity.class, about);
		assertEquals("关于文字", about.getStringExtra("service_aboutme"));
		assertEquals("关于我们", about.getStringExtra("titleStr"));
	}

	@Test
	public void coinRulesShowTheConfigText() {
		CoinRulesActivity a = Robolectric.buildActivity(CoinRulesActivity.class).setup().get();
		waitFor(() -> text(a, R.id.coin_rules_content).length() > 0);
		assertEquals(server.store().config.get("coin_description"), text(a, R.id.coin_rules_content));
	}

	@Test
	public void coinRulesMissingOnTheServerSaysSo() {
		String rules = server.store().config.remove("coin_description");
		try {
			CoinRulesActivity a = Robolectric.buildActivity(CoinRulesActivity.class).setup().get();
			waitFor(() -> "获取协议失败".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("", text(a, R.id.coin_rules_content));
		} finally {
			server.store().config.put("coin_description", rules);
		}
	}
}
