/*
 * Checks the history tab of GroupUpMain against plans, tags, pictures and likes posted straight to
 * the backend with call, postPlan and addPicture. openHistory logs in, builds the activity, moves
 * the pager to index 2 and keeps the HistoryFragment, so every other helper must run after it.
 * Rows are located by the text of their history_item_activity view, and the overflow is read as
 * the latest popup's ListView, with items picked by title. Server-side results are polled with
 * waitFor until the list or the backend reflects them. The controller is kept so that a test can
 * tear the activity down and open it again.
 */
package com.evtetia.groupup.history;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.fragments.HistoryFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history tab of GroupUpMain: the plans the user created and those they were tagged in, under
 * the profile banner, with the row overflow and the carousel's add-photo tile.
 */
@Config(qualifiers = "h2400dp")
public class HistoryTabTest extends AppTest {

    /**
     * Kept so the likes test can end the activity's lifecycle before opening history again.
     */
    private ActivityController<GroupUpMain> controller;
    private HistoryFragment history;

    private void openHistory(Account me) {
        logInApp(me);
        controller = Robolectric.buildActivity(GroupUpMain.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.main_view_pager)).setCurrentItem(2);
        history = controller.get().historyFragment;
    }

    private RecyclerView list() {
        return (RecyclerView) history.getView().findViewById(R.id.history_recyclerview);
    }

    /** The plan texts of the history rows on screen. */
    private List<String> shownPlans() {
        List<String> plans = new ArrayList<>();
        // Only children that are currently laid out are read; rows without a history_item_activity
        // view, such as date headers and the back-to-top row, are skipped.
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView text = (TextView) list().getChildAt(i).findViewById(R.id.history_item_activity);
            if (text != null) plans.add(text.getText().toString());
        }
        return plans;
    }

    private View row(String plan) {
        // Returns the first laid-out row whose plan text equals the given text, and fails with the
        // plans on screen otherwise.
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView text = (TextView) list().getChildAt(i).findViewById(R.id.history_item_activity);
            if (text != null && text.getText().toString().equals(plan)) return list().getChildAt(i);
        }
        throw new AssertionError("no row " + plan + " in " + shownPlans());
    }

    private String text(int id) {
        return ((TextView) history.getView().findViewById(id)).getText().toString();
    }

    /** Opens the row's overflow menu; answers its list of items. */
    private ListView overflow(String plan) {
        row(plan).findViewById(R.id.history_item_overflow).performClick();
        // The overflow opens as a popup window whose content view is a ListView.
        return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static List<String> titles(ListView menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(menu.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** The items of the row's overflow menu, which is closed again. */
    private List<String> overflowItems(String plan) {
        List<String> titles = titles(overflow(plan));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return titles;
    }

    private void choose(String plan, String item) {
        ListView menu = overflow(plan);
        int position = titles(menu).indexOf(item);
        assertTrue(item + " in " + titles(menu), position >= 0);
        // The click is made by position with a null view, using the adapter's id for that
        // position.
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No idle follows, so callers wait for the effect with waitFor.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A past plan (ended), started the given number of days ago. */
    private void pastPlan(Account sender, String message, int daysAgo) throws Exception {
        JsonObject status = new JsonObject();
        status.addProperty("message", message);
        // start_time is in epoch seconds, computed in long; for example, daysAgo 3 gives now −
        // 259200.
        status.addProperty("start_time", System.currentTimeMillis() / 1000 - daysAgo * 86400L);
        call("POST", "status", sender.token, status);
    }

    private JsonObject status(long id, Account as) throws Exception {
        return call("GET", "status/" + id, as.token, null);
    }

    /** Adds a picture held elsewhere to a plan from another device; answers its image id. */
    private long addPicture(long statusId, Account as, String url, boolean cover) throws Exception {
        JsonObject picture = new JsonObject();
        picture.addProperty("url", url);
        picture.addProperty("set_cover", cover);
        return call("PUT", "status/" + statusId + "/picture/add", as.token, picture).get("image_id").getAsLong();
    }

    /** Native graphics, so the avatar's pixels are the picture's. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsOwnAndTaggedPlansWithCountsAndAvatar() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        Account friend = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        Account other = createAccount("cat@example.com", "secret3", "Cat", "Moe");
        // A red PNG is uploaded as the profile picture; the avatar check later reads pixel (20,
        // 20).
        upload(me, "user/profileimage", "image/png", png(Color.RED));
        // Ann's own plan, Bob's plan tagging Ann, and Cat's untagged plan give two rows with one
        // created and one tagged.
        postPlan(me, "Coffee at noon", false, 37.78, -122.41);
        long hike = postPlan(friend, "Hike the ridge", false, 37.78, -122.41, me);
        postPlan(other, "Secret dinner", false, 37.78, -122.41);
        String cover = "http://127.0.0.1:" + server.getPort() + "/ridge.jpg";
        // Only ridge.jpg is marked as the cover, so the stored row must hold that URL and not
        // trail.jpg.
        addPicture(hike, friend, cover, true);
        addPicture(hike, friend, "http://127.0.0.1:" + server.getPort() + "/trail.jpg", false);

        openHistory(me);
        waitFor("the history rows", () -> shownPlans().size() == 2);
        assertTrue(shownPlans().containsAll(Arrays.asList("Hike the ridge", "Coffee at noon")));
        assertEquals("Bob Ray", ((TextView) row("Hike the ridge").findViewById(R.id.history_item_name)).getText().toString());
        assertEquals("1", text(R.id.history_created_count));
        assertEquals("1", text(R.id.history_tagged_count));
        waitFor("the avatar from the server", () -> {
            Drawable avatar = ((ImageView) history.getView().findViewById(R.id.history_avatar)).getDrawable();
            return avatar instanceof RoundedDrawable
                    && ((RoundedDrawable) avatar).getSourceBitmap().getPixel(20, 20) == Color.RED;
        });
        // The plan's cover (cover_image_id) is kept with the history row.
        Cursor stored = HistoryContract.getBroadcastById(hike);
        assertEquals(cover, stored.getString(stored.getColumnIndex("image_url")));
        stored.close();
    }

    @Test
    public void olderPlansLoadPageByPageAndStopAtTheEnd() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        // Days 2 to 31 give 30 past plans, all created by Ann.
        for (int day = 2; day < 32; day++) {
            pastPlan(me, "Plan " + day, day);
        }
        openHistory(me);
        // A date header above each plan: 25 plans on the first page.
        waitFor("the first page", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 50);
        list().scrollToPosition(49);
        // Five more plans with their headers bring the count to 60, covering all 30 plans.
        waitFor("the second page", () -> list().getAdapter().getItemCount() == 60);
        list().scrollToPosition(59);
        // The only extra item is the back-to-top row, which brings the count to 61 once no further
        // page exists.
        waitFor("the end of the list", () -> list().getAdapter().getItemCount() == 61);
        list().scrollToPosition(60);
        waitFor("the back-to-top row", () -> shownPlans().contains("Plan 31")
                && ((TextView) list().getChildAt(list().getChildCount() - 1)).getText().toString().equals("Back to top"));
        assertEquals("30", text(R.id.history_created_count));
    }

    @Test
    public void deletesOwnPlanAndRemovesTagFromFriendsPlan() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        Account friend = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        long coffee = postPlan(me, "Coffee at noon", false, 37.78, -122.41);
        long hike = postPlan(friend, "Hike the ridge", false, 37.78, -122.41, me);
        openHistory(me);
        waitFor("the history rows", () -> shownPlans().size() == 2);

        choose("Coffee at noon", "Delete");
        confirm();
        // The status lookup stops returning result "ok" once the plan is deleted on the server.
        waitFor("the plan deleted on the server", () -> !"ok".equals(status(coffee, me).get("result").getAsString()));
        assertEquals(Collections.singletonList("Hike the ridge"), shownPlans());

        // The friend's plan offers removal from history rather than deletion, and afterwards Ann's
        // id is gone from its recipient_status.
        choose("Hike the ridge", "Remove from my history");
        confirm();
        waitFor("the tag removed on the server", () -> !status(hike, friend).getAsJsonObject("status")
                .getAsJsonObject("recipient_status").has(me.id));
        assertTrue(shownPlans().isEmpty());
    }

    @Test
    public void likesAPlanOneWasTaggedIn() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        Account friend = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        long hike = postPlan(friend, "Hike the ridge", false, 37.78, -122.41, me);
        openHistory(me);
        // The short list asks for a next page at once, and that load rebuilds the rows from the
        // stored list, so the like waits until it has ended.
        waitFor("the history row, its next page loaded", () -> shownPlans().size() == 1
                && history.isBottomReached()
                && history.getView().findViewById(R.id.endless_progress_container).getVisibility() == View.GONE);

        choose("Hike the ridge", "Like");
        waitFor("the like on the server", () -> {
            // The like is found on the server as a poll_recipients entry with Ann's id and value
            // 1.
            for (JsonElement poll : status(hike, friend).getAsJsonObject("status").getAsJsonArray("poll_recipients")) {
                if (poll.getAsJsonObject().get("id").getAsString().equals(me.id)
                        && poll.getAsJsonObject().get("value").getAsInt() == 1) return true;
            }
            return false;
        });
        // After the like, the overflow no longer offers Like.
        assertFalse(overflowItems("Hike the ridge").contains("Like"));

        // Opened again, the history comes from the server and the stored list: still liked.
        controller.pause().stop().destroy();
        openHistory(me);
        waitFor("the plan shown as liked", () -> shownPlans().size() == 1
                && !overflowItems("Hike the ridge").contains("Like"));
    }

    @Test
    public void addsAPhotoFromTheGalleryToAPlansCarousel() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        long coffee = postPlan(me, "Coffee at noon", false, 37.78, -122.41);
        addPicture(coffee, me, "http://127.0.0.1:" + server.getPort() + "/cup.jpg", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openHistory(me);
        waitFor("the history row", () -> shownPlans().size() == 1);

        RecyclerView carousel = (RecyclerView) row("Coffee at noon").findViewById(R.id.history_item_images_recyclerview);
        // One picture plus the add-photo tile make two carousel items, and the tile is the child
        // at index 1.
        assertEquals(2, carousel.getAdapter().getItemCount());
        carousel.getChildAt(1).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser starts a system chooser intent, whose result is delivered back
        // below.
        chooser.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The 64x48 size of the PNG is what the comment metadata must report.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
        history.getView().findViewById(R.id.upload_layout_upload_button).performClick();

        // The uploaded photo raises the carousel to three items and the plan's images to two.
        waitFor("the photo in the carousel", () -> carousel.getAdapter().getItemCount() == 3);
        JsonArray images = status(coffee, me).getAsJsonObject("status").getAsJsonArray("images");
        assertEquals(2, images.size());
        // The photo's comment gives its size in order.
        JsonObject meta = call("GET", "comment/thread/" + coffee, me.token, null).getAsJsonObject("thread")
                .getAsJsonArray("comments").get(0).getAsJsonObject().getAsJsonObject("meta");
        assertEquals(64, meta.get("width").getAsInt());
        assertEquals(48, meta.get("height").getAsInt());
    }

    @Test
    public void userWithoutPlansSeesTheEmptyMessage() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        openHistory(me);
        TextView empty = (TextView) history.getView().findViewById(R.id.history_empty_message);
        // With no plans, the empty message becomes visible and the created count stays 0.
        waitFor("the empty message", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.history_empty_message_string),
                empty.getText().toString());
        assertEquals("0", text(R.id.history_created_count));
    }
}
