/*
 * Declares the operations a comments screen's presenter offers: loading and refreshing a thread,
 * sending, updating, deleting and retrying comments, uploading photos, and looking up mentions and
 * place suggestions.
 */
package com.evtetia.groupup.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.googlecode.flickrjandroid.photos.Photo;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.presenters.base.BasePresenter;
import com.evtetia.groupup.ui.widgets.CommentEditText;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public interface CommentsPresenter extends BasePresenter {
    void loadComments();
    void refreshThread();
    void fetchGroupUp();
    void retrySendComment();
    void retrySendComment(@NonNull JSONObject jsonObject);
    void getEveryoneMention(FragmentActivity activity);
    /**
     * The mentions map is a LinkedHashMap, so its keys keep insertion order; each key maps to a
     * CommentEditText Pair of two Integers, and the map itself may be null.
     */
    void sendComment(final String comment, @Nullable final LinkedHashMap<String, CommentEditText.Pair<Integer, Integer>> mentionsDataMap);
    /**
     * Full form of sending; the nullable image id, size and url are all optional, so the short
     * form can leave them out.
     */
    void sendComment(final String comment, @Nullable final JSONObject jsonObject,
                     @Nullable final Long imageId,
                     @Nullable final Integer height,
                     @Nullable final Integer width,
                     @Nullable final String imageUrl,
                     @Nullable final LinkedHashMap<String, CommentEditText.Pair<Integer, Integer>> mentionsDataMap);
    /**
     * Each of the three image sources, a uri string, a Flickr photo or an image url, is nullable.
     */
    void uploadPhoto(@Nullable final String uri, @Nullable final Photo flickrPhoto, @Nullable final String imageUrl);
    void getMentions(FragmentActivity activity, String name);
    void getPlaceSuggestions(FragmentActivity activity, String address);
    void updateComment(final long commentId, final String commentMessage, @Nullable final String mentions);
    void checkForEmptyState();
    void deleteComment(final int position, final Comment comment);
    void rebroadcastStatus(String userId);
    void onRetrySendCommentClicked(JSONObject commentJSONObject);
}
