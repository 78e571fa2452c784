/*
 * Binds the user's paper rows, each a string map, into a layout with a title and an optional
 * description, and reuses row views through a ViewHolder kept in the view's tag.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdevan.aq.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MypaperListAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;

	public MypaperListAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
		this.context = context;
		this.mArray = arr;
	}

	@Override
	public int getCount() {
		return this.mArray.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.mypaper_listview_item, null);
			holder.paperTitle = (TextView) convertView
					.findViewById(R.id.list_paper_title);
			holder.paperDesc = (TextView) convertView
					.findViewById(R.id.list_paper_desc);	
			holder.paperCreatedate = (TextView) convertView
					.findViewById(R.id.tv_list_paper_createdate);	
			holder.papercheckBox = (CheckBox) convertView
					.findViewById(R.id.mypaper_checkBox1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.paperTitle.setText(mArray.get(position).get("title"));
		// The description is hidden when it is empty or holds the literal text "null". A row with
		// no description key makes equals throw NullPointerException. The visible branch sets
		// VISIBLE again because the row view may be recycled from one that was hidden.
		if(mArray.get(position).get("description").equals("") || mArray.get(position).get("description").equals("null"))
			holder.paperDesc.setVisibility(View.GONE);
		else {
		  	holder.paperDesc.setVisibility(View.VISIBLE);
		holder.paperDesc.setText(mArray.get(position).get("description"));
	
		}
		
		return convertView;
	}

	class ViewHolder {
		TextView paperTitle;
		TextView paperDesc;
		TextView paperCreatedate;	 
		CheckBox papercheckBox;
	}
}
