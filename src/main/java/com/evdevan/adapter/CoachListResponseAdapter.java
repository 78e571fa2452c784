/*
 * Binds each row of a coaching list with action buttons from string maps. Each row shows the
 * title, duration, coin amount, days left and a masked, shortened teacher name with an avatar.
 * Every row gets an appeal button, which opens AppealbackActivity, and an evaluate button, which
 * starts evaluatebackActivity for a result from the hosting MyCoachListActivity. Tapping the
 * avatar or the name opens the teacher's home page through ThumbClickListener. The "is_comment"
 * and "left_over" values decide which buttons are enabled and which color scheme the row uses.
 */
package com.evdevan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.activity.AppealbackActivity;
import com.evdevan.activity.HisHomePageActivity;
import com.evdevan.activity.MyCoachListActivity;
import com.evdevan.activity.evaluatebackActivity;
import com.evdevan.aq.R;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class CoachListResponseAdapter extends BaseAdapter {

	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private String listitem_pic_name;
	private ImageLoader imageLoader;
	private static int nposition;
	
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
		TextView coachtext;
		TextView coach_item_daytext;
		TextView coach_item_daytimetext;
		Button coachEvaluate;
		Button coachAppeal;
	}
	
	public CoachListResponseAdapter(Context ctx,ArrayList<HashMap<String, String>> arr) {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder ;
		
        // Fresh views cache their children in a ViewHolder set as the tag, including the two
        // buttons and the extra text views; recycled views get that holder back from the tag.
        if (convertView == null) {
			holder = new ViewHolder();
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
			holder.coachEvaluate = (Button) convertView.findViewById(R.id.coach_item_evaluate);
			holder.coachAppeal = (Button) convertView.findViewById(R.id.coach_item_appeal);
			holder.coachtext = (TextView) convertView.findViewById(R.id.coach_item_coachmoney_text);
			holder.coach_item_daytext =  (TextView) convertView.findViewById(R.id.coach_item_daytext);
			holder.coach_item_daytimetext =  (TextView) convertView.findViewById(R.id.coach_item_daytimetext);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
        
        holder.coachLayout.setBackgroundColor(0xFFFFFFFF);
        
        holder.coachPaperName.setText(mArray.get(position).get("title"));
        String date = mArray.get(position).get("created_on");
        holder.coachDuration.setText(mArray.get(position).get("duration"));
        holder.coachCoins.setText(mArray.get(position).get("coin"));
        
        String userName = mArray.get(position).get("teacher_user_name");
        
        // A name accepted as a phone number keeps its first 3 characters and everything from index
        // 8 on, around "***"; an 11-digit number becomes 9 characters.
        if(ConstUtils.checkMobilePhoneNumber(userName)){
        	userName = String.format("%s***%s", userName.substring(0, 3),userName.substring(8));
        }
        
        // Names longer than 7 characters are cut to their first 6 and given "..."; a masked
        // 9-character number therefore shows as its first 3 digits, "***" and "...", while a
        // 7-character name is shown whole.
        if(userName.length()>7){
        	String userNameChange = userName.substring(0, 6);
        	 holder.coachName.setText(userNameChange + "...");
        }else{
        	
        	 holder.coachName.setText(userName);
        }
        
        holder.coachLeft.setText(mArray.get(position).get("left_over"));
        
        ThumbClickListener thumbClickListener = new ThumbClickListener(position);
        holder.coachThumb.setOnClickListener(thumbClickListener);
        holder.coachName.setOnClickListener(thumbClickListener);
        
        String headpic = mArray.get(position).get("teacher_user_headpic");
        imageLoader.displayImage(headpic,holder.coachThumb, ConstUtils.optionsThumb);
        
        // A drawable with a 1-pixel black outline is made on each bind and used as the background
        // of both buttons.
        GradientDrawable gd = new GradientDrawable();
        gd.setStroke(1, 0xFF000000);
        
		 // The appeal label and the coin caption are set again on every bind, and both buttons are
		 // made visible, so a recycled view always starts from the same base state.
		 holder.coachAppeal.setText("申诉");
		 holder.coachtext.setText("  天，已支付金币  ");
        holder.coachEvaluate.setVisibility(View.VISIBLE);
        holder.coachAppeal.setVisibility(View.VISIBLE);
        holder.coachEvaluate.setBackgroundDrawable(gd);
        holder.coachAppeal.setBackgroundDrawable(gd);
        
        // Sends the row's "id" as "tutor_id" and its "teacher_user_id" to the appeal screen, and
        // reads them only at tap time from the captured position.
        holder.coachAppeal.setOnClickListener(new View.OnClickListener(){

        	@Override
			public void onClick(View v) {
        		
				Intent intent = new Intent(context, AppealbackActivity.class);
				String tutor_id = mArray.get(position).get("id");
				String teacher_user_id = mArray.get(position).get("teacher_user_id");
				intent.putExtra("tutor_id", tutor_id);
				intent.putExtra("teacher_user_id", teacher_user_id);
				context.startActivity(intent);
			}
        	
        });
        
        holder.coachEvaluate.setOnClickListener(new View.OnClickListener(){

        	@Override
			public void onClick(View v) {
        		
				// The context must be a MyCoachListActivity, because the cast below uses it to
				// start the screen for a result with request code 1. The row's id, teacher id,
				// name, avatar and int position go along as extras.
				Intent intent = new Intent(context, evaluatebackActivity.class);
				String tutor_id = mArray.get(position).get("id");
				String teacher_user_id = mArray.get(position).get("teacher_user_id");
				String teacher_user_name = mArray.get(position).get("teacher_user_name");
				String teacher_user_headpic = mArray.get(position).get("teacher_user_headpic");
				intent.putExtra("tutor_id", tutor_id);
				intent.putExtra("teacher_user_id", teacher_user_id);
				intent.putExtra("teacher_user_name", teacher_user_name);
				intent.putExtra("teacher_user_headpic", teacher_user_headpic);
				intent.putExtra("position", position);
				((MyCoachListActivity)context).startActivityForResult(intent, 1);
			}
        	
        });
        
        
        // Gray is used for disabled or finished parts and pink for active buttons; both are read
        // from resources on each bind.
        ColorStateList cntGray =  context.getResources().getColorStateList(R.color.gray_coach);
    	ColorStateList cntPink =  context.getResources().getColorStateList(R.color.general_pink);
        
        // Evaluation is disabled once the row is already commented ("is_comment" equals "1") or
        // has no days left; both keys must be present. The label is the same in both branches, and
        // only the enabled state and the color change.
        if(mArray.get(position).get("is_comment").equals("1") || mArray.get(position).get("left_over").equals("0")){
        	holder.coachEvaluate.setText("评价");
        	holder.coachEvaluate.setEnabled(false);
        	holder.coachEvaluate.setTextColor(cntGray);
        }else{
        	holder.coachEvaluate.setTextColor(cntPink);
        	holder.coachEvaluate.setText("评价");
        	holder.coachEvaluate.setEnabled(true);
        }
       
        // Because View.setOnClickListener makes a view clickable, these setClickable calls must
        // run after the listener is set above, or the finished-row appeal button would become
        // clickable again. The date, icon and color rules match the finished and active states.
        if(mArray.get(position).get("left_over").equals("0")){
    		holder.coachAppeal.setTextColor(cntGray);
    		holder.coachAppeal.setClickable(false);
        	
        	holder.coach_item_daytext.setTextColor(cntGray);
        	holder.coachLeft.setTextColor(cntGray);
        	holder.coach_item_daytimetext.setTextColor(cntGray);
        	
        	// Shows only the first 10 characters of "created_on", so the value must be at least
        	// that long on finished rows.
        	String dateChange = date.substring(0, 10);
        	holder.coachTime.setText(dateChange);
        	holder.coachTime.setVisibility(View.VISIBLE);
        	holder.coachTimeIcon.setVisibility(View.GONE);
        }else{
        	holder.coachAppeal.setTextColor(cntPink);
    		holder.coachAppeal.setClickable(true);
        	holder.coach_item_daytext.setTextColor(0xFFFE5F00);
        	holder.coachLeft.setTextColor(0xFFFE5F00);
        	holder.coach_item_daytimetext.setTextColor(0xFFFE5F00);
        	holder.coachTime.setVisibility(View.GONE);
        	holder.coachTimeIcon.setVisibility(View.VISIBLE);
        }
        
       
		return convertView;
	}
	
	
	class ThumbClickListener implements View.OnClickListener{

		int mPosition;
		public ThumbClickListener(int pos){
			mPosition = pos;
		}
		
		@Override
		public void onClick(View v) {
			String userId = mArray.get(mPosition).get("teacher_user_id");
			// TextUtils.isEmpty counts both null and "" as missing, so an empty mobile value also
			// falls back to the teacher's user name.
			String targetId = mArray.get(mPosition).get("mobile");
			
			if(TextUtils.isEmpty(targetId)){	// 没有手机号时用老师的用户名
				targetId = mArray.get(mPosition).get("teacher_user_name");
				
				if(TextUtils.isEmpty(targetId)){
					// With no usable mobile value or user name, only a short toast is shown and no
					// home page is opened.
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
