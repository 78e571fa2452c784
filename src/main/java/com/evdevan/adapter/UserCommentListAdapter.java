/*
 * Binds a list of user comments, each a string map, into rows that show the commenter's name,
 * time, school, owner type, comment text and a star rating, with the name masked when it is a
 * mobile number. Recycled rows reuse a ViewHolder, and a listener made on each bind opens the
 * commenter's home page when the avatar or the name is tapped.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.evdevan.view.SimpleRatingBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows have no item objects: getItem always returns null and each row's id is its position.
 */
public class UserCommentListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, so changes the caller makes show after notifyDataSetChanged.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private String listitem_pic_name;
	private ImageLoader imageLoader;

	public UserCommentListAdapter(Context context,
			ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;
		imageLoader = ImageLoader.getInstance();
	}

	public int getCount() {
		return mArray.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);

			convertView = inflater.inflate(R.layout.listview_item_user_comment, null);
			holder.userCommentLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_user_comment);
			holder.userCommentThumb = (RoundedWebImageView) convertView.findViewById(R.id.user_comment_thumb);
			holder.userCommentName = (TextView) convertView.findViewById(R.id.user_comment_name);
			holder.userCommentTime = (TextView) convertView.findViewById(R.id.user_comment_time);
			holder.userCommentUniversity = (TextView) convertView.findViewById(R.id.user_comment_university);
			holder.userCommentOwnerType = (TextView) convertView.findViewById(R.id.user_comment_ownertype);
			holder.userCommentContent = (TextView) convertView.findViewById(R.id.user_comment_content);
			holder.userCommentScore = (SimpleRatingBar) convertView.findViewById(R.id.user_comment_score);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is reset on every bind because recycled rows keep the last row's content.
		holder.userCommentLayout.setBackgroundColor(Color.WHITE);
		
		String userName = mArray.get(position).get("cu_user_name");
		// A name that passes the phone check keeps its first three characters and everything from
		// index 8 on, e.g. "13812345678" becomes "138***678"; other names are shown as they are.
		if (ConstUtils.checkMobilePhoneNumber(userName)) {
			userName = String.format("%s***%s", userName.substring(0, 3), userName.substring(8));
		}
		holder.userCommentName.setText(userName);
		
		String date = mArray.get(position).get("created_on");
		date = ConstUtils.getConvertedDateTime(date);
		holder.userCommentTime.setText(date);
		
		holder.userCommentUniversity.setText(mArray.get(position).get("comment_user_school"));
		holder.userCommentOwnerType.setText(ConstUtils.getOwnerType(mArray.get(position).get("comment_user_ownertype")));
		holder.userCommentContent.setText(mArray.get(position).get("comment"));
		
		// score is a percentage scaled to the bar's stars, e.g. 60 on 5 stars gives 3.0; a value
		// that Float.parseFloat cannot read throws.
		int starNum = holder.userCommentScore.getNumberOfStars();
		float score = Float.parseFloat(mArray.get(position).get("score"));
		float rating = starNum * score / 100;
		holder.userCommentScore.setRating(rating);

		// Made on each bind so that the listener holds this row's position, not that of the view's
		// previous row.
		ThumbClickListener thumbClickListener = new ThumbClickListener(position);
		holder.userCommentThumb.setOnClickListener(thumbClickListener);
		holder.userCommentName.setOnClickListener(thumbClickListener);

		String headpic = mArray.get(position).get("comment_user_headpic");

		imageLoader.displayImage(headpic, holder.userCommentThumb, ConstUtils.optionsThumb);

		return convertView;
	}

	class ThumbClickListener implements View.OnClickListener {
		int mPosition;

		public ThumbClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			String userId;
			// The commenter's id comes from "comment_user_id"; the target id prefers "mobile" and
			// falls back to the unmasked "cu_user_name" from the map, and if both are missing a
			// toast is shown and nothing opens.
			userId = mArray.get(mPosition).get("comment_user_id");
			
			String targetId;
			targetId = mArray.get(mPosition).get("mobile");
			if (null == targetId) {
				targetId = mArray.get(mPosition).get("cu_user_name");
				if (null == targetId) {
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

	class ViewHolder {
		LinearLayout userCommentLayout;
		RoundedWebImageView userCommentThumb;
		TextView userCommentName;
		TextView userCommentTime;
		TextView userCommentUniversity;
		TextView userCommentOwnerType;
		TextView userCommentContent;
		SimpleRatingBar userCommentScore;
	}
}
