/*
 * Shows one post in full with a paged list of its comments, and lets the user comment or reply to
 * a commenter, like the post, share it, copy a comment, open its pictures and open the author's
 * page. onCreate reads the user from the userInfo preferences and the post from the intent, then
 * fills a header view from the passed map. It starts three background requests: a read-count PUT,
 * a detail fetch and the first page of comments. Each request reports back through a Handler field
 * or an anonymous Handler, which updates the views, mArray and the paging fields (pageno,
 * total_pages, loadingmore, listfull, isRefresh, loadmoreFlg). Leaving through the back button or
 * the back key hands the position, counts and like state back to the caller with setResult.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.evdevan.R;
import com.evdevan.adapter.FeedCommentListAdapter;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.network.ConnectPHPToGetJSONPost;
import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogCopyComment;
import com.evdevan.view.RoundedWebImageView;
import com.evdevan.view.ShareDialog;
import com.evdevan.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick switch serves the title bar, the header view and the copy-comment dialog buttons,
 * and the XListView callbacks drive pull-to-refresh and paging.
 */
public class FeedDetailActivity extends Activity implements
		XListView.IXListViewListener, View.OnClickListener {
	private static final String TAG = "FeedDetailActivity";
	private Context context;
	/**
	 * Post fields keyed by server names; null when the caller passed only paperId, in which case
	 * getDetail builds a minimal map for the click listeners.
	 */
	private HashMap<String, String> feed;
	private ImageView backImg;
	private TextView tvTitle;
	private Button tvShare;
	private LinearLayout layout_post_page_open;
	private RelativeLayout feedCommentLayout; // 评论按钮
	private RelativeLayout feedFavorLayout; // 赞按钮

	private LinearLayout feedCommentDivider;
	private EditText editComment;
	private Button btnComment;
	private TextView feedCommentHeader;

	/**
	 * Comment rows shared with listAdapter; index i is shown at list position i + 2, which the
	 * item click and long-click listeners rely on.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private SharedPreferences shared;
	/**
	 * Logged-in user id from preferences; 0 means no user, and the comment and like actions then
	 * open the login screen.
	 */
	private int uid;
	private int ownertype;
	private FeedCommentListAdapter listAdapter; // 帖子评论的Adapter
	/**
	 * Running count of comment entries received, including ones skipped for having no id.
	 */
	public int start_pos; // 获取帖子评论列表的开始位置
	public int list_num; // 获取帖子评论列表的条数
	/**
	 * Last page requested; onRefresh sets it to 0 so the next onLoadMore requests page 1.
	 */
	private int pageno = 1; // 页码
	private int total_pages = 0;
	/**
	 * Set by onRefresh so the next onLoadMore runs once even when pageno is not below total_pages.
	 */
	private boolean isRefresh = false; // 刷新，上拉加载更多（获得最新的帖子评论列表）
	private int pagesize; // 每页评论条数
	private XListView feedCommentListView;
	private String paperId;
	/**
	 * List position of this post in the caller, echoed back unchanged in the result intent; -1
	 * when not supplied.
	 */
	private int feedPosition = -1;
	private ImageView feedFavorImage; // 赞按钮的图标
	private TextView feedFavorCount, feedCommentCount, feedReadCount;
	private TextView feedName;
	private TextView feedTime;
	private TextView feedUniversity;
	private TextView feedOwnerType;
	private TextView feedMajor;
	private TextView feedTitle;
	private TextView feedContent;
	private TextView feedContentFull;
	private String readCount;
	private String favorCount;
	/**
	 * Like state as text: "0" means not liked and any other value means liked; setFavor only sends
	 * a request while it is "0".
	 */
	private String isFavor; // 该帖子是否被赞过
	/**
	 * User id of the comment being replied to; empty means a plain comment, and it is cleared
	 * after a successful post.
	 */
	private String atUserId = ""; // 之前评论谁
	private String atUserName = "";
	private MyDialogCopyComment mMyDialog;
	private String commentToCopy; // 复制的评论
	private ProgressDialogShowOrHide pdsh;
	private RoundedWebImageView feedThumb;
	private PhotoView feedPic1;
	private PhotoView feedPic2;
	private LinearLayout feedLayout;

	/**
	 * URL of whichever picture fills the first slot after the pic1/pic2 swap, handed to
	 * ShareDialog with the bitmap.
	 */
	private String mSharedPic1Url = null; // 帖子中第一张图片的URL

	/**
	 * POST endpoint used by the comment button; replyHandler handles its response.
	 */
	private static final String URL_PAPERREPLY = ConstUtils.BASEURL2
			+ "paper_reply";
	private Button his_post_page_open;
	private Button his_post_page_stop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_detail);

		context = this;
		// uid and ownertype default to 0 when nothing is stored; onResume reloads uid.
		shared = getSharedPreferences("userInfo", MODE_PRIVATE);
		uid = shared.getInt("id", 0);
		ownertype = shared.getInt("ownertype", 0);

		// 只是打开这个帖子的详情页面就加1条浏览记录（不考虑是否已经浏览过）
		Intent intent = getIntent();
		feed = (HashMap<String, String>) intent.getSerializableExtra("feed");
		feedPosition = intent.getIntExtra("position", -1);
		paperId = intent.getStringExtra("paperId");
		// A paperId extra wins; otherwise the id comes from the feed map, and it stays null if
		// neither was given.
		if (paperId == null && feed != null) {
			paperId = feed.get("id");
		}
		// PUT with no parameters; addWatchNumHandler only logs the outcome, so the header's read
		// count is not changed by it.
		String URL_ADDWATCHNUM = ConstUtils.BASEURL2 + "paper/read/id/"
				+ paperId;
		ArrayList<BasicNameValuePair> aparams = new ArrayList<BasicNameValuePair>();
		new Thread(new ConnectPHPToGetJSONPut(URL_ADDWATCHNUM, addWatchNumHandler,
				aparams)).start();

		mArray = new ArrayList<HashMap<String, String>>();

		backImg = (ImageView) findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.titleTv);
		tvTitle.setText("帖子详情");
		tvShare = (Button) findViewById(R.id.titleshare);
		tvShare.setVisibility(View.VISIBLE);
		tvShare.setOnClickListener(this);

		editComment = (EditText) findViewById(R.id.edit_feed_comment);
		// Only warns once the text reaches 500 characters; nothing is cut, and the send button
		// repeats the same check.
		editComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() >= 500)
					commentTooLongNotification();
			}
		});

		btnComment = (Button) findViewById(R.id.btn_feed_comment);
		btnComment.setOnClickListener(this);

		// 初始化feed_item的布局
		feedLayout = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.listview_item_feed, null);
		feedThumb = (RoundedWebImageView) feedLayout
				.findViewById(R.id.feed_item_thumb);
		feedPic1 = (PhotoView) feedLayout.findViewById(R.id.feed_item_pic1);
		feedPic2 = (PhotoView) feedLayout.findViewById(R.id.feed_item_pic2);
		feedName = (TextView) feedLayout.findViewById(R.id.feed_item_name);
		feedTime = (TextView) feedLayout.findViewById(R.id.feed_item_time);
		feedUniversity = (TextView) feedLayout
				.findViewById(R.id.feed_item_university);
		feedOwnerType = (TextView) feedLayout
				.findViewById(R.id.feed_item_ownertype);
		feedMajor = (TextView) feedLayout.findViewById(R.id.feed_item_major);
		feedTitle = (TextView) feedLayout.findViewById(R.id.feed_item_title);
		// 支持长按文字复制
		feedTitle.setTextIsSelectable(true);
		feedContent = (TextView) feedLayout.findViewById(R.id.feed_item_content);
		feedContent.setTextIsSelectable(true);
		feedContentFull = (TextView) feedLayout
				.findViewById(R.id.feed_item_content_full);
		feedContentFull.setTextIsSelectable(true);
		his_post_page_open = (Button) feedLayout.findViewById(R.id.his_post_page_open);
		his_post_page_open.setOnClickListener(this);
		his_post_page_stop = (Button) feedLayout.findViewById(R.id.his_post_page_stop);
		his_post_page_stop.setOnClickListener(this);
		layout_post_page_open = (LinearLayout) findViewById(R.id.layout_post_page_open);
		// Collapsed view shows four lines; his_post_page_open and his_post_page_stop switch
		// between it and feedContentFull.
		feedContent.setMaxLines(4);
		feedReadCount = (TextView) feedLayout
				.findViewById(R.id.feed_item_readcount);
		feedCommentCount = (TextView) feedLayout
				.findViewById(R.id.feed_item_commentcount);
		feedFavorCount = (TextView) feedLayout
				.findViewById(R.id.feed_item_favorcount);
		feedCommentLayout = (RelativeLayout) feedLayout
				.findViewById(R.id.layout_feed_item_comment);
		feedCommentLayout.setOnClickListener(this);
		feedFavorLayout = (RelativeLayout) feedLayout
				.findViewById(R.id.layout_feed_item_favor);
		feedFavorLayout.setOnClickListener(this);
		feedFavorImage = (ImageView) feedLayout
				.findViewById(R.id.feed_item_favor);

		feedCommentDivider = (LinearLayout) feedLayout
				.findViewById(R.id.layout_feed_item_comment_divider);
		feedCommentHeader = (TextView) feedLayout
				.findViewById(R.id.feed_item_comment_header);
		// Divider and comment header belong to the header view; the header text is set when the
		// comment list arrives.
		feedCommentDivider.setVisibility(View.VISIBLE);

		// 填充帖子基本信息
		if (feed != null) {
			String username = feed.get("username");
			String mobile = feed.get("mobile");
			String name = ConstUtils.getUserName(username, mobile);
			feedName.setText(name);

			String convertedDate = ConstUtils.getConvertedDateTime(feed
					.get("createddate"));
			feedTime.setText(convertedDate);

			feedUniversity.setText(feed.get("school"));
			feedOwnerType.setText(ConstUtils.getOwnerType(feed.get("ownertype")));
			feedMajor.setText(feed.get("specialty"));

			String title = feed.get("title");
			// An empty title hides the title view instead of leaving a blank line.
			if (title.isEmpty()) {
				feedTitle.setVisibility(View.GONE);
			} else {
				feedTitle.setText(title);
			}

			feedContent.setText(feed.get("content"));
			feedContentFull.setText(feed.get("content"));

			// 浏览数，评论数，点赞数，（是否点过赞，通过图标和数加减色来区分）
			readCount = feed.get("read_count");
			feedReadCount.setText(readCount);
			feedCommentCount.setText(feed.get("reply_count"));
			favorCount = feed.get("favor");
			feedFavorCount.setText(favorCount);
			isFavor = feed.get("is_favor");
			// Any value other than "0" shows the liked icon.
			if (!isFavor.equals("0")) {
				feedFavorImage.setImageResource(R.drawable.feed_praise);
			} else {
				feedFavorImage.setImageResource(R.drawable.feed_unpraise);
			}

			String headpic = feed.get("headpic");
			String pic1 = feed.get("pic1");
			String pic2 = feed.get("pic2");
			// Example: pic1 "" and pic2 "b" become pic1 "b" and pic2 "", so the only picture fills
			// the first slot.
			if (pic1.isEmpty()) { // 没有图1，图2就显示在图1的位置
				pic1 = pic2;
				pic2 = "";
			}

			// 记录第一张图片URL，供分享用
			mSharedPic1Url = pic1;

			// Display thumbnail
			ImageLoader.getInstance().displayImage(headpic, feedThumb,
					ConstUtils.optionsThumb);

			// Thumbnail onClick Listener
			ThumbClickListener thumbClickListener = new ThumbClickListener();
			feedThumb.setOnClickListener(thumbClickListener);
			feedName.setOnClickListener(thumbClickListener);

			// Display pic1, pic2
			PicClickListener picClickListener = new PicClickListener();

			// With no pictures both views are hidden; the share button checks feedPic1's
			// visibility to choose a text-only share.
			if (pic1.isEmpty() && pic2.isEmpty()) {
				feedPic1.setVisibility(View.GONE);
				feedPic2.setVisibility(View.GONE);
			} else {
				if (!pic1.isEmpty()) {
					ImageLoader.getInstance().displayImage(pic1, feedPic1,
							ConstUtils.options);
					feedPic1.setOnClickListener(picClickListener);
				}

				if (!pic2.isEmpty()) {
					ImageLoader.getInstance().displayImage(pic2, feedPic2,
							ConstUtils.options);
					feedPic2.setOnClickListener(picClickListener);
				}
			}
		}
		
		// Runs even when the intent carried a feed map, so server values replace the passed ones
		// when the response arrives.
		getDetail(paperId);

		feedCommentListView = (XListView) findViewById(R.id.listview_feed_comments);
		feedCommentListView.setPullLoadEnable(true); // 上拉加载
		feedCommentListView.setPullRefreshEnable(true); // 下拉刷新有可能获得额外的最新的评论
		feedCommentListView.setRefreshTime();
		feedCommentListView.setXListViewListener(this, 1);
		listAdapter = new FeedCommentListAdapter(this, mArray);

		// Tapping a comment makes its author the reply target shown in the hint and opens the
		// keyboard on the input box.
		feedCommentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// 点击评论，回复该评论的用户
				int i = position - 2; // 跳过列表头部，使第一条评论从0开始
				// Example: position 2 is mArray index 0; positions 0 and 1 and any position past
				// the data are ignored.
				if (i >= 0 && i < mArray.size()) {
					HashMap<String, String> commentItem = mArray.get(i);
					atUserId = commentItem
							.get("paper_reply_user_id");
					atUserName = commentItem
							.get("paper_reply_user_name");
					String atUserMobile = commentItem
							.get("paper_reply_user_mobile");
					atUserName = ConstUtils
							.getUserName(atUserName, atUserMobile);

					// 被评论用户异常时，不使editComment焦点也不要聚焦
					if (atUserId == null || atUserId.isEmpty()
							|| atUserName == null || atUserName.isEmpty()) {
						return;
					}

					String strUid = "" + uid;
					// The hint is left as is when the author is the current user, but atUserId
					// still holds that id; the send step leaves out the at parameter in that case.
					if (!atUserId.equals(strUid)) { // 不是自己，可以被评论，否则不显示@，也不替换之前的hint
						editComment.setHint("@" + atUserName);
					}
					editComment.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) FeedDetailActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(editComment, 0); // 显示输入法
				}
			}
		});

		// Long press opens the copy dialog for that comment's content.
		feedCommentListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// 长按ListView，显示复制评论的弹窗
						int i = position - 2; // 跳过列表头部，使第一条评论从0开始
						if (i >= 0 && i < mArray.size()) {
							HashMap<String, String> commentItem = mArray.get(i);
							commentToCopy = commentItem
									.get("content");
							// For show AlertDialog
							mMyDialog = new MyDialogCopyComment(context);
							mMyDialog.show();

							// Both dialog buttons are routed to this activity's onClick, cases
							// btn_copycomment and btn_cancelcopy.
							mMyDialog.mBtnCopyComment.setOnClickListener(FeedDetailActivity.this);
							mMyDialog.mBtnCancel.setOnClickListener(FeedDetailActivity.this);
						}
						
						// Returning true consumes the long press, so the item click does not also
						// fire.
						return true;
					}
				});

		// 加载更多
		feedCommentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 10, visibleItemCount 5 and totalItemCount 22 give 22
				// >= 22, so a load starts unless one is already pending.
				if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount) {
					if (loadingmore == false) {
						Log.v("liuchao", "Start to Autoloadmore ");
						// Because && binds tighter than ||, this skips loading when the view
						// reports nothing at all or when listfull is set.
						if ((firstVisibleItem == 0) && (visibleItemCount == 0)
								&& (totalItemCount == 0) || listfull) {
							Log.v("liuchao", "loadmore false ");
						} else {
							onLoadMore(0);
						}
					}
				}
			}
		});

		feedCommentListView.setAdapter(listAdapter);
		// mArray was created empty above, so this else branch is the one that runs and requests
		// page 1.
		if (mArray.size() != 0) {
			listAdapter.mArray = mArray;
			listAdapter.notifyDataSetChanged();
			start_pos = mArray.size();
			list_num = 15;
			Log.v("lishide", "222 size=" + mArray.size());
		} else {
			start_pos = 0;
			list_num = 15;

			pageno = 1;
			// pagesize is the page length sent with every later onLoadMore request.
			pagesize = 15;
			
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("pageno", "" + pageno));
			params.add(new BasicNameValuePair("pagesize", "" + pagesize));
			// The post id is appended as the last URL path segment; the response arrives in
			// handler.
			new Thread(new ConnectPHPToGetJSONGet(URL_GETPAPERREPLY + paperId, handler,
					params)).start();
			
			// Hidden again by handler when the response arrives, or by the delete dialog.
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		}

		// Add the feed_item to ListViewHeader
		feedCommentListView.addHeaderView(feedLayout);
	}

	@Override
	protected void onResume() {
		// Reloads the user id so a login made from LoginNewActivity counts once this screen is
		// shown again.
		uid = shared.getInt("id", 0);
		super.onResume();
	}

	private String URL_GETPAPERREPLY = ConstUtils.BASEURL2
			+ "paper_reply/list/paper_id/";
	protected int result;
	protected int total_num = 0;

	/**
	 * Receives each comment page: a null msg.obj counts as a network failure, a result other than
	 * 0 as a server failure, and result 0 updates the counts and appends the rows.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (pdsh != null) {
				pdsh.hideCustomProgressDialog(); // 隐藏进度
			}

			// Cleared on every response, success or not, so the scroll listener can ask for the
			// next page.
			loadingmore = false;

			if (msg.obj == null) {
				Toast.makeText(FeedDetailActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				try {
					JSONObject json = (JSONObject) msg.obj;
					result = json.getInt("result");
					if (result != 0) {
						Log.w(TAG, "get paper reply list failed");
					} else {
						JSONObject data = json.optJSONObject("data");
						if(data == null){
							Log.w(TAG, "get paper reply list failed, data is null");
						}else{
							// Server total used for the header text, the header comment count and
							// the reply_count returned to the caller.
							total_num = data.optInt("total_count", 0);
							total_pages = data.optInt("total_pages", 0);
							Log.v("lishide", "total_num == " + total_num);
							
							String feedCommentHeaderText = getString(R.string.feed_detail_comment_header, total_num);
							feedCommentHeader.setText(feedCommentHeaderText);

							feedCommentCount.setText("" + total_num); // 同时更新评论数

							JSONArray mJSONArray = data.optJSONArray("list");
							if(mJSONArray!=null){
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray.optJSONObject(i);
									if(jsonItem!=null){
										
										String id = jsonItem.optString("id","");
										// Entries without an id are dropped; fields holding the
										// text null (what optString gives for JSON null) become
										// empty below.
										if(id.isEmpty()||id.equals("null"))continue;
										
										String content= jsonItem.optString("content","");
										if(content.equals("null"))content="";
	
										String at_user_id = jsonItem.optString("at_user_id","");
										if(at_user_id.equals("null"))at_user_id="";
	
										String at_user_name = jsonItem.optString("at_user_name","");
										if(at_user_name.equals("null"))at_user_name="";
	
										String created_on = jsonItem.optString("created_on","");
										if(created_on.equals("null"))created_on="";
	
	
										String paper_reply_user_id = jsonItem.optString("paper_reply_user_id","");
										if(paper_reply_user_id.equals("null"))paper_reply_user_id="";
	
										String paper_reply_user_name = jsonItem.optString("paper_reply_user_name","");
										if(paper_reply_user_name.equals("null"))paper_reply_user_name="";
	
										String paper_reply_user_mobile = jsonItem.optString("paper_reply_user_mobile","");
										if(paper_reply_user_mobile.equals("null"))paper_reply_user_mobile="";
	
										String paper_reply_user_school = jsonItem.optString("paper_reply_user_school","");
										if(paper_reply_user_school.equals("null"))paper_reply_user_school="";
	
	
										String paper_reply_user_ownertype = jsonItem.optString("paper_reply_user_ownertype","");
										if(paper_reply_user_ownertype.equals("null"))paper_reply_user_ownertype="";
	
										String paper_reply_user_headpic = jsonItem.optString("paper_reply_user_headpic","");
										if(paper_reply_user_headpic.equals("null"))paper_reply_user_headpic="";
	
	
										HashMap<String,String> map = new HashMap<String,String>();
										map.put("id", id);
										map.put("content", content);
										map.put("at_user_id",at_user_id);
										map.put("at_user_name", at_user_name);
										map.put("created_on", created_on);
										map.put("paper_reply_user_id", paper_reply_user_id);
										map.put("paper_reply_user_name", paper_reply_user_name);
										map.put("paper_reply_user_mobile", paper_reply_user_mobile);
										map.put("paper_reply_user_school", paper_reply_user_school);
										map.put("paper_reply_user_ownertype", paper_reply_user_ownertype);
										map.put("paper_reply_user_headpic", paper_reply_user_headpic);
										mArray.add(map);
									}
								}
								// Adds the full array length, so skipped entries still count
								// toward start_pos.
								start_pos += mJSONArray.length();
								// Paging and refresh add rows to the adapter in place; the first
								// load sets the adapter on the list again before notifying.
								if (loadmoreFlg == true) {
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								} else {
	
									feedCommentListView.setAdapter(listAdapter);
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								}
							}
							
							// Example: with total_pages 3, the response to page 3 sets listfull
							// and turns off pull-to-load; with total_pages 0 the first response
							// already does.
							if (pageno >= total_pages) {
								listfull = true;
								feedCommentListView.setPullLoadEnable(false); // 禁止加载
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			super.handleMessage(msg);
		}

	};
	private Button tv_share_third_platform_cancle;
	SelectPicPopupWindowActivity mDialogBt;
	
	/**
	 * Only empties the list and resets the paging state; no request is sent here, and page 1 is
	 * fetched by the next onLoadMore, which isRefresh lets through.
	 */
	@Override
	public void onRefresh(int id) {
		loadmoreFlg = true;
		start_pos = 0;
		list_num = 15;
		mArray.clear();
		listAdapter.notifyDataSetChanged();
		listfull = false;
		loadingmore = false;
		// Set to 0 so onLoadMore's increment requests page 1.
		pageno = 0;
		total_pages = 0;
		isRefresh = true;
		
		pdsh = new ProgressDialogShowOrHide();
		// A new progress dialog is made on each refresh; handler hides whichever one pdsh holds.
		pdsh.showCustomProgrssDialog("", context);
	}

	boolean loadmoreFlg = false;
	boolean loadingmore = false;

	@Override
	public void onLoadMore(int id) {
		// Runs while pages remain, or once after a refresh; loadingmore is set so the scroll
		// listener does not start a second request before handler clears it.
		if (pageno < total_pages || isRefresh) {
			if (isRefresh) {
				isRefresh = false;
			}

			loadmoreFlg = true;
			loadingmore = true;
			// Incremented before the request, so pageno is the page whose response handler
			// compares with total_pages.
			++pageno;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("pageno", "" + pageno));
			params.add(new BasicNameValuePair("pagesize", "" + pagesize));
			new Thread(new ConnectPHPToGetJSONGet(URL_GETPAPERREPLY + paperId, handler,
					params)).start();

			Log.v("lishide", "start_pos == " + start_pos);
		}
	}

	/**
	 * Gets the comment-post response; btnComment is made clickable again first in every case,
	 * since the send path disabled it.
	 */
	private Handler replyHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 发表评论
			btnComment.setClickable(true);

			if (msg.obj != null) {
				JSONObject json = (JSONObject) msg.obj;
				try {
					int result = json.getInt("result");
					if (result == 0) {
						// 是否被禁言
						JSONObject data = json.optJSONObject("data");
						if(data != null){
							// A nonzero ban_speak shows the server's message and stops here,
							// leaving the typed text in the box.
							int ban_speak = data.optInt("ban_speak", 0);
							if(ban_speak != 0){
								String ban_msg = data.optString("msg", "");
								Toast.makeText(context, ban_msg, Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						Log.d(TAG, "reply paper success");
						Toast.makeText(context, "发表评论成功", Toast.LENGTH_LONG).show();
						editComment.setText("");
						// @只用于这一条评论
						atUserId = "";
						editComment.setHint("写评论");
						// Scrolls to the top and clears the list so the new comment shows up when
						// the list is loaded again.
						feedCommentListView.setSelection(0);
						onRefresh(1);
					} else {
						Log.w(TAG, "reply paper failed");
						Toast.makeText(context, "发表评论失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Log.w(TAG, "reply paper failed");
					Toast.makeText(context, "发表评论失败", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			} else {
				Log.w(TAG, "reply paper failed");
				Toast.makeText(context, "发表评论失败", Toast.LENGTH_LONG).show();
			}
		}

	};

	/**
	 * Receives the read-count PUT result and only logs it.
	 */
	private Handler addWatchNumHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				JSONObject obj = (JSONObject) msg.obj;
				try {
					int result = obj.getInt("result");
					if (result == 0) {
						Log.d(TAG, "add watch number success");
					} else {
						Log.w(TAG, "add watch number failed");
					}
				} catch (JSONException e1) {
					Log.w(TAG, "add watch number failed");
					e1.printStackTrace();
				}
			} else {
				Log.w(TAG, "add watch number failed");
			}

		}

	};

	/**
	 * Set once the last page has arrived; stops automatic loading from the scroll listener and is
	 * cleared by onRefresh.
	 */
	boolean listfull = false;

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_back:
			/* 返回并传递值 */
			Intent data = new Intent();
			data.putExtra("position", feedPosition);
			data.putExtra("read_count", readCount); // 帖子本身的浏览次数
			data.putExtra("reply_count", total_num); // 帖子本身的评论数
			data.putExtra("is_favor", isFavor); // 是否点过赞
			data.putExtra("favor_count", favorCount); // 赞数
			// Result code 1 with the extras lets the caller update the row at feedPosition;
			// onKeyDown returns the same data for the back key.
			setResult(1, data);
			finish();
			break;
		case R.id.btn_feed_comment:
			// Disabled until replyHandler runs or an early return below, so repeated taps do not
			// post twice.
			btnComment.setClickable(false);

			// Not logged in: opens login and re-enables the button without sending.
			if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
				btnComment.setClickable(true);
				return;
			}

			String comment = editComment.getText().toString();
			// Same 500-character limit as the TextWatcher, but here the send is blocked.
			if (comment.length() >= 500) {
				commentTooLongNotification();
				btnComment.setClickable(true);
				return;
			}
			// Blank text is refused only when no reply target is set; with a target, a blank
			// comment is still sent.
			if (comment.trim().isEmpty() && (atUserId == null || atUserId.isEmpty())
					) {
				Toast.makeText(context, "请输入评论内容", Toast.LENGTH_LONG).show();
				btnComment.setClickable(true);
				return;
			}

			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("paper_id", paperId));
			params.add(new BasicNameValuePair("user_id", "" + uid));
			params.add(new BasicNameValuePair("content", comment));
			// The at parameter is sent only when the target is another user.
			if (atUserId != null && !atUserId.isEmpty()) {
				String strUid = "" + uid;
				if (!atUserId.equals(strUid)) {
					params.add(new BasicNameValuePair("at", atUserId));
				}
			}
			new Thread(new ConnectPHPToGetJSONPost(URL_PAPERREPLY, replyHandler, params))
					.start();
			break;
		case R.id.layout_feed_item_comment:
			// The comment icon in the header only moves focus to the input box and opens the
			// keyboard.
			editComment.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) FeedDetailActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.showSoftInput(editComment, 0); // 显示输入法
			break;
		case R.id.layout_feed_item_favor:
			// Liking needs a login; setFavor itself does nothing if the post is already liked.
			if (uid == 0) {
				Intent intent = new Intent(context, LoginNewActivity.class);
				startActivity(intent);
				return;
			}
			setFavor();

			break;
		case R.id.titleshare:
			String sharedUrl = "http://paperhub.example/admin/paper/id/"
					+ paperId;
			// Title is built from the author name shown in the header, and the body from the
			// shared content text.
			String sharedTitle = feedName.getText().toString() + "在@超级论文发布了...";
			String sharedContent = feedContent.getText().toString();

			// feedPic1 is hidden only when the post has no pictures, so this picks the text-only
			// share dialog.
			if (feedPic1.getVisibility() == View.GONE) {
				new ShareDialog(this, sharedUrl, sharedTitle, sharedContent)
						.show();
			} else {
				// Takes the bitmap from the picture shown in the first slot and sends it with
				// mSharedPic1Url.
				Bitmap sharedImage = ((BitmapDrawable) feedPic1.getDrawable())
						.getBitmap();
				Bitmap image = Bitmap.createBitmap(sharedImage);
				String sharedImageUrl = mSharedPic1Url;
				
				new ShareDialog(this, sharedUrl, sharedTitle, sharedContent,
						image, sharedImageUrl).show();
			}
			break;
		case R.id.tv_share_third_platform_cancle:
			// 分享的取消按钮
			mDialogBt.dismiss();
			break;
		// Expands the post to the full text and swaps the expand button for the collapse button.
		case R.id.his_post_page_open:
			feedContent.setVisibility(View.GONE);
			feedContentFull.setVisibility(View.VISIBLE);
			his_post_page_open.setVisibility(View.GONE);
			his_post_page_stop.setVisibility(View.VISIBLE);
			break;
		// Goes back to the four-line view.
		case R.id.his_post_page_stop:
			feedContent.setVisibility(View.VISIBLE);
			feedContentFull.setVisibility(View.GONE);
			his_post_page_open.setVisibility(View.VISIBLE);
			his_post_page_stop.setVisibility(View.GONE);
		break;		
		case R.id.btn_copycomment:
			mMyDialog.dismiss();

			// commentToCopy holds the content of the long-pressed row; the copy is made only when
			// it is non-null.
			if (commentToCopy != null) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);     
				ClipData clip = ClipData.newPlainText("", commentToCopy);
				clipboard.setPrimaryClip(clip);
				
				Toast.makeText(context, "评论已复制至剪贴板", Toast.LENGTH_SHORT).show();
			}else{
				Log.d(TAG, "copy comment failed with null comment");
			}
			break;
		case R.id.btn_cancelcopy:
			mMyDialog.dismiss();
			break;
		}
	}

	/**
	 * Puts the same result data as the back button on the back key, then lets the default handling
	 * close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("position", feedPosition);
			data.putExtra("read_count", readCount); // 帖子本身的浏览次数
			data.putExtra("reply_count", total_num); // 帖子本身的评论数
			data.putExtra("is_favor", isFavor); // 是否点过赞
			data.putExtra("favor_count", favorCount); // 赞数
			setResult(1, data);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Fetches the post by id, sending favor_user_id only when logged in, and fills the header from
	 * the first list item; an empty list means the post is gone and shows the deleted dialog.
	 */
	private void getDetail(String paperId) {
		String url = ConstUtils.BASEURL2 + "paper/list/paper_id/" + paperId;

		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if(uid!=0)
			params.add(new BasicNameValuePair("favor_user_id", "" + uid));
		new Thread(new ConnectPHPToGetJSONGet(url, new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.obj != null) {
					JSONObject json = (JSONObject) msg.obj;
					try {
						int detailResult = json.getInt("result");
						if (detailResult == 0) {
							JSONObject data = json.optJSONObject("data");
							if(data != null){
								JSONArray mJSONArray = data.optJSONArray("list");
								// Only index 0 is used; an empty or missing list falls through to
								// alertFeedDeleted.
								if(mJSONArray!= null && mJSONArray.length()>0){
									JSONObject jsonItem = mJSONArray.optJSONObject(0);
									
									String type = jsonItem.optString("type","1");
									if (type.equals("null"))
										;
									
									String title = jsonItem.optString("title","");
									if (title.equals("null"))
										title="";

									String content = jsonItem.optString("content","");
									if (content.equals("null"))
										content="";
									
									String content_html = jsonItem.optString("content_html","");
									if (content_html.equals("null"))
										;

									String pic1 = jsonItem.optString("pic1","");
									if (pic1.equals("null"))
										pic1="";

									String pic2 = jsonItem.optString("pic2","");
									if (pic2.equals("null"))
										pic2="";

									// Uses getString, so a missing createddate throws
									// JSONException and ends in the failure toast with the header
									// left as it was.
									String createddate = jsonItem.getString("createddate");
									if (createddate.equals("null"))
										createddate="";

									// Counts fall back to "0" when the server sends null, so
									// favorCount can later be parsed by setFavor.
									String read_count = jsonItem.optString("read_count","");
									if (read_count.equals("null")) 
										read_count="0";

									String reply_count = jsonItem.optString("reply_count","");
									if (reply_count.equals("null")) 
										reply_count="0";

									String favor = jsonItem.optString("favor","");
									if (favor.equals("null")) 
										favor="0";

									// optInt gives 0 when the key is missing, which shows the post
									// as not liked.
									int is_favor = jsonItem.optInt("is_favor",0);

									String user_id = jsonItem.optString("user_id","");
									if (user_id.equals("null"))
										user_id="";

									String username = jsonItem.optString("username","");
									if (username.equals("null"))
										username="";

									String mobile = jsonItem.optString("mobile","");
									if (mobile.equals("null"))
										mobile="";

									String headpic = jsonItem.optString("headpic","");
									if (headpic.equals("null"))
										headpic="";

									String specialty = jsonItem.optString("specialty","");
									if (specialty.equals("null")) 
										specialty="" ;

									String school = jsonItem.optString("school","");
									if (school.equals("null")) 
										school="";

									String ownertype = jsonItem.optString("ownertype","");
									if (ownertype.equals("null")) 
										ownertype="";
									// Only when no map came in the intent: builds the keys
									// ThumbClickListener and PicClickListener read, using the raw
									// pic1 and pic2 before the swap below.
									if (feed == null) {
										feed = new HashMap<String, String>();
										feed.put("user_id", user_id);
										feed.put("username", username);
										feed.put("mobile", mobile);
										feed.put("pic1", pic1);
										feed.put("pic2", pic2);
									}
								
									String name = ConstUtils.getUserName(username, mobile);
									feedName.setText(name);

									
									String convertedDate = ConstUtils
											.getConvertedDateTime(createddate);
									feedTime.setText(convertedDate);

									feedUniversity.setText(school);
									feedOwnerType.setText(ConstUtils
											.getOwnerType(ownertype));
									feedMajor.setText(specialty);

									if (title.isEmpty()) {
										feedTitle.setVisibility(View.GONE);
									} else {
										feedTitle.setText(title);
									}									

									feedContent.setText(content);
									feedContentFull.setText(content);
									// The expand button is shown only when the collapsed text
									// reports four or more lines; otherwise both toggle buttons
									// are hidden.
									if(feedContent.getLineCount()>=4){
										his_post_page_open.setVisibility(View.VISIBLE);
										his_post_page_stop.setVisibility(View.GONE);
									}else{
										his_post_page_open.setVisibility(View.GONE);
										his_post_page_stop.setVisibility(View.GONE);
									}
									readCount = read_count;
									feedReadCount.setText(read_count);
									feedCommentCount.setText(reply_count);
									favorCount = favor;
									feedFavorCount.setText(favor);
									// Turns the integer into text so the "0" tests used elsewhere
									// still apply.
									isFavor = is_favor+"";
									if (!isFavor.equals("0")) {
										feedFavorImage
												.setImageResource(R.drawable.feed_praise);
									} else {
										feedFavorImage
												.setImageResource(R.drawable.feed_unpraise);
									}

									// Same swap as in onCreate, so a lone second picture takes the
									// first slot.
									if (pic1.isEmpty()) { // 没有图1，图2就显示在图1的位置
										pic1 = pic2;
										pic2 = "";
									}

									// 记录第一张图片URL，供分享用
									mSharedPic1Url = pic1;

									// Display thumbnail
									ImageLoader.getInstance().displayImage(headpic,
											feedThumb, ConstUtils.optionsThumb);

									// Thumbnail onClick Listener
									ThumbClickListener thumbClickListener = new ThumbClickListener();
									feedThumb.setOnClickListener(thumbClickListener);
									feedName.setOnClickListener(thumbClickListener);
									

									// Display pic1, pic2
									PicClickListener picClickListener = new PicClickListener();

									if (pic1.isEmpty() && pic2.isEmpty()) {
										feedPic1.setVisibility(View.GONE);
										feedPic2.setVisibility(View.GONE);
									} else {
										if (!pic1.isEmpty()) {
											ImageLoader.getInstance().displayImage(pic1,
													feedPic1, ConstUtils.options);
											feedPic1.setOnClickListener(picClickListener);
										}

										if (!pic2.isEmpty()) {
											ImageLoader.getInstance().displayImage(pic2,
													feedPic2, ConstUtils.options);
											feedPic2.setOnClickListener(picClickListener);
										}
									}
								}else{
									//获取到的帖子列表为空
									alertFeedDeleted();
								}
							}
						}
					} catch (JSONException e) {
						// A JSON error while reading the detail shows the same failure toast as a
						// null response.
						Log.w(TAG, "get content failed");
						Toast.makeText(context, "获取帖子详情失败", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				} else {
					Log.w(TAG, "get content failed");
					Toast.makeText(context, "获取帖子详情失败", Toast.LENGTH_LONG).show();
				}

				super.handleMessage(msg);
			}

		}, params)).start();
	}
	
	/**
	 * Shown when the server returns no post; confirming hides any progress dialog still on screen
	 * and closes the activity.
	 */
	private void alertFeedDeleted() {
		new AlertDialog.Builder(context).setMessage("该帖子已删除")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(pdsh!=null){
					pdsh.hideCustomProgressDialog();
					pdsh=null;
				}
				finish();
			}
		}).show();
	}

	/**
	 * Opens the author's home page with the author's user id and a target id taken from the
	 * mobile, or from the username when the mobile is empty.
	 */
	class ThumbClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String userId = feed.get("user_id");
			// Prefers mobile as the target id and falls back to username. A toast is shown only
			// when both are absent or empty.
			String targetId = feed.get("mobile");
			if (TextUtils.isEmpty(targetId)) {
				targetId = feed.get("username");
				if (TextUtils.isEmpty(targetId)) {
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
	 * Opens the picture pager at the tapped picture, building the URL list from the feed map's
	 * non-empty pic1 and pic2 in that order.
	 */
	class PicClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String pic1 = feed.get("pic1");
			String pic2 = feed.get("pic2");
			ArrayList<String> imgUrls = new ArrayList<String>();
			if (!pic1.isEmpty())
				imgUrls.add(pic1);
			if (!pic2.isEmpty())
				imgUrls.add(pic2);
			// Example: with both pictures the list has two entries, and tapping feedPic2 opens
			// index 1; with only pic2, that picture sits in feedPic1 and index 0 is the one
			// opened.
			int picPos = (view.getId() == R.id.feed_item_pic2) ? 1 : 0;

			Intent picIntent = new Intent(context, ViewPagerActivity.class);
			picIntent.putStringArrayListExtra("imgUrls", imgUrls);
			picIntent.putExtra("picPos", picPos);
			context.startActivity(picIntent);
		}
	}

	/**
	 * Sends a like only when isFavor is "0"; on result 0 it updates the icon and the count here
	 * instead of fetching the post again.
	 */
	private void setFavor() {
		if (isFavor.equals("0")) { // 没有赞过才能点赞
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("user_id", "" + uid));
			params.add(new BasicNameValuePair("paper_id", paperId));

			String url = ConstUtils.BASEURL2 + "paper_favor";
			new Thread(new ConnectPHPToGetJSONPost(url, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.obj != null) {
						JSONObject obj = (JSONObject) msg.obj;
						try {
							int result = obj.getInt("result");

							if (result == 0) {
								isFavor = "1";
								feedFavorImage
										.setImageResource(R.drawable.feed_praise);
								// Example: favorCount "7" becomes "8" and is shown at once.
								int iFavorCount = Integer.parseInt(favorCount);
								favorCount = "" + (iFavorCount + 1);
								feedFavorCount.setText(favorCount);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					
					super.handleMessage(msg);
				}

			}, params)).start();
		}
	}
	
	/**
	 * Shared by the TextWatcher and the send button so both report the same limit.
	 */
	private void commentTooLongNotification() {
		Toast.makeText(context, "发送字数要少于500字", Toast.LENGTH_SHORT).show();
	}
}
