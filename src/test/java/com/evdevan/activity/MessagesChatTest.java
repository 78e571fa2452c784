/*
 * Exercises the chat with another user: reporting, coaching-offer cards and their confirm, cancel
 * and clear paths. chatAs logs in to both the app and JMessageClient as a seed user, and chatWith
 * opens that user's home page, clicks the message button and builds a ChatActivity from the intent
 * it started. card and cards read the chat list's adapter, and offer sends an offer by answering
 * the chat's request with a ready-made result intent. Each test relies on messages sent under one
 * login showing up after a switch to the other user's login, and the card type for an offer
 * changes as it is confirmed.
 */
package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.server.StandInServer;
import com.evdevan.utils.UserSessionUtils;
import com.mirirel.android.chatting.ChatActivity;
import com.mirirel.android.chatting.ChatCoachReceiveContentResultView;
import com.mirirel.android.chatting.ChatCoachReceiveContentView;
import com.mirirel.android.chatting.ChatCoachSendContentResultView;
import com.mirirel.android.chatting.ChatCoachSendContentView;

import cn.jpush.im.android.api.JMessageClient;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The chat with a user: its coaching offers, reporting, clearing. */
@RunWith(RobolectricTestRunner.class)
public class MessagesChatTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void reportNeedsAReasonAndIsStored() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ChatReportActivity.class)
				.putExtra(ChatReportActivity.REPORTED_USER_ID, "13800000004");
		ChatReportActivity a = Robolectric.buildActivity(ChatReportActivity.class, in).setup().get();
		a.findViewById(R.id.chat_report_commit_bt).performClick();
		assertEquals("请选择您要举报的消息", ShadowToast.getTextOfLatestToast());
		ListView reasons = (ListView) a.findViewById(R.id.chat_report_list_lv);
		// The adapter's own view for row 2 is passed so the click carries a real row; the reason
		// stored must be the one at that position.
		reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 2);
		a.findViewById(R.id.chat_report_commit_bt).performClick();
		waitFor(a::isFinishing);
		assertEquals("向APP平台举报成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store().rows("user_report",
				r -> r.str("mobile").equals("13800000004") && r.str("reason").equals("欺诈骗钱")).size());
	}

	/** Logs in to the app and to the chat as a seed user (1 and 2 teachers, 3 and 4 students). */
	private static void chatAs(int id) {
		ScreenHelp.login(id);
		// The chat account name is the seed user's mobile, taken from the store.
		JMessageClient.login(server.store().user(id).str("mobile"), "YOUR_CHAT_PASSWORD", null);
	}

	/** The chat that the user's home page opens (私信). */
	private static ChatActivity chatWith(int id) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), HisHomePageActivity.class)
				.putExtra("userId", "" + id).putExtra("target_id", server.store().user(id).str("mobile"));
		HisHomePageActivity home = Robolectric.buildActivity(HisHomePageActivity.class, in).setup().get();
		home.findViewById(R.id.btn_send_message).performClick();
		Intent chat = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
	}

	private static View card(ChatActivity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.jmui_chat_list);
		// A null convertView makes the adapter build a fresh view each call, so a card always
		// reflects the current message state.
		return list.getAdapter().getView(i, null, list);
	}

	private static int cards(ChatActivity a) {
		return ((ListView) a.findViewById(R.id.jmui_chat_list)).getAdapter().getCount();
	}

	/** The teacher offers coaching to the student, as CoachSendActivity answers the chat. */
	private static void offer(int teacher, int student) {
		chatAs(teacher);
		ChatActivity a = chatWith(student);
		a.findViewById(R.id.jmui_send_coach_btn).performClick();
		// CoachSendActivity never runs here: its request is answered directly with RESULT_OK and
		// the offer extras (id 7, 45 days, 20f coins), so no tutor row is written to the server.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(CoachSendActivity.COACH_SEND_ID, 7).putExtra(CoachSendActivity.COACH_SEND_SUBJECT, "开题指导")
				.putExtra(CoachSendActivity.COACH_SEND_DATE, "06月01日").putExtra(CoachSendActivity.COACH_SEND_DAYS, 45)
				.putExtra(CoachSendActivity.COACH_SEND_COINS, 20f));
	}

	@Test
	public void anOfferFromTheStudentsHomePageIsConfirmedAndBothSeeTheResult() {
		chatAs(1);
		// With the shop setting saved, submitting the offer goes straight to the server instead of
		// first asking the teacher to bind a shop.
		UserSessionUtils.saveUserInfo(RuntimeEnvironment.getApplication(), "OnlineStoreUrl", "http://shop.example/1");
		ChatActivity teacher = chatWith(3);
		teacher.findViewById(R.id.jmui_send_coach_btn).performClick();
		Intent ask = shadowOf(teacher).getNextStartedActivity();
		// Both ids are joined so that a single assert checks the student's mobile as target and
		// the teacher's as current.
		assertEquals("13800000003 13800000001", ask.getStringExtra("targetId") + " " + ask.getStringExtra("currentId"));
		CoachSendActivity send = Robolectric.buildActivity(CoachSendActivity.class, ask).setup().get();
		((EditText) send.findViewById(R.id.coach_send_subjectET)).setText("论文修改");
		((EditText) send.findViewById(R.id.coach_send_daysET)).setText("2");
		((EditText) send.findViewById(R.id.coach_send_totalAmountET)).setText("10");
		send.findViewById(R.id.coach_send_commit_bt).performClick();
		waitFor(send::isFinishing);
		// The send screen's result code and intent are handed to the chat in the way Android would
		// return them.
		shadowOf(teacher).receiveResult(ask, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
		View sent = card(teacher, 0);
		assertTrue(sent instanceof ChatCoachSendContentView);
		// The card text is built from the 2 days and 10 coins entered above.
		assertEquals("辅导2天，共10金币", text(sent, R.id.coach_send_content_contentTV));
		assertEquals("提示：辅导金币将在30天后转给对方", text(sent, R.id.coach_send_content_infoTV));

		chatAs(3);
		// After the switch to the student's login, the same offer appears in the chat with teacher
		// 1 as a receive card.
		ChatActivity student = chatWith(1);
		View offered = card(student, 0);
		assertTrue(offered instanceof ChatCoachReceiveContentView);
		assertEquals("论文修改", text(offered, R.id.coach_receive_content_subjectTV));
		offered.findViewById(R.id.coach_receive_content_confirmBT).performClick();
		// Position 0 is read again after confirming, and the same message now renders as a receive
		// result view.
		View confirmed = card(student, 0);
		assertTrue(confirmed instanceof ChatCoachReceiveContentResultView);
		confirmed.findViewById(R.id.coach_receive_content_mycoachBT).performClick();
		assertEquals(MyCoachListActivity.class.getName(), ScreenHelp.started(student));

		chatAs(1);
		View result = card(chatWith(3), 0);
		assertTrue(result instanceof ChatCoachSendContentResultView);
		// The teacher's side now shows the confirmed result, and it is still one card, not an
		// added second message.
		assertEquals(1, cards(chatWith(3)));
		result.findViewById(R.id.coach_send_content_mycoachBT).performClick();
		// The result view's context is the ChatActivity that built it, so that activity's started
		// intent is checked.
		assertEquals(MyCoachListActivity.class.getName(), ScreenHelp.started((Activity) result.getContext()));
	}

	@Test
	public void cancelRemovesTheOffer() {
		offer(2, 3);
		chatAs(3);
		ChatActivity student = chatWith(2);
		assertEquals(1, cards(student));
		// Cancelling removes the card: the count is zero for the student and then also in teacher
		// 2's chat with student 3.
		card(student, 0).findViewById(R.id.coach_receive_content_cancelBT).performClick();
		assertEquals(0, cards(student));
		chatAs(2);
		assertEquals(0, cards(chatWith(3)));
	}

	@Test
	public void reportOpensWithTheUserAndReturnCloses() {
		chatAs(3);
		ChatActivity a = chatWith(4);
		a.findViewById(R.id.jmui_chat_report_tv).performClick();
		Intent report = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatReportActivity.class.getName(), report.getComponent().getClassName());
		assertEquals("13800000004", report.getStringExtra(ChatReportActivity.REPORTED_USER_ID));
		a.findViewById(R.id.jmui_return_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void clearingChatsInTheSettingsEmptiesTheChat() {
		offer(1, 4);
		Robolectric.buildActivity(MainActivity.class).setup();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.layout_clear_chat).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Before the positive button is clicked the offer card is still there, so clearing waits
		// for confirmation.
		assertEquals(1, cards(chatWith(4))); // it asks first
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(0, cards(chatWith(4)));
	}
}
