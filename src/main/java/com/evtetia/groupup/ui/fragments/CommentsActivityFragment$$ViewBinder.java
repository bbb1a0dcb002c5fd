/*
 * Connects a CommentsActivityFragment to the views of its inflated layout through Butter Knife.
 * bind looks up each layout id in the source view, then stores the result in the matching
 * package-visible field of the fragment, so the fragment can use rootLayout, both recycler views,
 * the send and upload controls and the rest directly. unbind clears the same thirteen fields. The
 * fragment calls ButterKnife.unbind in onDestroyView, which reaches unbind here. The ids and field
 * names in this class must match the @Bind annotations on the fragment.
 */
package com.evtetia.groupup.ui.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.widgets.CommentEditText;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.melnykov.fab.FloatingActionButton;

/* Generated class from Butter Knife. Do not modify! */
public class CommentsActivityFragment$$ViewBinder<T extends com.evtetia.groupup.ui.fragments.CommentsActivityFragment> implements ButterKnife.ViewBinder<T> {

  /**
   * Each pair of calls first requires the view to exist, so a layout without one of these ids
   * fails with the quoted field description in the error. It then casts the view to the field's
   * declared type, so a view of the wrong class fails here rather than later inside the fragment.
   * The source is the root view that the fragment passes to ButterKnife.bind.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comment_fragment_rootview, "field 'rootLayout'");
    target.rootLayout = finder.castView(view, R.id.comment_fragment_rootview, "field 'rootLayout'");
    view = finder.findRequiredView(source, R.id.comments_recyclerview, "field 'commentRecyclerView'");
    target.commentRecyclerView = finder.castView(view, R.id.comments_recyclerview, "field 'commentRecyclerView'");
    view = finder.findRequiredView(source, R.id.comment_action_button, "field 'sendButton'");
    target.sendButton = finder.castView(view, R.id.comment_action_button, "field 'sendButton'");
    view = finder.findRequiredView(source, R.id.comment_action_container, "field 'commentActionContainer'");
    target.commentActionContainer = finder.castView(view, R.id.comment_action_container, "field 'commentActionContainer'");
    view = finder.findRequiredView(source, R.id.comment_suggestion_framelayout, "field 'suggestionFrameLayout'");
    target.suggestionFrameLayout = finder.castView(view, R.id.comment_suggestion_framelayout, "field 'suggestionFrameLayout'");
    view = finder.findRequiredView(source, R.id.comment_suggestion_recyclerview, "field 'suggestionRecyclerView'");
    target.suggestionRecyclerView = finder.castView(view, R.id.comment_suggestion_recyclerview, "field 'suggestionRecyclerView'");
    view = finder.findRequiredView(source, R.id.comment_fragment_empty_message, "field 'emptyMessageView'");
    target.emptyMessageView = finder.castView(view, R.id.comment_fragment_empty_message, "field 'emptyMessageView'");
    view = finder.findRequiredView(source, R.id.comment_message, "field 'messageEditText'");
    target.messageEditText = finder.castView(view, R.id.comment_message, "field 'messageEditText'");
    view = finder.findRequiredView(source, R.id.upload_layout_framelayout, "field 'uploadContainer'");
    target.uploadContainer = finder.castView(view, R.id.upload_layout_framelayout, "field 'uploadContainer'");
    view = finder.findRequiredView(source, R.id.upload_layout_preview_image, "field 'preview'");
    target.preview = finder.castView(view, R.id.upload_layout_preview_image, "field 'preview'");
    view = finder.findRequiredView(source, R.id.upload_layout_upload_button, "field 'uploadButton'");
    target.uploadButton = finder.castView(view, R.id.upload_layout_upload_button, "field 'uploadButton'");
    view = finder.findRequiredView(source, R.id.upload_layout_cancel_button, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.upload_layout_cancel_button, "field 'cancelButton'");
    // networkStateView is declared as a plain View, so the found view is stored as it is, with no
    // cast step.
    view = finder.findRequiredView(source, R.id.network_state_view, "field 'networkStateView'");
    target.networkStateView = view;
  }

  /**
   * Nulling every field drops the fragment's references to the destroyed view tree. Any fragment
   * code that touches these fields after onDestroyView gets null.
   */
  @Override public void unbind(T target) {
    target.rootLayout = null;
    target.commentRecyclerView = null;
    target.sendButton = null;
    target.commentActionContainer = null;
    target.suggestionFrameLayout = null;
    target.suggestionRecyclerView = null;
    target.emptyMessageView = null;
    target.messageEditText = null;
    target.uploadContainer = null;
    target.preview = null;
    target.uploadButton = null;
    target.cancelButton = null;
    target.networkStateView = null;
  }
}
