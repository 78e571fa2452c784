/*
 * Reuses ScreeningListAdapter unchanged, with the same rows and id-based highlighting, under its
 * own type.
 */
package com.evdevan.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 论文分类筛选的标签列表，行和高亮同会议资讯的 ScreeningListAdapter。
 */
public class PaperScreeningAdapter extends ScreeningListAdapter {

	public PaperScreeningAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
		super(context, arr);
	}
}
