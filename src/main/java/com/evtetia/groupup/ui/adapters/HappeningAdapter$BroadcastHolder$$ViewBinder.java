/*
 * Copies the views of one broadcast card layout into the matching fields of a BroadcastHolder, and
 * later clears them. bind looks up each id in the source view, checks the view's type and stores
 * it in the field. unbind sets the same nineteen fields back to null. The holder's constructor
 * triggers bind through ButterKnife.bind, so every field is set before that constructor goes on to
 * use imageRecyclers, inviteeRecyclerview and nameTextView.
 */
package com.evtetia.groupup.ui.adapters;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
 * The bound T accepts BroadcastHolder or any subclass. The fields it fills are package-private, so
 * this class in the same package can assign them directly.
 */
public class HappeningAdapter$BroadcastHolder$$ViewBinder<T extends HappeningAdapter.BroadcastHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the item view passed to ButterKnife.bind, and finder decides how ids are looked up
   * in it. Each field takes two steps. findRequiredView fails with an exception naming the quoted
   * field when the id is absent from the layout. castView fails when the view it found is not of
   * the field's type. So a layout missing any of these ids, or using another widget class for one
   * of them, fails when the holder is created instead of leaving a null field.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // Reused for every lookup; only the typed field keeps each result.
    View view;
    view = finder.findRequiredView(source, R.id.broadcast_alert_w_photo_linear_layout, "field 'broadcastAlertLayout'");
    target.broadcastAlertLayout = (LinearLayout) finder.castView(view, R.id.broadcast_alert_w_photo_linear_layout, "field 'broadcastAlertLayout'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_name_textview, "field 'nameTextView'");
    target.nameTextView = (TextView) finder.castView(view, R.id.broadcast_alert_name_textview, "field 'nameTextView'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_date_textview, "field 'dateTextView'");
    target.dateTextView = (TextView) finder.castView(view, R.id.broadcast_alert_date_textview, "field 'dateTextView'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_badge_counter, "field 'badgeCounter'");
    target.badgeCounter = (TextView) finder.castView(view, R.id.broadcast_alert_badge_counter, "field 'badgeCounter'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_location_textview, "field 'locationTextView'");
    target.locationTextView = (TextView) finder.castView(view, R.id.broadcast_alert_location_textview, "field 'locationTextView'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_via_textview, "field 'sourceTextView'");
    target.sourceTextView = (TextView) finder.castView(view, R.id.broadcast_alert_via_textview, "field 'sourceTextView'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_via_icon, "field 'sourceIcon'");
    target.sourceIcon = (ImageView) finder.castView(view, R.id.broadcast_alert_via_icon, "field 'sourceIcon'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_ellipse, "field 'ellipseButton'");
    target.ellipseButton = (ImageButton) finder.castView(view, R.id.broadcast_alert_ellipse, "field 'ellipseButton'");
    // The field named pollCountTextView gets the view with the likers-count id; the adapter writes
    // the numeric like count into it.
    view = finder.findRequiredView(source, R.id.broadcast_likers_count_textview, "field 'pollCountTextView'");
    target.pollCountTextView = (TextView) finder.castView(view, R.id.broadcast_likers_count_textview, "field 'pollCountTextView'");
    view = finder.findRequiredView(source, R.id.sender_avatar, "field 'avatar'");
    target.avatar = (RoundedImageView) finder.castView(view, R.id.sender_avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_heart_button, "field 'heartButton'");
    target.heartButton = (ImageButton) finder.castView(view, R.id.broadcast_alert_heart_button, "field 'heartButton'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_invite_button, "field 'inviteButton'");
    target.inviteButton = (ImageButton) finder.castView(view, R.id.broadcast_alert_invite_button, "field 'inviteButton'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_likes_textview, "field 'likesTextView'");
    target.likesTextView = (ExpandableLikesTextView) finder.castView(view, R.id.broadcast_alert_likes_textview, "field 'likesTextView'");
    view = finder.findRequiredView(source, R.id.broadcast_heart_icon, "field 'heartIcon'");
    target.heartIcon = (ImageView) finder.castView(view, R.id.broadcast_heart_icon, "field 'heartIcon'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_invitee_prompt, "field 'inviteePrompt'");
    target.inviteePrompt = (TextView) finder.castView(view, R.id.broadcast_alert_invitee_prompt, "field 'inviteePrompt'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_invitee_rv, "field 'inviteeRecyclerview'");
    target.inviteeRecyclerview = (RecyclerView) finder.castView(view, R.id.broadcast_alert_invitee_rv, "field 'inviteeRecyclerview'");
    view = finder.findRequiredView(source, R.id.broadcast_alert_image_recycler, "field 'imageRecyclers'");
    target.imageRecyclers = (RecyclerView) finder.castView(view, R.id.broadcast_alert_image_recycler, "field 'imageRecyclers'");
    view = finder.findRequiredView(source, R.id.broadcast_item_cardview, "field 'cardView'");
    target.cardView = (CardView) finder.castView(view, R.id.broadcast_item_cardview, "field 'cardView'");
    view = finder.findRequiredView(source, R.id.broadcast_item_comment_view, "field 'quickCommentView'");
    target.quickCommentView = (QuickCommentView) finder.castView(view, R.id.broadcast_item_comment_view, "field 'quickCommentView'");
  }

  /**
   * Drops every view reference taken in bind, in the same order, so the holder no longer keeps the
   * inflated layout reachable. Any of these fields read after this call is null.
   */
  @Override public void unbind(T target) {
    target.broadcastAlertLayout = null;
    target.nameTextView = null;
    target.dateTextView = null;
    target.badgeCounter = null;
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
  }
}
