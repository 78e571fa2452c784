/*
 * Shows a result card with a date and a fixed resource message whose first two characters are red,
 * plus one button that reports clicks to a caller's listener. Call initModule before setContent or
 * setListeners, because they read the views it finds.
 */
package com.mirirel.android.chatting;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirirel.android.chatting.utils.IdHelper;

public class ChatCoachSendContentResultView extends LinearLayout {
	private Context mContext;
	private TextView mDateTV;
	private TextView mContentTV;
	private Button mMyCoachBT;
	
	public ChatCoachSendContentResultView(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Child ids are resolved by name through IdHelper, and the children must already be attached
	 * to this view for findViewById to find them.
	 */
	public void initModule(float density, int densityDpi) {
		
		this.mDateTV = ((TextView) findViewById(IdHelper.getViewID(this.mContext, "coach_send_content_result_dateTV")));
		this.mContentTV = ((TextView) findViewById(IdHelper.getViewID(this.mContext, "coach_send_content_result_contentTV")));
		this.mMyCoachBT = ((Button)(findViewById(IdHelper.getViewID(this.mContext, "coach_send_content_mycoachBT"))));
	}

	public void setContent(String subject, String dateString, int days, int amount) {
		
		this.mDateTV.setText(dateString);
		// The text comes from a string resource, not the arguments. It needs at least two
		// characters, or setSpan throws.
		String sContent = getResources().getString(IdHelper.getString(mContext, "coach_send_content_result_content"));
		
		SpannableString styleInfo = new SpannableString(sContent);
		styleInfo.setSpan(new ForegroundColorSpan(0xffff0000), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		this.mContentTV.setText(styleInfo);
	}
	
	public void setListeners(OnClickListener listener){
		this.mMyCoachBT.setOnClickListener(listener);
	}
}
