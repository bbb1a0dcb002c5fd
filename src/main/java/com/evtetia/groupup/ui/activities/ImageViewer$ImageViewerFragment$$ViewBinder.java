/*
 * Binds each image page fragment: bind finds the required view by the image id inside the given
 * source and casts it into imageView, and unbind sets that field back to null.
 */
package com.evtetia.groupup.ui.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

public class ImageViewer$ImageViewerFragment$$ViewBinder<T extends com.evtetia.groupup.ui.activities.ImageViewer.ImageViewerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.image_viewer_image, "field 'imageView'");
    target.imageView = finder.castView(view, R.id.image_viewer_image, "field 'imageView'");
  }

  @Override public void unbind(T target) {
    target.imageView = null;
  }
}
