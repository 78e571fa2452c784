// Stand-in for Tencent QQ's com.tencent.connect.auth.QQAuth (the QQ SDK is served by no registry). The app
// only creates it; the QQ session lives in com.tencent.tauth.Tencent.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
    private QQAuth() {
    }

    public static QQAuth createInstance(String appId, Context context) {
        // Both arguments are ignored here; the QQ SDK's instance keeps the app id.
        return new QQAuth();
    }
}
