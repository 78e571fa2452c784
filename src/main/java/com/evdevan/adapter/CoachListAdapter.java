/*
 * Binds each row of a coaching list from string maps to a recycled item view, showing the title,
 * duration, coin amount, days left and the teacher's name and avatar. A phone-number user name is
 * masked before it is shown. Tapping the avatar or the name runs a ThumbClickListener for that
 * row, which opens the teacher's home page. Rows with "left_over" equal to "0" are drawn in gray
 * with their creation date; all other rows are orange and show a time icon instead of the date.
 */
package com.evdevan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class CoachListAdapter extends BaseAdapter {
	
	/**
	 * One map per row, read by key in getView and again in ThumbClickListener when a tap happens,
	 * so the row at a position must not change between binding and the tap.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private String listitem_pic_name;
	private ImageLoader imageLoader;
	
	class ViewHolder {

		LinearLayout coachLayout;
		TextView coachPaperName;
		TextView coachTime;
		ImageView coachTimeIcon;
		TextView coachDuration;
		TextView coachCoins;
		RoundedWebImageView coachThumb;
		TextView coachName;
		TextView coachLeft;
		TextView coach_item_daytext;
		TextView coach_item_daytimetext;
	}
	
	public CoachListAdapter(Context ctx,ArrayList<HashMap<String, String>> arr) {
		super();
		this.context = ctx;
		this.mArray = arr;
		imageLoader = ImageLoader.getInstance();
	}
	
	@Override
	public int getCount() {
		return this.mArray.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder ;
		
        if (convertView == null) {
			holder = new ViewHolder();
			// Rows use the activity_mycoach layout; a fresh view caches its children in a
			// ViewHolder set as the tag, and a recycled view gets that holder back.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.activity_mycoach, null);
			holder.coachLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_coach);
			holder.coachPaperName = (TextView) convertView.findViewById(R.id.coach_item_coachpapername);
			holder.coachTime = (TextView) convertView.findViewById(R.id.coach_item_time);
			holder.coachTimeIcon = (ImageView) convertView.findViewById(R.id.coach_item_time_icon);
			holder.coachDuration = (TextView) convertView.findViewById(R.id.coach_item_coachdays);
			holder.coachCoins = (TextView) convertView.findViewById(R.id.coach_item_coachmoney);
			holder.coachThumb = (RoundedWebImageView) convertView.findViewById(R.id.coach_item_thumb);
			holder.coachName = (TextView) convertView.findViewById(R.id.coach_item_name);
			holder.coachLeft = (TextView) convertView.findViewById(R.id.coach_item_day);
			holder.coach_item_daytext =  (TextView) convertView.findViewById(R.id.coach_item_daytext);
			holder.coach_item_daytimetext =  (TextView) convertView.findViewById(R.id.coach_item_daytimetext);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
        
        // The background is set to opaque white on every bind, so no recycled view keeps a
        // different color.
        holder.coachLayout.setBackgroundColor(0xFFFFFFFF);
        
        holder.coachPaperName.setText(mArray.get(position).get("title"));
        // "created_on" is kept here and used only in the finished-row branch below, which needs at
        // least 10 characters.
        String date = mArray.get(position).get("created_on");
        holder.coachDuration.setText(mArray.get(position).get("duration"));
        holder.coachCoins.setText(mArray.get(position).get("coin"));
        
        String userName = mArray.get(position).get("teacher_user_name");
        
        // When ConstUtils.checkMobilePhoneNumber accepts the name, it keeps the first 3 and the
        // last characters from index 8 on; an 11-digit value therefore shows its first 3 and last
        // 3 digits around "***", giving 9 characters in all.
        if(ConstUtils.checkMobilePhoneNumber(userName)){
        	userName = String.format("%s***%s", userName.substring(0, 3),userName.substring(8));
        }
        
        holder.coachName.setText(userName);
        
        holder.coachLeft.setText(mArray.get(position).get("left_over"));
        
        // A new listener is made on each bind because the thumbnail and the name views are reused;
        // it holds the current position, so a tap opens the teacher of the row now shown.
        ThumbClickListener thumbClickListener = new ThumbClickListener(position);
        holder.coachThumb.setOnClickListener(thumbClickListener);
        holder.coachName.setOnClickListener(thumbClickListener);
        
        String headpic = mArray.get(position).get("teacher_user_headpic");
        imageLoader.displayImage(headpic,holder.coachThumb, ConstUtils.optionsThumb);
        
        // "left_over" must be present; a value of exactly "0" marks the row as finished. Both
        // branches set every color and visibility they touch, since a recycled view may still show
        // the other state.
        if(mArray.get(position).get("left_over").equals("0")){
        	
        	ColorStateList cntGray = context.getResources().getColorStateList(R.color.gray_coach);
        	holder.coach_item_daytext.setTextColor(cntGray);
        	holder.coachLeft.setTextColor(cntGray);
        	holder.coach_item_daytimetext.setTextColor(cntGray);
        	
        	// Keeps the first 10 characters of "created_on", the "yyyy-MM-dd" part of a date-time
        	// string.
        	String dateChange = date.substring(0, 10);
        	holder.coachTime.setText(dateChange);
        	holder.coachTime.setVisibility(View.VISIBLE);
        	holder.coachTimeIcon.setVisibility(View.GONE);
        }else{
        	// 0xFFFE5F00 is an opaque orange given in ARGB, used for the day count and its labels
        	// on rows that are not finished.
        	holder.coach_item_daytext.setTextColor(0xFFFE5F00);
        	holder.coachLeft.setTextColor(0xFFFE5F00);
        	holder.coach_item_daytimetext.setTextColor(0xFFFE5F00);
        	holder.coachTime.setVisibility(View.GONE);
        	holder.coachTimeIcon.setVisibility(View.VISIBLE);
        }
        
       
		return convertView;
	}
	
	
	/**
	 * Holds the position it was made for and, on a tap, reads that row again to build the intent
	 * for HisHomePageActivity.
	 */
	class ThumbClickListener implements View.OnClickListener{

		int mPosition;
		public ThumbClickListener(int pos){
			mPosition = pos;
		}
		
		@Override
		public void onClick(View v) {
			// "teacher_user_id" is sent as "userId" even when it is null; only the target id has a
			// fallback.
			String userId = mArray.get(mPosition).get("teacher_user_id");
			String targetId = mArray.get(mPosition).get("mobile");
			
			if(targetId == null){	// If mobile is null, use the teacher user name instead.
				targetId = mArray.get(mPosition).get("teacher_user_name");
				
				if(targetId==null){
					// When neither "mobile" nor "teacher_user_name" is present there is no target,
					// so a short toast is shown and no activity is started.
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
