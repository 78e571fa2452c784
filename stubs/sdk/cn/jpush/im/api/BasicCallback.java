// Stand-in for JMessage's cn.jpush.im.api.BasicCallback (the JMessage chat SDK is served by no registry).
package cn.jpush.im.api;

public abstract class BasicCallback {
    /** responseCode 0 means success; otherwise one of the chat service's error codes. */
    public abstract void gotResult(int responseCode, String responseMessage);
}
