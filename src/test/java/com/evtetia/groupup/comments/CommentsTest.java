/*
 * Exercises the comments screen of a plan end to end: plans and comments are created on the server
 * with postPlan and call(), the screen is opened the way the feed, a push or the history would
 * open it, and the visible rows are compared with the thread the server returns. rows() lays the
 * RecyclerView out on a large fixed canvas so each comment has a child view, then renders every
 * row as sender and text. Most tests call twoUsers first, because thread() and the screen both act
 * as the logged-in account, and controller keeps track of the live activity across recreate().
 */
package com.evtetia.groupup.comments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.db.contracts.BroadcastContract;
import com.evtetia.groupup.db.contracts.HistoryContract;
import com.evtetia.groupup.tasks.SocialHistoryTask;
import com.evtetia.groupup.tasks.StatusInboxTask;
import com.evtetia.groupup.ui.activities.CommentsActivity;
import com.evtetia.groupup.ui.activities.GifCaptureActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comments screen of a plan, against the backend replacement. */
public class CommentsTest extends AppTest {

    /**
     * Account logged into the app; thread() reads the server thread with its token.
     */
    private Account ann;
    /**
     * Second account, acting only through direct server calls and never through the app.
     */
    private Account bob;
    /**
     * Kept so recreate() can rebuild the screen and get() returns the current instance.
     */
    private ActivityController<CommentsActivity> controller;

    /** Ann uses the app; Bob uses another device. */
    private void twoUsers() throws Exception {
        ann = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        bob = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        // Only the first account is logged into the app, so every screen acts as that user.
        logInApp(ann);
    }

    private void comment(Account who, long statusId, String text) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("status_id", statusId);
        body.addProperty("comment", text);
        // Posts straight to the server without the screen, to seed a thread or to add what the
        // other account wrote.
        call("POST", "comment", who.token, body);
    }

    /** The thread as the server holds it. */
    private JsonArray thread(long statusId) throws Exception {
        // Always read with the first account's token, whoever wrote the comments.
        return call("GET", "comment/thread/" + statusId, ann.token, null)
                .getAsJsonObject("thread").getAsJsonArray("comments");
    }

    /** Brings the plan into the feed's table, then opens its comments as the feed card does. */
    private CommentsActivity open(final long statusId) {
        Application app = RuntimeEnvironment.getApplication();
        // Runs the inbox sync and waits until the plan's row is in the broadcast table, then opens
        // the screen with is_current true, as from a current plan in the feed.
        new StatusInboxTask(app, "noCallback").execute(app).subscribe();
        waitFor("the plan in the feed", () -> BroadcastContract.getBroadcastById(statusId).moveToFirst());
        Intent intent = new Intent(app, CommentsActivity.class)
                .putExtra("status_id", statusId).putExtra("is_current", true);
        controller = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
        return controller.get();
    }

    private static void layOut(View view) {
        // Measures and lays out at 1080 by 20000 pixels so a RecyclerView creates child views for
        // its rows; without layout it has no children to read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
    }

    private static RecyclerView list(Activity activity) {
        // Laid out on every access, so rows added since the last call also get views.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.comments_recyclerview);
        layOut(list);
        return list;
    }

    /** "Sender: text" per row; an image row shows its URL's type instead. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.comment_item_comment);
            // Rows read as sender name, a colon and the text; a row whose text view is not visible
            // is an image comment and reads as picture.
            texts.add(((TextView) row.findViewById(R.id.comment_item_sender_name)).getText() + ": "
                    + (text.getVisibility() == View.VISIBLE ? text.getText() : "picture"));
        }
        return texts;
    }

    private static void later(long millis) {
        // Advances the main looper clock, running delayed tasks that fall due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static EditText field(Activity activity) {
        return (EditText) activity.findViewById(R.id.comment_message);
    }

    private static void fab(Activity activity) {
        activity.findViewById(R.id.comment_action_button).performClick();
    }

    /** Picks a row of the suggestion list shown under the field. */
    private static void pickSuggestion(final Activity activity, long debounce) {
        // Advances past the caller's debounce before waiting; the tests below pass 250 ms for a
        // person search and 500 ms for a place search.
        later(debounce);
        waitFor("suggestions", () -> activity.findViewById(R.id.comment_suggestion_framelayout)
                .getVisibility() == View.VISIBLE);
        RecyclerView suggestions = (RecyclerView) activity.findViewById(R.id.comment_suggestion_recyclerview);
        layOut(suggestions);
        // Always picks the first suggestion, after laying the list out so it has children.
        suggestions.getChildAt(0).performClick();
    }

    /** Clicks an item of the latest list dialog (the photo chooser, the long-press menu). */
    private static void pickFromDialog(int position) {
        // The latest dialog must be a support AlertDialog built from a list; the clicked item view
        // is built from its adapter.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    /** Clicks an entry of a row's overflow menu, by its title. */
    private static void overflow(Activity activity, int row, String title) {
        // The overflow opens a popup; its ListView is found inside the content view of the latest
        // popup window and laid out so getChildAt returns rows.
        list(activity).getChildAt(row).findViewById(R.id.comment_item_overflow).performClick();
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        layOut(items);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries match by exact title text; a title that is not in the menu fails the test.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the menu");
    }

    private static View withText(View root, String text) {
        // Depth-first search for the first TextView, including subclasses such as buttons, whose
        // text equals the string; null when none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void openingAPlanShowsItsThreadFromTheServerAndKeepsItOnRotation() throws Exception {
        twoUsers();
        long plan = postPlan(ann, "hiking", false, 37.77, -122.42, bob);
        comment(bob, plan, "count me in");
        CommentsActivity activity = open(plan);
        // Waits through controller.get() so the check follows whichever instance is current.
        waitFor("the thread", () -> rows(controller.get()).size() == 1);
        assertEquals("[Bob Ray: count me in]", rows(activity).toString());

        // recreate() destroys and rebuilds the activity as a rotation does; the new instance must
        // load the same single row and stay open.
        controller.recreate();
        waitFor("the thread again", () -> rows(controller.get()).size() == 1);
        assertFalse(controller.get().isFinishing());
        assertEquals("[Bob Ray: count me in]", rows(controller.get()).toString());
    }

    @Test
    public void aPlanKnownOnlyFromItsPushKeepsItsSubtitleOnRotation() throws Exception {
        twoUsers();
        long plan = postPlan(bob, "hiking", false, 37.77, -122.42, ann);
        // Opened without is_current and with sender and activity extras, as from a push; the inbox
        // sync never ran here, so the feed table holds no row for this plan.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("status_id", plan).putExtra(CommentsActivity.EXTRA_SENDER_FIRST_NAME, "Bob")
                .putExtra(CommentsActivity.EXTRA_SENDER_LAST_NAME, "Ray").putExtra(CommentsActivity.EXTRA_ACTIVITY, "hiking");
        controller = Robolectric.buildActivity(CommentsActivity.class, intent).setup();
        controller.recreate();
        assertFalse(controller.get().isFinishing());
        // The subtitle is the first name, the last initial with a dot, then the activity
        // capitalised, with a trailing space.
        assertEquals("Bob R. - Hiking ", ((TextView) controller.get().findViewById(R.id.comment_activity_subtitle)).getText().toString());
    }

    @Test
    public void anEndedPlanOpensFromHistoryReadOnlyAndItsThreadKeepsItsSender() throws Exception {
        twoUsers();
        final long plan = postPlan(bob, "hiking", false, 37.77, -122.42, ann);
        comment(bob, plan, "was fun");
        // The plan is ended on the server, and the history sync must have stored it locally before
        // the screen opens.
        call("DELETE", "status/end/" + plan, bob.token, null);
        Application app = RuntimeEnvironment.getApplication();
        SocialHistoryTask.execute(app, 0).subscribe();
        waitFor("the plan in history", () -> HistoryContract.getBroadcastById(plan).moveToFirst());
        // No is_current extra, so the screen opens the ended plan from the history table.
        controller = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(app, CommentsActivity.class).putExtra("status_id", plan)).setup();
        waitFor("the thread", () -> rows(controller.get()).size() == 1);
        assertEquals("[Bob Ray: was fun]", rows(controller.get()).toString());
        // The input area is hidden, so the ended plan is read-only.
        assertEquals(View.GONE, controller.get().findViewById(R.id.comment_action_container).getVisibility());
        // Read straight from the local thread table: the stored row keeps the original sender's
        // id.
        Cursor thread = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT sender_id FROM status_thread_table WHERE status_id = " + plan, null);
        assertTrue(thread.moveToFirst());
        assertEquals(bob.id, thread.getString(0));
        thread.close();
    }

    @Test
    public void aTextCommentShowsInTheThreadAndReachesTheServer() throws Exception {
        twoUsers();
        final long plan = postPlan(ann, "hiking", false, 37.77, -122.42, bob);
        final CommentsActivity activity = open(plan);
        field(activity).setText("see you there");
        fab(activity);
        // The field is cleared right after the click, before the server has confirmed anything.
        assertEquals("", field(activity).getText().toString());
        waitFor("the comment on the server", () -> thread(plan).size() == 1);
        JsonObject stored = thread(plan).get(0).getAsJsonObject();
        assertEquals("see you there", stored.get("comment").getAsString());
        assertEquals("text", stored.get("type").getAsString());
        // Advances a second of looper time before checking the row, so a delayed update posted
        // after sending has run.
        later(1000);
        waitFor("the thread", () -> rows(activity).toString().equals("[Ann Lee: see you there]"));
        // The activity's result is RESULT_OK once a comment has been sent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void mentionsOfAPersonAndAPlacePickedFromSuggestionsReachTheServer() throws Exception {
        twoUsers();
        final long plan = postPlan(ann, "coffee", false, 37.77, -122.42, bob);
        CommentsActivity activity = open(plan);
        EditText field = field(activity);
        // An @ followed by letters starts a person search and a # a place search; each fragment is
        // completed by picking a suggestion.
        field.setText("meet @");
        field.append("Bo");
        pickSuggestion(activity, 250);
        field.append("at #");
        field.append("ferry");
        pickSuggestion(activity, 500);
        // Each pick replaces the typed fragment with the full name and adds a trailing space.
        assertEquals("meet @Bob Ray at #Ferry Building Marketplace ", field.getText().toString());
        fab(activity);

        waitFor("the comment on the server", () -> thread(plan).size() == 1);
        JsonObject stored = thread(plan).get(0).getAsJsonObject();
        assertEquals("meet @Bob Ray at #Ferry Building Marketplace ", stored.get("comment").getAsString());
        JsonObject person = stored.getAsJsonObject("mentions").getAsJsonArray("people").get(0).getAsJsonObject();
        assertEquals(bob.id, person.get("id").getAsString());
        // location is the mention's offset in the text: meet plus a space is five characters, so
        // the @ sits at index 5, and length 8 covers the @ and the full name.
        assertEquals(5, person.get("location").getAsInt());
        assertEquals("@Bob Ray".length(), person.get("length").getAsInt());
        JsonObject place = stored.getAsJsonObject("mentions").getAsJsonArray("places").get(0).getAsJsonObject();
        // A place mention carries the chosen place's details and not just the text.
        assertEquals("Ferry Building Marketplace", place.getAsJsonObject("detail").get("name").getAsString());
    }

    @Test
    public void aPhotoFromTheGalleryAGifFromGiphyAndARecordedGifArePostedAsComments() throws Exception {
        twoUsers();
        final long plan = postPlan(ann, "picnic", false, 37.77, -122.42, bob);
        CommentsActivity activity = open(plan);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A small JPEG in the cache directory is returned as the gallery pick through a file URI.
        File photo = new File(activity.getCacheDir(), "picnic.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        fab(activity);
        // Chooser positions used here: 1 opens the gallery, 2 records a GIF, 3 opens the GIF
        // search.
        pickFromDialog(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Picked media goes through an upload layout, and its button posts the comment.
        activity.findViewById(R.id.upload_layout_upload_button).performClick();
        waitFor("the photo comment on the server", () -> thread(plan).size() == 1);
        // The stored comment type is the image MIME type.
        assertEquals("image/jpeg", thread(plan).get(0).getAsJsonObject().get("type").getAsString());

        fab(activity);
        pickFromDialog(3);
        final Dialog giphy = ShadowDialog.getLatestDialog();
        EditText search = (EditText) giphy.findViewById(R.id.giphy_searchbox);
        search.setText("cat");
        // The editor action triggers the search as the keyboard's search key would; the grid gets
        // an adapter once results arrive.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("GIFs found", () -> ((GridView) giphy.findViewById(R.id.giphy_gridview)).getAdapter() != null);
        AbsListView grid = (GridView) giphy.findViewById(R.id.giphy_gridview);
        // Clicks the image of the first result, with the cell view built from the adapter.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.photo_grid_imageview).performClick();
        activity.findViewById(R.id.upload_layout_upload_button).performClick();
        waitFor("the GIF comment on the server", () -> thread(plan).size() == 2);
        JsonObject gif = thread(plan).get(1).getAsJsonObject();
        assertEquals("image/gif", gif.get("type").getAsString());
        // For a GIF the comment text holds the media URL.
        assertTrue(gif.get("comment").getAsString().endsWith("/giphy/media/gif-cat/giphy.gif"));

        fab(activity);
        pickFromDialog(2);
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The capture screen is built from the intent the comments screen asked for, records for
        // two seconds of looper time, then its result intent is passed back as if it had returned.
        GifCaptureActivity capture = Robolectric.buildActivity(GifCaptureActivity.class, record).setup().get();
        capture.findViewById(R.id.gif_capture_record_button).performClick();
        later(2000);
        waitFor("the recorded GIF", capture::isFinishing);
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        activity.findViewById(R.id.upload_layout_upload_button).performClick();
        waitFor("the recorded GIF on the server", () -> thread(plan).size() == 3);
        assertEquals("image/gif", thread(plan).get(2).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void theSenderEditsTheirCommentFromTheLongPressMenu() throws Exception {
        twoUsers();
        final long plan = postPlan(ann, "hiking", false, 37.77, -122.42, bob);
        comment(ann, plan, "at 9");
        final CommentsActivity activity = open(plan);
        waitFor("the thread", () -> rows(activity).size() == 1);
        // A long press opens a menu whose first entry edits; the edit dialog must come prefilled
        // with the current text.
        list(activity).getChildAt(0).performLongClick();
        pickFromDialog(0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = find(edit.getWindow().getDecorView(), EditText.class);
        assertEquals("at 9", text.getText().toString());
        text.setText("at 10");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new text must reach the server and the visible row.
        waitFor("the edit on the server", () -> thread(plan).get(0).getAsJsonObject()
                .get("comment").getAsString().equals("at 10"));
        waitFor("the edited row", () -> rows(activity).toString().equals("[Ann Lee: at 10]"));
    }

    @Test
    public void theSenderDeletesTheirCommentFromTheOverflowMenu() throws Exception {
        twoUsers();
        // The plan belongs to the second account, yet the first account deletes its own comment,
        // which is row 0.
        final long plan = postPlan(bob, "hiking", false, 37.77, -122.42, ann);
        comment(ann, plan, "oops");
        comment(bob, plan, "great");
        final CommentsActivity activity = open(plan);
        waitFor("the thread", () -> rows(activity).size() == 2);
        overflow(activity, 0, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed deletion removes the row on screen and the comment on the server, leaving
        // the other comment.
        waitFor("the row gone", () -> rows(activity).toString().equals("[Bob Ray: great]"));
        waitFor("the deletion on the server", () -> thread(plan).size() == 1);
        assertEquals("great", thread(plan).get(0).getAsJsonObject().get("comment").getAsString());
    }

    @Test
    public void theHostInvitesACommenterToTheirPlan() throws Exception {
        twoUsers();
        // A public plan with no invitees, so the commenter is not a recipient yet.
        final long plan = postPlan(ann, "open game", true, 37.77, -122.42);
        comment(bob, plan, "can I join?");
        final CommentsActivity activity = open(plan);
        waitFor("the thread", () -> rows(activity).size() == 1);
        overflow(activity, 0, "Invite to this GroupUp");
        // Toast text is compared word for word as the app shows it.
        waitFor("the invite toast", () -> "Your friends has been successfully invited".equals(ShadowToast.getTextOfLatestToast()));
        // The commenter now appears in the plan's recipient map.
        assertTrue(call("GET", "status/" + plan, ann.token, null).getAsJsonObject("status")
                .getAsJsonObject("recipient_status").has(bob.id));
    }

    @Test
    public void refreshingTheThreadShowsWhatTheOtherUserPosted() throws Exception {
        twoUsers();
        long plan = postPlan(ann, "hiking", false, 37.77, -122.42, bob);
        final CommentsActivity activity = open(plan);
        // The refresh button is waited for before the other account posts, so the new comment can
        // only arrive through the refresh.
        waitFor("the refresh button", () -> activity.findViewById(R.id.refresh_image_view) != null);
        comment(bob, plan, "on my way");
        activity.findViewById(R.id.refresh_image_view).performClick();
        waitFor("Bob's comment", () -> rows(activity).toString().equals("[Bob Ray: on my way]"));
    }

    @Test
    public void sendingWhileTheServerIsUnreachableOffersARetry() throws Exception {
        twoUsers();
        final long plan = postPlan(ann, "hiking", false, 37.77, -122.42, bob);
        final CommentsActivity activity = open(plan);
        // The server the app was using is stopped; the new one assigned to server is what later
        // helper calls use.
        server.stop();
        server = BackendServer.start(0);
        field(activity).setText("anyone?");
        fab(activity);
        waitFor("the retry offer", () -> withText(activity.getWindow().getDecorView(), "Retry") != null);
        // The failed send leaves no row in the thread, only the Retry offer.
        assertTrue(rows(activity).isEmpty());
    }
}
