/*
 * Adapts a list of subgroup maps to list rows showing each subgroupname, with the row whose
 * position equals selectItem in pink text on white and the others dark on grey. Rows are recycled
 * through a ViewHolder kept in the view's tag.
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
 * 会议信息界面左侧的子分组列表。每行 {"subgroup_id","subgroupname"}；setSelectItem 给的是行号，
 * 那一行高亮。开始时第一个子分组被选中，和右侧先加载的分组一致。
 */
public class InfoLeftSubListAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private int selectItem = 0;

	public InfoLeftSubListAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
		this.context = context;
		this.mArray = arr;
	}

	/**
	 * Takes a row index, not a subgroup id; the caller must call notifyDataSetChanged for the
	 * highlight to move.
	 */
	public void setSelectItem(int position) {
		selectItem = position;
	}

	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null, so callers read rows from mArray directly.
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
		holder.tvName.setText(mArray.get(position).get("subgroupname"));
		// Both branches set text colour, background and selected state, because a recycled row may
		// arrive styled for the other case.
		if (position == selectItem) {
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
