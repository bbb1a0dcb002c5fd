/*
 * Declares the server's HTTP endpoints for Retrofit, which builds the implementation from the
 * annotations. Each path is relative to the configured endpoint, {name} segments are filled from
 * @Path arguments, @QueryMap entries become query parameters, and @Header puts the session token
 * in the FC_Token header. Methods returning Observable send their request when subscribed and
 * report failures through onError. Methods returning Response run synchronously, block the calling
 * thread and throw RetrofitError on failure, so they belong off the main thread. TypedInput bodies
 * are sent as given, while typed results are parsed by the configured converter.
 */
package com.evtetia.groupup.utils;

import com.evtetia.groupup.annotations.DELETE_BODY;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.models.Comment;
import com.evtetia.groupup.models.Notifee;
import com.evtetia.groupup.models.Notification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedInput;

import rx.Observable;

public interface Api {

    /**
     * Synchronous; the caller serialises the body into the TypedInput itself.
     */
    @POST("/Backender/resources/insights/notnearby")
    Response notNearbyUsers(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * Nothing is sent until the Observable is subscribed, and each subscription sends a new
     * request.
     */
    @POST("/Backender/resources/location")
    Observable<Response> updateLocation(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/ping")
    Observable<Response> pingServer(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * userId is URL-encoded into the path segment; this call blocks.
     */
    @PUT("/Backender/resources/token/{user_id}/tokens")
    Response putToken(@Path("user_id") String userId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * The phone number is URL-encoded into the path, with the contact payload in the body; this
     * call is synchronous.
     */
    @POST("/Backender/resources/search/match/{normalized_phone}")
    Response checkContacts(@Path("normalized_phone") String phone, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * Same path as sendFunnelResport, and like it sends no token header.
     */
    @POST("/Backender/resources/funnel")
    Observable<Response> logInstall(@Body TypedInput typedInput);

    /**
     * Takes no arguments and sends no token header.
     */
    @GET("/Backender/resources/info/latestversion")
    Observable<Response> getLastestVersion();

    @POST("/Backender/resources/availability/simple/bulk")
    Response bulkAvailability(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * Each map entry becomes one query parameter; an empty map adds none.
     */
    @GET("/Backender/resources/people/closeby")
    Observable<Response> nearbyUsers(@QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/newuser/inbox")
    Observable<Response> getNewUsersInbox(@QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/insights/recentlynotified")
    Observable<Response> getPreviouslyNotified(@QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token  );

    @POST("/Backender/resources/status/bulk")
    Observable<Response> fetchStatusBulk(@Body TypedInput body, @Header("FC_Token") String FC_Token);

    /**
     * Sends a body with a DELETE request, which Retrofit's own DELETE annotation does not allow;
     * DELETE_BODY is used for that reason.
     */
    @DELETE_BODY("/Backender/resources/broadcastsettings/user")
    Observable<Response> removeBlockedUser(@Body TypedInput typedInput, @Header("FC_Token")String FC_Token);

    @POST("/Backender/resources/notifylist")
    Observable<Response> addNotifyList(@Body TypedInput typedInput, @Header("FC_Token")String FC_Token);

    @DELETE_BODY("/Backender/resources/notifylist")
    Observable<Response> removeNotifyList(@Body TypedInput typedInput, @Header("FC_Token")String FC_Token);

    /**
     * The converter parses the reply straight into a map of Notifee keyed by string, so the caller
     * gets no raw Response.
     */
    @GET("/Backender/resources/notifylist")
    Observable<HashMap<String, Notifee>> fetchNotifyList(@QueryMap Map<String, String> queryMap, @Header("FC_Token")String FC_Token);

    /**
     * Returns the raw Response; the caller parses the body.
     */
    @GET("/Backender/resources/info/sms")
    Observable<Response> getSMSCopyText(@QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/profile/bulk")
    Observable<Response> getProfileBulk(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/info/phrases/withcustom")
    Observable<Response> getPhrasesWithCustom(@QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    /**
     * TypedFile sends the file's bytes as the whole request body with the file's MIME type, not as
     * a multipart form.
     */
    @POST("/Backender/resources/user/coverimage")
    Observable<Response> uploadCover(@Body TypedFile picture, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    /**
     * Entries of both query maps are appended to the query string.
     */
    @DELETE("/Backender/resources/token/{user_id}/areg")
    Observable<Response> deleteRegId(@Path("user_id") String userId, @QueryMap Map<String,String> queryMapRegId, @QueryMap Map<String,String> queryMap, @Header("FC_Token") String FC_Token);

    /**
     * Creates an account; like the login and password calls, it sends no FC_Token header.
     */
    @POST("/Backender/resources/user")
    Observable<Response> createUser(@Body TypedInput typedInput);

    @GET("/Backender/resources/info/onboard")
    Observable<Response> getOnboardingInviteSettings();

    @GET("/Backender/resources/profile/gu/{user_id}")
    Observable<Response> getUserProfile(@Path("user_id") String userId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/status")
    Observable<Response> sendStatus(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/status/inbox")
    Observable<Response> fetchStatusInbox(@QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    /**
     * queryMap and queryMapBreaker are both appended to one query string, so a key present in both
     * is sent twice.
     */
    @GET("/Backender/resources/status/discover")
    Observable<Response> fetchStatusDiscover(@QueryMap Map<String, String> queryMap, @QueryMap Map<String, String> queryMapBreaker, @Header("FC_Token") String FC_Token);

    /**
     * statusId is a long, written as its decimal string in the path; the picture goes as a
     * TypedInput, unlike uploadGroupUpPhoto's TypedFile.
     */
    @PUT("/Backender/resources/status/{status_id}/picture/add")
    Observable<Response> addGroupUpPhoto(@Body TypedInput picture, @Path("status_id") long statusId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/status/{status_id}/picture")
    Observable<Response> uploadGroupUpPhoto(@Body TypedFile picture, @Path("status_id") long statusId, @QueryMap Map<String, String> queryMap, @QueryMap Map<String, String> queryMapBreaker, @Header("FC_Token") String FC_Token);

    /**
     * GET form of the availability path; updateAvailability POSTs to the same path.
     */
    @GET("/Backender/resources/availability/simple")
    Observable<Response> simpleAvailability(@QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    /**
     * When since is null, Retrofit leaves the parameter out, so no since value is sent.
     */
    @GET("/Backender/resources/notifinbox")
    Observable<List<Notification>> fetchNotifications(@QueryMap Map<String, String> queryMap, @Query("since") Long since, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/status/{status_id}")
    Observable<Response> fetchStatus(@Path("status_id") long groupUpId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    /**
     * Integer values in queryMapInt are sent in their string form.
     */
    @GET("/Backender/resources/broadcast/broadcasts/{user_id}")
    Observable<Response> getUserHistoryBroadcast(@Path("user_id") String userId, @QueryMap Map<String, Integer> queryMapInt, @QueryMap Map<String, String> queryMapLong, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/broadcast/broadcasts")
    Observable<Response> getHistoryBroadcast(@QueryMap Map<String, Integer> queryMapInt, @QueryMap Map<String, String> queryMapLong, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/info/perms/json")
    Observable<Response> getFBPermissions();

    @POST("/Backender/resources/sms/request")
    Observable<Response> requestSMS(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/sms/verify")
    Observable<Response> verifySMS(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * loginUser and loginUserResponse hit the same endpoint; the second is the blocking form.
     */
    @POST("/Backender/resources/login")
    Observable<Response> loginUser(@Body TypedInput typedInput);

    @POST("/Backender/resources/login")
    Response loginUserResponse(@Body TypedInput typedInput);

    @POST("/Backender/resources/login/fb")
    Observable<Response> loginWithFB(@Body TypedInput typedInput);

    /**
     * Password reset request and change are sent without a token header.
     */
    @POST("/Backender/resources/password/reset")
    Observable<Response> requestPasswordReset(@Body TypedInput typedInput);

    @POST("/Backender/resources/password/change")
    Observable<Response> changePasswordReset(@Body TypedInput typedInput);

    /**
     * The reply is parsed into a list of UserItem.
     */
    @POST("/Backender/resources/search/search")
    Observable<List<UserItem>> searchUsers(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * The comment id goes in the path and a body goes with the DELETE, again through DELETE_BODY.
     */
    @DELETE_BODY("/Backender/resources/comment/comment/{comment_id}")
    Observable<Response> deleteComment(@Path("comment_id") long commentId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @PUT("/Backender/resources/comment/comment/{comment_id}")
    Observable<Response> editComment(@Path("comment_id") long commentId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/availability/simple")
    Observable<Response> updateAvailability(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * The reply is parsed into a list of Comment for the given status.
     */
    @GET("/Backender/resources/comment/thread/{status_id}")
    Observable<List<Comment>> getCommentThread(@Path("status_id") long groupupId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @PUT("/Backender/resources/user/{user_id}")
    Observable<Response> updateUser(@Path("user_id") String userId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * Query map entries are sent as parameters, since this DELETE carries no body.
     */
    @DELETE("/Backender/resources/status/{status_id}")
    Observable<Response> deleteStatus(@Path("status_id") long groupupId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/comment")
    Observable<Response> postComment(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @PUT("/Backender/resources/status")
    Observable<Response> updateStatus(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * Synchronous; statusId fills the path.
     */
    @POST("/Backender/resources/status/poll/lastread/{status_id}")
    Response markLastPollsRead(@Path("status_id") long statusId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * likeStatus and unlikeStatus share the method and path, so only the body differs between
     * them.
     */
    @PUT("/Backender/resources/status/like/{status_id}")
    Observable<Response> likeStatus(@Path("status_id") long groupupId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @PUT("/Backender/resources/status/like/{status_id}")
    Observable<Response> unlikeStatus(@Path("status_id") long groupupId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @PUT("/Backender/resources/newuser/markread")
    Observable<Response> markNewUserRead(@Body TypedInput typedInput, @Header("FC_Token")String FC_Token);

    @PUT("/Backender/resources/status/clearlike/{status_id}")
    Observable<Response> clearPollStatus(@Path("status_id") long groupupId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * endStatus and removeStatus are both DELETEs on a status but use different paths.
     */
    @DELETE("/Backender/resources/status/end/{status_id}")
    Observable<Response> endStatus(@Path("status_id") long groupupId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);


    @DELETE("/Backender/resources/status/remove/{status_id}")
    Observable<Response> removeStatus(@Path("status_id") long groupupId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/broadcastsettings/broadcast/{status_id}")
    Observable<Response> muteGroupUp(@Path("status_id") long groupupId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/broadcastsettings/user")
    Observable<Response> blockUser(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @PUT("/Backender/resources/user/{user_id}/password")
    Observable<Response> changePassword(@Path("user_id") String userId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/status/rebroadcast")
    Observable<Response> rebroadcastStatus(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/favorite")
    Observable<Response> sendFavoriteRequest(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @PUT("/Backender/resources/status/recipient/{status_id}")
    Observable<Response> respondStatus(@Path("status_id") long groupupId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/journal/add")
    Observable<Response> writeJournal(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @DELETE("/Backender/resources/user/{user_id}")
    Observable<Response> deleteUser(@Path("user_id") String userId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/broadcastsettings/user")
    Observable<Response> getBlockedUsers(@QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    /**
     * storeSettings POSTs to and fetchSettings GETs from the same per-user path.
     */
    @POST("/Backender/resources/settings/{user_id}")
    Observable<Response> storeSettings(@Path("user_id") String userId, @Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @GET("/Backender/resources/settings/{user_id}")
    Observable<Response> fetchSettings(@Path("user_id") String userId, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/flag")
    Observable<Response> flag(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * Same path and headerless form as logInstall; sendFunnelCancelResport posts to the cancel
     * sub-path.
     */
    @POST("/Backender/resources/funnel")
    Observable<Response> sendFunnelResport(@Body TypedInput typedInput);

    @POST("/Backender/resources/funnel/cancel")
    Observable<Response> sendFunnelCancelResport(@Body TypedInput typedInput);

    /**
     * A blocking call, like the other methods that return Response.
     */
    @POST("/Backender/resources/user/finishonboard")
    Response finishOnboarding(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    @POST("/Backender/resources/contact/matchfb")
    Response getFBMatches(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);

    /**
     * Same upload form as uploadCover, on the profile image path.
     */
    @POST("/Backender/resources/user/profileimage")
    Observable<Response> uploadAvatar(@Body TypedFile picture, @QueryMap Map<String, String> queryMap, @Header("FC_Token") String FC_Token);

    /**
     * Fetches several comment threads in one request and returns a single list of Comment.
     */
    @POST("/Backender/resources/comment/thread/bulk")
    Observable<List<Comment>> getThreadBulk(@Body TypedInput typedInput, @Header("FC_Token") String FC_Token);
}
