/*
 * Feeds a ListView with news rows built from a list of string maps. Each map is either a section
 * header (realflg "1") or an article with title, description, createdate and an optional picture
 * name. getView inflates listview_item_news only when no recycled view is offered, and caches the
 * child views in a ViewHolder kept on the view's tag. It then rebinds every field on each call, so
 * each branch has to reset any visibility or colour the other branch changes. Pictures load
 * asynchronously through the ImageLoader singleton, using URLs that start with ConstUtils.IMGURL.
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

public class NewsListAdapter2 extends BaseAdapter {
	/**
	 * Holds the picture URL of the row being bound. Each getView call overwrites it and reads it
	 * only within that same call.
	 */
	private String listitem_pic_name;
	private Context context;
	/**
	 * The constructor stores the caller's list itself, so row count and contents follow whatever
	 * the owner later puts into it.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	
	@SuppressWarnings("unused")
	private ImageLoader imageLoader ;
		
	public NewsListAdapter2(Context context,ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;
			
		 imageLoader = ImageLoader.getInstance();
			
	}
	
	@Override
	public int getCount() {
		// One row per map, header rows included.
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an id follows the slot, not the item, when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Children are looked up once per inflated view and then reached through the holder when
		// the view is recycled.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_news, null);
			holder.newsPic = (ImageView) convertView.findViewById(R.id.iv_list_pic);
			holder.newsLayout = (LinearLayout)convertView.findViewById(R.id.layout_list_item_news);
			holder.newsTitle = (TextView)convertView.findViewById(R.id.tv_list_news_title);
			holder.newsCreatedate= (TextView)convertView.findViewById(R.id.tv_list_news_createdate);
			holder.newsDescription= (TextView)convertView.findViewById(R.id.tv_list_news_description);
			convertView.setTag(holder);			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ImageView sIV = (ImageView) convertView.findViewById(R.id.iv_list_sp);
		
		// A row is a header when its realflg value equals "1". The key must be present, because
		// equals is called on the looked-up value.
		if(mArray.get(position).get("realflg").equals("1")){
 	    	holder.newsLayout.setBackgroundColor(Color.rgb(241, 239, 244));
 	    	holder.newsPic.setVisibility(View.GONE);
 	    	// Header rows show a fixed label and hide the picture, date and description.
 	    	holder.newsTitle.setText("▼ 新视野");
 	    	holder.newsTitle.setGravity(Gravity.CENTER_VERTICAL);
 	    	holder.newsCreatedate.setVisibility(View.GONE);
 	    	holder.newsDescription.setVisibility(View.GONE);
       }else{
    	     	
 	    	// Article rows restore the white background and picture visibility, because a recycled
 	    	// view may last have shown a header.
 	    	holder.newsLayout.setBackgroundColor(Color.WHITE);
 	    	holder.newsPic.setVisibility(View.VISIBLE);
 	    	holder.newsTitle.setText(mArray.get(position).get("title"));
 	        holder.newsDescription.setText(mArray.get(position).get("description"));
	    	// The description is hidden when the title already fills two lines and shown when it
	    	// fills one. Any other line count leaves the visibility from the view's previous use.
	    	if(holder.newsTitle.getLineCount()==2){
	    		holder.newsDescription.setVisibility(View.GONE);
	    	}else if(holder.newsTitle.getLineCount()==1){
	    		holder.newsDescription.setVisibility(View.VISIBLE);
	    	}
 	        // Keeps the first ten characters, e.g. "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd". A
 	        // shorter value makes substring throw.
 	        String cdate = mArray.get(position).get("createdate").substring(0, 10);                         	   
 	        holder.newsCreatedate.setVisibility(View.VISIBLE);
 	        holder.newsCreatedate.setText(cdate);
 	        // The picture loads only when its name is neither empty nor the literal text "null".
 	        // Otherwise the view is hidden, so a recycled row shows no earlier image.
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
	 * Cached children of one inflated row, reused for as long as that view is recycled.
	 */
	class ViewHolder{
		ImageView newsPic;
		LinearLayout newsLayout;
		TextView newsTitle;
		TextView newsDescription;
		TextView newsCreatedate;
	}

}
