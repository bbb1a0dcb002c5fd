/*
 * Copies the four upload-panel views from an inflated layout into a HappeningFragment's fields,
 * and later clears them. bind must run after the layout exists and before those fields are read,
 * and unbind drops the references when the view is torn down.
 */
package com.evtetia.groupup.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.widgets.ProgressImageView;

public class HappeningFragment$$ViewBinder<T extends HappeningFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is looked up as required and then cast to the field's type. A missing id or a view
   * of the wrong class fails here, and the quoted field name appears in the error message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.upload_layout_framelayout, "field 'uploadContainer'");
    target.uploadContainer = finder.castView(view, R.id.upload_layout_framelayout, "field 'uploadContainer'");
    view = finder.findRequiredView(source, R.id.upload_layout_preview_image, "field 'preview'");
    target.preview = finder.castView(view, R.id.upload_layout_preview_image, "field 'preview'");
    view = finder.findRequiredView(source, R.id.upload_layout_upload_button, "field 'uploadButton'");
    target.uploadButton = finder.castView(view, R.id.upload_layout_upload_button, "field 'uploadButton'");
    view = finder.findRequiredView(source, R.id.upload_layout_cancel_button, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.upload_layout_cancel_button, "field 'cancelButton'");
  }

  @Override public void unbind(T target) {
    target.uploadContainer = null;
    target.preview = null;
    target.uploadButton = null;
    target.cancelButton = null;
  }
}
