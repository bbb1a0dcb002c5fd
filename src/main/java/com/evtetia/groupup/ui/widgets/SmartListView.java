/*
 * Adds nothing to ListView; its one constructor passes the context and XML attributes straight
 * through.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView used by the likes dialog (fragment_broadcast_likes); inflated from XML only.
 */
public class SmartListView extends ListView {

    public SmartListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
