/*
 * Tests the Discover tab and gives shared helpers that DiscoverDetailTest also uses: opening the
 * tab at a fixed place, finding the fragment and its grid, counting cells and reading the cells on
 * screen. Plans are created on the server around LAT and LNG, and the app is then opened at that
 * same point. The tests check which plans are left out, the page size, loading on scroll, an empty
 * pull to refresh, and that a cell's heart sends a like.
 */
package com.evtetia.groupup.discover;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.db.contracts.DiscoverContract;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.fragments.DiscoverFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Discover tab of GroupUpMain: public plans of others near the device, in a two-column grid
 * that pages on scroll, and the heart on each cell.
 */
public class DiscoverTest extends AppTest {

    /**
     * The device position for every test here and in DiscoverDetailTest; nearby plans are posted
     * at this point or a small offset from it.
     */
    static final double LAT = 37.78;
    static final double LNG = -122.41;

    GroupUpMain main;
    DiscoverFragment discover;

    /** Starts the app as the logged-in user at the given place and shows the Discover tab. */
    static GroupUpMain openDiscover() {
        // Set before the activity is built, so the first load already has a location.
        placeDevice(LAT, LNG);
        GroupUpMain main = Robolectric.buildActivity(GroupUpMain.class).setup().get();
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(1);
        return main;
    }

    static DiscoverFragment discoverOf(GroupUpMain main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DiscoverFragment) return (DiscoverFragment) fragment;
        }
        // Fails the test at once if no Discover fragment has been added, instead of returning
        // null.
        throw new AssertionError("no Discover tab");
    }

    static RecyclerView grid(DiscoverFragment discover) {
        return (RecyclerView) discover.getView().findViewById(R.id.discover_recyclerview);
    }

    static int cellCount(DiscoverFragment discover) {
        RecyclerView.Adapter adapter = grid(discover).getAdapter();
        // Returns 0 while the adapter is not set yet, so waitFor can poll before the first load
        // ends.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The plan texts of the cells on screen, in grid order. */
    static List<String> shownPlans(DiscoverFragment discover) {
        RecyclerView grid = grid(discover);
        // A RecyclerView creates child views only after measure and layout; 480 by 800 pixels is a
        // fixed size so a known set of cells is on screen.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        List<String> plans = new ArrayList<>();
        // Only laid-out cells are children, so a cell scrolled off screen is not in the list.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = (TextView) grid.getChildAt(i).findViewById(R.id.item_discover_textview);
            plans.add(text.getText().toString());
        }
        return plans;
    }

    private void open(Account me) {
        logInApp(me);
        main = openDiscover();
        discover = discoverOf(main);
    }

    @Test
    public void showsNearbyPublicPlansOfOthersInAGridAndLoadsMoreOnScroll() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        Account bob = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        // Three plans that must not show: a private one, a public one far from the device, and
        // Ann's own.
        postPlan(bob, "Private dinner", false, LAT, LNG);
        postPlan(bob, "Broadway show", true, 40.75, -73.99);
        postPlan(me, "My own brunch", true, LAT, LNG);
        for (int i = 1; i <= 26; i++) {
            // The offset grows with i, so Plan 1 is nearest and Plan 26 is furthest.
            postPlan(bob, "Plan " + i, true, LAT + i * 0.001, LNG);
        }

        open(me);
        // Waits for exactly 25 cells, so the first page holds 25 of the 26 matching plans.
        waitFor("the first page", () -> cellCount(discover) == 25);
        assertEquals(2, ((GridLayoutManager) grid(discover).getLayoutManager()).getSpanCount());
        List<String> shown = shownPlans(discover);
        assertEquals("Plan 1", shown.get(0));
        // Cells go row by row across two columns, nearest first: Plan 1 and Plan 2 fill the first
        // row.
        assertEquals("Plan 2", shown.get(1));

        // Scrolls far past the end so the grid reaches its last cell and asks for the next page,
        // which adds the one remaining plan.
        grid(discover).scrollBy(0, 100000);
        waitFor("the next page", () -> cellCount(discover) == 26);
        // Brings position 25, the 26th cell, into view so shownPlans can see it.
        grid(discover).scrollToPosition(25);
        assertTrue(shownPlans(discover).contains("Plan 26"));
        // No plan from the excluded three shows up once the second page is in.
        for (String plan : shownPlans(discover)) {
            assertTrue(plan, plan.startsWith("Plan "));
        }
    }

    @Test
    public void emptyDiscoverShowsNoErrorAndStopsRefreshing() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        Account bob = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        postPlan(bob, "Broadway show", true, 40.75, -73.99);

        open(me);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) discover.getView().findViewById(R.id.discover_swiperefresh);
        // The person pulls the grid down: the layout shows its spinner and calls its listener.
        swipe.setRefreshing(true);
        discover.onRefresh();
        waitFor("the spinner to stop", () -> !swipe.isRefreshing());
        // The adapter must be set even when nothing is found, since no null check is made here.
        assertEquals(0, grid(discover).getAdapter().getItemCount());
    }

    @Test
    public void heartOnACellLikesThePlan() throws Exception {
        Account me = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        Account bob = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        long planId = postPlan(bob, "Sunset picnic", true, LAT, LNG);

        open(me);
        waitFor("the cell", () -> cellCount(discover) == 1);
        // Lays out the grid so cell 0 exists as a child view.
        shownPlans(discover);
        View heart = grid(discover).getChildAt(0).findViewById(R.id.item_discover_heart_imageview);
        assertEquals(View.VISIBLE, heart.getVisibility());
        heart.performClick();

        waitFor("the like on the server", () -> likerIds(planId, bob).contains(me.id));
        waitFor("the like stored on the device", () -> {
            Cursor row = DiscoverContract.getBroadcastById(planId);
            // moveToFirst guards against an empty cursor; the row counts as liked only when
            // heart_value is 1.
            boolean liked = row.moveToFirst() && row.getInt(row.getColumnIndex("heart_value")) == 1;
            row.close();
            return liked;
        });
        // The sender is not among the likers, so the tap liked the plan only as Ann.
        assertFalse(likerIds(planId, bob).contains(bob.id));
    }

    /** Ids of the users who like the plan, as its sender's device reads them. */
    List<String> likerIds(long planId, Account reader) throws Exception {
        JsonObject status = call("GET", "status/" + planId, reader.token, null).getAsJsonObject("status");
        List<String> ids = new ArrayList<>();
        // A poll recipient with value 1 is a liker; other entries are skipped.
        for (JsonElement poll : status.getAsJsonArray("poll_recipients")) {
            if (poll.getAsJsonObject().get("value").getAsInt() == 1) {
                ids.add(poll.getAsJsonObject().get("id").getAsString());
            }
        }
        return ids;
    }
}
