/*
 * Connects a PersonActivity to its inflated layout: bind looks up twelve views by resource id in
 * the given source and stores each in the matching field of the target, and unbind sets the same
 * twelve fields back to null. bind has to run after the layout exists, since every lookup is
 * required.
 */
package com.evtetia.groupup.ui.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

// Generated code from Butter Knife. Do not modify!
public class PersonActivity$$ViewBinder<T extends com.evtetia.groupup.ui.activities.PersonActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of calls first finds the view by id, where findRequiredView throws if the id is
   * absent, then casts it to the field's declared type; the quoted field name only appears in the
   * error message for either failure.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, since each view is stored in its field right after it
    // is found.
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.person_recyclerview, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.person_recyclerview, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.add_to_notify, "field 'addToNotifyButton'");
    target.addToNotifyButton = finder.castView(view, R.id.add_to_notify, "field 'addToNotifyButton'");
    view = finder.findRequiredView(source, R.id.person_progres_frame_layout, "field 'progressFrameLayout'");
    target.progressFrameLayout = finder.castView(view, R.id.person_progres_frame_layout, "field 'progressFrameLayout'");
    view = finder.findRequiredView(source, R.id.person_profile_avatar, "field 'personAvatar'");
    target.personAvatar = finder.castView(view, R.id.person_profile_avatar, "field 'personAvatar'");
    view = finder.findRequiredView(source, R.id.person_name_text_view, "field 'personNameTextView'");
    target.personNameTextView = finder.castView(view, R.id.person_name_text_view, "field 'personNameTextView'");
    view = finder.findRequiredView(source, R.id.person_created_count, "field 'createdView'");
    target.createdView = finder.castView(view, R.id.person_created_count, "field 'createdView'");
    view = finder.findRequiredView(source, R.id.person_tagged_count, "field 'taggedView'");
    target.taggedView = finder.castView(view, R.id.person_tagged_count, "field 'taggedView'");
    view = finder.findRequiredView(source, R.id.cover_image, "field 'coverImageView'");
    target.coverImageView = finder.castView(view, R.id.cover_image, "field 'coverImageView'");
    view = finder.findRequiredView(source, R.id.endless_progress_container, "field 'endlessProgress'");
    target.endlessProgress = finder.castView(view, R.id.endless_progress_container, "field 'endlessProgress'");
    view = finder.findRequiredView(source, R.id.person_empty_message, "field 'emptyMessageView'");
    target.emptyMessageView = finder.castView(view, R.id.person_empty_message, "field 'emptyMessageView'");
    view = finder.findRequiredView(source, R.id.activity_person_rv_progressbar, "field 'rvProgressBar'");
    target.rvProgressBar = finder.castView(view, R.id.activity_person_rv_progressbar, "field 'rvProgressBar'");
  }

  /**
   * Only the references held by the activity are dropped and the views themselves are not touched,
   * so the activity must not use these fields again until bind runs.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.mRecyclerView = null;
    target.addToNotifyButton = null;
    target.progressFrameLayout = null;
    target.personAvatar = null;
    target.personNameTextView = null;
    target.createdView = null;
    target.taggedView = null;
    target.coverImageView = null;
    target.endlessProgress = null;
    target.emptyMessageView = null;
    target.rvProgressBar = null;
  }
}
