/*
 * Binds a list of string maps to news rows that have no description line. Header rows (realflg
 * "1") show a fixed label plus the iv_list_sp marker. Article rows show the title, the date part
 * of createdate and an optional picture loaded through the ImageLoader singleton. Views are
 * inflated only when no recycled view is offered; a ViewHolder kept on the tag carries the cached
 * children. Every branch then rewrites the fields and visibilities it shares with the other
 * branch.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevan.aq.R;
import com.evdevan.utils.ConstUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsListAdapter3 extends BaseAdapter {
	private String listitem_pic_name;
	private Context context;
	/**
	 * The adapter reads this caller-owned list directly on every getCount and getView call.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	
	@SuppressWarnings("unused")
	private ImageLoader imageLoader ;
		
	public NewsListAdapter3(Context context,ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;
			
		 imageLoader = ImageLoader.getInstance();
			
	}
	
	@Override
	public int getCount() {
		// Headers and articles each count as one row.
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids equal positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// New views are inflated and their children cached; a recycled view yields its holder from
		// the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_news, null);
			holder.newsPic = (ImageView) convertView.findViewById(R.id.iv_list_pic);
			holder.newsLayout = (LinearLayout)convertView.findViewById(R.id.layout_list_item_news);
			holder.newsTitle = (TextView)convertView.findViewById(R.id.tv_list_news_title);
			holder.newsCreatedate= (TextView)convertView.findViewById(R.id.tv_list_news_createdate);
			
			convertView.setTag(holder);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The marker is looked up on every bind rather than held in the holder. Both branches set
		// its visibility, so a recycled row never carries over the other kind's state.
		ImageView sIV = (ImageView) convertView.findViewById(R.id.iv_list_sp);
		
		// Header detection needs a realflg entry in every map, because equals is called on the
		// looked-up value.
		if(mArray.get(position).get("realflg").equals("1")){
 	    	holder.newsLayout.setBackgroundColor(Color.rgb(241, 239, 244));
 	    	holder.newsPic.setVisibility(View.GONE);
 	    	// Only header rows set this marker visible; article rows hide it again.
 	    	sIV.setVisibility(View.VISIBLE);
 	    	holder.newsTitle.setText("▼ 新视野");
 	    	holder.newsTitle.setGravity(Gravity.CENTER_VERTICAL);
 	    	holder.newsCreatedate.setVisibility(View.GONE);
       }else{
    	     	
 	    	// Resets the background and picture that the header branch changes, since the view may
 	    	// have been a header before.
 	    	holder.newsLayout.setBackgroundColor(Color.WHITE);
 	    	holder.newsPic.setVisibility(View.VISIBLE);
 	    	sIV.setVisibility(View.GONE);
 	    	holder.newsTitle.setText(mArray.get(position).get("title"));
 	        // Cuts createdate to ten characters, e.g. "yyyy-MM-dd HH:mm" gives "yyyy-MM-dd".
 	        // Shorter strings throw.
 	        String cdate = mArray.get(position).get("createdate").substring(0, 10);                         	   
 	        holder.newsCreatedate.setVisibility(View.VISIBLE);
 	        holder.newsCreatedate.setText(cdate);
 	        // Empty names and the literal "null" hide the picture view; any other name is loaded
 	        // from ConstUtils.IMGURL plus the name.
 	        if(!"".equals(mArray.get(position).get("listitem_pic_name")) && !"null".equals(mArray.get(position).get("listitem_pic_name"))){
 	        	listitem_pic_name = ConstUtils.IMGURL + mArray.get(position).get("listitem_pic_name");
 	        	imageLoader.displayImage(listitem_pic_name, holder.newsPic, ConstUtils.options);	        	
 	         }else{
 	        	 holder.newsPic.setVisibility(View.GONE);
 	         }
       }
		
		return convertView;
	}
	
	
	
	/**
	 * One row's cached child views.
	 */
	class ViewHolder{
		ImageView newsPic;
		LinearLayout newsLayout;
		TextView newsTitle;
		TextView newsDescription;
		TextView newsCreatedate;
	}

}
