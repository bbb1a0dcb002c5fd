/*
 * Connects a NotificationHolder's three view fields to the views in its row layout. bind looks up
 * each view by id in the source, casts it to the field's type and stores it in the target. unbind
 * sets the same three fields back to null.
 */
package com.evtetia.groupup.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

public class NotificationsAdapter$NotificationHolder$$ViewBinder<T extends NotificationsAdapter.NotificationHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView needs the id to be present in the source; the quoted field name goes into
    // the error it raises when the id is missing.
    view = finder.findRequiredView(source, R.id.item_notification_avatar, "field 'avatarView'");
    target.avatarView = finder.castView(view, R.id.item_notification_avatar, "field 'avatarView'");
    view = finder.findRequiredView(source, R.id.item_notification_markuptextview, "field 'markUpTextView'");
    target.markUpTextView = finder.castView(view, R.id.item_notification_markuptextview, "field 'markUpTextView'");
    view = finder.findRequiredView(source, R.id.item_notification_timestamp, "field 'timestampView'");
    target.timestampView = finder.castView(view, R.id.item_notification_timestamp, "field 'timestampView'");
  }

  /**
   * Clears only the fields that bind filled, so the holder no longer keeps those views.
   */
  @Override public void unbind(T target) {
    target.avatarView = null;
    target.markUpTextView = null;
    target.timestampView = null;
  }
}
