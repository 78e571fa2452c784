/*
 * Shows the paper tags for one type and hands the chosen tag back to the page that opened it.
 * `onCreate` reads the type and the current tag id, marks that id as selected in the adapter and
 * fetches the tag list on a background thread. `tagHandler` then fills `mArray` with an "全部" entry
 * (id 0) followed by the server's tags. Tapping a row sets RESULT_OK with "tag_id" and "tagname"
 * and finishes. The search icon instead opens `PaperSearchActivity` and finishes without setting a
 * result.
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

import com.evdevan.adapter.PaperScreeningAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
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

public class PaperScreeningActivity extends Activity implements XListView.IXListViewListener{
	private Context context;
	private String type_id;
	private String typename;
	/**
	 * Parsed from the caller's "paper_tagid" string extra; a value that is not numeric makes
	 * `onCreate` throw `NumberFormatException`.
	 */
	private int paper_tagid;
	private ImageView backImg;
	private ImageView ivSearch;
	private TextView tvTitle;
	//标签列表ListView相关项
	private XListView paperScreeningListView;
	private PaperScreeningAdapter listAdapter;
	private ProgressDialogShowOrHide pdsh; // 等待动画
	private String URL_GET_PAPER_TAG = ConstUtils.BASEURL + "paper_tag.php";

	protected int c_total_num;
	protected int cResult;  //执行结果
	/**
	 * Compared with `c_total_num` in `onLoadMore`; nothing in this class assigns it, so it stays
	 * 0.
	 */
	public int start_pos;
	/**
	 * The same list object is given to the adapter and extended in place by `tagHandler`.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	private int midwindows_height;//获取除去titlebar和footerbar剩下的中间区域的高度
	
	 //获取相应会议分类下的论文标签
    private Handler tagHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// `pdsh` is hidden before anything else, so the dialog closes on both success and
			// failure.
			pdsh.hideCustomProgressDialog();//隐藏等待动画
			if(msg.obj==null){
				Toast.makeText(PaperScreeningActivity.this.context, "网络连接失败",Toast.LENGTH_LONG).show();
            } else {
            	try {
            		c_total_num = ((JSONObject)msg.obj).getInt("total_num");
            		if(c_total_num != 0) {
            			JSONArray mJSONArray = ((JSONObject)msg.obj).getJSONArray("list");
            			cResult = ((JSONObject)msg.obj).getInt("result");
            			if(cResult == 0){
            				
            				//添加全部选项
            				HashMap<String, String> map_0 = new HashMap<String, String>();
        					map_0.put("id", "0");
        					map_0.put("tagname", "全部");
        					mArray.add(map_0);
        					
            				for(int i = 0; i < mJSONArray.length(); i++){
        						JSONObject jsonItem = mJSONArray.getJSONObject(i);
        						int id = jsonItem.getInt("id");
        						String tagname = jsonItem.getString("tagname");
        						HashMap<String, String> map = new HashMap<String, String>();
            					map.put("id", id+"");
            					map.put("tagname", tagname);
            					mArray.add(map);
            				}
            				
            				listAdapter.mArray = mArray;
            				listAdapter.notifyDataSetChanged();
            				// Pull-to-load is switched off after each successful fill because the
            				// whole tag list arrives in one reply.
            				paperScreeningListView.setAdapter(listAdapter);
            				paperScreeningListView.setPullLoadEnable(false);
            			}
            		} 
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            }
			super.handleMessage(msg);
		}
    	
    };

	boolean loadmoreFlg = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screening_paper);
		context = PaperScreeningActivity.this;
		
		Intent intent = getIntent();
		type_id = intent.getStringExtra("type_id");
		typename = intent.getStringExtra("typename");
		paper_tagid = Integer.parseInt(intent.getStringExtra("paper_tagid"));
		
		//返回按钮
		backImg = (ImageView)super.findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		ivSearch = (ImageView)super.findViewById(R.id.iv_people);
		ivSearch.setVisibility(View.VISIBLE);
		ivSearch.setImageResource(R.drawable.icon_search);
        ivSearch.setOnClickListener(new View.OnClickListener() {  //查找按键的点击处理
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PaperSearchActivity.class);
				intent.putExtra("type_id", type_id);
				intent.putExtra("typename", typename);
				startActivity(intent);
				PaperScreeningActivity.this.finish();
			}
		});
		
		
		tvTitle = (TextView)findViewById(R.id.titleTv);
		tvTitle.setText(typename);

		//获取屏幕高度
		int windows_height = getDisplayMetricsHeight();
		//获取除去titlebar和footerbar剩下的中间区域的高度
		midwindows_height = windows_height - 60 - 93;
		 
		//标签列表相关项
		mArray = new ArrayList<HashMap<String, String>>();
		paperScreeningListView = (XListView) findViewById(R.id.listview_paper_screening);
		paperScreeningListView.setPullLoadEnable(false);
		paperScreeningListView.setXListViewListener(this,1);
		listAdapter = new PaperScreeningAdapter(context, mArray);
		paperScreeningListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  //选择论文标签的点击处理
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Shifted by one before indexing, so row 1 returns `mArray` element 0, the "全部"
				// entry.
				int i = position-1;
				//将tag_id值返回给上一个Activity
				Intent intent = new Intent();
				intent.putExtra("tag_id", mArray.get(i).get("id"));
				intent.putExtra("tagname", mArray.get(i).get("tagname"));
				// The id is returned as a string, and `PaperListActivity.onActivityResult` stores
				// it directly as its `paper_tagid`.
				setResult(Activity.RESULT_OK, intent);
				
				PaperScreeningActivity.this.finish();  //finish_即是说退出本页面，不想看到本页面了
			}
		});
		
		//设置默认
        listAdapter.setSelectItem(paper_tagid);
        
        //获取相应会议分类下的论文标签
    	ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("type_id", type_id));
		new Thread(new ConnectPHPToGetJSON(URL_GET_PAPER_TAG, tagHandler, params)).start();
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("", context);  //显示等待动画
	}
	
	
	//获取屏幕高度
	private int getDisplayMetricsHeight() {
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		return Math.max(width, height);
	}
	
	
	private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist){
		//设置列表尾部的位置
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
		xListView.setSelection(0);
		if(midwindows_height < ListViewH){   // 当总长度大于中间显示区域的长度时，就显示加载更多
			xListView.setPullLoadEnable(true);
		}else{
			xListView.setPullLoadEnable(false);
		}
	}

	@Override
	public void onRefresh(int id) {
        loadmoreFlg = true;

		// Cleared before refetching, because `tagHandler` appends; without this, the "全部" entry
		// and every tag would appear twice.
		mArray.clear();
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("type_id", type_id));
		new Thread(new ConnectPHPToGetJSON(URL_GET_PAPER_TAG, tagHandler, params)).start();
	    pdsh = new ProgressDialogShowOrHide();
	    pdsh.showCustomProgrssDialog("", context);  //显示等待动画
	}

	@Override
	public void onLoadMore(int id) {
		// A request is sent only while `start_pos` is below the last reported `total_num`;
		// otherwise pull-to-load is turned off.
		if(start_pos < c_total_num){
	        loadmoreFlg = true;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("type_id", type_id));
			new Thread(new ConnectPHPToGetJSON(URL_GET_PAPER_TAG, tagHandler, params)).start();
		}else{
			paperScreeningListView.setPullLoadEnable(false);
		}
	}
	
}
