/*
 * Wires the views of the discover detail fragment's inflated layout into its fields and clears
 * them again. bind looks up each resource id inside source through the Butter Knife finder, casts
 * the match to the field's declared type and assigns it directly on the target. unbind sets those
 * same fields back to null. Because assignment is direct, every bound field in the fragment must
 * stay non-private and in this package, and each field name written here must exist on the
 * fragment with a compatible type.
 */
package com.evtetia.groupup.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.widgets.ExpandableLikesTextView;
import com.evtetia.groupup.ui.widgets.QuickCommentView;
import com.makeramen.roundedimageview.RoundedImageView;

/**
 * T is bounded to the fragment so the binder can write its package-private fields directly,
 * without reflection. Butter Knife finds this binder from the fragment's class name plus the
 * $$ViewBinder suffix, so renaming either class breaks binding.
 */
public class DiscoverDetailActivityFragment$$ViewBinder<T extends com.evtetia.groupup.ui.fragments.DiscoverDetailActivityFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.fragment_discover_detail_toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.fragment_discover_detail_toolbar, "field 'toolbar'");
    view = (View) finder.findRequiredView(source, R.id.fragment_discover_detail_activity, "field 'toolbarTitle'");
    target.toolbarTitle = (TextView) finder.castView(view, R.id.fragment_discover_detail_activity, "field 'toolbarTitle'");
    view = (View) finder.findRequiredView(source, R.id.fragment_discover_detail_subtitle, "field 'toolbarSubTitle'");
    target.toolbarSubTitle = (TextView) finder.castView(view, R.id.fragment_discover_detail_subtitle, "field 'toolbarSubTitle'");
    // progressLayout and rootLayout are declared as plain View, so the found view is assigned with
    // no castView step.
    view = (View) finder.findRequiredView(source, R.id.progress_layout, "field 'progressLayout'");
    target.progressLayout = view;
    view = (View) finder.findRequiredView(source, R.id.fragment_discover_root_layout, "field 'rootLayout'");
    target.rootLayout = view;
    // From here on the ids belong to the broadcast card views rather than the toolbar; the
    // inflated layout must still contain each one, since none is optional.
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_w_photo_linear_layout, "field 'broadcastAlertLayout'");
    target.broadcastAlertLayout = (LinearLayout) finder.castView(view, R.id.broadcast_alert_w_photo_linear_layout, "field 'broadcastAlertLayout'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_name_textview, "field 'nameTextView'");
    target.nameTextView = (TextView) finder.castView(view, R.id.broadcast_alert_name_textview, "field 'nameTextView'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_date_textview, "field 'dateTextView'");
    target.dateTextView = (TextView) finder.castView(view, R.id.broadcast_alert_date_textview, "field 'dateTextView'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_location_textview, "field 'locationTextView'");
    target.locationTextView = (TextView) finder.castView(view, R.id.broadcast_alert_location_textview, "field 'locationTextView'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_via_textview, "field 'sourceTextView'");
    target.sourceTextView = (TextView) finder.castView(view, R.id.broadcast_alert_via_textview, "field 'sourceTextView'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_via_icon, "field 'sourceIcon'");
    target.sourceIcon = (ImageView) finder.castView(view, R.id.broadcast_alert_via_icon, "field 'sourceIcon'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_ellipse, "field 'ellipseButton'");
    target.ellipseButton = (ImageButton) finder.castView(view, R.id.broadcast_alert_ellipse, "field 'ellipseButton'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_likers_count_textview, "field 'pollCountTextView'");
    target.pollCountTextView = (TextView) finder.castView(view, R.id.broadcast_likers_count_textview, "field 'pollCountTextView'");
    view = (View) finder.findRequiredView(source, R.id.sender_avatar, "field 'avatar'");
    target.avatar = (RoundedImageView) finder.castView(view, R.id.sender_avatar, "field 'avatar'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_heart_button, "field 'heartButton'");
    target.heartButton = (ImageButton) finder.castView(view, R.id.broadcast_alert_heart_button, "field 'heartButton'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_invite_button, "field 'inviteButton'");
    target.inviteButton = (ImageButton) finder.castView(view, R.id.broadcast_alert_invite_button, "field 'inviteButton'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_likes_textview, "field 'likesTextView'");
    // The cast targets the custom ExpandableLikesTextView, so the layout must declare that widget
    // class for this id, not a plain TextView.
    target.likesTextView = (ExpandableLikesTextView) finder.castView(view, R.id.broadcast_alert_likes_textview, "field 'likesTextView'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_heart_icon, "field 'heartIcon'");
    target.heartIcon = (ImageView) finder.castView(view, R.id.broadcast_heart_icon, "field 'heartIcon'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_invitee_prompt, "field 'inviteePrompt'");
    target.inviteePrompt = (TextView) finder.castView(view, R.id.broadcast_alert_invitee_prompt, "field 'inviteePrompt'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_invitee_rv, "field 'inviteeRecyclerview'");
    target.inviteeRecyclerview = (RecyclerView) finder.castView(view, R.id.broadcast_alert_invitee_rv, "field 'inviteeRecyclerview'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_image_recycler, "field 'imageRecyclers'");
    target.imageRecyclers = (RecyclerView) finder.castView(view, R.id.broadcast_alert_image_recycler, "field 'imageRecyclers'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_item_cardview, "field 'cardView'");
    target.cardView = (FrameLayout) finder.castView(view, R.id.broadcast_item_cardview, "field 'cardView'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_item_comment_view, "field 'quickCommentView'");
    // Same rule for the custom QuickCommentView: the view at this id must be that class, or
    // castView throws.
    target.quickCommentView = (QuickCommentView) finder.castView(view, R.id.broadcast_item_comment_view, "field 'quickCommentView'");
    view = (View) finder.findRequiredView(source, R.id.broadcast_alert_badge_counter, "field 'badgeCounter'");
    target.badgeCounter = (TextView) finder.castView(view, R.id.broadcast_alert_badge_counter, "field 'badgeCounter'");
  }

  @Override
  public void unbind(T target) {
    target.toolbar = null;
    target.toolbarTitle = null;
    target.toolbarSubTitle = null;
    target.progressLayout = null;
    target.rootLayout = null;
    target.broadcastAlertLayout = null;
    target.nameTextView = null;
    target.dateTextView = null;
    target.locationTextView = null;
    target.sourceTextView = null;
    target.sourceIcon = null;
    target.ellipseButton = null;
    target.pollCountTextView = null;
    target.avatar = null;
    target.heartButton = null;
    target.inviteButton = null;
    target.likesTextView = null;
    target.heartIcon = null;
    target.inviteePrompt = null;
    target.inviteeRecyclerview = null;
    target.imageRecyclers = null;
    target.cardView = null;
    target.quickCommentView = null;
    target.badgeCounter = null;
  }
}
