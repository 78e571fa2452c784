// Stand-in for Tencent QQ's com.tencent.tauth.Tencent (QQ sign-in and sharing; the QQ SDK is served by no
// registry). login completes, on the main thread, with {openid, access_token, expires_in}: the openid is made
// once for this install and kept in the app's SharedPreferences with the access token, which is answered
// again until its 90 days run out (logout ends only the session). Nothing can be shared here, so shareToQQ
// and shareToQzone report onCancel.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {
    private static final String PREFS = "tencent_qq_standin";
    private static final long EXPIRES_IN = 7776000L; // 90 days, in seconds
    private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();

    private final String appId;
    private QQToken token;

    private Tencent(String appId) {
        this.appId = appId;
        this.token = new QQToken();
    }

    /** One instance per app id, as in the QQ SDK. */
    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = instances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            instances.put(appId, tencent);
        }
        return tencent;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    /**
     * The scope is ignored here, while the QQ SDK asks the user to grant it on a QQ authorization
     * screen; this stub shows no screen.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String openId = prefs.getString("openid_" + appId, null);
        String accessToken = prefs.getString("token_" + appId, null);
        long now = System.currentTimeMillis();
        long expiresAt = prefs.getLong("expires_" + appId, 0);
        if (openId == null) {
            openId = hex32();
        }
        if (accessToken == null || expiresAt <= now) {
            // A grant lasts its term: within it QQ answers the same token again.
            accessToken = hex32();
            expiresAt = now + EXPIRES_IN * 1000L;
        }
        prefs.edit().putString("openid_" + appId, openId).putString("token_" + appId, accessToken)
                .putLong("expires_" + appId, expiresAt).commit();
        final long expiresIn = (expiresAt - now) / 1000L;
        token.setOpenId(openId);
        token.setAccessToken(accessToken, String.valueOf(expiresIn));

        final JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
            result.put("openid", openId);
            result.put("access_token", accessToken);
            result.put("expires_in", expiresIn);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(result);
                }
            }
        });
    }

    public void logout(Context context) {
        token = new QQToken();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        cancel(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        cancel(listener);
    }

    /** No QQ screen is ever started here, so there is never a result to hand on. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
            IUiListener listener) {
        return false;
    }

    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    private static void cancel(final IUiListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static String hex32() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
