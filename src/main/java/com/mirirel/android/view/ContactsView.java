/*
 * A LinearLayout with the two constructors Android uses to create a view in code and to inflate it
 * from an XML layout.
 */
package com.mirirel.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The contacts page's view, which ContactsController holds. */
public class ContactsView extends LinearLayout {

    public ContactsView(Context context) {
        super(context);
    }

    public ContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
