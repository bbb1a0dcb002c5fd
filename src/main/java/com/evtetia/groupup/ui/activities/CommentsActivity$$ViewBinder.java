/*
 * Looks up the four views that a CommentsActivity's fields need by their ids and stores them in
 * those fields, then clears the fields again on unbind. ButterKnife.bind(this) in the activity is
 * what runs bind, so it must come before any field is used.
 */
package com.evtetia.groupup.ui.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evtetia.groupup.R;

public class CommentsActivity$$ViewBinder<T extends CommentsActivity> implements ButterKnife.ViewBinder<T> {
    /**
     * Each view is first found as a plain View and then cast to the field's type. The quoted field
     * name only labels the error if a required id is missing or the view has the wrong type.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.comment_fragment_container, "field 'fragmentContainer'");
        target.fragmentContainer = finder.castView(view, R.id.comment_fragment_container, "field 'fragmentContainer'");
        view = finder.findRequiredView(source, R.id.comment_activity_toolbar, "field 'toolbar'");
        target.toolbar = finder.castView(view, R.id.comment_activity_toolbar, "field 'toolbar'");
        view = finder.findRequiredView(source, R.id.comment_activity_title, "field 'titleTextView'");
        target.titleTextView = finder.castView(view, R.id.comment_activity_title, "field 'titleTextView'");
        view = finder.findRequiredView(source, R.id.comment_activity_subtitle, "field 'subTitleTextView'");
        target.subTitleTextView = finder.castView(view, R.id.comment_activity_subtitle, "field 'subTitleTextView'");
    }

    /**
     * Nulling the fields drops the activity's references to the views once the layout is torn
     * down.
     */
    @Override public void unbind(T target) {
        target.fragmentContainer = null;
        target.toolbar = null;
        target.titleTextView = null;
        target.subTitleTextView = null;
    }
}
