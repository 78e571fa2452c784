/*
 * Binds invite rows, each a string map, into rows showing a masked friend id, a progress text and
 * a date, and reuses row views through a ViewHolder kept in the tag.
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

public class MyinviteAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;

	public MyinviteAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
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
					R.layout.listview_item_myinvite, null);
			holder.listFriendId = (TextView) convertView
					.findViewById(R.id.lv_item_friend_id);
			holder.listProgress = (TextView) convertView
					.findViewById(R.id.lv_item_progress);
			holder.listDate = (TextView) convertView
					.findViewById(R.id.lv_item_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An eleven-character username is masked to its first three and last three characters
		// around five asterisks, so "abcdefghijk" shows as "abc*****ijk". Any other length is
		// shown whole.
		if (mArray.get(position).get("username").length() == 11) {
			String startNo = mArray.get(position).get("username").substring(0, 3);// 截取字符串前3位
			String endNo = mArray.get(position).get("username").substring(8, 11);// 截取字符串后3位
			holder.listFriendId.setText(startNo + "*****" + endNo);
		} else {
			holder.listFriendId.setText(mArray.get(position).get("username"));
		}
		// Status and createdate show only their first ten characters, so a non-empty value shorter
		// than ten throws StringIndexOutOfBoundsException. An empty value sets an empty text,
		// which clears what a recycled row showed.
		if (!mArray.get(position).get("status").equals("")) {
			holder.listProgress.setText(mArray.get(position).get("status")
					.substring(0, 10));
		} else {
			holder.listProgress.setText("");
		}

		if (!mArray.get(position).get("createdate").equals("")) {
			holder.listDate.setText(mArray.get(position).get("createdate")
					.substring(0, 10));
		} else {
			holder.listDate.setText("");
		}

		return convertView;
	}

	class ViewHolder {
		TextView listFriendId;
		TextView listProgress;
		TextView listDate;

	}
}
