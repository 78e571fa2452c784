/*
 * Shows cash records in rows of listview_item_cash_record_watch. Each row shows the date, a fixed
 * wallet label, the amount and a status label. Rows are reused through a ViewHolder stored as the
 * view's tag. The records are string maps in the public mArray, which the caller owns and can
 * change before calling notifyDataSetChanged.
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class WatchCashRecordListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference. Each map is read by the keys created_on, alipay, money and status.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private ImageLoader imageLoader;
	private String listitem_pic_name;
	
	public WatchCashRecordListAdapter(Context con, ArrayList<HashMap<String, String>> array) {
		
		context = con;		
		mArray = array;

		imageLoader = ImageLoader.getInstance();

	}
	
	public int getCount()
	{
		return mArray.size();
	}
	
	public Object getItem(int position)
	{
		return null;
	}
	
	public long getItemId(int position)
	{
		return position;
	}
	
	
	public View	getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		// Only a new row is inflated and has its child views looked up. A recycled row takes its
		// holder from the tag.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_cash_record_watch, null);

			holder.userLayout = (LinearLayout)convertView.findViewById(R.id.layout_list_item_cash_record_watch);
			holder.dateLayout = (LinearLayout)convertView.findViewById(R.id.layout_date_item_watch);
			holder.date_item_watch = (TextView) convertView.findViewById(R.id.date_item_watch);
			holder.watch_text_chat = (TextView) convertView.findViewById(R.id.watch_text_chat);
			holder.watch_text_account = (TextView) convertView.findViewById(R.id.watch_text_account);
			holder.watch_text_money = (TextView) convertView.findViewById(R.id.watch_text_money);
			holder.watch_text_status = (TextView) convertView.findViewById(R.id.watch_text_status);

			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		String date = mArray.get(position).get("created_on");
		String alipay = mArray.get(position).get("alipay");
		
		String money = mArray.get(position).get("money");
		String status = mArray.get(position).get("status");
		
		holder.date_item_watch.setText(date);
		// The wallet label is a fixed string and the account text is cleared on each bind.
		holder.watch_text_chat.setText("支付宝钱包");
		holder.watch_text_account.setText("");
		holder.watch_text_money.setText(money);
		// Status codes "0", "1" and "2" each select a fixed label. Status must not be null, since
		// equals is called on it.
		if (status.equals("0")) {
			holder.watch_text_status.setText("提现审核");
		} else if (status.equals("1")) {
			holder.watch_text_status.setText("提现成功");
		} else if (status.equals("2")) {
			holder.watch_text_status.setText("提现失败");
		}
		return convertView;
	}
	
	class ViewHolder
	{
		LinearLayout userLayout;
		LinearLayout dateLayout;
		TextView date_item_watch;
		TextView watch_text_chat;
		TextView watch_text_account;
		TextView watch_text_money;
		TextView watch_text_status;

	}
}
