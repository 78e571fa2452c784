// Stand-in for WeChat's com.tencent.mm.sdk.modelmsg.WXWebpageObject (the WeChat SDK is served by no registry).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
