/*
 * Wires TagHolder's avatarView to the view with id item_tagged_user_avatar: bind looks it up as a
 * required view and casts it, and unbind clears the field. TagHolder's constructor triggers this
 * through ButterKnife.bind.
 */
package com.evtetia.groupup.ui.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;
import com.makeramen.roundedimageview.RoundedImageView;

public class TaggedUsersAdapter$TagHolder$$ViewBinder<T extends TaggedUsersAdapter.TagHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_tagged_user_avatar, "field 'avatarView'");
    target.avatarView = finder.castView(view, R.id.item_tagged_user_avatar, "field 'avatarView'");
  }

  @Override public void unbind(T target) {
    target.avatarView = null;
  }
}
