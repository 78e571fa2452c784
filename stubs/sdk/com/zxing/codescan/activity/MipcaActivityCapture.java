// Stand-in for com.zxing.codescan.activity.MipcaActivityCapture (a zxing QR-scanner screen served by no
// registry). Scanning needs a camera, which isn't here: it finishes at once with RESULT_CANCELED.
package com.zxing.codescan.activity;

import android.app.Activity;
import android.os.Bundle;

public class MipcaActivityCapture extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
