/*
 * Fills a DiscoverHolder's four fields from one grid item view and clears them on unbind; three
 * views are cast to the field's ImageView or TextView type, while the scrim is stored as a plain
 * View.
 */
package com.evtetia.groupup.ui.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

public class DiscoverFragment$DiscoverAdapter$DiscoverHolder$$ViewBinder<T extends com.evtetia.groupup.ui.fragments.DiscoverFragment.DiscoverAdapter.DiscoverHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_discover_imageview, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.item_discover_imageview, "field 'imageView'");
    // No cast is made here, since the scrim field is declared as a plain View.
    view = finder.findRequiredView(source, R.id.item_discover_scrim, "field 'scrimView'");
    target.scrimView = view;
    view = finder.findRequiredView(source, R.id.item_discover_heart_imageview, "field 'heartView'");
    target.heartView = finder.castView(view, R.id.item_discover_heart_imageview, "field 'heartView'");
    view = finder.findRequiredView(source, R.id.item_discover_textview, "field 'activityView'");
    target.activityView = finder.castView(view, R.id.item_discover_textview, "field 'activityView'");
  }

  @Override
  public void unbind(T target) {
    // Nulls the same four fields that bind assigned, in the same order.
    target.imageView = null;
    target.scrimView = null;
    target.heartView = null;
    target.activityView = null;
  }
}
