package com.evdevan.view;

import android.content.Context;
import android.util.AttributeSet;

/** The coach list: an XListView under its own name (CoachFragment casts to it). */
public class MyListView extends XListView {

    /**
     * Adds no behaviour of its own; everything comes from XListView.
     */
    public MyListView(Context context) {
        super(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
