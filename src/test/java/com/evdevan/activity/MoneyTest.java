/*
 * Drives MyAccountActivity against a StandInServer that the class shares: the balance and the
 * screens its rows open, then the coupon tab behind the title's right button. The coupon test
 * holds the store's lock around steps whose server side, going by its own comments, waits for that
 * lock. That lets it check the screen between the request and the reply. The paging test checks
 * that further pages extend the same adapter, that a refresh goes back to one page, and that a
 * failed load leaves the footer's progress bar hidden.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static com.evdevan.activity.ScreenHelp.loadUntil;
import static com.evdevan.activity.ScreenHelp.login;
import static com.evdevan.activity.ScreenHelp.pull;
import static com.evdevan.activity.ScreenHelp.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The account screen: the coin balance and its rows, the coupons (MyAccountActivity). */
@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void accountShowsTheBalanceAndOpensItsRows() {
		login(3);
		MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		// The expected balance is read from user 3's store row, and the same string must reach
		// CashPostalActivity as coinAmount.
		String coin = server.store().user(3).str("coin");
		waitFor(() -> ((TextView) a.findViewById(R.id.layout_mine_num)).getText().toString().equals(coin));
		a.findViewById(R.id.layout_mine_cash).performClick();
		Intent cash = shadowOf(a).getNextStartedActivity();
		assertEquals(CashPostalActivity.class.getName(), cash.getComponent().getClassName());
		assertEquals(coin, cash.getStringExtra("coinAmount"));
		a.findViewById(R.id.layout_mine_coin_rule).performClick();
		assertEquals(CoinRulesActivity.class.getName(), started(a));
		a.findViewById(R.id.layout_mine_coin_record).performClick();
		assertEquals(CashRecordActivity.class.getName(), started(a));
	}

	@Test
	public void couponsAreListedAndOneIsUsedAfterAsking() throws Exception {
		login(3);
		MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		a.findViewById(R.id.title_right_btn).performClick();
		// Every coupon user 3 holds is listed, whatever its status, but the count text counts only
		// usable ones: two before the use and one after.
		int total = server.store().where("user_coupon", "uid", 3).size();
		TextView usable = (TextView) a.findViewById(R.id.tv_myaccount_voucher_num);
		waitFor(() -> a.mArray.size() == total && usable.getText().length() > 0);
		assertEquals("有2张现金券可用", usable.getText().toString());
		ListView list = (ListView) a.findViewById(R.id.listview_mycoupons);
		// Status 0 and status 2 coupons are refused with a toast; only a status 1 coupon asks for
		// confirmation.
		list.performItemClick(null, indexOf(a.mArray, "0") + 1, 0);
		assertEquals("该现金券已被使用", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, indexOf(a.mArray, "2") + 1, 0);
		assertEquals("该现金券已冻结", ShadowToast.getTextOfLatestToast());
		int pick = indexOf(a.mArray, "1");
		int id = Integer.parseInt(a.mArray.get(pick).get("id"));
		list.performItemClick(null, pick + 1, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认使用吗？", shadowOf(ask).getMessage().toString());
		// Inside the lock, the OK click and the looper idle send the use request, but the server
		// cannot answer it yet.
		synchronized (server.store()) { // the coupon's use waits for the server
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Polls up to 1000 times at 10 ms, about ten seconds, for the stored status to become 0;
		// this runs outside the lock so the server can write it.
		for (int t = 0; t < 1000 && server.store().get("user_coupon", id).num("status") != 0; t++) Thread.sleep(10);
		// Taking the lock again holds back the list reload that follows success, so the toast and
		// the adapter count are checked while that reload is pending.
		synchronized (server.store()) { // the list's reload waits for the server
			waitFor(() -> "您已成功使用该现金券".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(list.getAdapter().getCount(), list.getCount()); // the list knows its rows are gone
		}
		// After the lock is released, the reload brings back the same number of coupons with one
		// fewer usable.
		waitFor(() -> usable.getText().toString().equals("有1张现金券可用") && a.mArray.size() == total);
		assertEquals(0, server.store().get("user_coupon", id).num("status"));
		a.findViewById(R.id.tv_myaccount_voucher_introduces).performClick();
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity shown = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		// The about screen shows the coupon_info text from the store's config.
		assertEquals(server.store().config.get("coupon_info"),
				((TextView) shown.findViewById(R.id.tv_about_content)).getText().toString());
	}

	/**
	 * Returns the index of the first coupon row with that status, or fails the test if there is
	 * none; callers add one for the list's leading view.
	 */
	private static int indexOf(List<? extends Map<String, String>> rows, String status) {
		for (int i = 0; i < rows.size(); i++) if (status.equals(rows.get(i).get("status"))) return i;
		throw new AssertionError("no coupon with status " + status);
	}

	@Test
	public void couponsPageAndRefresh() {
		// Seventeen usable coupons for user 4, two more than a page of 15.
		for (int i = 0; i < 17; i++)
			server.store().insert("user_coupon", Row.of("uid", 4, "couponid", 1, "status", 1, "createdate", "2016-06-01 10:00:00"));
		login(4);
		MyAccountActivity a = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		a.findViewById(R.id.title_right_btn).performClick();
		waitFor(() -> a.mArray.size() == 15);
		XListView list = (XListView) a.findViewById(R.id.listview_mycoupons);
		ListAdapter shown = list.getAdapter();
		loadUntil(list, a.mArray, 17);
		assertSame(shown, list.getAdapter()); // the next page is added to the rows shown, not set anew
		pull(list); // reloads the first page in place of the rows held
		// After the refresh there is one page of 15 again, and start_pos is back at 15 instead of
		// 17.
		waitFor(() -> a.mArray.size() == 15 && a.start_pos == 15);
		// The footer is clicked with the server stopped, so the next page fails; after the failure
		// toast the footer's progress bar must be hidden.
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		server.stop();
		footer.performClick();
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		server = StandInServer.start();
		assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
	}
}
