/*
 * Connects a HistoryFragment's view fields to views found by resource id in a given source, and
 * clears them again. bind looks up each id through the Finder, casts the view to the field's
 * declared type and stores it on the target. unbind sets the same fourteen fields back to null.
 * Fragment code that touches any of these fields must run after bind, and the fields are null
 * again after unbind.
 */
package com.evtetia.groupup.ui.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

/**
 * The binder is typed to T extends HistoryFragment, so one binder serves the fragment and any
 * subclass. It writes the target's package-visible fields directly.
 */
public class HistoryFragment$$ViewBinder<T extends HistoryFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One View variable is reused for every lookup. Each found view is cast and stored before the
    // next lookup overwrites the variable.
    View view;
    // findRequiredView fails when the id is absent from the source's view hierarchy, and the
    // quoted field description is what the error names. A layout missing any of these ids
    // therefore stops binding at that lookup.
    view = finder.findRequiredView(source, R.id.history_profile_banner, "field 'profileBanner'");
    // castView converts the view to the declared type of the field, here a FrameLayout. A view of
    // another class at this id makes the cast fail with the same field description.
    target.profileBanner = finder.castView(view, R.id.history_profile_banner, "field 'profileBanner'");
    view = finder.findRequiredView(source, R.id.history_avatar, "field 'mAvatarView'");
    target.mAvatarView = finder.castView(view, R.id.history_avatar, "field 'mAvatarView'");
    view = finder.findRequiredView(source, R.id.history_cover, "field 'mCoverView'");
    target.mCoverView = finder.castView(view, R.id.history_cover, "field 'mCoverView'");
    view = finder.findRequiredView(source, R.id.history_created_count, "field 'mCreatedView'");
    target.mCreatedView = finder.castView(view, R.id.history_created_count, "field 'mCreatedView'");
    view = finder.findRequiredView(source, R.id.history_tagged_count, "field 'mTaggedView'");
    target.mTaggedView = finder.castView(view, R.id.history_tagged_count, "field 'mTaggedView'");
    view = finder.findRequiredView(source, R.id.history_edit_button, "field 'mEditButton'");
    target.mEditButton = finder.castView(view, R.id.history_edit_button, "field 'mEditButton'");
    view = finder.findRequiredView(source, R.id.history_swipe_to_refresh, "field 'swipeRefreshLayout'");
    target.swipeRefreshLayout = finder.castView(view, R.id.history_swipe_to_refresh, "field 'swipeRefreshLayout'");
    view = finder.findRequiredView(source, R.id.history_recyclerview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.history_recyclerview, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.endless_progress_container, "field 'endlessProgress'");
    target.endlessProgress = finder.castView(view, R.id.endless_progress_container, "field 'endlessProgress'");
    view = finder.findRequiredView(source, R.id.history_empty_message, "field 'emptyMessageView'");
    target.emptyMessageView = finder.castView(view, R.id.history_empty_message, "field 'emptyMessageView'");
    view = finder.findRequiredView(source, R.id.upload_layout_preview_image, "field 'preview'");
    target.preview = finder.castView(view, R.id.upload_layout_preview_image, "field 'preview'");
    view = finder.findRequiredView(source, R.id.upload_layout_framelayout, "field 'uploadContainer'");
    target.uploadContainer = finder.castView(view, R.id.upload_layout_framelayout, "field 'uploadContainer'");
    view = finder.findRequiredView(source, R.id.upload_layout_upload_button, "field 'uploadButton'");
    target.uploadButton = finder.castView(view, R.id.upload_layout_upload_button, "field 'uploadButton'");
    view = finder.findRequiredView(source, R.id.upload_layout_cancel_button, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.upload_layout_cancel_button, "field 'cancelButton'");
  }

  @Override
  public void unbind(final T target) {
    // Every field bound above is nulled here in the same order, so the fragment keeps no
    // references to the old view hierarchy. Adding a binding in bind needs a matching line here.
    target.profileBanner = null;
    target.mAvatarView = null;
    target.mCoverView = null;
    target.mCreatedView = null;
    target.mTaggedView = null;
    target.mEditButton = null;
    target.swipeRefreshLayout = null;
    target.mRecyclerView = null;
    target.endlessProgress = null;
    target.emptyMessageView = null;
    target.preview = null;
    target.uploadContainer = null;
    target.uploadButton = null;
    target.cancelButton = null;
  }
}
