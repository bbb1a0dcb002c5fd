/*
 * Robolectric tests that drive the app's share paths and check what reaches the outside: the
 * intent a feed card's Share starts, what the new-plan toggles post to Facebook, Twitter and
 * Instagram, and the form that Facebook sign-up fills in. setUp logs Alice in and routes
 * media-store calls to MediaProvider below. The share image the app saves therefore becomes a
 * cache file, and saved() can decode it back to a Bitmap. The new-plan helpers share the activity
 * field. openNewPlan must run before click and send, and the Instagram test reads started
 * activities from that same field.
 */
package com.evtetia.groupup.share;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.BroadcastAlertItem;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.activities.SignUpInfoActivity;
import com.evtetia.groupup.ui.activities.SignupSMSActivity;
import com.evtetia.groupup.ui.adapters.HappeningAdapter;
import com.evtetia.groupup.ui.widgets.PhraseView;
import com.evtetia.groupup.utils.FBUtil;
import com.facebook.AccessToken;
import com.facebook.share.ShareApi;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphObject;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.services.MediaService;
import com.twitter.sdk.android.core.services.StatusesService;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing a plan: from a feed card's menu as a drawn share image, from the new-plan
 * screen's toggles through the Facebook, Twitter and Instagram stand-ins, and sign-up filled from
 * Facebook. Real graphics, so the share image has real pixels; a tall screen lays out every card.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h4000dp")
public class ShareTest extends AppTest {

    /**
     * Format string whose %s is the plan's phrase. The chooser and Instagram tests expect this
     * exact text; the tweet uses other wording, so its test spells that out in full.
     */
    private static final String SHARE_TEXT = "I am going to %s! Join GroupUp to share your activities. "
            + "http://shareapp.example/download";

    /**
     * Every test runs as this account, and the plans and pictures it posts are what the feed and
     * the share image are built from.
     */
    private Account alice;
    /**
     * Set only by openNewPlan; click and send dereference it, so they need openNewPlan first.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        alice = createAccount("alice@example.com", "secret1", "Alice", "Adams");
        logInApp(alice);
        // Registers MediaProvider under the MediaStore authority, so the app's image inserts and
        // path queries reach it through the content resolver.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The grant is made before any activity is built, so the app's permission checks for
        // location and storage pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A sticky broadcast stays stored after it is sent, so receivers that register later still
        // get this connectivity intent when they register.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ---- a feed card's share ----

    @Test
    public void sharePlanFromFeedCardSendsTheDrawnImageAndText() throws Exception {
        uploadProfilePicture(alice, Color.RED);
        // These coordinates match the ones shareFirstFeedCard gives placeDevice, so the plan sits
        // at the device's own position.
        postPlan(alice, "Bowling", false, 37.78, -122.41);
        GroupUpMain main = shareFirstFeedCard();

        Intent send = awaitChooser(main);
        // image/jpeg marks the path where an image was drawn; compare text/plain in the test
        // below.
        assertEquals("image/jpeg", send.getType());
        assertEquals(String.format(SHARE_TEXT, "Bowling"), send.getStringExtra(Intent.EXTRA_TEXT));
        // The saved share image: 1242 square, the host's red picture under the blue tint.
        Bitmap image = saved((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1242, image.getWidth());
        assertEquals(1242, image.getHeight());
        int middle = image.getPixel(1100, 900);
        // The thresholds of 120 leave room for JPEG loss and the tint while still telling red
        // apart from other colours.
        assertTrue(Color.red(middle) > 120 && Color.green(middle) < 120);
    }

    @Test
    public void sharePlanWithNoPictureToDrawSendsTheTextOnly() throws Exception {
        // No profile picture is uploaded here, so there is nothing to draw, and the share falls
        // back to text alone.
        postPlan(alice, "Bowling", false, 37.78, -122.41);
        GroupUpMain main = shareFirstFeedCard();

        Intent send = awaitChooser(main);
        assertEquals("text/plain", send.getType());
        assertEquals(String.format(SHARE_TEXT, "Bowling"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- the new-plan screen's toggles ----

    @Test
    public void facebookToggleLogsInToPostAndPostsTheNewPlan() {
        // Counts the posts already recorded, so the assertions only look at the entry at index
        // before, which this test adds.
        int before = ShareApi.getShared().size();
        openNewPlan("grab coffee");
        click(R.id.new_broadcast_share_facebook);
        // Clicking the toggle starts a login; the test polls until a token exists and then
        // requires publish_actions among its permissions.
        waitFor("the write-permission login", () -> AccessToken.getCurrentAccessToken() != null);
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
        send();

        assertEquals(before + 1, ShareApi.getShared().size());
        ShareOpenGraphAction action = ShareApi.getShared().get(before).getAction();
        assertEquals("groupupapp:plan", action.getActionType());
        // The Open Graph object sits under the key "groupup", and its og:title is the chosen
        // phrase.
        assertEquals("grab coffee", ((ShareOpenGraphObject) action.get("groupup")).get("og:title"));
    }

    @Test
    public void twitterToggleTweetsTheNewPlanWithItsImage() throws Exception {
        MediaService media = Twitter.getApiClient().getMediaService();
        StatusesService statuses = Twitter.getApiClient().getStatusesService();
        // Taken before anything is posted, so that index before in getPosted() and
        // getPostedMediaIds() belongs to this test's tweet.
        int before = statuses.getPosted().size();
        // With no cover chosen the plan's image is the host's own picture, as on a feed card.
        uploadProfilePicture(alice, Color.GREEN);
        openNewPlan("grab coffee");
        click(R.id.new_broadcast_share_twitter);
        waitFor("the Twitter login", () -> TwitterCore.getInstance().getSessionManager().getActiveSession() != null);
        send();

        // Polled rather than asserted right after send, because the post is only checked for once
        // the wait succeeds.
        waitFor("the tweet", () -> statuses.getPosted().size() == before + 1);
        assertEquals("I am going to grab coffee! Join me on GroupUp: http://shareapp.example/download",
                statuses.getPosted().get(before).text);
        // The tweet carries the uploaded share image, drawn from the green picture.
        List<String> mediaIds = statuses.getPostedMediaIds();
        // The code takes media ids to count uploads from 1, so id "1" maps to
        // getUploaded().get(0).
        File uploaded = media.getUploaded().get(Integer.parseInt(mediaIds.get(before)) - 1).file();
        Bitmap image;
        try (InputStream in = new FileInputStream(uploaded)) {
            image = BitmapFactory.decodeStream(in);
        }
        assertEquals(1242, image.getWidth());
        // The green channel stays high only if the green profile picture was drawn at this spot.
        assertTrue(Color.green(image.getPixel(1100, 900)) > 120);
    }

    @Test
    public void instagramToggleHandsTheNewPlansImageToInstagram() throws Exception {
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        instagram.applicationInfo = new android.content.pm.ApplicationInfo();
        instagram.applicationInfo.packageName = instagram.packageName;
        // Installs a package under Instagram's name in the shadow package manager, so a lookup of
        // that package finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        uploadProfilePicture(alice, Color.RED);
        openNewPlan("grab coffee");
        click(R.id.new_broadcast_share_instagram);
        send();

        // A one-element array lets the lambda store the captured intent for the assertions after
        // the wait.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("the Instagram share", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        // The share must be started for a result with request code 222.
        assertEquals(222, started[0].requestCode);
        Intent share = started[0].intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals(String.format(SHARE_TEXT, "grab coffee"), share.getStringExtra(Intent.EXTRA_TEXT));
        // A width of 1242 shows it is the same drawn share image as in the feed-card test.
        assertEquals(1242, saved((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getWidth());
    }

    // ---- sign-up filled from Facebook ----

    @Test
    public void signUpFilledFromFacebook() throws Exception {
        // The app's start loads the server's permission lists; here the endpoint is set after it.
        FBUtil.initiatePermissions(RuntimeEnvironment.getApplication());
        // The wait ends once "user_about_me" is gone from the read list, which is the sign that
        // the server's list has replaced the one held before.
        waitFor("the server's permissions", () -> !Arrays.asList(FBUtil.getReadPermissions()).contains("user_about_me"));
        // The extras carry the e-mail and password as the earlier sign-up step would pass them.
        SignUpInfoActivity info = Robolectric.buildActivity(SignUpInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SignUpInfoActivity.class)
                        .putExtra("emailGlobal", "alex@example.com").putExtra("passwordGlobal", "secret1")).setup().get();
        info.findViewById(R.id.facebook_button).performClick();
        waitFor("the Facebook profile", () -> "Alex".equals(text(info, R.id.name_signup)));
        // The exact set proves the login asked for the server's read permissions and nothing more.
        assertEquals(new HashSet<>(Arrays.asList("public_profile", "email", "user_friends", "user_birthday")),
                AccessToken.getCurrentAccessToken().getPermissions());
        assertEquals("Doe", text(info, R.id.last_signup));
        // The three date fields are joined as month/day/year, for example "07" + "/" + "04" + "/"
        // + "1990".
        assertEquals("07/04/1990", text(info, R.id.month_signup) + "/" + text(info, R.id.day_signup) + "/" + text(info, R.id.year_signup));
        assertEquals(2, ((Spinner) info.findViewById(R.id.gender_signup)).getSelectedItemPosition());
        assertTrue(info.findViewById(R.id.next2_signup).isEnabled());

        // Continuing must start the SMS step; the wait takes the next activity the sign-up screen
        // started.
        info.findViewById(R.id.next2_signup).performClick();
        Intent[] next = new Intent[1];
        waitFor("the SMS step", () -> (next[0] = shadowOf(info).getNextStartedActivity()) != null);
        assertEquals(SignupSMSActivity.class.getName(), next[0].getComponent().getClassName());
        JsonObject fbLogin = new JsonObject();
        fbLogin.addProperty("fbid", "100000000000001");
        // Logging in through the backend's login/fb with this fbid shows the account was stored
        // with its Facebook id and profile.
        JsonObject user = call("POST", "login/fb", null, fbLogin).getAsJsonObject("user");
        assertEquals("Alex", user.getAsJsonObject("user_profile").get("first_name").getAsString());
        assertEquals("07/04/1990", user.getAsJsonObject("user_profile").get("birthday").getAsString());
    }

    // ---- helpers ----

    /** Opens the feed on Alice's one plan and chooses Share in its card's menu. */
    private GroupUpMain shareFirstFeedCard() throws Exception {
        // commit() writes the preference synchronously, so the value is in place before the
        // activity below is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("GroupUpMain", Context.MODE_PRIVATE)
                .edit().putBoolean("first_dashboard_visit", false).commit();
        GroupUpMain main = Robolectric.buildActivity(GroupUpMain.class).setup().get();
        waitFor("the feed tab", () -> main.invitesFragment != null && main.invitesFragment.isResumed());
        // Placed after the feed tab resumes, at the plan's own coordinates.
        placeDevice(37.78, -122.41);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.gu_invites_list_view);
        waitFor("the card", () -> list.getChildCount() > 0
                && list.getChildAt(0).findViewById(R.id.broadcast_alert_name_textview) != null);
        // What the card's popup hands on when Share is chosen.
        Field items = HappeningAdapter.class.getDeclaredField("itemsList");
        items.setAccessible(true);
        BroadcastAlertItem item = (BroadcastAlertItem) ((List<?>) items.get(list.getAdapter())).get(0);
        // Calls the fragment's menu handler directly with popup_share instead of opening the
        // popup; the card's view goes along with it.
        main.invitesFragment.handleMenuItemClicked(R.id.popup_share, item, list.getChildAt(0), true, 0);
        return main;
    }

    /** The share intent inside the chooser the activity starts. */
    private static Intent awaitChooser(Activity from) {
        Intent[] started = new Intent[1];
        // The main screen's own permission requests come first.
        waitFor("the share chooser", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(started[0].getAction()));
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static Bitmap saved(Uri uri) throws Exception {
        // The resolver opens the input stream MediaProvider registered for this Uri, which reads
        // the cached file.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private void openNewPlan(String phrase) {
        activity = Robolectric.buildActivity(NewBroadcastActivity.class).setup().get();
        FlowLayout phrases = (FlowLayout) activity.findViewById(R.id.new_broadcast_phrases_container);
        // The phrases arrive asynchronously, so the test waits for more than one child before
        // searching.
        waitFor("phrases", () -> phrases.getChildCount() > 1);
        for (int i = 0; i < phrases.getChildCount(); i++) {
            PhraseView view = (PhraseView) phrases.getChildAt(i);
            // The match is exact and case-sensitive; if no phrase matches, the AssertionError
            // below is thrown.
            if (phrase.equals(view.textView.getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no phrase " + phrase);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send() {
        click(R.id.new_broadcast_fab);
        // The activity finishing is taken as the sign that the plan was sent.
        waitFor("the plan to be sent", () -> activity.isFinishing());
    }

    private static Bitmap picture(int color) {
        // A 300x200 bitmap in one colour, so any pixel of the share image drawn from it carries
        // that colour.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Uploads a one-colour profile picture, as the account's own device would. */
    private void uploadProfilePicture(Account account, int color) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 90, sent as image/jpeg to the user/profileimage endpoint.
        picture(color).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        upload(account, "user/profileimage", "image/jpeg", jpeg.toByteArray());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The media store as MediaStore.Images.Media.insertImage and a path lookup use it: each
     * inserted image is a file in the cache, and a query answers its path. Its streams are handed
     * over as Robolectric's registered streams: closing a file descriptor stream needs java.io
     * opened to Robolectric, which the test JVM does not do.
     */
    public static class MediaProvider extends ContentProvider {

        /**
         * Starts at 0 and is pre-incremented, so the first insert gets id 1 and file media-1.jpg.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new image Uri is the insert Uri with the next id appended, and the file name is
            // derived from that id.
            Uri image = ContentUris.withAppendedId(uri, ++lastId);
            File file = file(image);
            // Registers both streams for the Uri, so openOutputStream writes the cache file and
            // openInputStream reads the same file back.
            ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
            resolver.registerOutputStreamSupplier(image, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    // The supplier cannot throw checked exceptions, so a missing file surfaces as
                    // IllegalStateException.
                    throw new IllegalStateException(e);
                }
            });
            resolver.registerInputStreamSupplier(image, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return image;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The projection, selection and sort are ignored: every query answers one row whose
            // DATA column holds the file path for the Uri.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Reports one row updated but keeps none of the values.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is typed image/jpeg, whatever was inserted.
            return "image/jpeg";
        }

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri) + ".jpg");
        }
    }
}
