package com.evdevan.utils;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.evdevan.view.XListView;

/** Measures how tall a list's rows are together, to decide whether a load-more footer is needed. */
public class ListViewSetHeightUtil {

    /** The summed height of the data rows (not the header or footer) and the dividers between them. */
    public static int getXListViewHeight(XListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Once headers or footers are added, the list's adapter wraps the data adapter. Unwrap it
        // so only data rows are counted.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter == null) {
            return 0;
        }
        int total = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View item = adapter.getView(i, null, listView);
            // UNSPECIFIED in both directions gives each row its natural height, whatever the
            // list's width.
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        // Dividers sit only between rows. For example, 4 rows with 2px dividers add 6px, and an
        // empty list adds nothing.
        return total + listView.getDividerHeight() * Math.max(0, count - 1);
    }
}
