/*
 * Sets up each Robolectric test against a fresh in-process backend and gives subclasses helpers
 * that act both as the user's own device and as other devices. Before each test the server is
 * started, its address is published in the groupup.endpoint system property, the static state of
 * the listed classes is cleared by reflection, and the database is then recreated; after each test
 * the first two steps are undone and the main looper is drained. The remaining helpers drive the
 * server directly over HTTP, write the app's local login state, fake device state such as
 * location, or wait on and search the UI.
 */
package com.evtetia.groupup;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.evtetia.groupup.db.DatabaseHandler;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.db.contracts.LoginContract;
import com.evtetia.groupup.utils.UserUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the app against the backend replacement: each test gets a fresh
 * server on 127.0.0.1, and the app's endpoint setting points at it. Robolectric keeps static
 * fields from one test to the next, so the app's singletons start empty in every test, and
 * GroupUpApplication's database set-up is run again on the test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The singletons that hold per-process state. */
    private static final String[] SINGLETONS = {
            "com.evtetia.groupup.db.DatabaseManager",
            "com.evtetia.groupup.utils.UserUtil",
            "com.evtetia.groupup.utils.ProfileCache",
            "com.evtetia.groupup.utils.MatchesCache",
            "com.evtetia.groupup.utils.ContactUtil",
            "com.evtetia.groupup.utils.ApiUtil",
            "com.evtetia.groupup.utils.GiphyApi",
            "com.evtetia.groupup.utils.FlickrUtil",
            "com.evtetia.groupup.ui.fragments.HappeningFragment",
            "com.facebook.AccessToken",
            "com.facebook.login.LoginManager",
            "com.twitter.sdk.android.core.TwitterCore",
            "com.google.android.gms.gcm.GoogleCloudMessaging",
            "de.greenrobot.event.EventBus",
    };

    /**
     * Assigned anew in every startBackend; its port is the only link between the helpers and the
     * running server.
     */
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // Port 0 is passed as is; the port actually used is read back through getPort, both for
        // the endpoint property and for the direct calls.
        server = BackendServer.start(0);
        System.setProperty("groupup.endpoint", "http://127.0.0.1:" + server.getPort());
        // Every static, non-final, object-typed field of each listed class is cleared; primitives
        // and constants keep their values. Class.forName throws for a name that is not on the
        // class path, which fails the set-up.
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                        && !field.getType().isPrimitive()) {
                    // setAccessible lets private fields such as UserUtil.instance be written. Only
                    // a field declared exactly as ArrayList gets a new list; one declared as List
                    // or as any other type becomes null.
                    field.setAccessible(true);
                    // A static list the app fills per process starts empty again, as at a start.
                    field.set(null, field.getType() == ArrayList.class ? new ArrayList<>() : null);
                }
            }
        }
        // Must come after the reset, which nulls DatabaseManager's own static fields; the handler
        // is built on the current test's application.
        DatabaseManager.initializeInstance(new DatabaseHandler(RuntimeEnvironment.getApplication()));
    }

    @After
    public void stopBackend() throws Exception {
        server.stop();
        // Cleared so that a later test in the same JVM does not see the address of a stopped
        // server.
        System.clearProperty("groupup.endpoint");
        // Replies that reach the main thread as a test ends run here, while its app still stands,
        // and not in the next test's set-up.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Read through BackendServer's static store, not through the server field; the tests take SMS
     * codes, reset codes and user ids from it.
     */
    protected Store store() {
        return BackendServer.store();
    }

    /** Runs the main looper until the condition holds, as the app's background work finishes. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        // Allows up to 60 seconds, idling the main looper before each check and sleeping 20 ms
        // between checks. A condition that is already true after one idle returns at once, so
        // passing () -> true simply runs whatever the main thread has queued.
        long end = System.currentTimeMillis() + 60000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition or from the looper ends the wait at once, wrapped
            // with the label; only a passed deadline reaches fail.
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** A user of the backend replacement, as another device would make one. */
    protected static class Account {
        /**
         * Text form of the server's numeric user id; postPlan parses it with Integer.parseInt.
         */
        public String id;
        public String email;
        public String password;
        /**
         * Sent by call and upload as the FC_Token header.
         */
        public String token;
        public String firstName;
        public String lastName;
    }

    /** Calls the backend replacement's API as another device would; answers the JSON reply. */
    protected JsonObject call(String method, String path, String token, JsonObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/Backender/resources/" + path).openConnection();
        connection.setRequestMethod(method);
        // The header is left out when token is null, as for the sign-up and login calls.
        if (token != null) {
            connection.setRequestProperty("FC_Token", token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // Replies of 400 and above are read from the error stream, so a refused request still
        // returns its JSON. getErrorStream can return null, and both the loop guard and
        // try-with-resources tolerate a null stream.
        try (InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[8192];
            // Copies until read reports the end of the stream.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                reply.write(buffer, 0, n);
            }
        }
        String text = new String(reply.toByteArray(), StandardCharsets.UTF_8);
        // A body that does not start with "{" (empty, plain text or an array) yields an empty
        // JsonObject rather than a parse error.
        return text.startsWith("{") ? new JsonParser().parse(text).getAsJsonObject() : new JsonObject();
    }

    /** Signs a user up and logs them in on the backend replacement. */
    protected Account createAccount(String email, String password, String firstName, String lastName)
            throws Exception {
        JsonObject profile = new JsonObject();
        profile.addProperty("first_name", firstName);
        profile.addProperty("last_name", lastName);
        profile.addProperty("gender", "Female");
        profile.addProperty("birthday", "1/2/1990");
        JsonObject user = new JsonObject();
        user.addProperty("username", email);
        user.addProperty("password", password);
        // This device id differs from the "and|" plus ANDROID_ID that logInApp gives the app's own
        // user.
        user.addProperty("deviceid", "and|other-device");
        user.addProperty("country_code", "US");
        user.add("user_profile", profile);
        // The sign-up reply is not checked; only the login reply below is read.
        call("POST", "user", null, user);

        JsonObject login = new JsonObject();
        login.addProperty("username", email);
        login.addProperty("password", password);
        login.addProperty("deviceid", "and|other-device");
        JsonObject reply = call("POST", "login", null, login);
        Account account = new Account();
        // The id and token come from the login reply; the other fields echo the arguments.
        account.id = reply.getAsJsonObject("user").get("id").getAsString();
        account.token = reply.get("token").getAsString();
        account.email = email;
        account.password = password;
        account.firstName = firstName;
        account.lastName = lastName;
        return account;
    }

    /**
     * Makes the account the app's logged-in user, storing it as LoginTask does after a login:
     * users_table through LoginContract, and UserUtil.
     */
    protected void logInApp(Account account) {
        // The row is written before UserUtil is touched.
        LoginContract.addUser(account.firstName, account.lastName, account.email, account.id, "US",
                null, null, null, null, null, null, null, null, account.token, 0, 0L);
        // Built the same way loadFromDatabase builds it, so both paths give the same device id.
        String deviceId = "and|" + Settings.Secure.getString(
                RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        // getInstance may load the row just added, because mId is still null at this point; init
        // then overwrites every field either way, with fbId "", no phone, celebrity false and
        // timestamp 0.
        UserUtil.getInstance().init(account.id, account.email, account.token, account.firstName,
                account.lastName, false, "", null, deviceId, 0L);
    }

    /** Posts a plan from another device; answers its status id. */
    protected long postPlan(Account sender, String message, boolean isPublic, double lat, double lng,
                            Account... invitees) throws Exception {
        JsonObject status = new JsonObject();
        status.addProperty("message", message);
        // start_time is in seconds and one hour ahead: with the clock at 1,000,000 ms this sends
        // 1000 + 3600 = 4600.
        status.addProperty("start_time", System.currentTimeMillis() / 1000 + 3600);
        status.addProperty("latitude", lat);
        status.addProperty("longitude", lng);
        // The same coordinates are sent under both the latitude/longitude keys and the
        // slatitude/slongitude keys.
        status.addProperty("slatitude", lat);
        status.addProperty("slongitude", lng);
        status.addProperty("slocation", "Blue Bottle Coffee");
        status.addProperty("saddress", "66 Mint St, San Francisco");
        status.addProperty("show_in_public", isPublic);
        JsonArray recipients = new JsonArray();
        for (Account invitee : invitees) {
            JsonObject recipient = new JsonObject();
            // Ids go out as JSON numbers; an id that is not an integer throws
            // NumberFormatException.
            recipient.addProperty("id", Integer.parseInt(invitee.id));
            recipients.add(recipient);
        }
        status.add("broadcast_recipients", recipients);
        // If the reply has no status_id, for example when call returns an empty object for a
        // refused request, this line throws and the test fails.
        return call("POST", "status", sender.token, status).get("status_id").getAsLong();
    }

    /** The device knows where it is, as GroupUpMain reads it from the LocationManager. */
    protected static void placeDevice(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted first, and the GPS provider is enabled before the fix is
        // simulated, with 10 m accuracy and the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /** A small one-colour PNG. */
    protected static byte[] png(int color) {
        // 40 by 40 pixels; PNG is lossless, so the quality argument of 100 has no effect on the
        // output.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Sends image bytes as another device's upload does (POST path with the raw body). */
    protected void upload(Account who, String path, String type, byte[] image) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/Backender/resources/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("FC_Token", who.token);
        connection.setRequestProperty("Content-Type", type);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(image);
        }
        // Unlike call, any answer other than 200 fails the test here.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /** The first view of the type in the tree below root, root included, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth-first and pre-order: root is tested before its children, and children are tested
        // in index order, so the first match in that order wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
