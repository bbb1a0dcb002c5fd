/*
 * Drives the app's address-book work end to end under Robolectric. Each test starts from a fake
 * contacts provider holding four entries and from backend accounts with verified phone numbers. It
 * then moves activities through login, pause and resume, or the invite screen, and uses waitFor to
 * poll until the app's stored contacts, matches cache or list adapters reach the expected state.
 * Assertions read the local ContactsContract store, the rows of FindFriendExpandableAdapter, the
 * SMS recorded in SmsShadow.sent, and friend-request notifications fetched back from the server.
 * setUp rebuilds the provider and empties the SMS list before every test.
 */
package com.evtetia.groupup.contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ToggleButton;

import com.evtetia.groupup.AppTest;
import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.InviteActivity;
import com.evtetia.groupup.ui.activities.LoginActivity;
import com.evtetia.groupup.ui.activities.NewBroadcastActivity;
import com.evtetia.groupup.ui.adapters.FindFriendExpandableAdapter;
import com.evtetia.groupup.ui.fragments.InviteDialogFragment;
import com.evtetia.groupup.utils.ContactUtil;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.UserUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The address book jobs: upload and match after login, new contacts on resume, contacts who join
 * later, and the invite screen. The device's address book holds Ann and Bob (users of the app)
 * and Carl and Dana (not users).
 */
public class ContactsTest extends AppTest {

    /**
     * Registered under the platform contacts authority, so the app's contact queries reach it;
     * tests add and remove people on it while the app runs.
     */
    private AddressBook addressBook;
    /**
     * The account that logs in; ann and bob are users whose verified phones match address-book
     * entries 1 and 2.
     */
    private Account me;
    private Account ann;
    private Account bob;

    @Before
    public void setUpAddressBook() throws Exception {
        // The list is static and outlives a test, so it must be emptied before any test counts
        // messages.
        SmsShadow.sent.clear();
        // Grants read-contacts, send-SMS and fine-location before any activity starts, so the
        // flows under test run with those permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.78);
        here.setLongitude(-122.41);
        // Stamped with the current time, so the last known fix is recent when the app reads it.
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Numbers are registered in other formats than the address book uses, so a match needs the
        // formats reconciled; Bob registers "4155550102" while his entry reads "+1 415-555-0102",
        // yet the tests expect him matched.
        me = phoneUser("me@example.com", "Mia", "Moss", "+1 415 555 0100");
        ann = phoneUser("ann@example.com", "Ann", "Smith", "+1 415 555 0101");
        bob = phoneUser("bob@example.com", "Bob", "Jones", "4155550102");
        // A fresh provider is created for each test, so entries added or removed in one test never
        // carry into the next.
        addressBook = Robolectric.setupContentProvider(AddressBook.class,
                android.provider.ContactsContract.AUTHORITY);
        // Ids ascend in insertion order; the provider's "contact_id > ?" filter returns only
        // entries with a higher id, e.g. an argument of 4 yields ids 5 and 6.
        addressBook.add(1, "Ann Smith", "(415) 555-0101");
        addressBook.add(2, "Bob Jones", "+1 415-555-0102");
        addressBook.add(3, "Carl Young", "415 555 0103");
        addressBook.add(4, "Dana Fox", "(415) 555-0104");
    }

    @Test
    public void afterLoginTheInviteDialogListsMatchedUsersAsFriendsAndTheOthersAsContacts() throws Exception {
        // Logs in through the real login form rather than logInApp, so the upload and match that
        // follow login actually run.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.login_email_edit_text)).setText(me.email);
        ((EditText) login.get().findViewById(R.id.login_password_edit_text)).setText(me.password);
        login.get().findViewById(R.id.login_button).performClick();
        // The login activity finishes once it has started the main screen, so finishing marks the
        // end of login.
        waitFor("the login to hand on to the main screen", () -> login.get().isFinishing());
        Intent main = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(GroupUpMain.class.getName(), main.getComponent().getClassName());
        // Both matches are already stored by the time login finishes, before the main screen
        // exists.
        assertTrue(ContactsContract.isGUContact(ann.id));
        assertTrue(ContactsContract.isGUContact(bob.id));

        // Built from the intent the login started, so the main screen gets the same extras.
        GroupUpMain mainScreen = Robolectric.buildActivity(GroupUpMain.class, main).setup().get();
        mainScreen.findViewById(R.id.main_send_broadcast).performClick();
        Intent create = shadowOf(mainScreen).getNextStartedActivity();
        NewBroadcastActivity newPlan = Robolectric.buildActivity(NewBroadcastActivity.class, create).setup().get();
        newPlan.findViewById(R.id.new_broadcast_invitees).performClick();
        // Waits for at least two groups, because the dialog fills its adapter after it appears;
        // checking only for the fragment could read an empty list.
        waitFor("the invite dialog", () -> dialogOf(newPlan) != null
                && dialogOf(newPlan).streamlineAdapter.getGroupCount() >= 2);

        InviteDialogFragment dialog = dialogOf(newPlan);
        // Matched users sit under the friends header and the rest under the contacts header, each
        // in address-book order.
        assertEquals(Arrays.asList("Ann Smith", "Bob Jones"),
                names(dialog.streamlineAdapter, InviteDialogFragment.HEADER_FRIENDS_ON_GROUP_UP));
        assertEquals(Arrays.asList("Carl Young", "Dana Fox"),
                names(dialog.streamlineAdapter, InviteDialogFragment.HEADER_CONTACTS));
    }

    @Test
    public void aContactAddedLaterIsFoundOnTheNextResume() throws Exception {
        ActivityController<GroupUpMain> main = startMain();
        // Carla's account and number exist before her entry appears, so she can match as soon as
        // the app sees entry 5.
        Account carl = phoneUser("carl2@example.com", "Carla", "West", "+1 415 555 0105");
        addressBook.add(5, "Carla West", "415-555-0105");
        addressBook.add(6, "Eve Long", "415-555-0106");

        // The pause and resume are what pick up ids 5 and 6: Carla becomes a user and Eve a plain
        // contact.
        main.pause().resume();
        waitFor("the new contacts", () -> ContactsContract.isGUContact(carl.id)
                && contactNames().contains("Eve Long"));
        // An earlier match survives the update.
        assertTrue(ContactsContract.isGUContact(ann.id));
    }

    @Test
    public void aContactWhoJoinsLaterMovesToTheUsers() throws Exception {
        ActivityController<GroupUpMain> main = startMain();
        // Dana starts as a plain contact because no account has her number yet.
        assertTrue(contactNames().contains("Dana Fox"));
        // Same digits as her entry "(415) 555-0104", written in another format.
        Account dana = phoneUser("dana@example.com", "Dana", "Fox", "+14155550104");

        // The address book is unchanged here, so the move must come from what the resume learns
        // from the server.
        main.pause().resume();
        waitFor("Dana to become a user", () -> ContactsContract.isGUContact(dana.id)
                && !contactNames().contains("Dana Fox"));
        // The test requires the newuser inbox to be empty after the move.
        JsonObject inbox = call("GET", "newuser/inbox", me.token, null);
        assertEquals(0, inbox.getAsJsonArray("newusers").size());
    }

    @Test
    public void theInviteScreenSearchesAndSendsSmsInvitesAndFriendRequests() throws Exception {
        ActivityController<GroupUpMain> main = startMain();
        // Carl left the address book since the last upload; the invite screen's upload drops him.
        addressBook.remove("Carl Young");
        InviteActivity invite = openInviteScreen(main.get());
        // Users come first, then contacts; Carl is absent after the invite screen's upload.
        waitFor("the list after the invite screen's upload", () ->
                rowNames(invite).equals(Arrays.asList("Ann Smith", "Bob Jones", "Dana Fox")));

        ((EditText) invite.findViewById(R.id.invite_search)).setText("DAN");
        // Only Dana matches "DAN", so search ignores case.
        waitFor("the search results", () -> rowNames(invite).equals(Collections.singletonList("Dana Fox")));
        // The results header shows the query in lower case: "DAN" becomes "Results for: dan".
        assertEquals("Results for: dan", adapterOf(invite).getGroup(0));
        // The SMS is checked without waiting, so it is sent during the click, to the number
        // reduced to digits: "(415) 555-0104" becomes "14155550104".
        rowToggle(invite, "Dana Fox").performClick();
        assertEquals(1, SmsShadow.sent.size());
        assertEquals("14155550104", SmsShadow.sent.get(0).to);
        // The text opens with the sender's first and last name.
        assertTrue(SmsShadow.sent.get(0).text, SmsShadow.sent.get(0).text.startsWith("Mia Moss "));
        // The toggle is re-fetched and found disabled once the SMS is sent.
        assertFalse(rowToggle(invite, "Dana Fox").isEnabled());

        ((EditText) invite.findViewById(R.id.invite_search)).setText("");
        // Clearing the search restores all three rows.
        waitFor("the whole list", () -> rowNames(invite).size() == 3);
        rowToggle(invite, "Ann Smith").performClick();
        // A user's toggle sends a friend request through the server; the test polls because the
        // request completes after the click.
        waitFor("Ann's friend request", () -> friendRequests(ann) == 1);
        assertEquals(0, friendRequests(bob));
        ToggleButton annToggle = rowToggle(invite, "Ann Smith");
        assertEquals(invite.getString(R.string.invited), annToggle.getText().toString());
        // Still one SMS, so inviting a user sends none.
        assertEquals(1, SmsShadow.sent.size());
    }

    @Test
    public void inviteAllSendsEveryContactAnSmsAndEveryUserAFriendRequest() throws Exception {
        InviteActivity invite = openInviteScreen(startMain().get());
        ExpandableListView list = (ExpandableListView) invite.findViewById(R.id.invite_list);
        // The toggle in the first group's header acts on every listed person, not only on that
        // group's rows.
        adapterOf(invite).getGroupView(0, true, null, list).findViewById(R.id.toggleButton).performClick();

        // Sorted, so send order does not matter; Carl and Dana are the two non-users, and their
        // SMS are checked without waiting.
        assertEquals(Arrays.asList("14155550103", "14155550104"), smsDestinations());
        waitFor("the friend requests", () -> friendRequests(ann) == 1 && friendRequests(bob) == 1);
    }

    @Test
    public void aFailedUploadKeepsTheStoredContacts() throws Exception {
        GroupUpMain main = startMain().get();
        // The running server is stopped and replaced by a new instance, and the invite screen's
        // upload is expected to fail against it.
        server.stop();
        server = BackendServer.start(0);
        startInviteScreen(main);
        // isContactsLoaded is true once the attempt ends, even though the upload failed.
        waitFor("the failed upload", () -> ContactUtil.getInstance().isContactsLoaded());
        // Contacts stored by the first upload remain.
        assertTrue(contactNames().contains("Dana Fox"));
    }

    // ---- helpers ----

    private Account phoneUser(String email, String first, String last, String phone) throws Exception {
        Account account = createAccount(email, "secret12", first, last);
        JsonObject request = new JsonObject();
        request.addProperty("phone_number", phone);
        // Requests an SMS code for the number, then verifies it with the code the backend stored,
        // so the account gets a verified phone that matching can use.
        call("POST", "sms/request", account.token, request);
        JsonObject verify = new JsonObject();
        verify.addProperty("code", store().smsCode(email));
        call("POST", "sms/verify", account.token, verify);
        return account;
    }

    /** The main screen of a logged-in user, once its first address-book upload is stored. */
    private ActivityController<GroupUpMain> startMain() {
        // Logs in directly and skips the login form, unlike the first test.
        logInApp(me);
        // The user's own number as digits, the same number verified in setUp.
        UserUtil.getInstance().phoneNumber = "14155550100";
        ActivityController<GroupUpMain> main = Robolectric.buildActivity(GroupUpMain.class).setup();
        // All three must hold: a user stored, a non-user stored and the matches cache loaded, so
        // callers start after the whole first upload.
        waitFor("the address book upload", () -> ContactsContract.isGUContact(ann.id)
                && contactNames().contains("Dana Fox") && MatchesCache.getInstance().isLoaded());
        return main;
    }

    private InviteActivity openInviteScreen(GroupUpMain main) {
        InviteActivity invite = startInviteScreen(main);
        // Waits for both the progress layout to hide and rows to be bound before returning the
        // screen.
        waitFor("the invite screen's upload", () -> invite.findViewById(R.id.progress_layout).getVisibility() == View.GONE
                && !rowNames(invite).isEmpty());
        return invite;
    }

    /** Opens the invite screen from the main screen's menu once the SMS invite text is stored. */
    private InviteActivity startInviteScreen(GroupUpMain main) {
        // Polls the main screen's preferences until sms_copy is present, then clicks the menu.
        waitFor("the SMS invite text", () -> main.getSharedPreferences(GroupUpMain.class.getSimpleName(),
                Context.MODE_PRIVATE).getString("sms_copy", null) != null);
        // The invite item is the menu item with id Menu.FIRST.
        shadowOf(main).clickMenuItem(android.view.Menu.FIRST);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
    }

    private static FindFriendExpandableAdapter adapterOf(InviteActivity invite) {
        return (FindFriendExpandableAdapter) ((ExpandableListView) invite.findViewById(R.id.invite_list))
                .getExpandableListAdapter();
    }

    /**
     * Concatenates every group's names in display order, whatever the headers are, including a
     * search results header.
     */
    private static List<String> rowNames(InviteActivity invite) {
        List<String> names = new ArrayList<>();
        FindFriendExpandableAdapter adapter = adapterOf(invite);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            names.addAll(names(adapter, (String) adapter.getGroup(g)));
        }
        return names;
    }

    /** The Invite toggle of a person's row, as the list binds it. */
    private static ToggleButton rowToggle(InviteActivity invite, String name) {
        FindFriendExpandableAdapter adapter = adapterOf(invite);
        ExpandableListView list = (ExpandableListView) invite.findViewById(R.id.invite_list);
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            List<String> names = names(adapter, (String) adapter.getGroup(g));
            if (names.contains(name)) {
                // A null convertView makes the adapter bind a fresh view, so the toggle reflects
                // the current state; that is why a toggle is fetched again after a click.
                return (ToggleButton) adapter.getChildView(g, names.indexOf(name), false, null, list)
                        .findViewById(R.id.section_toggle);
            }
        }
        // The failure message lists the rows present.
        throw new AssertionError("no row for " + name + " in " + rowNames(invite));
    }

    private static List<String> smsDestinations() {
        List<String> destinations = new ArrayList<>();
        for (SmsShadow.Sms sms : SmsShadow.sent) {
            destinations.add(sms.to);
        }
        // Sorted so the order in which messages went out does not affect assertions.
        Collections.sort(destinations);
        return destinations;
    }

    private static InviteDialogFragment dialogOf(NewBroadcastActivity activity) {
        // Found by the tag "people_dialog"; returns null until the dialog is shown, which the
        // waitFor in the first test checks.
        return (InviteDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("people_dialog");
    }

    private static List<String> names(android.widget.ExpandableListAdapter adapter, String header) {
        List<String> names = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Groups under any other header are skipped.
            if (!header.equals(adapter.getGroup(g))) continue;
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                UserItem item = (UserItem) adapter.getChild(g, c);
                // A null last name yields the first name alone: "Dana" plus " " trims to "Dana".
                names.add((item.getFirstName() + " " + (item.getLastName() == null ? "" : item.getLastName())).trim());
            }
        }
        return names;
    }

    private static List<String> contactNames() {
        List<String> names = new ArrayList<>();
        // The loop reads without calling moveToFirst, so it depends on getContacts returning a
        // cursor already on its first row; with no rows, isAfterLast is true at once and the list
        // is empty.
        Cursor cursor = ContactsContract.getContacts();
        while (!cursor.isAfterLast()) {
            names.add(cursor.getString(cursor.getColumnIndex(ContactsContract.KEY_NAME)));
            cursor.moveToNext();
        }
        cursor.close();
        return names;
    }

    private int friendRequests(Account account) throws Exception {
        // since=0 reads the whole inbox, so earlier notifications count too.
        JsonObject inbox = call("GET", "notifinbox?since=0", account.token, null);
        int count = 0;
        for (JsonElement element : inbox.getAsJsonObject("notification_inbox").getAsJsonArray("notifications")) {
            JsonObject data = element.getAsJsonObject().getAsJsonObject("data");
            // Counts only friend requests whose id is the logged-in account's; other notifications
            // are ignored.
            if ("gu_friend_request".equals(data.get("gu_action").getAsString())
                    && me.id.equals(data.get("id").getAsString())) {
                count++;
            }
        }
        return count;
    }

    /** A phone number's SMS as the shadow recorded it. */
    /**
     * The device's contacts provider as the app queries it: contacts, phone rows, and data rows
     * (name and phone) with "contact_id > ?".
     */
    public static class AddressBook extends ContentProvider {
        /**
         * Each entry is {Long id, String name, String number}; the list is synchronized because
         * the app can query while the test adds or removes.
         */
        private final List<Object[]> people = Collections.synchronizedList(new ArrayList<Object[]>());

        void add(long id, String name, String number) {
            // The id is boxed to Long, which query casts back.
            people.add(new Object[]{id, name, number});
        }

        void remove(String name) {
            // Walks backwards so removing an entry does not shift indices still to be visited, and
            // holds the lock so the scan and removals happen as one step.
            synchronized (people) {
                for (int i = people.size() - 1; i >= 0; i--) {
                    if (name.equals(people.get(i)[1])) people.remove(i);
                }
            }
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Routes by path: a first segment "contacts" gives one row per person, a second
            // segment "phones" gives phone rows only, and anything else gives data rows.
            List<String> path = uri.getPathSegments();
            boolean contacts = path.get(0).equals("contacts");
            boolean phonesOnly = path.size() > 1 && path.get(1).equals("phones");
            // Only a selection starting with "contact_id >" is honoured; any other selection is
            // ignored and every entry is returned.
            long after = selection != null && selection.startsWith(Phone.CONTACT_ID + " >")
                    ? Long.parseLong(selectionArgs[0]) : Long.MIN_VALUE;
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object[]> snapshot;
            synchronized (people) {
                // Copied under the lock, so an add or remove during the loop cannot disturb
                // iteration.
                snapshot = new ArrayList<>(people);
            }
            for (Object[] person : snapshot) {
                long id = (Long) person[0];
                if (id <= after) continue;
                if (contacts) {
                    addRow(cursor, projection, id, person[1], null, null);
                    continue;
                }
                if (!phonesOnly) {
                    // A data query gives each person a name row followed by a phone row, both
                    // carrying the contact id.
                    addRow(cursor, projection, id, person[1], StructuredName.CONTENT_ITEM_TYPE, null);
                }
                addRow(cursor, projection, id, person[1], Phone.CONTENT_ITEM_TYPE, (String) person[2]);
            }
            return cursor;
        }

        private static void addRow(MatrixCursor cursor, String[] projection, long id, Object name,
                                   String mimetype, String number) {
            // Columns the switch does not name stay null.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case Phone._ID:
                    case Phone.CONTACT_ID:
                        // The row id and contact id are the same value, so a person's name and
                        // phone rows share one _ID.
                        row[i] = id;
                        break;
                    case Phone.DISPLAY_NAME:
                        row[i] = name;
                        break;
                    case Phone.HAS_PHONE_NUMBER:
                        // Every person is reported as having a number.
                        row[i] = 1;
                        break;
                    case Phone.MIMETYPE:
                        row[i] = mimetype;
                        break;
                    case Phone.NUMBER:
                        row[i] = number;
                        break;
                    case Phone.TYPE:
                        // Only phone rows get a type, always mobile.
                        row[i] = number == null ? null : Phone.TYPE_MOBILE;
                        break;
                    default:
                        row[i] = null;
                }
            }
            cursor.addRow(row);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are ignored; the provider only answers queries.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
