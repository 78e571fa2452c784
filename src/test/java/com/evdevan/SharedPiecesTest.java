package com.evdevan;

import static com.evdevan.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.evdevan.aq.R;
import com.evdevan.server.StandInServer;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.GetFolderSizeManager;
import com.evdevan.utils.MsgCheckUtil;
import com.evdevan.utils.PhoneFormatCheckUtils;
import com.evdevan.view.SwitchButton;
import com.evdevan.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shared views and helpers that many screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class SharedPiecesTest {

    private final List<String> calls = new ArrayList<>();

    private void drag(View v, float... ys) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 50, ys[i], 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void xListViewHandsItsIdToRefreshAndLoadMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XListView list = new XListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh(int id) { calls.add("refresh " + id); }
            public void onLoadMore(int id) { calls.add("load " + id); }
        }, 7);
        list.setPullLoadEnable(true);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the header is row 0", 1, list.getHeaderViewsCount());

        drag(list, 10, 40, 70, 70); // not past the header's height
        assertEquals(Arrays.asList(), calls);
        drag(list, 10, 110, 210, 310, 310);
        assertEquals(Arrays.asList("refresh 7"), calls);

        View footer = (View) list.findViewById(R.id.xlistview_footer_content).getParent();
        footer.performClick();
        assertEquals(Arrays.asList("refresh 7", "load 7"), calls);

        list.setPullLoadEnable(false);
        footer.performClick();
        assertEquals("no load while loading is off", 2, calls.size());
    }

    @Test
    public void switchButtonTapFlipsAndReportsButSettingIsQuiet() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwitchButton sb = new SwitchButton(activity);
        sb.setOnChangeListener((b, state) -> calls.add(b == sb ? "" + state : "other"));
        sb.setSwitchOnOrOff(true);
        assertTrue(calls.isEmpty());
        sb.performClick();
        sb.performClick();
        assertEquals(Arrays.asList("false", "true"), calls);
    }

    private String askCode(String mobile) {
        final String[] got = new String[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got[0] = (String) msg.obj;
            }
        };
        new MsgCheckUtil(handler, mobile).sendMsgReq2();
        waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void smsCodeIsTheServersCodeAndEmptyWhenTheServerFails() {
        StandInServer server = StandInServer.start();
        try {
            String code = askCode("13912345678");
            assertFalse(code.isEmpty());
            assertEquals(server.store().smsCodes.get("13912345678"), code);
            assertEquals("a refusal", "", askCode(null));
        } finally {
            server.stop();
        }
        assertEquals("no server", "", askCode("13912345678"));
    }

    @Test
    public void mainlandMobilesAreLegal() {
        for (String ok : new String[] {"13800138000", "15912345678", "19912345678"}) {
            assertTrue(ok, PhoneFormatCheckUtils.isPhoneLegal(ok));
        }
        for (String bad : new String[] {null, "", "1380013800", "138001380001", "12800138000",
                "23800138000", "1380013800a", "+8613800138000"}) {
            assertFalse(bad, PhoneFormatCheckUtils.isPhoneLegal(bad));
        }
    }

    @Test
    public void ownerTypeCodesGiveTheirNames() {
        String[] names = {"", "老师", "本科生", "研究生", "博士生", "社会人员", ""};
        for (int code = 0; code <= 6; code++) {
            assertEquals(names[code], ConstUtils.getOwnerType("" + code));
        }
        assertEquals("", ConstUtils.getOwnerType(null));
    }

    @Test
    public void folderSizeSumsNestedFiles() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile();
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        write(new File(dir, "a"), 1000);
        write(new File(sub, "b"), 2500);
        assertEquals(3500, GetFolderSizeManager.getFolderSize(dir));
        assertEquals(0, GetFolderSizeManager.getFolderSize(new File(dir, "missing")));
        assertEquals(0, GetFolderSizeManager.getFolderSize(null));
    }

    private static void write(File f, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
    }
}
