/*
 * Binds each row of a news-style list from string maps, showing a title, an image loaded from a
 * base URL plus a per-row file name, and, depending on the list number given to the constructor,
 * the creation date. Rows are recycled through a ViewHolder kept in each view's tag.
 */
package com.evdevan.adapter;

import android.content.Context;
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

public class ConferInfosListAdapter extends BaseAdapter {
	
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private String listitem_pic_name;
	/**
	 * Picks the date display: 1 shows the date, 2 hides it, and any other value leaves the date
	 * view as it was.
	 */
	private int listNo;
	
	private ImageLoader imageLoader;

	class ViewHolder {
		LinearLayout newsLayout;
		ImageView newsPic;
		TextView newsTitle;
		TextView newsCreatedate;
		TextView newsDescription;
	}

	public ConferInfosListAdapter(Context ctx,ArrayList<HashMap<String, String>> arr, int listNo) {
		super();
		this.context = ctx;
		this.mArray = arr;
		this.listNo = listNo;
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
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			// A fresh row caches its children in a ViewHolder set as the tag; a recycled row gets
			// that holder back.
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listview_item_news, null);
			holder.newsLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_news);
			holder.newsPic = (ImageView) convertView.findViewById(R.id.iv_list_pic);
			holder.newsTitle = (TextView) convertView.findViewById(R.id.tv_list_news_title);
			holder.newsCreatedate = (TextView) convertView.findViewById(R.id.tv_list_news_createdate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.newsTitle.setText(mArray.get(position).get("title"));
		
		// The date is cut before the listNo check, so "createdate" must be present and at least 10
		// characters long even when the date stays hidden; a "yyyy-MM-dd HH:mm:ss" value gives
		// "yyyy-MM-dd".
		String date = mArray.get(position).get("createdate").substring(0, 10);
		
		if(listNo==1){
			holder.newsCreatedate.setVisibility(View.VISIBLE);
			holder.newsCreatedate.setText(date);
		}else if(listNo==2){
			// INVISIBLE hides the date but still keeps its space in the layout, so rows line up
			// the same way in both modes.
			holder.newsCreatedate.setVisibility(View.INVISIBLE);
		}

		ImageView listitem = (ImageView) convertView.findViewById(R.id.iv_list_sp);
		// The image URL is ConstUtils.IMGURL with the row's "listitem_pic_name" appended; it is
		// loaded with the general display options and not the thumbnail ones the other adapters
		// use.
		listitem_pic_name = ConstUtils.IMGURL + mArray.get(position).get("listitem_pic_name");
        
		imageLoader.displayImage(listitem_pic_name,holder.newsPic, ConstUtils.options);

		return convertView;
	}
}
