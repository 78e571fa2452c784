/*
 * Shows a paged list of job items for one job group, selected by the groupid extra, and requests
 * further pages from a server script as the user scrolls. Groups 19 to 24 display one of the
 * static job lists in ListDataUtils, so fetched items survive leaving the screen, and paging later
 * resumes at their count. onCreate and onLoadMore send ownertype, group_id, start_pos and list_num
 * on a background thread. nHandler receives the JSON on the main thread, appends rows and advances
 * start_pos. The loadingmore, loadmoreFlg and listfull flags coordinate the scroll listener with
 * those responses.
 */
package com.evdevan.activity;

import android.annotation.SuppressLint;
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

import com.evdevan.adapter.NewsListAdapter;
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
 * Acts as the title-bar click listener and as the XListView listener that receives refresh and
 * load-more callbacks.
 */
public class JobInfoListActivity extends Activity implements android.view.View.OnClickListener, XListView.IXListViewListener {

    private ImageView btn_title_back;
    private ImageView iv_people;
    private TextView tvTitle;
    private XListView newsListView;
    private Context context;
    /**
     * groupid chooses the shared job list and is also sent as the group_id request parameter.
     */
    private String conferTypeStr, groupid;//应用标签识别码（例如：科研综合那就是科研标签的id=4）
    private ProgressDialogShowOrHide pdsh;

    private SharedPreferences shared;
    private int ownertype;


    /**
     * Window height minus fixed offsets, computed once in onCreate and read only by
     * setListPosition.
     */
    private int midwindows_height;

    private String URL_GETJOBNEWSINFO = ConstUtils.BASEURL + "job_newsinfo.php";


    /**
     * After onCreate this is either a shared ListDataUtils list or, for an unmatched group, a
     * fresh local list.
     */
    public ArrayList<HashMap<String, String>> mArray;
    private NewsListAdapter newsListAdapter;

    /**
     * Page size sent with each request; set to 15 in onCreate and again in onRefresh.
     */
    public int list_num;
    /**
     * Offset of the next page, advanced by each response's item count.
     */
    public int start_pos;
    protected int total_num;//总共的list条数
    /**
     * Response status; items are added only when it is 0.
     */
    protected int result;


    // 消息处理  
    @SuppressLint("HandlerLeak")
    private Handler nHandler = new Handler() {
        // Handles each server reply on the main thread. The progress dialog is hidden and
        // loadingmore cleared first, whatever the reply holds, so a failed request does not block
        // later scroll loads.
        public void handleMessage(Message msg) {

            if (pdsh != null) {
                pdsh.hideCustomProgressDialog();
            }
            loadingmore = false;
            if (msg.obj != null) {
                // All six shared job lists must exist. If any is null, the shared data is cleared
                // and the user is sent back to WelcomeActivity.
                if (ListDataUtils.job_gwy_mArray != null && ListDataUtils.job_sy_mArray != null &&
                        ListDataUtils.job_guoqi_mArray != null && ListDataUtils.job_wq_mArray != null && ListDataUtils.job_my_mArray != null && ListDataUtils.job_jz_mArray != null) {
                    try {
                        total_num = ((JSONObject) msg.obj).getInt("total_num");//获取全部listitem总数

                        if (total_num != 0) {
                            // Checked before appending, so a reply that arrives when every item is
                            // already held disables pull-to-load.
                            if (mArray.size() == total_num) {//加载完
                                newsListView.setPullLoadEnable(false);
                            }
                            JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
                            result = ((JSONObject) msg.obj).getInt("result");

                            if (result == 0) {
                                // Builds one string map per JSON item, converting id and realflg
                                // to text. A JSONException on any item leaves the items before it
                                // in the list.
                                for (int i = 0; i < mJSONArray.length(); i++) {
                                    JSONObject jsonItem = mJSONArray.getJSONObject(i);
                                    int id = jsonItem.getInt("id");
                                    String listitem_pic_name = jsonItem.getString("listitem_pic_name");
                                    String title = jsonItem.getString("title");
                                    String createdate = jsonItem.getString("createdate");
                                    String url = jsonItem.getString("url");
                                    int realflg = jsonItem.getInt("realflg");
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("id", id + "");
                                    map.put("listitem_pic_name", listitem_pic_name);
                                    map.put("title", title);
                                    map.put("createdate", createdate);
                                    map.put("url", url);
                                    map.put("realflg", realflg + "");
                                    mArray.add(map);
                                }
                                // With total_num 31 and pages of 15, start_pos goes 15, 30, 31.
                                start_pos += mJSONArray.length();
                                // After load-more the existing adapter is notified; on the first
                                // load the adapter is attached to the list.
                                if (loadmoreFlg) {
                                    newsListAdapter.mArray = mArray;
                                    newsListAdapter.notifyDataSetChanged();
                                } else {
                                    newsListView.setAdapter(newsListAdapter);
                                }

                                // Reaching total_num sets listfull, which the scroll listener
                                // checks before loading again.
                                if (mArray.size() == total_num) {//加载完
                                    listfull = true;
                                    newsListView.setPullLoadEnable(false);
                                }
                            }
                        } else {
                            // The server reported zero items for this group.
                            Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    ListDataUtils.clearAll();
                    Intent intent = new Intent(context, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                }


            } else {
                // A null payload is shown as a connection failure.
                Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_list_style2);
        context = this;

        shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Falls back to 0 when no owner type has been saved.
        ownertype = shared.getInt("ownertype", 0);

        Intent intent = getIntent();
        conferTypeStr = intent.getStringExtra("conferTypeStr");//标题
        groupid = intent.getStringExtra("groupid");

        list_num = 15;//每次加载15条信息，累计加载

        // Stays in use only if groupid matches none of the branches below.
        mArray = new ArrayList<HashMap<String, String>>();

        // Ids 19 to 24 each select their own shared job list.
        if (groupid.equals("19")) {
            mArray = ListDataUtils.job_gwy_mArray;//公务员
        } else if (groupid.equals("20")) {
            mArray = ListDataUtils.job_sy_mArray;//事业单位
        } else if (groupid.equals("21")) {
            mArray = ListDataUtils.job_guoqi_mArray;//国企
        } else if (groupid.equals("22")) {
            mArray = ListDataUtils.job_wq_mArray;//外企
        } else if (groupid.equals("23")) {
            mArray = ListDataUtils.job_my_mArray;//民营
        } else if (groupid.equals("24")) {
            mArray = ListDataUtils.job_jz_mArray;
        }

        btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
        btn_title_back.setOnClickListener(this);
        iv_people = (ImageView) findViewById(R.id.iv_people);
        iv_people.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.titleTv);//标题
        tvTitle.setText(conferTypeStr);


        newsListView = (XListView) findViewById(R.id.list_info_style2);
        newsListView.setPullLoadEnable(true);
        newsListView.setRefreshTime();
        newsListView.setXListViewListener(this, 1);

        // The adapter shares mArray, so rows appended by nHandler appear once it is notified.
        newsListAdapter = new NewsListAdapter(context, mArray);

        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Converts the list position to an mArray index by subtracting one, so position 1
                // is the first item.
                int i = position - 1;
                // Empty url: the detail screen opens by id. Otherwise the url and title go to the
                // web view.
                if (mArray.get(i).get("url").equals("")) {
                    Intent intent = new Intent(context, NewsDetailsActivity1.class);
                    intent.putExtra("id", mArray.get(i).get("id"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("url", mArray.get(i).get("url"));
                    intent.putExtra("titleStr", mArray.get(i).get("title"));
                    startActivity(intent);
                }


            }
        });

        newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Triggers when the rows left below the visible ones number seven or fewer: first
                // 5, visible 10, total 22 gives 22 >= 22.
                if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount) {

                    if (!loadingmore) {//在loadingmore获取到现在append没有完成时，不进行自动加载

                        Log.v("autoload", "Start to Autoloadmore ");
                        // The all-zero call comes before the list has any rows, so it is ignored.
                        if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0) {

                        } else {
                            if (!listfull) {
                                onLoadMore(0);
                            }
                        }

                    }

                }
            }

        });

        int windows_height = getDisplayMetricsHeight();
        // Only setListPosition reads this value.
        midwindows_height = windows_height - 60 - 93;

        //firsttime&init needs
        if (mArray.size() == 0) {
            // No cached items: the first page is requested from offset 0 behind a progress dialog.
            start_pos = 0;

            // 添加参数
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

            int tempOwnerType = ownertype;
            // Owner types 1 and 5 become 1, and 2 through 4 become 2; other values, including the
            // default 0, pass through.
            if (ownertype == 1 || ownertype == 5) {
                tempOwnerType = 1;
            } else if (ownertype == 2 || ownertype == 3 || ownertype == 4) {
                tempOwnerType = 2;
            }

            // Unlike the conference list, these requests carry no subgroup_id or tag_id.
            params.add(new BasicNameValuePair("ownertype", tempOwnerType + ""));
            params.add(new BasicNameValuePair("group_id", groupid + ""));
            params.add(new BasicNameValuePair("start_pos", start_pos + ""));
            params.add(new BasicNameValuePair("list_num", list_num + ""));

            // server network connect
            new Thread(new ConnectPHPToGetJSON(URL_GETJOBNEWSINFO, nHandler, params)).start();

            pdsh = new ProgressDialogShowOrHide();
            pdsh.showCustomProgrssDialog("", context);

        } else {

            // Cached items are shown directly, and later pages start after them.
            start_pos = mArray.size();
            newsListView.setAdapter(newsListAdapter);

        }


    }

    /**
     * loadmoreFlg chooses notify over setAdapter; loadingmore guards against overlapping scroll
     * loads; listfull marks that all total_num items are present.
     */
    boolean loadmoreFlg = false;
    boolean loadingmore = false;
    boolean listfull = false;

    /**
     * Moves paging back to offset 0 with the default page size, clears the shared list and shows a
     * progress dialog, which the next nHandler message hides.
     */
    public void onRefresh(int id) {
        loadmoreFlg = true;
        listfull = false;
        loadingmore = false;
        start_pos = 0;
        list_num = 15;

        mArray.clear();
        pdsh = new ProgressDialogShowOrHide();
        pdsh.showCustomProgrssDialog("", context);
    }

    /**
     * Fetches the page at start_pos. loadingmore remains true until nHandler runs, so the scroll
     * listener does not send a duplicate request.
     */
    public void onLoadMore(int id) {

        loadmoreFlg = true;
        loadingmore = true;

        // 添加参数
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // Same owner type collapse as the first request in onCreate.
        int tempOwnerType = ownertype;
        if (ownertype == 1 || ownertype == 5) {
            tempOwnerType = 1;
        } else if (ownertype == 2 || ownertype == 3 || ownertype == 4) {
            tempOwnerType = 2;
        }
        params.add(new BasicNameValuePair("ownertype", tempOwnerType + ""));
        params.add(new BasicNameValuePair("group_id", groupid + ""));
        params.add(new BasicNameValuePair("start_pos", start_pos + ""));
        params.add(new BasicNameValuePair("list_num", list_num + ""));

        // server network connect
        new Thread(new ConnectPHPToGetJSON(URL_GETJOBNEWSINFO, nHandler, params)).start();
    }


    public void onClick(View view) {
        // The back button finishes the screen.
        switch (view.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Takes the longer display side, making the result the same in portrait and landscape: 720 by
     * 1280 gives 1280.
     */
    private int getDisplayMetricsHeight() {
        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        int height = this.getWindowManager().getDefaultDisplay().getHeight();
        return Math.max(width, height);

    }

    /**
     * Returns the list to the top and enables pull-to-load only when the measured list height
     * exceeds midwindows_height.
     */
    private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist) {
        int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);//获取ListView的高度
        xListView.setSelection(0);
        if (midwindows_height < ListViewH) {
            xListView.setPullLoadEnable(true);//允许上拉
        } else {
            xListView.setPullLoadEnable(false);//不允许上拉
        }
    }
}
