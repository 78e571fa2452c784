package com.mirirel.android.chatting.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows what a chat service status code means. */
public class HandleResponseCode {

    /** Shows the message for status (on the main thread); longToast chooses the longer toast. */
    public static void onHandle(final Context context, int status, final boolean longToast) {
        // The text is chosen on the calling thread; only the toast goes to the main looper,
        // because a Toast needs a thread with a looper.
        final String text = message(status);
        // Even when called on the main thread, the toast waits until the current message has
        // finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static String message(int status) {
        switch (status) {
            case 801003:
                return "用户名未注册";
            case 801004:
                return "密码错误";
            case 810007:
                return "用户名已存在";
            case 871300:
                return "用户未登录";
            case 871301:
                return "参数错误";
            // Codes not listed here still show a message, with the number appended.
            default:
                return "聊天服务出错（" + status + "）";
        }
    }
}
