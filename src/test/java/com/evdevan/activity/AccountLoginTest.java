/*
 * Exercises LoginNewActivity and LoginActivity against one StandInServer shared by the class, and
 * reads back what the screens handed to JPushInterface and JMessageClient. The package-level
 * helpers prefs, type and started are also used by AccountIdentityTest and AccountRegisterTest.
 * Each login types, clicks and waits until the screen is finishing, because the reply is handled
 * off the main thread. It then checks the "userInfo" preferences, the push alias and tags, the
 * chat user, and that no "password" key was kept. Local field checks toast at once and are
 * asserted right after the click.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;

import com.evdevan.server.StandInServer;
import com.evdevan.utils.UserSessionUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginNewActivity and LoginActivity against the stand-in server and the chat/push/QQ stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() { server = StandInServer.start(); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	/**
	 * The same "userInfo" file the screens write, read directly from the Robolectric application.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/**
	 * setText fills the field without a keyboard; text watchers on the field still run.
	 */
	static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

	/**
	 * getNextStartedActivity removes the intent it returns, so two calls read two successive
	 * starts; with nothing started it returns null and this throws.
	 */
	static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

	@Test
	public void loginSavesTheUserSetsPushAndChatAndFinishes() {
		LoginNewActivity a = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
		type(a, R.id.login_name, "zhangsan");
		type(a, R.id.login_password, "123456");
		a.findViewById(R.id.btn_login).performClick();
		waitFor(a::isFinishing);
		// zhangsan is server user 3, a student: ownertype 2, and id 3 goes with push alias "u3"
		// and the tag "student".
		assertEquals(3, prefs().getInt("id", 0));
		assertEquals("13800000003", prefs().getString("mobile", ""));
		assertEquals(2, prefs().getInt("ownertype", 0));
		assertEquals("202", prefs().getString("specialtyId", ""));
		assertEquals("2", prefs().getString("subjectId", ""));
		assertEquals("u3", JPushInterface.getRecordedAlias());
		assertTrue(JPushInterface.getRecordedTags().contains("student"));
		assertEquals("13800000003", JMessageClient.getMyInfo().getUserName());
		assertFalse(prefs().contains("password"));

		// The teacher row's specialty is blanked for this login only and restored right after, so
		// later tests in the class see the row as before; ownertype 1 goes with the tag "teacher".
		server.store().user(1).put("specialty_id", ""); // a teacher who has not chosen a specialty yet
		LoginNewActivity b = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
		type(b, R.id.login_name, "wanglaoshi");
		type(b, R.id.login_password, "123456");
		b.findViewById(R.id.btn_login).performClick();
		waitFor(b::isFinishing);
		server.store().user(1).put("specialty_id", "201");
		assertEquals(1, prefs().getInt("ownertype", 0));
		assertTrue(JPushInterface.getRecordedTags().contains("teacher"));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordShowTheirMessages() {
		LoginNewActivity a = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
		a.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入用户名或手机号码", ShadowToast.getTextOfLatestToast());
		type(a, R.id.login_name, "zhangsan");
		a.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		type(a, R.id.login_password, "wrong");
		a.findViewById(R.id.btn_login).performClick();
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		assertEquals(0, prefs().getInt("id", 0));

		// With the server stopped the request fails, so the screen shows its network toast and
		// closes the progress dialog. finally starts a new server and reassigns the field, so
		// later tests and stopServer use it.
		server.stop(); // no answer: the progress dialog goes as well
		try {
			a.findViewById(R.id.btn_login).performClick();
			waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server = StandInServer.start();
		}
	}

	@Test
	public void toggleAndLinks() {
		LoginNewActivity a = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
		Button show = (Button) a.findViewById(R.id.btn_login_showpwd);
		EditText pwd = (EditText) a.findViewById(R.id.login_password);
		show.performClick();
		assertEquals("隐藏", show.getText().toString());
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		show.performClick();
		assertEquals("显示", show.getText().toString());
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		a.findViewById(R.id.tv_login_third_platform_wechatBT).performClick();
		assertEquals("暂不支持该平台登录", ShadowToast.getTextOfLatestToast());
		// Both links give the same toast, so clearing it first proves the second click made its
		// own.
		ShadowToast.reset();
		a.findViewById(R.id.tv_login_third_platform_alipayBT).performClick();
		assertEquals("暂不支持该平台登录", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.tv_login_forget).performClick();
		assertEquals(ResetpwdActivity.class.getName(), started(a));
		a.findViewById(R.id.tv_login_register).performClick();
		assertEquals(RegisterActivity.class.getName(), started(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void qqRegistersTheFirstTimeAndLogsInTheNext() {
		// The first QQ login finds no user for the openId. A user named from QQ is created, the
		// screen goes on to SelectIdentityActivity, and the chat user name is that openId.
		LoginNewActivity a = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
		a.findViewById(R.id.tv_login_third_platform_qqBT).performClick();
		// peek leaves the intent queued, so started reads that same intent next.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(SelectIdentityActivity.class.getName(), started(a));
		String openId = JMessageClient.getMyInfo().getUserName();
		waitFor(() -> server.store().user(openId) != null
				&& server.store().user(openId).str("realname").startsWith("QQ用户"));
		assertEquals(server.store().user(openId).id(), prefs().getInt("id", 0));
		assertTrue(JMessageClient.getMyInfo().getNickname().startsWith("QQ用户"));
		assertEquals(openId, UserSessionUtils.getThirdPlatformForUserId(a, UserSessionUtils.getThirdPlatformName(a)));
		// Row count before the later logins, which must add no user.
		int users = server.store().table("user").size();

		LoginNewActivity again = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
		again.findViewById(R.id.tv_login_third_platform_qqBT).performClick();
		waitFor(again::isFinishing);
		assertEquals(users, server.store().table("user").size());
		assertEquals(server.store().user(openId).id(), prefs().getInt("id", 0));

		String platform = UserSessionUtils.getThirdPlatformName(a);
		UserSessionUtils.saveThirdPlatformForAccessToken(a, "an older token", platform); // QQ has given a new one since
		// An older stored token and no saved id make this third login prove that it stores the
		// fresh token and takes the id from the server.
		prefs().edit().remove("id").commit();
		LoginNewActivity renewed = Robolectric.buildActivity(LoginNewActivity.class).setup().get();
		renewed.findViewById(R.id.tv_login_third_platform_qqBT).performClick();
		waitFor(renewed::isFinishing);
		assertFalse("an older token".equals(UserSessionUtils.getThirdPlatformForAccessToken(a, platform)));
		assertEquals(users, server.store().table("user").size());
		assertEquals(server.store().user(openId).id(), prefs().getInt("id", 0));
	}

	@Test
	public void loginActivityByPasswordAndBySmsCode() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(a, R.id.login_name, "13800000004");
		type(a, R.id.login_password, "123456");
		a.findViewById(R.id.btn_login_username).performClick();
		waitFor(a::isFinishing);
		assertEquals(4, prefs().getInt("id", 0));
		assertFalse(prefs().contains("password"));

		// Clearing every key means the id and headpic read after the SMS login can only come from
		// it.
		prefs().edit().clear().commit();
		LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The mobile tab shows its own login button, checked before typing.
		b.findViewById(R.id.tv_login_title_mobile).performClick();
		assertTrue(b.findViewById(R.id.btn_login_mobile).isShown());
		type(b, R.id.login_mobile, "13800000002");
		b.findViewById(R.id.login_code_ibtn).performClick();
		// The server keeps sent codes by mobile in smsCodes, which the test reads to type the
		// right code.
		waitFor(() -> server.store().smsCodes.containsKey("13800000002"));
		type(b, R.id.login_code, server.store().smsCodes.get("13800000002"));
		b.findViewById(R.id.btn_login_mobile).performClick();
		waitFor(b::isFinishing);
		assertEquals(2, prefs().getInt("id", 0));
		assertEquals("head_li.png", prefs().getString("headpic", ""));
	}

	@Test
	public void loginActivityLinks() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.tv_login_register).performClick();
		assertEquals(RegisterActivity.class.getName(), started(a));
		a.findViewById(R.id.tv_login_forget).performClick();
		assertEquals(ResetpwdActivity.class.getName(), started(a));
	}
}
