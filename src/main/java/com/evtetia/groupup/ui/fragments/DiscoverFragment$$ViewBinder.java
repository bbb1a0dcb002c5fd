/*
 * Copies the views of the discover screen into a DiscoverFragment's fields: bind looks up each id
 * in the given source and casts the view to the field's type, and unbind clears the same three
 * fields.
 */
package com.evtetia.groupup.ui.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

public class DiscoverFragment$$ViewBinder<T extends com.evtetia.groupup.ui.fragments.DiscoverFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This is a required lookup, so if the id is missing from the source, the quoted field
    // description is used in the failure it raises.
    view = finder.findRequiredView(source, R.id.endless_progress_container, "field 'endlessProgress'");
    target.endlessProgress = finder.castView(view, R.id.endless_progress_container, "field 'endlessProgress'");
    view = finder.findRequiredView(source, R.id.discover_recyclerview, "field 'discoverRecyclerView'");
    target.discoverRecyclerView = finder.castView(view, R.id.discover_recyclerview, "field 'discoverRecyclerView'");
    view = finder.findRequiredView(source, R.id.discover_swiperefresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.discover_swiperefresh, "field 'swipeRefreshLayout'");
  }

  @Override
  public void unbind(T target) {
    // Clears every field set in bind, so the target keeps no view references after unbinding.
    target.endlessProgress = null;
    target.discoverRecyclerView = null;
    target.swipeRefreshLayout = null;
  }
}
