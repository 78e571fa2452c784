/*
 * Shows a paged list of news items for one group, chosen by the groupid extra, and fetches each
 * page from a server script. The displayed list is one of the static lists in ListDataUtils, so
 * items already fetched are reused when the screen opens again, and paging resumes at their count.
 * onCreate and onLoadMore start a background request built from ownertype, groupid, start_pos and
 * list_num. The reply comes back to nHandler on the main thread, which appends rows, advances
 * start_pos and updates the adapter. The loadingmore, loadmoreFlg and listfull flags keep
 * scroll-triggered loads from overlapping or running past the server's total.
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
 * Serves both as the click listener for the title bar and as the XListView listener for refresh
 * and load-more callbacks.
 */
public class InformationListStyle2Activity extends Activity implements android.view.View.OnClickListener, XListView.IXListViewListener {

    private ImageView btn_title_back;
    private ImageView iv_people;
    private TextView tvTitle;
    private XListView newsListView;
    private Context context;
    /**
     * groupid picks both the shared list shown here and the group_id value sent with every
     * request.
     */
    private String conferTypeStr,groupid;//应用标签识别码（例如：科研综合那就是科研标签的id=4）
    private ProgressDialogShowOrHide pdsh;

    private SharedPreferences shared;
    private int ownertype;

    /**
     * Window height minus fixed offsets, set in onResume; setListPosition compares the measured
     * list height against it.
     */
    private int midwindows_height;

    private String URL_GETCONFERNEWSINFO = ConstUtils.BASEURL + "confer_newsinfo.php";

    /**
     * Points at one of the ListDataUtils static lists, so appends and clears here change the
     * shared copy that other screens may read.
     */
    public ArrayList<HashMap<String, String>> mArray;
    private NewsListAdapter newsListAdapter;

    /**
     * Page size sent as list_num; onCreate sets it to 15.
     */
    public int list_num;
    /**
     * Offset of the next page to request. It grows by the count of items in each successful
     * response, or is set to mArray.size() when cached items already exist.
     */
    public int start_pos;
    protected int total_num;//总共的list条数
    /**
     * Status code from the last response; rows are appended only when it is 0.
     */
    protected int result;


    // 消息处理  
    @SuppressLint("HandlerLeak")
    private Handler nHandler = new Handler() {
        // Runs on the main thread for every server response. It first hides any progress dialog
        // and clears loadingmore, so scrolling can trigger the next load even when this response
        // fails.
        public void handleMessage(Message msg) {

            if (pdsh != null) {
                pdsh.hideCustomProgressDialog();
            }
            loadingmore = false;
            if (msg.obj != null) {
                // Goes on only while all seven shared lists exist; otherwise the shared data is
                // cleared and the app returns to WelcomeActivity.
                if (ListDataUtils.match_mArray != null && ListDataUtils.research_mArray != null && ListDataUtils.computer_mArray != null && ListDataUtils.english_mArray != null && ListDataUtils.instruction_mArray != null && ListDataUtils.paperlead_mArray != null && ListDataUtils.options_mArray != null) {
                    try {
                        total_num = ((JSONObject) msg.obj).getInt("total_num");//获取全部listitem总数
                        if (total_num != 0) {
                            // Checked before appending, so a response that arrives when the list
                            // already holds every item turns pull-to-load off.
                            if (mArray.size() == total_num) {//加载完
                                newsListView.setPullLoadEnable(false);
                            }
                            JSONArray mJSONArray = ((JSONObject) msg.obj).getJSONArray("list");
                            result = ((JSONObject) msg.obj).getInt("result");

                            if (result == 0) {
                                // Each JSON item becomes a string map, with the int fields id and
                                // realflg stored as text. A missing key throws JSONException,
                                // which ends the loop with the earlier items already added.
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
                                // Example: with total_num 40 and pages of 15, start_pos becomes
                                // 15, then 30, then 40 after the third response.
                                start_pos += mJSONArray.length();
                                // Load-more replies refresh the existing adapter. The first load,
                                // or any reply after onResume cleared the flag, attaches the
                                // adapter to the list instead.
                                if (loadmoreFlg) {
                                    newsListAdapter.mArray = mArray;
                                    newsListAdapter.notifyDataSetChanged();
                                } else {
                                    newsListView.setAdapter(newsListAdapter);
                                }

                                // Once the count reaches total_num, listfull stops the scroll
                                // listener from asking for further pages.
                                if (mArray.size() == total_num) {//加载完
                                    listfull = true;
                                    newsListView.setPullLoadEnable(false);
                                }
                            }
                        } else {
                            // A total_num of 0 means the group has no items, so nothing is
                            // appended.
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
                // A null payload is reported to the user as a network failure.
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

        // ownertype comes from the saved user info and is 0 when the key is absent.
        shared = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        ownertype = shared.getInt("ownertype", 0);

        Intent intent = getIntent();
        conferTypeStr = intent.getStringExtra("conferTypeStr");//标题
        groupid = intent.getStringExtra("groupid");


        list_num = 15;//每次加载15条信息，累计加载

        // Maps the group id to its shared list; ids 3 to 9 each have one.
        if (groupid.equals("3")) {
            mArray = ListDataUtils.match_mArray;
        } else if (groupid.equals("4")) {
            mArray = ListDataUtils.research_mArray;//科研综合
        } else if (groupid.equals("5")) {
            mArray = ListDataUtils.computer_mArray;//计算机
        } else if (groupid.equals("6")) {
            mArray = ListDataUtils.english_mArray;//外语
        } else if (groupid.equals("7")) {
            mArray = ListDataUtils.instruction_mArray;//教学培训
        } else if (groupid.equals("8")) {
            mArray = ListDataUtils.paperlead_mArray;//论文
        } else if (groupid.equals("9")) {
            mArray = ListDataUtils.options_mArray;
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

        // The adapter wraps the same shared list, so appended rows appear after
        // notifyDataSetChanged.
        newsListAdapter = new NewsListAdapter(context, mArray);

        newsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // List positions are one ahead of mArray indices: position 1 is mArray index 0.
                int i = position - 1;
                // An item with an empty url opens the native detail screen by id. Any other url
                // opens in a web view together with the item's title.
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

                // Starts a load when the last visible row is within seven rows of the end. For
                // example, first 10, visible 8 and total 25 gives 25 >= 25.
                if (firstVisibleItem + visibleItemCount + 7 >= totalItemCount) {

                    if (!loadingmore) {//在loadingmore获取到现在append没有完成时，不进行自动加载

                        Log.v("autoload", "Start to Autoloadmore ");
                        // All-zero arguments arrive before any row is laid out, so no load starts
                        // then.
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

        //firsttime&init needs
        if (mArray.size() == 0) {
            // An empty shared list means this group has not been loaded yet. The first page is
            // fetched from offset 0, and a progress dialog shows until nHandler answers.
            start_pos = 0;

            // 添加参数
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

            int tempOwnerType = ownertype;
            // Collapses owner types for the server: 1 and 5 send 1, 2 through 4 send 2, and any
            // other value, such as the default 0, is sent unchanged.
            if (ownertype == 1 || ownertype == 5) {
                tempOwnerType = 1;
            } else if (ownertype == 2 || ownertype == 3 || ownertype == 4) {
                tempOwnerType = 2;
            }

            params.add(new BasicNameValuePair("ownertype", tempOwnerType + ""));
            params.add(new BasicNameValuePair("group_id", groupid + ""));
            params.add(new BasicNameValuePair("subgroup_id", "0"));//默认0
            params.add(new BasicNameValuePair("tag_id", "0"));//默认0
            params.add(new BasicNameValuePair("start_pos", start_pos + ""));
            params.add(new BasicNameValuePair("list_num", list_num + ""));

            // server network connect
            new Thread(new ConnectPHPToGetJSON(URL_GETCONFERNEWSINFO, nHandler, params)).start();

            pdsh = new ProgressDialogShowOrHide();
            pdsh.showCustomProgrssDialog("", context);

        } else {

            // Cached items show at once, and the next page continues right after them.
            start_pos = mArray.size();
            newsListView.setAdapter(newsListAdapter);

        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so the next reply reattaches the adapter rather than only
        // notifying it.
        loadmoreFlg = false;

        int windows_height = getDisplayMetricsHeight();
        // Only setListPosition reads this value.
        midwindows_height = windows_height - 60 - 93;


    }

    /**
     * loadmoreFlg makes nHandler notify instead of calling setAdapter; loadingmore blocks
     * overlapping scroll loads; listfull is set once every item has arrived.
     */
    boolean loadmoreFlg = false;
    boolean loadingmore = false;
    boolean listfull = false;

    /**
     * Resets paging to offset 0 and empties the shared list. It also shows a progress dialog,
     * which the next nHandler message hides.
     */
    public void onRefresh(int id) {
        loadmoreFlg = true;
        listfull = false;
        loadingmore = false;
        start_pos = 0;

        mArray.clear();
        pdsh = new ProgressDialogShowOrHide();
        pdsh.showCustomProgrssDialog("", context);
    }

    /**
     * Requests the page at start_pos. loadingmore stays set until nHandler runs, so the scroll
     * listener does not start a second request in the meantime.
     */
    public void onLoadMore(int id) {

        loadmoreFlg = true;
        loadingmore = true;

        // 添加参数
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        // Same owner type mapping as the first load in onCreate.
        int tempOwnerType = ownertype;
        if (ownertype == 1 || ownertype == 5) {
            tempOwnerType = 1;
        } else if (ownertype == 2 || ownertype == 3 || ownertype == 4) {
            tempOwnerType = 2;
        }
        params.add(new BasicNameValuePair("ownertype", tempOwnerType + ""));
        params.add(new BasicNameValuePair("group_id", groupid + ""));
        params.add(new BasicNameValuePair("subgroup_id", "0"));//默认0
        params.add(new BasicNameValuePair("tag_id", "0"));//默认0
        params.add(new BasicNameValuePair("start_pos", start_pos + ""));
        params.add(new BasicNameValuePair("list_num", list_num + ""));

        // server network connect
        new Thread(new ConnectPHPToGetJSON(URL_GETCONFERNEWSINFO, nHandler, params)).start();
    }


    public void onClick(View view) {
        // The back button closes the screen.
        switch (view.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the longer side of the display, so the value does not change with orientation: 1080
     * by 1920 gives 1920 either way.
     */
    private int getDisplayMetricsHeight() {
        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        int height = this.getWindowManager().getDefaultDisplay().getHeight();
        return Math.max(width, height);

    }

    /**
     * Scrolls to the top and allows pull-to-load only when the measured list is taller than
     * midwindows_height.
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
