/*
 * Renders the reply rows under a post. Each map supplies the replier's name, time, school, owner
 * type, avatar URL and content, all read under paper_reply_user_ or plain keys. When a reply
 * targets someone, the text is prefixed with "@name " and only that mention is coloured blue. The
 * avatar and the name share one listener that opens the replier's home page. There is one layout,
 * and recycled rows reuse a ViewHolder kept in the view tag.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.HisHomePageActivity;
import com.evdevan.aq.R;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedCommentListAdapter extends BaseAdapter {

	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
    private String listitem_pic_name;
    private ImageLoader imageLoader;
    
	public FeedCommentListAdapter(Context context,
			ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflation and findViewById happen only when no row can be reused; recycled rows read
		// their cached holder from the tag.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = LayoutInflater.from(context);
			
			convertView = inflater.inflate(R.layout.listview_item_feed_comment, null);
			holder.feedCommentLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_feed_comment);
			holder.feedCommentThumb = (RoundedWebImageView) convertView.findViewById(R.id.feed_comment_thumb);
			holder.feedCommentName = (TextView) convertView.findViewById(R.id.feed_comment_name);
			holder.feedCommentTime = (TextView) convertView.findViewById(R.id.feed_comment_time);
			holder.feedCommentUniversity = (TextView) convertView.findViewById(R.id.feed_comment_university);
			holder.feedCommentOwnerType = (TextView) convertView.findViewById(R.id.feed_comment_ownertype);
			holder.feedCommentContent = (TextView) convertView.findViewById(R.id.feed_comment_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.feedCommentLayout.setBackgroundColor(Color.WHITE);
		String user_name = mArray.get(position).get("paper_reply_user_name");
		String mobile = mArray.get(position).get("paper_reply_user_mobile");
		// The display name comes from ConstUtils, combining the replier's name and mobile.
		String name = ConstUtils.getUserName(user_name, mobile);
		holder.feedCommentName.setText(name);
		
		String dateTime = mArray.get(position).get("created_on");
		String sDateTime = ConstUtils.getConvertedDateTime(dateTime);
		holder.feedCommentTime.setText(sDateTime);
		holder.feedCommentUniversity.setText(mArray.get(position).get("paper_reply_user_school"));
		holder.feedCommentOwnerType.setText(ConstUtils.getOwnerType(mArray.get(position).get("paper_reply_user_ownertype")));
		String content = mArray.get(position).get("content");
        String at_user_name = mArray.get(position).get("at_user_name");
        // A null or whitespace-only at_user_name leaves the plain content. Otherwise the content
        // becomes "@" plus the formatted name, a space, then the reply. If the formatted name is
        // "amy" and the content "hi", the text is "@amy hi" and the span covers indices 0 to 4,
        // colouring "@amy" but not the space or the reply.
        if (at_user_name != null && !at_user_name.trim().isEmpty()) {
        	at_user_name = "@" + ConstUtils.getUserName(at_user_name, "");
        	content = at_user_name + " " + content;
        	SpannableStringBuilder style = new SpannableStringBuilder(content);
        	// With SPAN_EXCLUSIVE_EXCLUSIVE, text later inserted at either edge of the span is not
        	// coloured.
        	style.setSpan(new ForegroundColorSpan(Color.BLUE), 0, at_user_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        	holder.feedCommentContent.setText(style);
        } else {
        	holder.feedCommentContent.setText(content);
        }
		
		// A fresh listener with this position replaces the one from the row's earlier use.
		ThumbClickListener thumbClickListener = new ThumbClickListener(position);
		holder.feedCommentThumb.setOnClickListener(thumbClickListener);
		holder.feedCommentName.setOnClickListener(thumbClickListener);
		
		String headpic = mArray.get(position).get("paper_reply_user_headpic");
        
        // Loading on each bind swaps in this replier's avatar on a reused view.
        imageLoader.displayImage(headpic, holder.feedCommentThumb, ConstUtils.optionsThumb);
		
		return convertView;
	}

    class ViewHolder {
		LinearLayout feedCommentLayout;
		RoundedWebImageView feedCommentThumb;
		TextView feedCommentName;
		TextView feedCommentTime;
		TextView feedCommentUniversity;
		TextView feedCommentOwnerType;
		TextView feedCommentContent;
	}
    
	/**
	 * The target id is the replier's mobile, falling back to their name when the mobile key is
	 * absent. Only null is checked. When both are null, a short toast shows and no page opens.
	 */
	class ThumbClickListener implements View.OnClickListener {
		int mPosition = 0;

		public ThumbClickListener(int pos) {
			this.mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			String userId = mArray.get(mPosition).get("paper_reply_user_id");
			String targetId = mArray.get(mPosition).get("paper_reply_user_mobile");
			if (targetId == null){
				targetId = mArray.get(mPosition).get("paper_reply_user_name");
				if (targetId == null) {
		            Toast.makeText(context, "取不到此用户ID", Toast.LENGTH_SHORT).show();
					return;
				}
			}

            Intent intent = new Intent(context, HisHomePageActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("target_id", targetId);
            context.startActivity(intent);
		}
	}
}
