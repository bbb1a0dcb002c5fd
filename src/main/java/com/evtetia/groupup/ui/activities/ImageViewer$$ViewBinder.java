/*
 * Binds the image viewer activity: bind finds the required view pager by its id and casts it into
 * the target's viewPager field, and unbind sets that field back to null.
 */
package com.evtetia.groupup.ui.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

public class ImageViewer$$ViewBinder<T extends com.evtetia.groupup.ui.activities.ImageViewer> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.imageviewer_viewpager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.imageviewer_viewpager, "field 'viewPager'");
  }

  @Override public void unbind(T target) {
    target.viewPager = null;
  }
}
