/*
 * Generated ButterKnife binder for BlockedUsersActivityFragment: bind looks up the three views by
 * id in the inflated layout and stores them in the fragment's package-private fields, and unbind
 * clears those fields again.
 */
package com.evtetia.groupup.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

public class BlockedUsersActivityFragment$$ViewBinder<T extends com.evtetia.groupup.ui.fragments.BlockedUsersActivityFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each findRequiredView uses the quoted field name in its error if the id is absent from source,
   * and castView converts the found View to the field's declared type.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.blocked_users_recyclerview, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.blocked_users_recyclerview, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'progressLayout'");
    target.progressLayout = finder.castView(view, R.id.progress_layout, "field 'progressLayout'");
    view = finder.findRequiredView(source, R.id.blocked_empty_state, "field 'blockedEmptyState'");
    target.blockedEmptyState = finder.castView(view, R.id.blocked_empty_state, "field 'blockedEmptyState'");
  }

  /**
   * Sets every bound field back to null, so the fragment holds no view references after
   * ButterKnife.unbind.
   */
  @Override public void unbind(T target) {
    target.recyclerView = null;
    target.progressLayout = null;
    target.blockedEmptyState = null;
  }
}
