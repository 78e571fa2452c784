package com.evdevan.activity;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.server.StandInServer;
import com.evdevan.utils.SharePopupWindow;
import com.mirirel.android.chatting.ChatCoachReceiveContentResultView;
import com.mirirel.android.chatting.ChatCoachReceiveContentView;
import com.mirirel.android.chatting.ChatCoachSendContentResultView;
import com.mirirel.android.chatting.ChatCoachSendContentView;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reporting a chat user, the chat's coaching cards, sharing (issue 14). */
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
		reasons.performItemClick(reasons.getAdapter().getView(2, null, reasons), 2, 2);
		a.findViewById(R.id.chat_report_commit_bt).performClick();
		waitFor(a::isFinishing);
		assertEquals("向APP平台举报成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.store().rows("user_report",
				r -> r.str("mobile").equals("13800000004") && r.str("reason").equals("欺诈骗钱")).size());
	}

	@Test
	public void coachCardsFillFromTheirStringsAndCallTheListener() {
		Context c = RuntimeEnvironment.getApplication();
		List<Integer> clicked = new ArrayList<>();
		View.OnClickListener listener = v -> clicked.add(v.getId());
		ChatCoachSendContentView send = new ChatCoachSendContentView(c);
		LayoutInflater.from(c).inflate(R.layout.jmui_chat_item_send_coach_content, send);
		send.initModule(1f, 160);
		send.setContent("论文修改", "06月01日", 7, 10);
		assertEquals("论文修改", text(send, R.id.coach_send_content_subjectTV));
		assertEquals("06月01日", text(send, R.id.coach_send_content_dateTV));
		assertEquals("辅导7天，共10金币", text(send, R.id.coach_send_content_contentTV));
		assertEquals("提示：辅导金币将在30天后转给对方", text(send, R.id.coach_send_content_infoTV));
		ChatCoachReceiveContentView receive = new ChatCoachReceiveContentView(c);
		LayoutInflater.from(c).inflate(R.layout.jmui_chat_item_receive_coach_content, receive);
		receive.initModule(1f, 160);
		receive.setContent("开题指导", "06月02日", 45, 20);
		receive.setListeners(listener);
		assertEquals("辅导45天，共20金币", text(receive, R.id.coach_receive_content_contentTV));
		assertEquals("提示：确认后金币将在45天后转入你的账户", text(receive, R.id.coach_receive_content_infoTV));
		receive.findViewById(R.id.coach_receive_content_cancelBT).performClick();
		receive.findViewById(R.id.coach_receive_content_confirmBT).performClick();
		ChatCoachReceiveContentResultView result = new ChatCoachReceiveContentResultView(c);
		LayoutInflater.from(c).inflate(R.layout.jmui_chat_item_receive_coach_content_result, result);
		result.initModule(1f, 160);
		result.setContent("开题指导", "06月03日", 45, 20);
		result.setListeners(listener);
		assertEquals("06月03日", text(result, R.id.coach_receive_content_result_dateTV));
		assertEquals(c.getString(R.string.coach_receive_content_result_content),
				text(result, R.id.coach_receive_content_result_contentTV));
		result.findViewById(R.id.coach_receive_content_mycoachBT).performClick();
		ChatCoachSendContentResultView sent = new ChatCoachSendContentResultView(c);
		LayoutInflater.from(c).inflate(R.layout.jmui_chat_item_send_coach_content_result, sent);
		sent.initModule(1f, 160);
		sent.setContent("开题指导", "06月04日", 45, 20);
		sent.setListeners(listener);
		assertEquals(c.getString(R.string.coach_send_content_result_content), text(sent, R.id.coach_send_content_result_contentTV));
		sent.findViewById(R.id.coach_send_content_mycoachBT).performClick();
		assertEquals(Arrays.asList(R.id.coach_receive_content_cancelBT, R.id.coach_receive_content_confirmBT,
				R.id.coach_receive_content_mycoachBT, R.id.coach_send_content_mycoachBT), clicked);
	}

	@Test
	public void shareSheetsRefuseWeChatHandQqToTencentAndCancel() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		SelectPicPopupWindowActivity sheet = new SelectPicPopupWindowActivity(host, "http://x.example/p/1", "标题", "内容");
		sheet.show();
		sheet.findViewById(R.id.tv_share_third_platform_wechatBT).performClick();
		assertEquals("该手机未安装微信", ShadowToast.getTextOfLatestToast());
		List<String> answers = new ArrayList<>();
		sheet.qqShareListener = new IUiListener() {
			public void onCancel() { answers.add("cancel"); }
			public void onComplete(Object o) { answers.add("complete"); }
			public void onError(UiError e) { answers.add("error"); }
		};
		sheet.findViewById(R.id.tv_share_third_platform_qqBT).performClick();
		sheet.findViewById(R.id.tv_share_third_platform_zone).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("cancel", "cancel"), answers);
		sheet.findViewById(R.id.tv_share_third_platform_cancle).performClick();
		assertFalse(sheet.isShowing());

		SharePopupWindow popup = SharePopupWindow.getInstance();
		popup.setActivityAndCompleteListener(host, type -> { });
		popup.showAtLocation(host.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		popup.getContentView().findViewById(R.id.ll_share_frends).performClick();
		assertEquals("该手机未安装微信", ShadowToast.getTextOfLatestToast());
		assertFalse(popup.isShowing());
		popup.showAtLocation(host.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		popup.getContentView().findViewById(R.id.ll_share_qq).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onCancel: ", ShadowToast.getTextOfLatestToast());
		popup.showAtLocation(host.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		popup.getContentView().performClick();
		assertFalse(popup.isShowing());
	}
}
