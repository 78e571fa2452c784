/*
 * Binds news rows, each a string map, into list items. A row whose realflg is "1" is drawn as a
 * grey section header with fixed text. Every other row shows its title, date and an optional
 * picture loaded through the shared ImageLoader. Row views are reused through a ViewHolder kept in
 * the tag, so each branch sets background and visibility again.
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

public class NewsListAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private ImageLoader imageLoader;
	private String listitem_pic_name;

	public NewsListAdapter(Context context,	ArrayList<HashMap<String, String>> arr) {
		this.context = context;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listview_item_news, null);
			holder.newsPic = (ImageView) convertView.findViewById(R.id.iv_list_pic);
			holder.newsLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_news);
			holder.newsTitle = (TextView) convertView.findViewById(R.id.tv_list_news_title);
			holder.newsCreatedate = (TextView) convertView.findViewById(R.id.tv_list_news_createdate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageView viewSp = (ImageView) convertView
				.findViewById(R.id.iv_list_sp);
		// realflg must be present in every row, or equals throws NullPointerException. Any value
		// other than "1" is drawn as a news item.
		if (mArray.get(position).get("realflg").equals("1")) {
			// section header row
			holder.newsLayout.setBackgroundColor(Color.rgb(241, 239, 244));
			holder.newsPic.setVisibility(View.GONE);
			holder.newsTitle.setText("▼ 新视野");
			holder.newsTitle.setGravity(Gravity.CENTER_VERTICAL);
			holder.newsCreatedate.setVisibility(View.GONE);
		} else {
			holder.newsLayout.setBackgroundColor(Color.WHITE);
			holder.newsPic.setVisibility(View.VISIBLE);
			holder.newsTitle.setText(mArray.get(position).get("title"));
			// Only the first ten characters of createdate are shown, so it must be at least ten
			// long or substring throws.
			String date = mArray.get(position).get("createdate").substring(0, 10);
			holder.newsCreatedate.setVisibility(View.VISIBLE);
			holder.newsCreatedate.setText(date);
		
			 
			// The picture is hidden for an empty name or the literal text "null". Otherwise the
			// name is appended to ConstUtils.IMGURL to form the URL, held in a field that each
			// bind overwrites.
			if("".equals(mArray.get(position).get("listitem_pic_name")) || "null".equals(mArray.get(position).get("listitem_pic_name"))){
				holder.newsPic.setVisibility(View.GONE);
			}else {				
				listitem_pic_name = ConstUtils.IMGURL+ mArray.get(position).get("listitem_pic_name");	
				imageLoader.displayImage(listitem_pic_name, holder.newsPic, ConstUtils.options);
			}			
		}
		return convertView;
	}

	class ViewHolder {
		TextView newsTitle;
		TextView newsDescription;
		LinearLayout newsLayout;
		ImageView newsPic;
		TextView newsCreatedate;

	}
}
