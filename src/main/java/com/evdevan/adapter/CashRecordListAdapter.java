/*
 * Binds each row of a cash record list from string maps, where a row is either a month header or a
 * single transaction. The list asks getItemViewType for each position; the "isMonth" flag picks
 * type 1 (header) or type 0 (transaction). Both types inflate the same layout, so getView only
 * switches which of the two sub-layouts is visible. A transaction row shows a weekday label, the
 * "MM-dd" part of its timestamp, a signed coin amount, a type label and an avatar loaded through
 * the shared ImageLoader.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevan.aq.R;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class CashRecordListAdapter extends BaseAdapter {

	/**
	 * One map per row, read by key on each bind; the list is the caller's own instance, so
	 * getCount and getView see any later changes to it.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private String listitem_pic_name;
	private ImageLoader imageLoader;
	class ViewHolder {
		LinearLayout userLayout;
		RoundedWebImageView userThumb;
		TextView week_item;
		TextView time_item;
		TextView money_item;
		TextView payments_item;
		LinearLayout layout_list_item_cash_month;
		TextView text_month;
	}

	public CashRecordListAdapter(Context ctx,ArrayList<HashMap<String, String>> arr) {
		super();
		this.context = ctx;
		this.mArray = arr;
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		return this.mArray.size() ;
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
	public int getViewTypeCount() {
		// Two view types let the ListView keep separate pools of recycled rows for headers and
		// transactions; it must match the values 0 and 1 that getItemViewType returns.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// "isMonth" must be present in every row; only the exact string "1" makes a header, and
		// any other value gives a transaction row.
		String isMonth = mArray.get(position).get("isMonth");
		if (isMonth.equals("1")) {
			return 1;
		} else {
			return 0;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder ;
		
        // Rows are recycled: a fresh view caches all its children in a ViewHolder stored as the
        // tag, and a reused view gets its holder back from that tag instead of calling
        // findViewById again.
        if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.listview_item_cash_record, null);
			holder.userLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_cash_record);
			holder.userThumb = (RoundedWebImageView) convertView.findViewById(R.id.cash_item_thumb);
			holder.week_item = (TextView) convertView.findViewById(R.id.week_item);
			holder.time_item = (TextView) convertView.findViewById(R.id.time_item);
			holder.money_item = (TextView) convertView.findViewById(R.id.money_item);
			holder.payments_item = (TextView) convertView.findViewById(R.id.payments_item);
			holder.text_month = (TextView) convertView.findViewById(R.id.text_month);
			holder.layout_list_item_cash_month = (LinearLayout) convertView.findViewById(R.id.layout_list_item_cash_month);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
        
		// A recycled view may last have shown the other row type, so each branch sets the
		// visibility of both sub-layouts and not just the one it uses.
		if (getItemViewType(position) == 1) {
			
			holder.userLayout.setVisibility(View.GONE);
			holder.layout_list_item_cash_month.setVisibility(View.VISIBLE);
			holder.text_month.setText(mArray.get(position).get("monthText"));
			
		}else {
			
			holder.layout_list_item_cash_month.setVisibility(View.GONE);
			holder.userLayout.setVisibility(View.VISIBLE);
			
			String created_on = mArray.get(position).get("created_on");
			String coin = mArray.get(position).get("coin");
			String type = mArray.get(position).get("type");
			@SuppressWarnings("unused")
			String month = mArray.get(position).get("month");
			String week = mArray.get(position).get("week");
			@SuppressWarnings("unused")
			String user_id = mArray.get(position).get("user_id");
			
			// Turns the numeric weekday "1".."7" into the matching Chinese weekday character, with
			// "7" as Sunday; any other value falls through and is shown unchanged after the
			// prefix.
			switch (week) {
			case "1":
				week = "一";
				break;
			case "2":
				week = "二";
				break;
			case "3":
				week = "三";
				break;
			case "4":
				week = "四";
				break;
			case "5":
				week = "五";
				break;
			case "6":
				week = "六";
				break;
			case "7":
				week = "日";
				break;
			default:
				break;
			}
			
			holder.week_item.setText("周" + week);
			
			// Takes characters 5 to 9 of "created_on", so a "yyyy-MM-dd HH:mm:ss" value shows as
			// "MM-dd"; the string must be at least 10 characters long.
			String month_in_date = created_on.substring(5, 10);
			holder.time_item.setText(month_in_date);
			
			// Types "1" and "2" add coins and get a "+" sign, while "3" and "4" take coins away
			// and get a "-". Types "1" and "4" show the user's own avatar, and "2" and "3" show
			// the other party's avatar.
			switch (type) {
			case "1":
				type = "充值";
				holder.money_item.setText("+" + coin);
				listitem_pic_name = mArray.get(position).get("user_headpic");
				break;

			case "2":
				type = "收入";
				holder.money_item.setText("+" + coin);
				listitem_pic_name = mArray.get(position).get("target_user_headpic");
				break;
				
			case "3":
				type = "支付";
				holder.money_item.setText("-" + coin);
				listitem_pic_name = mArray.get(position).get("target_user_headpic");
				break;
				
			case "4":
				type = "提现";
				holder.money_item.setText("-" + coin);
				listitem_pic_name = mArray.get(position).get("user_headpic");
				break;

			default:
				break;
			}
			
			// The type label picked above gets a fixed suffix, so for type "3" the text reads as
			// the payment label followed by the coin word.
			holder.payments_item.setText(type + "金币");
			
			// Loads the avatar URL chosen in the switch into the rounded thumbnail, using the
			// shared thumbnail display options.
			imageLoader.displayImage(listitem_pic_name,holder.userThumb, ConstUtils.optionsThumb);
			
		}
        
        
		return convertView;
	}

}
