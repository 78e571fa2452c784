// Stand-in for WeChat's com.tencent.mm.sdk.modelmsg.WXMediaMessage (the WeChat SDK is served by no registry).
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    /** What a message carries (here only WXWebpageObject). */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
