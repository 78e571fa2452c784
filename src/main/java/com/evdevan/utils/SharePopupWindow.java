/*
 * A single shared popup that shares an invite link, made of invite_url plus the stored user id, to
 * one of four targets: QQ, QZone, a WeChat chat or the WeChat timeline.
 * setActivityAndCompleteListener must run before the popup is shown, because it stores the
 * activity and listener, inflates and wires the layout through initView, then creates the QQ and
 * WeChat API handles and reads uid through initTool. A tapped button dismisses the popup, builds a
 * WeChat webpage request, and picks a target by view id. QQ and QZone results only arrive if the
 * host activity forwards its onActivityResult here, where qqShareListener turns a success into an
 * OnShareCompleteListener callback.
 */
package com.evdevan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evdevan.aq.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SharePopupWindow extends PopupWindow {
	
	public enum ShareType {
		QQ,
		QZone,
		WX,
		Friends
	}
	
	public interface OnShareCompleteListener {
		void onShareComplete(ShareType type);
	}
	
	/**
	 * Created on the first getInstance call and then reused, so each
	 * setActivityAndCompleteListener call rebinds the same popup to a new activity and listener.
	 */
	private static SharePopupWindow instance = null;
	
	private Activity context;
	private View mView;
	private Tencent mTencent;
	private IWXAPI api;
	private SharedPreferences shared;
	/**
	 * Read once in initTool from the "userInfo" preferences and appended as-is to invite_url; it
	 * is 0 when no id is stored.
	 */
	private int uid;
	
	//分享链接
	private String invite_url = "http://www.invite-host.example/admin/invite/index/uid/";
	private String share_appname = "超级论文";
	private String share_title = "超级论文";
	private String share_msg = "立即注册超级论文，还可以【免费】得到10元现金券，机会难得，赶紧看看啊！";
	private String share_logourl = ConstUtils.BASEURL_DOWNLOAD+"icon_evdevan_logo.png";
	private OnShareCompleteListener shareCompleteListener = null;
	
    private View.OnClickListener itemsOnClick = new View.OnClickListener(){  
        
        // The popup closes before sharing starts. The WeChat request is built before the switch
        // for every button, including the QQ ones that never send it.
        public void onClick(View v) {  
            SharePopupWindow.this.dismiss();  
            
            WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = invite_url+uid;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = share_title;
			msg.description = share_msg;
			// The decoded logo is recycled inside bmpToByteArray, so it must not be used after
			// msg.thumbData is set.
			Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_evdevan_logo);
			msg.thumbData = bmpToByteArray(thumb, true);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
            
            switch(v.getId()){
            case R.id.ll_share_qq:
            	final Bundle qqParams = new Bundle();
                qqParams.putInt("req_type", 1);
                qqParams.putString("title", share_title);
                qqParams.putString("summary", share_msg);
                qqParams.putString("targetUrl", invite_url+uid);
                qqParams.putString("imageUrl", share_logourl);
                qqParams.putString("appName", share_appname);
                mTencent.shareToQQ(context, qqParams, qqShareListener);
            	break;
            case R.id.ll_share_qzone:
            	final Bundle params = new Bundle();
                // QZone takes its image as a list of URLs, while the QQ branch above passes a
                // single imageUrl string.
                ArrayList<String> imageUrls = new ArrayList<String>();
                imageUrls.add(share_logourl);
                params.putInt("req_type", 1);
                params.putString("title", share_title);
                params.putString("summary", share_msg);
                params.putString("targetUrl", invite_url+uid);
                params.putStringArrayList("imageUrl", imageUrls);
                mTencent.shareToQzone(context, params, qqShareListener);
            	break;
            case R.id.ll_share_weixin:
            	// Without this package check, sendReq would be called on a phone where the app is
            	// absent; instead the user only sees a toast.
            	if(isWeixinAvilible(context)){
            		// WXSceneSession sends to a single chat, while the friends button below uses
            		// WXSceneTimeline to post to the timeline.
            		req.scene = SendMessageToWX.Req.WXSceneSession;
        			api.sendReq(req);
            	} else {
            		Toast.makeText(context, "该手机未安装微信", Toast.LENGTH_SHORT).show();
            	}
            	break;
            case R.id.ll_share_frends:
            	if(isWeixinAvilible(context)){
            		req.scene = SendMessageToWX.Req.WXSceneTimeline;
        			api.sendReq(req);
            	} else {
            		Toast.makeText(context, "该手机未安装微信", Toast.LENGTH_SHORT).show();
            	}
            	break;
            }
        }  
    };
    
    /**
     * QQ and QZone shares use this one listener, so onComplete reports ShareType.QQ for both, and
     * a QZone success reaches the listener as QQ.
     */
    IUiListener qqShareListener = new IUiListener() {
         public void onCancel() {
        	 Toast.makeText(context, "onCancel: ", Toast.LENGTH_SHORT).show();
         }
         public void onComplete(Object response) {
        	 if(shareCompleteListener != null){
        		 shareCompleteListener.onShareComplete(ShareType.QQ);
        	 }
         }
         public void onError(UiError e) {
            Toast.makeText(context, "onError: " + e.errorMessage, Toast.LENGTH_SHORT).show();
         }
    };
    
    
    /**
     * Private so that getInstance is the only way to obtain the popup.
     */
    private SharePopupWindow() {} 
    
    public static SharePopupWindow getInstance() {
    	if(instance == null)
    		instance = new SharePopupWindow();
    	return instance;
    }
    
    /**
     * Must be called before the popup is shown. Each call inflates a fresh layout and recreates
     * the SDK handles, so the latest activity owns the toasts and SDK calls.
     */
    public void setActivityAndCompleteListener(Activity context, 
    		OnShareCompleteListener shareCompleteListener) {
    	this.context = context;
    	this.shareCompleteListener = shareCompleteListener;
    	initView(context, itemsOnClick);
    	initTool(context);
    }
    
    public OnShareCompleteListener getShareCompleteListener() {
    	return shareCompleteListener;
    }
  
    private void initView(Context context, View.OnClickListener itemsOnClick) {  	
    	LayoutInflater inflater = (LayoutInflater) context  
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);    	
    	mView = inflater.inflate(R.layout.view_popwindow_share, null); 
    	
    	//初始化按钮  
    	LinearLayout weiXFriend = (LinearLayout) mView.findViewById(R.id.ll_share_weixin);
    	LinearLayout friendster = (LinearLayout) mView.findViewById(R.id.ll_share_frends);
    	LinearLayout QQFriend = (LinearLayout) mView.findViewById(R.id.ll_share_qq);  
    	LinearLayout QQZone = (LinearLayout) mView.findViewById(R.id.ll_share_qzone);  
  
        // A tap on the content view outside the four buttons closes the popup.
        mView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});        
  
        //设置按钮监听  
        weiXFriend.setOnClickListener(itemsOnClick);
        friendster.setOnClickListener(itemsOnClick);
        QQFriend.setOnClickListener(itemsOnClick);
        QQZone.setOnClickListener(itemsOnClick);
  
        //设置PopupWindow的View  
        this.setContentView(mView);  
        //设置PopupWindow弹出窗体的宽和高  
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);  
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);  
        //设置PopupWindow弹出窗体可点击  
        this.setFocusable(true);
        this.setTouchable(true);
        // Together with the background drawable set below, this lets a touch outside the popup
        // dismiss it.
        this.setOutsideTouchable(true);
  
        //实例化一个ColorDrawable颜色为半透明  
        ColorDrawable dw = new ColorDrawable(0x88000000);  
        //设置PopupWindow弹出窗体的背景  
        this.setBackgroundDrawable(dw);  
        //设置PopupWindow弹出窗体的关闭监听
        this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});
    }

	private void initTool(Activity context) {
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", context.getApplicationContext());
    	api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
		api.registerApp("YOUR_WX_APP_ID");
    	shared = context.getSharedPreferences("userInfo", context.MODE_PRIVATE); 
		// An absent "id" gives 0, so the invite link then ends in 0.
		uid = shared.getInt("id", 0);
	}
	
	/**
	 * Compresses the bitmap as PNG (PNG ignores the quality value) into memory. The array is taken
	 * before the stream is closed, and a failed close is only logged, so the bytes are still
	 * returned.
	 */
	private byte[] bmpToByteArray(final Bitmap bitmap, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bitmap.recycle();
		}

		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Makes a label unique for each send by appending the current time in milliseconds, e.g. type
	 * "webpage" at millis 1234 gives "webpage1234"; a null type gives just "1234".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * The host activity must call this from its own onActivityResult, or QQ and QZone results
	 * never reach qqShareListener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
		// QQ SDK request/result codes that carry share result data
		if (requestCode == 10100) {
    		if (resultCode == 10103 || resultCode == 10104 || resultCode == 11103) {
    			Tencent.handleResultData(data, qqShareListener);
    		}
    	}
	}
	
	/**
	 * 判断微信是否安装
	 */
	public boolean isWeixinAvilible(Context context) {
		// Scans every installed package on each call and returns true on the first exact name
		// match. It returns false when the list is null or has no match.
		PackageManager packageManager = context.getPackageManager();// 获取packagemanager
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
}
