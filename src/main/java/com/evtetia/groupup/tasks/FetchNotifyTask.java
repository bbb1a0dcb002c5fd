/*
 * Downloads the user's notify list and stores it locally after filling each entry with data from a
 * bulk profile request. fetchNotifyList receives the list as a map of Notifee keyed by user id and
 * passes that map to getProfiles. getProfiles edits the map in place: it sets names and image
 * timestamps, drops entries whose profile has no first name, and caches each named profile in
 * ProfileCache. The stored list is then replaced with whatever remains in the map.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.provider.Settings;
import android.util.JsonReader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evtetia.groupup.db.contracts.NotifeeContract;
import com.evtetia.groupup.models.Notifee;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class FetchNotifyTask {
	Context context;
	public FetchNotifyTask(Context context) {
		this.context = context;
	}
	/**
	 * Nothing runs until the final subscribe(), and the map callback returns null because only its
	 * side effects matter. A deserializer is registered for HashMap so the response body becomes
	 * the id-to-Notifee map.
	 */
	public static void fetchNotifyList(final Context appContext) {
		Gson gson = new GsonBuilder().registerTypeAdapter(HashMap.class,
				new Notifee.NotifyListDeserializer()).create();
		Api api = ApiUtil.getApi(appContext, gson);

		UserUtil user = UserUtil.getInstance();
		Observable<HashMap<String, Notifee>> observe = api.fetchNotifyList(
				user.getAuthMap(), user.mToken);

		observe.map(new Func1<HashMap<String, Notifee>, Boolean>() {
			@Override
			public Boolean call(HashMap<String, Notifee> matches) {

				// getProfiles must run before the list is written because it sets the names and
				// removes entries. If the profile request fails, the map is left as it was and
				// every notifee is stored without a name.
				if (matches != null && matches.size() != 0) {
					getProfiles(appContext, matches);
					NotifeeContract.resetNotifyList();
					NotifeeContract.addNotifyList(new ArrayList<Notifee>(matches.values()));
				} else {
					// Clear any existing notifees
					NotifeeContract.resetNotifyList();
				}
				return null;
			}

		}).subscribe();
	}

	/**
	 * Get complete profile data for users who matched you
	 * 
	 * @param matches
	 *            notifees keyed by user id
	 * 
	 */
	private static void getProfiles(Context context,
			HashMap<String, Notifee> matches) {

		// Collect the user ids to request profiles for
		JSONArray profileIds = new JSONArray();
		for (Notifee match:matches.values()) {
			try {
				// Ids that do not parse as integers are logged and left out of the request.
				profileIds.put(Integer.valueOf(match.getUserId()));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		JSONObject json = new JSONObject();
		try {
			UserUtil user = UserUtil.getInstance();
			json.put("id", user.mId);
			json.put("username", UserUtil.getInstance().mUsername);

			String android_id = "and|"
					+ Settings.Secure.getString(context.getContentResolver(),
							Settings.Secure.ANDROID_ID);
			json.put("deviceid", android_id);
			json.put("exclude_birthday", true);
			json.put("exclude_distance", true);
			json.put("ids", profileIds);

			Api api = ApiUtil.getApi(context);
			Response response;
			Timber.d("Notify List Profiles Bulk Request %s", json);
			InputStream in = null;
			// The request blocks on toBlocking().first(), and a failure there is only logged. In
			// that case in stays null, nothing is parsed, and matches keeps its entries unchanged.
			try {
				try {
					response = api.getProfileBulk(
							new TypedJsonString(json.toString()),
							UserUtil.getInstance().mToken).toBlocking()
							.first();
					in = response.getBody().in();
				} catch (Exception re) {
					Timber.e(re, re.getMessage());
				}

				if (in != null) {
					JsonReader reader = new JsonReader(new InputStreamReader(in,
							"UTF-8"));

					reader.isLenient();
					try {
						reader.beginObject();
						while (reader.hasNext()) {

							String name = reader.nextName();
							if (name.equals("profiles")) {
								reader.beginArray();
								int i = 0;
								while (reader.hasNext()) {

									reader.beginObject();
									// The id defaults to the id sent at the same position, so a
									// profile with no "id" field is matched by its order; an "id"
									// field overrides this default.
									String id = String
											.valueOf(profileIds.getInt(i));
									// A profile without first_name keeps this empty default and is
									// removed from matches further down.
									String firstName = "";
									String lastName = "";
									int imageTimestamp = 0;
									while (reader.hasNext()) {
										String key = reader.nextName();
										switch (key) {
										case "id":
											id = reader.nextString();
											break;
										case "first_name":
											firstName = reader.nextString();
											break;
										case "last_name":
											lastName = reader.nextString();
											break;
										// distance and cover_image_ts are read only to move the
										// reader past them.
										case "distance":
											reader.nextDouble();
											break;
										case "image_info":
											reader.beginObject();
											while (reader.hasNext()) {
												String imageKey = reader
														.nextName();
												switch (imageKey) {
												case "user_image_ts":
													imageTimestamp = reader
															.nextInt();
													break;
												case "cover_image_ts":
													reader.nextInt();
													break;
												default:
													reader.skipValue();
												}
											}
											reader.endObject();
											break;
										default:
											reader.skipValue();
										}
									}
									reader.endObject();
									// The caller's own profile is skipped, so it is not updated,
									// removed or cached.
									if (!id.equals(user.mId)) {
										Notifee notifee = matches.get(id);
										if (firstName.isEmpty()) {
											// A removed entry never reaches the stored notify
											// list.
											matches.remove(id);
										} else {
											notifee.setFirstName(firstName);
											notifee.setLastName(lastName);
											notifee.setImageTimestamp(imageTimestamp);
											matches.put(id, notifee);
											
											// Each named profile is also cached under the same id.
											RefreshUsersTask.UserProfile cached = new RefreshUsersTask.UserProfile(id,
													firstName, lastName,
													imageTimestamp);
											ProfileCache.getInstance().putProfile(
													id, cached);
										}
									}
									i++;
								}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
					} finally {
						reader.close();
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
	}
}
