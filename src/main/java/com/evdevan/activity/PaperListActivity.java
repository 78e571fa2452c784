/*
 * Shows a paged list of papers for one type and keeps loaded pages in the shared cache
 * `ListDataUtils.PaperListActivity_mArray`, which is indexed by the "position" extra. `onCreate`
 * either shows the cached list or starts a background request for the first 15 items. `handler`
 * then parses the JSON reply on the UI thread, appends one map per paper, advances `start_pos` and
 * stops pull-to-load once the list size reaches `total_num`. The scroll listener calls
 * `onLoadMore` near the bottom, and the `loadingmore` and `listfull` flags keep it from sending
 * overlapping or useless requests. Choosing a tag in `PaperScreeningActivity` comes back through
 * `onActivityResult`, which replaces `paper_tagid` and empties every cached list.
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.MypaperListAdapter;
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

/**
 * 文献列表分类 Activity
 *
 */

public class PaperListActivity extends Activity implements XListView.IXListViewListener, View.OnClickListener{

    private MypaperListAdapter listAdapter;
    private XListView paperListView;
    private Context context;
    private SharedPreferences shared;
    private int uid;
    private ImageView backImg;
    private ImageView ivScreening, ivSearch;
    /**
     * Sent as the "paper_tagid" request parameter; `onActivityResult` overwrites it with the
     * "tag_id" string returned by the screening page.
     */
    private String paper_tagid = "0";  //默认显示全部文章，即tagid=0
    private TextView tvTitle;

    /**
     * Offset of the next page to request; it equals the number of items already held for
     * `classindex`.
     */
    public int start_pos;
    /**
     * Page size sent as "list_num"; every path sets it to 15.
     */
    public int list_num;
    public int classindex =0;   // 下列第几个标签选项卡
    /**
     * Refers to the class-level cache in `ListDataUtils`, so loaded lists outlive this activity
     * instance and later visits can skip the network.
     */
    public ArrayList<ArrayList<HashMap<String, String>>> AllArray;

    private ProgressDialogShowOrHide pdsh; // 等待动画
    private String URL_GETPAPERLIST = ConstUtils.BASEURL + "paper_list.php";

    protected int total_num;
    protected int result;  //执行结果

    private String type_id;
    private String typename;
    private int pos;
    private int midwindows_height;//获取除去titlebar和footerbar剩下的中间区域的高度


    /**
     * Receives the result of `ConnectPHPToGetJSON`; a null `msg.obj` is treated as a network
     * failure. The dialog and `loadingmore` are reset first so that a failed request still lets
     * the user scroll to retry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(pdsh !=null){
                pdsh.hideCustomProgressDialog();//隐藏等待动画
            }
            loadingmore = false;
            if(msg.obj == null) {
                Toast.makeText(PaperListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
            } else {
                try {
                    total_num = ((JSONObject) msg.obj).getInt("total_num");
                    Log.v("paperdebug", "total_num == " + total_num);
                    if(total_num != 0) {
                        // Checked before appending: if the cache already holds every item, further
                        // pull-loading is switched off even though this page is still appended
                        // below.
                        if(AllArray.get(classindex).size() == total_num) // 总的文章数目
                            paperListView.setPullLoadEnable(false);
                        JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");

                        // Items are added only when "result" is 0 and "total_num" is non-zero; any
                        // other reply leaves the list unchanged.
                        result = ((JSONObject) msg.obj).getInt("result");
                        if(result == 0) {
                            for(int i = 0; i < mJSONArray.length(); i++){
                                JSONObject jsonItem = mJSONArray.getJSONObject(i);
                                int id = jsonItem.getInt("id");
                                String title = jsonItem.getString("title");
                                String description = jsonItem.getString("description");
                                String createdate = jsonItem.getString("createdate");
                                String url = jsonItem.getString("url");  //得到url

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("id", id+"");
                                map.put("title", title);
                                map.put("description", description);
                                map.put("createdate", createdate);
                                map.put("url", url);   //将url属性放入map中
                                AllArray.get(classindex).add(map);
                            }
                            // Example: with total_num 20, the first reply brings 15 items and
                            // `start_pos` becomes 15; the second brings 5, so the size reaches 20
                            // and the check below sets `listfull`.
                            start_pos += mJSONArray.length();
                            if(loadmoreFlg) {   // 底部有滚动条时
                                listAdapter.mArray = AllArray.get(classindex);
                                listAdapter.notifyDataSetChanged();
                            } else {
                                // The first load from `onCreate` leaves `loadmoreFlg` false, so
                                // the adapter is attached to the list view here. Every later reply
                                // finds it true and only refreshes the data.
                                paperListView.setAdapter(listAdapter);
                                listAdapter.mArray = AllArray.get(classindex);
                                listAdapter.notifyDataSetChanged();
                            }

                            if(AllArray.get(classindex).size()==total_num){
                                listfull=true;
                                paperListView.setPullLoadEnable(false);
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

    /**
     * False until a refresh, load-more or screening result sets it; `handler` uses it to decide
     * whether the adapter still has to be attached.
     */
    boolean loadmoreFlg = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paper);
        context = this;

        //获取uid
        shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // 0 is used when no user id has been stored.
        uid = shared.getInt("id", 0);

        Intent intent = getIntent();
        type_id = intent.getStringExtra("id");
        typename = intent.getStringExtra("typename");
        // `Integer.parseInt` throws if the "position" extra is missing or not numeric. The value
        // selects this type's slot in the shared cache.
        pos = Integer.parseInt(intent.getStringExtra("position"));
        classindex = pos;

        AllArray = ListDataUtils.PaperListActivity_mArray;
        //返回按键
        backImg = (ImageView) this.findViewById(R.id.iv_title_back);
        backImg.setOnClickListener(this);

        //筛选按键
        ivScreening = (ImageView) this.findViewById(R.id.iv_screening);
        ivScreening.setOnClickListener(this);

        //查找按键
        ivSearch = (ImageView) this.findViewById(R.id.iv_search);
        ivSearch.setOnClickListener(this);

        //标题
        tvTitle = (TextView)this.findViewById(R.id.titleTv_paper);
        tvTitle.setText(typename);

        paperListView = (XListView) findViewById(R.id.listview_paper);
        paperListView.setPullLoadEnable(true);
        paperListView.setRefreshTime();
        paperListView.setXListViewListener(this, 1);

        listAdapter = new MypaperListAdapter(context, new ArrayList<HashMap<String, String>>());

        paperListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Shifted by one before indexing, so row position 1 maps to cache element 0.
                int i = position-1;
                // Papers with an empty "url" open the in-app detail page by id; any other url
                // opens the web view with that address and title.
                if(AllArray.get(classindex).get(i).get("url").equals("")){  // url初始化是empty的

                    Intent intent = new Intent(context, PaperDetailsActivity.class);
                    intent.putExtra("id", AllArray.get(classindex).get(i).get("id"));
                    intent.putExtra("title", AllArray.get(classindex).get(i).get("title"));
                    intent.putExtra("createdate", AllArray.get(classindex).get(i).get("createdate"));
                    intent.putExtra("flgPaper", "0");
                    intent.putExtra("position", "" + i);
                    startActivity(intent);
                }else {  // url有参数了
                    Intent intent = new Intent(context, WebViewActivity.class);

                    intent.putExtra("url", AllArray.get(classindex).get(i).get("url"));  //在这个地方才把url放进去
                    intent.putExtra("titleStr", AllArray.get(classindex).get(i).get("title"));  //把标题放进去
                    startActivity(intent);

                }


            }
        });

        paperListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row is within 7 of the end. Example: first 10,
                // visible 8 and total 25 gives 25 >= 25, so the next page is requested unless one
                // is already loading.
                if(((firstVisibleItem + visibleItemCount + 7) >= totalItemCount) && !loadingmore){
                    // 距列表底部不足7项且当前未在加载时，预先自动加载下一页
                    Log.v("scrolldebug", "Start to Autoloadmore ");
                    // All-zero counts occur before the list has rows; loading is also skipped once
                    // `listfull` shows every item has arrived.
                    if ((firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
                            || listfull) {
                        Log.v("scrolldebug", "loadmore false ");
                    } else {
                        onLoadMore(0);
                    }
                }
            }
        });



        //获取屏幕高度
        int windows_height = getDisplayMetricsHeight();
        //获取除去titlebar和footerbar剩下的中间区域的高度
        midwindows_height = windows_height - 60 - 93;
        //若有了缓存，就本地加载，若没有，就进行网络加载
        if(AllArray.size() == 0 || AllArray.get(classindex).size() == 0){     //第一使用程序，初始定义的都为空，需要加载网络数据
            start_pos = 0;
            list_num = 15;
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("type_id", type_id));
            params.add(new BasicNameValuePair("start_pos", start_pos + ""));
            params.add(new BasicNameValuePair("list_num", list_num + ""));
            params.add(new BasicNameValuePair("paper_tagid", paper_tagid));
            // The request runs on a new thread and reports back through `handler`, which hides the
            // dialog created just below.
            new Thread(new ConnectPHPToGetJSON(URL_GETPAPERLIST, handler, params)).start();

            Log.v("paperdebug", "type_id == " + type_id);
            Log.v("paperdebug", "paper_tagid == " + paper_tagid);
            pdsh = new ProgressDialogShowOrHide();
            pdsh.showCustomProgrssDialog("", context);  //显示等待动画
        }else{//有了缓存，就本地加载
            paperListView.setAdapter(listAdapter);
            listAdapter.mArray = AllArray.get(classindex);
            listAdapter.notifyDataSetChanged();
            start_pos = AllArray.get(classindex).size();
            list_num = 15;
            Log.v("paperdebug", "222 size=" + AllArray.get(classindex).size());
        }
    }

    @Override
    public void onRefresh(int id) {
        loadmoreFlg = true;
        start_pos = 0;
        list_num = 15;

        AllArray.get(classindex).clear();
        listfull = false;
        loadingmore = false;
        pdsh = new ProgressDialogShowOrHide();
        pdsh.showCustomProgrssDialog("", context);  //显示等待动画
    }

    boolean loadingmore = false;
    boolean listfull = false;
    @Override
    public void onLoadMore(int id) {
        loadmoreFlg = true;
        loadingmore = true;
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("type_id", type_id));
        params.add(new BasicNameValuePair("start_pos", start_pos + ""));
        params.add(new BasicNameValuePair("list_num", list_num + ""));
        params.add(new BasicNameValuePair("paper_tagid", paper_tagid));
        new Thread(new ConnectPHPToGetJSON(URL_GETPAPERLIST, handler, params)).start();

        Log.v("paperdebug", "start_pos == "  +start_pos);
        Log.v("paperdebug", "type_id == " + type_id);
        Log.v("paperdebug", "paper_tagid == " + paper_tagid);
    }


    //获取屏幕高度
    private int getDisplayMetricsHeight() {
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        return Math.max(width, height);
    }

    /**
     * Turns pull-to-load on only when the measured list is taller than `midwindows_height`; it
     * always scrolls back to the first row. The `alist` argument is not used.
     */
    private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist) {
        //设置列表尾部的位置
        int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);
        xListView.setSelection(0);
        if (midwindows_height < ListViewH) {   // 当总长度大于中间显示区域的长度时，就显示加载更多
            xListView.setPullLoadEnable(true);
        } else {
            xListView.setPullLoadEnable(false);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_title_back:   //返回按键
                finish();
                break;

            case R.id.iv_screening:   //选择筛序标签键
                Intent intent = new Intent(context, PaperScreeningActivity.class);
                intent.putExtra("type_id", type_id);
                intent.putExtra("typename", typename);
                intent.putExtra("paper_tagid", paper_tagid);
                // Request code 6 is the one `onActivityResult` checks for.
                startActivityForResult(intent, 6);   //进入PaperScreeningActivity
                break;

            case R.id.iv_search:     //查找键
                Intent intent2 = new Intent(context, PaperSearchActivity.class);
                intent2.putExtra("type_id", type_id);
                intent2.putExtra("typename", typename);
                startActivity(intent2);   //首先进入PaperSearchActivity
                break;
        }
    }

    /**
     * startActivityForResult(intent, 6) 启动的筛选页结束后返回到这里，
     * 取出选中的标签：paper_tagid = data.getStringExtra("tag_id")
     * @param requestCode 标识符   - 6
     * @param resultCode -1
     * @param data 含 "tag_id" 的 intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 6 && resultCode == RESULT_OK) {     //对应的是筛选，由 PaperScreeningActivity 传过来的值 - 6
            paper_tagid = data.getStringExtra("tag_id");

            start_pos = 0;
            list_num = 15;
            //清楚所有列表的数据
            for(int i = 0; i < AllArray.size(); ++i){
                AllArray.get(i).clear();
            }

            loadmoreFlg = true;
            listfull = false;
            loadingmore = false;
            paperListView.setPullLoadEnable(false);
            // 读取相应的tag下的数据
            listAdapter.mArray = AllArray.get(classindex);
            listAdapter.notifyDataSetChanged();
            pdsh = new ProgressDialogShowOrHide();
            pdsh.showCustomProgrssDialog("", context);  //显示等待动画
        }
    }



}
