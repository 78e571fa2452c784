/*
 * Shows the signed-in user's coin balance and a paged list of coupons, with two title tabs that
 * switch between the two panels. setStatus picks the panel and starts the matching request. Each
 * request runs a ConnectPHPToGetJSON or ConnectPHPToGetJSONGet runnable on a new thread, and a
 * Handler reads the JSONObject from msg.obj to update fields and views; a null msg.obj counts as a
 * network failure. Coupon paging keeps start_pos, list_num, mArray and loadMoreFlg, which the
 * pull-to-refresh callbacks also use. All three requests share one progress dialog, pdsh, and
 * using a coupon reloads the list through onRefresh.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.MyaccountAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.network.ConnectPHPToGetJSONGet;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own XListView refresh/load listener (registered with id 1) and as the click listener
 * for the tabs, back button and coin-panel entries.
 */
public class MyAccountActivity extends Activity implements
		XListView.IXListViewListener, View.OnClickListener {

	private final String TAG = MyAccountActivity.class.getSimpleName();
	/**
	 * Values for mStatus and for the argument of setStatus: 1 selects the coin panel and 2 selects
	 * the coupon panel.
	 */
	private final int MY_COIN_STATUS = 1;
	private final int MY_COUPON_STATUS = 2;
	private Context context;
	private LinearLayout layoutMineCoin;
	private LinearLayout layoutMineCoinRule;

	private LinearLayout layoutMineCoinRecord;
	private Button btn_mine_cash;
	private TextView mMyCoinNumTV;
	/**
	 * Longer screen side minus 60 and 93. It is only compared against the measured list height in
	 * setListPosition.
	 */
	private int midwindows_height;
	private LinearLayout mMyCoinLayout;
	private LinearLayout mMyCouponLayout;
	private TextView tvMyaccountVoucherNum;
	private TextView tvMyaccountVoucherIntroduces;

	private TextView coinBtn;
	private TextView couponBtn;
	private ImageView btn_title_back;
	private int mStatus;
	/**
	 * start_pos is the offset of the next coupon page sent to the server, and list_num is the page
	 * size. start_pos grows by each page's item count.
	 */
	public int start_pos;
	public int list_num;
	/**
	 * total_num is the server's total coupon count and decides when load-more turns off.
	 * total_num_ok is the usable count, which is shown and persisted.
	 */
	private int total_num;
	private int total_num_ok;
	private int result;
	protected String coupon_info;
	private ProgressDialogShowOrHide pdsh;
	/**
	 * Coupon rows with string values under id, couponid, status, createdate and picname. The
	 * adapter is built on this same list.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private MyaccountAdapter listAdapter;
	private int uid;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private int useResult;
	private XListView myaccountListView;
	private Button mOnlineRechageBtn;
	private int coinAmount;
	/**
	 * Set by onLoadMore and cleared by the coupon handler. It chooses between notifying the
	 * existing adapter and calling setAdapter again.
	 */
	private boolean loadMoreFlg = false;
	private boolean listfull = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myaccount);
		// initData must run before setStatus, because setStatus reads mArray and the request reads
		// uid. The click listeners set up in initView only touch context and mArray when clicked,
		// which is after both have run.
		initView();
		initData();
		setStatus(MY_COIN_STATUS);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onRefresh(int id) {
		// Resets paging to the first page and empties the list before the request, so the response
		// replaces rows instead of appending to them. No progress dialog is passed, because
		// XListView shows its own refresh indicator.
		loadMoreFlg = false;
		listfull = false;
		start_pos = 0;
		list_num = 15;
		mArray.clear();
		listAdapter.notifyDataSetChanged();
		requestMyCoupons(false);
	}

	@Override
	public void onLoadMore(int id) {
		// Leaves start_pos as it is, so the next page is appended after the rows already loaded.
		loadMoreFlg = true;
		requestMyCoupons(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_mine_cash:
			Intent cashIntent = new Intent(context, CashPostalActivity.class);
			// The balance goes as a string extra; for example, coinAmount 25 is sent as "25".
			cashIntent.putExtra("coinAmount", "" + coinAmount);
			startActivity(cashIntent);
			break;
		case R.id.layout_mine_coin_rule:
			Intent coinRulesIntent = new Intent(context, CoinRulesActivity.class);
			startActivity(coinRulesIntent);
			break;
		case R.id.layout_mine_coin_record:
			Intent intent_record = new Intent(context, CashRecordActivity.class);
			startActivity(intent_record);
			break;
		case R.id.btn_online_pay:
			// 跳转到url地址
			startRechargeActivity("http://weidian.com/?userid=100000000");
			break;
		case R.id.tv_myaccount_voucher_introduces:
			Intent intent = new Intent(context, AboutActivity.class);
			// coupon_info stays null until a coupon request has parsed successfully.
			intent.putExtra("service_aboutme", coupon_info);
			intent.putExtra("titleStr", "现金券说明");
			startActivity(intent);
			break;
		case R.id.btn_title_back_select:
			finish();
			break;
		case R.id.title_left_btn:
			// 我的学币
			setStatus(MY_COIN_STATUS);
			break;
		case R.id.title_right_btn:
			// 现金券
			setStatus(MY_COUPON_STATUS);
			break;
		}
	}

	private void initView() {
		mMyCoinLayout = (LinearLayout) findViewById(R.id.layout_my_coinLL);
		mMyCouponLayout = (LinearLayout) findViewById(R.id.layout_my_couponLL);

		btn_title_back = (ImageView) findViewById(R.id.btn_title_back_select);
		btn_title_back.setOnClickListener(this);

		coinBtn = (TextView) findViewById(R.id.title_left_btn);
		coinBtn.setText("我的学币");
		coinBtn.setOnClickListener(this);
		couponBtn = (TextView) findViewById(R.id.title_right_btn);
		couponBtn.setText("优惠券");
		couponBtn.setOnClickListener(this);

		mStatus = MY_COIN_STATUS;

		int windows_height = getDisplayMetricsHeight();
		// For example, on a 1080x1920 display the longer side is 1920, giving 1920 - 60 - 93 =
		// 1767.
		midwindows_height = windows_height - 60 - 93;

		layoutMineCoin = (LinearLayout) findViewById(R.id.layout_mine_coin);
		layoutMineCoin.setOnClickListener(this);

		layoutMineCoinRule = (LinearLayout) findViewById(R.id.layout_mine_coin_rule);
		layoutMineCoinRule.setOnClickListener(this);

		layoutMineCoinRecord = (LinearLayout) findViewById(R.id.layout_mine_coin_record);
		layoutMineCoinRecord.setOnClickListener(this);

		btn_mine_cash = (Button) findViewById(R.id.layout_mine_cash);
		btn_mine_cash.setOnClickListener(this);

		mMyCoinNumTV = (TextView) findViewById(R.id.layout_mine_num);
		tvMyaccountVoucherNum = (TextView) findViewById(R.id.tv_myaccount_voucher_num);

		tvMyaccountVoucherIntroduces = (TextView) findViewById(R.id.tv_myaccount_voucher_introduces);
		tvMyaccountVoucherIntroduces.setOnClickListener(this);

		myaccountListView = (XListView) findViewById(R.id.listview_mycoupons);
		// Load-more starts out enabled; the coupon handler later switches it on or off by
		// comparing mArray.size() with total_num.
		myaccountListView.setPullLoadEnable(true);
		myaccountListView.setRefreshTime();
		myaccountListView.setXListViewListener(this, 1);
		myaccountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The list position is read as one past the mArray index, so position 1 maps to
				// row 0. Status "0" and "2" only show a toast; any other status asks for
				// confirmation before using the coupon.
				if (mArray.get(position - 1).get("status").equals("0")) {
					Toast.makeText(context, "该现金券已被使用", Toast.LENGTH_SHORT)
							.show();
				} else if (mArray.get(position - 1).get("status").equals("2")) {
					Toast.makeText(context, "该现金券已冻结", Toast.LENGTH_SHORT)
							.show();
				} else {
					new AlertDialog.Builder(context)
							.setTitle("提示")
							.setMessage("确认使用吗？")
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Passes the raw list position on; requestUseMyCoupon
											// applies the same minus-one offset.
											requestUseMyCoupon(position, true);
											dialog.dismiss();
										}
									}).show();
				}
			}
		});

		mOnlineRechageBtn = (Button) findViewById(R.id.btn_online_pay);
		mOnlineRechageBtn.setOnClickListener(this);
	}

	private void initData() {
		context = this;
		// Mode 0 is Context.MODE_PRIVATE. If no "id" has been stored, uid is 0.
		shared = getSharedPreferences("userInfo", 0);
		editor = shared.edit();
		uid = shared.getInt("id", 0);
		start_pos = 0;
		list_num = 15;
		mArray = new ArrayList<HashMap<String, String>>();
		// The adapter is built on the same mArray instance, so clearing or appending rows changes
		// what it displays.
		listAdapter = new MyaccountAdapter(context, mArray);
	}

	private void layoutMyCoinView() {
		mMyCoinLayout.setVisibility(View.VISIBLE);
		mMyCouponLayout.setVisibility(View.GONE);
		coinBtn.setBackgroundResource(R.drawable.btn_left_select);
		// The selected tab gets the opaque colour 0xffff006c, and the unselected tab gets white
		// text.
		coinBtn.setTextColor(0xffff006c);
		couponBtn.setBackgroundResource(R.drawable.btn_right_unselect);
		couponBtn.setTextColor(0xffffffff);
	}

	private void layoutMyCouponView() {
		mMyCoinLayout.setVisibility(View.GONE);
		mMyCouponLayout.setVisibility(View.VISIBLE);
		coinBtn.setBackgroundResource(R.drawable.btn_left_unselect);
		coinBtn.setTextColor(0xffffffff);
		couponBtn.setBackgroundResource(R.drawable.btn_right_select);
		couponBtn.setTextColor(0xffff006c);
	}

	/**
	 * The coin tab always fetches the balance again and shows the dialog. The coupon tab only
	 * fetches when mArray is empty, so switching tabs keeps pages that are already loaded.
	 */
	private void setStatus(int status) {
		if (status == MY_COIN_STATUS) {
			mStatus = MY_COIN_STATUS;
			layoutMyCoinView();
			requestMyCoinAmount(true);
		} else if (status == MY_COUPON_STATUS) {
			mStatus = MY_COUPON_STATUS;
			layoutMyCouponView();
			if (mArray.size() == 0) {
				requestMyCoupons(true);
			}
		}
	}

	/**
	 * 获取我的学币网络请求
	 * 
	 * @param isLoading
	 */
	private void requestMyCoinAmount(boolean isLoading) {
		// The user id is put into the URL path, and no parameter list is sent.
		String URL_GET_COIN = ConstUtils.BASEURL2 + "user/coin/id/" + uid;
		new Thread(new ConnectPHPToGetJSONGet(URL_GET_COIN, new Handler() {

			public void handleMessage(Message msg) {
				// pdsh stays null until some request has been started with isLoading true, hence
				// the check.
				if (pdsh != null) {
					pdsh.hideCustomProgressDialog();
				}
				if (msg.obj == null) {
					Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
					Log.w(TAG, "set owner type and specialty failed");
				} else {
					try {
						int result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							Log.d(TAG, "set owner type and specialty success");
							JSONObject jsonObject = ((JSONObject) msg.obj)
									.getJSONObject("data");
							// The balance is only replaced when "coin" is present; otherwise the
							// previously shown value stays.
							if (jsonObject.has("coin")) {
								coinAmount = jsonObject.getInt("coin");
								mMyCoinNumTV.setText("" + coinAmount);
							}
						} else {
							Log.w(TAG, "set owner type and specialty failed");
						}
					} catch (JSONException e) {
						Log.w(TAG, "set owner type and specialty failed");
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		}, null)).start();
		// The dialog is shown after the thread starts, and the handler hides it when the response
		// arrives.
		if (isLoading) {
			if (pdsh == null) {
				pdsh = new ProgressDialogShowOrHide();
			}
			pdsh.showCustomProgrssDialog("", context);
		}
	}

	private void requestMyCoupons(boolean isLoading) {
		String URL_GET_MYACCOUNT = ConstUtils.BASEURL + "mycoupon.php";
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// Paging is driven by the server: it receives the current start_pos and list_num as
		// name/value pairs.
		params.add(new BasicNameValuePair("uid", "" + uid));
		params.add(new BasicNameValuePair("start_pos", "" + start_pos));
		params.add(new BasicNameValuePair("list_num", "" + list_num));
		new Thread(new ConnectPHPToGetJSON(URL_GET_MYACCOUNT, new Handler() {

			public void handleMessage(Message msg) {
				if (pdsh != null) {
					pdsh.hideCustomProgressDialog();
				}
				// 无论结果如何都收起上拉和下拉的进度
				myaccountListView.stopLoadMore();
				myaccountListView.stopRefresh();
				if (msg.obj == null) {
					Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				} else {
					try {
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							total_num = ((JSONObject) msg.obj)
									.getInt("total_num");
							total_num_ok = ((JSONObject) msg.obj)
									.getInt("total_num_ok");
							coupon_info = ((JSONObject) msg.obj)
									.getString("coupon_info");
							// With total_num of 0 the list and the adapter are left untouched.
							if (total_num != 0) {
								JSONArray mJSONArray = ((JSONObject) msg.obj)
										.getJSONArray("list");
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray
											.getJSONObject(i);
									int id = jsonItem.getInt("id");
									int couponid = jsonItem.getInt("couponid");
									int status = jsonItem.getInt("status");
									String createdate = jsonItem
											.getString("createdate");
									String picname = jsonItem
											.getString("picname");
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", "" + id);
									map.put("couponid", "" + couponid);
									map.put("status", "" + status);
									map.put("createdate", createdate);
									map.put("picname", picname);
									mArray.add(map);
								}
								// Example: with total_num 20, the first page of 15 leaves 15 !=
								// 20, so pull-load stays on. The next page of 5 reaches 20 and
								// turns it off.
								if (mArray.size() == total_num) {// 判断list控件是否满
									myaccountListView.setPullLoadEnable(false);
								} else {
									myaccountListView.setPullLoadEnable(true);
								}
								// Moves the offset by the number of items actually received, for
								// example 0 to 15 to 20.
								start_pos += mJSONArray.length();
								if (loadMoreFlg) {
									loadMoreFlg = false;
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								} else {
									// The first load and refreshes rebind the adapter with
									// setAdapter, which makes the list redraw from the updated
									// mArray.
									myaccountListView.setAdapter(listAdapter);
								}
							}
						} else {
							// A non-zero result shows a toast but still falls through to the code
							// below, which stores and shows whatever total_num_ok and coupon_info
							// currently hold.
							Toast.makeText(context, "无现金券", Toast.LENGTH_LONG)
									.show();
						}
						// Runs whenever "result" parsed, so the stored usable count and coupon
						// text follow the latest response.
						editor.putInt("total_num_ok", total_num_ok);
						editor.putString("coupon_info", coupon_info);
						editor.commit();
						tvMyaccountVoucherNum
								.setText("有" + total_num_ok + "张现金券可用");
						tvMyaccountVoucherIntroduces.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.handleMessage(msg);
				}
			}
		}, params)).start();
		if (isLoading) {
			if (pdsh == null) {
				pdsh = new ProgressDialogShowOrHide();
			}
			pdsh.showCustomProgrssDialog("", context);
		}
	}

	private void requestUseMyCoupon(int position, boolean isLoading) {
		String URL_USE_COUPON = ConstUtils.BASEURL + "usecoupon.php";
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// The coupon is identified by the string id from its row, found with the same
		// position-minus-one mapping used by the item click handler.
		params.add(new BasicNameValuePair("id", mArray.get(position - 1).get(
				"id")));
		new Thread(new ConnectPHPToGetJSON(URL_USE_COUPON, new Handler() {

			public void handleMessage(Message msg) {
				if (pdsh != null) {
					pdsh.hideCustomProgressDialog();
				}
				if (msg.obj == null) {
					Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				} else {
					try {
						useResult = ((JSONObject) msg.obj).getInt("result");
						if (useResult == 0) {
							Toast.makeText(context, "您已成功使用该现金券",
									Toast.LENGTH_SHORT).show();
							// Reloads the list from the first page so that the used coupon's new
							// status and the new usable count appear.
							onRefresh(1);
						} else {
							Toast.makeText(context, "使用该现金券失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		}, params)).start();
		if (isLoading) {
			if (pdsh == null) {
				pdsh = new ProgressDialogShowOrHide();
			}
			pdsh.showCustomProgrssDialog("", context);
		}
	}

	/**
	 * Sends an ACTION_VIEW intent for the parsed URI, so whichever installed app handles that URI
	 * scheme opens it.
	 */
	private void startRechargeActivity(String url) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		context.startActivity(intent);
	}

	public void Btn_pumpInfo_Clicked(View v) {
		// Unlike the cash button in onClick, this starts CashPostalActivity without the coinAmount
		// extra.
		Intent intent = new Intent(context, CashPostalActivity.class);
		startActivity(intent);
	}

	private int getDisplayMetricsHeight() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// Returns the longer side whatever the orientation, so the height estimate in initView
		// does not change when the device is rotated.
		return Math.max(width, height);
	}

	private void setListPosition(XListView xListView,
			ArrayList<HashMap<String, String>> alist) {
		// Scrolls to the top, then enables pull-load only when the measured list height exceeds
		// midwindows_height.
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		xListView.setSelection(0);
		if (midwindows_height < ListViewH) {
			xListView.setPullLoadEnable(true);
		} else {
			xListView.setPullLoadEnable(false);
		}
	}
}
