package com.mirirel.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Each list position maps to a header ID through getHeaderId, and getHeaderView supplies the view
 * for that position's header.
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/**
	 * 返回displayingposition的headerview
	 * @param position displayingposition
	 * @param convertView 用于复用视图
	 * @param parent
	 * @return headerview
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * 返回制定位置的headerid
	 */
	long getHeaderId(int position);

}
