/*
 * A Dialog that shares a link with a given title and message. The constructor stores the link,
 * title and message. onCreate inflates the layout, creates the QQ and WeChat SDK clients and wires
 * the click listeners. Every click builds a WeChat webpage request, then branches on the button:
 * WeChat friends or timeline after an installed-package check, QQ or Qzone through the Tencent
 * SDK, or dismissal. The dialog must be shown before any click so the SDK clients exist.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.utils.ConstUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.List;

public class SelectPicPopupWindowActivity extends Dialog implements View.OnClickListener{

    /**
     * These alipay views are looked up in onCreate, but no click listener is set on them.
     */
    private Button tv_share_third_platform_alipayBT,tv_share_third_platform_wechatBT,tv_share_third_platform_qqBT;
    private TextView tv_share_third_platform_alipayTV,tv_share_third_platform_wechatTV,tv_share_third_platform_qqTV;
    public Button tv_share_third_platform_cancle;
    private LinearLayout layout;
    private TextView share_third_platform_left,share_third_platform_login,share_third_platform_right;
    private Button tv_share_third_platform_friend,tv_share_third_platform_zone;
    private TextView tv_share_third_platform_friend_text,tv_share_third_platform_zone_text;

    /**
     * Both clients are created in onCreate; onClick calls them, so clicks before the dialog is
     * first shown would find them null.
     */
    private Tencent mTencent;
    private IWXAPI api;
    private Dialog mDialog;
    /**QQ分享的appName*/
    private String share_appname = "超级论文";
    /**分享的标题*/
    private String share_title = "超级论文";
    /**分享的内容*/
    private String share_msg = "立即注册超级论文，还可以【免费】得到10元现金券，机会难得，赶紧看看啊！";
    /**分享的图床地址,目前用的是超级论文高清的logo图标*/
    private String share_logourl = ConstUtils.BASEURL_DOWNLOAD+"icon_evdevan_logo.png";
    /**需要分享的链接*/
    private String share_url = "";
    /**
     * The activity passed to the constructor is the one the SDK share calls and the package check
     * run against.
     */
    private Activity context;

    /**
     * 构造函数
     * @param context
     */
    public SelectPicPopupWindowActivity(Activity context,String url,String title,String msg){
        // Applies the dialog style as this dialog's theme.
        super(context, R.style.dialog);
        // Title, message and link are replaced here, while the app name and logo keep their
        // defaults.
        share_title = title;
        share_msg = msg;
        share_url = url;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        this.setContentView(R.layout.activity_share);
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
        //向微信注册所需要的app_id
        api = WXAPIFactory.createWXAPI(context,"YOUR_WECHAT_APP_ID",true);
        // The app is registered before any sendReq in onClick is called.
        api.registerApp("YOUR_WECHAT_APP_ID");
        layout=(LinearLayout) this.findViewById(R.id.tv_login_third_share);
        share_third_platform_left = (TextView)this.findViewById(R.id.tv_share_third_platform_breakline_leftTV);
        share_third_platform_login = (TextView)this.findViewById(R.id.tv_share_third_platform_quick_loginTV);
        share_third_platform_right = (TextView)this.findViewById(R.id.tv_share_third_platform_breakline_rightTV);
        tv_share_third_platform_qqBT = (Button) findViewById(R.id.tv_share_third_platform_qqBT);
        tv_share_third_platform_qqTV = (TextView) this.findViewById(R.id.tv_share_third_platform_qqTV);
        tv_share_third_platform_wechatBT = (Button) findViewById(R.id.tv_share_third_platform_wechatBT);
        tv_share_third_platform_wechatTV = (TextView) this.findViewById(R.id.tv_share_third_platform_wechatTV);
        tv_share_third_platform_alipayBT = (Button) findViewById(R.id.tv_share_third_platform_alipayBT);
        tv_share_third_platform_alipayTV = (TextView) this.findViewById(R.id.tv_share_third_platform_alipayTV);

        tv_share_third_platform_cancle = (Button) findViewById(R.id.tv_share_third_platform_cancle);
        tv_share_third_platform_friend = (Button) findViewById(R.id.tv_share_third_platform_friend);
        tv_share_third_platform_friend_text = (TextView) this.findViewById(R.id.tv_share_third_platform_friend_text);
        tv_share_third_platform_zone = (Button) findViewById(R.id.tv_share_third_platform_zone);
        tv_share_third_platform_zone_text = (TextView) this.findViewById(R.id.tv_share_third_platform_zone_text);

        tv_share_third_platform_cancle.setOnClickListener(this);
        tv_share_third_platform_qqBT.setOnClickListener(this);
        tv_share_third_platform_wechatBT.setOnClickListener(this);
        tv_share_third_platform_friend.setOnClickListener(this);
        tv_share_third_platform_zone.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        // The WeChat request is built on every click, but only the two WeChat cases send it.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = share_url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = share_title;
        msg.description = share_msg;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction tag is "webpage" followed by the current milliseconds, so clicks made in
        // different milliseconds get different tags.
        req.transaction = buildTransaction("webpage");

        req.message = msg;

        switch (v.getId()) {
            case R.id.tv_share_third_platform_friend:
                if(isWeixinAvilible(context)){
                    req.scene = SendMessageToWX.Req.WXSceneTimeline; // 朋友圈
                    api.sendReq(req);
                }else{
                    Toast.makeText(context,"该手机未安装微信",Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.tv_share_third_platform_zone:
                // The Qzone bundle passes the image as a string list, while the QQ bundle passes a
                // single string.
                final Bundle params_zone = new Bundle();

                final ArrayList<String> imageUrls = new ArrayList<String>();
                imageUrls.add(share_logourl);

                params_zone.putInt("req_type", 1);

                params_zone.putString("title", share_title);// 标题
                params_zone.putString("summary", share_msg);// 摘要
                params_zone.putString("targetUrl", share_url);// 内容地址

                params_zone.putStringArrayList("imageUrl", imageUrls);// 网络图片地址

                // Results come back to qqShareListener, which ignores them.
                mTencent.shareToQzone(context,params_zone,qqShareListener);
                break;

            case R.id.tv_share_third_platform_wechatBT:
                if(isWeixinAvilible(context)){
                    // Same request as the timeline case, but with the chat scene.
                    req.scene = SendMessageToWX.Req.WXSceneSession; // 微信好友
                    api.sendReq(req);
                }else{
                    Toast.makeText(context,"该手机未安装微信",Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.tv_share_third_platform_qqBT:
                // QQ分享
                Bundle params = new Bundle();
                params.putInt("req_type", 1);
                params.putString("title", share_title);// 标题
                params.putString("summary", share_msg);// 摘要
                params.putString("targetUrl", share_url);// 内容地址
                params.putString("imageUrl", share_logourl);// 网络图片地址
                params.putString("appName", share_appname);// 应用名称

                mTencent.shareToQQ(context, params, qqShareListener);

                break;

            case R.id.tv_share_third_platform_cancle:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * QQ分享监听器
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError e) {
        }
    };

    /**
     * Scans every installed package for the name "com.tencent.mm" and returns true on the first
     * match. A null package list or no match returns false.
     */
    public boolean isWeixinAvilible(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }

        return false;
    }

    private String buildTransaction(final String type) {
        // A null type falls back to the bare millisecond string.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
}
