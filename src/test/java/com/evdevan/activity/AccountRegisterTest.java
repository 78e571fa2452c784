/*
 * Exercises RegisterActivity, ResetpwdActivity and LoginpwdUpdateActivity against one
 * StandInServer shared by the class, reusing AccountLoginTest's helpers. Each form's local checks
 * are walked in the order the screen applies them, each corrected field bringing the next message.
 * Then come the server's refusals, and then a success checked in the server rows and, for register
 * and reset, by logging in again.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.AccountLoginTest.prefs;
import static com.evdevan.activity.AccountLoginTest.started;
import static com.evdevan.activity.AccountLoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.zxing.codescan.activity.MipcaActivityCapture;

import cn.jpush.im.android.api.JMessageClient;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Register, reset and change the password: SMS codes and the checks before each request. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegisterTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() { server = StandInServer.start(); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	/** Asks for a code with the screen's button; returns it once the screen holds it. */
	static String code(Activity a, int mobileId, String mobile, int buttonId) {
		type(a, mobileId, mobile);
		a.findViewById(buttonId).performClick();
		// Polls the screen's private field "code", read by reflection, so renaming that field
		// breaks this helper; the value returned is the code the screen holds for this mobile.
		waitFor(() -> !"".equals(ReflectionHelpers.getField(a, "code")));
		return ReflectionHelpers.getField(a, "code");
	}

	/**
	 * Asserts right after the click, so it suits only checks made before any request; server
	 * answers go through waitFor instead.
	 */
	static void click(Activity a, int id, String toast) {
		a.findViewById(id).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerWithAScannedInviteCode() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String code = code(a, R.id.register_tel, "13900000001", R.id.btn_register_code);
		// The scan button starts MipcaActivityCapture for a result. receiveResult hands "INV002"
		// back to the screen as if it had been scanned, which fills the invite field.
		a.findViewById(R.id.btn_spreading_code).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "INV002"));
		assertEquals("INV002", ((EditText) a.findViewById(R.id.register_spreading_code)).getText().toString());
		type(a, R.id.register_code, code);
		type(a, R.id.register_psw, "abc123");
		type(a, R.id.register_psw_confirm, "abc123");
		a.findViewById(R.id.register_submit).performClick();
		waitFor(a::isFinishing);
		assertEquals(SelectIdentityActivity.class.getName(), started(a));
		Row u = server.store().user("13900000001");
		assertEquals("abc123", u.str("password"));
		// inviter 2 links the new user to the owner of invite code INV002, and the stored password
		// is the typed one.
		assertEquals(2, u.num("inviter"));
		assertEquals(u.id(), prefs().getInt("id", 0));
		assertEquals("13900000001", JMessageClient.getMyInfo().getUserName());
		assertFalse(prefs().contains("password"));

		LoginNewActivity login = Robolectric.buildActivity(LoginNewActivity.class).setup().get(); // and logs in again
		type(login, R.id.login_name, "13900000001");
		type(login, R.id.login_password, "abc123");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
	}

	@Test
	public void registerChecksInOrderAndServerRefusals() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(a, R.id.register_submit, "请输入手机号码");
		type(a, R.id.register_tel, "12345");
		click(a, R.id.register_submit, "您输入的手机号码不正确，请重新输入");
		String code = code(a, R.id.register_tel, "13800000001", R.id.btn_register_code);
		Button send = (Button) a.findViewById(R.id.btn_register_code);
		assertTrue(send.getText().toString().startsWith("重新发送("));
		// Once a code is sent, the button counts down in its label. idleFor moves the paused main
		// looper's clock 61 seconds, running each posted tick, until the plain label returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("重新发送", send.getText().toString());
		click(a, R.id.register_submit, "请输入验证码");
		type(a, R.id.register_code, code + "9");
		click(a, R.id.register_submit, "验证码有误");
		type(a, R.id.register_code, code);
		type(a, R.id.register_psw, "12345");
		click(a, R.id.register_submit, "密码为6~16位字母和数字，请确认密码位数");
		type(a, R.id.register_psw, "123456");
		type(a, R.id.register_psw_confirm, "654321");
		click(a, R.id.register_submit, "密码输入不一致，请重新输入");
		type(a, R.id.register_psw_confirm, "123456");
		// The agreement box starts ticked: this click unticks it for the refusal, and the next one
		// ticks it again.
		a.findViewById(R.id.register_checkBox_agree).performClick();
		click(a, R.id.register_submit, "请同意《服务条款》");
		a.findViewById(R.id.register_checkBox_agree).performClick();
		a.findViewById(R.id.register_submit).performClick();
		// Local checks pass now, so the server refuses 13800000001 as already registered.
		waitFor(() -> "该手机号码已注册".equals(ShadowToast.getTextOfLatestToast()));
		type(a, R.id.register_tel, "13900000002");
		click(a, R.id.register_submit, "验证码有误"); // the code was sent to another number
		// A fresh code for the new number, then an unknown invite code, which only the server can
		// refuse.
		type(a, R.id.register_code, code(a, R.id.register_tel, "13900000002", R.id.btn_register_code));
		type(a, R.id.register_spreading_code, "NOSUCH");
		a.findViewById(R.id.register_submit).performClick();
		waitFor(() -> "邀请码有误，请确认".equals(ShadowToast.getTextOfLatestToast()));
		a.findViewById(R.id.tv_register_agreement).performClick();
		assertEquals(AgreementActivity.class.getName(), started(a));
		// The agreement link starts AgreementActivity but, unlike a finished registration, leaves
		// this screen open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void resetPasswordThenTheNewOneLogsIn() {
		ResetpwdActivity a = Robolectric.buildActivity(ResetpwdActivity.class).setup().get();
		// 13800000004 is user zhaoliu: the new password later logs that name in as id 4.
		String code = code(a, R.id.resetpwd_mobile, "13800000004", R.id.btn_resetpwd_code);
		type(a, R.id.resetpwd_code, code);
		type(a, R.id.resetpwd_psw, "newpass1");
		type(a, R.id.resetpwd_mobile, "13800000003");
		// The confirm field is still empty here, so the code-for-this-number check runs before the
		// password match.
		click(a, R.id.btn_resetpwd, "验证码有误"); // the code was sent to another number
		type(a, R.id.resetpwd_mobile, "13800000004");
		type(a, R.id.resetpwd_psw_confirm, "newpass2");
		click(a, R.id.btn_resetpwd, "密码输入不一致，请重新输入");
		type(a, R.id.resetpwd_psw_confirm, "newpass1");
		a.findViewById(R.id.btn_resetpwd).performClick();
		waitFor(a::isFinishing);
		assertEquals("登录密码修改成功", ShadowToast.getTextOfLatestToast());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_name, "zhaoliu");
		type(login, R.id.login_password, "newpass1");
		login.findViewById(R.id.btn_login_username).performClick();
		waitFor(login::isFinishing);
		assertEquals(4, prefs().getInt("id", 0));
	}

	@Test
	public void changePasswordChecksAndAnswers() {
		// User 1, whose old password is 123456, as the later success shows.
		prefs().edit().putInt("id", 1).commit();
		LoginpwdUpdateActivity a = Robolectric.buildActivity(LoginpwdUpdateActivity.class).setup().get();
		click(a, R.id.btn_loginpwd_submit, "请输入原密码");
		type(a, R.id.loginpwd_old, "bad");
		click(a, R.id.btn_loginpwd_submit, "请输入新密码");
		type(a, R.id.loginpwd_new, "bad");
		click(a, R.id.btn_loginpwd_submit, "新密码输入不一致，请重新输入");
		type(a, R.id.loginpwd_new_confirm, "bad");
		// The checks run in this order: old empty, new empty, new and confirm differing, then new
		// equal to old.
		click(a, R.id.btn_loginpwd_submit, "新旧密码相同，请重新输入新密码");
		type(a, R.id.loginpwd_new, "secret9");
		type(a, R.id.loginpwd_new_confirm, "secret9");
		a.findViewById(R.id.btn_loginpwd_submit).performClick();
		// A wrong old password is refused by the server, so this toast needs waitFor.
		waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		type(a, R.id.loginpwd_old, "123456");
		a.findViewById(R.id.btn_loginpwd_submit).performClick();
		waitFor(a::isFinishing);
		assertEquals("登录密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("secret9", server.store().user(1).str("password"));

		// Id 999 matches no server user; the local checks pass, so the failure toast comes from
		// the server.
		prefs().edit().putInt("id", 999).commit();
		LoginpwdUpdateActivity b = Robolectric.buildActivity(LoginpwdUpdateActivity.class).setup().get();
		type(b, R.id.loginpwd_old, "x1");
		type(b, R.id.loginpwd_new, "x2");
		type(b, R.id.loginpwd_new_confirm, "x2");
		b.findViewById(R.id.btn_loginpwd_submit).performClick();
		waitFor(() -> "登录密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
