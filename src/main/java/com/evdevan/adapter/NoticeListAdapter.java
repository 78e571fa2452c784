/*
 * Shows one notice per string map: sender name, title, date, content, an unread marker and an
 * avatar. The type value decides the title text and whether the avatar is the fixed system icon or
 * a downloaded headpic. getView inflates activity_mynotice only when no recycled view is offered
 * and caches children in a ViewHolder on the tag. On each bind it attaches a fresh
 * ThumbClickListener to the avatar and the name. That listener reads the list again at click time
 * to open HisHomePageActivity for the sender.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class NoticeListAdapter extends BaseAdapter {
	private String listitem_pic_name;
	private Context context;
	/**
	 * Caller-owned rows; both getView and the click listener index into this same list.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	@SuppressWarnings("unused")
	private ImageLoader imageLoader ;

	public NoticeListAdapter(Context context,ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;

		imageLoader = ImageLoader.getInstance();

	}

	@Override
	public int getCount() {
		// One row per notice map.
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
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_mynotice, null);

			holder.noticeLayout = (LinearLayout)convertView.findViewById(R.id.layout_list_item_notice);

			holder.noticeThumb = (RoundedWebImageView)convertView.findViewById(R.id.notice_item_thumb);
			holder.noticeTip = (ImageView) convertView.findViewById(R.id.notice_item_tip);
			holder.noticeName = (TextView)convertView.findViewById(R.id.notice_item_name);
			holder.noticeTime  =(TextView)convertView.findViewById(R.id.notice_item_time);
			holder.noticeTitle =(TextView)convertView.findViewById(R.id.notice_item_title);
			holder.noticeContent = (TextView)convertView.findViewById(R.id.notice_item_content);

			convertView.setTag(holder);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The background is reset on each bind, whether the view is new or recycled.
		holder.noticeLayout.setBackgroundColor(Color.WHITE);

		String username =mArray.get(position).get("username");
		String mobile = mArray.get(position).get("mobile");
		// ConstUtils.getUserName combines the username and mobile fields into the displayed name.
		String nameStr = ConstUtils.getUserName(username,mobile);
		holder.noticeName.setText(nameStr);
		String titleStr = mArray.get(position).get("title");
		// type must be present, because equals is called on it. Types "2" and "5" replace the
		// title with fixed text. "3", "4" and any other type keep the title from the data.
		String type = mArray.get(position).get("type");
		if(type.equals("2")){
			titleStr="回复了你的帖子";
		}else if(type.equals("3")){

		}else if(type.equals("4")){

		}else if(type.equals("5")){
			titleStr="在评论@到了你";
		}
		holder.noticeTitle.setText(titleStr);
		// Uses the first ten characters of createddate. Values shorter than ten characters make
		// substring throw.
		String cdate = mArray.get(position).get("createddate").substring(0, 10);                         	   

		holder.noticeTime.setText(cdate);       
		holder.noticeContent.setText(mArray.get(position).get("content"));
		// A readstatus of "0" shows the unread tip; any other value hides it. The key must be
		// present.
		if(mArray.get(position).get("readstatus").equals("0")){
			holder.noticeTip.setVisibility(View.VISIBLE);
		}else{
			holder.noticeTip.setVisibility(View.GONE);
		}
		// A new listener is made on every bind, so a recycled view always opens the notice now at
		// this position.
		ThumbClickListener thumbClickListener = new ThumbClickListener(position);
		holder.noticeThumb.setOnClickListener(thumbClickListener);
		holder.noticeName.setOnClickListener(thumbClickListener);
		// Types "3" and "4" get the built-in system head icon; all other types download the
		// sender's headpic.
		if(type.equals("3") || type.equals("4") ){
			// 复用的行可能还在下载别人的头像，先取消
			imageLoader.cancelDisplayTask(holder.noticeThumb);
			holder.noticeThumb.setImageResource(R.drawable.icon_head_system);
		}else{
			String headpic = mArray.get(position).get("headpic");
			imageLoader.displayImage(headpic, holder.noticeThumb, ConstUtils.optionsThumb);
		}
		return convertView;
	}



	class ViewHolder{
		LinearLayout noticeLayout;
		RoundedWebImageView noticeThumb;
		ImageView noticeTip;
		TextView noticeName;
		TextView noticeTime;
		TextView noticeTitle;
		TextView noticeContent;		

	}
	/**
	 * 点击此人和头像进入他的个人主页
	 */
	class ThumbClickListener implements OnClickListener{
		/**
		 * The position captured when the row was bound. onClick reads mArray at this index at
		 * click time.
		 */
		int mPosition;  
		public ThumbClickListener(int pos) {  
			mPosition = pos;  
		}  
		@Override
		public void onClick(View v) {
			// The target id prefers mobile and falls back to username. When both are null, a toast
			// is shown and no screen opens. userId is passed on as found, even when null.
			String userId =mArray.get(mPosition).get("user_id");
			String target_id = mArray.get(mPosition).get("mobile");
	   	    if(target_id == null){
	   	    	target_id = mArray.get(mPosition).get("username");
	   	    	if(target_id == null){
	   	    		Toast.makeText(context, "取不到此用户ID", Toast.LENGTH_SHORT).show();
	   	    		return ;
	   	    	}	   	    	
	   	   }
	   	    // Starting from the adapter's context, so that context must be able to launch an
	   	    // activity.
	   	    Intent intent = new Intent(context, HisHomePageActivity.class);
	   	    intent.putExtra("userId", userId);
	   	    intent.putExtra("target_id", target_id);
	   	    context.startActivity(intent);
			
		}
		
	}

}
