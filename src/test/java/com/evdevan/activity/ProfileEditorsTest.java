/*
 * Drives the profile editors against the server and checks each saved value in the user row of the
 * server's store, in the "result" extra of the result intent and, for some fields, in preferences.
 * Typing, tapping, fetching codes and confirming dialogs go through helpers shared with the
 * account and personal-page tests. Users 1, 2 and 4 exist on the server; id 99 does not, and every
 * save for it is refused, so those screens must stay open.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.AccountLoginTest.prefs;
import static com.evdevan.activity.AccountLoginTest.type;
import static com.evdevan.activity.AccountRegisterTest.click;
import static com.evdevan.activity.AccountRegisterTest.code;
import static com.evdevan.activity.ProfilePersonalTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evdevan.server.StandInServer;

import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The editors PersonalActivity opens (one field, Alipay binding, mobile binding) and ProfileActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditorsTest {
	private static StandInServer server;

	@BeforeClass
	public static void startServer() { server = StandInServer.start(); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	private static String returned(Activity a) {
		// The result is read only after checking RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		return shadowOf(a).getResultIntent().getStringExtra("result");
	}

	@Test
	public void eachEditorSavesItsFieldAndReturnsIt() {
		Object[][] editors = { // screen, extra for the old value, field, user column, typed, sent and returned
				{WechatChangeActivity.class, "weixinStr", R.id.et_wechat_input, "weixin", "wang_wx2", "wang_wx2"},
				{AlipayActivity.class, "alipayStr", R.id.et_alipay_input, "alipay", "w@pay.cn", "w@pay.cn"},
				{MyShopActivity.class, "shop", R.id.et_paper_input, "shop", "weidian.com/?userid=9", "http://weidian.com/?userid=9"},
				{ProduceActivity.class, "description", R.id.et_paper_input, "description", "论文指导", "论文指导"}};
		for (Object[] e : editors) {
			// The old value "未填写" must open as an empty field.
			Intent i = new Intent().putExtra("id", "1").putExtra((String) e[1], "未填写");
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) e[0], i).setup().get();
			assertEquals("", ((EditText) a.findViewById((Integer) e[2])).getText().toString());
			type(a, (Integer) e[2], (String) e[4]);
			a.findViewById(R.id.iv_finish).performClick();
			// Saving runs in the background, so the test waits for both the finish and the new
			// value on the server.
			waitFor(() -> a.isFinishing() && e[5].equals(server.store().user(1).str((String) e[3])));
			assertEquals(e[5], returned(a));
		}
		// Only the payment account is also kept in preferences.
		assertEquals("w@pay.cn", prefs().getString("alipayContent", ""));
	}

	@Test
	public void shopAndAlipayReturnOnlyWhatTheServerSaved() {
		Activity a = Robolectric.buildActivity(MyShopActivity.class, new Intent().putExtra("id", "2")).setup().get();
		// An empty shop address is refused, and user 2's stored address is unchanged.
		click(a, R.id.iv_finish, "请填写正确的店铺地址");
		assertFalse(a.isFinishing());
		assertEquals("http://weidian.com/?userid=100000002", server.store().user(2).str("shop"));
		Activity refused = Robolectric.buildActivity(MyShopActivity.class, new Intent().putExtra("id", "99")).setup().get();
		type(refused, R.id.et_paper_input, "weidian.com/?userid=99");
		refused.findViewById(R.id.iv_finish).performClick();
		waitFor(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(refused.isFinishing()); // the address was not saved, so it is not handed back
		// Cleared so the next wait cannot match the toast just shown.
		ShadowToast.reset();
		Activity alipay = Robolectric.buildActivity(AlipayActivity.class, new Intent().putExtra("id", "99")).setup().get();
		type(alipay, R.id.et_alipay_input, "w@pay.cn");
		alipay.findViewById(R.id.iv_finish).performClick();
		waitFor(() -> "修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(alipay.isFinishing()); // the account was not saved either
	}

	@Test
	public void bindingAlipayChecksInOrderThenSaves() {
		BindingAlipayActivity a = Robolectric.buildActivity(BindingAlipayActivity.class,
				new Intent().putExtra("id", "4")).setup().get();
		// Each missing field is reported in turn: name, account, phone, then code.
		click(a, R.id.alipay_submit, "请输入支付宝收款人姓名");
		type(a, R.id.alipay_name, "赵六");
		click(a, R.id.alipay_submit, "请输入支付宝帐号");
		type(a, R.id.alipay_account, "zhao@pay.cn");
		click(a, R.id.alipay_submit, "请输入支付宝绑定的手机号");
		type(a, R.id.alipay_tel, "13800000004");
		click(a, R.id.alipay_submit, "请输入短信验证码");
		type(a, R.id.alipay_code, "x");
		click(a, R.id.alipay_submit, "验证码错误");
		// The code is requested for ...04 and the phone then changed to ...05, so the code no
		// longer matches the number.
		type(a, R.id.alipay_code, code(a, R.id.alipay_tel, "13800000004", R.id.btn_alipay_code));
		type(a, R.id.alipay_tel, "13800000005");
		// Cleared so the same message must be shown again.
		ShadowToast.reset();
		click(a, R.id.alipay_submit, "验证码错误"); // the code was sent to the other number
		type(a, R.id.alipay_tel, "13800000004");
		a.findViewById(R.id.alipay_submit).performClick();
		waitFor(a::isFinishing);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("zhao@pay.cn", returned(a));
		assertEquals("zhao@pay.cn", server.store().user(4).str("alipay"));
		assertEquals("zhao@pay.cn", prefs().getString("alipayContent", ""));
	}

	private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	private static AlertDialog open(Activity a, int row) {
		// The row tap opens an AlertDialog, and the latest one is returned.
		a.findViewById(row).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void profileLoadsEditsChecksAndSubmits() {
		ProfilePersonalTest.clockNow();
		// Dialogs still open without loaded data.
		prefs().edit().putInt("id", 99).commit(); // no such user: the profile is refused, the dialogs still open
		ProfileActivity refused = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertTrue(open(refused, R.id.layout_profile_sex).isShowing());
		assertTrue(open(refused, R.id.layout_profile_job).isShowing());
		prefs().edit().putInt("id", 4).putString("mobile", "13800000004").commit();
		ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		waitFor(() -> "赵六".equals(text(a, R.id.tv_profile_realname)));
		assertEquals("13800000004", text(a, R.id.tv_profile_mobile));
		assertEquals("男", text(a, R.id.tv_profile_sex));
		AlertDialog d = open(a, R.id.layout_profile_realname);
		((EditText) d.findViewById(R.id.etname)).setText("");
		confirm(d);
		// An empty name is taken by the dialog but refused on submit.
		click(a, R.id.btn_profile_submit, "请输入真实姓名");
		d = open(a, R.id.layout_profile_realname);
		((EditText) d.findViewById(R.id.etname)).setText("赵小六");
		confirm(d);
		d = open(a, R.id.layout_profile_sex);
		d.findViewById(R.id.radio_female).performClick();
		confirm(d);
		a.findViewById(R.id.layout_profile_age).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so 1 is February; only the year 1992 is stored.
		date.updateDate(1992, 1, 2);
		confirm(date);
		d = open(a, R.id.layout_profile_job);
		d.findViewById(R.id.radio_teacher).performClick();
		confirm(d);
		d = open(a, R.id.layout_profile_school);
		((EditText) d.findViewById(R.id.etschool)).setText("暨南大学");
		confirm(d);
		assertEquals("女", text(a, R.id.tv_profile_sex));
		assertEquals("老师", text(a, R.id.tv_profile_job));
		a.findViewById(R.id.btn_profile_submit).performClick();
		waitFor(a::isFinishing);
		assertEquals("个人信息修改成功", ShadowToast.getTextOfLatestToast());
		com.evdevan.server.Row u = server.store().user(4);
		assertEquals("赵小六", u.str("realname"));
		// Female is stored as "1" and teacher as ownertype 1.
		assertEquals("1", u.str("sex"));
		assertEquals("1992", u.str("birday"));
		assertEquals(1, u.num("ownertype"));
		assertEquals("暨南大学", u.str("school"));
	}

	@Test
	public void bindMobileSavesAndReturnsTheNumber() {
		BingTelephoneNumberActivity a = Robolectric.buildActivity(BingTelephoneNumberActivity.class).setup().get();
		String code = code(a, R.id.resetpwd_mobile, "13900000009", R.id.btn_resetpwd_code);
		// One digit appended makes the code wrong.
		type(a, R.id.resetpwd_code, code + "9");
		click(a, R.id.btn_next, "验证码有误");
		assertFalse(a.isFinishing());
		type(a, R.id.resetpwd_code, code);
		a.findViewById(R.id.btn_next).performClick();
		// Checked right after the click, with no wait: a correct code finishes the screen at once.
		assertTrue(a.isFinishing());
		assertEquals("13900000009", returned(a));
		assertEquals("13900000009", prefs().getString("mobile", ""));
	}
}
