/*
 * Fetches the notification inbox and turns it into typed Notification objects. fetchNotifications
 * builds a Gson with NotificationListDeserializer registered for List and passes it to
 * ApiUtil.getApi, so the Api parses responses through it. The deserializer reads
 * "notification_inbox.notifications" and picks a Notification subclass for each entry from its
 * "gu_action" value. Unknown actions become plain Notification objects, so new server actions
 * still appear.
 */
package com.evtetia.groupup.tasks;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.evtetia.groupup.models.Notification;
import com.evtetia.groupup.models.NotificationCreateStatus;
import com.evtetia.groupup.models.NotificationViewComment;
import com.evtetia.groupup.models.NotificationViewMention;
import com.evtetia.groupup.models.NotificationViewProfile;
import com.evtetia.groupup.models.NotificationViewStatus;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;

public class NotificationCenterTask {
  /**
   * A new Gson and Api are built on each call; sinceNotificationTimestamp may be null and is
   * passed through unchanged.
   */
  public static Observable<List<Notification>> fetchNotifications(final Context appContext, @Nullable Long sinceNotificationTimestamp, Map<String, String> authMap, String authToken) {
    Gson gson = new GsonBuilder()
        .registerTypeAdapter(List.class, new NotificationListDeserializer())
        .create();
    Api api = ApiUtil.getApi(appContext, gson);
    return api.fetchNotifications(authMap, sinceNotificationTimestamp, authToken);
  }

  public static class NotificationListDeserializer implements JsonDeserializer<List<Notification>> {
    @Override
    public List<Notification> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      List<Notification> notificationList = new ArrayList<>();
      JsonObject resultObject = json.getAsJsonObject();
      if (resultObject.get("result").getAsString().equals("ok") &&
          resultObject.has("notification_inbox")) {
        JsonObject jsonObject = resultObject.get("notification_inbox").getAsJsonObject();
        if (jsonObject.has("notifications")) {
          JsonArray jsonArray = jsonObject.getAsJsonArray("notifications");
          int size = jsonArray.size();
          for (int i = 0; i < size; i++) {
            JsonObject notifObject = jsonArray.get(i).getAsJsonObject();
            // Entries without a "data" object are skipped entirely.
            if (notifObject.has("data")) {
              JsonObject dataObject = notifObject.get("data").getAsJsonObject();
              // userId, statusId, message and timestamp are optional and default to null or 0.
              String userId = null;
              if (dataObject.has("id")) {
                userId = dataObject.get("id").getAsString();
              }
              long statusId = 0;
              if (dataObject.has("status_id")) {
                statusId = dataObject.get("status_id").getAsLong();
              }
              String message = null;
              if (dataObject.has("message")) {
                message = dataObject.get("message").getAsString();
              }
              // "gu_action" and "notification_id" are read without a has() check, so every entry
              // with "data" must contain them.
              String guAction = dataObject.get("gu_action").getAsString();
              long notificationId = notifObject.get("notification_id").getAsLong();
              long timestamp = 0;
              if (notifObject.has("timestamp")) {
                timestamp = notifObject.get("timestamp").getAsLong();
              }

              // The action picks the subclass. For example, "view_mention" produces a
              // NotificationViewMention.
              switch (guAction) {
                case "view_status":
                  // For view_status, action_button, poll and type are read from the notification
                  // itself, not from "data", and default to false, false and null.
                  boolean actionButton = false;
                  if (notifObject.has("action_button")) {
                    actionButton = notifObject.get("action_button").getAsBoolean();
                  }
                  boolean isPoll = false;
                  if (notifObject.has("poll")) {
                    isPoll = notifObject.get("poll").getAsBoolean();
                  }
                  String type = null;
                  if (notifObject.has("type")) {
                    type = notifObject.get("type").getAsString();
                  }
                  notificationList.add(new NotificationViewStatus(notificationId, userId, statusId, "view_status", message, timestamp, actionButton, isPoll, type));
                  break;
                case "view_comment_thread":
                  notificationList.add(new NotificationViewComment(notificationId, userId, statusId, "view_comment_thread", message, timestamp));
                  break;
                case "view_profile":
                  notificationList.add(new NotificationViewProfile(notificationId, userId, statusId, "view_profile", message, timestamp));
                  break;
                case "view_mention":
                  notificationList.add(new NotificationViewMention(notificationId, userId, statusId, "view_mention", message, timestamp));
                  break;
                case "create_broadcast":
                  // blast_id comes from "data" and defaults to 0 when absent.
                  long blastId = 0;
                  if (dataObject.has("blast_id")) {
                    blastId = dataObject.get("blast_id").getAsLong();
                  }
                  notificationList.add(new NotificationCreateStatus(notificationId, userId, statusId, "create_broadcast", message, timestamp, blastId));
                  break;
                default:
                  // Any unrecognised action is labelled "view_message". For example, an action
                  // "foo" yields a base Notification with the action "view_message".
                  notificationList.add(new Notification(notificationId, userId, statusId, "view_message", message, timestamp));
                  break;
              }
            }
          }
        }
      }
      return notificationList;
    }
  }
}
