/*
 * Robolectric tests that hand push payloads to the app's receiver and check the notifications it
 * posts and what tapping them opens. A test first calls logInBoth, which sets app, me and friend.
 * A server action such as postPlan, a comment or a poll makes the store keep a push for me.
 * lastPush picks the newest push with a given gu_action. deliver broadcasts it, asserts that the
 * receiver started GcmIntentService, and runs that service directly. waitForNotification, shown
 * and opens then inspect NotificationManager's shadow and the PendingIntents of the notifications.
 */
package com.evtetia.groupup.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.db.contracts.NotificationsContract;
import com.evtetia.groupup.ui.activities.CommentsActivity;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes as GCM delivers them to the app's receiver, built from the notifications the backend
 * replacement stored when another user acted.
 */
public class PushTest extends AppTest {

    /**
     * Set by logInBoth; every helper below reads it, so tests must call logInBoth first.
     */
    private Application app;
    private Account me;
    private Account friend;

    private void logInBoth() throws Exception {
        app = RuntimeEnvironment.getApplication();
        me = createAccount("me@example.com", "secret1", "Mia", "Moe");
        friend = createAccount("friend@example.com", "secret2", "Finn", "Fox");
        logInApp(me);
    }

    /** Hands the push to the manifest's receiver and runs the service it starts. */
    private void deliver(Map<String, String> data) {
        // The RECEIVE action, with the app's package as category and target, matches the receiver
        // declared in the manifest.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.addCategory(app.getPackageName());
        push.setPackage(app.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        app.sendBroadcast(push);
        waitFor("the receiver", () -> true);
        // The service the receiver asked to start; it is consumed here, so each deliver sees its
        // own start.
        Intent service = shadowOf(app).getNextStartedService();
        assertNotNull("the receiver starts GcmIntentService", service);
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        // The service's intent handling runs directly on the test thread, so its work has started
        // when deliver returns.
        Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
    }

    private Map<String, String> lastPush(String action) {
        List<Map<String, String>> pushes = store().pushes(me.id);
        // Scanned from the end so the newest push with that action wins, e.g. the second of two
        // comment pushes.
        for (int i = pushes.size() - 1; i >= 0; i--) {
            if (action.equals(pushes.get(i).get("gu_action"))) return pushes.get(i);
        }
        // Fails the test when the server stored no push of that action for me.
        throw new AssertionError("no " + action + " push for the user");
    }

    /**
     * Waits for a notification whose tap opens the given screen. Found by its screen, as a
     * notification of an earlier test's push may still arrive.
     */
    private Notification waitForNotification(String what, Class<?> screen) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array, because the lambda can only capture an effectively final variable
        // yet must hand back the match.
        Notification[] found = new Notification[1];
        waitFor(what, () -> {
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // Notifications without a tap intent are skipped, because opens would fail on
                // them. If several match, the last one in the manager's list is returned.
                if (notification.contentIntent != null
                        && screen.getName().equals(opens(notification).getComponent().getClassName())) {
                    found[0] = notification;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The screen the notification's tap opens: the last of the intents it starts. */
    private static Intent opens(Notification notification) {
        ShadowPendingIntent pending = shadowOf(notification.contentIntent);
        Intent[] intents = pending.getSavedIntents();
        // With several intents, such as a back stack [main, detail], the last one is the screen
        // the user lands on.
        return intents[intents.length - 1];
    }

    @Test
    public void invitationPushFetchesThePlanAndOpensItsDetail() throws Exception {
        logInBoth();
        // Friend invites me, so the store keeps a view_status push for me.
        long plan = postPlan(friend, "Surfing", false, 37.77, -122.42, me);

        deliver(lastPush("view_status"));

        Intent opened = opens(waitForNotification("the plan's notification", DiscoverDetailActivity.class));
        // The detail screen gets the posted plan's id; 0 would mean the extra is missing.
        assertEquals(plan, opened.getLongExtra("status_id", 0));
    }

    @Test
    public void commentPushOpensTheThread() throws Exception {
        logInBoth();
        // Me owns the plan and friend comments, so the comment push goes to me.
        long plan = postPlan(me, "Dinner", false, 37.77, -122.42, friend);
        JsonObject comment = new JsonObject();
        comment.addProperty("status_id", plan);
        comment.addProperty("comment", "Count me in");
        call("POST", "comment", friend.token, comment);

        deliver(lastPush("view_comment_thread"));

        Intent opened = opens(waitForNotification("the comment notification", CommentsActivity.class));
        assertEquals(plan, opened.getLongExtra("status_id", 0));
        // A comment on a second plan: the first plan's notification still opens the first plan.
        long lunch = postPlan(me, "Lunch", false, 37.77, -122.42, friend);
        comment.addProperty("status_id", lunch);
        comment.addProperty("comment", "Me too");
        call("POST", "comment", friend.token, comment);
        deliver(lastPush("view_comment_thread"));
        waitFor("the second comment notification", () -> shown("Me too").size() == 1);
        // The first notification still carries the first plan's id after the second arrives.
        assertEquals(plan, opens(shown("Count me in").get(0)).getLongExtra("status_id", 0));
        assertEquals(lunch, opens(shown("Me too").get(0)).getLongExtra("status_id", 0));
    }

    @Test
    public void commentPushWithTheThreadOpenRefreshesItInstead() throws Exception {
        logInBoth();
        long plan = postPlan(me, "Dinner", false, 37.77, -122.42, friend);
        // Syncs the inbox so the plan is stored locally before its comment thread opens.
        new com.evtetia.groupup.tasks.StatusInboxTask(app, "noCallback").execute(app).subscribe();
        waitFor("the plan in the feed", () ->
                com.evtetia.groupup.db.contracts.BroadcastContract.getBroadcastById(plan).moveToFirst());
        Intent thread = new Intent(app, CommentsActivity.class)
                .putExtra("status_id", plan).putExtra("is_current", true);
        CommentsActivity open = Robolectric.buildActivity(CommentsActivity.class, thread).setup().get();
        JsonObject comment = new JsonObject();
        comment.addProperty("status_id", plan);
        comment.addProperty("comment", "On my way");
        call("POST", "comment", friend.token, comment);

        deliver(lastPush("view_comment_thread"));

        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView)
                open.findViewById(com.evtetia.groupup.R.id.comments_recyclerview);
        waitFor("the new comment in the open thread", () -> list.getAdapter().getItemCount() > 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the thread open, the push only refreshes the comments and posts no notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void profileAndCreatePushesOpenThePersonAndTheNewPlanScreen() throws Exception {
        logInBoth();
        // A LinkedHashMap reused for the second push: put replaces id and message.
        Map<String, String> profile = new java.util.LinkedHashMap<>();
        profile.put("gu_action", "view_profile");
        profile.put("id", friend.id);
        profile.put("message", "**Finn** added you");
        deliver(profile);
        Intent person = opens(waitForNotification("the profile notification", PersonActivity.class));
        // The person screen gets the friend's id in guId.
        assertEquals(friend.id, person.getStringExtra("guId"));
        // A second person's push: its notification opens that person.
        Account other = createAccount("other@example.com", "secret3", "Otto", "Olm");
        profile.put("id", other.id);
        profile.put("message", "**Otto** added you");
        deliver(profile);
        waitFor("the second profile notification", () -> shown("Otto").size() == 1);
        assertEquals(other.id, opens(shown("Otto").get(0)).getStringExtra("guId"));

        Map<String, String> create = new java.util.LinkedHashMap<>();
        create.put("gu_action", "create_broadcast");
        create.put("message", "Make a plan for tonight");
        deliver(create);
        waitForNotification("the create notification", NewBroadcastActivity.class);
        // A second create push: its notification opens that plan, not the first one.
        create.put("blast_id", "8");
        deliver(create);
        assertEquals(8, opens(waitForNotification("the second create notification", NewBroadcastActivity.class))
                .getLongExtra("blast_id", 0));
    }

    @Test
    public void aPushTheMainScreenTookLeavesOneNotificationForTheNextPush() throws Exception {
        logInBoth();
        postPlan(friend, "Surfing", false, 37.77, -122.42, me);
        // The main screen is resumed when the first push arrives; pausing and stopping it
        // afterwards lets the next push notify.
        ActivityController<GroupUpMain> main = Robolectric.buildActivity(GroupUpMain.class).setup();
        deliver(lastPush("view_status"));
        main.pause().stop();
        postPlan(friend, "Hiking", false, 37.77, -122.42, me);
        deliver(lastPush("view_status"));
        waitFor("the plan's notification", () -> shown("Hiking").size() > 0);
        // Gives any second, duplicate notification time to appear before counting exactly one.
        Thread.sleep(1000);
        waitFor("the notifications", () -> true);
        assertEquals(1, shown("Hiking").size());
    }

    /** The shown notifications whose text holds the given words. */
    private List<Notification> shown(String words) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> found = new java.util.ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null", so notifications without text never
            // match real words.
            if (String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(words)) found.add(notification);
        }
        return found;
    }

    @Test
    public void likeActionOfAPollLikesThatPlan() throws Exception {
        logInBoth();
        Account other = createAccount("other@example.com", "secret3", "Otto", "Olm");
        JsonObject status = new JsonObject();
        status.addProperty("message", "Board games");
        status.addProperty("show_in_public", true);
        com.google.gson.JsonArray poll = new com.google.gson.JsonArray();
        JsonObject meAsked = new JsonObject();
        meAsked.addProperty("id", Integer.parseInt(me.id));
        poll.add(meAsked);
        // Only me is asked in the poll; friend and other each post a plan with the same body.
        status.add("poll_recipients", poll);
        long first = call("POST", "status", friend.token, status).get("status_id").getAsLong();
        status.addProperty("message", "Climbing");
        long second = call("POST", "status", other.token, status).get("status_id").getAsLong();

        // The first two stored pushes are the two poll requests, in the order the plans were
        // posted.
        List<Map<String, String>> pushes = store().pushes(me.id);
        deliver(pushes.get(0));
        deliver(pushes.get(1));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counted by their text: a notification of an earlier test's push may still arrive.
        waitFor("both poll notifications", () -> shown("wants to").size() == 2);

        // Tapping Like on the first poll's notification likes the first plan, not the newest.
        Notification firstPoll = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.contentIntent != null
                    && opens(notification).getLongExtra("status_id", 0) == first) firstPoll = notification;
        }
        assertNotNull(firstPoll);
        // actions[0] is taken as the Like button; its saved intent is broadcast directly, as a tap
        // would.
        Intent like = shadowOf(firstPoll.actions[0].actionIntent).getSavedIntent();
        app.sendBroadcast(like);
        waitFor("the like on the server", () ->
                call("GET", "status/" + first, me.token, null).toString().contains("\"value\":1"));
        assertTrue(call("GET", "status/" + second, me.token, null).toString().contains("\"value\":0"));
    }

    @Test
    public void pushWithANotificationIdSyncsTheInbox() throws Exception {
        logInBoth();
        postPlan(friend, "Picnic", false, 37.77, -122.42, me);

        deliver(lastPush("view_status"));

        waitFor("the notification inbox sync", () -> {
            android.database.Cursor rows = NotificationsContract.fetchNotifications();
            // The push leads to a sync, which stores exactly one notification row.
            boolean synced = rows.getCount() == 1;
            rows.close();
            return synced;
        });
    }

    @Test
    public void installReferrerIsTaken() {
        Application app = RuntimeEnvironment.getApplication();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        referrer.putExtra("referrer", "utm_source=friend");
        // The first receiver that resolves the install-referrer action must be
        // CustomCampaignTrackingReceiver.
        assertEquals(CustomCampaignTrackingReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(referrer, 0).get(0).activityInfo.name);
        app.sendBroadcast(referrer);
        waitFor("the referrer broadcast", () -> true);
    }
}
