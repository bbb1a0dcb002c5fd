/*
 * Fetches the user's settings from the server and writes them to the local settings store as nine
 * 0/1 flags. execute builds the request and subscribes to it at once. The map callback then parses
 * the body and starts every flag at 1. It clears flags according to the booleans in the "settings"
 * object and passes all nine, in a fixed order, to SettingsContract.addSettings.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;

import com.evtetia.groupup.db.contracts.SettingsContract;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Retrieve user's settings for push notifications, status alert, images
 */
public class FetchSettingsTask{

	public static void execute (
			Context context, 
			String userId, 
			Map<String, String> authMap,
			String token
			){

		Api api = ApiUtil.getApi(context);

		Observable<Void> observe = api.fetchSettings(userId, authMap,token)

		.map(new Func1<Response, Void>() {
			@Override
			public Void call(Response response) {

				// A null response, or a body that cannot be read as a string, stores nothing.
				if(response != null){
					String responseString = ApiUtil.toString(response);

					if(responseString != null){
						// parse JSON data

						try {
							JSONObject jsonObject = new JSONObject(responseString);

							Timber.d("Fetch Settings: %s", jsonObject.toString());
							
							// Every flag defaults to 1. enablePushNotifications and
							// showProfileInPublicBroadcasts are never changed here, so they are
							// always stored as 1.
							int enablePushNotifications = 1;
							int enableAutoSave = 1;
							int showProfileInPublicBroadcasts = 1;
							int enablePushNotifyNewUserContent = 1;
							int enablePushNotifyStatusPostByFollowees = 1;
							int trackingLocationEnabled = 1;
							int accessToAddressBookEnabled = 1;
							int statusAlertConfirmationEnabled = 1;
							int allowSystemPushNotifications = 1;

							// Without a "settings" object every setting keeps its default
							try {
								JSONObject settings = jsonObject.getJSONObject("settings");

								// Each key is read in its own try, so a missing or non-boolean key
								// leaves only that flag at 1. For example, a settings object
								// holding only "GUAutoSaveGroupUpImages": false stores
								// enableAutoSave as 0 and the other eight flags as 1.
								try {
									if(!settings.getBoolean("GUAutoSaveGroupUpImages"))
										enableAutoSave = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									if(!settings.getBoolean("GUNotificationsAvailable"))
										enablePushNotifyNewUserContent = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									if(!settings.getBoolean("GUNotificationsStatusPost"))
										enablePushNotifyStatusPostByFollowees = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									if(!settings.getBoolean("LocationServicesAuthorized"))
										trackingLocationEnabled = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									if(!settings.getBoolean("AddressBookAuthorized"))
										accessToAddressBookEnabled = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									// A true value here stores 0 for
									// statusAlertConfirmationEnabled.
									if(settings.getBoolean("StatusAlertStopRepeatingConfirmation"))
										statusAlertConfirmationEnabled = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									if(!settings.getBoolean("RemoteNotificationsAuthorized"))
										allowSystemPushNotifications = 0;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The argument order must match the addSettings parameters. All nine
							// are plain ints, so a swapped pair would still compile.
							SettingsContract.addSettings(
									enablePushNotifications, 
									enableAutoSave, 
									showProfileInPublicBroadcasts, 
									enablePushNotifyNewUserContent, 
									enablePushNotifyStatusPostByFollowees, 
									trackingLocationEnabled, 
									accessToAddressBookEnabled, 
									statusAlertConfirmationEnabled,
									allowSystemPushNotifications);

						} catch (JSONException e) {
							// Unparseable response: stored settings are left unchanged
						}
					}
				}

				return null;
			}});

		// subscribe() with no handlers starts the request, and nothing is stored before this call.
		observe.subscribe();

	}
}
