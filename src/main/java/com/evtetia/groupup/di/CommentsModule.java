/*
 * Supplies a comments screen's object graph from values fixed at construction: a status id, a
 * sender id, two flags and one view object that fills both the CommentsView and NetworkStateView
 * bindings. Dagger calls the @Provides methods, and the comments presenter gets the id, sender,
 * current flag and view back through the graph, while isPublic is read straight from the field.
 */
package com.evtetia.groupup.di;

import com.evtetia.groupup.presenters.CommentsPresenter;
import com.evtetia.groupup.presenters.CommentsPresenterImpl;
import com.evtetia.groupup.presenters.NetworkStatePresenter;
import com.evtetia.groupup.presenters.NetworkStatePresenterImpl;
import com.evtetia.groupup.ui.views.CommentsView;
import com.evtetia.groupup.ui.views.NetworkStateView;

import dagger.Module;
import dagger.Provides;

@Module
public class CommentsModule {

    CommentsView commentsView;
    long statusId;
    String senderId;
    boolean isCurrent;
    boolean isPublic;

    public CommentsModule(CommentsView view, long statusId, String senderId, boolean isCurrent, boolean isPublic) {
        this.commentsView = view;
        this.statusId = statusId;
        this.senderId = senderId;
        this.isCurrent = isCurrent;
        this.isPublic = isPublic;
    }

    @Provides
    public long provideStatusId() {
        return statusId;
    }

    @Provides
    public String provideSenderId() {
        return senderId;
    }

    @Provides
    public boolean provideIsCurrent() {
        return isCurrent;
    }

    @Provides
    public CommentsView provideCommentsView() {
        return commentsView;
    }

    @Provides
    public NetworkStateView provideNetworkStateView() { return commentsView; }

    @Provides
    public CommentsPresenter provideCommentsPresenter(long statusId, String senderId,
                                                      boolean isCurrent, CommentsView view) {
        // isPublic is taken from the field rather than a parameter, because a second unqualified
        // boolean binding would clash with provideIsCurrent.
        return new CommentsPresenterImpl(statusId, senderId, isCurrent, isPublic, view);
    }

    @Provides
    public NetworkStatePresenter provideNetworkStatePresenter(NetworkStateView view) {
        return new NetworkStatePresenterImpl(view);
    }
}
