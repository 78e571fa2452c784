/*
 * Shows the tag list for one group and returns the chosen tag's id and name to the calling screen
 * through setResult. The list lives in the shared ListDataUtils.ScreeningActivity_mArray, so it
 * survives between visits. It is fetched from confer_tag.php only when that cache is empty or
 * holds a different group's tags. cHandler parses each reply into that list with an extra "全部"
 * entry at the front, then fills or refreshes the adapter. The search icon opens SearchActivity
 * with the same type and group and closes this screen.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.ScreeningListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreeningActivity extends Activity implements XListView.IXListViewListener {

	private Context context;
	private ImageView backImg;
	private TextView tvTitle;	//标题
	private XListView infoScreeningListView;
	/**
	 * Holds the same list object as ListDataUtils.ScreeningActivity_mArray, so the clears and adds
	 * done here change the shared cache.
	 */
	public  ArrayList<HashMap<String, String>> mArray;
	/**
	 * Count of items fetched so far, which onLoadMore compares with c_total_num.
	 */
	public int start_pos;
	private String conferTypeStr;
	private String groupid;
	private int midwindows_height;
	private ScreeningListAdapter listAdapter;
	// 加载窗口
	private ProgressDialogShowOrHide pdsh;
	private String URL_GETCONFERTAG = ConstUtils.BASEURL
			+ "confer_tag.php";
	protected int c_total_num;
	protected int cResult;
	private ImageView iv_people;
	
	//选中的tag_id
	private int tag_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screening);
		context = this;
		
		Intent intent = getIntent();
		conferTypeStr = intent.getStringExtra("conferTypeStr");
		// 获取groupid
		groupid = intent.getStringExtra("groupid");
		
		// 获取选中的tag_id
		tag_id = Integer.parseInt(intent.getStringExtra("tag_id"));
		
		// 绑定控件
		backImg =(ImageView) findViewById(R.id.btn_title_back);
		// 返回上一层
		backImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		iv_people =(ImageView) findViewById(R.id.iv_people);
		iv_people.setVisibility(View.VISIBLE);
		iv_people.setImageResource(R.drawable.icon_search);
		iv_people.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchActivity.class);
				intent.putExtra("conferTypeStr",conferTypeStr );
				intent.putExtra("groupid", groupid);
				startActivity(intent);
				finish();
			}
		});
		
		tvTitle=(TextView) findViewById(R.id.titleTv);
		// 得到标题
		tvTitle.setText(conferTypeStr+"分类");
	
		// 中间区域高度
		int windows_height = getDisplayMetricsHeight();
		// Screen length minus 60 and 93; for a 1280-pixel display this gives 1127.
		midwindows_height = windows_height - 60 - 93;
		// 得到XListView
		mArray = ListDataUtils.ScreeningActivity_mArray;
		infoScreeningListView = (XListView) findViewById(R.id.listview_info_screening);
		infoScreeningListView.setPullLoadEnable(true);
		infoScreeningListView.setRefreshTime();
		infoScreeningListView.setXListViewListener(this, 1);
		
		// 填充数据
		listAdapter = new ScreeningListAdapter(context, mArray);
		
		// 点击事件
		infoScreeningListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Positions are shifted down by one to index mArray, so position 1 picks
				// mArray[0], the "全部" entry.
				int i = position - 1;
				Intent intent = new Intent();
				intent.putExtra("tag_id", mArray.get(i).get("id"));
				intent.putExtra("tagname", mArray.get(i).get("tagname"));
				setResult(RESULT_OK, intent);
				finish();
			}
			
		});
		
		//把上一次点击的tag_id,在listview中选中
		listAdapter.setSelectItem(tag_id);

	

		// 缓存只存一个分组的标签，换了分组就重新获取
		if (mArray.size() > 0 && !groupid.equals(mArray.get(0).get("groupid"))) mArray.clear();
		// 判断是否重新获取数据
		if (mArray.size() == 0) {
			// 重新获取新的数据
			start_pos = 0;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// 公会id
			params.add(new BasicNameValuePair("groupid", groupid));
			new Thread(new ConnectPHPToGetJSON(URL_GETCONFERTAG, cHandler, params)).start();
			// 开启加载动画
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("", context);
		} else {
			// 在原来的基础上加载
			start_pos = mArray.size();
			infoScreeningListView.setAdapter(listAdapter);
		}
	}

	private Handler cHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			//关闭加载动画
			pdsh.hideCustomProgressDialog();
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				// With no shared cache, app data is cleared and the user is sent back to
				// WelcomeActivity.
				if (ListDataUtils.ScreeningActivity_mArray == null) {
					ListDataUtils.clearAll();
					Intent intent = new Intent(context, WelcomeActivity.class);
					startActivity(intent);
					finish();
				} else {
					try {
						c_total_num = ((JSONObject) msg.obj)
								.getInt("total_num");
						if(c_total_num != 0){
						
							if (mArray.size() == c_total_num) {
								infoScreeningListView.setPullLoadEnable(false);
							}
							JSONArray mJSONArray = ((JSONObject) msg.obj)
									.getJSONArray("list");
							cResult = ((JSONObject) msg.obj).getInt("result");
											
							// On result 0, "全部" with id 0 is added before the server tags, so
							// choosing it returns tag_id "0".
							if (cResult == 0) {
								//为了展示全部活动，添加数据
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", "0");
								map.put("tagname", "全部");
								map.put("groupid", groupid);
								mArray.add(map);
								for (int i = 0; i < mJSONArray.length(); i++) {
									JSONObject jsonItem = mJSONArray
											.getJSONObject(i);
									int id = jsonItem.getInt("id");
									String tagname = jsonItem
											.getString("tagname");
									
									HashMap<String, String> map2 = new HashMap<String, String>();
									map2.put("id", id + "");
									map2.put("tagname", tagname);
									mArray.add(map2);
								}
								
								// Grows by the server items only, without the extra entry.
								start_pos = start_pos + mJSONArray.length();
								// Refresh and load-more reuse the adapter with a data-change
								// notice; the first load attaches the adapter instead.
								if (loadmoreFlg) {
									listAdapter.mArray = mArray;
									listAdapter.notifyDataSetChanged();
								} else {
									infoScreeningListView
											.setAdapter(listAdapter);
								}
								//判断是否为总条数 + 1
								if (mArray.size() == c_total_num + 1) {
									infoScreeningListView.setPullLoadEnable(false);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
			super.handleMessage(msg);
		}
		
	};
	
	 
	boolean loadmoreFlg = false;

	@Override
	public void onRefresh(int id) {
		// Empties the shared list and fetches the group's tags again, so the reply rebuilds it
		// from scratch.
		loadmoreFlg = true;
		mArray.clear();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		// 公会id
		params.add(new BasicNameValuePair("groupid", groupid));
		new Thread(new ConnectPHPToGetJSON(URL_GETCONFERTAG, cHandler, params))
				.start();
		// 开启加载动画
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);

	}

	@Override
	public void onLoadMore(int id) {
		// Another request is sent only while fewer items than total_num have arrived; otherwise
		// pull-load is turned off.
		if (start_pos < c_total_num) {
			loadmoreFlg = true;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// 公会id
			params.add(new BasicNameValuePair("groupid", groupid));
			new Thread(new ConnectPHPToGetJSON(URL_GETCONFERTAG, cHandler,
					params)).start();
		} else {
			infoScreeningListView.setPullLoadEnable(false);
		}

	}

	/**
	 * The larger of width and height, so the result is the same in portrait or landscape.
	 */
	private int getDisplayMetricsHeight() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		return Math.max(width, height);
	}
	/**
	 * 判断listview是否需要pull
	 * @param listView
	 * @param alist
	 */
	private void setListPosition(XListView listView , ArrayList<HashMap<String, String>> alist){
		// 获取ListView的总高度
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(listView);
		listView.setSelection(0);
		// Pull-load is offered only when the list is taller than the middle area left on screen.
		if(midwindows_height < ListViewH){
			// 设置pullload
			listView.setPullLoadEnable(true);
		} else {
			listView.setPullLoadEnable(false);
		} 
		
	}
	
}
