/*
 * Turns push-message extras, a Bundle of string values, into posted Android notifications. Comment
 * notifications are grouped by status: keyNotifIdMap gives each status one notification id, and
 * statusCommentsMap collects its comment lines, so each new comment reposts one growing
 * inbox-style notification until removeCommentNotifications drops the lines. Status notifications
 * choose a target activity from the action_button, poll and type extras, and may add a Like
 * broadcast action and a circle-cropped profile picture. Both paths end in showNotification, which
 * applies the shared lights, wear background, sound, vibration and auto-cancel settings, then
 * posts under the given id.
 */
package com.evtetia.groupup.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.ArrayMap;

import com.bumptech.glide.Glide;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.SettingsContract;
import com.evtetia.groupup.services.GcmIntentService;
import com.evtetia.groupup.ui.activities.CommentsActivity;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.PersonActivity;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class NotificationsUtil {

    /**
     * Seeded with 1, so the comment notification ids come out in the same order in every process
     * run. nextInt may return any int, including negative values.
     */
    private static final Random randomizer = new Random(1);
    public static final ArrayMap<Object, Integer> keyNotifIdMap = new ArrayMap<>();
    /**
     * Status id to the comment lines already shown in that status's notification, oldest first.
     */
    public static final ArrayMap<Long, ArrayList<String>> statusCommentsMap = new ArrayMap<>();

    /**
     * Only the collected lines are dropped. keyNotifIdMap keeps the status's id, so the next
     * comment replaces the same notification with a list that starts over at that comment.
     */
    public static void removeCommentNotifications(long statusId) {
        statusCommentsMap.remove(statusId);
    }

    /**
     * Posts nothing when message or gu_action is missing, when silent is true, or when the message
     * is empty. The id extras are parsed before the silent check, so a non-numeric id throws
     * NumberFormatException even for a silent message.
     */
    public static void showCommentNotification(Context context, Bundle extras) {
        String action = null;
        boolean isSilent = false;
        boolean isMuted = false;
        if (extras.containsKey("gu_action")) {
            action = extras.getString("gu_action");
        }
        if (extras.containsKey("silent")) {
            // parseBoolean is true only for "true" in any letter case. Any other text, and null,
            // gives false.
            isSilent = Boolean.parseBoolean(extras.getString("silent"));
        }
        if (extras.containsKey("mute")) {
            isMuted = Boolean.parseBoolean(extras.getString("mute"));
        }

        String msg = extras.getString("message");
        if (msg == null || action == null) {
            return;
        }

        // A missing id defaults to "0", and 0 is later read as absent. For example, a
        // notification_id of 0 is not forwarded to the activity.
        long statusId = Long.valueOf(extras.getString("status_id", "0"));
        long commentId = Long.valueOf(extras.getString("comment_id", "0"));
        long notificationID = Long.parseLong(extras.getString("notification_id", "0"));
        if (isSilent || msg.isEmpty()) {
            return;
        }
        String activity = null;
        // The title comes from the message column of the locally stored broadcast. If no row is
        // found, activity stays null and the plain title is used.
        Cursor broadcastCursor = BroadcastContract.getBroadcastById(statusId);
        if (broadcastCursor.moveToFirst()) {
            activity = broadcastCursor.getString(broadcastCursor.getColumnIndex("message"));
        }
        broadcastCursor.close();

        Intent backIntent;
        Intent targetIntent;
        targetIntent = new Intent(context, CommentsActivity.class);
        targetIntent.putExtra("status_id", statusId);
        // The comment id is forwarded only for view_mention actions. Other comment actions open
        // the status without it.
        if (commentId != 0 && action.equals("view_mention")) {
            targetIntent.putExtra("comment_id", commentId);
        }
        if (notificationID != 0) {
            targetIntent.putExtra("notification_id", notificationID);
        }
        // getActivities starts backIntent and then targetIntent, so Back from the comments screen
        // returns to GroupUpMain. NEW_TASK together with CLEAR_TASK replaces any existing task
        // rather than stacking on it.
        backIntent = new Intent(context, GroupUpMain.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The status id is set as the intent action, so each status keeps a PendingIntent of its
        // own under request code 1000 and FLAG_UPDATE_CURRENT only refreshes that status's extras.
        targetIntent.setAction(String.valueOf(statusId));
        PendingIntent contentIntent = PendingIntent.getActivities(context, 1000,
                new Intent[]{backIntent, targetIntent}, PendingIntent.FLAG_UPDATE_CURRENT);

        String title;
        String contentText;
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        if (activity != null) {
            title = String.format("GroupUp: %s", activity);
        } else {
            title = "GroupUp";
        }
        inboxStyle.setBigContentTitle(title);

        // The first comment for a status draws a random id and stores it. Later comments reuse
        // that id, so notify() replaces the notification instead of adding another one.
        Integer notifId = keyNotifIdMap.get(statusId);
        if (notifId == null) {
            notifId = randomizer.nextInt();
            keyNotifIdMap.put(statusId, notifId);
        }
        ArrayList<String> messages = statusCommentsMap.get(statusId);
        if (messages == null) {
            messages = new ArrayList<>();
            messages.add(msg);
        } else {
            messages.add(msg);
        }
        // Every collected line is added to the inbox style. For example, one line shows the
        // message itself as the collapsed text. Two to seven lines show empty collapsed text. Ten
        // lines show "You have 10 comments" with the summary "+3 more comments(s)".
        int size = messages.size();
        for (int i = 0; i < size; i++) {
            inboxStyle.addLine(messages.get(i));
        }
        if (size == 1) {
            contentText = msg;
        } else {
            contentText = "";
            if (size >= 8) {
                contentText = String.format("You have %d comments", size);
                inboxStyle.setSummaryText("+" + (size - 7) + " more comments(s)");
            }
        }
        statusCommentsMap.put(statusId, messages);
        showNotification(context, notifId, contentIntent, null, title, contentText, null, inboxStyle, isMuted, null);
    }

    /**
     * Posts nothing for a null bundle or an empty message. The Like branch also posts nothing
     * unless its checks pass. Each branch sets the tap target, style and optional action, and all
     * of them share a single showNotification call at the end.
     */
    public static void showViewStatusNotification(Context context, Bundle bundle) {
        PendingIntent contentIntent = null;
        if (bundle != null) {
            String msg = bundle.getString("message", "");
            String broadcastToOpen = bundle.getString("status_id", "0");
            String userId = bundle.getString("id", "0");

            if (msg.length() != 0) {
                String title = "GroupUp";
                String contentText = msg;
                boolean isPoll = bundle.getString("poll", "false").equals("true");
                boolean showActions = bundle.getString("action_button", "false").equals("true");
                long notificationID = Long.parseLong(bundle.getString("notification_id", "0"));
                long statusId = Long.valueOf(bundle.getString("status_id", "0"));

                boolean isMuted = false;
                if (bundle.containsKey("mute")) {
                    isMuted = Boolean.parseBoolean(bundle.getString("mute"));
                }
                // The id comes from GcmIntentService.NotificationID, not from keyNotifIdMap, so
                // these notifications are not grouped by status the way comments are.
                int notifId = GcmIntentService.NotificationID.getID();
                NotificationCompat.Style notifStyle = null;
                Intent backIntent;
                Intent targetIntent;
                String soundPath = bundle.getString("sound", null);
                NotificationCompat.Action notificationAction = null;
                Bitmap largIcon = null;
                if (showActions) {
                    if (isPoll) {
                        backIntent = new Intent(context, GroupUpMain.class);
                        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        backIntent.putExtra("shouldRefresh", true);
                        targetIntent = new Intent(context, DiscoverDetailActivity.class);
                        targetIntent.putExtra("status_id", Long.valueOf(broadcastToOpen));
                        if (notificationID != 0) {
                            targetIntent.putExtra("notification_id", notificationID);
                        }
                        targetIntent.setAction(broadcastToOpen);
                        // Request code 133 is shared by every status-opening intent. Setting the
                        // action to the status id keeps the intents for different statuses
                        // distinct, and FLAG_ONE_SHOT lets each one fire once.
                        contentIntent = PendingIntent.getActivities(context, 133,
                                new Intent[]{backIntent, targetIntent}, PendingIntent.FLAG_ONE_SHOT);
                        String pollType = bundle.getString("type","");
                        boolean notificationsEnabled = true;
                        // If the settings table has no row, notificationsEnabled stays true.
                        Cursor cursor = SettingsContract.getSettings();
                        if (cursor.moveToFirst())
                        {
                            notificationsEnabled = cursor.getInt(cursor.getColumnIndex("friends_post_setting")) == 1;
                        }
                        cursor.close();
                        // Returning here skips showNotification entirely. With action buttons on,
                        // a poll is posted only when the type is new_poll and friends_post_setting
                        // equals 1.
                        if(!notificationsEnabled || !pollType.equals("new_poll")) return;
                        Intent interestedIntent = new Intent();
                        interestedIntent.setAction( "com.evtetia.groupup.actions.BROADCAST_LIKE" );
                        // The status id string must fit in an int here, although it is parsed as a
                        // long everywhere else. A larger value throws NumberFormatException.
                        interestedIntent.putExtra( "requestId", Integer.parseInt( broadcastToOpen ) );
                        // Passes the id this notification is posted under, so the code that
                        // handles the Like broadcast can find it.
                        interestedIntent.putExtra( "notificationId",notifId );
                        // The status id is the request code, so each poll's Like button keeps
                        // a PendingIntent of its own.
                        PendingIntent interestedPendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt( broadcastToOpen ),
                                interestedIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The Like button sends the broadcast built above. Tapping the
                        // notification body still opens the discover detail screen.
                        notificationAction =
                        new NotificationCompat.Action.Builder(R.drawable.ic_action_favorite_notif,
                                "Like", interestedPendingIntent)
                                .build();
                    }else{
                        backIntent = new Intent(context, GroupUpMain.class);
                        backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        backIntent.putExtra("shouldRefresh", true);
                        targetIntent = new Intent(context, DiscoverDetailActivity.class);
                        targetIntent.putExtra("status_id", Long.valueOf(broadcastToOpen));
                        if (notificationID != 0) {
                            targetIntent.putExtra("notification_id", notificationID);
                        }
                        targetIntent.setAction(broadcastToOpen);
                        contentIntent = PendingIntent.getActivities(context, 133,
                                new Intent[]{backIntent, targetIntent}, PendingIntent.FLAG_ONE_SHOT);
                    }
                } else if (isPoll) {
                    String pollType = bundle.getString("type","");
                    switch(pollType)
                    {
                        // When userId is "0", contentIntent stays null. showNotification then sets
                        // no tap target, and tapping the notification opens nothing.
                        case "like_own":
                            if (!userId.equals("0")) {
                                String activity = null;
                                Cursor broadcastCursor = BroadcastContract.getBroadcastById(statusId);
                                if (broadcastCursor.moveToFirst()) {
                                    activity = broadcastCursor.getString(broadcastCursor.getColumnIndex("message"));
                                }

                                broadcastCursor.close();

                                if (activity != null) {
                                    title = String.format("GroupUp: %s", activity);
                                }

                                try {
                                    // get() blocks until Glide delivers the 250 by 250
                                    // circle-cropped bitmap, so this must run off the main thread.
                                    // On failure largIcon stays null and the launcher icon is
                                    // used.
                                    largIcon = Glide.with(context).load(ImageLoaderUtil.getProfileUrl(context,userId)).asBitmap().transform(new CropCircleTransformation(Glide.get(context).getBitmapPool())).into(250,250).get();
                                } catch (InterruptedException | ExecutionException e) {
                                    e.printStackTrace();
                                }

                                backIntent = new Intent(context, GroupUpMain.class);
                                backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                backIntent.putExtra("shouldRefresh", true);
                                targetIntent = new Intent(context, PersonActivity.class);
                                targetIntent.putExtra("guId", userId);
                                if (notificationID != 0) {
                                    targetIntent.putExtra("notification_id", notificationID);
                                }
                                targetIntent.setAction(userId);
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                stackBuilder.addParentStack(GroupUpMain.class);
                                stackBuilder.addNextIntent(targetIntent);
                                // Request code 1000 is also used for comment notifications. The
                                // user id set as the action keeps these intents apart from those
                                // keyed by status id.
                                contentIntent = PendingIntent.getActivities(context, 1000,
                                        new Intent[]{backIntent, targetIntent}, PendingIntent.FLAG_ONE_SHOT);
                            }
                        break;
                        case "like_other":
                            backIntent = new Intent(context, GroupUpMain.class);
                            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            backIntent.putExtra("shouldRefresh", true);
                            targetIntent = new Intent(context, DiscoverDetailActivity.class);
                            targetIntent.putExtra("status_id", Long.valueOf(broadcastToOpen));
                            if (notificationID != 0) {
                                targetIntent.putExtra("notification_id", notificationID);
                            }
                            targetIntent.setAction(broadcastToOpen);
                            contentIntent = PendingIntent.getActivities(context, 133,
                                    new Intent[]{backIntent, targetIntent}, PendingIntent.FLAG_ONE_SHOT);
                            break;
                        default:
                            backIntent = new Intent(context, GroupUpMain.class);
                            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            backIntent.putExtra("shouldRefresh", true);
                            targetIntent = new Intent(context, DiscoverDetailActivity.class);
                            targetIntent.putExtra("status_id", Long.valueOf(broadcastToOpen));
                            if (notificationID != 0) {
                                targetIntent.putExtra("notification_id", notificationID);
                            }
                            targetIntent.setAction(broadcastToOpen);
                            contentIntent = PendingIntent.getActivities(context, 133,
                                    new Intent[]{backIntent, targetIntent}, PendingIntent.FLAG_ONE_SHOT);
                            break;
                    }
                    // Every poll type gets the full message as expanded big text.
                    notifStyle = new NotificationCompat.BigTextStyle().bigText(msg);
                } else {
                    backIntent = new Intent(context, GroupUpMain.class);
                    backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    backIntent.putExtra("shouldRefresh", true);
                    // Without a user id, no tap target is set, and the notification only shows the
                    // message.
                    if (!userId.equals("0")) {
                        targetIntent = new Intent(context, PersonActivity.class);
                        targetIntent.putExtra("guId", userId);
                        if (notificationID != 0) {
                            targetIntent.putExtra("notification_id", notificationID);
                        }
                        targetIntent.setAction(userId);
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addParentStack(GroupUpMain.class);
                        stackBuilder.addNextIntent(targetIntent);
                        contentIntent = PendingIntent.getActivities(context, 1000,
                                new Intent[]{backIntent, targetIntent}, PendingIntent.FLAG_ONE_SHOT);
                    }
                    notifStyle = new NotificationCompat.BigTextStyle().bigText(contentText);
                }

                showNotification(context, notifId, contentIntent, notificationAction, title, contentText, largIcon, notifStyle, isMuted, soundPath);
            }
        }
    }

    /**
     * Every notification is posted through here. Null optional arguments are skipped, except a
     * null large icon, which falls back to the launcher icon.
     */
    private static void showNotification(Context context, int notifId, @Nullable PendingIntent contentIntent, @Nullable NotificationCompat.Action notifAction, String title, String contentText, @Nullable Bitmap largeIcon, @Nullable NotificationCompat.Style notifStyle, boolean isMuted, @Nullable String soundPath) {
        // The background image only applies when the notification is shown on a wearable.
        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setBackground( BitmapFactory.decodeResource(
                                context.getResources(),
                                R.drawable.background_wear));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(contentText)
                .extend(wearableExtender)
                .setLights(0x3FCBEB, 2000, 4000)
                .setSmallIcon(R.drawable.ic_marker_activity);

        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }

        if (notifAction != null) {
            builder.addAction(notifAction);
        }

        if(largeIcon == null){
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_launcher));
        }else{
           builder.setLargeIcon(largeIcon);
        }

        if (notifStyle != null) {
            builder.setStyle(notifStyle);
        }

        // Sound, vibration and flags are set on the built Notification's public fields, so they
        // must come after build().
        Notification notification = builder.build();

        if (!isMuted) {
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (soundPath != null) {
            // The sound extra is used as a resource name in res/raw. Vibration is enabled whenever
            // a custom sound is given, even when muted.
            notification.sound =  Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundPath);
            notification.defaults |=Notification.DEFAULT_VIBRATE;
        }
        // The notification is removed once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // Posting under an id that is already showing replaces that notification, which is how
        // comment lists update in place.
        mNotificationManager.notify(notifId, notification);
    }

}
