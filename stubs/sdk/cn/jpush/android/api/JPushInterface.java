// Stand-in for JPush's cn.jpush.android.api.JPushInterface (push service; the JPush SDK is served by no
// registry). Nothing is pushed here: it records whether push is stopped and the alias and tags the app
// sets. Test hooks, which the app doesn't call: isPushStopped, getRecordedAlias, getRecordedTags.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
    private static boolean stopped;
    private static String alias;
    private static Set<String> tags = Collections.emptySet();

    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
    }

    public static synchronized boolean isPushStopped(Context context) {
        return stopped;
    }

    /** An empty alias clears it, as in JPush. The callback, if any, gets 0 on the main thread. */
    public static synchronized void setAlias(Context context, String newAlias, TagAliasCallback callback) {
        alias = (newAlias == null || newAlias.isEmpty()) ? null : newAlias;
        answer(callback, alias, tags);
    }

    /** An empty set clears the tags, as in JPush. The callback, if any, gets 0 on the main thread. */
    public static synchronized void setTags(Context context, Set<String> newTags, TagAliasCallback callback) {
        // A null set clears the tags here; in JPush a null leaves them unchanged.
        tags = newTags == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
        answer(callback, alias, tags);
    }

    /** The alias last set (null when none or cleared). */
    public static synchronized String getRecordedAlias() {
        return alias;
    }

    /** The tags last set (empty when none or cleared). */
    public static synchronized Set<String> getRecordedTags() {
        return tags;
    }

    private static void answer(final TagAliasCallback callback, final String a, final Set<String> t) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, a, t);
            }
        });
    }
}
