/*
 * Exercises GroupUpMain just after login under Robolectric. Each test logs an account in, builds a
 * fresh activity with setup(), and drives views directly, idling the main looper so posted work
 * runs. Results are checked on screen, in the local SQLite settings and notifications tables, in
 * shared preferences, and on the server or its store(). The static helpers read those tables, find
 * notification rows by text, fake a swipe, and click popup menu items. They do this by reflecting
 * on WindowManagerGlobal's list of root views, where the newest window comes last.
 */
package com.evtetia.groupup.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.db.contracts.NotificationsContract;
import com.evtetia.groupup.db.contracts.SettingsContract;
import com.evtetia.groupup.ui.activities.DiscoverDetailActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen after login: its tabs, drawer and start-up work, the version gate, the
 * notification drawer, and editing one's own plan from the friends feed.
 */
public class MainScreenTest extends AppTest {

    /**
     * One point used for every plan and for placeDevice, so the device stands exactly at the
     * plans' location.
     */
    private static final double LAT = 37.7793;
    private static final double LNG = -122.4193;

    @Test
    public void opensWithTabsAndDrawerAndStoresPushIdAndSettings() throws Exception {
        Account ann = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        // Settings are saved on the server before login, with auto-save off, so the app has to
        // pull them and store them in its settings row.
        JsonObject settings = new JsonObject();
        settings.addProperty("GUAutoSaveGroupUpImages", false);
        JsonObject body = new JsonObject();
        body.add("settings", settings);
        call("POST", "settings/" + ann.id, ann.token, body);
        logInApp(ann);

        GroupUpMain main = Robolectric.buildActivity(GroupUpMain.class).setup().get();

        TabLayout tabs = (TabLayout) main.findViewById(R.id.main_tab_layout);
        // Three tabs in pager order; the history tests rely on History being index 2.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Friends", tabs.getTabAt(0).getText().toString());
        assertEquals("Discover", tabs.getTabAt(1).getText().toString());
        assertEquals("History", tabs.getTabAt(2).getText().toString());
        assertNotNull(main.invitesFragment);
        assertNotNull(main.historyFragment);
        // The notifications button opens the drawer on the END side.
        main.findViewById(R.id.main_notifications_button).performClick();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.main_drawer_layout);
        // The drawer slides in as frames are drawn.
        View window = main.getWindow().getDecorView();
        // A canvas the size of the decor view, used only to draw frames so the drawer animation
        // moves forward.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // At most 20 frames of 50 ms, about 1 s, and it stops as soon as the drawer reports open.
        for (int frame = 0; frame < 20 && !drawer.isDrawerOpen(GravityCompat.END); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));

        // The id is read from the GroupUpMain preferences; the helper returns "" while it is
        // unset.
        waitFor("the push registration id", () -> !registrationId(main).isEmpty());
        // The server must hold exactly one registration id for the account, and it must equal the
        // stored one.
        assertEquals(Collections.singletonList(registrationId(main)), store().registrationIds(ann.id));
        // Auto-save reads 0 because the server setting was false. Push was never sent and reads 1;
        // -1 would mean no settings row.
        waitFor("the settings row", () -> settingsValue(SettingsContract.KEY_AUTO_SAVE_PHOTOS_SETTING) == 0);
        assertEquals(1, settingsValue(SettingsContract.KEY_PUSH_NOTIFICATION_SETTING));
    }

    @Test
    public void versionGateShowsOnlyWhenTheServerHasANewerVersion() throws Exception {
        logInApp(createAccount("ann@example.com", "secret1", "Ann", "Lee"));
        // The server's latest version is the app's own version, so no gate should appear.
        store().setLatestVersion(GroupUpMain.getAppVersion(RuntimeEnvironment.getApplication()));
        Robolectric.buildActivity(GroupUpMain.class).setup();
        waitFor("the version check", () -> store().latestVersionChecks() == 1);
        // After the single check, it waits another 500 ms so a late dialog would have time to show
        // before its absence is asserted.
        long settled = System.currentTimeMillis() + 500;
        waitFor("the answer to reach the screen", () -> System.currentTimeMillis() > settled);
        assertFalse(gateShown());

        // A second activity is built after the server version is set to 1.1, and for that one the
        // gate must appear.
        store().setLatestVersion("1.1");
        Robolectric.buildActivity(GroupUpMain.class).setup();
        waitFor("the version gate", MainScreenTest::gateShown);
    }

    @Test
    public void drawerListsMarksReadHidesAndClearsNotifications() throws Exception {
        Account ann = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        Account bob = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        logInApp(ann);
        // Bob's plan tags Ann, which makes a notification for her.
        postPlan(bob, "Coffee", false, LAT, LNG, ann);

        // The first fetch ever takes the old notifications as read.
        ActivityController<GroupUpMain> first = Robolectric.buildActivity(GroupUpMain.class).setup();
        // On this first fetch the one notification is shown but counted as already read, so the
        // badge stays hidden.
        waitFor("the first notification", () -> rows(first.get()).getChildCount() == 1);
        assertEquals(View.GONE, first.get().findViewById(R.id.main_notifications_badge).getVisibility());
        first.pause().stop().destroy();

        // Two more tagged plans arrive after that first fetch, so they count as new on the next
        // launch.
        postPlan(bob, "Hike", false, LAT, LNG, ann);
        postPlan(bob, "Picnic", false, LAT, LNG, ann);
        GroupUpMain main = Robolectric.buildActivity(GroupUpMain.class).setup().get();
        RecyclerView rows = rows(main);
        waitFor("three notifications", () -> rows.getChildCount() == 3);
        TextView badge = (TextView) main.findViewById(R.id.main_notifications_badge);
        // The badge counts only the two new ones, not the three rows.
        assertEquals("2", badge.getText().toString());

        // A new row is opened: it turns read and the other new one still counts. (The rows are
        // found by text: notifications made in the same second may come in either order.)
        String opened = "Picnic";
        row(rows, opened).performClick();
        waitFor("the badge to count one", () -> "1".equals(badge.getText().toString()));
        // Opening a row starts DiscoverDetailActivity, and the row's read flag in the table
        // becomes 1.
        assertEquals(DiscoverDetailActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, notificationFlag(opened, NotificationsContract.KEY_READ_STATUS));

        // Coffee was already read, so hiding it by a swipe leaves the badge at 1.
        swipe(row(rows, "Coffee"));
        waitFor("the swiped row to go", () -> rows.getChildCount() == 2);
        assertEquals(1, notificationFlag("Coffee", NotificationsContract.KEY_HIDDEN_STATUS));
        assertEquals("1", badge.getText().toString());

        // Clear all hides every row: the list empties, the empty view shows, the badge goes away,
        // and Hike is marked hidden too.
        main.findViewById(R.id.main_notifications_clear_all).performClick();
        waitFor("the list to empty", () -> rows.getChildCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_notifications_empty).getVisibility());
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(1, notificationFlag("Hike", NotificationsContract.KEY_HIDDEN_STATUS));
    }

    @Test
    public void editingTheTimeOfOwnPlanSendsItAndUpdatesTheFeed() throws Exception {
        Account ann = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        logInApp(ann);
        long statusId = postPlan(ann, "Brunch", false, LAT, LNG);
        // Location permission is granted before launch so the feed can place the device and list
        // nearby plans.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        GroupUpMain main = Robolectric.buildActivity(GroupUpMain.class).setup().get();
        waitFor("the feed tab", () -> main.invitesFragment != null && main.invitesFragment.isResumed());
        // The device is moved only after the feed tab has resumed, to the point where the plan was
        // posted.
        placeDevice(LAT, LNG);
        RecyclerView feed = (RecyclerView) main.findViewById(R.id.gu_invites_list_view);
        // Waits for a first card that has the overflow ellipse, which this test uses as the mark
        // of the user's own plan.
        waitFor("the own plan in the feed", () -> feed.getChildCount() > 0
                && feed.getChildAt(0).findViewById(R.id.broadcast_alert_ellipse) != null);
        View card = feed.getChildAt(0);

        card.findViewById(R.id.broadcast_alert_ellipse).performClick();
        // Chooses the edit-time item from the card's popup menu. That opens a fragment tagged
        // edit_time, and the test waits until its view exists.
        clickPopupItem(R.id.menu_edit_time);
        waitFor("the time dialog", () -> main.getSupportFragmentManager().findFragmentByTag("edit_time") != null
                && main.getSupportFragmentManager().findFragmentByTag("edit_time").getView() != null);
        View timeDialog = main.getSupportFragmentManager().findFragmentByTag("edit_time").getView();

        // Expected start: two days from now, with seconds and milliseconds zeroed, because
        // start_time is compared in whole seconds (getTimeInMillis() / 1000).
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DAY_OF_MONTH, 2);
        picked.set(Calendar.HOUR_OF_DAY, 18);
        picked.set(Calendar.MINUTE, 30);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        // Opens the date and time pickers dialog; its button confirms the choice and closes it.
        timeDialog.findViewById(R.id.broadcast_time_change).performClick();
        Dialog pickers = ShadowDialog.getLatestDialog();
        ((DatePicker) pickers.findViewById(R.id.datePicker1)).updateDate(picked.get(Calendar.YEAR),
                picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) pickers.findViewById(R.id.timePicker1);
        time.setCurrentHour(18);
        time.setCurrentMinute(2);
        pickers.findViewById(R.id.button).performClick();
        waitFor("the pickers to close", () -> !pickers.isShowing());
        // Idles again after the pickers close, so the edit dialog takes the new time before its
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        // The dismiss button on the edit dialog sends the update; the toast confirms it.
        timeDialog.findViewById(R.id.broadcast_time_dismiss_button).performClick();

        waitFor("the update toast", () -> "GroupUp successfully updated".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject status = call("GET", "status/" + statusId, ann.token, null).getAsJsonObject("status");
        assertEquals(picked.getTimeInMillis() / 1000, status.get("start_time").getAsLong());
        // Formats the expected label; startsWith allows more text after the time.
        String shown = new SimpleDateFormat("MMM dd, h:mm a").format(picked.getTime());
        waitFor("the feed to show the new time", () -> feed.getChildCount() > 0 && ((TextView) feed.getChildAt(0)
                .findViewById(R.id.broadcast_alert_date_textview)).getText().toString().startsWith(shown));
    }

    /**
     * "" when the id was never stored, which the waitFor above checks against.
     */
    private static String registrationId(GroupUpMain main) {
        return main.getSharedPreferences("GroupUpMain", Context.MODE_PRIVATE).getString("registration_id", "");
    }

    /**
     * Reads the first settings row; -1 means there is no row. try-with-resources closes the
     * cursor.
     */
    private static int settingsValue(String column) {
        try (Cursor settings = SettingsContract.getSettings()) {
            return settings.moveToFirst() ? settings.getInt(settings.getColumnIndex(column)) : -1;
        }
    }

    /**
     * Scans every dialog shown so far; a match needs one still showing whose android.R.id.message
     * text equals the gate message.
     */
    private static boolean gateShown() {
        String message = RuntimeEnvironment.getApplication().getString(R.string.main_version_gate_message);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.equals(text.getText().toString())) {
                return true;
            }
        }
        return false;
    }

    private static RecyclerView rows(GroupUpMain main) {
        return (RecyclerView) main.findViewById(R.id.main_notifications_list);
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.item_notification_markuptextview)).getText().toString();
    }

    /**
     * Matches on a substring of the row's text, and the first attached match wins; otherwise it
     * fails with the words.
     */
    private static View row(RecyclerView rows, String words) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i)).contains(words)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row about " + words);
    }

    /**
     * The words are bound as a LIKE pattern %words%, while the column and table names are joined
     * in from contract constants. Returns -1 when no row matches.
     */
    private static int notificationFlag(String words, String column) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try (Cursor row = db.rawQuery("SELECT " + column + " FROM " + NotificationsContract.TABLE_NAME
                + " WHERE " + NotificationsContract.KEY_MESSAGE + " LIKE ?", new String[]{"%" + words + "%"})) {
            return row.moveToFirst() ? row.getInt(0) : -1;
        } finally {
            // Runs in finally so every openDatabase is matched by a closeDatabase, even if the
            // query throws.
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** A finger drags the row sideways over most of its width. */
    private static void swipe(View row) {
        // All events share one down time. The finger moves from x = 10 to 50% and then 90% of the
        // width across 150 ms, at mid-height.
        long down = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, row.getWidth() * 0.5f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, row.getWidth() * 0.9f, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, row.getWidth() * 0.9f, y, 0));
        // Idles for a full second so the swipe animation and the removal it sets off can finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Picks an item of the popup menu shown last, as a tap on its row does. */
    private static void clickPopupItem(int id) throws Exception {
        // Idles first so the popup is attached. The private mViews list holds the root views, and
        // the last one is the newest window, which is the popup.
        shadowOf(Looper.getMainLooper()).idle();
        Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(WindowManagerGlobal.getInstance());
        ListView list = findList((View) roots.get(roots.size() - 1));
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            // Each adapter item is a MenuItem, matched by its id, not its title.
            if (((MenuItem) list.getAdapter().getItem(position)).getItemId() == id) {
                list.performItemClick(null, position, list.getAdapter().getItemId(position));
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    /**
     * Depth-first search that returns the first ListView found, or null when there is none. The
     * loop condition stops at views that are not ViewGroups.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
