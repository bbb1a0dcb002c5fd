/*
 * Turns incoming push intents into app events and, when no screen takes an event, into system
 * notifications or background tasks. onHandleIntent loads the stored user row and asks
 * insertNotification to sync the notification inbox. It then registers itself and posts an event
 * chosen by the gu_action extra on the default EventBus. If nothing subscribes to that event,
 * EventBus hands a NoSubscriberEvent back to onEvent within the same post. onEvent reads the
 * messageType field set earlier and builds a notification or starts a task for the action, after
 * which the instance leaves the bus and the wake lock is released.
 */
package com.evtetia.groupup.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.LoginContract;
import com.evtetia.groupup.db.contracts.NotificationsContract;
import com.evtetia.groupup.db.contracts.SettingsContract;
import com.evtetia.groupup.events.BroadcastEvent;
import com.evtetia.groupup.events.ChatEvent;
import com.evtetia.groupup.events.CommentEvent;
import com.evtetia.groupup.events.CreateEvent;
import com.evtetia.groupup.events.FavoriteRequestEvent;
import com.evtetia.groupup.events.GCMEvent;
import com.evtetia.groupup.events.GuestEvent;
import com.evtetia.groupup.events.MentionEvent;
import com.evtetia.groupup.events.NoEvent;
import com.evtetia.groupup.events.NotificationEvent;
import com.evtetia.groupup.tasks.CommentsTask;
import com.evtetia.groupup.tasks.FetchStatusTask;
import com.evtetia.groupup.tasks.NotificationCenterTask;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.utils.NotificationsUtil;
import com.evtetia.groupup.utils.UserUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Handles incoming GCM pushes.
 */
public class GcmIntentService extends IntentService {

    NotificationCompat.Builder builder;
    /**
     * User id, email and device id are loaded in onHandleIntent; they keep their last values when
     * a later lookup finds no row, because one service instance may handle several queued intents.
     */
    private String mId = "";
    private String mUsername = "";
    private String mDeviceId = "";

    /**
     * Overwritten by each notification branch in onEvent just before that branch hands it to its
     * builder.
     */
    private PendingIntent contentIntent;

    /**
     * Push token read from the fc_token column along with the user details.
     */
    private String mToken = "";


    /**
     * Obtained in onEvent only for regular messages, before the action switch that uses it.
     */
    private NotificationManagerCompat mNotificationManager;

    /**
     * Written in onHandleIntent and read in onEvent; the two agree because onEvent runs inside the
     * post made while handling the same intent.
     */
    private String messageType;

    /**
     * Fixed notification ids: a notify with an id already showing replaces that notification, so
     * pushes from this class that share an id replace each other, and view_friends_available also
     * uses 108.
     */
    private static final int PROFILE_NOTIFICATION = 108;
    private static final int CREATE_NOTIFICATION = 109;

    /**
     * The name passed to super names the worker thread on which onHandleIntent runs, one intent at
     * a time.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Process-wide counter that hands out 1, 2, 3 and so on; incrementAndGet gives concurrent
     * callers distinct values, and the count wraps to negative after Integer.MAX_VALUE.
     */
    public static class NotificationID {
        private static final AtomicInteger counter = new AtomicInteger(0);
        public static int getID() {
            return counter.incrementAndGet();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Extras may be null here; the gu_action check further down tests for that before extras
        // is used.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        messageType = gcm.getMessageType(intent);

        Cursor mDetails = LoginContract.getUserDetails();
        // Only the first row is read; with no row the fields keep their earlier values and
        // handling still continues.
        if(mDetails.moveToFirst()) {
            mId = mDetails
                    .getString(mDetails.getColumnIndex("user_id"));
            mUsername = mDetails
                    .getString(mDetails.getColumnIndex("email"));
            // The device id is the text "and|" followed by the platform ANDROID_ID for this
            // device.
            mDeviceId = "and|" +
                    Settings.Secure.getString(getApplicationContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);

            //get the token
            mToken = mDetails.getString(mDetails.getColumnIndex("fc_token"));
        }
        // Closed as soon as the values are copied into fields; nothing below uses the cursor.
        mDetails.close();

        // mUsername starts as an empty string, so handling is skipped only when the email column
        // itself held null.
        if( mUsername != null ) {
            // Pushes with no extras or no gu_action are neither stored nor posted; only the wake
            // lock is released.
            if (extras != null && extras.getString("gu_action") != null) {
                //Make sure to add notification to our db
                insertNotification(extras);

                // Each branch wraps the extras in an event type chosen by this string, and any
                // action without its own branch falls to NoEvent.
                String action = extras.getString("gu_action", "");
                switch (action) {

                    case "view_message":

                        // Registering before the post lets EventBus return a NoSubscriberEvent to
                        // onEvent here when no screen subscribes to ChatEvent; every branch
                        // repeats this register-then-post step.
                        ChatEvent chatEvent = new ChatEvent(extras);
                        if(!EventBus.getDefault().isRegistered(this)){
                            EventBus.getDefault().register((this));
                        }
                        // With the default posting-thread delivery, post returns only after every
                        // subscriber has run, including the NoSubscriberEvent trip to onEvent.
                        EventBus.getDefault().post(chatEvent);


                        break;

                    case "view_status":
                        // A guest's answer to a plan comes as a view_status push whose message
                        // says they are interested or busy.
                        String statusMessage = extras.getString("message", "");
                        // contains matches the phrase anywhere in the text, so "Ann is busy. Maybe
                        // later" counts as a guest answer, while "Ann is busy" without the period
                        // does not.
                        if(statusMessage.contains("is interested.") || statusMessage.contains("is busy.")) {
                            GuestEvent guestEvent = new GuestEvent(extras);
                            if(!EventBus.getDefault().isRegistered(this)){
                                EventBus.getDefault().register((this));
                            }
                            EventBus.getDefault().post(guestEvent);

                        } else {
                            // Every other view_status message is posted as a BroadcastEvent.
                            BroadcastEvent broadcastEvent = new BroadcastEvent(extras);
                            if(!EventBus.getDefault().isRegistered(this)){
                                EventBus.getDefault().register((this));
                            }
                            EventBus.getDefault().post(broadcastEvent);

                        }
                        break;

                    case "gu_friend_request":
                        FavoriteRequestEvent favoriteRequestEvent = new FavoriteRequestEvent(extras);
                        if(!EventBus.getDefault().isRegistered(this)){
                            EventBus.getDefault().register((this));
                        }
                        EventBus.getDefault().post(favoriteRequestEvent);
                        break;

                    // create_broadcast, view_comment_thread and view_mention each have a matching
                    // case in onEvent that runs when no screen subscribes.
                    case "create_broadcast":
                        CreateEvent createEvent = new CreateEvent(extras);
                        if(!EventBus.getDefault().isRegistered(this)){
                            EventBus.getDefault().register((this));
                        }
                        EventBus.getDefault().post(createEvent);
                        break;

                    case "view_comment_thread":
                        CommentEvent commentEvent = new CommentEvent(extras);
                        if(!EventBus.getDefault().isRegistered(this)){
                            EventBus.getDefault().register((this));
                        }
                        EventBus.getDefault().post(commentEvent);
                        break;

                    case "view_mention":
                        MentionEvent mentionEvent = new MentionEvent(extras);
                        if(!EventBus.getDefault().isRegistered(this)){
                            EventBus.getDefault().register((this));
                        }
                        EventBus.getDefault().post(mentionEvent);
                        break;

                    default:
                        // view_profile and view_friends_available reach the bus only through this
                        // branch, so the action string is passed along with the extras for
                        // onEvent's switch.
                        NoEvent noEvent = new NoEvent(extras, action);
                        if(!EventBus.getDefault().isRegistered(this)){
                            EventBus.getDefault().register((this));
                        }
                        EventBus.getDefault().post(noEvent);
                        break;
                }
                // The post has run every callback, so this instance leaves the bus even when a
                // screen took the event and onEvent never came.
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Called by EventBus on the posting thread when an event posted while this instance is
     * registered had no subscriber. Unregistering first keeps later, unrelated posts from landing
     * here, and the unregister check in onHandleIntent then finds the instance already gone.
     */
    public void onEvent(NoSubscriberEvent event) {
        EventBus.getDefault().unregister(this);
        // Events posted by other parts of the app can arrive here as well; only GCMEvent wrappers
        // are acted on.
        if (event.originalEvent instanceof GCMEvent) {
            GCMEvent gcmEvent = (GCMEvent) event.originalEvent;
            if (gcmEvent != null) {
                Bundle extras = gcmEvent.getExtras();
                if (extras != null) {
                    Timber.i("Received: " + extras.toString());

                    // Send-error and deleted-message types are only logged; only
                    // MESSAGE_TYPE_MESSAGE leads to a notification or a task.
                    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                        Timber.d("Send error: " + extras.toString());
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                        Timber.d("Deleted messages on server: " + extras.toString());
                        // If it's a regular GCM message, do some work.
                    } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        mNotificationManager = NotificationManagerCompat.from(this);
                        // Post notification of received message.
                        String msg = extras.getString("message");

                        // Actions with no case here, such as view_message or gu_friend_request,
                        // match nothing, and nothing is shown for them.
                        switch (gcmEvent.getGuAction()) {

                            case "view_status":
                                // Fetch status then send notification
                                FetchStatusTask getStatus = new FetchStatusTask(this, extras);
                                // FetchStatusTask fetches the status, and observeOn moves the
                                // callbacks to an io thread. Each onNext shows the notification
                                // through NotificationsUtil, while a failed fetch is only logged
                                // and shows nothing.
                                getStatus.execute(this)
                                        .observeOn(Schedulers.io())
                                        .subscribe(new Subscriber<Void>() {
                                            @Override
                                            public void onCompleted() {

                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                Timber.e(e, e.getMessage());
                                            }

                                            @Override
                                            public void onNext(Void aVoid) {
                                                NotificationsUtil.showViewStatusNotification(getBaseContext(), extras);
                                            }

                                        });

                                break;

                            case "view_profile":
                                // These variables are sent by the server, silent is for not creating notifications
                                boolean isSilent = false;
                                // parseBoolean is true only for "true" in any letter case, so
                                // "TRUE" silences the push while "1" or "yes" leave isSilent
                                // false.
                                if (extras.getString("silent") != null) {
                                    String silentValue = extras.getString("silent");
                                    isSilent = Boolean.parseBoolean(silentValue);
                                }

                                // If mute, sound and vibration be disabled
                                boolean isMuted = false;
                                // Parsed the same way; a mute value of "true" keeps the sound and
                                // vibration defaults from being added after build.
                                if (extras.getString("mute") != null) {
                                    String mutedValue = extras.getString("mute");
                                    isMuted = Boolean.parseBoolean(mutedValue);
                                }

                                // A missing notification_id becomes 0, and 0 means no id extra is
                                // put on the intent below.
                                long notificationID = Long.parseLong(extras.getString("notification_id", "0"));

                                // A silent push still syncs and posts as above, but no
                                // notification is built for it.
                                if (!isSilent) {
                                    String personId = extras.getString("id", "0");
                                    // Without an id extra the default "0" suppresses the
                                    // notification, since there is no person to open.
                                    if(!personId.equals("0")) {
                                        Intent notifyingIntent =
                                                new Intent(this, PersonActivity.class);
                                        notifyingIntent.putExtra("guId", personId);
                                        if(notificationID != 0) {
                                            notifyingIntent.putExtra("notification_id", notificationID);
                                        }
                                        // GroupUpMain is placed under PersonActivity in the
                                        // stacked intents, so Back from the person screen lands on
                                        // the main screen; CLEAR_TASK on the root intent asks for
                                        // any existing task to be cleared.
                                        Intent i = new Intent(this, GroupUpMain.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        // Request code 1000 is shared with the friends-available
                                        // case; FLAG_UPDATE_CURRENT puts a newer push's extras into
                                        // a pending one, so its tap opens the newest person.
                                        contentIntent = PendingIntent.getActivities(this, 1000,
                                                new Intent[]{i, notifyingIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                                        //Setup notification support for Android Wear
                                        NotificationCompat.WearableExtender wearableExtender =
                                                new NotificationCompat.WearableExtender()
                                                        .setBackground(BitmapFactory.decodeResource(
                                                                getResources(),
                                                                R.drawable.background_wear
                                                        ));
                                        // The builder is set up the same way in all three
                                        // notification branches: launcher large icon, fixed title,
                                        // msg as ticker and expanded text, lights on for 2000 ms
                                        // and off for 4000 ms, and the Wear background.
                                        NotificationCompat.Builder mBuilder =
                                                new NotificationCompat.Builder(this)
                                                        .setLargeIcon(
                                                                BitmapFactory.decodeResource(
                                                                        this.getResources(),
                                                                        R.drawable.ic_launcher))
                                                        .setSmallIcon(R.drawable.ic_marker_activity)
                                                        .setContentTitle("GroupUp")
                                                        .setTicker(msg)
                                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                                .bigText(msg))
                                                        .setLights(0x3FCBEB, 2000, 4000)
                                                        .setContentIntent(contentIntent)
                                                        .extend(wearableExtender)
                                                        .setContentText(msg);

                                        // Sound and vibration are OR-ed into the built
                                        // notification's defaults rather than set on the builder,
                                        // so an unmuted push gets both and a muted one keeps only
                                        // what the builder set.
                                        Notification notification = mBuilder.build();

                                        if (!isMuted) {
                                            notification.defaults |= Notification.DEFAULT_SOUND;
                                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                                        }
                                        // AUTO_CANCEL removes the notification once it is tapped.
                                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                        // With id 108, a newer profile or friends-available
                                        // notification replaces this one.
                                        mNotificationManager.notify(PROFILE_NOTIFICATION, notification);
                                    }
                                }
                                break;

                            case "create_broadcast":

                                // These variables are sent by the server, silent is for not creating notifications
                                boolean isSilent2 = false;
                                if (extras.getString("silent") != null) {
                                    String silentValue = extras.getString("silent");
                                    isSilent2 = Boolean.parseBoolean(silentValue);
                                }

                                // If mute, sound and vibration be disabled
                                boolean isMuted2 = false;
                                if (extras.getString("mute") != null) {
                                    String mutedValue = extras.getString("mute");
                                    isMuted2 = Boolean.parseBoolean(mutedValue);
                                }

                                // Unlike view_profile, this id is put on the intent even when it
                                // is 0.
                                long notificationID2 = Long.parseLong(extras.getString("notification_id", "0"));

                                if (!isSilent2) {
                                    // A blast_id that is not a number makes valueOf throw
                                    // NumberFormatException, which the catch below prints, so no
                                    // notification is shown; a missing blast_id gives 0 and a
                                    // notification is still shown.
                                    long blastId = 0;
                                    try {
                                        blastId = Long.valueOf(extras.getString("blast_id", "0"));
                                        Intent notifyingIntent =
                                                new Intent(this, NewBroadcastActivity.class);
                                        notifyingIntent.putExtra("blast_id", blastId);
                                        notifyingIntent.putExtra("notification_id",
                                                notificationID2);


                                        Intent i = new Intent(this, GroupUpMain.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        // Request code 100 keeps this PendingIntent apart from the
                                        // 1000 used by the profile and friends-available cases;
                                        // FLAG_UPDATE_CURRENT lets a newer create push refresh a
                                        // pending intent's extras.
                                        contentIntent = PendingIntent.getActivities(this, 100,
                                                new Intent[]{i, notifyingIntent}, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                                        //Setup notification support for Android Wear
                                        NotificationCompat.WearableExtender wearableExtender2 =
                                                new NotificationCompat.WearableExtender()
                                                        .setBackground(BitmapFactory.decodeResource(
                                                                getResources(),
                                                                R.drawable.background_wear
                                                        ));
                                        NotificationCompat.Builder mBuilder2 =
                                                new NotificationCompat.Builder(this)
                                                        .setLargeIcon(
                                                                BitmapFactory.decodeResource(
                                                                        this.getResources(),
                                                                        R.drawable.ic_launcher))
                                                        .setSmallIcon(R.drawable.ic_marker_activity)
                                                        .setContentTitle("GroupUp")
                                                        .setTicker(msg)
                                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                                .bigText(msg))
                                                        .setLights(0x3FCBEB, 2000, 4000)
                                                        .setContentIntent(contentIntent)
                                                        .extend(wearableExtender2)
                                                        .setContentText(msg);

                                        Notification notification2 = mBuilder2.build();

                                        if (!isMuted2) {
                                            notification2.defaults |= Notification.DEFAULT_SOUND;
                                            notification2.defaults |= Notification.DEFAULT_VIBRATE;
                                        }
                                        notification2.flags |= Notification.FLAG_AUTO_CANCEL;
                                        // With id 109, a newer create notification replaces the
                                        // older one.
                                        mNotificationManager.notify(CREATE_NOTIFICATION, notification2);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                break;

                            case "view_comment_thread":
                                // A missing status_id becomes 0; CommentsTask gets the id and the
                                // extras, and this method builds no notification.
                                long status = Long.valueOf(extras.getString("status_id", "0"));
                                CommentsTask updateComment = new CommentsTask(this, status, extras);
                                updateComment.execute();
                                break;
                            case "view_friends_available":
                                boolean available = true;
                                // The stored setting decides whether the push is shown: with no
                                // settings row the default of true stays, an available_setting of
                                // 1 allows it, and 0 or any other value blocks it.
                                Cursor settings = SettingsContract.getSettings();
                                if (settings.moveToFirst()) {
                                    int av = settings.getInt(settings.getColumnIndex("available_setting"));
                                    if (av == 1) {
                                        available = true;
                                    } else {
                                        available = false;
                                    }
                                }
                                settings.close();
                                if(available) {
                                    boolean isSilent3 = false;
                                    if (extras.getString("silent") != null) {
                                        String silentValue = extras.getString("silent");
                                        isSilent3 = Boolean.parseBoolean(silentValue);
                                    }

                                    boolean isMuted3 = false;
                                    if (extras.getString("mute") != null) {
                                        String mutedValue = extras.getString("mute");
                                        isMuted3 = Boolean.parseBoolean(mutedValue);
                                    }

                                    // Unlike the other two branches, this one reads no
                                    // notification_id and puts no id extra on the intent.
                                    if (!isSilent3) {

                                        // Only GroupUpMain is started, with show_available set;
                                        // NEW_TASK and CLEAR_TASK are set directly because no
                                        // intent is stacked under it.
                                        Intent notifyingIntent =
                                                new Intent(this, GroupUpMain.class);
                                        notifyingIntent.putExtra("show_available", true);

                                        notifyingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                        // Without FLAG_UPDATE_CURRENT, an existing matching
                                        // PendingIntent is returned with its old extras unchanged.
                                        contentIntent = PendingIntent.getActivities(this, 1000,
                                                new Intent[]{notifyingIntent}, PendingIntent.FLAG_ONE_SHOT);

                                        //Setup notification support for Android Wear
                                        NotificationCompat.WearableExtender wearableExtender =
                                                new NotificationCompat.WearableExtender()
                                                        .setBackground(BitmapFactory.decodeResource(
                                                                getResources(),
                                                                R.drawable.background_wear
                                                        ));
                                        NotificationCompat.Builder mBuilder =
                                                new NotificationCompat.Builder(this)
                                                        .setLargeIcon(
                                                                BitmapFactory.decodeResource(
                                                                        this.getResources(),
                                                                        R.drawable.ic_launcher))
                                                        .setSmallIcon(R.drawable.ic_marker_activity)
                                                        .setContentTitle("GroupUp")
                                                        .setTicker(msg)
                                                        .setStyle(new NotificationCompat.BigTextStyle()
                                                                .bigText(msg))
                                                        .setLights(0x3FCBEB, 2000, 4000)
                                                        .setContentIntent(contentIntent)
                                                        .extend(wearableExtender)
                                                        .setContentText(msg);

                                        Notification notification = mBuilder.build();

                                        if (!isMuted3) {
                                            notification.defaults |= Notification.DEFAULT_SOUND;
                                            notification.defaults |= Notification.DEFAULT_VIBRATE;
                                        }
                                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                        // Shares id 108 with view_profile, so each of these
                                        // notifications replaces the other.
                                        mNotificationManager.notify(PROFILE_NOTIFICATION, notification);
                                    }
                                }
                                break;
                            case "view_mention":
                                // Handled the same way as view_comment_thread.
                                long status2 = Long.valueOf(extras.getString("status_id", "0"));
                                CommentsTask updateComment2 = new CommentsTask(this, status2, extras);
                                updateComment2.execute();
                                break;
                        }
                    }
                }
            }
        }

    }

    private void insertNotification(Bundle extras) {
        // The inbox is synced only for pushes that carry a notification_id.
        if(extras.containsKey("notification_id")){

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // 0 is the value before any sync has stored a mark; it is sent as null below, not as
            // 0.
            Long lastNotifTimestamp = preferences.getLong("pref_last_notification_timestamp", 0);


            UserUtil userUtil = UserUtil.getInstance();

            // Credentials come from UserUtil, not from the fields loaded in onHandleIntent.
            // observeOn puts onNext and onError on the main thread, which may be after
            // onHandleIntent has returned.
            NotificationCenterTask.fetchNotifications(getApplication(),
                    lastNotifTimestamp == 0 ? null : lastNotifTimestamp,
                    userUtil.getAuthMap(),
                    userUtil.mToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<com.evtetia.groupup.models.Notification>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e, e.getMessage());
                        }

                        @Override
                        public void onNext(List<com.evtetia.groupup.models.Notification> newNotifications) {
                            // An empty list leaves the stored mark and the local table as they
                            // are, but the NotificationEvent below is still posted.
                            if(!newNotifications.isEmpty()) {

                                // The first element's timestamp becomes the mark sent with the
                                // next sync, so this depends on the order in which the fetch
                                // returns the list.
                                com.evtetia.groupup.models.Notification lastNotification = newNotifications.get(0);

                                SharedPreferences preferences =
                                        PreferenceManager.getDefaultSharedPreferences(
                                                getApplicationContext());

                                // apply writes in the background, and the mark is saved before the
                                // rows are added to the table.
                                preferences.edit().putLong("pref_last_notification_timestamp",
                                        lastNotification.getTimestamp()).apply();

                                NotificationsContract.addNotifications(newNotifications);
                            }

                            Timber.d("Inbox call triggered: %s", extras.toString());

                            NotificationEvent notificationEvent = new NotificationEvent(extras);
                            // Posted on the main thread whether or not new rows came in; this
                            // instance may have left the bus by then, so a NoSubscriberEvent for
                            // this post would not reach onEvent.
                            EventBus.getDefault().post(notificationEvent);
                        }
                    });
        }
    }

}
