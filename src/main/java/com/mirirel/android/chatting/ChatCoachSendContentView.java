/*
 * Fills a card with a subject, a date, a message formatted from days and amount, and an info line
 * whose first two characters are red. initModule must run first, because setContent writes into
 * the views it finds.
 */
package com.mirirel.android.chatting;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirirel.android.chatting.utils.IdHelper;

public class ChatCoachSendContentView extends LinearLayout {
	private Context mContext;
	
	private TextView mSubjectTV;
	private TextView mDateTV;
	private TextView mContentTV;
	private TextView mInfoTV;
	
	public ChatCoachSendContentView(Context context) {
		super(context);
		this.mContext = context;
	}

	public void initModule(float density, int densityDpi) {
		
		this.mSubjectTV = ((TextView) findViewById(IdHelper.getViewID(this.mContext, "coach_send_content_subjectTV")));
		this.mDateTV = ((TextView) findViewById(IdHelper.getViewID(this.mContext, "coach_send_content_dateTV")));
		this.mContentTV = ((TextView) findViewById(IdHelper.getViewID(this.mContext, "coach_send_content_contentTV")));
		
		this.mInfoTV = ((TextView) findViewById(IdHelper.getViewID(this.mContext, "coach_send_content_infoTV")));
	}

	public void setContent(String subject, String dateString, int days, int amount) {
		
		this.mSubjectTV.setText(subject);
		this.mDateTV.setText(dateString);

		String sContent = getResources().getString(IdHelper.getString(mContext, "coach_send_content_content"));
		
		// The format string receives days and then amount, so it needs two integer specifiers in
		// that order.
		String sFormatContent = String.format(sContent, days,  amount);
		
		this.mContentTV.setText(sFormatContent);
		
		// The clamp applies only to the info line, because the content line is already built. Days
		// 7 shows 7 in the content but 30 in the info, while days 60 shows 60 in both.
		days = days < 30 ?30 : days;
		
		String sInfo = getResources().getString(IdHelper.getString(mContext, "coach_send_content_info"));
		
		String sFormatInfo = String.format(sInfo, days);
		
		SpannableString styleInfo = new SpannableString(sFormatInfo);
		// The formatted info must be at least two characters long, or setSpan throws.
		styleInfo.setSpan(new ForegroundColorSpan(0xffff0000), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		this.mInfoTV.setText(styleInfo);
	}
}
