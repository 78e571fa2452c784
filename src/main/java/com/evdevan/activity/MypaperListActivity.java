/*
 * Shows the signed-in user's papers as a paged list and lets the user open or delete them.
 * onCreate reads the user id from the "userInfo" preferences and requests the first page on a
 * background thread, and handler appends each JSON page to mArray. Pull-to-load, scrolling near
 * the end and onRefresh all call onLoadMore, which asks for list_num items starting at start_pos.
 * Deleting, either through the checkbox edit mode or from PaperDetailsActivity, removes rows
 * locally and moves start_pos back so the next page is not offset. mArray, isCheckMap and the
 * flags are shared between the UI thread handlers, the listeners and the adapter.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ListDataUtils;
import com.evdevan.utils.ListViewSetHeightUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MypaperListActivity extends Activity implements XListView.IXListViewListener{
	
	private Context context;
	
	private XListView mypaperListView;
	private MypaperListCheckAdapter listAdapter;
	/**
	 * Taken from ListDataUtils.MypaperListActivity_mArray in onCreate, so it is a static list
	 * shared beyond this activity; the adapter holds this same list object.
	 */
	public ArrayList<HashMap<String, String>> mArray;
	public int list_num ;
	
	private ImageView backImg ;
	private TextView tvTitle, titleDelete, titleSetting;
	/**
	 * Static so that the adapter's getView can read it; the edit button sets it to true to reveal
	 * each row's checkbox.
	 */
	public static boolean isCheckBox;
	/**
	 * Checked rows keyed by adapter position; only checked positions are present, because
	 * unchecking removes the key.
	 */
	private Map<Integer, Boolean> isCheckMap = new HashMap<Integer, Boolean>();
	
	private String position ;
	private String id;
	private SharedPreferences shared;
	private int uid;

	
	//删除论文
	protected int delResult;
	private String URL_DEL_PAPER = ConstUtils.BASEURL + "mypaper_delete.php";
	/**
	 * Receives one message per delete request sent by the delete button. A null obj means the
	 * request produced no JSON.
	 */
	private Handler delHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pdsh.hideCustomProgressDialog();
			
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				
				try {
					delResult = ((JSONObject) msg.obj).getInt("result");
					// A result of 0 means the server deleted the paper; the activity result then
					// carries the position this activity was started with, and the last such call
					// wins if several deletes succeed.
					if (delResult == 0) {
						Toast.makeText(context, "该论文已删除", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra("position", position);
						
						setResult(RESULT_OK, intent);
					}
		
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			super.handleMessage(msg);
		}
	};
	
	private String URL_GETMYPAPER = ConstUtils.BASEURL + "mypaper_list.php";
	/**
	 * Runs on the UI thread with one page of JSON: total_num, result and a list of items carrying
	 * id, title, description and createdate.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(pdsh != null)	//进度框可能尚未创建
				pdsh.hideCustomProgressDialog();
			// Cleared on every reply, including failures, so onScroll can trigger the next load.
			loadingmore = false;
			if (msg.obj == null) {
				Toast.makeText(MypaperListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
			} else {
				// If the shared static list is gone, every cached list is cleared and the app
				// restarts at WelcomeActivity.
				if(ListDataUtils.MypaperListActivity_mArray == null){	//list清空后导致空指针异常。重新登录
					ListDataUtils.clearAll();
					Intent intent = new Intent(context,WelcomeActivity.class); 
	    			startActivity(intent);
	    			MypaperListActivity.this.finish();
				}else{
				//显示UI
				try {
					total_num = ((JSONObject) msg.obj).getInt("total_num");
					if(total_num == 0){
						Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
					}else{
						// Stops pull-to-load if the list already held every item before this page
						// was appended.
						if(mArray.size() == total_num ){
							mypaperListView.setPullLoadEnable(false);
						}
						JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
						result = ((JSONObject) msg.obj).getInt("result");

						//返回数据集合
						if (result == 0) {
							for (int i = 0; i < mJSONArray.length(); i++) {
								JSONObject jsonItem = mJSONArray.getJSONObject(i);
								int id = jsonItem.getInt("id");
								String title = jsonItem.getString("title");
								String description = jsonItem.getString("description");
								String createdate = jsonItem.getString("createdate");
								

								HashMap<String, String> map = new HashMap<String, String>();
								map.put("id", "" + id);
								map.put("title", title);
								map.put("description", description);
								map.put("createdate", createdate);

								mArray.add(map);
							}// end for
							// Advances the paging cursor by the rows received, e.g. 0 becomes 15
							// after a full page of list_num 15, so the next request starts at item
							// 15.
							start_pos += mJSONArray.length();

							// set Adapter
							if(loadmoreFlg){
								listAdapter.mArray = mArray;
								listAdapter.notifyDataSetChanged();
							}else{
								mypaperListView.setAdapter(listAdapter);
							}
							
							// Stop list if full
							if( mArray.size() == total_num ){
								listfull = true;
								mypaperListView.setPullLoadEnable( false );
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

	};// end of handler
	
	//全局变量
	protected int result;
	protected int total_num;
	private ProgressDialogShowOrHide pdsh;
	private int midwindows_height;
	/**
	 * Offset of the next page on the server; it is reduced whenever rows are deleted locally.
	 */
	public int start_pos;
	/**
	 * Picks between setAdapter and notifyDataSetChanged in handler; onLoadMore and onRefresh set
	 * it to true.
	 */
	boolean loadmoreFlg = false; 
	/**
	 * True while a page request is in flight, so onScroll does not send duplicate requests.
	 */
	boolean loadingmore = false;
	boolean listfull = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_mypaper);
        
        context = this;
        shared = this.getSharedPreferences("userInfo", MODE_PRIVATE);
    	uid = shared.getInt("id", 0);
    	list_num = 15;
    	mArray = ListDataUtils.MypaperListActivity_mArray;
    	// Clearing the shared list ensures the first page is fetched fresh rather than reusing
    	// rows from an earlier visit.
    	mArray.clear();
  
    	//返回按钮
     		 backImg = (ImageView)findViewById(R.id.btn_title_back);
     	 		 backImg.setOnClickListener(new View.OnClickListener(){
	     			@Override
					public void onClick(final View v) {
	     				finish();
	     			}
     	 		});
    	 	
    	 	tvTitle = (TextView) findViewById(R.id.titleTv);
	    	tvTitle.setText("生成论文");
    	 	
    	 	isCheckBox = false;
    	 	
    	 	// The id and position extras passed in by the caller; position is sent back through
    	 	// setResult after a successful delete.
    	 	Intent intent = getIntent();	//传递过来的返回位置
	    	id = intent.getStringExtra("id");
	    	position = intent.getStringExtra("position");
	    	
    	 	titleDelete = (TextView) findViewById(R.id.titleDelete);
    	 	titleDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						
						// Rows are collected here and removed only after the loop, because
						// removing while the iterator walks mArray would throw
						// ConcurrentModificationException.
						ArrayList<HashMap<String, String>> mArray_delete = new ArrayList<HashMap<String,String>>();
						
						Iterator<HashMap<String, String>> iterater= mArray.iterator();
						int i=0;
						while(iterater.hasNext()){
							iterater.next();
							// i follows the iterator so that it equals the adapter position used
							// as the key in isCheckMap.
							if(isCheckMap.containsKey(i)){
								//do 每个子项的删除。
								//有多少个checkbox被选中就删除几个：每个id请求一次接口，结果交给delHandler
								
								ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("paper_id",mArray.get(i).get("id")));
								new Thread(new ConnectPHPToGetJSON(URL_DEL_PAPER, delHandler, params)).start();
								
								mArray_delete.add(mArray.get(i));
								
							}
							i++;
						}
						if(mArray_delete != null){
							mArray.removeAll(mArray_delete);	//afer the itertater finish
							start_pos -= mArray_delete.size(); // 服务器上也少了这些，下一页从前移的位置取
						}
						
						// Positions shift after removal, so old checkbox marks would point at the
						// wrong rows and are dropped.
						isCheckMap.clear();
						listAdapter.notifyDataSetChanged();
						mypaperListView.setAdapter(listAdapter);
				}
			});
    	 	
    	 	titleSetting = (TextView) findViewById(R.id.titleSetting);
    	 	titleSetting.setVisibility(View.VISIBLE);
    	 	titleSetting.setText("编辑");
    	 	titleSetting.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//显示删除按钮和每个子项的checkbox
					titleSetting.setVisibility(View.GONE);
					titleDelete.setVisibility(View.VISIBLE);
					titleDelete.setText("删除");
					// Setting the adapter again rebuilds every row so getView shows the
					// checkboxes.
					isCheckBox = true;
					
					//显示多选
					listAdapter.notifyDataSetChanged();
					mypaperListView.setAdapter(listAdapter);
				}
			});
    	
    	mypaperListView = (XListView) findViewById(R.id.listview_mypaper);
    	
    	//if first load the list view,set with the pull load mode is true
    	mypaperListView.setPullLoadEnable(true);
    	mypaperListView.setRefreshTime();
    	
       	mypaperListView.setXListViewListener(this,1);
    	listAdapter = new MypaperListCheckAdapter(this,mArray);
    	
    	mypaperListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one to turn the list view position into an mArray index, e.g. clicked
				// position 1 maps to mArray index 0.
				int i = position-1;

				// start to page details activities
				Intent intent = new Intent(context,PaperDetailsActivity.class);
				intent.putExtra("id", mArray.get(i).get("id"));
				intent.putExtra("title", mArray.get(i).get("title"));
				intent.putExtra("createdate", mArray.get(i).get("createdate"));
				intent.putExtra("flgPaper", "1");
				
				intent.putExtra("position", i+"");		//position 返回到删除id即可
				// Request code 6 is matched in onActivityResult, and the detail screen returns the
				// index as a string.
				startActivityForResult(intent, 6);
				
			}
		});
    	
    	mypaperListView.setOnScrollListener ( new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			// Loads more once the last visible row is within 7 of the end, e.g. first 5 + visible
			// 10 + 7 = 22, which is not below a total of 22, so it loads.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				//Autoloadmore need more data
				if( firstVisibleItem + visibleItemCount + 7 < totalItemCount  ){
					// not near the end of the list yet
					
				}else if( loadingmore ) {
					// already loading
				}else{
					Log.v("paperlist", "Start to Autoloadmore ");
					// All zeros means nothing is laid out yet; the initial request in onCreate
					// covers that case.
					if( firstVisibleItem == 0 
						&& visibleItemCount == 0
						&& totalItemCount == 0
						){
						// empty list
					} else if(!listfull){
	   					onLoadMore(0);
					}
				}
			}
			
		});
    	
		int windows_height = getDisplayMetricsHeight();
		// Used only by setListPosition to compare against the measured list height.
		midwindows_height = windows_height-60-93;
		
			
		if ( mArray.size() == 0 ) {
			start_pos = 0;
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("uid",""+uid));
			params.add(new BasicNameValuePair("start_pos",""+start_pos));
			params.add(new BasicNameValuePair("list_num",""+list_num));
			new Thread(new ConnectPHPToGetJSON(URL_GETMYPAPER, handler, params)).start();
			
			pdsh = new ProgressDialogShowOrHide();
			pdsh.showCustomProgrssDialog("",context);
			
		}else{
			start_pos = mArray.size();
			mypaperListView.setAdapter(listAdapter);		
		}
    }
    
    
    @Override
	public void onRefresh(int id ) {
		// 重置分页，清空列表，从第0条重新请求
		loadmoreFlg = true; 
		listfull = false;
		loadingmore = false;
		start_pos = 0;
		list_num = 15;
		mArray.clear();
		
		
		pdsh = new ProgressDialogShowOrHide();
		pdsh.showCustomProgrssDialog("",context);
		onLoadMore(0);
	}



	@Override
	public void onLoadMore( int id ) {		
		// Uses the current start_pos and list_num, so the caller must set start_pos before
		// calling; onRefresh resets it to 0 first.
		loadmoreFlg = true;
		loadingmore = true;
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("uid",""+uid));
		params.add(new BasicNameValuePair("start_pos",""+start_pos));
		params.add(new BasicNameValuePair("list_num",""+list_num));
		new Thread(new ConnectPHPToGetJSON(URL_GETMYPAPER, handler, params)).start();
		
	}
	
	static class ViewHolder {
		public TextView paperTitle;
		public TextView paperDesc;
		public TextView paperCreatedate;
		public CheckBox papercheckBox;
		public LinearLayout layout_papercheckBox;
	}
	
	public class MypaperListCheckAdapter extends BaseAdapter{
		private MypaperListActivity context;
		public ArrayList<HashMap<String, String>> mArray;
        
		public MypaperListCheckAdapter(
				MypaperListActivity context,
				ArrayList<HashMap<String, String>> mArrayList) {
			super();
			this.context = context;
			this.mArray = mArrayList;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			// ViewHolder caches the child views on a recycled row, so findViewById runs only when
			// a row is first inflated.
			if(convertView ==null){
				holder = new ViewHolder();
				convertView=LayoutInflater.from(context).
						inflate(R.layout.mypaper_listview_item,null);
				
				holder.paperTitle = (TextView)convertView.findViewById(R.id.list_paper_title);
				holder.paperDesc = (TextView)convertView.findViewById(R.id.list_paper_desc);
				holder.paperCreatedate = (TextView)convertView.findViewById(R.id.tv_list_paper_createdate);
				
				holder.papercheckBox = (CheckBox) convertView.findViewById(R.id.mypaper_checkBox1);
				holder.layout_papercheckBox = (LinearLayout) convertView.findViewById(R.id.layout_mypaper_checkBox);
				
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.paperTitle.setText(mArray.get(position).get("title"));
			
			// The text "null" is treated as empty as well as an empty string, since the server can
			// send a null value that ends up as that text.
			if( mArray.get(position).get("description").equals("") || mArray.get(position).get("description").equals("null") ) {
            	holder.paperDesc.setVisibility(View.GONE);
            }else{
            	holder.paperDesc.setVisibility(View.VISIBLE);
            	holder.paperDesc.setText(mArray.get(position).get("description"));
            }
			
			//规则：会议日期格式为 yyyy-MM-dd HH:mm:ss
			holder.paperCreatedate.setVisibility(View.VISIBLE);
        	// Keeps the first ten characters, the yyyy-MM-dd part; a shorter createdate would
        	// throw StringIndexOutOfBoundsException.
        	String date = mArray.get(position).get("createdate").substring(0,10);
        	holder.paperCreatedate.setText(date);
			
			holder.papercheckBox.setTag(position);
			
			if(isCheckBox){
				holder.papercheckBox.setVisibility(View.VISIBLE);
				holder.layout_papercheckBox.setVisibility(View.VISIBLE);
			}
			
			// The listener is replaced before setChecked runs below, so the state restored on a
			// recycled row updates this position's entry and not the position the row showed
			// before.
			holder.papercheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						isCheckMap.put(position, isChecked);
					}else {
						isCheckMap.remove(position);
					}
					
				}
			});
			if(isCheckMap != null && isCheckMap.containsKey(position)){
				holder.papercheckBox.setChecked(isCheckMap.get(position));
			}else {
				holder.papercheckBox.setChecked(false);
			}
			
			return convertView;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// On a result, the returned index is removed from mArray and start_pos is reduced by one
		// so the server offset stays aligned.
		if(requestCode == 6 && resultCode == RESULT_OK){
			int pos = Integer.parseInt(data.getStringExtra("position"));
			mArray.remove(pos);
			start_pos--;
			isCheckMap.clear(); // 位置已前移，勾选作废
			listAdapter.mArray = mArray;
			listAdapter.notifyDataSetChanged();
		}
	}

	private int getDisplayMetricsHeight(){
		int width = getWindowManager().getDefaultDisplay().getWidth();
		int height = getWindowManager().getDefaultDisplay().getHeight();
		// Taking the larger side gives the same value in either orientation, e.g. 720 by 1280
		// returns 1280.
		return Math.max(width, height);
	}
	
	private void setListPosition(XListView mXListView, ArrayList<HashMap<String, String>> alist ){
		
		int ListViewH = ListViewSetHeightUtil.getXListViewHeight(mXListView);
		mXListView.setSelection(0);
		
		// Pull-to-load is enabled only when the measured list is taller than midwindows_height.
		if(midwindows_height < ListViewH ){
			mXListView.setPullLoadEnable(true);
		}else {
			mXListView.setPullLoadEnable(false);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back finishes the activity; every key, Back or not, is reported as handled because the
		// method returns true.
		if(keyCode == KeyEvent.KEYCODE_BACK){
		      
		    finish();
		     return true;
		}
		return true;
		    
	}
	
}
