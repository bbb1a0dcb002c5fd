/*
 * Declares the calls a comments screen must handle for loading, inserting and deleting comments,
 * mention suggestions, uploads, and the refresh and error states. It also takes network changes,
 * both directly and through NetworkStateView.
 */
package com.evtetia.groupup.ui.views;

import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.interfaces.SuggestionItem;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.services.NetworkStateReceiver;
import com.evtetia.groupup.ui.views.base.BaseView;

import java.util.ArrayList;

import org.json.JSONObject;

import rx.Subscription;

public interface CommentsView extends BaseView, NetworkStateReceiver.NetworkStateReceiverListener, NetworkStateView {

    /**
     * The connectivity flag arrives with the first list, so the adapter can be built for offline
     * use as well.
     */
    void initCommentsAdapter(boolean isConnected, ArrayList<Comment> comments);

    void showEmptyState(boolean show);

    void showErrorToast();

    void setUpComponent(long threadId, String threadName, boolean isMember, boolean isCreatedBySelf);

    void onCommentsLoaded(ArrayList<Comment> result);

    void setRefreshing(boolean isRefreshing);

    void showUploadNotification();

    void onFinishUploadNotification(String status);

    void onStatusRebroadcasted(String status);

    void onCommentInserted(int rowsInserted);

    /**
     * Gives the list position and the number of rows removed, so the view can compare that count
     * before updating.
     */
    void onCommentDeleted(int position, int rowsDeleted);

    void onSetSuggestions(ArrayList<SuggestionItem> suggestionItems);

    void onClearSuggestions();

    void initSuggestionsAdapter(ArrayList<SuggestionItem> suggestionItems);

    /**
     * Resolves a suggestion from its uri string; the result depends on the implementation.
     */
    SuggestionItem getSuggestionItem(String uri);

    void showRetrySnackBar(JSONObject jsonObject);

    void setThreadChangedResult();

    /**
     * Lets the view hold the Rx subscriptions it is given, so their lifetime can follow its own.
     */
    void addSubscription(Subscription subscription);

    void everyoneMentioned(ArrayList<UserItem> everyoneMentioned);

    void hidePreviewDialog();
}
