/*
 * Checks the notification, about-us and coin-rules screens under Robolectric against a
 * StandInServer started once for the class. The notification test seeds user 1's prefs and a
 * user_config row, reads each switch through isOn and the server through config, and waits on both
 * because loading and saving run asynchronously. The coin-rules tests read the server's config map
 * directly.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.SettingsTest.opens;
import static com.evdevan.activity.SettingsTest.prefs;
import static com.evdevan.activity.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Notification settings, about us and the coin rules against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** user 1's setting of a notice type on the server (null when never set). */
	private static String config(int type) {
		for (Row r : server.store().where("user_config", "user_id", 1)) {
			if (r.num("type") == type) {
				return r.str("is_enable");
			}
		}
		return null;
	}

	/** The switch's state (SwitchButton has no getter). */
	private static boolean isOn(View sb) {
		try {
			Field f = sb.getClass().getDeclaredField("mOn");
			f.setAccessible(true);
			return f.getBoolean(sb);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void notificationSwitchesComeFromTheServerAndChangesAreKept() {
		prefs("userInfo").edit().putInt("id", 1).commit();
		// Locally off, and the server has no row for it: the switch still ends up on, so a missing
		// server row reads as enabled.
		prefs("settings").edit().putBoolean("comment_notification", false).commit();
		// Type 2 is the reply notice; this row is why the reply switch starts off.
		server.store().insert("user_config", Row.of("user_id", 1, "type", 2, "is_enable", "0"));
		NotificationSettingActivity a = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
		View system = a.findViewById(R.id.wiperSwitch_notification);
		View comment = a.findViewById(R.id.wiperSwitch_comment);
		View reply = a.findViewById(R.id.wiperSwitch_reply);
		waitFor(() -> isOn(comment) && !isOn(reply)); // the server's word over the local one
		assertTrue(isOn(system));

		// The tap turns reply back on, sending "1" to the server and writing reply_notification to
		// the local prefs.
		reply.performClick(); // back on: saved and sent
		waitFor(() -> "1".equals(config(2)));
		assertTrue(prefs("settings").getBoolean("reply_notification", false));
		// The system notice is type 1; turning it off stores "0" on the server and false locally.
		system.performClick();
		waitFor(() -> "0".equals(config(1)));
		assertFalse(prefs("settings").getBoolean("system_notification", true));

		// The local value is set back to true, yet the new screen shows the switch off because the
		// server's "0" is applied over it.
		prefs("settings").edit().putBoolean("system_notification", true).commit();
		NotificationSettingActivity again = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
		waitFor(() -> !isOn(again.findViewById(R.id.wiperSwitch_notification))); // the server kept it
	}

	@Test
	public void aboutUsShowsVersionAndOpensAgreementAndAbout() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), AboutUsActivity.class)
				.putExtra("service_aboutme", "关于文字");
		AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class, start).setup().get();
		assertEquals("版本号：1.0", text(a, R.id.tv_about_us_version));
		opens(a, R.id.layout_about_us_agreement, AgreementActivity.class);
		Intent about = opens(a, R.id.layout_about_us_about, AboutActivity.class);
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
		// remove returns the old value so the finally block can restore it even when an assertion
		// fails, keeping the shared store intact for the next test.
		String rules = server.store().config.remove("coin_description");
		try {
			CoinRulesActivity a = Robolectric.buildActivity(CoinRulesActivity.class).setup().get();
			waitFor(() -> "获取协议失败".equals(ShadowToast.getTextOfLatestToast()));
			// On failure the content is left empty; only the toast reports it.
			assertEquals("", text(a, R.id.coin_rules_content));
		} finally {
			server.store().config.put("coin_description", rules);
		}
	}
}
