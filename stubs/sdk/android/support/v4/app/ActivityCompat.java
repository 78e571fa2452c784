// Stand-in for the support library's android.support.v4.app.ActivityCompat (served support-v4 r7 lacks
// requestPermissions): hands on to the framework's Activity.requestPermissions.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
