/*
 * Collects users listed in the server's new-users inbox and promotes matching local contacts to
 * users. getNewUsersInbox parses the inbox into NewUser objects, and getProfiles fills in their
 * names with a blocking bulk profile request. markEntriesRead then reports the ids back,
 * ContactsContract.updateContact receives the list, and the matches cache is reloaded when the
 * list was non-empty. The NewUser list is the shared state: getProfiles mutates it in place, so it
 * must run before updateContact.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.provider.Settings;
import android.util.JsonReader;

import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

public class NewUsersInboxTask {
  /**
   * The whole pipeline (parsing, profile lookup, marking read, contact update, cache reload) runs
   * inside this map step, so one subscription drives every step.
   */
  public static void getNewUsersInbox(final Context appContext) {
    Api api = ApiUtil.getApi(appContext);
    api.getNewUsersInbox(UserUtil.getInstance().getAuthMap(), UserUtil.getInstance().mToken)
        .map(new Func1<Response, Boolean>() {
          @Override
          public Boolean call(Response retroResponse) {
            // A null response skips every step, including the contact update.
            if (retroResponse != null) {
              String stringResponse = ApiUtil.toString(retroResponse);
              JSONObject response;
              try {
                response = new JSONObject(stringResponse);
                Timber.d("New User Inbox Response: %s", response.toString());
                ArrayList<NewUser> results = new ArrayList<>();

                // A malformed entry ends the loop but keeps the ones before it. For example, if
                // the third entry lacks "when", only the first two are processed.
                try {
                  JSONArray newUsers = response.getJSONArray("newusers");
                  for (int i = 0; i < newUsers.length(); i++) {
                    JSONObject user = newUsers.getJSONObject(i);
                    String id = user.getString("id");
                    String number = user.getString("phone_number");
                    long joined = user.getLong("when");
                    NewUser newUser = new NewUser(id, number, joined);
                    results.add(newUser);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }

                // FIRST NAME LAST NAME REQUEST
                getProfiles(appContext, results);
                // Marking entries as read is skipped when there is nothing to mark.
                if (results.size() != 0) {
                  try {
                    markEntriesRead(appContext, results);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  } // Registers entries as 'read'
                }
                // UPGRADES THE MATCHING LOCAL CONTACTS TO USERS
                int affectedRows = ContactsContract.updateContact(results);
                Timber.d("%d CONTACTS UPGRADED TO USER", affectedRows);
                if (results.size() != 0) {
                  Timber.d("RELOADING MATCHES CACHE");
                  // RELOADS THE MATCHES CACHE
                  MatchesCache.getInstance().loadContacts(appContext);
                }
              } catch (JSONException ignored) {
              }
            }
            // The Boolean result is not used; subscribe() below has no onNext.
            return null;
          }
        }).doOnError(new Action1<Throwable>() {
      @Override
      public void call(Throwable throwable) {
        // Errors from the request or the map step are logged here before reaching subscribe().
        Timber.d(throwable, throwable.getMessage());
      }
    }).subscribe();
  }

  /**
   * Posts the inbox ids back to the server along with this user's id, username and device id. The
   * response is only logged, so a failure here does not affect the caller.
   */
  private static void markEntriesRead(final Context appContext, final ArrayList<NewUser> results) throws JSONException {
    String mId = UserUtil.getInstance().mId;
    JSONObject request = new JSONObject();
    JSONArray newUsers = new JSONArray();
    for (NewUser newUser : results) {
      // Ids are put as strings here, while getProfiles converts them to Integer.
      newUsers.put(newUser.getUserId());
    }
    request.put("id", mId);
    request.put("username", UserUtil.getInstance().mUsername);
    request.put("deviceid", "and|" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
    request.put("newusers", newUsers);
    Api api = ApiUtil.getApi(appContext);
    api.markNewUserRead(new TypedJsonString(request.toString()), UserUtil.getInstance().mToken)
        .subscribe(new Subscriber<Response>() {
          @Override
          public void onCompleted() {
          }

          @Override
          public void onError(Throwable e) {
            Timber.d(e, e.getMessage());
          }

          @Override
          public void onNext(Response response) {
            if (response != null) {
              String stringResponse = ApiUtil.toString(response);
              Timber.d("NEW USERS RESPONSE READ: %s", stringResponse);
            }
          }
        });
  }

  /**
   * Fills firstName and lastName on each NewUser in place. Ids must be numeric strings; otherwise
   * Integer.valueOf throws NumberFormatException, which neither catch below handles.
   */
  private static void getProfiles(final Context appContext, final ArrayList<NewUser> newUsers) {
    JSONArray profileIds = new JSONArray();
    for (NewUser newUser : newUsers) {
      profileIds.put(Integer.valueOf(newUser.getUserId()));
    }
    String mId = UserUtil.getInstance().mId;
    JSONObject request = new JSONObject();
    try {
      request.put("id", mId);
      request.put("username", UserUtil.getInstance().mUsername);
      request.put("deviceid", "and|" + Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
      request.put("exclude_birthday", false);
      request.put("exclude_distance", false);
      request.put("ids", profileIds);


      Api api = ApiUtil.getApi(appContext);
      Timber.d("Profiles Bulk Request %s", request);
      try {
        InputStream in = null;
        try {
          in = api.getProfileBulk(new TypedJsonString(request.toString()), UserUtil.getInstance().mToken).toBlocking().first().getBody().in();
        } catch (Exception e) {
          Timber.e(e, e.getMessage());
        }
        if (in != null) {
          // JsonReader streams the body instead of building the whole response in memory.
          JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
          try {
            reader.beginObject();
            while (reader.hasNext()) {
              String name = reader.nextName();
              // Only the "profiles" array is read; every other top-level value is skipped so the
              // reader stays aligned.
              if (name.equals("profiles")) {
                reader.beginArray();
                int i = 0;
                while (reader.hasNext()) {
                  reader.beginObject();
                  // Defaults are empty strings, so a profile without a name key sets "" rather
                  // than leaving null.
                  String id = "";
                  String firstName = "";
                  String lastName = "";
                  while (reader.hasNext()) {
                    String number = reader.nextName();
                    switch (number) {
                      case "id":
                        id = reader.nextString();
                        break;
                      case "first_name":
                        firstName = reader.nextString();
                        break;
                      case "last_name":
                        lastName = reader.nextString();
                        break;
                      default:
                        // Unknown keys must be skipped; otherwise the next nextName() call would
                        // fail on an unread value.
                        reader.skipValue();
                        break;
                    }
                  }
                  reader.endObject();
                  // Profiles are matched to NewUser entries by position, not by id, and i advances
                  // even for a skipped profile. For example, with profiles [self, B], self is
                  // skipped, i becomes 1, and B's names go to newUsers.get(1).
                  if (!id.equals(mId)) {
                    NewUser newUser = newUsers.get(i);
                    newUser.setFirstName(firstName);
                    newUser.setLastName(lastName);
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
            // Closing the reader in finally also closes the response stream, even when parsing
            // throws.
            reader.close();
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Holds one inbox entry, where joined is the server's "when" value. The names stay null until
   * getProfiles sets them.
   */
  public static class NewUser {
    private String userId;
    private String phoneNumber;
    private long joined;
    String firstName;
    String lastName;

    public NewUser(String userId, String phoneNumber, long timestamp) {
      this.userId = userId;
      this.phoneNumber = phoneNumber;
      this.joined = timestamp;
    }

    public String getUserId() {
      return userId;
    }

    public String getPhoneNumber() {
      return phoneNumber;
    }

    public long getJoined() {
      return joined;
    }

    public void setFirstName(String firstName) {
      this.firstName = firstName;
    }

    public String getFirstName() {
      return firstName;
    }

    public void setLastName(String lastName) {
      this.lastName = lastName;
    }

    public String getLastName() {
      return lastName;
    }
  }
}
