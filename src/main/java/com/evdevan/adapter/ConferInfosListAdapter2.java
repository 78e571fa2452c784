/*
 * Binds a list of string maps to rows of one news-style layout for a ListView. Each row shows the
 * map's title, the first ten characters of its createdate, and an image that the shared
 * ImageLoader loads from ConstUtils.IMGURL followed by the row's listitem_pic_name. The
 * constructor's type argument decides whether the date is shown. Recycled rows keep their child
 * views in a ViewHolder stored as the view tag, so findViewById runs only when a row is first
 * inflated. mArray is held by reference, so callers that change it must call notifyDataSetChanged.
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

public class ConferInfosListAdapter2 extends BaseAdapter {

	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
    private String listitem_pic_name;
    private ImageLoader imageLoader;
    
    /**
     * Row mode from the constructor: 1 shows the date, 2 makes it invisible while keeping its
     * space, and any other value leaves the date view as it was.
     */
    private int listNo;

	public ConferInfosListAdapter2(Context context,
			ArrayList<HashMap<String, String>> array, int type) {
		this.context = context;
		this.mArray = array;
		this.listNo = type;
		this.imageLoader = ImageLoader.getInstance();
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
		// A null convertView means no row can be reused, so the layout is inflated and its views
		// are cached in a new holder. Otherwise the holder set as the tag on first inflation is
		// read back.
		if (convertView == null) {
			holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.listview_item_news2, null);

            holder.newsLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_news);
            holder.newsPic = (ImageView) convertView.findViewById(R.id.iv_list_pic);
            holder.newsTitle = (TextView) convertView.findViewById(R.id.tv_list_news_title);
            holder.newsCreatedate = (TextView) convertView.findViewById(R.id.tv_list_news_createdate);
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.newsTitle.setText(mArray.get(position).get("title"));
		String createdate = mArray.get(position).get("createdate");
		// Needs a createdate of at least ten characters, or substring throws
		// StringIndexOutOfBoundsException. A value in the form yyyy-MM-dd HH:mm:ss becomes
		// yyyy-MM-dd.
		createdate = createdate.substring(0, 10);
        if (listNo == 1) {
            holder.newsCreatedate.setVisibility(View.VISIBLE);
            holder.newsCreatedate.setText(createdate);
        } else if (listNo == 2) {
            holder.newsCreatedate.setVisibility(View.INVISIBLE);
        }
        
        ImageView sp = (ImageView) convertView.findViewById(R.id.iv_list_sp);

        listitem_pic_name = ConstUtils.IMGURL
                + mArray.get(position).get("listitem_pic_name");
        // The URL is plain concatenation, so a missing key appends the text "null". Loading runs
        // on every bind, so a reused ImageView gets this row's picture instead of the one from its
        // earlier position.
        imageLoader.displayImage(listitem_pic_name, holder.newsPic, ConstUtils.options);
        
		return convertView;
	}

    class ViewHolder {
		LinearLayout newsLayout;
        ImageView newsPic;
		TextView newsTitle;
		TextView newsDescription;
		TextView newsCreatedate;
	}
}
