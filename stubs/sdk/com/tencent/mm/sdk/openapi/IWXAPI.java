// Stand-in for WeChat's com.tencent.mm.sdk.openapi.IWXAPI (the WeChat SDK is served by no registry).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(SendMessageToWX.Req req);
}
