/*
 * Binds a list of user records, each a map of strings, to rows of listview_item_user, showing
 * name, school, owner type, reply count, star rating and head picture. Rows are reused through a
 * ViewHolder kept as the view's tag, so each getView only rebinds data. Tapping a row's thumbnail
 * or name opens HisHomePageActivity for that user. Every bind and click reads the list in mArray,
 * so the owner can change that list and then call notifyDataSetChanged.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class UserListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * The caller's list is held by reference, not copied. Each map is read by the keys id,
	 * username, mobile, school, ownertype, paper_reply_count, user_avg_score and headpic.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private ImageLoader imageLoader;
	private String listitem_pic_name;
	
	public UserListAdapter(Context con, ArrayList<HashMap<String, String>> array) {
		
		context = con;		
		mArray = array;

		imageLoader = ImageLoader.getInstance();

	}
	
	public int getCount()
	{
		return mArray.size();
	}
	
	public Object getItem(int position)
	{
		return null;
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	
	
	public View	getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// A null convertView means a fresh row: inflate it, look up its children once and keep
		// them in the tag. A recycled row reuses the holder from its tag and is fully rebound
		// below.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_user, null);

			holder.userLayout = (LinearLayout)convertView.findViewById(R.id.layout_list_item_user);
			holder.userThumb = (RoundedWebImageView)convertView.findViewById(R.id.user_item_thumb);
			holder.userName = (TextView) convertView.findViewById(R.id.user_item_name);
			holder.userUniversity = (TextView) convertView.findViewById(R.id.user_item_university);
			holder.userOwnerType = (TextView) convertView.findViewById(R.id.user_item_ownertype);
			holder.userCommentNum = (TextView) convertView.findViewById(R.id.user_item_comment_num);
			holder.userScore = (SimpleRatingBar) convertView.findViewById(R.id.user_item_score);

			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
        
		// Set on every bind so a recycled row does not keep a background set elsewhere.
		holder.userLayout.setBackgroundColor(Color.WHITE);
		
		String username = mArray.get(position).get("username");
		String mobile = mArray.get(position).get("mobile");
		// ConstUtils builds the shown name from both username and mobile.
		String name = ConstUtils.getUserName(username, mobile);
		holder.userName.setText(name);
		
		holder.userUniversity.setText(mArray.get(position).get("school"));
		holder.userOwnerType.setText(ConstUtils.getOwnerType(mArray.get(position).get("ownertype")));		
		// The count is appended to the localized prefix string.
		holder.userCommentNum.setText(context.getString(R.string.user_comment_num) + mArray.get(position).get("paper_reply_count"));
		
		// The score is taken on a 0–100 scale and mapped onto the bar's star count: with 5 stars
		// and a score of "80", rating = 5 * 80 / 100 = 4.0. The value must parse as a float.
		float fScore = Float.parseFloat(mArray.get(position).get("user_avg_score"));
		int starNum = holder.userScore.getNumberOfStars();
		float rating = starNum * fScore / 100;
		holder.userScore.setRating(rating);
		
		// A new listener is made on each bind because recycled rows change position. The thumbnail
		// and the name share it.
		ThumbClickListener thumbClickListener = new ThumbClickListener(position);
		holder.userThumb.setOnClickListener(thumbClickListener);
		holder.userName.setOnClickListener(thumbClickListener);
        String headpic = mArray.get(position).get("headpic");
        imageLoader.displayImage(headpic, holder.userThumb, ConstUtils.optionsThumb);
        
		return convertView;

	}
	
	class ViewHolder
	{
		LinearLayout userLayout;
		RoundedWebImageView userThumb;
		TextView userName;
		TextView userUniversity;
		TextView userOwnerType;
		TextView userCommentNum;
		SimpleRatingBar userScore;

	}

	/**
	 * Keeps the position from bind time and looks the row up again at click time, so mArray must
	 * still hold that index when the click comes.
	 */
	class ThumbClickListener implements OnClickListener {
		int mPosition;

		public ThumbClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View view) {

			// Passed on as the userId extra even when it is null.
			String userId = mArray.get(mPosition).get("id");
			// Prefers mobile and falls back to username; only when both are null or empty does it
			// show a toast and stop.
			String targetId = mArray.get(mPosition).get("mobile");
			if (TextUtils.isEmpty(targetId)) {
				targetId = mArray.get(mPosition).get("username");
				if (TextUtils.isEmpty(targetId)) {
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
