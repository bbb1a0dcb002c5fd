/*
 * Fetches one page of the social history feed, for either the signed-in user or another user, and
 * turns the server's JSON into HistoryBroadcast objects with sender and invitee names filled in,
 * plus created/tagged totals. Each public entry point builds a start/length pagination map, calls
 * the API, and maps the Response through a parse method on the Observable. The parse methods
 * deserialize statuses with UserHistoryDeserializer and collect the user IDs missing from
 * ProfileCache. They fetch those users in one blocking bulk request that also fills the cache,
 * then drop broadcasts and tags whose user still can't be resolved. The execute path stores the
 * page through HistoryContract, while executePersonHistory hands the list back to the caller.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evtetia.groupup.beans.ImageCarouselItem;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.models.HistoryBroadcast;
import com.evtetia.groupup.models.User;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.Pair;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class SocialHistoryTask {

	/**
	 * Sent as the "length" pagination parameter of every history request, beside the caller's
	 * start offset.
	 */
	public static final int PAGINATION_LENGTH = 25;
	private static final String PAG_START_KEY = "start";
	private static final String PAG_LENGTH_KEY = "length";
	/**
	 * These three keys name the entries of the returned stats map. The first two also name the
	 * SharedPreferences entries written when the history belongs to the signed-in user.
	 */
	public static final String PREFS_GUS_CREATED = "gus_created";
	public static final String PREFS_GUS_TAGGED = "gus_tagged";
	public static final String PREFS_GUS_RETURNED = "gus_returned";

    /**
     * Shortcut for the signed-in user's own history: a null userId selects the general history
     * endpoint.
     */
    public static Observable<HashMap<String, Integer>> execute(final Context appContext, final int start) {
        return execute(appContext, start, null);
    }
	
	/**
	 * Picks the endpoint by userId: null calls getHistoryBroadcast, and anything else calls
	 * getUserHistoryBroadcast for that user. Both branches map the Response through parseResponse
	 * with the same start, context and userId, so the start offset reaches both the deserializer
	 * and the database write.
	 */
	public static Observable<HashMap<String, Integer>> execute(final Context appContext, final int start, final @Nullable String userId) {
        final Api api = ApiUtil.getApi(appContext);

        Map<String, Integer> paginationMap = new HashMap<>();
        paginationMap.put(PAG_START_KEY, start);
        paginationMap.put(PAG_LENGTH_KEY, PAGINATION_LENGTH);

        if (userId == null) {
            return api.getHistoryBroadcast(paginationMap, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                    .map(new Func1<Response, HashMap<String, Integer>>() {
                        @Override
                        public HashMap<String, Integer> call(final Response response) {
                            return parseResponse(response, start, appContext, userId);
                        }
                    });
        } else {
            return api.getUserHistoryBroadcast(userId, paginationMap, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                    .map(new Func1<Response, HashMap<String, Integer>>() {
                        @Override
                        public HashMap<String, Integer> call(final Response response) {
                            return parseResponse(response, start, appContext, userId);
                        }
                    });
        }
	}

    /**
     * Builds the stats map for one page. As side effects, it writes the resolved broadcasts to
     * history storage through HistoryContract.addHistory and may update the saved totals. A null
     * response yields all three stats as 0 and writes nothing. It blocks the calling thread while
     * the bulk profile request in getProfiles runs.
     */
    @NonNull
    private static HashMap<String, Integer> parseResponse(Response response, int start, Context appContext, @Nullable String userId) {
        List<HistoryBroadcast> historyBroadcasts = null;
        // The defaults of 0 keep all three keys present, so callers can read any of them even when
        // the body lacks totals or cannot be parsed.
        HashMap<String, Integer> statsMap = new HashMap<>();
        statsMap.put(PREFS_GUS_CREATED, 0);
        statsMap.put(PREFS_GUS_TAGGED, 0);
        statsMap.put(PREFS_GUS_RETURNED, 0);

        if (response != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            UserHistoryDeserializer userHistoryDeserializer = new UserHistoryDeserializer(start);
            // Registered for the raw List type so that gson.fromJson(body, List.class) below goes
            // through this deserializer. The deserializer reads the status arrays out of the
            // top-level object rather than expecting a JSON array.
            gsonBuilder.registerTypeAdapter(List.class, userHistoryDeserializer);

            Gson gson = gsonBuilder.create();
            String body = ApiUtil.toString(response);
            // The totals are read with org.json, separately from the Gson pass. A JSONException
            // here is only logged, leaving the stats at 0, and parsing continues.
            SharedPreferences prefs = appContext.getSharedPreferences(GroupUpMain.class.getSimpleName(), Context.MODE_PRIVATE);
            try {
                JSONObject bodyJson = new JSONObject(body);
                int gusCreated = 0;
                int gusTagged = 0;
                if (bodyJson.has("total_created")) {
                    gusCreated = bodyJson.getInt("total_created");
                    statsMap.put(PREFS_GUS_CREATED, gusCreated);
                }
                if (bodyJson.has("total_tagged")) {
                    gusTagged = bodyJson.getInt("total_tagged");
                    statsMap.put(PREFS_GUS_TAGGED, gusTagged);
                }

                // Only save these stats for self, not for other users
                if (userId == null || userId.equals(UserUtil.getInstance().mId)) {
                    // When a total is absent from the body, its local variable stays 0, so 0 is
                    // saved for it.
                    prefs.edit().putInt(PREFS_GUS_CREATED, gusCreated).apply();
                    prefs.edit().putInt(PREFS_GUS_TAGGED, gusTagged).apply();
                }
            } catch (JSONException e) {
                Timber.d(e, e.getMessage());
            }

            // The deserializer's start value decides whether current statuses are included
            // alongside archived ones.
            historyBroadcasts = gson.fromJson(body, List.class);

            // Map keys deduplicate IDs: a user who sends three broadcasts and is tagged in two
            // others is requested once. IDs already in ProfileCache are left out, so a page whose
            // users are all cached makes no network request.
            Map<String, Boolean> bulkRequestIds = new HashMap<>();
            for (HistoryBroadcast historyBroadcast : historyBroadcasts) {

                String senderId = historyBroadcast.getSenderId();
                if (!bulkRequestIds.containsKey(senderId)
                        && ProfileCache.getInstance().getProfile(senderId) == null) {
                    bulkRequestIds.put(senderId, true);
                }

                for (User user : historyBroadcast.getInvitees()) {
                    String userId2 = user.getUserId();
                    if (!bulkRequestIds.containsKey(userId2)
                            && ProfileCache.getInstance().getProfile(userId2) == null) {
                        bulkRequestIds.put(userId2, true);
                    }
                }
            }
            HashMap<String, User> bulkResult = null;
            // bulkResult stays null when nothing is missing, and the loop below then falls back to
            // ProfileCache for every user.
            if (bulkRequestIds.size() != 0) {
                bulkResult = getProfiles(appContext, new ArrayList<>(bulkRequestIds.keySet()));
            }

            String myId = UserUtil.getInstance().mId;
            // Walking from the end lets entries be removed without shifting the indexes still to
            // be visited. Each sender is looked up first in the bulk result, then in ProfileCache.
            for (int i = historyBroadcasts.size() - 1; i >= 0; i--) {
                HistoryBroadcast historyBroadcast = historyBroadcasts.get(i);
                String senderId = historyBroadcast.getSenderId();

                User user = null;
                if (bulkResult != null) {
                    user = bulkResult.get(senderId);
                }
                if (user == null) {
                    // getProfiles also writes every fetched profile into ProfileCache, so this
                    // fallback sees users cached earlier as well as those from this request.
                    RefreshUsersTask.UserProfile cachedUser = ProfileCache.getInstance().getProfile(senderId);

                    if (cachedUser == null) {
                        // Don't have the user and couldn't look up, skip this status
                        historyBroadcasts.remove(historyBroadcast);
                        continue;
                    } else {
                        historyBroadcast.setSenderFirstName(cachedUser.getFirstName());
                        historyBroadcast.setSenderLastName(cachedUser.getLastName());
                        historyBroadcast.setSenderAvatarTimestamp(cachedUser.getProfileTs());
                    }
                } else {
                    historyBroadcast.setSenderFirstName(user.getFirstName());
                    historyBroadcast.setSenderLastName(user.getLastName());
                    historyBroadcast.setSenderAvatarTimestamp(user.getImageTimestamp());
                }

                // Invitees get the same two-step lookup. An unresolved invitee is removed by index
                // from this broadcast's own list, while the broadcast itself is kept.
                ArrayList<User> invitees = historyBroadcast.getInvitees();

                if (invitees != null) {
                    for (int j = invitees.size() - 1; j >= 0; j--) {
                        User invitee = invitees.get(j);
                        String userId2 = invitee.getUserId();

                        // The user variable is carried over from the sender lookup, so it is reset
                        // for each invitee before the cache fallback is tested.
                        if (bulkResult == null) {
                            user = null;
                        } else {
                            user = bulkResult.get(userId2);
                        }

                        if (user == null) {
                            RefreshUsersTask.UserProfile cachedUser = ProfileCache.getInstance().getProfile(userId2);

                            if (cachedUser == null) {
                                // Don't have the user and couldn't look up, skip this tag
                                invitees.remove(j);
                            } else {
                                invitee.setFirstName(cachedUser.getFirstName());
                                invitee.setLastName(cachedUser.getLastName());
                                invitee.setImageTimestamp(cachedUser.getProfileTs());
                            }
                        } else {
                            invitee.setFirstName(user.getFirstName());
                            invitee.setLastName(user.getLastName());
                            invitee.setImageTimestamp(user.getImageTimestamp());
                        }
                    }
                }
            }

            // The start offset is passed along with the filtered list, so the page is stored at
            // its position in the feed.
            HistoryContract.addHistory(start, historyBroadcasts);
            // Counts only the broadcasts left after filtering; for example, 25 parsed statuses
            // with 2 unresolved senders report 23.
            statsMap.put(PREFS_GUS_RETURNED, historyBroadcasts.size());
        }

        return statsMap;
    }

    /**
     * Shortcut for the signed-in user's own history, returning the parsed list rather than storing
     * it.
     */
    public static Observable<Pair<HashMap<String, Integer>, List<HistoryBroadcast>>> executePersonHistory(final Context appContext,
                                                                                                           final int start) {
        return executePersonHistory(appContext, start, null);
    }

	/**
	 * Retrieves user history and returns it together with the created/tagged stats
	 */
	public static Observable<Pair<HashMap<String, Integer>, List<HistoryBroadcast>>> executePersonHistory(final Context appContext,
                                                                                                           final int start, final @Nullable String userId) {
        final Api api = ApiUtil.getApi(appContext);

        Map<String, Integer> paginationMap = new HashMap<>();
        paginationMap.put(PAG_START_KEY, start);
        paginationMap.put(PAG_LENGTH_KEY, PAGINATION_LENGTH);

        // Same endpoint choice as execute, but the Response goes through parsePersonResponse.
        if (userId == null) {
            return api.getHistoryBroadcast(paginationMap, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                    .map(new Func1<Response, Pair<HashMap<String, Integer>, List<HistoryBroadcast>>>() {
                        @Override
                        public Pair<HashMap<String, Integer>, List<HistoryBroadcast>> call(final Response response) {
                            return parsePersonResponse(response, start, appContext, userId);
                        }
                    });
        } else {
            return api.getUserHistoryBroadcast(userId, paginationMap, UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
                    .map(new Func1<Response, Pair<HashMap<String, Integer>, List<HistoryBroadcast>>>() {
                        @Override
                        public Pair<HashMap<String, Integer>, List<HistoryBroadcast>> call(final Response response) {
                            return parsePersonResponse(response, start, appContext, userId);
                        }
                    });
        }
	}

    /**
     * Does the same parsing, name resolution and saving of own totals as parseResponse, with two
     * differences. Its stats map holds only the created and tagged totals, and the resolved list
     * is returned in the Pair instead of being written with HistoryContract.
     */
    @NonNull
    private static Pair<HashMap<String, Integer>, List<HistoryBroadcast>> parsePersonResponse(Response response, int start, Context appContext, @Nullable String userId) {
        List<HistoryBroadcast> historyBroadcasts;

        HashMap<String, Integer> statsMap = new HashMap<>();
        statsMap.put(PREFS_GUS_CREATED, 0);
        statsMap.put(PREFS_GUS_TAGGED, 0);

        if (response != null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            UserHistoryDeserializer userHistoryDeserializer = new UserHistoryDeserializer(start);
            gsonBuilder.registerTypeAdapter(List.class, userHistoryDeserializer);

            Gson gson = gsonBuilder.create();
            String body = ApiUtil.toString(response);

            SharedPreferences prefs = appContext.getSharedPreferences(GroupUpMain.class.getSimpleName(), Context.MODE_PRIVATE);
            try {
                JSONObject bodyJson = new JSONObject(body);
                int gusCreated = 0;
                int gusTagged = 0;
                if (bodyJson.has("total_created")) {
                    gusCreated = bodyJson.getInt("total_created");
                    statsMap.put(PREFS_GUS_CREATED, gusCreated);
                }
                if (bodyJson.has("total_tagged")) {
                    gusTagged = bodyJson.getInt("total_tagged");
                    statsMap.put(PREFS_GUS_TAGGED, gusTagged);
                }

                // Only save these stats for self, not for other users
                if (userId == null || userId.equals(UserUtil.getInstance().mId)) {
                    prefs.edit().putInt(PREFS_GUS_CREATED, gusCreated).apply();
                    prefs.edit().putInt(PREFS_GUS_TAGGED, gusTagged).apply();
                }
            } catch (JSONException e) {
                Timber.d(e, e.getMessage());
            }

            historyBroadcasts = gson.fromJson(body, List.class);

            Map<String, Boolean> bulkRequestIds = new HashMap<>();
            for (HistoryBroadcast historyBroadcast : historyBroadcasts) {

                String senderId = historyBroadcast.getSenderId();
                if (!bulkRequestIds.containsKey(senderId)
                        && ProfileCache.getInstance().getProfile(senderId) == null) {
                    bulkRequestIds.put(senderId, true);
                }

                for (User user : historyBroadcast.getInvitees()) {
                    String userId2 = user.getUserId();
                    if (!bulkRequestIds.containsKey(userId2)
                            && ProfileCache.getInstance().getProfile(userId2) == null) {
                        bulkRequestIds.put(userId2, true);
                    }
                }
            }
            HashMap<String, User> bulkResult = null;
            if (bulkRequestIds.size() != 0) {
                bulkResult = getProfiles(appContext, new ArrayList<>(bulkRequestIds.keySet()));
            }

            // Same backward walk and removal rules as in parseResponse.
            for (int i = historyBroadcasts.size() - 1; i >= 0; i--) {
                HistoryBroadcast historyBroadcast = historyBroadcasts.get(i);
                String senderId = historyBroadcast.getSenderId();

                User user = null;
                if (bulkResult != null) {
                    user = bulkResult.get(senderId);
                }
                if (user == null) {
                    RefreshUsersTask.UserProfile cachedUser = ProfileCache.getInstance().getProfile(senderId);

                    if (cachedUser == null) {
                        // Don't have the user and couldn't look up, skip this status
                        historyBroadcasts.remove(historyBroadcast);
                        continue;
                    } else {
                        historyBroadcast.setSenderFirstName(cachedUser.getFirstName());
                        historyBroadcast.setSenderLastName(cachedUser.getLastName());
                        historyBroadcast.setSenderAvatarTimestamp(cachedUser.getProfileTs());
                    }
                } else {
                    historyBroadcast.setSenderFirstName(user.getFirstName());
                    historyBroadcast.setSenderLastName(user.getLastName());
                    historyBroadcast.setSenderAvatarTimestamp(user.getImageTimestamp());
                }

                ArrayList<User> invitees = historyBroadcast.getInvitees();

                if (invitees != null) {
                    for (int j = invitees.size() - 1; j >= 0; j--) {
                        User invitee = invitees.get(j);
                        String userId2 = invitee.getUserId();

                        if (bulkResult == null) {
                            user = null;
                        } else {
                            user = bulkResult.get(userId2);
                        }

                        if (user == null) {
                            RefreshUsersTask.UserProfile cachedUser = ProfileCache.getInstance().getProfile(userId2);

                            if (cachedUser == null) {
                                // Don't have the user and couldn't look up, skip this tag
                                invitees.remove(j);
                            } else {
                                invitee.setFirstName(cachedUser.getFirstName());
                                invitee.setLastName(cachedUser.getLastName());
                                invitee.setImageTimestamp(cachedUser.getProfileTs());
                            }
                        } else {
                            invitee.setFirstName(user.getFirstName());
                            invitee.setLastName(user.getLastName());
                            invitee.setImageTimestamp(user.getImageTimestamp());
                        }
                    }
                }
            }
        } else {
            // A null response gives an empty list rather than null, so callers can iterate the
            // second element of the Pair without a check.
            historyBroadcasts = new ArrayList<>();
        }

        return new Pair<>(statsMap, historyBroadcasts);
    }

	/**
	 * Bulk-fetches the profiles of the given users and stores them in the profile cache.
	 * @param context An instance of this app's Context.
	 * @param Ids A list of string user IDs whose profiles should be fetched.
	 * @return The fetched users, keyed by user ID.
	 */
	private static HashMap<String, User> getProfiles(Context context, ArrayList<String> Ids){
		// Results start empty and are returned as they stand on every failure path, so callers see
		// a failed request as users that could not be found.
		HashMap<String, User> results = new HashMap<>();
		JSONArray profileIds = new JSONArray();

		// The request carries numeric IDs. An ID that doesn't parse as an int is logged and left
		// out of the request, so that user ends up unresolved.
		for (String match : Ids){
			try {

				int integer = Integer.valueOf(match);
				profileIds.put(integer);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}

		JSONObject request = new JSONObject();
		InputStream body;

		try{
			UserUtil userUtil = UserUtil.getInstance();
			request.put("id", userUtil.mId);
			request.put("username", UserUtil.getInstance().mUsername);
			// The device ID is the Android secure ANDROID_ID with an "and|" prefix.
			request.put("deviceid", "and|" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			request.put("exclude_birthday", true);
			request.put("exclude_distance", true);
			request.put("ids", profileIds);
			Timber.d("Profiles Bulk Request %s", request);
			Api api = ApiUtil.getApi(context);
			TypedJsonString typedRequest = new TypedJsonString(request.toString());
			Response response = null;

			try {
				// toBlocking().first() waits on the calling thread for the first emitted Response.
				// Any error is logged and leaves response null, which skips parsing.
				response = api.getProfileBulk(typedRequest, userUtil.mToken).toBlocking().first();
			} catch (Exception e) {
				Timber.e(e, e.getMessage());
			}
			if (response != null) {
				try {
					// The body is read as a stream with android.util.JsonReader, so only one
					// profile's fields are held at a time. Closing the reader in the finally block
					// also closes the underlying stream.
					body = response.getBody().in();
					if (body != null) {
						// Stream the response instead of loading it whole
						JsonReader jsonReader = new JsonReader(new InputStreamReader(body, "UTF-8"));

						try {
							jsonReader.beginObject();
							while (jsonReader.hasNext()) {
								String name = jsonReader.nextName();
								// Only the "profiles" array is read; every other top-level field
								// is skipped with skipValue so the reader stays positioned on the
								// next name.
								if (name.equals("profiles")) {
									jsonReader.beginArray();
									while (jsonReader.hasNext()) {

										jsonReader.beginObject();
										// A field missing from a profile keeps these defaults:
										// empty names and a timestamp of 0.
										String userId = "";
										String firstName = "";
										String lastName = "";
										int imageTimestamp = 0;

										while (jsonReader.hasNext()) {
											name = jsonReader.nextName();

											switch (name){

												case "id":
													userId = jsonReader.nextString();
													break;
												case "first_name":
													firstName = jsonReader.nextString();
													break;
												case "last_name":
													lastName = jsonReader.nextString();
													break;
												// The image timestamp sits inside a nested
												// image_info object whose other fields are skipped.
												// endObject must follow so the outer loop resumes at
												// the next profile field.
												case "image_info":
													jsonReader.beginObject();
													while (jsonReader.hasNext()) {
														name = jsonReader.nextName();
														switch (name){
															case "user_image_ts":
																imageTimestamp = jsonReader.nextInt();
																break;
															// Skip these fields, not needed.
															default:
																jsonReader.skipValue();
														}
													}
													jsonReader.endObject();
													break;
												default: // Skip the other fields if they exist
													jsonReader.skipValue();
											}
										}

										jsonReader.endObject();
										// Each profile goes both into the returned map and into
										// ProfileCache, so later pages find these users without a
										// new request.
										User user = new User(userId, firstName, lastName, imageTimestamp);
										results.put(userId, user);
										RefreshUsersTask.UserProfile userProfile = new RefreshUsersTask.UserProfile(userId, firstName, lastName, imageTimestamp);
										ProfileCache.getInstance().putProfile(userId, userProfile);
									}
									jsonReader.endArray();
								} else {
									jsonReader.skipValue();
								}
							}
							jsonReader.endObject();
						} finally {
							jsonReader.close();
						}
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		} catch (JSONException | NullPointerException ex){
			// Reached on a JSONException while building the request, or on a NullPointerException
			// while reading the response, such as a null body. Profiles parsed before the failure
			// are still in results and are returned.
			ex.printStackTrace();
		}
		return results;
	}

	/**
	 * Turns the top-level history object into a list of HistoryBroadcast, with current statuses
	 * before archived ones. It keeps only statuses the signed-in user sent or is tagged in, and
	 * public ones.
	 */
	public static class UserHistoryDeserializer implements JsonDeserializer<List<HistoryBroadcast>> {

		/**
		 * Page offset given at construction. Only a value of 0 lets current statuses into the
		 * result, so later pages hold archived statuses only.
		 */
		int startPosition;

		public UserHistoryDeserializer(int startPosition) {
			this.startPosition = startPosition;
		}

		@Override
		public List<HistoryBroadcast> deserialize(JsonElement json, Type typeOfT,
												  JsonDeserializationContext context) throws JsonParseException {

			ArrayList<HistoryBroadcast> historyBroadcasts = new ArrayList<>();

			JsonObject jsonObject = json.getAsJsonObject();

			// For example, with start 0, a body holding 2 current and 23 archived statuses yields
			// 25 broadcasts, the first 2 marked current. With start 25, the current ones are
			// ignored and only archived ones are returned.
			if (startPosition == 0 && jsonObject.has("current_statuses")) {
				JsonElement currentStatuses = jsonObject.get("current_statuses");
				JsonArray currentStatusArray = currentStatuses.getAsJsonArray();
				if (currentStatusArray != null) {
					for (JsonElement jsonElement : currentStatusArray) {
						readBroadcast(historyBroadcasts, jsonElement, true);
					}
				}
			}
			if (jsonObject.has("archived_statuses")) {
				JsonElement archivedStatuses = jsonObject.get("archived_statuses");
				JsonArray archivedStatusArray = archivedStatuses.getAsJsonArray();
				if (archivedStatusArray != null) {
					for (JsonElement jsonElement : archivedStatusArray) {
						readBroadcast(historyBroadcasts, jsonElement, false);
					}
				}
			}

			return historyBroadcasts;
		}

		/**
		 * Reads one status object and appends a HistoryBroadcast when the visibility test at the
		 * end passes. status_id, id, message and start_time are read without a has check, so they
		 * must be present; other fields fall back to defaults. Sender names stay null here and are
		 * filled in later by the parse methods.
		 */
		private void readBroadcast(ArrayList<HistoryBroadcast> historyBroadcasts,
				JsonElement jsonElement, boolean isCurrent) {
			String senderFirstName = null;
			String senderLastName = null;
			String placeName = null;
			double placeLat = 0.0;
			double placeLng = 0.0;
			String placePhotoRefId = null;
			String imageUrl = null;
			boolean liked = false;
			boolean isPublic = false;
			ArrayList<User> invitees = new ArrayList<>();
			ArrayList<ImageCarouselItem> imageCarouselItems = new ArrayList<>();

			JsonObject statusObject = jsonElement.getAsJsonObject();

			long statusId = statusObject.get("status_id").getAsLong();
			String senderId = statusObject.get("id").getAsString();
			String mId = UserUtil.getInstance().mId;
			boolean isSender = senderId.equals(mId);

			String activity = statusObject.get("message").getAsString();
			long eventTimestamp = statusObject.get("start_time").getAsLong();

			if (statusObject.has("slocation")) {
				placeName = statusObject.get("slocation").getAsString();
			}

			if (statusObject.has("slatitude")) {
				placeLat = statusObject.get("slatitude").getAsDouble();
			}

			if (statusObject.has("slongitude")) {
				placeLng = statusObject.get("slongitude").getAsDouble();
			}

			// The like state is only looked up on other users' statuses. Among poll_recipients
			// entries carrying a value, the one whose id matches the signed-in user sets liked: 1
			// means liked, and any other value means not liked. If several entries match, the last
			// one wins.
			if (!senderId.equals(mId) && statusObject.has("poll_recipients")) {
				JsonArray pollRecipients = statusObject.get("poll_recipients").getAsJsonArray();
				for (JsonElement element : pollRecipients) {
					JsonObject recipObject = element.getAsJsonObject();
					if (recipObject.has("value")) {
						String id = recipObject.get("id").getAsString();
						if (mId.equals(id)) {
							if (recipObject.get("value").getAsInt() == 1) {
								liked = true;
							} else {
								liked = false;
							}
						}
					}
				}
			}

			boolean imTagged = false;
			// Keys of recipient_status are user IDs. Each becomes an invitee holding only its ID,
			// and imTagged records whether the signed-in user is among them.
			if (statusObject.has("recipient_status")) {
				JsonObject recipients = statusObject.get("recipient_status").getAsJsonObject();

				for (Map.Entry<String, JsonElement> entrySet : recipients.entrySet()) {
					String userId = entrySet.getKey();

					if (userId.equals(mId)) {
						imTagged = true;
					}

					User user = new User(userId);

					invitees.add(user);
				}
			}

			// An absent cover_image_id, or one of 0, means no cover is chosen, and imageUrl stays
			// null.
			int coverImageId = 0;
			if (statusObject.has("cover_image_id")) {
				coverImageId = statusObject.get("cover_image_id").getAsInt();
			}

			if(statusObject.has("images")){
				for (JsonElement element : statusObject.get("images").getAsJsonArray()) {

					JsonObject imageObj = element.getAsJsonObject();
					int imageId = 0;
					if (imageObj.has("image_id")) {
						imageId = imageObj.get("image_id").getAsInt();
					}
					if(imageObj.has("image_url")){
						String image_url = imageObj.get("image_url").getAsString();
						// For example, with cover_image_id 42 and images [{image_id 41, url a},
						// {image_id 42, url b}], imageUrl becomes b while the carousel holds a
						// then b. An image without image_url is left out of both.
						if (coverImageId != 0 && imageId == coverImageId) {
							imageUrl = image_url;
						}

						ImageCarouselItem carouselItem = new ImageCarouselItem(image_url);
						imageCarouselItems.add(carouselItem);
					}
				}
			}

			if (statusObject.has("photo_reference_id")) {
				placePhotoRefId = statusObject.get("photo_reference_id").getAsString();
			}

			if (statusObject.has("show_in_public")) {
				isPublic = statusObject.get("show_in_public").getAsBoolean();
			}

			// Statuses that are neither public, nor sent by the signed-in user, nor tagging them
			// are dropped here, before any profile lookup.
			if (imTagged || isPublic || isSender) {
				try {
					HistoryBroadcast historyBroadcast = new HistoryBroadcast(statusId,
							senderId, senderFirstName, senderLastName, activity,
							eventTimestamp, placeName, placeLat, placeLng, placePhotoRefId, imageUrl,
							invitees, isCurrent, isPublic);
					historyBroadcast.setLiked(liked);
					historyBroadcast.setCarouselItems(imageCarouselItems);
					// Broadcasts are appended in read order, so the server's order within each
					// array is kept.
					historyBroadcasts.add(historyBroadcast);
				} catch (UnsupportedOperationException | ClassCastException e) {
					Timber.d(e, e.getMessage());
				}
			}
		}

	}

}
