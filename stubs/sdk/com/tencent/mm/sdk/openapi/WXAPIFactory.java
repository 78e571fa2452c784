// Stand-in for WeChat's com.tencent.mm.sdk.openapi.WXAPIFactory (the WeChat SDK is served by no registry).
// WeChat is not installed here: registering finds no WeChat to register with, and sendReq sends nothing and
// returns false.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                return false;
            }
        };
    }
}
