/*
 * Presenter for a single status detail screen: it loads the status from local storage, builds a
 * short comment preview and sends likes to the server. On each resume, fetchStatus builds the
 * status on an I/O thread by trying the discover, inbox and history tables in that order, keeps it
 * in the shared status field, and returns control to the main thread. There fetchComments marks
 * the comment thread opened. If the thread was already opened, the preview is rebuilt from local
 * comments and the status is shown at once; otherwise refreshThread downloads the thread and its
 * callbacks show the status or an error toast. Liking goes through likeGroupUp, which on a
 * successful response records the like locally before telling the view.
 */
package com.evtetia.groupup.presenters;

import android.content.Context;
import android.database.Cursor;

import com.evtetia.groupup.beans.BroadcastAlertItem;
import com.evtetia.groupup.beans.ImageActivityItem;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.CommentsContract;
import com.evtetia.groupup.db.contracts.DiscoverContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.db.contracts.PollRecipientsContract;
import com.evtetia.groupup.db.contracts.ThreadsContract;
import com.evtetia.groupup.models.StatusPollRecipient;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.tasks.CommentsTask;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.ui.views.DiscoverDetailView;
import com.evtetia.groupup.ui.widgets.QuickCommentView;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ImageLoaderUtil;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Holds the screen's status id and the last loaded status, which are shared between the background
 * load and the main-thread callbacks. Every lifecycle hook other than onResume and onDestroy is
 * empty.
 */
public class DiscoverDetailPresenterImpl implements DiscoverDetailPresenter {

  /**
   * Set to null by onDestroy. The fetchStatus result handler returns early when it is null.
   */
  DiscoverDetailView view;
  /**
   * Id of the status on screen, used by the loaders, the like request and the comment thread
   * calls.
   */
  long statusId = 0;
  /**
   * Last status built by fetchStatus, written on the I/O thread and read on the main thread by
   * fetchComments and refreshThread. It stays null when none of the three tables has a row for the
   * id, and that case ends in the error toast.
   */
  BroadcastAlertItem status = null;

  public DiscoverDetailPresenterImpl(DiscoverDetailView view, long statusId) {
    this.view = view;
    this.statusId = statusId;
  }

  @Override
  public void onCreate() {}

  @Override
  public void onActivityCreated() {}

  @Override
  public void onActivityResult(int requestCode, int resultCode) {}

  @Override
  public void onResume() {
    // Runs a full reload on every resume, so returning to the screen picks up likes or comments
    // stored since the last load. After the first load the thread is already marked opened, so
    // later resumes show the status without a download.
    fetchStatus(statusId);
  }

  @Override
  public void onStart() {}

  @Override
  public void onStop() {}

  @Override
  public void onPause() {}

  @Override
  public void onDestroy() {
    view = null;
  }

  @Override
  public void onOptionItemSelected(int itemId) {}

  @Override
  public void onDestroyView() {

  }

  /**
   * Builds the status off the main thread, then decides on the main thread whether to show it now
   * or leave that to refreshThread. The loaded item is both stored in the field and emitted, and
   * onNext reads the field.
   */
  private void fetchStatus(long statusId) {
    Observable<BroadcastAlertItem> fetchStatus = Observable.create(new Observable.OnSubscribe<BroadcastAlertItem>() {
      @Override
      public void call(Subscriber<? super BroadcastAlertItem> subscriber) {
        // Sources are tried in a fixed order and the first hit wins, so a status found in discover
        // is never read from inbox or history. Each loader returns null when its table has no row
        // for the id.
        status = loadStatusFromDiscover(statusId);
        if(status == null) {
          status = loadStatusFromInbox(statusId);
        }
        if(status == null) {
          status = loadStatusFromHistory(statusId);
        }
        // A null item is still emitted, so the main-thread side can report the miss with the error
        // toast.
        subscriber.onNext(status);
        subscriber.onCompleted();
      }
    });
    // The database loads run on the io scheduler, and onNext runs on the Android main thread,
    // where the view may be touched.
    fetchStatus.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<BroadcastAlertItem>() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {
        // An exception thrown by any loader ends up here and is only logged at debug level. The
        // view then gets neither the status nor the error toast.
        Timber.d(e, e.getMessage());
      }

      @Override
      public void onNext(BroadcastAlertItem broadcastAlertItem) {
        // The screen may have been destroyed while the load ran on the I/O thread.
        if (view == null) {
          return;
        }
        // fetchComments returns false on the first open of this thread. In that case
        // refreshThread's callbacks show the status or the toast once the download ends, and
        // showing it here as well would display it twice.
        if (fetchComments()) {
          if (status != null) {
            view.onStatusLoaded(status);
          } else {
            view.showErrorToast();
          }
        }
      }
    });
  }

  /**
   * Builds the item from the discover row plus its likes, comment count, carousel images and
   * invitees. Unlike the inbox and history loaders it sets no comment preview and gives the
   * activity slide no place photo. The preview is filled later by fetchComments, or by
   * refreshThread after a successful download.
   */
  private BroadcastAlertItem loadStatusFromDiscover(long statusId) {
    BroadcastAlertItem status = null;
    Cursor cursor = DiscoverContract.getBroadcastById(statusId);

    // With no row for the id, status stays null and fetchStatus falls through to the inbox table.
    if (cursor.moveToFirst()) {
      //Status
      String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
      String message = cursor.getString(cursor.getColumnIndex("message"));
      int rsvpStatus = cursor.getInt(cursor.getColumnIndex("status"));

      //User
      String senderFirstName = cursor.getString(cursor.getColumnIndex("name"));
      String senderLastName = cursor.getString(cursor.getColumnIndex("last_name"));
      long senderImageTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

      //Place
      String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
      String placeName = cursor.getString(cursor.getColumnIndex("place_name"));
      // A missing place name becomes an empty string before it is passed to BroadcastAlertItem.
      if (placeName == null) {
        placeName = "";
      }
      long timestamp = cursor.getLong(cursor.getColumnIndex("start_time"));
      double slat = cursor.getDouble(cursor.getColumnIndex("place_lat"));
      double slong = cursor.getDouble(cursor.getColumnIndex("place_lng"));
      String placePhotoRefId = cursor.getString(cursor.getColumnIndex("place_photo_ref_id"));
      long updated = cursor.getInt(cursor.getColumnIndex("time_updated"));
      int broadcastSource = cursor.getInt(cursor.getColumnIndex("broadcast_source"));
      int read = cursor.getInt(cursor.getColumnIndex("read"));
      int heartValue = cursor.getInt(cursor.getColumnIndex("heart_value"));
      long created = cursor.getLong(cursor.getColumnIndex("time_created"));
      String mediaUrls = cursor.getString(cursor.getColumnIndex("media_urls"));

      // fetch likes
      Cursor likesCursor = PollRecipientsContract.fetchLikes(statusId);
      // Only liker rows that have a first name are kept, each stored as first and last name joined
      // by a space. The like count is the size of this list, not the cursor's row count: three
      // rows, one without a name, give likeCount 2.
      ArrayList<String> likersArray = new ArrayList<>();
      for (likesCursor.moveToFirst(); !likesCursor.isAfterLast(); likesCursor.moveToNext()) {
        String firstName = likesCursor.getString(likesCursor.getColumnIndex("name"));
        if (firstName != null) {
          String lastName = likesCursor.getString(likesCursor.getColumnIndex("last_name"));
          likersArray.add(firstName + " " + lastName);
        }
      }
      likesCursor.close();
      int likeCount = likersArray.size();

      //fetch status comments
      Cursor fullComentsCursor = CommentsContract.getComments(statusId);
      // Only the row count of the full comment query is used, and it becomes the comment total.
      int commentsCount = fullComentsCursor.getCount();
      fullComentsCursor.close();

      //Create objs
      User user = new User(senderId, senderFirstName, senderLastName, senderImageTimestamp);
      status = new BroadcastAlertItem(statusId, user, message, imageUrl, placeName, timestamp, 0, updated, slat, slong, broadcastSource, read, heartValue);
      status.setRsvpStatus(rsvpStatus);
      status.setLikersArray(likersArray);
      status.setLikeCount(likeCount);
      status.setTimeCreated(created);
      status.setCommentCount(commentsCount);

      // The carousel always starts with the activity slide holding the message. The cover image
      // follows if it is non-empty, then the media images in stored order.
      ImageActivityItem activityItem = new ImageActivityItem(null, message);
      status.addCarouselItem(activityItem);

      if (imageUrl != null && !imageUrl.isEmpty()) {
        ImageCarouselItem coverItem = new ImageCarouselItem(imageUrl);
        status.addCarouselItem(coverItem);
      }

      //Parse media urls to ImageCarouselItems
      String[] urls = mediaUrls.split(",");
      // media_urls is a comma-separated list. String.split drops trailing empty pieces and the
      // loop skips inner ones, so "a,,b," adds two images and an empty string adds none.
      for (String url : urls) {
        if (!url.isEmpty()) {
          ImageCarouselItem imageItem = new ImageCarouselItem(url);
          status.addCarouselItem(imageItem);
        }
      }

      // Fetch invite recipients
      Cursor invitesCursor = InviteRecipientContract.getResponseByBroadcastId(statusId);
      // The invite count is the cursor's row count, so every recipient row is counted. Each row
      // also becomes an invitee User built from its user_id, name, last_name and time_updated.
      int inviteCount = invitesCursor.getCount();
      for (invitesCursor.moveToFirst(); !invitesCursor.isAfterLast(); invitesCursor.moveToNext()) {
        String userId = invitesCursor.getString(invitesCursor.getColumnIndex("user_id"));
        String firstName = invitesCursor.getString(invitesCursor.getColumnIndex("name"));
        String lastName = invitesCursor.getString(invitesCursor.getColumnIndex("last_name"));
        long inviteePhotoTs = invitesCursor.getLong(invitesCursor.getColumnIndex("time_updated"));
        User invitee = new User(userId, firstName, lastName, inviteePhotoTs);
        status.addInvitee(invitee);
      }
      invitesCursor.close();
      status.setInviteCount(inviteCount);
    }
    // The main cursor is closed on both the found and not-found paths; the nested cursors are
    // closed inside the branch.
    cursor.close();
    return status;
  }

  /**
   * Same build as the discover loader, but from the inbox table. It also sets a comment preview
   * from getComments(statusId, 2), and puts a place photo url on the activity slide when a photo
   * reference is present.
   */
  private BroadcastAlertItem loadStatusFromInbox(long statusId) {
    BroadcastAlertItem status = null;
    Cursor cursor = BroadcastContract.getBroadcastById(statusId);

    if (cursor.moveToFirst()) {
      //Status
      String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
      String message = cursor.getString(cursor.getColumnIndex("message"));
      int rsvpStatus = cursor.getInt(cursor.getColumnIndex("status"));

      //User
      String senderFirstName = cursor.getString(cursor.getColumnIndex("name"));
      String senderLastName = cursor.getString(cursor.getColumnIndex("last_name"));
      long senderImageTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

      //Place
      String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
      String placeName = cursor.getString(cursor.getColumnIndex("place_name"));
      if (placeName == null) {
        placeName = "";
      }
      long timestamp = cursor.getLong(cursor.getColumnIndex("start_time"));
      double slat = cursor.getDouble(cursor.getColumnIndex("place_lat"));
      double slong = cursor.getDouble(cursor.getColumnIndex("place_lng"));
      String placePhotoRefId = cursor.getString(cursor.getColumnIndex("place_photo_ref_id"));
      long updated = cursor.getInt(cursor.getColumnIndex("time_updated"));
      int broadcastSource = cursor.getInt(cursor.getColumnIndex("broadcast_source"));
      int read = cursor.getInt(cursor.getColumnIndex("read"));
      int heartValue = cursor.getInt(cursor.getColumnIndex("heart_value"));
      long created = cursor.getLong(cursor.getColumnIndex("time_created"));
      String mediaUrls = cursor.getString(cursor.getColumnIndex("media_urls"));

      // fetch likes
      Cursor likesCursor = PollRecipientsContract.fetchLikes(statusId);
      ArrayList<String> likersArray = new ArrayList<>();
      for (likesCursor.moveToFirst(); !likesCursor.isAfterLast(); likesCursor.moveToNext()) {
        String firstName = likesCursor.getString(likesCursor.getColumnIndex("name"));
        if (firstName != null) {
          String lastName = likesCursor.getString(likesCursor.getColumnIndex("last_name"));
          likersArray.add(firstName + " " + lastName);
        }
      }
      likesCursor.close();
      int likeCount = likersArray.size();

      //fetch latest comments
      ArrayList<String> commentArray = new ArrayList<>(2);
      Cursor commentsCursor = CommentsContract.getComments(statusId, 2);
      // The preview cursor is walked from its last row back to its first, so the list holds the
      // rows in reverse cursor order. Rows with no sender first name are skipped. A type of "text"
      // is formatted with its text; any other type is formatted as an image comment.
      for (commentsCursor.moveToLast(); !commentsCursor.isBeforeFirst(); commentsCursor.moveToPrevious()) {
        String comment = commentsCursor.getString(commentsCursor.getColumnIndex(CommentsContract.KEY_COMMENT));
        String type = commentsCursor.getString(commentsCursor.getColumnIndex("type"));
        String senderFirst =
            commentsCursor.getString(commentsCursor.getColumnIndex("first_name"));
        String senderLast =
            commentsCursor.getString(commentsCursor.getColumnIndex("last_name"));

        if (senderFirst != null) {
          if (type.equals("text")) {
            commentArray.add(QuickCommentView.formatComment(comment, senderFirst, senderLast));
          } else {
            commentArray.add(QuickCommentView.formatImageComment(senderFirst, senderLast));
          }
        }
      }
      commentsCursor.close();

      //fetch status comments
      Cursor fullComentsCursor = CommentsContract.getComments(statusId);
      int commentsCount = fullComentsCursor.getCount();
      fullComentsCursor.close();

      //Create objs
      User user = new User(senderId, senderFirstName, senderLastName, senderImageTimestamp);
      status =
          new BroadcastAlertItem(statusId, user, message, imageUrl, placeName, timestamp, 0, updated, slat, slong, broadcastSource, read,
              heartValue);
      status.setRsvpStatus(rsvpStatus);
      status.setLikersArray(likersArray);
      status.setLikeCount(likeCount);
      status.setTimeCreated(created);
      status.setCommentCount(commentsCount);
      status.setCommentArray(commentArray);

      // A place photo reference becomes a url through ImageLoaderUtil. Without one, the activity
      // slide gets a null image.
      String placeUrl = (placePhotoRefId != null) ? ImageLoaderUtil.getPlacePhoto(placePhotoRefId) : null;
      ImageActivityItem activityItem = new ImageActivityItem(placeUrl, message);
      status.addCarouselItem(activityItem);

      if (imageUrl != null && !imageUrl.isEmpty()) {
        ImageCarouselItem coverItem = new ImageCarouselItem(imageUrl);
        status.addCarouselItem(coverItem);
      }

      //Parse media urls to ImageCarouselItems
      String[] urls = mediaUrls.split(",");
      for (String url : urls) {
        if (!url.isEmpty()) {
          ImageCarouselItem imageItem = new ImageCarouselItem(url);
          status.addCarouselItem(imageItem);
        }
      }

      // Fetch invite recipients
      Cursor invitesCursor = InviteRecipientContract.getResponseByBroadcastId(statusId);
      int inviteCount = invitesCursor.getCount();
      for (invitesCursor.moveToFirst(); !invitesCursor.isAfterLast(); invitesCursor.moveToNext()) {
        String userId = invitesCursor.getString(invitesCursor.getColumnIndex("user_id"));
        String firstName = invitesCursor.getString(invitesCursor.getColumnIndex("name"));
        String lastName = invitesCursor.getString(invitesCursor.getColumnIndex("last_name"));
        long inviteePhotoTs = invitesCursor.getLong(invitesCursor.getColumnIndex("time_updated"));
        User invitee = new User(userId, firstName, lastName, inviteePhotoTs);
        status.addInvitee(invitee);
      }
      invitesCursor.close();
      status.setInviteCount(inviteCount);
    }
    cursor.close();
    return status;
  }

  /**
   * Reads fewer columns than the other loaders, so rsvp status is left unset and several fields
   * get fixed values. Likes, comments, the carousel and invitees are built as in the inbox loader.
   */
  private BroadcastAlertItem loadStatusFromHistory(long statusId){
    BroadcastAlertItem status = null;
    Cursor cursor = HistoryContract.getBroadcastById(statusId);

    if (cursor.moveToFirst()) {
      //Status
      String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
      String message = cursor.getString(cursor.getColumnIndex("message"));

      //User
      String senderFirstName = cursor.getString(cursor.getColumnIndex("name"));
      String senderLastName = cursor.getString(cursor.getColumnIndex("last_name"));
      long senderImageTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));

      //Place
      String imageUrl = cursor.getString(cursor.getColumnIndex("image_url"));
      String placeName = cursor.getString(cursor.getColumnIndex("place_name"));
      if (placeName == null) {
        placeName = "";
      }
      String placePhotoRefId = cursor.getString(cursor.getColumnIndex("place_photo_ref_id"));
      long timestamp = cursor.getLong(cursor.getColumnIndex("start_time"));
      double slat = cursor.getDouble(cursor.getColumnIndex("place_lat"));
      double slong = cursor.getDouble(cursor.getColumnIndex("place_lng"));

      int heartValue = cursor.getInt(cursor.getColumnIndex("heart_value"));
      String mediaUrls = cursor.getString(cursor.getColumnIndex("media_urls"));

      // fetch likes
      Cursor likesCursor = PollRecipientsContract.fetchLikes(statusId);
      ArrayList<String> likersArray = new ArrayList<>();
      for (likesCursor.moveToFirst(); !likesCursor.isAfterLast(); likesCursor.moveToNext()) {
        String firstName = likesCursor.getString(likesCursor.getColumnIndex("name"));
        if (firstName != null) {
          String lastName = likesCursor.getString(likesCursor.getColumnIndex("last_name"));
          likersArray.add(firstName + " " + lastName);
        }
      }
      likesCursor.close();
      int likeCount = likersArray.size();

      //fetch latest comments
      ArrayList<String> commentArray = new ArrayList<>(2);
      Cursor commentsCursor = CommentsContract.getComments(statusId, 2);
      for (commentsCursor.moveToLast(); !commentsCursor.isBeforeFirst(); commentsCursor.moveToPrevious()) {
        String comment = commentsCursor.getString(commentsCursor.getColumnIndex(CommentsContract.KEY_COMMENT));
        String type = commentsCursor.getString(commentsCursor.getColumnIndex("type"));
        String senderFirst =
            commentsCursor.getString(commentsCursor.getColumnIndex("first_name"));
        String senderLast =
            commentsCursor.getString(commentsCursor.getColumnIndex("last_name"));

        if (senderFirst != null) {
          if (type.equals("text")) {
            commentArray.add(QuickCommentView.formatComment(comment, senderFirst, senderLast));
          } else {
            commentArray.add(QuickCommentView.formatImageComment(senderFirst, senderLast));
          }
        }
      }
      commentsCursor.close();

      //fetch status comments
      Cursor fullComentsCursor = CommentsContract.getComments(statusId);
      int commentsCount = fullComentsCursor.getCount();
      fullComentsCursor.close();

      //Create objs
      User user = new User(senderId, senderFirstName, senderLastName, senderImageTimestamp);
      // Update time 0, source SourceUnknown and read flag 1 stand in for the columns this loader
      // does not read.
      status =
          new BroadcastAlertItem(statusId, user, message, imageUrl, placeName, timestamp, 0, 0,
              slat, slong, USER_SOURCE.SourceUnknown.getValue(), 1, heartValue);
      status.setLikersArray(likersArray);
      status.setLikeCount(likeCount);
      // Creation time is set to 0 here, where the other loaders read time_created.
      status.setTimeCreated(0);
      status.setCommentCount(commentsCount);
      status.setCommentArray(commentArray);

      String placeUrl = (placePhotoRefId != null) ? ImageLoaderUtil.getPlacePhoto(placePhotoRefId) : null;
      ImageActivityItem activityItem = new ImageActivityItem(placeUrl, message);
      status.addCarouselItem(activityItem);

      if (imageUrl != null && !imageUrl.isEmpty()) {
        ImageCarouselItem coverItem = new ImageCarouselItem(imageUrl);
        status.addCarouselItem(coverItem);
      }

      //Parse media urls to ImageCarouselItems
      String[] urls = mediaUrls.split(",");
      for (String url : urls) {
        if (!url.isEmpty()) {
          ImageCarouselItem imageItem = new ImageCarouselItem(url);
          status.addCarouselItem(imageItem);
        }
      }

      // Fetch invite recipients
      Cursor invitesCursor = InviteRecipientContract.getResponseByBroadcastId(statusId);
      int inviteCount = invitesCursor.getCount();
      for (invitesCursor.moveToFirst(); !invitesCursor.isAfterLast(); invitesCursor.moveToNext()) {
        String userId = invitesCursor.getString(invitesCursor.getColumnIndex("user_id"));
        String firstName = invitesCursor.getString(invitesCursor.getColumnIndex("name"));
        String lastName = invitesCursor.getString(invitesCursor.getColumnIndex("last_name"));
        long inviteePhotoTs = invitesCursor.getLong(invitesCursor.getColumnIndex("time_updated"));
        User invitee = new User(userId, firstName, lastName, inviteePhotoTs);
        status.addInvitee(invitee);
      }
      invitesCursor.close();
      status.setInviteCount(inviteCount);
    }
    cursor.close();
    return status;
  }

  @Override
  public void onLikePressed() {
    likeGroupUp(statusId);
  }

  /**
   * Sends the like to the server, and on a successful response records it in the local tables and
   * tells the view. The request goes out only when the view's context is an RxActivity; otherwise
   * the call does nothing.
   */
  public void likeGroupUp(final long statusId) {
    // The body carries the current user's id, username and device id from UserUtil. The auth token
    // is passed separately as an argument of likeStatus.
    JSONObject request = new JSONObject();
    try {
      request.put("id", UserUtil.getInstance().mId);
      request.put("username", UserUtil.getInstance().mUsername);
      request.put("deviceid", UserUtil.getInstance().deviceId);
    } catch (JSONException e) {
    }
    final TypedJsonString typedJsonString = new TypedJsonString(request.toString());

    // The context is needed both to build the Api and to reach the activity that holds the
    // subscription.
    Context context = view.getContext();
    if(context instanceof RxActivity) {
      RxActivity activity = (RxActivity) context;
      Api api = ApiUtil.getApi(context);
      // Only observeOn is set here, so results are delivered on the main thread, where onNext
      // calls the view.
      Subscription subscription = api.likeStatus(statusId, typedJsonString, UserUtil.getInstance().mToken)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber<Response>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
              // Error on like
            }

            @Override
            public void onNext(Response response) {
              // Like status added
              UserUtil userUtil = UserUtil.getInstance();
              // The like is marked in all three status tables, so whichever table fetchStatus
              // reads first on the next load shows it.
              DiscoverContract.markLike(statusId, userUtil.mId);
              BroadcastContract.markLike(statusId, userUtil.mId);
              HistoryContract.markLike(statusId, userUtil.mId);
              
              // Records the current user as a liker so fetchLikes returns them on the next load.
              // Uses the status id passed to this request.
              PollRecipientsContract.addStatusPollRecipient(userUtil.mId, new StatusPollRecipient(statusId,
                 Integer.valueOf(1), new User(userUtil.mId, userUtil.firstName, userUtil.lastName,
                 userUtil.imageTimestamp), Integer.valueOf(0)));

              view.onLikeSuccess();
            }
          });
      // The subscription is handed to the activity through addSubscription rather than kept by the
      // presenter.
      activity.addSubscription(subscription);
    }
  }

  /**
   * Decides whether comments must be downloaded. On the first open it starts refreshThread and
   * returns false. On later opens it rebuilds the preview from local comments and returns true. It
   * runs on the main thread, called from fetchStatus's onNext.
   */
  public boolean fetchComments() {
    // The opened flag must be read before markOpened writes it. Reversing these lines would make
    // every open look like a repeat, and the thread would never be downloaded.
    boolean isOpened = ThreadsContract.isOpened(statusId);
    ThreadsContract.markOpened(statusId);
    if (!isOpened) {
      refreshThread();
    } else {
      // The preview rebuilt here replaces any preview the inbox or history loader set, using the
      // same reverse walk and filtering.
      ArrayList<String> commentArray = new ArrayList<>(2);
      Cursor commentsCursor = CommentsContract.getComments(statusId, 2);
      for(commentsCursor.moveToLast(); !commentsCursor.isBeforeFirst(); commentsCursor.moveToPrevious()) {
        String comment = commentsCursor.getString(commentsCursor.getColumnIndex(CommentsContract.KEY_COMMENT));
        String type = commentsCursor.getString(commentsCursor.getColumnIndex("type"));
        String senderFirst = commentsCursor.getString(commentsCursor.getColumnIndex("first_name"));
        String senderLast = commentsCursor.getString(commentsCursor.getColumnIndex("last_name"));
        if(senderFirst != null) {
          if(type.equals("text")) {
            commentArray.add(QuickCommentView.formatComment(comment, senderFirst, senderLast));
          }
          else {
            commentArray.add(QuickCommentView.formatImageComment(senderFirst, senderLast));
          }
        }
      }
      commentsCursor.close();
      // status is null here when no table had the id; onNext then shows the error toast.
      if (status != null) {
        status.setCommentArray(commentArray);
      }
    }
    // Returns the flag as it was before this call, so a first open returns false even though the
    // thread is now marked opened.
    return isOpened;
  }

  /**
   * Downloads the comment thread and, on success, rebuilds the two-comment preview and shows the
   * status. On a download error the status is shown with the comments already stored locally.
   */
  public void refreshThread() {
    // The task is built with the view's context, so view must still be set when a first open
    // reaches this point. For a first open, only these callbacks put the status or the error toast
    // on screen.
    new CommentsTask(view.getContext(), statusId, new CommentsTask.CommentsTaskCallback() {
      @Override
      public void onError() {
        // On a failed download the status is shown with whatever preview its loader set: inbox and
        // history statuses carry their locally stored comments, and a discover status has none.
        if (status != null) {
          view.onStatusLoaded(status);
        } else {
          view.showErrorToast();
        }
      }

      @Override
      public void onSuccess() {
        //Display 2 most recent comments
        ArrayList<String> commentArray = new ArrayList<>(2);

        // The preview is queried again after the task finishes and replaces the one set by the
        // loader. It uses the same reverse walk and filtering as fetchComments.
        Cursor commentsCursor = CommentsContract.getComments(statusId, 2);

        for(commentsCursor.moveToLast(); !commentsCursor.isBeforeFirst(); commentsCursor.moveToPrevious()) {
          String comment = commentsCursor.getString(commentsCursor.getColumnIndex(CommentsContract.KEY_COMMENT));
          String type = commentsCursor.getString(commentsCursor.getColumnIndex("type"));
          String senderFirst = commentsCursor.getString(commentsCursor.getColumnIndex("first_name"));
          String senderLast = commentsCursor.getString(commentsCursor.getColumnIndex("last_name"));

          if(senderFirst != null) {
            if(type.equals("text")) {
              commentArray.add(QuickCommentView.formatComment(comment, senderFirst, senderLast));
            } else {
              commentArray.add(QuickCommentView.formatImageComment(senderFirst, senderLast));
            }
          }
        }
        commentsCursor.close();

        if (status != null) {
          status.setCommentArray(commentArray);
          // On a first open the status is shown here or in onError, because the onNext
          // handler in fetchStatus skips display when fetchComments returns false.
          view.onStatusLoaded(status);
        } else {
          view.showErrorToast();
        }
      }
    }).execute();
  }
}
