/*
 * Binds system notices from a list of string maps into rows showing title, date, content and an
 * unread marker. getView inflates activity_mynotice_system only when no recycled view is offered
 * and keeps the looked-up children in a ViewHolder on the tag. Every call rewrites the text fields
 * and the marker's visibility from the map at that position. This adapter never assigns an image
 * or a click listener to the thumbnail it caches.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevan.aq.R;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeListSystemAdapter extends BaseAdapter {
	private String listitem_pic_name;
	private Context context;
	/**
	 * The list comes from the caller and is read in place for counts and binding.
	 */
	public ArrayList<HashMap<String, String>> mArray;

	@SuppressWarnings("unused")
	private ImageLoader imageLoader ;

	public NoticeListSystemAdapter(Context context,ArrayList<HashMap<String, String>> array) {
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
		// Children are found once per inflated view; recycled views return their holder via
		// getTag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.activity_mynotice_system, null);

			holder.noticeLayout = (LinearLayout)convertView.findViewById(R.id.layout_list_item_system);

			holder.noticeThumb = (RoundedWebImageView)convertView.findViewById(R.id.system_item_thumb);
			holder.noticeTip = (ImageView) convertView.findViewById(R.id.system_item_tip);
			holder.noticeText = (TextView)convertView.findViewById(R.id.system_item_text);
			holder.noticeTime  =(TextView)convertView.findViewById(R.id.system_item_time);
			holder.noticeContent = (TextView)convertView.findViewById(R.id.system_item_content);

			convertView.setTag(holder);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.noticeLayout.setBackgroundColor(Color.WHITE);

		// The title goes straight into noticeText without any type-based override.
		String titleStr = mArray.get(position).get("title");
		holder.noticeText.setText(titleStr);
		// Keeps the leading ten characters of createddate, e.g. "yyyy-MM-dd HH:mm" becomes
		// "yyyy-MM-dd". Shorter values throw.
		String cdate = mArray.get(position).get("createddate").substring(0, 10);                         	   

		holder.noticeTime.setText(cdate);       
		holder.noticeContent.setText(mArray.get(position).get("content"));
		// Unread notices (readstatus "0") show the tip and all others hide it, so a recycled row
		// never keeps a stale marker.
		if(mArray.get(position).get("readstatus").equals("0")){
			holder.noticeTip.setVisibility(View.VISIBLE);
		}else{
			holder.noticeTip.setVisibility(View.GONE);
		}
		return convertView;
	}



	/**
	 * Cached children for one system notice row.
	 */
	class ViewHolder{
		LinearLayout noticeLayout;
		RoundedWebImageView noticeThumb;
		ImageView noticeTip;
		TextView noticeText;
		TextView noticeTime;
		TextView noticeContent;		

	}
}
