/*
 * Binds voucher maps to list rows: the voucher picture loaded by the shared ImageLoader from
 * IMGURL plus picname, the creation date cut to its first ten characters, and a status label with
 * an overlay icon. Rows are recycled through a ViewHolder stored in the view's tag.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevan.aq.R;
import com.evdevan.utils.ConstUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的现金券列表。每行 {"id","couponid","status","createdate","picname"}：券的图片(IMGURL+picname)，
 * 领取日期，以及状态：1 可用，0 已使用，2 已冻结(后两种在券上盖一个图标)。
 */
public class MyaccountAdapter extends BaseAdapter {
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private ImageLoader imageLoader;

	public MyaccountAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
		this.context = context;
		this.mArray = arr;
		imageLoader = ImageLoader.getInstance();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_myaccount, null);
			holder.ivVoucher = (ImageView) convertView.findViewById(R.id.iv_list_voucher);
			holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_voucher_status);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.text_review);
			holder.tvDate = (TextView) convertView.findViewById(R.id.lv_item_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> item = mArray.get(position);
		// The image is requested on every bind, so a recycled row is always pointed at the current
		// voucher's picture.
		imageLoader.displayImage(ConstUtils.IMGURL + item.get("picname"), holder.ivVoucher, ConstUtils.options);

		String date = item.get("createdate");
		// A 19-character timestamp is cut to its first 10 characters; shorter or null values are
		// shown as they are.
		holder.tvDate.setText(date != null && date.length() >= 10 ? date.substring(0, 10) : date);

		String status = item.get("status");
		// Only "0" and "2" show the overlay icon; any other value, a missing one included, counts
		// as usable and hides it, which also clears an icon left on a recycled row.
		if ("0".equals(status)) {		// 已使用
			holder.tvStatus.setText("已使用");
			holder.ivStatus.setImageResource(R.drawable.icon_voucher_userd);
			holder.ivStatus.setVisibility(View.VISIBLE);
		} else if ("2".equals(status)) {	// 已冻结
			holder.tvStatus.setText("已冻结");
			holder.ivStatus.setImageResource(R.drawable.icon_voucher_overdue);
			holder.ivStatus.setVisibility(View.VISIBLE);
		} else {	// 可使用
			holder.tvStatus.setText("可使用");
			holder.ivStatus.setVisibility(View.GONE);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView ivVoucher;
		ImageView ivStatus;
		TextView tvStatus;
		TextView tvDate;
	}
}
