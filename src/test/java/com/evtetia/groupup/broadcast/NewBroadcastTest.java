/*
 * Drives NewBroadcastActivity under Robolectric as a logged-in user and checks each result in up
 * to three places: the JSON the backend returns for the user's broadcasts, the rows stored locally
 * through the contract classes, and what other accounts see in their inbox or discover feed. Each
 * test first opens the screen with openNew or start, which sets the shared activity field; every
 * view helper reads from that field, so the helpers only work after one of those calls. UI steps
 * idle the main looper so that work posted by click handlers runs before the assertions. Results
 * that arrive asynchronously, such as server replies, loaded phrases and toasts, are polled with
 * waitFor.
 */
package com.evtetia.groupup.broadcast;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.InviteRecipientContract;
import com.evtetia.groupup.db.contracts.NotifeeContract;
import com.evtetia.groupup.models.Notifee;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.adapters.StreamlineExpandableAdapter;
import com.evtetia.groupup.ui.widgets.DelayAutoCompleteTextView;
import com.evtetia.groupup.ui.widgets.PhraseView;
import com.evtetia.groupup.utils.UserUtil;
import com.google.gson.JsonObject;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The create-and-edit screen (NewBroadcastActivity/NewBroadcastFragment) against the backend
 * replacement: phrases, time, Places text search, invitees, visibility, gallery cover, send, edit
 * and cancel.
 */
public class NewBroadcastTest extends AppTest {

    /**
     * Fixed position written into UserUtil before each test and sent again as the discover query,
     * so the plans and the discover search use the same point.
     */
    private static final double LAT = 37.7749;
    private static final double LNG = -122.4194;

    /**
     * The account that is created and logged in before each test; sent plans are read back under
     * its token.
     */
    private Account me;
    /**
     * The screen under test, replaced by each call to start; it stays null until openNew or start
     * has run.
     */
    private Activity activity;

    @Before
    public void logIn() throws Exception {
        me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        logInApp(me);
        // The position is written onto the UserUtil singleton, so it is the same point that
        // discoverHas passes as latitude and longitude.
        UserUtil.getInstance().lat = LAT;
        UserUtil.getInstance().lng = LNG;
        // As on a device, the connectivity broadcast is sticky and reaches the receiver on register.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- jobs ----

    @Test
    public void createWithPhraseTimePlaceAndTwoInvitees() throws Exception {
        Account bob = createAccount("bob@example.com", "secret1", "Bob", "Ray");
        Account cat = createAccount("cat@example.com", "secret1", "Cat", "Sun");
        Account dan = createAccount("dan@example.com", "secret1", "Dan", "Oak");
        ArrayList<Notifee> friends = new ArrayList<>();
        // Dan is stored as a friend but never invited, so the assertFalse checks on
        // recipient_status and his inbox show that only the picked friends were sent the plan.
        friends.add(new Notifee(bob.id, "Bob", "Ray", "", 1));
        friends.add(new Notifee(cat.id, "Cat", "Sun", "", 1));
        friends.add(new Notifee(dan.id, "Dan", "Oak", "", 1));
        // The friends go into the local notify list before the screen opens, which is where the
        // people dialog in invite looks for them.
        NotifeeContract.addNotifyList(friends);

        openNew();
        pickPhrase("grab coffee");
        // Quarter 2 becomes minute 30, so this picks 18:30 on 4 March 2031; setTime returns that
        // moment as epoch seconds in the default time zone.
        long time = setTime(2031, Calendar.MARCH, 4, 18, 2);
        findPlace("coffee", "Mission Street Coffee Roasters");
        invite("Bob", "Cat");
        // Picking friends-only is what makes show_in_public false below and keeps the plan out of
        // a stranger's discover feed.
        click(R.id.new_broadcast_friends_only);
        send();

        // onlyStatusOf also asserts that exactly one status was created, so a duplicate send would
        // fail here.
        JsonObject sent = onlyStatusOf(me);
        long id = sent.get("status_id").getAsLong();
        assertEquals("grab coffee", sent.get("message").getAsString());
        assertEquals(time, sent.get("start_time").getAsLong());
        assertEquals("Mission Street Coffee Roasters", sent.get("slocation").getAsString());
        assertEquals(37.7590, sent.get("slatitude").getAsDouble(), 1e-6);
        assertFalse(sent.get("show_in_public").getAsBoolean());
        // recipient_status is keyed by account id, so exactly the two invited ids are present and
        // Dan's is absent.
        assertTrue(sent.getAsJsonObject("recipient_status").has(bob.id));
        assertTrue(sent.getAsJsonObject("recipient_status").has(cat.id));
        assertFalse(sent.getAsJsonObject("recipient_status").has(dan.id));

        Cursor row = BroadcastContract.getBroadcastById(id);
        assertTrue(row.moveToFirst());
        assertEquals("grab coffee", row.getString(row.getColumnIndex("message")));
        assertEquals("Mission Street Coffee Roasters", row.getString(row.getColumnIndex("place_name")));
        assertEquals(time, row.getLong(row.getColumnIndex("start_time")));
        row.close();
        Cursor invited = InviteRecipientContract.getResponseByBroadcastId(id);
        // One invite row is stored per invitee, which gives two for Bob and Cat.
        assertEquals(2, invited.getCount());
        invited.close();

        assertTrue(inboxHas(bob, id));
        assertTrue(inboxHas(cat, id));
        assertFalse(inboxHas(dan, id));
        // Friends only: strangers don't discover it.
        Account eve = createAccount("eve@example.com", "secret1", "Eve", "Fox");
        assertFalse(discoverHas(eve, id));
    }

    @Test
    public void createWithOwnWordsAndGalleryCover() throws Exception {
        openNew();
        // The count must be above 1 because the first child is the add-my-own chip, so at least
        // one suggested phrase has loaded.
        waitFor("phrases", () -> phrases().getChildCount() > 1);
        // The "add my own" chip comes first.
        phrases().getChildAt(0).performClick();
        AlertDialogHelper.typeAndConfirm("fly kites on the beach");
        // The typed words show up in the chip at index 0, which confirms the custom phrase was
        // added to the list.
        assertEquals("fly kites on the beach", ((PhraseView) phrases().getChildAt(0)).textView.getText().toString());

        // Both storage permissions are granted before the cover is tapped, so the gallery path
        // runs without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.new_broadcast_cover_container);
        AlertDialogHelper.chooseItem(1); // "Choose from Photo Library"
        // The picker was started for a result; its intent is kept so the matching result can be
        // delivered back with receiveResult.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = new File(activity.getCacheDir(), "kites.jpg");
        // A real 40x30 JPEG is written to the cache directory so the Uri handed back points at a
        // decodable file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The hint is hidden once a picture has been accepted as the cover.
        assertEquals(View.GONE, activity.findViewById(R.id.new_broadcast_cover_hint).getVisibility());
        // A chooser opened again and dismissed keeps the picture on show.
        click(R.id.new_broadcast_cover_container);
        ShadowDialog.getLatestDialog().dismiss();
        send();

        JsonObject sent = onlyStatusOf(me);
        assertEquals("fly kites on the beach", sent.get("message").getAsString());
        // One uploaded image is expected, and cover_image_id must name that same image.
        assertEquals(1, sent.getAsJsonArray("images").size());
        int cover = sent.get("cover_image_id").getAsInt();
        assertEquals(cover, sent.getAsJsonArray("images").get(0).getAsJsonObject().get("image_id").getAsInt());
        Cursor row = BroadcastContract.getBroadcastById(sent.get("status_id").getAsLong());
        assertTrue(row.moveToFirst());
        // The local row stores the cover's URL, which ends in /picture/<cover id>/image.jpg.
        assertTrue(row.getString(row.getColumnIndex("image_url")).endsWith("/picture/" + cover + "/image.jpg"));
        row.close();
    }

    @Test
    public void publicPlanShowsInOthersDiscover() throws Exception {
        // Eve is created with no friend link to Ann, so a plan reaches her discover feed only
        // because it is public.
        Account eve = createAccount("eve@example.com", "secret1", "Eve", "Fox");
        openNew();
        pickPhrase("play basketball");
        click(R.id.new_broadcast_public);
        send();

        JsonObject sent = onlyStatusOf(me);
        assertTrue(sent.get("show_in_public").getAsBoolean());
        assertTrue(discoverHas(eve, sent.get("status_id").getAsLong()));
    }

    @Test
    public void unreachableServerShowsTheErrorAndGivesBackTheButton() throws Exception {
        openNew();
        pickPhrase("get lunch");
        // The server is stopped before the tap so the create request fails.
        server.stop();
        activity.findViewById(R.id.new_broadcast_fab).performClick();
        // The button is disabled straight after the tap, which blocks a second send while the
        // request is pending.
        assertFalse(activity.findViewById(R.id.new_broadcast_fab).isEnabled());
        String error = activity.getString(R.string.gu_creation_create_error_message);
        waitFor("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // After the error the button is enabled again, the progress view is hidden and the screen
        // stays open for another try.
        assertTrue(activity.findViewById(R.id.new_broadcast_fab).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.new_broadcast_progress).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editOwnPlanTimeAndPlace() throws Exception {
        Account bob = createAccount("bob@example.com", "secret1", "Bob", "Ray");
        ArrayList<Notifee> friends = new ArrayList<>();
        friends.add(new Notifee(bob.id, "Bob", "Ray", "", 1));
        NotifeeContract.addNotifyList(friends);
        openNew();
        pickPhrase("hang out at the park");
        findPlace("park", "Dolores Park");
        invite("Bob");
        send();
        long id = onlyStatusOf(me).get("status_id").getAsLong();

        // Passing status_id opens the edit mode for the sent plan; start replaces the activity
        // field with this new screen.
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), NewBroadcastActivity.class)
                .putExtra("status_id", id);
        start(edit);
        // The place field is filled in from the stored plan.
        assertEquals("Dolores Park", text(R.id.new_broadcast_place_name));
        long time = setTime(2031, Calendar.JUNE, 9, 10, 1);
        findPlace("park", "Golden Gate Park");
        send();

        // The message is left unchanged while the time and the place are replaced, so only the
        // edited fields should differ.
        JsonObject sent = call("GET", "status/" + id, me.token, null).getAsJsonObject("status");
        assertEquals("hang out at the park", sent.get("message").getAsString());
        assertEquals(time, sent.get("start_time").getAsLong());
        assertEquals("Golden Gate Park", sent.get("slocation").getAsString());
        assertEquals(37.7694, sent.get("slatitude").getAsDouble(), 1e-6);
        // The invitee Bob reads the same status and sees the new place.
        JsonObject seen = call("GET", "status/" + id, bob.token, null).getAsJsonObject("status");
        assertEquals("Golden Gate Park", seen.get("slocation").getAsString());
        Cursor row = BroadcastContract.getBroadcastById(id);
        assertTrue(row.moveToFirst());
        assertEquals("Golden Gate Park", row.getString(row.getColumnIndex("place_name")));
        assertEquals(time, row.getLong(row.getColumnIndex("start_time")));
        row.close();
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        openNew();
        pickPhrase("grab drinks");
        // Back cancels the plan instead of sending it.
        activity.onBackPressed();
        waitFor("the screen to close", () -> activity.isFinishing());
        // The cancel is reported as a funnel event held in the test store.
        waitFor("the cancel report", () -> store().funnelEvents().toString().contains("create status - cancelled"));
        // total_created of 0 proves the back press sent nothing.
        assertEquals(0, call("GET", "broadcast/broadcasts", me.token, null).get("total_created").getAsInt());
    }

    // ---- rules the jobs rest on ----

    /** Without an activity nothing is sent; a dismissed time dialog keeps the plan's time. */
    @Test
    public void noActivityNoSendAndDismissedTimeDialogKeepsTime() throws Exception {
        openNew();
        waitFor("phrases", () -> phrases().getChildCount() > 1);
        // The time shown before the dialog is kept so it can be compared after the cancel.
        String shown = text(R.id.new_broadcast_time_textview);
        click(R.id.new_broadcast_time_change);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(2033, Calendar.JANUARY, 1);
        // Cancelling instead of confirming must leave the newly picked date unused.
        dialog.cancel();
        idle();
        assertEquals(shown, text(R.id.new_broadcast_time_textview));

        // No phrase has been picked, so tapping send only shows the no-activity toast.
        click(R.id.new_broadcast_fab);
        idle();
        assertEquals(activity.getString(R.string.new_broadcast_no_activity), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, call("GET", "broadcast/broadcasts", me.token, null).get("total_created").getAsInt());
    }

    // ---- helpers ----

    private void openNew() {
        start(new Intent(RuntimeEnvironment.getApplication(), NewBroadcastActivity.class));
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<NewBroadcastActivity> controller = Robolectric.buildActivity(NewBroadcastActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Runs every task already due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FlowLayout phrases() {
        return (FlowLayout) activity.findViewById(R.id.new_broadcast_phrases_container);
    }

    /**
     * Waits for suggested phrases, clicks the first chip whose text equals the phrase, and fails
     * if there is none.
     */
    private void pickPhrase(String phrase) {
        waitFor("phrases", () -> phrases().getChildCount() > 1);
        for (int i = 0; i < phrases().getChildCount(); i++) {
            PhraseView view = (PhraseView) phrases().getChildAt(i);
            if (phrase.equals(view.textView.getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no phrase " + phrase);
    }

    /**
     * The idle after the click lets work posted by the handler finish before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the time dialog's pickers (minute as a quarter-hour step) and answers the epoch seconds. */
    private long setTime(int year, int month, int day, int hour, int quarter) {
        click(R.id.new_broadcast_time_change);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(year, month, day);
        TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.timePicker1);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(quarter);
        // This button confirms the dialog, and the assertion checks that it closed.
        dialog.findViewById(R.id.button).performClick();
        idle();
        assertFalse(dialog.isShowing());
        Calendar calendar = Calendar.getInstance();
        // clear() resets the milliseconds, so dividing by 1000 gives whole epoch seconds that
        // match the value sent.
        calendar.clear();
        calendar.set(year, month, day, hour, quarter * 15, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /** Types into the place search box and picks the named suggestion. */
    private void findPlace(String query, String name) {
        // Sets the query text on the search box, waits for suggestions, then clicks the first
        // suggestion whose text contains the name; fails if no suggestion matches.
        DelayAutoCompleteTextView box = (DelayAutoCompleteTextView) activity.findViewById(R.id.new_broadcast_place_searchbox);
        box.requestFocus();
        box.setText(query);
        ListAdapter adapter = box.getAdapter();
        waitFor("place suggestions", () -> {
            // Each poll moves the main looper clock 800 ms so that the delayed search can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            return adapter.getCount() > 0;
        });
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().contains(name)) {
                // A tap on the suggestion's row in the drop-down list.
                ListView dropDown = new ListView(activity);
                dropDown.setAdapter(adapter);
                box.getOnItemClickListener().onItemClick(dropDown, adapter.getView(i, null, dropDown), i, i);
                idle();
                // The chosen place name is shown on the screen.
                assertEquals(name, text(R.id.new_broadcast_place_name));
                return;
            }
        }
        throw new AssertionError("no place " + name);
    }

    /** Opens the people dialog, taps add on the named friends and closes it. */
    private void invite(String... firstNames) {
        // Looks up the dialog by its fragment tag, waits until the people list has groups, then
        // clicks the toggle of the first row in any group whose name starts with each first name.
        click(R.id.new_broadcast_invitees);
        DialogFragment dialog = (DialogFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag("people_dialog");
        assertNotNull(dialog);
        ExpandableListView list = (ExpandableListView) dialog.getView().findViewById(R.id.dashboard_invite_listview);
        waitFor("the people list", () -> ((StreamlineExpandableAdapter) list.getExpandableListAdapter()).getGroupCount() > 0);
        StreamlineExpandableAdapter adapter = (StreamlineExpandableAdapter) list.getExpandableListAdapter();
        for (String firstName : firstNames) {
            boolean found = false;
            for (int g = 0; g < adapter.getGroupCount() && !found; g++) {
                for (int c = 0; c < adapter.getChildrenCount(g) && !found; c++) {
                    // Passing a null convertView builds a new row from the adapter for each child.
                    View row = adapter.getChildView(g, c, false, null, list);
                    TextView name = (TextView) row.findViewById(R.id.friend_name);
                    if (name != null && name.getText().toString().startsWith(firstName)) {
                        row.findViewById(R.id.section_toggle).performClick();
                        found = true;
                    }
                }
            }
            assertTrue("no friend " + firstName, found);
        }
        // The dialog's button closes it, and the invitee label then shows the count formatted with
        // the number of names given.
        dialog.getView().findViewById(R.id.dashboard_invite_fab).performClick();
        idle();
        assertEquals(activity.getString(R.string.new_broadcast_invited_count, firstNames.length),
                text(R.id.new_broadcast_invitees));
    }

    /**
     * A send counts as done once the screen is finishing with RESULT_OK.
     */
    private void send() {
        click(R.id.new_broadcast_fab);
        waitFor("the plan to be sent", () -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private JsonObject onlyStatusOf(Account account) throws Exception {
        // Asserts exactly one created status and returns the first entry of current_statuses.
        JsonObject history = call("GET", "broadcast/broadcasts", account.token, null);
        assertEquals(1, history.get("total_created").getAsInt());
        return history.getAsJsonArray("current_statuses").get(0).getAsJsonObject();
    }

    private boolean inboxHas(Account account, long id) throws Exception {
        // Matches the id on the serialized JSON; the trailing comma stops id 1 from matching
        // "status_id":12, so the check depends on status_id not being the last field of its
        // object.
        return call("GET", "status/inbox", account.token, null).toString().contains("\"status_id\":" + id + ",");
    }

    private boolean discoverHas(Account account, long id) throws Exception {
        // Uses the same string match on the discover feed queried at LAT and LNG.
        return call("GET", "status/discover?latitude=" + LAT + "&longitude=" + LNG, account.token, null)
                .toString().contains("\"status_id\":" + id + ",");
    }

    /** The latest AlertDialog: its edit text and positive button, or an item of its list. */
    private static class AlertDialogHelper {
        /**
         * Types into the dialog's editText and presses the positive button.
         */
        static void typeAndConfirm(String text) {
            android.support.v7.app.AlertDialog dialog = latest();
            ((TextView) dialog.findViewById(R.id.editText)).setText(text);
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }

        static void chooseItem(int position) {
            // Builds the item's view from the list adapter and clicks it, using the position as
            // the id.
            android.support.v7.app.AlertDialog dialog = latest();
            AdapterView<?> list = dialog.getListView();
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            idle();
        }

        private static android.support.v7.app.AlertDialog latest() {
            // Idles first so a dialog whose show was posted is already open.
            idle();
            return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        }
    }
}
