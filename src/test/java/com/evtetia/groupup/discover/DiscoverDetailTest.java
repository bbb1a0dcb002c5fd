/*
 * Drives the plan detail screen end to end through Robolectric, with the plans, likes and comments
 * created on the server through the test base. Two helpers reach the screen the way a person
 * would: one taps a Discover cell and one taps a history row. Each takes the intent GroupUpMain
 * started and builds DiscoverDetailActivity from it by hand. The tests then click views on the
 * card and check the screen, the local likes table and the server. The Discover test asserts that
 * the picnic plan lands in cell 0. The detail intent is kept in a field so the screen can be
 * rebuilt, or its result handed back to Discover.
 */
package com.evtetia.groupup.discover;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.PollRecipientsContract;
import com.evtetia.groupup.tasks.StatusInboxTask;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.ImageViewer;
import com.evtetia.groupup.ui.fragments.BroadcastLikesFragment;
import com.evtetia.groupup.ui.fragments.DiscoverFragment;
import com.evtetia.groupup.ui.fragments.InviteDialogFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.evtetia.groupup.discover.DiscoverTest.LAT;
import static com.evtetia.groupup.discover.DiscoverTest.LNG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail screen of one plan, opened from Discover and from the history tab: the card, liking,
 * the likers, inviting more people to one's own plan, reporting, and the image carousel.
 */
public class DiscoverDetailTest extends AppTest {

    /**
     * Three accounts from accounts(): Ann is always the one logged in on the device, and Bob and
     * Cat post, like and comment through the server.
     */
    Account ann;
    Account bob;
    Account cat;
    GroupUpMain main;
    DiscoverFragment discover;
    DiscoverDetailActivity detail;
    /**
     * Kept from openFromDiscover so a test can start the same detail screen again, or pass the
     * detail's result back to main with the same request intent.
     */
    Intent detailIntent;

    private void accounts() throws Exception {
        ann = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        bob = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        cat = createAccount("cat@example.com", "secret3", "Cat", "Moe");
    }

    private void like(Account who, long planId) throws Exception {
        // Likes the plan as the given account by sending a PUT with an empty JSON body to the like
        // route for that plan id.
        call("PUT", "status/like/" + planId, who.token, new JsonObject());
    }

    private void comment(Account who, long planId, String text) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("status_id", planId);
        body.addProperty("comment", text);
        call("POST", "comment", who.token, body);
    }

    /** Ann opens Discover and taps the cell of the plan; the detail screen starts. */
    private void openFromDiscover(int cell) {
        // Ann has to be logged in before GroupUpMain is built, because the grid is loaded for the
        // logged-in user.
        logInApp(ann);
        main = DiscoverTest.openDiscover();
        discover = DiscoverTest.discoverOf(main);
        // Waits until the adapter holds more items than the tapped index, so the cell exists
        // before the grid is laid out.
        waitFor("the discover grid", () -> DiscoverTest.cellCount(discover) > cell);
        // Used here only to measure and lay out the grid; without it the RecyclerView has no child
        // views and getChildAt(cell) returns null.
        DiscoverTest.shownPlans(discover);
        DiscoverTest.grid(discover).getChildAt(cell).findViewById(R.id.item_discover_scrim).performClick();
        // Robolectric records the started activity but does not run it, so the intent is checked
        // and then handed to startDetail.
        detailIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DiscoverDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        startDetail(detailIntent);
    }

    /** Ann opens the history tab and taps her plan's row. */
    private void openFromHistory() {
        logInApp(ann);
        // Places the device before the activity is built, like openDiscover does.
        placeDevice(LAT, LNG);
        main = Robolectric.buildActivity(GroupUpMain.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(2);
        RecyclerView rows = (RecyclerView) main.historyFragment.getView().findViewById(R.id.history_recyclerview);
        // Polls until a row with the plan's activity text is bound; rows without that view are
        // skipped, and planRow returns null until one appears.
        waitFor("the history row", () -> planRow(rows) != null);
        planRow(rows).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DiscoverDetailActivity.class.getName(), started.getComponent().getClassName());
        startDetail(started);
    }

    private static View planRow(RecyclerView rows) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Returns the first child that has the history_item_activity view, which is the row
            // tapped by openFromHistory.
            if (rows.getChildAt(i).findViewById(R.id.history_item_activity) != null) return rows.getChildAt(i);
        }
        return null;
    }

    private void startDetail(Intent intent) {
        detail = Robolectric.buildActivity(DiscoverDetailActivity.class, intent).setup().get();
        // The card counts as loaded once the progress layout is GONE; every assertion on the card
        // runs after this wait.
        waitFor("the card", () -> detail.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Reads the names of the plan's likers from the local table, not from the server, so the
     * counts show what the device stored.
     */
    private List<String> likers(long planId) {
        List<String> names = new ArrayList<>();
        Cursor cursor = PollRecipientsContract.fetchLikes(planId);
        // Walks the whole cursor from first to last row; an empty cursor is already past the end,
        // so an empty list comes back.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return names;
    }

    @Test
    public void detailFromDiscoverShowsTheWholeCard() throws Exception {
        accounts();
        long planId = postPlan(bob, "Sunset picnic", true, LAT, LNG, cat);
        like(cat, planId);
        comment(cat, planId, "first!");
        // Keeps the comments at least a second apart, since server times are whole seconds
        // (start_time is multiplied by 1000 below), so their order is fixed.
        Thread.sleep(1100);
        comment(bob, planId, "bring a blanket");
        Thread.sleep(1100);
        comment(cat, planId, "see you there");

        openFromDiscover(0);
        assertEquals("Sunset picnic", text(R.id.fragment_discover_detail_activity));
        // Subtitle format: sender name, then the number of invitees; Cat is the one invitee, which
        // gives "Bob Ray + 1".
        assertEquals("Bob Ray + 1", text(R.id.fragment_discover_detail_subtitle));
        assertEquals("Bob Ray", text(R.id.broadcast_alert_name_textview));
        assertEquals("Blue Bottle Coffee", text(R.id.broadcast_alert_location_textview));
        // The expected date is rebuilt from the server's start_time in seconds, formatted with the
        // same pattern and the device's default time zone.
        long start = call("GET", "status/" + planId, ann.token, null).getAsJsonObject("status")
                .get("start_time").getAsLong();
        assertEquals(new SimpleDateFormat("MMM dd, h:mm a").format(new Date(start * 1000)),
                text(R.id.broadcast_alert_date_textview));
        assertEquals("Cat Moe", text(R.id.broadcast_alert_likes_textview));
        assertEquals("1", text(R.id.broadcast_likers_count_textview));
        RecyclerView invitees = (RecyclerView) detail.findViewById(R.id.broadcast_alert_invitee_rv);
        assertEquals(1, invitees.getAdapter().getItemCount());
        ViewGroup comments = (ViewGroup) detail.findViewById(R.id.broadcast_item_comment_view);
        // Joins the text of every comment row so one assertion message shows all of it if a check
        // fails.
        String shown = "";
        for (int i = 0; i < comments.getChildCount(); i++) {
            shown += ((TextView) comments.getChildAt(i)).getText() + "\n";
        }
        // With three comments, the card shows the two newest and leaves out "first!".
        assertTrue(shown, shown.contains("bring a blanket") && shown.contains("see you there"));
        assertTrue(shown, !shown.contains("first!"));
        // On someone else's plan the heart shows and the invite button is hidden;
        // detailFromHistoryShowsOnesOwnPlan checks the reverse on one's own plan.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.broadcast_alert_heart_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.broadcast_alert_invite_button).getVisibility());
    }

    @Test
    public void anInboxRefreshKeepsADiscoverPlansInviteesAndLikers() throws Exception {
        accounts();
        long planId = postPlan(bob, "Sunset picnic", true, LAT, LNG, cat);
        like(cat, planId);
        // A second plan that invites Ann, so the inbox sync below has something to bring in.
        postPlan(bob, "Board games", false, LAT, LNG, ann);
        openFromDiscover(0);
        Application app = RuntimeEnvironment.getApplication();
        // Runs the inbox sync to completion by blocking on its last emission. The detail is then
        // rebuilt from the same intent to show that the sync left the Discover plan's invitee
        // count and likers in place.
        new StatusInboxTask(app, "noCallback").execute(app).toBlocking().last();
        startDetail(detailIntent);
        assertEquals("Bob Ray + 1", text(R.id.fragment_discover_detail_subtitle));
        assertEquals("Cat Moe", text(R.id.broadcast_alert_likes_textview));
    }

    @Test
    public void detailFromHistoryShowsOnesOwnPlan() throws Exception {
        accounts();
        postPlan(ann, "Board games", false, LAT, LNG, bob);

        openFromHistory();
        assertEquals("Board games", text(R.id.fragment_discover_detail_activity));
        assertEquals("Ann Lee", text(R.id.broadcast_alert_name_textview));
        assertEquals("Blue Bottle Coffee", text(R.id.broadcast_alert_location_textview));
        assertEquals(View.GONE, detail.findViewById(R.id.broadcast_alert_heart_button).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.broadcast_alert_invite_button).getVisibility());
    }

    @Test
    public void likeFromDetailKeepsTheOtherPlansLikesAndMarksTheCell() throws Exception {
        accounts();
        long picnic = postPlan(bob, "Sunset picnic", true, LAT, LNG);
        // The hike lies 0.01 degrees further north.
        long hike = postPlan(bob, "Morning hike", true, LAT + 0.01, LNG);
        like(cat, picnic);
        like(cat, hike);

        openFromDiscover(0);
        assertEquals("Sunset picnic", text(R.id.fragment_discover_detail_activity));
        // Ann's tap adds her like to Cat's, so the count goes from 1 to 2.
        detail.findViewById(R.id.broadcast_alert_heart_button).performClick();
        assertEquals("2", text(R.id.broadcast_likers_count_textview));

        // The detail sets RESULT_OK once the like is done; the server and local checks run only
        // after that.
        waitFor("the result for Discover", () -> shadowOf(detail).getResultCode() == Activity.RESULT_OK);
        JsonObject status = call("GET", "status/" + picnic, bob.token, null).getAsJsonObject("status");
        assertTrue(status.get("poll_recipients").toString().contains("\"id\":" + ann.id));
        // Each plan keeps its own likers: two on the picnic (Cat and Ann), and the hike still has
        // only Cat.
        assertEquals(2, likers(picnic).size());
        assertEquals(1, likers(hike).size());

        // Back on Discover the picnic's cell shows a filled heart.
        assertEquals(R.drawable.ic_action_favorite_outline, heartOfCell(0));
        // Passes the detail's result to GroupUpMain as the return of the request started in
        // openFromDiscover; until then the cell still shows the outline heart.
        shadowOf(main).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        assertEquals(R.drawable.ic_action_favorite, heartOfCell(0));
    }

    /** The resource the heart of a Discover cell was loaded from. */
    private int heartOfCell(int cell) {
        // Lays the grid out again so the cell's heart view holds the drawable that is current
        // after the result.
        DiscoverTest.shownPlans(discover);
        ImageView heart = (ImageView) DiscoverTest.grid(discover).getChildAt(cell)
                .findViewById(R.id.item_discover_heart_imageview);
        // Robolectric's drawable shadow records which resource id each drawable was loaded from,
        // and that id is compared with the two heart icons.
        return shadowOf(heart.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likersListShowsWhoLikedIt() throws Exception {
        accounts();
        long planId = postPlan(bob, "Sunset picnic", true, LAT, LNG);
        like(cat, planId);
        // The sender likes his own plan as well, so the list holds the sender and one other
        // person.
        like(bob, planId);

        openFromDiscover(0);
        detail.findViewById(R.id.broadcast_alert_likes_textview).performClick();
        waitFor("the likes dialog", () -> ShadowDialog.getLatestDialog() != null);
        BroadcastLikesFragment likes = null;
        for (android.support.v4.app.Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BroadcastLikesFragment) likes = (BroadcastLikesFragment) fragment;
        }
        // The loop reassigns likes, so it can't be used inside a lambda; this final copy is what
        // waitFor polls.
        BroadcastLikesFragment dialog = likes;
        waitFor("the likers", () -> dialog.likesAdapter.getCount() == 2);
        ListView list = (ListView) dialog.getView().findViewById(R.id.broadcast_likes_listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Builds each row straight from the adapter with no recycled view, so the names don't
            // depend on the ListView having been laid out.
            View row = dialog.likesAdapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.friend_name)).getText().toString());
        }
        assertEquals(2, names.size());
        // Bob must come first even though Cat liked first.
        assertTrue(names.toString(), names.get(0).startsWith("Bob") && names.get(1).startsWith("Cat"));
    }

    @Test
    public void senderInvitesMorePeopleFromTheDetail() throws Exception {
        accounts();
        long planId = postPlan(ann, "Board games", true, LAT, LNG);
        // Cat likes Ann's plan first, and is then looked for by name among the people Ann can
        // invite.
        like(cat, planId);

        openFromHistory();
        detail.findViewById(R.id.broadcast_alert_invite_button).performClick();
        waitFor("the invite dialog", () -> detail.getSupportFragmentManager()
                .findFragmentByTag("people_dialog") != null);
        InviteDialogFragment invite = (InviteDialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("people_dialog");
        // The adapter is created after the dialog shows, so it is checked for null before its
        // groups and the children of group 0 are counted.
        waitFor("the people to invite", () -> invite.streamlineAdapter != null
                && invite.streamlineAdapter.getGroupCount() > 0
                && invite.streamlineAdapter.getChildrenCount(0) > 0);
        View row = null;
        // Searches every group's children by their shown name; row keeps the last match, and stays
        // null if Cat is missing.
        for (int g = 0; g < invite.streamlineAdapter.getGroupCount(); g++) {
            for (int c = 0; c < invite.streamlineAdapter.getChildrenCount(g); c++) {
                View child = invite.streamlineAdapter.getChildView(g, c, false, null, invite.expandableListView);
                TextView name = (TextView) child.findViewById(R.id.friend_name);
                if (name != null && name.getText().toString().equals("Cat Moe")) row = child;
            }
        }
        row.performClick();
        // The dialog's floating action button sends the invites for the rows selected so far.
        invite.floatingActionButton.performClick();

        // The server is read only after the dialog has removed itself, which happens once sending
        // ends.
        waitFor("the invite dialog to close", () -> !invite.isAdded());
        JsonObject status = call("GET", "status/" + planId, ann.token, null).getAsJsonObject("status");
        assertTrue(status.getAsJsonObject("recipient_status").has(cat.id));
        assertEquals("Your friends has been successfully invited", ShadowToast.getTextOfLatestToast());
        // The card's invitee list is rebuilt after the invite, and its adapter may still be null
        // at first, so both are polled.
        waitFor("the new invitee on the card", () ->
                ((RecyclerView) detail.findViewById(R.id.broadcast_alert_invitee_rv)).getAdapter() != null
                        && ((RecyclerView) detail.findViewById(R.id.broadcast_alert_invitee_rv)).getAdapter().getItemCount() == 1);
    }

    @Test
    public void reportFromTheMenuSendsAFlag() throws Exception {
        accounts();
        long planId = postPlan(bob, "Sunset picnic", true, LAT, LNG);

        openFromDiscover(0);
        detail.findViewById(R.id.broadcast_alert_ellipse).performClick();
        // The overflow menu opens as a popup window; Robolectric's application shadow keeps the
        // latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // Starts at -1 and becomes the position of the flag entry, found by menu item id and not
        // by its place in the list.
        int flag = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.popup_flag) flag = i;
        }
        items.performItemClick(null, flag, 0);

        // Flagging asks for confirmation first, and the report is sent only after the positive
        // button is pressed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof AlertDialog);
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the flag on the server", () -> !store().flags().isEmpty());
        // The backend's flag record names the reported plan by "status id" and its id.
        assertTrue(store().flags().get(0).contains("status id " + planId));
        waitFor("the toast", () -> "GroupUp flagged successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Searches the view tree depth-first and returns the first ListView, or null if there is none;
     * the popup's list sits somewhere under its content view.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void carouselOpensTheViewerAtTheTappedImage() throws Exception {
        accounts();
        long planId = postPlan(bob, "Sunset picnic", true, LAT, LNG);
        for (String url : new String[]{"http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg"}) {
            JsonObject picture = new JsonObject();
            picture.addProperty("url", url);
            // Only a.jpg is marked as the cover.
            picture.addProperty("set_cover", url.endsWith("a.jpg"));
            call("PUT", "status/" + planId + "/picture/add", bob.token, picture);
        }

        openFromDiscover(0);
        RecyclerView carousel = (RecyclerView) detail.findViewById(R.id.broadcast_alert_image_recycler);
        // Three items for the two pictures.
        assertEquals(3, carousel.getAdapter().getItemCount());
        // Builds and binds a holder by hand for adapter position 2 with view type 1, so the
        // image's click listener exists without laying out the carousel.
        RecyclerView.ViewHolder holder = carousel.getAdapter().createViewHolder(carousel, 1);
        carousel.getAdapter().bindViewHolder(holder, 2);
        holder.itemView.findViewById(R.id.item_carousel_image).performClick();

        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertArrayEquals(new String[]{"http://127.0.0.1/a.jpg", "http://127.0.0.1/b.jpg"},
                viewer.getStringArrayExtra("url"));
        // Tapping adapter position 2 opens the viewer at index 1, one less than the adapter
        // position, with both URLs in order.
        assertEquals(1, viewer.getIntExtra("carousel_position", -1));
    }
}
