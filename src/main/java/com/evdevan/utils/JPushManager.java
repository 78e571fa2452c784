package com.evdevan.utils;

import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/** Sets the push alias and tags of this install through JPush. */
public class JPushManager {

    /**
     * Created when the class loads; every caller shares it.
     */
    private static final JPushManager INSTANCE = new JPushManager();

    public static JPushManager getInstance() {
        return INSTANCE;
    }

    /** An empty alias clears it. */
    public void setAlias(String alias) {
        // No callback is passed, so the outcome of the call is not seen here.
        JPushInterface.setAlias(UILApplication.getInstance(), alias, null);
    }

    public void setTags(Set<String> tags) {
        JPushInterface.setTags(UILApplication.getInstance(), tags, null);
    }
}
