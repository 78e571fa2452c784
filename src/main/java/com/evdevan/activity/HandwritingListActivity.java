/*
 * Shows the signed-in user's handwriting paper list and lets the user open, create or delete
 * papers; the list is fetched from a server as JSON, one page at a time. onCreate reads the user
 * id from preferences, wires up the XListView and sends the first page request on a background
 * thread. Each page reply comes back to the shared handler, which turns each JSON entry into a
 * string map, appends it to mArray, and then either attaches or refreshes the adapter. The paging
 * state (pageno, total_pages, loadingmore, listfull, loadmoreFlg, isRefresh) is shared by the
 * handler, onLoadMore, onRefresh and the scroll listener. A delete goes to a separate endpoint and
 * removes the row only after the server reports success.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.adapter.HandwritingListAdapter;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.network.ConnectPHPToGetJSONGet;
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
 * 个人的论文列表
 */
public class HandwritingListActivity extends Activity implements XListView.IXListViewListener {
    
    private Context context;
    private SharedPreferences shared;
    /**
     * User id read from the "userInfo" preferences in onCreate, defaulting to 0; it is sent as
     * user_id with every list request.
     */
    private int uid;  

    private TextView tvTitle;
    private TextView titleSetting;
    private ImageView backImg;
    private XListView handwritingListView;
    private HandwritingListAdapter listAdapter;

    /**
     * Backing list for the adapter, with one map of string fields per paper. It is the shared list
     * from ListDataUtils, so it is the same object the adapter is built with.
     */
    public ArrayList<HashMap<String, String>> mArray;    //列表信息
    private ProgressDialogShowOrHide pdsh;               //动画
    /**
     * Last "result" code read from a list reply; 0 means success and is the only value the handler
     * parses further.
     */
    protected int result;
    public int list_num;                    //列表里有多少条目
    private CheckBox papercheckBox;
    public Boolean isCheckBox;                    //是否可以编辑
    /**
     * Advanced by the number of raw JSON entries each page returns and reset to 0 on refresh, so
     * it counts entries received rather than rows kept.
     */
    public int start_pos;                         //起始位置
    protected int total_num;                      //论文总数
    /**
     * Fixed "type" and "order" query values sent with every list request.
     */
    private String type = "2";
    private String order = "1";

    /**
     * Paging state: pageno is the last page requested (1-based), pagesize is the rows per page,
     * and total_pages comes from the server. isRefresh lets the next onLoadMore run even when
     * total_pages is 0.
     */
    int pageno = 1;
    int pagesize = 15;
    int total_pages = 0;
    boolean isRefresh = false;

    /**
     * Paged list endpoint, queried with GET through ConnectPHPToGetJSONGet; deletes use a
     * different base URL.
     */
    private String URL_GETFEEDLIST = ConstUtils.BASEURL2 + "paper/list";
    /**
     * Receives every page reply on the main thread. msg.obj is the parsed JSONObject, or null when
     * the request failed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            
            // The first page shows the progress dialog, so the handler hides it whenever one
            // exists, whatever the outcome.
            if (pdsh != null)
                pdsh.hideCustomProgressDialog();
            // Cleared first so the scroll listener may ask for another page even after a failed or
            // unparsable reply.
            loadingmore = false;
            if (msg.obj == null) {
                Toast.makeText(HandwritingListActivity.this, "网络连接失败", Toast.LENGTH_LONG).show();
                pageno -= 1; // 这一页没取到，下次再取
            } else {
                try {
                    result = ((JSONObject) msg.obj).getInt("result");
                    if (result == 0) {
                        
                        // Expected reply shape is {result, data:{total_count, total_pages,
                        // list:[...]}}; a missing data object leaves the list unchanged.
                        JSONObject data = ((JSONObject) msg.obj).optJSONObject("data");
                        if (data != null) {
                            // optInt falls back to 0; with total_pages 0 the later check pageno >=
                            // total_pages marks the list as full.
                            total_num = data.optInt("total_count", 0);
                            total_pages = data.optInt("total_pages", 0);
                            JSONArray mJSONArray = data.optJSONArray("list");
                            if (mJSONArray != null) {
                                for (int i = 0; i < mJSONArray.length(); i++) {
                                    JSONObject jsonItem = mJSONArray.optJSONObject(i);
                                    if (jsonItem != null) {
                                        // required
                                        String id = jsonItem.optString("id", "");
                                        // Entries without an id are skipped, since opening and
                                        // deleting both need one.
                                        if (id.isEmpty())
                                            continue;
                                        // optString returns the text "null" for a JSON null value,
                                        // so each field is reset to its own default; for example a
                                        // null read_count becomes "0".
                                        String type = jsonItem.optString("type", "1");
                                        if (type.equals("null"))
                                            type = "1";
                                        String title = jsonItem.optString("title", "");
                                        if (title.equals("null"))
                                            title = "";
                                        String content = jsonItem.optString("content", "");
                                        if (content.equals("null"))
                                            content = "";
                                        String content_html = jsonItem.optString("content_html", "");
                                        if (content_html.equals("null"))
                                            content_html = "";
                                        String pic1 = jsonItem.optString("pic1", "");
                                        if (pic1.equals("null"))
                                            pic1 = "";
                                        String pic2 = jsonItem.optString("pic2", "");
                                        if (pic2.equals("null"))
                                            pic2 = "";
                                        // Unlike the other fields, getString throws when
                                        // createddate is absent. That jumps to the catch below,
                                        // which ends parsing of the whole page and skips both the
                                        // adapter update and the full-list check.
                                        String createddate = jsonItem.getString("createddate");
                                        if (createddate.equals("null"))
                                            createddate = "";
                                        String read_count = jsonItem.optString("read_count", "0");
                                        if (read_count.equals("null"))
                                            read_count = "0";
                                        String reply_count = jsonItem.optString("reply_count", "0");
                                        if (reply_count.equals("null"))
                                            reply_count = "0";
                                        String favor = jsonItem.optString("favor", "0");
                                        if (favor.equals("null"))
                                            favor = "0";
                                        String user_id = jsonItem.optString("user_id", "");
                                        if (user_id.equals("null"))
                                            user_id = "";
                                        String username = jsonItem.optString("username", "");
                                        if (username.equals("null"))
                                            username = "";
                                        String mobile = jsonItem.optString("mobile", "");
                                        if (mobile.equals("null"))
                                            mobile = "";
                                        String headpic = jsonItem.optString("headpic", "");
                                        if (headpic.equals("null"))
                                            headpic = "";
                                        String specialty = jsonItem.optString("specialty", "");
                                        if (specialty.equals("null"))
                                            specialty = "";
                                        String school = jsonItem.optString("school", "");
                                        if (school.equals("null"))

                                            school = "";
                                        String ownertype = jsonItem.optString("ownertype", "");
                                        if (ownertype.equals("null"))
                                            ownertype = "";
                                        // Keys here are what the adapter and the item click
                                        // handler read; for example "createddate" is sent on as
                                        // the "createdate" extra.
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("id", id);
                                        map.put("type", type);
                                        map.put("title", title);
                                        map.put("content", content);
                                        map.put("content_html", content_html);
                                        map.put("pic1", pic1);
                                        map.put("pic2", pic2);
                                        map.put("createddate", createddate);
                                        map.put("read_count", read_count);
                                        map.put("reply_count", reply_count);
                                        map.put("favor", favor);
                                        map.put("user_id", user_id);
                                        map.put("username", "" + username);
                                        map.put("mobile", "" + mobile);
                                        map.put("headpic", "" + headpic);
                                        map.put("specialty", "" + specialty);
                                        map.put("school", "" + school);
                                        map.put("ownertype", "" + ownertype);
                                        // Every row from this screen is marked as not recommended.
                                        map.put("recommendflag", "0");

                                        mArray.add(map);
                                    }
                                }

                                // Counts the raw array length, including entries dropped for an
                                // empty id; a page of 15 with one empty id adds 15 here but 14
                                // rows.
                                start_pos += mJSONArray.length();

                            }// end if mJSONArray
                            // The first load only attaches the adapter. After any load-more or
                            // refresh, the adapter's list reference is set again and notified
                            // instead of being re-attached.
                            if (loadmoreFlg) {
                                listAdapter.mArray = mArray;
                                listAdapter.notifyDataSetChanged();

                            }
                            else {
                                handwritingListView.setAdapter(listAdapter);
                            }
                            
                            Log.v("applog" , "feed list ======= mArray size = "+mArray.size() + "total_num ==" +total_num );
                            // Once the page just received is the last one, for example pageno 3 of
                            // total_pages 3, auto-loading stops and pull-to-load is turned off.
                            if (pageno >= total_pages) {
                                listfull = true;
                                handwritingListView.setPullLoadEnable(false);
                            }

                        }
                    }// end if result == 0
                } catch (JSONException e) {
                    // A parse error is only logged; the rows added before the failing entry stay
                    // in mArray.
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypaper);
        context = this;
        // Same preference file and "id" key the rest of the app is expected to use for the
        // signed-in user.
        shared = getSharedPreferences("userInfo", MODE_PRIVATE);
        uid = shared.getInt("id", 0);
        
        list_num = 15;
        // The shared list is cleared on each create, so the screen always starts from an empty
        // list.
        mArray = ListDataUtils.MypaperListActivity_mArray; //设置公共数据模型
        mArray.clear();
        
        backImg = (ImageView) findViewById(R.id.btn_title_back);
        backImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                HandwritingListActivity.this.finish();
                
            }
        });
        tvTitle = (TextView) findViewById(R.id.titleTv);
        tvTitle.setText("论文手写板");
        titleSetting = (TextView) findViewById(R.id.titleSetting);
        titleSetting.setVisibility(View.VISIBLE);
        titleSetting.setText("新建论文");
        titleSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // "type"="new" tells the editor to create a paper; a result code of 1 from it
                // reloads this list in onActivityResult.
                Intent intent = new Intent(context, NewHandwritingActivity.class);
                intent.putExtra("type", "new");
                startActivityForResult(intent,0);
            }
            
        });
        handwritingListView = (XListView) findViewById(R.id.listview_mypaper);
        handwritingListView.setPullLoadEnable(true);
        handwritingListView.setRefreshTime();
        // Registers this activity for refresh and load-more callbacks; the second argument is
        // passed back as the id those callbacks receive.
        handwritingListView.setXListViewListener(this,1);
        listAdapter = new HandwritingListAdapter(this,mArray);
        
        handwritingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Position 0 is the XListView header row, so the list index is one less; for
                // example tapping position 3 opens mArray entry 2.
                int i = position - 1;
                // header and footer rows have no list entry
                if (i < 0 || i >= mArray.size())
                    return;
                
                Intent intent = new Intent(context, NewHandwritingActivity.class);

                intent.putExtra("id", mArray.get(i).get("id"));
                intent.putExtra("title", mArray.get(i).get("title"));
                intent.putExtra("createdate", mArray.get(i).get("createddate"));
                intent.putExtra("flgPaper", "1");
                // Position is sent as a string; "flgPaper"="1" and "type"="edit" mark this as
                // editing an existing paper.
                intent.putExtra("position", "" + i);
                intent.putExtra("type", "edit");
                startActivityForResult(intent,0);

            }        

        });
        
        handwritingListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The index and id are captured now; the success callback later removes the row at
                // this captured index.
                final int pos = position - 1;
                if (pos >=0 && pos < mArray.size()) {
                    final String id = mArray.get(pos).get("id");
                    new AlertDialog.Builder(context).setMessage("是否删除该论文？")
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })///返回
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // 提交删除请求

                                    dialog.dismiss();
                                    // Deletes go by POST through ConnectPHPToGetJSON, on a
                                    // different base URL from the list.
                                    String URL_DEL_PAPER = ConstUtils.BASEURL + "mypaper_delete.php";
                                    
                                    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                    params.add(new BasicNameValuePair("paper_id", id));
                                    // The reply handler is created here on the main thread, so its
                                    // toast and list changes run there.
                                    new Thread(new ConnectPHPToGetJSON(URL_DEL_PAPER,  new Handler() {

                                        @Override
                                        public void handleMessage(android.os.Message msg) {

                                            
                                            // Hides the dialog shown just after this thread starts
                                            // below.
                                            pdsh.hideCustomProgressDialog();
 
                                            if (msg.obj == null) {
                                                Toast.makeText(context, "删除论文失败", Toast.LENGTH_LONG).show();
                                            } else {

                                                try {
                                                    int delResult = ((JSONObject) msg.obj).getInt("result");
                                                    if (delResult == 0) {
                                                        
                                                        Toast.makeText(context, "删除论文成功", Toast.LENGTH_SHORT).show();
                                                        // 删除记录
                                                        mArray.remove(pos);
                                                        // After a successful delete, start_pos and total_num
                                                        // are left as they were; only the rendered rows
                                                        // change.
                                                        listAdapter.notifyDataSetChanged();
                                                    } else
                                                        Toast.makeText(context, "删除论文失败", Toast.LENGTH_LONG).show();
                                                } catch (JSONException e) {
                                                    Toast.makeText(context, "删除论文失败", Toast.LENGTH_LONG).show();
                                                    e.printStackTrace();
                                                }

                                            }
                                         
                                            super.handleMessage(msg);

                                        }

                                    }, params)).start();

                                    // The dialog is shown after the thread starts, reusing the
                                    // instance from the first load when there is one.
                                    if (pdsh == null)
                                        pdsh = new ProgressDialogShowOrHide();
                                    pdsh.showCustomProgrssDialog("", context);

                                }
                            })//确定
                            .show();//显示dialog
                    
                }
        
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }

        });
        
        handwritingListView.setOnScrollListener (new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more when the last visible row is within 7 of the end. For example, with
                // first 10, visible 5 and total 22, 10+5+7=22 >= 22 triggers a load; loadingmore
                // blocks a second request while one is pending.
                if ((firstVisibleItem + visibleItemCount + 7 >= totalItemCount) && !loadingmore) { 
                    Log.v("applog", "Start to Autoloadmore ");
                    // All-zero counts come from a layout pass before any rows exist and are
                    // ignored.
                    if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
                        return;
                    if (listfull)
                        return; 
                    onLoadMore(0);
                    
                }
            }
        });

        // Only setListPosition reads the reduced height; it subtracts fixed 60 and 93 from the
        // longer screen side, for example 1280-60-93=1127.
        int windows_height = getDisplayMetricsHeight();
        midwindows_height = windows_height - 60 - 93; 

        // Because of the clear above, the list is empty here and the first page is fetched.
        // loadmoreFlg is still false, so the handler will attach the adapter.
        if (mArray.size() == 0) {
            start_pos = 0; 
            
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("user_id", ""+uid));
            params.add(new BasicNameValuePair("type", type));
            params.add(new BasicNameValuePair("order", order));
            params.add(new BasicNameValuePair("is_active", "0"));
            params.add(new BasicNameValuePair("pageno", "" + pageno));
            params.add(new BasicNameValuePair("pagesize", "" + pagesize));
            // The network call runs on its own thread and posts its result to handler, which also
            // hides the dialog shown just below.
            new Thread(new ConnectPHPToGetJSONGet(URL_GETFEEDLIST,  handler, params)).start();
            
            pdsh = new ProgressDialogShowOrHide();
            pdsh.showCustomProgrssDialog("", context);
        } else {
            start_pos = mArray.size();
            handwritingListView.setAdapter(listAdapter);
        }
    }

    @Override
    public void onRefresh(int id) {
        
        // Resets paging so the list reloads from scratch. This method sends no request itself; the
        // next onLoadMore call is let through by isRefresh, moves pageno from 0 to 1 and fetches
        // page 1.
        loadmoreFlg = true;
        listfull = false;
        loadingmore = false;
        start_pos = 0;
        list_num = 15;
        // Set to 0 because onLoadMore adds 1 before building the request.
        pageno = 0;
        total_pages = 0;
        isRefresh = true;
        mArray.clear();
        // The adapter holds the same list object, so notifying empties the visible rows at once.
        listAdapter.notifyDataSetChanged();
        if (pdsh == null)
            pdsh = new ProgressDialogShowOrHide();
        // This dialog stays up until the handler receives the next page reply.
        pdsh.showCustomProgrssDialog("", context);

    }

    /**
     * loadmoreFlg is true once any load-more or refresh has run, and makes the handler notify
     * instead of attaching. loadingmore is true while a page request is pending. listfull is set
     * when the last page has arrived.
     */
    boolean loadmoreFlg = false;
    boolean loadingmore = false;
    boolean listfull = false;
    @Override
    public void onLoadMore(int id) {
        // Sends a request only while pages remain or right after a refresh; with pageno 2 of
        // total_pages 2 nothing is sent.
        if (pageno < total_pages || isRefresh) {
            
            if (isRefresh) {
                // The refresh override is used once; later calls depend on total_pages from the
                // replies.
                isRefresh = false;
            }
            loadmoreFlg = true;
            loadingmore = true;
            // pageno is advanced before the request is sent. If no reply comes back, the handler
            // rolls it back, so the next load asks for that page again.
            pageno += 1;
            // Same parameters as the first load in onCreate, with only pageno changing between
            // requests.
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("user_id", ""+uid));
            params.add(new BasicNameValuePair("type", type));
            params.add(new BasicNameValuePair("order", order));
            params.add(new BasicNameValuePair("is_active", "0"));
            params.add(new BasicNameValuePair("pageno", "" + pageno));
            params.add(new BasicNameValuePair("pagesize", "" + pagesize));
            new Thread(new ConnectPHPToGetJSONGet(URL_GETFEEDLIST,  handler, params)).start();
        }
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from the editor scrolls to the top and reloads; the uid passed in is not
        // read by onRefresh.
        if (resultCode == 1){
            handwritingListView.setSelection(0);
            onRefresh(uid);
        }
    }
    private int midwindows_height;
    /**
     * Returns the longer side of the default display, so the value is the same in portrait and
     * landscape, for example 1280 for 720x1280.
     */
    private int getDisplayMetricsHeight() {

        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        return (width > height) ? width : height;
    }

    /**
     * Jumps to the top and turns on pull-to-load only when the measured list is taller than the
     * reduced window height.
     */
    private void setListPosition(XListView xListView, ArrayList<HashMap<String, String>> alist)
    {

        int ListViewH = ListViewSetHeightUtil.getXListViewHeight(xListView);

        xListView.setSelection(0);
        if (midwindows_height < ListViewH)
        {
            xListView.setPullLoadEnable(true);
        }
        else
        {
            xListView.setPullLoadEnable(false);
        }

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly through finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        // Every other key is also reported as handled, so it is not passed to the default Activity
        // handling.
        return true;
    }
}
