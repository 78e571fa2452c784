/*
 * Feeds a ListView that mixes news rows and user posts, with each row a map of strings from the
 * server. getItemViewType sorts each map into one of five types by its recommendflag, type, pic1
 * and pic2. getView uses that type to pick the news or feed layout, and again to choose which
 * title and picture views to show. Each feed row gets three inner listeners that keep the row
 * position and read mArray when clicked: one opens an image pager, one opens the poster's home
 * page, and one posts a favor request. The favor reply updates the shared map and calls
 * notifyDataSetChanged, so the next getView pass redraws the icon and count.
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

public class FeedAndRecommendListAdapter extends BaseAdapter {

	public ArrayList<HashMap<String, String>> mArray;
	private Context context;
    private String listitem_pic_name;
    private ImageLoader imageLoader;
    
	public FeedAndRecommendListAdapter(Context context,
			ArrayList<HashMap<String, String>> array) {
		this.context = context;
		this.mArray = array;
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

	/**
	 * Must cover every value getItemViewType returns, 0 to 4. ListView passes a convertView only
	 * from rows of the same type, which is why getView can trust that a recycled holder has the
	 * fields its layout needs.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	/**
	 * recommendflag "1" gives 0 (news). recommendflag "0" with type "1" gives 1, 2 or 3 by how
	 * many of pic1 and pic2 are non-empty. recommendflag "0" with type "2" gives 4 (question).
	 * Every other case gives 1. For example, recommendflag "0", type "1", pic1 "" and pic2 "b"
	 * gives 2. The keys read on each branch must be present, or equals and isEmpty throw
	 * NullPointerException.
	 */
	@Override
	public int getItemViewType(int position) {
		if (mArray.get(position).get("recommendflag").equals("1")) {
			return 0;	//news
		} else if (mArray.get(position).get("recommendflag").equals("0")) {
			if (mArray.get(position).get("type").equals("1")) {
				if (mArray.get(position).get("pic1").isEmpty() && 
						mArray.get(position).get("pic2").isEmpty()) {
					return 1;	//0 img
				} else if (!mArray.get(position).get("pic1").isEmpty() &&
						!mArray.get(position).get("pic2").isEmpty()) {
					return 3;	//2 img
				} else {
					return 2;	//1 img
				}
			} else if (mArray.get(position).get("type").equals("2")) {
				return 4;	//question
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(context);
            
            // Only type 0 inflates the news layout; types 1 to 4 share the feed layout, so their
            // holders have only the feed fields set.
            if (getItemViewType(position) == 0) {
                convertView = inflater.inflate(R.layout.listview_item_news, null);

                holder.newsPic = (ImageView) convertView.findViewById(R.id.iv_list_pic);
                holder.newsLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_news);
                holder.newsTitle = (TextView) convertView.findViewById(R.id.tv_list_news_title);
                holder.newsCreatedate = (TextView) convertView.findViewById(R.id.tv_list_news_createdate);
                convertView.setTag(holder);
            } else {
            	convertView = inflater.inflate(R.layout.listview_item_feed, null);

                holder.feedLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_feed);
                holder.feedThumb = (RoundedWebImageView) convertView.findViewById(R.id.feed_item_thumb);
                holder.feedPic1 = (PhotoView) convertView.findViewById(R.id.feed_item_pic1);
                holder.feedPic2 = (PhotoView) convertView.findViewById(R.id.feed_item_pic2);
                holder.feedName = (TextView) convertView.findViewById(R.id.feed_item_name);
                holder.feedTime = (TextView) convertView.findViewById(R.id.feed_item_time);
                holder.feedUniversity = (TextView) convertView.findViewById(R.id.feed_item_university);
                holder.feedOwnerType = (TextView) convertView.findViewById(R.id.feed_item_ownertype);
                holder.feedMajor = (TextView) convertView.findViewById(R.id.feed_item_major);
                holder.feedTitle = (TextView) convertView.findViewById(R.id.feed_item_title);
                holder.feedContent = (TextView) convertView.findViewById(R.id.feed_item_content);
                holder.feedReadCount = (TextView) convertView.findViewById(R.id.feed_item_readcount);
                holder.feedCommentCount = (TextView) convertView.findViewById(R.id.feed_item_commentcount);
                holder.feedFavorCount = (TextView) convertView.findViewById(R.id.feed_item_favorcount);
                holder.feedIsFavor = (ImageView) convertView.findViewById(R.id.feed_item_favor);
                holder.feedFavorLayout = (RelativeLayout) convertView.findViewById(R.id.layout_feed_item_favor);
                
				convertView.setTag(holder);
			}
            
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (getItemViewType(position) == 0) {
			// newsPic is set visible before the check below because a recycled row may have been
			// hidden by an earlier item without a picture.
			holder.newsLayout.setBackgroundColor(Color.WHITE);
			holder.newsPic.setVisibility(View.VISIBLE);

			holder.newsTitle.setText(mArray.get(position).get("title"));
			String createdate = mArray.get(position).get("createdate");
			// The creation date must be at least ten characters, or substring throws
			// StringIndexOutOfBoundsException.
			createdate = createdate.substring(0, 10);
	        holder.newsCreatedate.setVisibility(View.VISIBLE);
	        holder.newsCreatedate.setText(createdate);

			// An empty name or the literal text "null" means the item has no picture, so the view
			// is removed from the layout instead of loading a bare base URL.
			if ("".equals(mArray.get(position).get("listitem_pic_name")) ||
					"null".equals(mArray.get(position).get("listitem_pic_name"))) {
				holder.newsPic.setVisibility(View.GONE);
			} else {
		        listitem_pic_name = ConstUtils.IMGURL
		                + mArray.get(position).get("listitem_pic_name");
		        imageLoader.displayImage(listitem_pic_name, holder.newsPic, ConstUtils.options);
			}
			
		} else {
			holder.feedLayout.setBackgroundColor(Color.WHITE);
			
			String user_name = mArray.get(position).get("username");
			String mobile = mArray.get(position).get("mobile");
			String name = ConstUtils.getUserName(user_name, mobile);
			holder.feedName.setText(name);
			
			String dateTime = mArray.get(position).get("createddate");
			// Feed rows read "createddate", not the news rows' "createdate", and pass it to
			// ConstUtils for display formatting.
			String sDateTime = ConstUtils.getConvertedDateTime(dateTime);
			holder.feedTime.setText(sDateTime);
			holder.feedUniversity.setText(mArray.get(position).get("school"));
			holder.feedOwnerType.setText(ConstUtils.getOwnerType(mArray.get(position).get("ownertype")));
			holder.feedMajor.setText(mArray.get(position).get("specialty"));
			// Only question rows (type 4) fill the title; posts hide it.
			if (getItemViewType(position) == 4) {
				holder.feedTitle.setText(mArray.get(position).get("title"));
			} else {
				holder.feedTitle.setVisibility(View.GONE);
			}
			holder.feedContent.setText(mArray.get(position).get("content"));
			// Long posts are cut to four lines with a trailing ellipsis.
			holder.feedContent.setMaxLines(4);
			holder.feedContent.setEllipsize(TextUtils.TruncateAt.END);
			holder.feedReadCount.setText(mArray.get(position).get("read_count"));
			holder.feedCommentCount.setText(mArray.get(position).get("reply_count"));
			holder.feedFavorCount.setText(mArray.get(position).get("favor"));
			String is_favor = mArray.get(position).get("is_favor");
			// Any value other than "0" counts as favored. The key must exist, or equals throws.
			if (!is_favor.equals("0")) {
				holder.feedIsFavor.setImageResource(R.drawable.feed_praise);
			} else {
				holder.feedIsFavor.setImageResource(R.drawable.feed_unpraise);
			}
			// A new listener is set on each bind, replacing the one left from the row's previous
			// position.
			holder.feedFavorLayout.setOnClickListener(new FavorClickListener(position));

			// One listener serves both the avatar and the name.
			ThumbClickListener thumbClickListener = new ThumbClickListener(position);
			holder.feedThumb.setOnClickListener(thumbClickListener);
			holder.feedName.setOnClickListener(thumbClickListener);
			
			String headpic = mArray.get(position).get("headpic");
	        
			String pic1 = mArray.get(position).get("pic1");
			String pic2 = mArray.get(position).get("pic2");
			
			//处理只有一张图的情况
	        if (pic1.isEmpty()) {
	        	pic1 = pic2;
	        	pic2 = "";
	        }

	        imageLoader.displayImage(headpic, holder.feedThumb, ConstUtils.optionsThumb);
			
			PicClickListener picClickListener = new PicClickListener(position);
			
			// Types 1 and 4 hide both pictures, type 2 shows only the first, and type 3 shows
			// both.
			if (getItemViewType(position) == 1 || getItemViewType(position) == 4) {
				holder.feedPic1.setVisibility(View.GONE);
				holder.feedPic2.setVisibility(View.GONE);
			} else if (getItemViewType(position) == 2) {
				imageLoader.displayImage(pic1, holder.feedPic1, ConstUtils.options);
				holder.feedPic1.setOnClickListener(picClickListener);
				holder.feedPic2.setVisibility(View.GONE);
			} else if (getItemViewType(position) == 3) {
				imageLoader.displayImage(pic1, holder.feedPic1, ConstUtils.options);
				holder.feedPic1.setOnClickListener(picClickListener);
				imageLoader.displayImage(pic2, holder.feedPic2, ConstUtils.options);
				holder.feedPic2.setOnClickListener(picClickListener);
			}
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

        LinearLayout newsLayout;
        ImageView newsPic;
		TextView newsTitle;
		TextView newsDescription;
		TextView newsCreatedate;
	}

	/**
	 * Builds the URL list from the non-empty pictures in order and opens ViewPagerActivity at
	 * index 1 when the second view was tapped, otherwise at 0. With only pic2 set, the list holds
	 * that one URL and the start index is 0, matching the slot swap in getView.
	 */
	class PicClickListener implements View.OnClickListener {
		int mPosition = 0;

		public PicClickListener(int pos) {
			this.mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			String pic1 = mArray.get(mPosition).get("pic1");
			String pic2 = mArray.get(mPosition).get("pic2");
			
			ArrayList<String> imgUrls = new ArrayList<String>();
			if (!pic1.isEmpty()) {
				imgUrls.add(pic1);
			}
			if (!pic2.isEmpty()) {
				imgUrls.add(pic2);
			}
			
			int picPos = 0;
			if (v.getId() == R.id.feed_item_pic2) {
				picPos = 1;
			}
			
			Intent picIntent = new Intent(context, ViewPagerActivity.class);
			picIntent.putStringArrayListExtra("imgUrls", imgUrls);
			picIntent.putExtra("picPos", picPos);
			context.startActivity(picIntent);
		}
	}
	
	/**
	 * The target id is the mobile, or the username when the mobile key is absent. Only null is
	 * checked, so an empty mobile is still sent. If both are null, a short toast shows and nothing
	 * opens.
	 */
	class ThumbClickListener implements View.OnClickListener {
		int mPosition = 0;

		public ThumbClickListener(int pos) {
			this.mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			String userId = mArray.get(mPosition).get("user_id");
			String targetId = mArray.get(mPosition).get("mobile");
			if (targetId == null){
				targetId = mArray.get(mPosition).get("username");
				if (targetId == null) {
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
	
	/**
	 * A stored id of 0, also the default when "userInfo" has none, is treated as not logged in and
	 * opens the login screen. A logged-in tap sends a request only while is_favor is "0", so
	 * tapping an already favored row does nothing.
	 */
	class FavorClickListener implements View.OnClickListener {
		int mPosition;

		public FavorClickListener(int pos) {
			this.mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			SharedPreferences preferences = context.getSharedPreferences(
						"userInfo", Context.MODE_PRIVATE);
			int uid = preferences.getInt("id", 0);
			if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				context.startActivity(intent);
			} else {
				String id = mArray.get(mPosition).get("id");
				if (mArray.get(mPosition).get("is_favor").equals("0")) {
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("user_id", "" + uid));
					params.add(new BasicNameValuePair("paper_id", id));
					// The request runs on a new thread. The no-argument Handler binds to the
					// looper of the thread running onClick, the UI thread, so handleMessage can
					// safely change mArray and refresh the list.
					new Thread(
							new ConnectPHPToGetJSONPost(ConstUtils.BASEURL2
									+ "paper_favor",
									new Handler() {
										@Override
										public void handleMessage(Message msg) {
											if (msg.obj != null) {
												JSONObject jObject = (JSONObject) msg.obj;
												try {
													int result = jObject
															.getInt("result");
													// Result 0 marks the row favored and adds one to its
													// count. A count that is not a number is taken as 0,
													// so "12" becomes "13" and "" becomes "1".
													if (result == 0) {
														mArray.get(mPosition).put("is_favor", "1");
														String favor = mArray.get(mPosition).get("favor");
														int iFavor = 0;
														try {
															iFavor = Integer.parseInt(favor);
														} catch (NumberFormatException e) {
															e.printStackTrace();
														}
														mArray.get(mPosition).put("favor", "" + (iFavor+1));
														FeedAndRecommendListAdapter.this.notifyDataSetChanged();
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
											super.handleMessage(msg);
										}
									}, params)).start();
				}
			}
		}
	}
}
