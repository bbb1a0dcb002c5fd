/*
 * Robolectric tests that drive the people screens the way a user would, checking both the views
 * and the server's state. Each test first calls twoUsers, which creates the accounts on the server
 * and logs Ann into the app. The test then opens a screen and follows the intent each tap starts
 * into the next activity, reading server state back with call and Ann's or Bob's token. waitFor
 * polls because loads and requests finish later than the tap that starts them. layOut forces a
 * measure and layout so RecyclerViews bind their rows. shownColor reads the centre pixel, so the
 * solid-colour PNGs from png(...) show which image reached a view.
 */
package com.evtetia.groupup.people;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.ui.activities.BlockedUsersActivity;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.ImageViewer;
import com.evtetia.groupup.ui.activities.MyProfileActivity;
import com.evtetia.groupup.ui.activities.PersonActivity;
import com.evtetia.groupup.ui.widgets.ProgressImageView;
import com.evtetia.groupup.utils.UserUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.makeramen.roundedimageview.RoundedDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** People screens: a person's profile, following, the image viewer, my profile, blocking. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleTest extends AppTest {

    /**
     * Set by twoUsers; her token reads the block and notify lists back from the server in blocked
     * and following.
     */
    private Account ann;
    private Account bob;

    /** Ann uses the app; Bob uses another device. */
    private void twoUsers() throws Exception {
        ann = createAccount("ann@example.com", "secret1", "Ann", "Lee");
        bob = createAccount("bob@example.com", "secret2", "Bob", "Ray");
        // Only Ann's session runs in the app; Bob acts through the server helpers with his own
        // account.
        logInApp(ann);
    }

    /** A public plan that started daysAgo days ago (so it has ended), tagging the invitees. */
    private long pastPlan(Account sender, String message, int daysAgo, Account... invitees) throws Exception {
        JsonObject status = new JsonObject();
        status.addProperty("message", message);
        // start_time is in seconds since the epoch: for daysAgo 3 it is now minus 259200. The long
        // literal keeps the product in long arithmetic.
        status.addProperty("start_time", System.currentTimeMillis() / 1000 - daysAgo * 86400L);
        status.addProperty("latitude", 37.77);
        status.addProperty("longitude", -122.42);
        status.addProperty("show_in_public", true);
        JsonArray recipients = new JsonArray();
        for (Account invitee : invitees) {
            JsonObject recipient = new JsonObject();
            // Account ids are strings but the server gets a number, so a non-numeric id throws
            // NumberFormatException here.
            recipient.addProperty("id", Integer.parseInt(invitee.id));
            recipients.add(recipient);
        }
        status.add("broadcast_recipients", recipients);
        // Returns the server's id for the new plan, which callers use to build picture and status
        // paths.
        return call("POST", "status", sender.token, status).get("status_id").getAsLong();
    }

    /** The colour in the middle of the image an ImageView shows, or 0 while it shows none. */
    private static int shownColor(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            // Glide's cross-fade: the loaded image is the top layer.
            TransitionDrawable fade = (TransitionDrawable) drawable;
            // The last layer is the top one: with two layers, index 1 is the loaded image and
            // index 0 is the placeholder.
            drawable = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        // Only these three drawable kinds expose a bitmap; any other drawable, such as a
        // placeholder, gives null and so 0.
        Bitmap bitmap = drawable instanceof RoundedDrawable ? ((RoundedDrawable) drawable).getSourceBitmap()
                : drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap()
                : drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap() : null;
        // For a 100x100 bitmap this reads pixel (50, 50). A result of 0 never equals an opaque
        // colour, so a waitFor on RED keeps polling until the real image is bound.
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Both dimensions are EXACTLY: 1080 wide and the given height. A tall height such as 20000
     * makes a RecyclerView bind every item as a child, so getChildAt reaches them all; 1920 leaves
     * later items unbound.
     */
    private static void layOut(View view, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** The main screen on the friends feed, once its cards are shown; the phone knows where it is. */
    private GroupUpMain openFeed(final int cards) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is set up, so the main screen finds location and contacts
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS);
        // The device is placed at the same coordinates the tests' plans use, so those plans count
        // as nearby.
        placeDevice(37.77, -122.42);
        final GroupUpMain main = Robolectric.buildActivity(GroupUpMain.class).setup().get();
        // Pulled down to refresh, as the feed shows only what is stored until then.
        main.invitesFragment.onRefresh();
        // With cards 0 the condition holds at once, so callers that need no card do not wait.
        waitFor("the feed's cards", () -> feed(main).getChildCount() >= cards);
        return main;
    }

    /**
     * Lays the list out on every call, so its children reflect the latest adapter data.
     */
    private static RecyclerView feed(Activity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.gu_invites_list_view);
        layOut(list, 20000);
        return list;
    }

    /** Starts the activity the given one asked for, as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the
        // activity started after it.
        return follow(shadowOf(from).getNextStartedActivity(), type);
    }

    private static <T extends Activity> T follow(Intent next, Class<T> type) {
        // Checks the target class before building, so a tap that opens the wrong screen fails with
        // both class names instead of a cast error.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The plans shown on a profile, by their text, top to bottom. */
    private static List<String> plans(PersonActivity person) {
        RecyclerView list = (RecyclerView) person.findViewById(R.id.person_recyclerview);
        // 40000 px tall so every loaded plan is bound as a child and counted.
        layOut(list, 40000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.history_item_activity);
            // Rows without this text view, such as headers, are skipped, so only plan texts are
            // returned.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aFeedCardsAvatarOpensThePersonWithTheirPlansPageByPage() throws Exception {
        twoUsers();
        Account cat = createAccount("cat@example.com", "secret3", "Cat", "Fox");
        // A current plan to Ann puts one card in her feed. Twenty-six past walks (days 2 to 27)
        // bring Bob's created count to 27. Cat's plan tagging Bob, 28 days ago, makes the tagged
        // count 1.
        postPlan(bob, "brunch", false, 37.77, -122.42, ann);
        for (int day = 2; day <= 27; day++) {
            pastPlan(bob, "walk " + day, day);
        }
        pastPlan(cat, "tagged bob", 28, bob);
        upload(bob, "user/profileimage", "image/png", png(Color.RED));

        GroupUpMain main = openFeed(1);
        feed(main).getChildAt(0).findViewById(R.id.sender_avatar).performClick();
        final PersonActivity person = follow(main, PersonActivity.class);

        waitFor("the profile", () -> text(person, R.id.person_name_text_view).equals("Bob Ray"));
        waitFor("Bob's avatar", () -> shownColor(person.personAvatar) == Color.RED);
        // The first page holds at least 26 plans; the oldest item, the tagged plan, arrives only
        // with the second page.
        waitFor("the first page", () -> plans(person).size() >= 26);
        assertEquals("27", text(person, R.id.person_created_count));
        assertEquals("1", text(person, R.id.person_tagged_count));
        List<String> first = plans(person);
        // The current plan sorts first, ahead of the past ones.
        assertEquals("brunch", first.get(0));
        assertTrue(first.contains("walk 26"));

        // Scrolling to the end asks for the next page.
        RecyclerView list = (RecyclerView) person.findViewById(R.id.person_recyclerview);
        // Shrunk to one screen's height so that scrolling to the last item is what triggers the
        // next page.
        layOut(list, 1920);
        // For 27 items this scrolls to position 26, the end of the loaded list.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("the second page", () -> plans(person).contains("tagged bob"));
        // 27 created plans plus 1 tagged plan gives 28 in all.
        assertEquals(28, plans(person).size());

        // The avatar opens full size, from the same server.
        person.personAvatar.performClick();
        final ImageViewer viewer = follow(person, ImageViewer.class);
        // The same red picture at full size shows that the viewer loads the avatar from the
        // server's image.
        waitFor("the full-size avatar", () -> shownColor(page(viewer)) == Color.RED);
    }

    /** The image on the page the image viewer shows. */
    private static ImageView page(ImageViewer viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.imageviewer_viewpager);
        // instantiateItem returns the already created fragment for the current page, whose view
        // holds the image.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // ProgressImageView wraps the ImageView; its image field is the one that shows the
        // picture.
        return ((ProgressImageView) page.getView().findViewById(R.id.image_viewer_image)).image;
    }

    @Test
    public void aPlansImageOpensFullScreenSwipesToTheNextDownloadsAndIsReported() throws Exception {
        twoUsers();
        long plan = postPlan(bob, "picnic", false, 37.77, -122.42, ann);
        upload(bob, "status/" + plan + "/picture", "image/png", png(Color.RED));
        // Uploaded in order, red then blue, so in the viewer page 0 is red and page 1 is blue.
        upload(bob, "status/" + plan + "/picture", "image/png", png(Color.BLUE));

        GroupUpMain main = openFeed(1);
        RecyclerView images = (RecyclerView) feed(main).getChildAt(0).findViewById(R.id.broadcast_alert_image_recycler);
        // 600 px high binds the carousel's tiles so findViewHolderForAdapterPosition finds
        // position 1.
        layOut(images, 600);
        // The first picture, after the plan's message tile.
        images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_carousel_image).performClick();
        final ImageViewer viewer = follow(main, ImageViewer.class);
        waitFor("the tapped picture", () -> shownColor(page(viewer)) == Color.RED);

        ((ViewPager) viewer.findViewById(R.id.imageviewer_viewpager)).setCurrentItem(1);
        // Setting item 1 is a swipe to the second picture, which must load blue.
        waitFor("the next picture", () -> shownColor(page(viewer)) == Color.BLUE);

        final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The directory must exist for list() to return an array; otherwise it returns null and
        // the wait fails with an exception.
        downloads.mkdirs();
        shadowOf(viewer).clickMenuItem(R.id.download);
        // Exactly one file: only the current page's picture is saved.
        waitFor("the download", () -> downloads.list().length == 1);
        byte[] file = Files.readAllBytes(downloads.listFiles()[0].toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The download is lossy JPEG, so the colour is checked with margins instead of for exact
        // equality with Color.BLUE.
        assertTrue("a JPEG of the blue picture", Color.blue(pixel) > 240 && Color.red(pixel) < 15);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        shadowOf(viewer).clickMenuItem(R.id.flag);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the report", () -> "Image flagged successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Index 1 of the viewer's url extra is the blue picture on the current page, which the
        // flag must name.
        String url = viewer.getIntent().getStringArrayExtra("url")[1];
        // The server holds exactly one report, for that URL only.
        assertEquals(Collections.singletonList(url), urlsFlagged());
    }

    /** The image URLs reported to the server. */
    private List<String> urlsFlagged() {
        List<String> urls = new ArrayList<>();
        for (String flag : store().flags()) {
            // Each stored flag is a JSON string; only its url field is read.
            urls.add(new JsonParser().parse(flag).getAsJsonObject().get("url").getAsString());
        }
        return urls;
    }

    @Test
    public void myProfileChangesMyNameAndAvatarAndTheHistoryBannerShowsThem() throws Exception {
        twoUsers();
        // No card needed: the test only uses the history tab's banner.
        GroupUpMain main = openFeed(0);
        Intent edit = editProfile(main);
        final MyProfileActivity profile = follow(edit, MyProfileActivity.class);

        // Storage access is granted before the avatar button is tapped, so the tap goes straight
        // to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.my_profile_change_avatar).performClick();
        // The picker was started for a result; its intent is answered below as the system would.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(profile.getCacheDir(), "green.png");
        Files.write(picture.toPath(), png(Color.GREEN));
        // The picked image is a file Uri to a green PNG in the cache directory.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor("the new avatar", () -> shownColor((ImageView) profile.findViewById(R.id.my_profile_avatar)) == Color.GREEN);

        ((EditText) profile.findViewById(R.id.my_profile_first_name)).setText("Annie");
        profile.findViewById(R.id.my_profile_save).performClick();
        // Finishing marks a completed save; the method reference is polled until it returns true.
        waitFor("the save", profile::isFinishing);
        // Read with Bob's token, so this is the server's copy of Ann's profile, not a local cache.
        assertEquals("Annie", call("GET", "profile/gu/" + ann.id, bob.token, null)
                .getAsJsonObject("profile").get("first_name").getAsString());
        // The in-app user singleton is updated as well as the server.
        assertEquals("Annie", UserUtil.getInstance().firstName);

        // Main gets the profile's result code with the original request intent, as on return from
        // startActivityForResult; the banner reloads from that.
        shadowOf(main).receiveResult(edit, shadowOf(profile).getResultCode(), null);
        final ImageView banner = (ImageView) main.findViewById(R.id.history_avatar);
        waitFor("the banner's new avatar", () -> shownColor(banner) == Color.GREEN);
    }

    @Test
    public void myProfileKeepsANameWithoutAFirstNameFromTheServer() throws Exception {
        twoUsers();
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        EditText first = (EditText) profile.findViewById(R.id.my_profile_first_name);
        // Whitespace-only text is rejected like an empty name.
        first.setText("  ");
        profile.findViewById(R.id.my_profile_save).performClick();
        waitFor("the screen to settle", () -> true);
        // The field shows the required-name error string as its error.
        assertEquals(profile.getString(R.string.my_profile_name_required), first.getError().toString());
        assertFalse(profile.isFinishing());
        // The server still holds Ann's original first name, so no save request changed it.
        assertEquals("Ann", call("GET", "profile/gu/" + ann.id, bob.token, null)
                .getAsJsonObject("profile").get("first_name").getAsString());
    }

    /** Taps the history banner's edit button; answers the intent it starts. */
    private static Intent editProfile(GroupUpMain main) {
        ((ViewPager) main.findViewById(R.id.main_view_pager)).setCurrentItem(2);
        // The history tab is page 2 of the main pager, where the edit button lives.
        waitFor("the history tab", () -> true);
        main.findViewById(R.id.history_edit_button).performClick();
        // The intent is returned rather than started, so callers can both open it and later reply
        // to main with the same intent.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The user ids Ann blocked, as the server holds them. */
    private List<String> blocked() throws Exception {
        List<String> ids = new ArrayList<>();
        // Each settings entry is one blocked user; only its uid is kept.
        for (JsonElement entry : call("GET", "broadcastsettings/user", ann.token, null).getAsJsonArray("settings")) {
            ids.add(entry.getAsJsonObject().get("uid").getAsString());
        }
        return ids;
    }

    @Test
    public void aUserBlockedFromTheFeedIsUnblockedFromTheBlockedList() throws Exception {
        twoUsers();
        postPlan(bob, "karaoke", false, 37.77, -122.42, ann);
        GroupUpMain main = openFeed(1);
        // The card's ellipse opens a popup menu; its ListView is found inside the popup's content
        // view.
        feed(main).getChildAt(0).findViewById(R.id.broadcast_alert_ellipse).performClick();
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        layOut(items, 2000);
        // Matched by label rather than by fixed position, so the order of menu items does not
        // matter.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals("Block")) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's block list must hold Bob and no one else.
        waitFor("the block", () -> blocked().equals(Collections.singletonList(bob.id)));

        MyProfileActivity profile = follow(editProfile(main), MyProfileActivity.class);
        profile.findViewById(R.id.my_profile_blocked_users).performClick();
        final BlockedUsersActivity list = follow(profile, BlockedUsersActivity.class);
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.blocked_users_recyclerview);
        waitFor("the blocked list", () -> {
            // The list is laid out again on each poll, because rows are bound only during layout.
            layOut(rows, 2000);
            return rows.getChildCount() == 1;
        });
        assertEquals("Bob Ray", ((TextView) rows.getChildAt(0).findViewById(R.id.friend_name)).getText().toString());

        // On a blocked row this toggle unblocks the user.
        rows.getChildAt(0).findViewById(R.id.section_toggle).performClick();
        waitFor("the unblock", () -> {
            layOut(rows, 2000);
            // Waits until the server list and the shown rows are both empty.
            return blocked().isEmpty() && rows.getChildCount() == 0;
        });
        assertEquals(0, rows.getChildCount());
        // With no rows left, the empty-state view is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.blocked_empty_state).getVisibility());
    }

    /** Ann's notify list as the server holds it: the user ids. */
    private List<String> following() throws Exception {
        List<String> ids = new ArrayList<>();
        // Each notifylist entry is one followed user; only its uid is kept.
        for (JsonElement entry : call("GET", "notifylist", ann.token, null).getAsJsonArray("notifylist")) {
            ids.add(entry.getAsJsonObject().get("uid").getAsString());
        }
        return ids;
    }

    @Test
    public void followingAPersonAddsThemToTheNotifyListAndTheirProfileLaterUnfollowsThem() throws Exception {
        twoUsers();
        PersonActivity person = openPerson(bob);
        // The first tap on a not-yet-followed person adds them.
        person.addToNotifyButton.performClick();
        waitFor("the follow", () -> "Bob was added as a friend".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.singletonList(bob.id), following());

        // Coming back to Bob's profile later, the button unfollows.
        person = openPerson(bob);
        // This new instance reads Bob's state again, so the same button now removes him.
        person.addToNotifyButton.performClick();
        waitFor("the unfollow", () -> "Bob was removed as a friend".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Collections.emptyList(), following());
    }

    private PersonActivity openPerson(Account who) {
        // guId carries the string account id of the person to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class)
                .putExtra("guId", who.id);
        final PersonActivity person = Robolectric.buildActivity(PersonActivity.class, intent).setup().get();
        // Waits for the full name, e.g. "Bob Ray", which shows the profile has loaded.
        waitFor("the profile", () -> text(person, R.id.person_name_text_view).equals(who.firstName + " " + who.lastName));
        return person;
    }
}
