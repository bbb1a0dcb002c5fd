/*
 * Declares the activity-scoped contract for the comments screen: an injection method that fills a
 * comments fragment's fields, and getters that expose each bound value, view and presenter to code
 * that holds the component.
 */
package com.evtetia.groupup.di.components;

import com.evtetia.groupup.di.scopes.ActivityScope;
import com.evtetia.groupup.presenters.CommentsPresenter;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.ui.fragments.CommentsActivityFragment;
import com.evtetia.groupup.ui.views.CommentsView;
import com.evtetia.groupup.ui.views.NetworkStateView;

@ActivityScope
public interface CommentsComponent {
    void inject(CommentsActivityFragment fragment);

    long getStatusId();

    String getSenderId();

    boolean isCurrent();

    CommentsView getCommentsView();

    CommentsPresenter getCommentsPresenter();

    NetworkStateView getNetworkStateView();

    NetworkStatePresenter getNetworkStatePresenter();
}
