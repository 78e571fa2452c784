// Stand-in for Tencent QQ's com.tencent.connect.UserInfo (the QQ SDK is served by no registry). getUserInfo
// answers the nickname and avatar address of the QQ user the session's openid names (the one Tencent.login
// made for this install), on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        if (listener == null) {
            return;
        }
        Runnable answer;
        if (token == null || !token.isSessionValid()) {
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onError(new UiError(100030, "session invalid", null));
                }
            };
        } else {
            final JSONObject info = new JSONObject();
            String openId = token.getOpenId();
            try {
                info.put("ret", 0);
                // The nickname is made here from the openid's first six characters ("QQ用户" plus
                // them), not the account's own nickname as the QQ SDK returns.
                info.put("nickname", "QQ用户" + openId.substring(0, 6));
                // no picture host here: the user has no QQ picture
                info.put("figureurl_qq_2", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer = new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(info);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
