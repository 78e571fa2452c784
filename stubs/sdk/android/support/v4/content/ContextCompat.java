// Stand-in for the support library's android.support.v4.content.ContextCompat (served support-v4 r7 lacks
// it): checkSelfPermission hands on to the framework's Context.checkPermission.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // A null permission is not rejected here, unlike the support library, which throws.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
