/*
 * Shows tag maps as list rows with their tagname and highlights the row whose "id" string matches
 * the selected tag id, so the highlight stays with the tag wherever its row sits. Rows use the
 * left-sub item layout and are recycled through a ViewHolder.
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

/**
 * 筛选的标签列表（会议资讯，论文分类也用它）。每行是一个标签 {"id","tagname"}，第一行是调用者自己加的"全部"(id 0)。
 * setSelectItem 给的是标签的 id，不是行号：id 相同的那一行高亮。
 */
public class ScreeningListAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private int selectTagId = 0;

	public ScreeningListAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
		this.context = context;
		this.mArray = arr;
	}

	/** 选中的标签 id */
	public void setSelectItem(int tagId) {
		// Needs notifyDataSetChanged afterwards to repaint the rows.
		selectTagId = tagId;
	}

	@Override
	public int getCount() {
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_left_sub, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_list_item_left_sub);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvName.setText(mArray.get(position).get("tagname"));
		// 被选中的标签：粉色字、白底；其他：深色字、灰底
		if (("" + selectTagId).equals(mArray.get(position).get("id"))) {
			holder.tvName.setSelected(true);
			holder.tvName.setTextColor(context.getResources().getColor(R.color.general_pink));
			convertView.setBackgroundColor(0xFFFFFFFF);
		} else {
			holder.tvName.setSelected(false);
			holder.tvName.setTextColor(0xFF333333);
			convertView.setBackgroundColor(0xFFF2F2F2);
		}
		return convertView;
	}

	class ViewHolder {
		TextView tvName;
	}
}
