/*
 * Runs the friends feed tab of GroupUpMain end to end through Robolectric against the server the
 * test base provides. openFeed grants permissions, builds the activity, waits for the feed
 * fragment and then gives the device a location, and from there the tests wait for a set number of
 * cards. Cards are read by view id from the RecyclerView's children, and the adapter's item list
 * is read by reflection. Menu entries go straight to handleMenuItemClicked, as the popup's
 * listener would. Results are checked on the server, in toasts, or in the cards shown.
 */
package com.evtetia.groupup.feed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.BroadcastAlertItem;
import com.evtetia.groupup.ui.activities.CommentsActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.adapters.HappeningAdapter;
import com.evtetia.groupup.ui.base.MediaFragment;
import com.evtetia.groupup.ui.fragments.HappeningFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friends feed, GroupUpMain's first tab, against the backend replacement: Bob posts plans
 * that invite Alice, who is logged in on this device. The screen is tall so every card is laid out.
 */
@Config(qualifiers = "w400dp-h4000dp")
public class FeedTest extends AppTest {

    Account alice;
    Account bob;
    /**
     * Kept so tests can pause, resume and recreate the same activity; main must be fetched from it
     * again after a recreate.
     */
    ActivityController<GroupUpMain> controller;
    GroupUpMain main;

    void twoFriends() throws Exception {
        alice = createAccount("alice@example.com", "secret1", "Alice", "Adams");
        bob = createAccount("bob@example.com", "secret2", "Bob", "Baker");
        logInApp(alice);
    }

    /** Opens the app on the feed and gives it its first location fix, which syncs the feed. */
    void openFeed(int cards) {
        // Stores first_dashboard_visit as false before the activity is built, so the main screen
        // starts as on a later visit.
        RuntimeEnvironment.getApplication().getSharedPreferences("GroupUpMain", Context.MODE_PRIVATE)
                .edit().putBoolean("first_dashboard_visit", false).commit();
        // Robolectric's application shadow grants these at once, so no permission request can
        // block the location fix or the gallery file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(GroupUpMain.class).setup();
        main = controller.get();
        // The location is given only after the feed fragment has resumed, since that fix is what
        // makes the feed sync.
        waitFor("the feed tab", () -> main.invitesFragment != null && main.invitesFragment.isResumed());
        placeDevice(37.78, -122.41);
        // The card count is the number of visible sender names, so a wait for 0 ends as soon as no
        // cards show.
        waitFor(cards + " cards", () -> texts(R.id.broadcast_alert_name_textview).size() == cards);
    }

    RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.gu_invites_list_view);
    }

    List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View text = list().getChildAt(i).findViewById(id);
            // Only views that exist and are VISIBLE are counted; hidden ones are left out, so the
            // lists can be compared as strings.
            if (text != null && text.getVisibility() == View.VISIBLE) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    View card(int position) {
        // Child index is used as the adapter position; the tall screen lays out every card from
        // the top, so the two match.
        return list().getChildAt(position);
    }

    BroadcastAlertItem item(int position) throws Exception {
        // itemsList is a private field of HappeningAdapter, so it is read by reflection to get the
        // bound item at a position.
        Field items = HappeningAdapter.class.getDeclaredField("itemsList");
        items.setAccessible(true);
        return (BroadcastAlertItem) ((List<?>) items.get(list().getAdapter())).get(position);
    }

    /** Chooses an entry of a card's overflow menu, as the popup's listener hands it on. */
    void menu(int itemId, int position) throws Exception {
        HappeningFragment feed = main.invitesFragment;
        BroadcastAlertItem item = item(position);
        // The last argument says whether the card is Alice's own plan, found by comparing its
        // sender id with hers.
        feed.handleMenuItemClicked(itemId, item, card(position),
                item.getSender().getUserId().equals(alice.id), position);
    }

    void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Hands the feed a 40x30 picture as the gallery would, then taps Upload. */
    void pickFromGalleryAndUpload() throws Exception {
        File picture = new File(main.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Writes a 40 by 30 JPEG at quality 90 into the cache directory; try-with-resources closes
        // the stream before the file is handed on.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Gives the fragment the gallery result directly, with the file's Uri as the data, as if
        // the picker had returned it.
        main.invitesFragment.onActivityResult(MediaFragment.GALLERY_INTENT_CODE, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Runs the work the result queued on the main looper, so the upload button exists and can
        // be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.invitesFragment.getView().findViewById(R.id.upload_layout_upload_button).performClick();
    }

    JsonObject status(long id, Account as) throws Exception {
        return call("GET", "status/" + id, as.token, null);
    }

    @Test
    public void feedShowsFriendsPlansNewestFirst() throws Exception {
        twoFriends();
        postPlan(bob, "Coffee", false, 37.78, -122.41, alice);
        // Puts the two plans at least a second apart so their order on the server is fixed.
        Thread.sleep(1100);
        postPlan(bob, "Bowling", false, 37.78, -122.41, alice);
        openFeed(2);
        assertEquals("[Bob Baker, Bob Baker]", texts(R.id.broadcast_alert_name_textview).toString());
        // Bowling was posted later and comes first: newest first.
        assertEquals("[Bowling, Coffee]", texts(R.id.item_carousel_activity_message).toString());
        assertEquals("[Blue Bottle Coffee, Blue Bottle Coffee]", texts(R.id.broadcast_alert_location_textview).toString());
        assertTrue(texts(R.id.broadcast_alert_date_textview).get(0).endsWith("Future"));
    }

    @Test
    public void feedSyncsAgainOnResume() throws Exception {
        twoFriends();
        postPlan(bob, "Coffee", false, 37.78, -122.41, alice);
        openFeed(1);
        postPlan(bob, "Bowling", false, 37.78, -122.41, alice);
        // Pausing and resuming the same instance makes the feed sync again and bring in the plan
        // posted after it opened.
        controller.pause().resume();
        waitFor("the new plan", () -> texts(R.id.item_carousel_activity_message).contains("Bowling"));
    }

    @Test
    public void theFeedKeepsItsCardsOnRotation() throws Exception {
        twoFriends();
        postPlan(bob, "Coffee", false, 37.78, -122.41, alice);
        openFeed(1);
        controller.recreate();
        // recreate gives a new activity instance, so main is taken from the controller again
        // before the cards are read.
        main = controller.get();
        waitFor("the card after rotation", () -> texts(R.id.broadcast_alert_name_textview).size() == 1);
    }

    @Test
    public void heartLikesAPlan() throws Exception {
        twoFriends();
        final long id = postPlan(bob, "Coffee", false, 37.78, -122.41, alice);
        openFeed(1);
        card(0).findViewById(R.id.broadcast_alert_heart_button).performClick();
        // Matches Alice's entry in the plan's poll with value 1, as the sender's device reads it.
        waitFor("the like on the server", () -> status(id, bob).toString().contains(
                "{\"id\":" + alice.id + ",\"value\":1"));
        // Lets the main looper run delayed tasks for two seconds so the card shows the like before
        // its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[1]", texts(R.id.broadcast_likers_count_textview).toString());
        assertEquals("[Alice Adams]", texts(R.id.broadcast_alert_likes_textview).toString());
    }

    @Test
    public void quickCommentOpensTheThreadWhereAReplyReachesTheServer() throws Exception {
        twoFriends();
        final long id = postPlan(bob, "Coffee", false, 37.78, -122.41, alice);
        openFeed(1);
        // Tapping the quick comment area opens the thread screen for this plan with its id as
        // status_id.
        card(0).findViewById(R.id.broadcast_item_comment_view).performClick();
        Intent thread = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), thread.getComponent().getClassName());
        assertEquals(id, thread.getLongExtra("status_id", 0));

        // The started intent is recorded but not run, so the comment screen is built from it by
        // hand.
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, thread).setup().get();
        TextView input = (TextView) comments.findViewById(R.id.comment_message);
        input.setText("On my way");
        comments.findViewById(R.id.comment_action_button).performClick();
        waitFor("the comment on the server", () -> call("GET", "comment/thread/" + id, bob.token, null)
                .toString().contains("On my way"));
    }

    @Test
    public void likersTextOpensWhoLikedThePlan() throws Exception {
        twoFriends();
        long id = postPlan(alice, "Picnic", false, 37.78, -122.41, bob);
        call("PUT", "status/like/" + id, bob.token, new JsonObject());
        openFeed(1);
        // On one's own plan the name line shows "My GroupUp" in place of the sender's name.
        assertEquals("[My GroupUp]", texts(R.id.broadcast_alert_name_textview).toString());
        assertEquals("[Bob Baker]", texts(R.id.broadcast_alert_likes_textview).toString());
        card(0).findViewById(R.id.broadcast_alert_likes_textview).performClick();
        waitFor("the likes dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null) return false;
            ListView rows = (ListView) dialog.findViewById(R.id.broadcast_likes_listview);
            // The rows may not exist yet, so a null list ends the loop and the poll is tried
            // again.
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.friend_name);
                if (name != null && name.getText().toString().equals("Bob Baker")) return true;
            }
            return false;
        });
    }

    @Test
    public void deleteFromTheMenuRemovesTheCardAndThePlan() throws Exception {
        twoFriends();
        final long id = postPlan(alice, "Picnic", false, 37.78, -122.41, bob);
        openFeed(1);
        menu(R.id.history_delete, 0);
        confirm();
        // A reply whose result is anything other than ok, including one with no result, counts as
        // the plan being gone.
        waitFor("the plan gone from the server", () -> !"ok".equals(
                status(id, bob).has("result") ? status(id, bob).get("result").getAsString() : ""));
        waitFor("the card gone", () -> texts(R.id.broadcast_alert_name_textview).isEmpty());
    }

    @Test
    public void reportAndBlockFromTheMenu() throws Exception {
        twoFriends();
        long id = postPlan(bob, "Coffee", false, 37.78, -122.41, alice);
        openFeed(1);
        menu(R.id.popup_flag, 0);
        confirm();
        waitFor("the report toast", () -> "GroupUp flagged successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Only one flag is recorded, the one for Bob's plan.
        assertEquals(1, store().flags().size());
        assertTrue(store().flags().get(0).contains("status id " + id));

        // Blocking runs on the same card after the report, and then Bob's plan leaves the feed.
        menu(R.id.popup_block, 0);
        confirm();
        waitFor("Bob blocked on the server", () -> call("GET", "broadcastsettings/user", alice.token, null)
                .toString().contains(bob.id));
        waitFor("his plan gone from the feed", () -> texts(R.id.broadcast_alert_name_textview).isEmpty());
    }

    @Test
    public void galleryPhotoBecomesThePlansCover() throws Exception {
        twoFriends();
        final long id = postPlan(alice, "Picnic", false, 37.78, -122.41, bob);
        openFeed(1);
        menu(R.id.set_cover, 0);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser opens the gallery; the started intent shows that a picker was
        // asked for.
        chooser.getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(main).getNextStartedActivity();
        assertNotNull(gallery);

        pickFromGalleryAndUpload();
        waitFor("the cover on the server", () -> status(id, bob).getAsJsonObject("status")
                .get("cover_image_id").getAsInt() != 0);
        JsonObject status = status(id, bob).getAsJsonObject("status");
        JsonArray images = status.getAsJsonArray("images");
        assertEquals(1, images.size());
        // The cover id the server stores is the id of the one uploaded image.
        assertEquals(status.get("cover_image_id"), images.get(0).getAsJsonObject().get("image_id"));
        waitFor("the cover on the card", () -> item(0).getImageUrl() != null);
    }

    @Test
    public void carouselPhotoIsPostedAsAnImageCommentWithItsWidthAndHeight() throws Exception {
        twoFriends();
        final long id = postPlan(alice, "Picnic", false, 37.78, -122.41, bob);
        openFeed(1);
        // Targets the upload at the plan's carousel, not its cover, so the picture is posted as an
        // image comment.
        main.invitesFragment.onAddPhotoToCarousel(id);
        pickFromGalleryAndUpload();
        waitFor("the image comment on the server", () -> call("GET", "comment/thread/" + id, bob.token, null)
                .toString().contains("image/jpeg"));
        String thread = call("GET", "comment/thread/" + id, bob.token, null).toString();
        // The comment carries the bitmap's size, width 40 and height 30, as made in
        // pickFromGalleryAndUpload.
        assertTrue(thread, thread.contains("\"height\":30") && thread.contains("\"width\":40"));
    }

    @Test
    public void aCarouselPhotoTheServerRefusesIsReportedAsFailed() throws Exception {
        twoFriends();
        final long id = postPlan(alice, "Picnic", false, 37.78, -122.41, bob);
        openFeed(1);
        // Deleting the plan on the server first makes the upload below fail.
        call("DELETE", "status/" + id, alice.token, null);
        main.invitesFragment.onAddPhotoToCarousel(id);
        pickFromGalleryAndUpload();
        waitFor("the failure notice", () -> "Your Photo couldn't be uploaded. Please try again."
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void inviteButtonAddsAPreviouslyInvitedFriendToTheOwnPlan() throws Exception {
        twoFriends();
        // Bob is invited to the picnic, so he is a friend Alice has invited before; Bowling is
        // posted later with no invitees and is card 0.
        postPlan(alice, "Picnic", false, 37.78, -122.41, bob);
        Thread.sleep(1100);
        final long id = postPlan(alice, "Bowling", false, 37.78, -122.41);
        openFeed(2);
        card(0).findViewById(R.id.broadcast_alert_invite_button).performClick();
        // A one-slot array so the lambda can keep the found row; a plain local would have to be
        // effectively final.
        final View[] row = new View[1];
        waitFor("Bob in the invite dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            ListView rows = dialog == null ? null : (ListView) dialog.findViewById(R.id.dashboard_invite_listview);
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.friend_name);
                if (name != null && name.getText().toString().equals("Bob Baker")) row[0] = rows.getChildAt(i);
            }
            return row[0] != null;
        });
        row[0].performClick();
        // The dialog's floating action button sends the invite for the row selected above.
        ShadowDialog.getLatestDialog().findViewById(R.id.dashboard_invite_fab).performClick();
        waitFor("Bob invited on the server", () -> status(id, alice).getAsJsonObject("status")
                .getAsJsonObject("recipient_status").has(bob.id));
    }

    @Test
    public void emptyFeedOpensTheCreateScreen() throws Exception {
        twoFriends();
        openFeed(0);
        final Intent[] create = new Intent[1];
        waitFor("the create screen", () -> {
            // Takes started intents one at a time until none are left, and keeps the one for
            // NewBroadcastActivity; the others are skipped.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null
                        && next.getComponent().getClassName().equals(NewBroadcastActivity.class.getName())) {
                    create[0] = next;
                }
            }
            return create[0] != null;
        });
        // The create screen gets an activity extra and the device's location as mLocation.
        assertEquals("CurrentStatusActivity", create[0].getStringExtra("activity"));
        assertNotNull(create[0].getParcelableExtra("mLocation"));
    }
}
