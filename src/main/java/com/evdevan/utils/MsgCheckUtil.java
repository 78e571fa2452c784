package com.evdevan.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evdevan.network.ConnectPHPToGetJSON;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server to send an SMS code to a mobile (sendmsg.php). The caller's handler gets one
 * message whose obj is the code String, or "" when no code came (never null).
 */
public class MsgCheckUtil {

    private final Handler mHandler;
    private final String mMobile;

    public MsgCheckUtil(Handler handler, String mobile) {
        mHandler = handler;
        mMobile = mobile;
    }

    public void sendMsgReq2() {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("mobile", mMobile));
        // The reply is handled on the main looper, whichever thread runs the request.
        Handler reply = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                JSONObject json = (JSONObject) msg.obj;
                String code = "";
                // No reply, or a result that is missing or not 0, yields "". optInt defaults to 1,
                // so a missing result counts as failure.
                if (json != null && json.optInt("result", 1) == 0) {
                    code = json.optString("code", "");
                }
                Message out = mHandler.obtainMessage();
                out.obj = code;
                mHandler.sendMessage(out);
            }
        };
        // The request runs off the main thread, and each call starts a new thread.
        new Thread(new ConnectPHPToGetJSON(ConstUtils.BASEURL + "sendmsg.php", reply, params)).start();
    }
}
