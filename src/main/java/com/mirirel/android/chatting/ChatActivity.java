/*
 * Shows a one-to-one conversation as coach cards only. Each refresh, run on resume and after every
 * send, reads all messages of the conversation from JMessageClient and sorts them: an answer
 * message marks a coach id confirmed, a cancel message drops the offers with that id, and every
 * other message becomes a card. New offers go out through CoachSendActivity and onActivityResult;
 * confirming or cancelling a received offer sends a message that holds only the coach id. The
 * adapter picks one of four card views from whether the offer is mine and whether it is confirmed.
 */
package com.mirirel.android.chatting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevan.activity.ChatReportActivity;
import com.evdevan.activity.CoachSendActivity;
import com.evdevan.activity.MyCoachListActivity;
import com.evdevan.aq.R;
import com.evdevan.utils.ConstUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Message;

/**
 * 和一个用户的单聊：只有辅导卡片。发起辅导(CoachSendActivity)后把辅导作为消息发给对方；
 * 对方确认后双方显示确认结果卡片，取消则双方都不再显示这条辅导。target_id 是对方的聊天用户名(手机号或用户名)。
 */
public class ChatActivity extends Activity implements View.OnClickListener {

	/**
	 * Lets onActivityResult know the result came from CoachSendActivity.
	 */
	private static final int REQUEST_COACH = 1;
	/** 消息内容：辅导 ID，确认消息里是被确认的辅导 ID */
	private static final String KEY_COACH_ID = "coach_id";
	/**
	 * Key of the confirmation message; its value is the coach id being confirmed.
	 */
	private static final String KEY_ANSWER = "answer";
	/** 取消消息里是被取消的辅导 ID */
	private static final String KEY_CANCEL = "cancel";

	/**
	 * Chat user name of the other side, from the target_id extra; it also selects the conversation
	 * that is read and written.
	 */
	private String mTargetId;
	/**
	 * Own user name, or empty when there is no logged-in user; compared with each sender to tell
	 * which cards are mine.
	 */
	private String mMyName;
	private ListView mChatList;
	/** 会话里的辅导消息(不含确认消息)，从旧到新 */
	private List<Message> mCoachMessages = new ArrayList<Message>();
	/** 已确认的辅导 ID */
	private List<String> mAnswered = new ArrayList<String>();
	private CoachCardAdapter mAdapter = new CoachCardAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jmui_activity_chat);
		mTargetId = getIntent().getStringExtra("target_id");
		mMyName = JMessageClient.getMyInfo() == null ? "" : JMessageClient.getMyInfo().getUserName();

		((TextView) findViewById(R.id.jmui_title)).setText(ConstUtils.getUserName("", mTargetId));
		findViewById(R.id.jmui_return_btn).setOnClickListener(this);
		findViewById(R.id.jmui_chat_report_tv).setOnClickListener(this);
		findViewById(R.id.jmui_send_coach_btn).setOnClickListener(this);
		mChatList = (ListView) findViewById(R.id.jmui_chat_list);
		mChatList.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also does the first load, since onResume follows onCreate.
		refresh();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.jmui_return_btn:
			finish();
			break;
		case R.id.jmui_chat_report_tv:
			intent = new Intent(this, ChatReportActivity.class);
			intent.putExtra(ChatReportActivity.REPORTED_USER_ID, mTargetId);
			startActivity(intent);
			break;
		case R.id.jmui_send_coach_btn:
			intent = new Intent(this, CoachSendActivity.class);
			intent.putExtra("targetId", mTargetId);
			intent.putExtra("currentId", mMyName);
			startActivityForResult(intent, REQUEST_COACH);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from CoachSendActivity sends a message; any other result is
		// dropped.
		if (requestCode != REQUEST_COACH || resultCode != RESULT_OK) {
			return;
		}
		// Every value is stored as a string, and the days and coins are parsed back with parseInt
		// when the card is drawn.
		HashMap<String, String> content = new HashMap<String, String>();
		content.put(KEY_COACH_ID, "" + data.getIntExtra(CoachSendActivity.COACH_SEND_ID, 0));
		content.put(CoachSendActivity.COACH_SEND_SUBJECT, data.getStringExtra(CoachSendActivity.COACH_SEND_SUBJECT));
		content.put(CoachSendActivity.COACH_SEND_DATE, data.getStringExtra(CoachSendActivity.COACH_SEND_DATE));
		content.put(CoachSendActivity.COACH_SEND_DAYS, "" + data.getIntExtra(CoachSendActivity.COACH_SEND_DAYS, 0));
		// Coins arrive as a float and are cut to a whole number: 12.9 becomes 12.
		content.put(CoachSendActivity.COACH_SEND_COINS, "" + (int) data.getFloatExtra(CoachSendActivity.COACH_SEND_COINS, 0));
		content.put(CoachSendActivity.COACH_SEND_ONLINE_STORE, data.getStringExtra(CoachSendActivity.COACH_SEND_ONLINE_STORE));
		JMessageClient.sendSingleCustomMessage(mTargetId, content);
		refresh();
	}

	/** 重新读取会话：确认消息只标记它确认的辅导，被取消的辅导不显示 */
	private void refresh() {
		// Both lists are rebuilt from scratch, so repeated refreshes never duplicate cards.
		mCoachMessages.clear();
		mAnswered.clear();
		List<String> cancelled = new ArrayList<String>();
		// The answer key is checked before the cancel key, so a message counts as only one of the
		// two.
		for (Message message : JMessageClient.getSingleConversationMessages(mTargetId)) {
			if (message.getStringValue(KEY_ANSWER) != null) {
				mAnswered.add(message.getStringValue(KEY_ANSWER));
			} else if (message.getStringValue(KEY_CANCEL) != null) {
				cancelled.add(message.getStringValue(KEY_CANCEL));
			} else {
				mCoachMessages.add(message);
			}
		}
		// Runs backwards so a removal does not shift items still to be checked; cancels match by
		// coach id, so one cancel removes every offer with that id.
		for (int i = mCoachMessages.size() - 1; i >= 0; i--) {
			if (cancelled.contains(mCoachMessages.get(i).getStringValue(KEY_COACH_ID))) {
				mCoachMessages.remove(i);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/** 确认(KEY_ANSWER)或取消(KEY_CANCEL)辅导：告诉对方，双方都按它显示 */
	private void answer(Message offer, String key) {
		// The reply holds a single entry, such as answer mapped to 7, with no subject, date, days
		// or coins.
		HashMap<String, String> content = new HashMap<String, String>();
		content.put(key, offer.getStringValue(KEY_COACH_ID));
		JMessageClient.sendSingleCustomMessage(mTargetId, content);
		refresh();
	}

	private class CoachCardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCoachMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mCoachMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Message message = mCoachMessages.get(position);
			boolean mine = mMyName.equals(message.getFromName());
			boolean answered = mAnswered.contains(message.getStringValue(KEY_COACH_ID));
			String subject = message.getStringValue(CoachSendActivity.COACH_SEND_SUBJECT);
			String date = message.getStringValue(CoachSendActivity.COACH_SEND_DATE);
			int days = Integer.parseInt(message.getStringValue(CoachSendActivity.COACH_SEND_DAYS));
			int coins = Integer.parseInt(message.getStringValue(CoachSendActivity.COACH_SEND_COINS));
			DisplayMetrics dm = getResources().getDisplayMetrics();
			LayoutInflater inflater = LayoutInflater.from(ChatActivity.this);
			View.OnClickListener myCoach = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ChatActivity.this, MyCoachListActivity.class));
				}
			};

			// Each call inflates a new card and does not reuse convertView, since the four card
			// types are different view classes.
			LinearLayout card;
			if (answered && mine) {
				ChatCoachSendContentResultView view = new ChatCoachSendContentResultView(ChatActivity.this);
				inflater.inflate(R.layout.jmui_chat_item_send_coach_content_result, view);
				view.initModule(dm.density, dm.densityDpi);
				view.setContent(subject, date, days, coins);
				view.setListeners(myCoach);
				card = view;
			} else if (answered) {
				ChatCoachReceiveContentResultView view = new ChatCoachReceiveContentResultView(ChatActivity.this);
				inflater.inflate(R.layout.jmui_chat_item_receive_coach_content_result, view);
				view.initModule(dm.density, dm.densityDpi);
				view.setContent(subject, date, days, coins);
				view.setListeners(myCoach);
				card = view;
			} else if (mine) {
				ChatCoachSendContentView view = new ChatCoachSendContentView(ChatActivity.this);
				inflater.inflate(R.layout.jmui_chat_item_send_coach_content, view);
				view.initModule(dm.density, dm.densityDpi);
				view.setContent(subject, date, days, coins);
				card = view;
			} else {
				ChatCoachReceiveContentView view = new ChatCoachReceiveContentView(ChatActivity.this);
				inflater.inflate(R.layout.jmui_chat_item_receive_coach_content, view);
				view.initModule(dm.density, dm.densityDpi);
				view.setContent(subject, date, days, coins);
				// One listener serves the card's buttons: the confirm button sends an answer, and
				// any other button sends a cancel.
				view.setListeners(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						answer(message, v.getId() == R.id.coach_receive_content_confirmBT ? KEY_ANSWER : KEY_CANCEL);
					}
				});
				card = view;
			}
			// 自己发的靠右，对方发的靠左
			card.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
			return card;
		}
	}
}
