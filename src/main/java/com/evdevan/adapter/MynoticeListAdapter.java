/*
 * Binds notice rows, each a string map, into rows showing date, title and content. HTML markup is
 * stripped from the content before it is shown, and row views are reused through a ViewHolder kept
 * in the tag.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdevan.aq.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class MynoticeListAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;

	public MynoticeListAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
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
					R.layout.listview_item_mynotice, null);
			holder.noticeDate = (TextView) convertView
					.findViewById(R.id.list_notice_date);
			holder.noticeTitle = (TextView) convertView
					.findViewById(R.id.list_notice_title);			
			holder.noticeContent =(TextView)convertView.findViewById(R.id.list_notice_desc);			 		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The date is shown exactly as stored, with no ten-character cut.
		holder.noticeDate.setText(mArray.get(position).get("createdate"));
		holder.noticeTitle.setText(mArray.get(position).get("title"));		
		String content = mArray.get(position).get("content");
        
		// setText is inside the try. If filtering throws, for example when content is null and the
		// matcher gets a null input, the error is only printed and a recycled row keeps the
		// previous notice's text.
		try{ 		
			// Removes every "<...>" tag, then turns "&nbsp;" into spaces; e.g. "<p>a&nbsp;b</p>"
			// becomes "a b". Other entities stay as they are.
			Pattern p_html = Pattern.compile("<[^>]+>",Pattern.CASE_INSENSITIVE); 	 			
			 content = p_html.matcher(content).replaceAll(""); 
		     content = content.replaceAll("&nbsp;", " ");	  
		     holder.noticeContent.setText(content);			
		}catch(Exception e){ 	 			
			System.err.println("过滤html标签出错 "+e.getMessage()); 	 		
		}
		return convertView;
	}

	class ViewHolder {
		TextView noticeDate;
		TextView noticeTitle;
		TextView noticeContent;

	}
}
