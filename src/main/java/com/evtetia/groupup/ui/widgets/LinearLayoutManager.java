/*
 * Subclass of the support LinearLayoutManager that adds nothing; its one constructor passes the
 * context, orientation and reverse-layout flag straight through.
 */
package com.evtetia.groupup.ui.widgets;

import android.content.Context;

/**
 * The app's own LinearLayoutManager, used wherever the screens build a list or a horizontal strip
 * (feed, history, comments, carousels). It keeps the support behaviour; callers use the inherited
 * orientation constants, setStackFromEnd and smooth scrolling.
 */
public class LinearLayoutManager extends android.support.v7.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
