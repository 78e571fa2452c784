/*
 * Drives the withdrawal screen, the withdrawal records and the coin records under Robolectric
 * against a StandInServer that the class shares. Tests insert withdrawal and account rows for a
 * user, log that user in, build the screen and poll with waitFor while background requests fill
 * mArrayNew; loadUntil pages and pull refreshes. The withdrawal test follows an amount from the
 * amount dialog, through the binding screen's result, to the stored row and the record list. The
 * coin-record test stops the server partway through and starts a new one, to check that a failed
 * page is asked for again rather than skipped.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.ScreenHelp.loadUntil;
import static com.evdevan.activity.ScreenHelp.login;
import static com.evdevan.activity.ScreenHelp.pull;
import static com.evdevan.activity.ScreenHelp.rowText;
import static com.evdevan.activity.ScreenHelp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.server.Row;
import com.evdevan.server.StandInServer;
import com.evdevan.view.XListView;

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

import java.util.List;

/** Withdrawals, their records and the coin records against the stand-in server (CashPostalActivity, CashPostalRecordActivity, CashRecordActivity). */
@RunWith(RobolectricTestRunner.class)
public class MoneyRecordsTest {

	/**
	 * serverBack reassigns this field when it restarts the server, so the AfterClass stop acts on
	 * the latest instance.
	 */
	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Opens the amount dialog, types the amount and presses OK, then idles the main looper so the
	 * work that click posts has run before the caller checks a toast or a text.
	 */
	private static void enterAmount(Activity a, String amount) {
		a.findViewById(R.id.layout_mine_cash_rule).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etcash)).setText(amount);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withdrawalIsCheckedBoundSentAndListed() {
		login(1);
		// Counted before the attempt, to show that nothing is stored while no account is bound.
		int before = server.store().table("withdrawal").size();
		// coinAmount 120 is the balance amounts are checked against: 121 is refused and 20 passes.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CashPostalActivity.class).putExtra("coinAmount", "120");
		CashPostalActivity a = Robolectric.buildActivity(CashPostalActivity.class, start).setup().get();
		TextView wallet = (TextView) a.findViewById(R.id.text_cash_record);
		a.findViewById(R.id.layout_mine_cash_rel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cash_weixin).performClick();
		assertEquals("微信钱包", wallet.getText().toString());
		enterAmount(a, "");
		assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
		enterAmount(a, "121");
		// 121 is still shown after the dialog; the balance is checked only when the submit button
		// is pressed, which happens next.
		assertEquals("121", ((TextView) a.findViewById(R.id.rest_cash_num)).getText().toString());
		a.findViewById(R.id.btn_cash_postal).performClick();
		assertEquals("提现金额超出当前余额", ShadowToast.getTextOfLatestToast());
		enterAmount(a, "20");
		a.findViewById(R.id.btn_cash_postal).performClick();
		// The first valid submit opens BindingAlipayActivity for user 1 instead of sending, and
		// the withdrawal table stays the same size.
		Intent bind = shadowOf(a).getNextStartedActivity();
		assertEquals(BindingAlipayActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals("1", bind.getStringExtra("id"));
		assertEquals(before, server.store().table("withdrawal").size());
		// Passes a bound account back as the binding screen's result; the wallet is then picked
		// again, and the choice dialog must close.
		shadowOf(a).receiveResult(bind, Activity.RESULT_OK, new Intent().putExtra("result", "wang@alipay.example"));
		a.findViewById(R.id.layout_mine_cash_rel).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.cash_Alipay).performClick();
		assertEquals("支付宝钱包", wallet.getText().toString());
		assertFalse(choice.isShowing());
		a.findViewById(R.id.btn_cash_postal).performClick();
		// This submit reaches the server, so the toast is polled. User 1's newest withdrawal must
		// hold 20 coins, money 20 and status 0.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("提现申请已提交"));
		List<Row> mine = server.store().where("withdrawal", "user_id", 1);
		Row w = mine.get(mine.size() - 1);
		assertEquals("20 20 0", w.str("coin") + " " + w.str("money") + " " + w.str("status"));
		a.findViewById(R.id.btn_cash_postal_record).performClick();
		assertEquals(CashPostalRecordActivity.class.getName(), started(a));
		// Built directly, since started only returns the class name. It must list every withdrawal
		// user 1 has, with the new one first and status 0 shown as its review text.
		CashPostalRecordActivity rec = Robolectric.buildActivity(CashPostalRecordActivity.class).setup().get();
		waitFor(() -> rec.mArrayNew.size() == mine.size());
		ListView list = (ListView) rec.findViewById(R.id.listview_cash_record_watch);
		assertEquals("20", rowText(list, 0, R.id.watch_text_money));
		assertEquals("提现审核", rowText(list, 0, R.id.watch_text_status));
	}

	@Test
	public void withdrawalRecordsPageNewestFirstWithStatus() {
		// Seventeen withdrawals for user 2: coin and money equal the day, and status is day % 3.
		for (int i = 1; i <= 17; i++)
			server.store().insert("withdrawal", Row.of("user_id", 2, "coin", i, "money", i, "status", i % 3,
					"created_on", String.format("2016-06-%02d 10:00:00", i), "alipay", "li@alipay.example"));
		login(2);
		CashPostalRecordActivity a = Robolectric.buildActivity(CashPostalRecordActivity.class).setup().get();
		XListView list = (XListView) a.findViewById(R.id.listview_cash_record_watch);
		waitFor(() -> a.mArrayNew.size() >= 15);
		loadUntil(list, a.mArrayNew, 17);
		// Newest first across both pages: index 0 is day 17 and index 16 is day 1.
		assertEquals("2016-06-17 10:00:00", a.mArrayNew.get(0).get("created_on"));
		assertEquals("2016-06-01 10:00:00", a.mArrayNew.get(16).get("created_on"));
		// Day 17 has status 17 % 3 = 2 and day 16 has 16 % 3 = 1, which give the two status texts
		// checked.
		assertEquals("提现失败", rowText(list, 0, R.id.watch_text_status));
		assertEquals("提现成功", rowText(list, 1, R.id.watch_text_status));
		assertEquals("17", rowText(list, 0, R.id.watch_text_money));
		pull(list); // the first page again, and the dialog closes
		waitFor(() -> a.mArrayNew.size() == 15 && !ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Seventeen account rows for uid, with coin i and type i % 4 + 1 (1 to 4). Days 1 to 7 fall in
	 * one month and days 8 to 17 in the next, which gives the two month headers the paging test
	 * counts.
	 */
	private static void coinRecords(int uid) {
		for (int i = 1; i <= 17; i++)
			server.store().insert("account", Row.of("user_id", uid, "coin", i, "type", i % 4 + 1,
					"created_on", i <= 7 ? String.format("2016-05-%02d 10:00:00", i) : String.format("2016-06-%02d 10:00:00", i)));
	}

	/** The screen has found the server down; it comes back, with user 2's records. */
	private static void serverBack() {
		// Waits for the screen's failure toast before restarting, then resets the toasts so that
		// later checks see only new ones. User 2's records are inserted again for the new server.
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		server = StandInServer.start();
		coinRecords(2);
	}

	@Test
	public void coinRecordsLoadAgainAfterTheNetworkFails() {
		login(2);
		coinRecords(2);
		CashRecordActivity a = Robolectric.buildActivity(CashRecordActivity.class).setup().get();
		XListView list = (XListView) a.findViewById(R.id.listview_cash_record);
		waitFor(() -> a.mArrayNew.size() >= 15);
		// The footer is the adapter's last view, and clicking it asks for the next page; the
		// server is stopped first so that request fails.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		server.stop();
		footer.performClick();
		serverBack();
		loadUntil(list, a.mArrayNew, a.mArrayNew.size() + 1); // the page that failed, not the one after it
		server.stop();
		// A second screen, built while the server is down, fails its first load; after the restart
		// a pull must still bring back the first page.
		CashRecordActivity b = Robolectric.buildActivity(CashRecordActivity.class).setup().get();
		serverBack();
		pull((XListView) b.findViewById(R.id.listview_cash_record)); // the first page after all
		waitFor(() -> b.mArrayNew.size() >= 15);
	}

	@Test
	public void coinRecordsPageWithOneHeaderAMonth() {
		coinRecords(4);
		login(4);
		CashRecordActivity a = Robolectric.buildActivity(CashRecordActivity.class).setup().get();
		XListView list = (XListView) a.findViewById(R.id.listview_cash_record);
		waitFor(() -> a.mArrayNew.size() >= 15);
		// 19 rows are the 17 records plus one month header for each of the two months, all held in
		// mArrayNew. That puts the later month's header at index 0, days 17 down to 8 at 1 to 10,
		// the earlier month's header at 11, and day 1 last at 18.
		loadUntil(list, a.mArrayNew, 19);
		assertEquals(19, a.mArrayNew.size());
		assertEquals("6月", rowText(list, 0, R.id.text_month));
		assertEquals("5月", rowText(list, 11, R.id.text_month));
		// 2016-06-17 is a Friday; type 17 % 4 + 1 = 2, income
		assertEquals("周五", rowText(list, 1, R.id.week_item));
		assertEquals("06-17", rowText(list, 1, R.id.time_item));
		assertEquals("+17", rowText(list, 1, R.id.money_item));
		assertEquals("收入金币", rowText(list, 1, R.id.payments_item));
		// A record row keeps its layout_list_item_cash_record block hidden.
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.layout_list_item_cash_record).getVisibility());
		assertTrue(a.mArrayNew.get(18).get("created_on").startsWith("2016-05-01"));
		pull(list); // the first page again, and the dialog closes
		// A refresh brings back only the first page: days 17 to 3 are 15 records (10 in the later
		// month, 5 in the earlier) plus one header each, 17 rows.
		waitFor(() -> a.mArrayNew.size() == 17 && !ShadowDialog.getLatestDialog().isShowing());
	}
}
