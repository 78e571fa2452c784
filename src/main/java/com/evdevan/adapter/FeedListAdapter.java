/*
 * Binds feed posts, each a string map, into rows that show the author, school, post text, counts
 * and up to two pictures, and sends taps on a row to three listeners. Each listener keeps only the
 * row position and reads mArray again when tapped, so it sees edits made after binding. The favor
 * listener posts on a background thread. On a zero result it edits the shared row map and calls
 * notifyDataSetChanged, so getView redraws the row with the new icon and count.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.evdevan.activity.HisHomePageActivity;
import com.evdevan.activity.LoginNewActivity;
import com.evdevan.activity.ViewPagerActivity;
import com.evdevan.aq.R;
import com.evdevan.network.ConnectPHPToGetJSONPost;
import com.evdevan.utils.ConstUtils;
import com.evdevan.view.RoundedWebImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedListAdapter extends BaseAdapter {
	/**
	 * Row data shared with the caller and the listeners. A key missing from a row yields null, and
	 * the isEmpty and equals calls below then throw NullPointerException.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
	private ImageLoader imageLoader;
	private String listitem_pic_name;
	
	public FeedListAdapter(Context context, ArrayList<HashMap<String, String>> arr) {
		this.context = context;
		this.mArray = arr;
		
		// Takes the library's shared instance rather than building one, so it has to be
		// initialised elsewhere before displayImage runs.
		imageLoader = ImageLoader.getInstance();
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
		// Child views are inflated and looked up only for a new row. A recycled row brings its
		// ViewHolder in the tag, so each field below must be set on every call, or the row would
		// keep the previous post's text, visibility or listener.
		if(convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.listview_item_feed, null);
			holder.feedLayout = (LinearLayout)convertView.findViewById(R.id.layout_list_item_feed);
			holder.feedThumb = (RoundedWebImageView)convertView.findViewById(R.id.feed_item_thumb);
			holder.feedPic1 = (PhotoView)convertView.findViewById(R.id.feed_item_pic1);
			holder.feedPic2 = (PhotoView)convertView.findViewById(R.id.feed_item_pic2);
			holder.feedName = (TextView)convertView.findViewById(R.id.feed_item_name);
			holder.feedTime = (TextView)convertView.findViewById(R.id.feed_item_time);
			holder.feedUniversity = (TextView)convertView.findViewById(R.id.feed_item_university);
			holder.feedOwnerType = (TextView)convertView.findViewById(R.id.feed_item_ownertype);
			holder.feedMajor = (TextView)convertView.findViewById(R.id.feed_item_major);
			holder.feedTitle = (TextView) convertView.findViewById(R.id.feed_item_title);
			holder.feedContent = (TextView)convertView.findViewById(R.id.feed_item_content);
			holder.feedReadCount = (TextView)convertView.findViewById(R.id.feed_item_readcount);
			holder.feedCommentCount = (TextView)convertView.findViewById(R.id.feed_item_commentcount);
			holder.feedFavorCount = (TextView)convertView.findViewById(R.id.feed_item_favorcount);
			holder.feedIsFavor = (ImageView)convertView.findViewById(R.id.feed_item_favor);
			holder.feedFavorLayout = (RelativeLayout)convertView.findViewById(R.id.layout_feed_item_favor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.feedLayout.setBackgroundColor(Color.WHITE);
		
		String username = mArray.get(position).get("username");
		String mobile = mArray.get(position).get("mobile");
		// ConstUtils derives the shown name from both username and mobile; ThumbClickListener
		// picks its target from the same two fields.
		String name = ConstUtils.getUserName(username, mobile);
		holder.feedName.setText(name);
		
		String date = mArray.get(position).get("createddate");
		String convertedDate = ConstUtils.getConvertedDateTime(date);
		holder.feedTime.setText(convertedDate);
		
		holder.feedUniversity.setText(mArray.get(position).get("school"));
		
		holder.feedOwnerType.setText(ConstUtils.getOwnerType(mArray.get(position).get("ownertype")));
		
		holder.feedMajor.setText(mArray.get(position).get("specialty"));
		
        String title = mArray.get(position).get("title");
        // Title must be non-null. An empty one removes the title line, and the other branch sets
        // VISIBLE again because the view may come from a row that hid it.
        if (title.isEmpty()){
        	holder.feedTitle.setVisibility(View.GONE);
        }else{
        	 holder.feedTitle.setVisibility(View.VISIBLE);
        	 holder.feedTitle.setText(title);
        }
		
		holder.feedContent.setText(mArray.get(position).get("content"));
		holder.feedContent.setMaxLines(4);
		holder.feedContent.setEllipsize(TextUtils.TruncateAt.END);
		
		holder.feedReadCount.setText(mArray.get(position).get("read_count"));
		holder.feedCommentCount.setText(mArray.get(position).get("reply_count"));
		holder.feedFavorCount.setText(mArray.get(position).get("favor"));
		
		String is_favor = mArray.get(position).get("is_favor");
		// Any value other than "0" counts as favored; FavorClickListener applies the same "0"
		// test.
		if(!is_favor.equals("0"))
			holder.feedIsFavor.setImageResource(R.drawable.feed_praise);
		else
			holder.feedIsFavor.setImageResource(R.drawable.feed_unpraise);
		
		// A new listener on each bind fixes the current position and replaces the one a recycled
		// row carried.
		holder.feedFavorLayout.setOnClickListener(new FavorClickListener(position));
		
		ThumbClickListener thumbClickListener = new ThumbClickListener(position);
		holder.feedThumb.setOnClickListener(thumbClickListener);
		holder.feedName.setOnClickListener(thumbClickListener);
		
		String headpic = mArray.get(position).get("headpic");
		String pic1 = mArray.get(position).get("pic1");
		String pic2 = mArray.get(position).get("pic2");
		
		//if pic1 is "", show pic2 in the first slot instead
		if(pic1.isEmpty()) {
			// The swap changes only these locals, not mArray, so PicClickListener rebuilds the URL
			// list from the raw fields.
			pic1 = pic2;
			pic2 = "";
		}
		
		imageLoader.displayImage(headpic, holder.feedThumb, ConstUtils.optionsThumb);
		
		PicClickListener picClickListener = new PicClickListener(position);
		if(pic1.isEmpty())
			holder.feedPic1.setVisibility(View.GONE);
		else {
			holder.feedPic1.setVisibility(View.VISIBLE);
			imageLoader.displayImage(pic1, holder.feedPic1, ConstUtils.options);
			holder.feedPic1.setOnClickListener(picClickListener);
		}
		if(pic2.isEmpty())
			holder.feedPic2.setVisibility(View.GONE);
		else {
			holder.feedPic2.setVisibility(View.VISIBLE);
			imageLoader.displayImage(pic2, holder.feedPic2, ConstUtils.options);
			holder.feedPic2.setOnClickListener(picClickListener);
		}
		
		return convertView;
	}

	class ViewHolder {
		LinearLayout feedLayout;
		RoundedWebImageView feedThumb;
		PhotoView feedPic1;
		PhotoView feedPic2;
		TextView feedName;
		TextView feedTime;
		TextView feedUniversity;
		TextView feedOwnerType;
		TextView feedMajor;
		TextView feedTitle;
		TextView feedContent;
		TextView feedReadCount;
		TextView feedCommentCount;
		TextView feedFavorCount;
		ImageView feedIsFavor;
		RelativeLayout feedFavorLayout;
	}
	
	/**
	 * Only ever sets is_favor to "1", so tapping a row that is already favored sends nothing.
	 */
	class FavorClickListener implements View.OnClickListener {
		int mPosition;
		
		public FavorClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			// First check if user is logged in
			SharedPreferences myInfo = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
			// A stored id of 0, or no stored id, means nobody is logged in; the tap then opens the
			// login screen and sends no request.
			int uid = myInfo.getInt("id", 0);
			if(uid == 0) {
				//The user didn't login. Ask her to log in.
				Intent intent = new Intent(context, LoginNewActivity.class);
				context.startActivity(intent);
				return;
			}
			
			String id = mArray.get(mPosition).get("id");
			
			// Then check the favor status
			if(mArray.get(mPosition).get("is_favor").equals("0")) {
				ArrayList<BasicNameValuePair> paramsYes = new ArrayList<BasicNameValuePair>();
				paramsYes.add(new BasicNameValuePair("user_id", "" + uid));
				paramsYes.add(new BasicNameValuePair("paper_id", id));
				
				String urlPaperFavor = ConstUtils.BASEURL2 + "paper_favor";
				
				// The Handler is built in onClick on the UI thread, so handleMessage runs there
				// too, which is where notifyDataSetChanged must be called. The request runs on a
				// new thread built from the URL, this handler and the two params.
				Thread favorThread = new Thread(new ConnectPHPToGetJSONPost(urlPaperFavor, new Handler(){
					@Override
					public void handleMessage(Message msg) {
						// A null msg.obj or a non-zero result leaves the row unchanged.
						if(msg.obj != null) {
							JSONObject obj = (JSONObject)msg.obj;
							try {
								int result = obj.getInt("result");
								if(result == 0) {
									mArray.get(mPosition).put("is_favor", "1");
									String favor = mArray.get(mPosition).get("favor");
									// A count that will not parse counts as 0: "12" becomes "13",
									// while a missing or non-numeric value becomes "1".
									int iFavor = 0;
									try {
										iFavor = Integer.parseInt(favor);
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
									iFavor++;
									mArray.get(mPosition).put("favor", "" + iFavor);
									notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						super.handleMessage(msg);
					}
				}, paramsYes));
				favorThread.start();
			}
		}
	} 
	
	class PicClickListener implements View.OnClickListener {
		int mPosition;
		
		public PicClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			String pic1 = mArray.get(mPosition).get("pic1");
			String pic2 = mArray.get(mPosition).get("pic2");
			
			ArrayList<String> imgUrls = new ArrayList<String>();
			
			if(!pic1.isEmpty())
				imgUrls.add(pic1);
			if(!pic2.isEmpty())
				imgUrls.add(pic2);
			
			// The index follows the tapped view, not the URL. If only pic2 is set, getView showed
			// it in feedPic1, so the tap gives index 0 and the list holds one URL. With both set,
			// tapping feedPic2 gives index 1.
			int picPos = 0;
			if(v.getId() == R.id.feed_item_pic2)
				picPos = 1;
			
			Intent picIntent = new Intent(context, ViewPagerActivity.class);
			picIntent.putStringArrayListExtra("imgUrls", imgUrls);
			picIntent.putExtra("picPos", picPos);
			context.startActivity(picIntent);
		}
	}
	
	class ThumbClickListener implements View.OnClickListener {
		int mPosition;
		
		public ThumbClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			String userId = mArray.get(mPosition).get("user_id");
			// The target prefers mobile and falls back to username. Only when both keys are absent
			// does it show a toast instead of opening the page; userId is passed as read.
			String targetId = mArray.get(mPosition).get("mobile");
			if(targetId == null) {
				targetId = mArray.get(mPosition).get("username");
				
				if(targetId == null) {
					Toast.makeText(context, "取不到此用户ID", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			Intent intent = new Intent(context, HisHomePageActivity.class);
			intent.putExtra("userId", userId);
			intent.putExtra("target_id", targetId);
			context.startActivity(intent);
		}
	}
}
