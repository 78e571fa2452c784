/*
 * Adapts a list of string maps from a search into ListView rows, picking one of five layouts per
 * row from its "itemType" value: feed posts, users, questionnaires, and header and footer labels.
 * getView reuses recycled rows through a shared ViewHolder and binds the map's fields into the
 * matching widgets. Click listeners made per row keep the row's position and read the same mArray:
 * they open the poster's home page, open the post's pictures in a pager, or favour a post through
 * a background POST whose reply, on success, updates the map and refreshes the list.
 */
package com.evdevan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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
import com.evdevan.view.SimpleRatingBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows have no item objects: getItem always returns null and each row's id is its position.
 */
public class SearchResultListAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * Public and shared by reference with the caller, who fills it; every map must hold an
	 * "itemType" key, because getItemViewType calls equals on that value for every row.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private String listitem_pic_name;
	private ImageLoader imageLoader;

	public SearchResultListAdapter(Context context,
			ArrayList<HashMap<String, String>> mArray) {
		this.context = context;
		this.mArray = mArray;
		imageLoader = ImageLoader.getInstance();
	}

	public int getCount() {
		return mArray.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Must be greater than every type getItemViewType returns for a shown row; the bound types run
	 * from 0 to 4.
	 */
	@Override
	public int getViewTypeCount() {
		return 6;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Several raw item types share one layout: "3" to "5" map to the header layout 3 and "6"
		// to "8" to the footer layout 4, so for example itemType "7" gives 4; any other value
		// gives -1.
		return mArray.get(position).get("itemType").equals("0") ? 0 : mArray.get(position).get("itemType").equals("1") ? 1 
				: mArray.get(position).get("itemType").equals("2") ? 2 
					: mArray.get(position).get("itemType").equals("3") ? 3 
					: mArray.get(position).get("itemType").equals("4") ? 3 
					: mArray.get(position).get("itemType").equals("5") ? 3
					: mArray.get(position).get("itemType").equals("6") ? 4 
					: mArray.get(position).get("itemType").equals("7") ? 4 
					: mArray.get(position).get("itemType").equals("8") ? 4 : -1;
	}

	/**
	 * Because getItemViewType is overridden, ListView passes back only a convertView made for the
	 * same type, so the recycled holder already has that type's fields filled in.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(context);

			// Each case fills only its own layout's holder fields and leaves the others null; the
			// binding below reads only the fields of the same type.
			switch (getItemViewType(position)) {
			case 0:
				convertView = inflater.inflate(R.layout.listview_item_feed, null); // 动态消息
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
				break;
			case 1:
				convertView = inflater.inflate(R.layout.listview_item_user, null); // 用户
				holder.userLayout = (LinearLayout) convertView.findViewById(R.id.layout_list_item_user);
				holder.userThumb = (RoundedWebImageView) convertView.findViewById(R.id.user_item_thumb);
				holder.userName = (TextView) convertView.findViewById(R.id.user_item_name);
				holder.userUniversity = (TextView) convertView.findViewById(R.id.user_item_university);
				holder.userOwnerType = (TextView) convertView.findViewById(R.id.user_item_ownertype);
				holder.userCommentNum = (TextView) convertView.findViewById(R.id.user_item_comment_num);
				holder.userScore = (SimpleRatingBar) convertView.findViewById(R.id.user_item_score);
				convertView.setTag(holder);
				break;
			case 2:
				convertView = inflater.inflate(R.layout.mypaper_listview_item, null); // 问卷
				holder.paperTitle = (TextView) convertView.findViewById(R.id.list_paper_title);
				holder.paperDesc = (TextView) convertView.findViewById(R.id.list_paper_desc);
				holder.paperCreatedate = (TextView) convertView.findViewById(R.id.tv_list_paper_createdate);
				holder.papercheckBox = (CheckBox) convertView.findViewById(R.id.mypaper_checkBox1);
				convertView.setTag(holder);
				break;
			case 3:
				convertView = inflater.inflate(R.layout.search_result_head, null);
				holder.headBottomText = (TextView) convertView.findViewById(R.id.search_result_head_text);
				convertView.setTag(holder);
				break;
			case 4:
				convertView = inflater.inflate(R.layout.search_result_bottom, null);
				holder.headBottomText = (TextView) convertView.findViewById(R.id.search_result_bottom_text);
				convertView.setTag(holder);
				break;
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is set on every bind, including visibility and listeners, because a recycled
		// row still shows the last row it displayed.
		if (getItemViewType(position) == 0) { // feed
			holder.feedLayout.setBackgroundColor(Color.WHITE);
			String username = mArray.get(position).get("username");
			String mobile = mArray.get(position).get("mobile");
			String name = ConstUtils.getUserName(username, mobile);
			holder.feedName.setText(name);
			String date = mArray.get(position).get("createddate");
			String convertedDate = ConstUtils.getConvertedDateTime(date);
			holder.feedTime.setText(convertedDate);
			holder.feedUniversity.setText(mArray.get(position).get("school"));
			holder.feedOwnerType.setText(ConstUtils.getOwnerType(mArray.get(position).get("ownertype")));
			holder.feedMajor.setText(mArray.get(position).get("specialty"));
			String title = mArray.get(position).get("title");
			// title must not be null; an empty title hides the view so that no blank line is left.
			if (title.isEmpty()) {
				holder.feedTitle.setVisibility(View.GONE);
			} else {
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
			// Any value other than "0" counts as favoured, so "1" shows the praised icon and "0"
			// the unpraised one.
			if (!is_favor.equals("0")) {
				holder.feedIsFavor.setImageResource(R.drawable.feed_praise);
			} else {
				holder.feedIsFavor.setImageResource(R.drawable.feed_unpraise);
			}
			// New listeners are made on each bind so that they hold this row's position and not
			// that of the row the view last showed.
			holder.feedFavorLayout.setOnClickListener(new FavorClickListener(position));
			ThumbClickListener thumbClickListener = new ThumbClickListener(position);
			holder.feedThumb.setOnClickListener(thumbClickListener);
			holder.feedName.setOnClickListener(thumbClickListener);
	
			String headpic = mArray.get(position).get("headpic");
			String pic1 = mArray.get(position).get("pic1");
			String pic2 = mArray.get(position).get("pic2");
			
			// Moves a lone second picture into the first slot: with pic1 "" and pic2 "u", the
			// first view shows u and the second is hidden; PicClickListener builds its list so
			// that this slot still opens at index 0.
			if (pic1.isEmpty()) {
				pic1 = pic2;
				pic2 = "";
			}
	
			imageLoader.displayImage(headpic, holder.feedThumb, ConstUtils.optionsThumb);
	
			PicClickListener picClickListener = new PicClickListener(position);
	
			if (pic1.isEmpty()) {
				holder.feedPic1.setVisibility(View.GONE);
			} else {
				holder.feedPic1.setVisibility(View.VISIBLE);
				imageLoader.displayImage(pic1, holder.feedPic1, ConstUtils.options);
				holder.feedPic1.setOnClickListener(picClickListener);
			}
	
			if (pic2.isEmpty()) {
				holder.feedPic2.setVisibility(View.GONE);
			} else {
				holder.feedPic2.setVisibility(View.VISIBLE);
				imageLoader.displayImage(pic2, holder.feedPic2, ConstUtils.options);
				holder.feedPic2.setOnClickListener(picClickListener);
			}
		} else if (getItemViewType(position) == 1) { // 用户
			holder.userLayout.setBackgroundColor(Color.WHITE);
			String username = mArray.get(position).get("username");
			String mobile = mArray.get(position).get("mobile");
			String name = ConstUtils.getUserName(username, mobile);
			holder.userName.setText(name);
			holder.userUniversity.setText(mArray.get(position).get("school"));
			holder.userOwnerType.setText(ConstUtils.getOwnerType(mArray.get(position).get("ownertype")));
			holder.userCommentNum.setText(context.getString(R.string.user_comment_num) + mArray.get(position).get("paper_reply_count"));
			// user_avg_score is read as a percentage and scaled to the bar's star count, e.g. 5
			// stars and a score of 80 give a rating of 4.0; a value that Float.parseFloat cannot
			// read throws.
			float fScore = Float.parseFloat(mArray.get(position).get("user_avg_score"));
			int starNum = holder.userScore.getNumberOfStars();
			float rating = starNum * fScore / 100;
			holder.userScore.setRating(rating);
	
			ThumbClickListener thumbClickListener = new ThumbClickListener(position);
			holder.userThumb.setOnClickListener(thumbClickListener);
			holder.userName.setOnClickListener(thumbClickListener);
	
			String headpic = mArray.get(position).get("headpic");
	
			imageLoader.displayImage(headpic, holder.userThumb, ConstUtils.optionsThumb);
		} else if (getItemViewType(position) == 2) { // 问卷
			holder.paperTitle.setText(mArray.get(position).get("title"));
			// The literal text "null" is treated like an empty description and hides the view.
			if (mArray.get(position).get("description").equals("") || mArray.get(position).get("description").equals("null")) {
				holder.paperDesc.setVisibility(View.GONE);
			} else {
				holder.paperDesc.setVisibility(View.VISIBLE);
				holder.paperDesc.setText(mArray.get(position).get("description"));
			}
		} else if (getItemViewType(position) == 3 || getItemViewType(position) == 4) { //头部，底部
			// Header and footer rows differ only in layout; both show the map's "label" text.
			String label = mArray.get(position).get("label");
			holder.headBottomText.setText(label);
		}
		return convertView;
	}
	
	/**
	 * Favours a feed post, but only if it is not already favoured; a click on a post that is
	 * already favoured does nothing.
	 */
	class FavorClickListener implements View.OnClickListener {
		int mPosition;

		public FavorClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			// A stored id of 0, which is also the value used when none is saved, means no one is
			// logged in, so the login screen opens instead of the request being sent.
			int uid = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getInt("id", 0);
			if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				context.startActivity(intent);
			} else {
				String id = mArray.get(mPosition).get("id");

				// The post's "id" is sent as paper_id.
				if (mArray.get(mPosition).get("is_favor").equals("0")) {
					ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("user_id", "" + uid));
					params.add(new BasicNameValuePair("paper_id", id));

					String urlstr = ConstUtils.BASEURL2 + "paper_favor";
					new Thread(new ConnectPHPToGetJSONPost(urlstr,
							new Handler() {
								public void handleMessage(Message msg) {
									JSONObject obj;
									if (msg.obj != null) {
										// A non-null reply is cast to JSONObject, and a "result"
										// of 0 means success.
										obj = (JSONObject) msg.obj;
										try {
											int result = obj.getInt("result");
											if (result == 0) {
												mArray.get(mPosition).put("is_favor", "1");
												String favor = mArray.get(mPosition).get("favor");
												// An unreadable favour count is treated as 0, so the
												// stored count becomes "1".
												int favorCount = 0;
												try {
													favorCount = Integer.parseInt(favor);
												} catch(NumberFormatException e) {
													e.printStackTrace();
												}
												mArray.get(mPosition).put("favor", "" + (favorCount + 1));
												// Redraws the list so that the row shows the praised
												// icon and the new count.
												notifyDataSetChanged();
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
	
	/**
	 * Opens the post's pictures in ViewPagerActivity, starting at the picture that was tapped.
	 */
	class PicClickListener implements View.OnClickListener {
		int mPosition;
		
		public PicClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			// Reads the map's original pic1 and pic2, not the swapped values from getView, and
			// skips empty ones; for example pic1 "" and pic2 "u" give ["u"], and a tap on the
			// first view opens index 0.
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
			
			// Only the second picture view starts at index 1, which happens only when both
			// pictures exist and the list therefore has two entries.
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
	 * Opens the home page of the user shown in the row, either a feed post's author or a user
	 * result.
	 */
	class ThumbClickListener implements View.OnClickListener {
		int mPosition;

		public ThumbClickListener(int pos) {
			mPosition = pos;
		}

		@Override
		public void onClick(View v) {
			String userId;
			// Uses the "user_id" key when the row has one, and otherwise the row's own "id".
			if (mArray.get(mPosition).containsKey("user_id")) {
				userId = mArray.get(mPosition).get("user_id");
			} else {
				userId = mArray.get(mPosition).get("id");
			}
			
			String targetId;
			// Prefers "mobile" and falls back to "username"; if both are missing, a short toast is
			// shown and nothing opens.
			targetId = mArray.get(mPosition).get("mobile");
			if (null == targetId) {
				targetId = mArray.get(mPosition).get("username");
				if (null == targetId) {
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
	 * One holder serves every row type; only the group of fields that belongs to the inflated
	 * layout is set.
	 */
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
		
		LinearLayout userLayout;
		RoundedWebImageView userThumb;
		TextView userName;
		TextView userUniversity;
		TextView userOwnerType;
		TextView userCommentNum;
		SimpleRatingBar userScore;
		
		TextView paperTitle;
	    TextView paperDesc;
	    TextView paperCreatedate;
	    CheckBox papercheckBox;
	    
	    TextView headBottomText;
	}
}
