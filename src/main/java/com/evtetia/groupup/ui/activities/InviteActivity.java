/*
 * Builds an invite screen whose two list sections are rebuilt by loadLists from the local contacts
 * table and MatchesCache, held in the headers and itemsMap collections that
 * FindFriendExpandableAdapter also reads. Each invite marks its row selected and records a key in
 * invited, which is the user id for users and the phone for contacts, so a later rebuild keeps the
 * mark. sendFriendRequest or sendSms then does the work, and any failure goes through undoInvites
 * to clear both. SMS sends that lack permission wait in pendingSms until
 * onRequestPermissionsResult sends or undoes them. The activity is subscribed to the event bus
 * only between onStart and onStop.
 */
package com.evtetia.groupup.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtetia.groupup.R;
import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.Permissions;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.events.ContactsLoadedEvent;
import com.evtetia.groupup.interfaces.Item;
import com.evtetia.groupup.ui.adapters.FindFriendExpandableAdapter;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.ContactUtil;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Lists the GroupUp users found in the address book (and among the Facebook friends) and the
 * address book's other people, with a search box. Inviting a user sends them a friend request
 * (POST favorite); inviting a contact sends them the SMS invite text that SMSInfoTask stored.
 * The address book is uploaded again with the tag "InviteActivity" (LoadContacts drives this
 * screen's progress), and the lists are rebuilt when MatchesCache posts ContactsLoadedEvent.
 */
public class InviteActivity extends RxActivity {

    /**
     * The preference file is named after GroupUpMain rather than this class, so sendSms reads
     * sms_copy from that shared file.
     */
    private static final String PREFS = GroupUpMain.class.getSimpleName();
    /**
     * Lets onRequestPermissionsResult tell the SMS permission answer apart from the contacts one.
     */
    private static final int REQUEST_SMS_PERMISSION = 236;

    /**
     * The four views are looked up once in onCreate and used by loadLists, drawSections and the
     * progress methods.
     */
    ExpandableListView listView;
    EditText searchView;
    View progressLayout;
    TextView progressTextView;

    /** Shared with the adapter, which also rewrites both when it filters. */
    final List<String> headers = new ArrayList<>();
    /**
     * Insertion order keeps the users section ahead of the contacts section, and headers is copied
     * from its key set in that order.
     */
    final LinkedHashMap<String, List<Item>> itemsMap = new LinkedHashMap<>();
    FindFriendExpandableAdapter adapter;

    /** User ids and phone numbers invited on this screen, kept over list rebuilds. */
    private final HashSet<String> invited = new HashSet<>();
    /** Contacts whose SMS waits for the SEND_SMS permission. */
    private final ArrayList<UserItem> pendingSms = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.invite_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        listView = (ExpandableListView) findViewById(R.id.invite_list);
        searchView = (EditText) findViewById(R.id.invite_search);
        progressLayout = findViewById(R.id.progress_layout);
        progressTextView = (TextView) findViewById(R.id.invite_progress_text);

        // The adapter gets these same list and map instances, so loadLists must clear and refill
        // them in place rather than replace them.
        adapter = new FindFriendExpandableAdapter(this, headers, itemsMap);
        listView.setAdapter(adapter);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // What is stored already shows at once; the upload then refreshes it.
        loadLists();
        // Without contacts permission the upload waits for onRequestPermissionsResult, and if the
        // user refuses, only the data already stored is shown.
        if (PermissionUtils.Contacts.checkPermissionGranted(this)) {
            ContactUtil.getInstance().uploadContacts(this, "InviteActivity");
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                    Permissions.REQUEST_CONTACTS_PERMISSION);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so ContactsLoadedEvent reaches onEventMainThread
        // only while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * The onEventMainThread name makes EventBus deliver this on the UI thread, which loadLists
     * needs because it touches the adapter and views; the progress layout is hidden once the lists
     * are rebuilt.
     */
    public void onEventMainThread(ContactsLoadedEvent event) {
        loadLists();
        showProgress(false);
    }

    /**
     * Rebuilds the two sections: users from the contacts table and the Facebook matches, then the
     * phone-only contacts of MatchesCache.
     */
    private void loadLists() {
        LinkedHashMap<String, UserItem> users = new LinkedHashMap<>();
        // The current user id is stored as a string and parsed here, so a non-numeric id would
        // throw NumberFormatException. On an empty cursor moveToFirst leaves isAfterLast true and
        // the loop never runs.
        Cursor cursor = ContactsContract.getGUContacts(Integer.parseInt(UserUtil.getInstance().mId));
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String userId = cursor.getString(cursor.getColumnIndex(ContactsContract.KEY_UID));
                // One user can appear on several rows, for example under two phone numbers; only
                // the first row per user id becomes an item.
                if (!users.containsKey(userId)) {
                    UserItem userItem = new UserItem(userId,
                            cursor.getString(cursor.getColumnIndex(ContactsContract.KEY_NAME)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.KEY_LAST)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.KEY_EMAIL_PHONE)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.KEY_LABEL)),
                            UserItem.TYPE_USER,
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.KEY_AB_RECORD)),
                            true,
                            cursor.getString(cursor.getColumnIndex(ContactsContract.KEY_IMAGE)),
                            cursor.getInt(cursor.getColumnIndex(ContactsContract.KEY_STATUS)),
                            cursor.getLong(cursor.getColumnIndex(ContactsContract.KEY_TIMESTAMP)));
                    // Items built here are tagged as coming from contacts, unlike the MatchesCache
                    // entries added below.
                    userItem.setUserSource(USER_SOURCE.SourceViaContact.getValue());
                    users.put(userId, userItem);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // A Facebook match is added only when the contacts table lacked that id, so the
        // contact-derived item wins when both exist.
        for (UserItem match : MatchesCache.getInstance().getMatches()) {
            if (!users.containsKey(match.getUserId())) {
                users.put(match.getUserId(), match);
            }
        }
        ArrayList<Item> userItems = new ArrayList<>();
        for (UserItem userItem : users.values()) {
            // Selection is restored from invited by user id, so a user invited before an
            // upload-driven rebuild still shows as invited.
            userItem.setSelected(invited.contains(userItem.getUserId()));
            userItems.add(userItem);
        }

        // The list is copied but the items are the cache's own objects, so setSelected below also
        // changes the cached contacts; contacts are matched on their phone value.
        ArrayList<Item> contactItems = new ArrayList<>(MatchesCache.getInstance().getContactsArray());
        for (Item item : contactItems) {
            UserItem contact = (UserItem) item;
            contact.setSelected(invited.contains(contact.getEmailPhone()));
        }

        // A section with no items gets no header, so the list can show zero, one or two groups.
        headers.clear();
        itemsMap.clear();
        if (!userItems.isEmpty()) {
            itemsMap.put(getString(R.string.invite_section_users), userItems);
        }
        if (!contactItems.isEmpty()) {
            itemsMap.put(getString(R.string.invite_section_contacts), contactItems);
        }
        headers.addAll(itemsMap.keySet());
        // The adapter's search snapshot is of the old lists; the next filter takes a new one.
        adapter.itemsMapDB = null;
        adapter.notifyDataSetChanged();
        // A search typed before the rebuild is applied again so the new lists stay filtered.
        if (searchView.getText().length() != 0) {
            adapter.getFilter().filter(searchView.getText());
        }
        drawSections();
    }

    public void showProgress(boolean show) {
        progressLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setProgressText(String text) {
        progressTextView.setText(text);
    }

    /**
     * Opens every section; the adapter calls this after each search.
     */
    public void drawSections() {
        // Every group the adapter reports, filtered or not, is expanded so no section opens
        // collapsed.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
    }

    /**
     * Invites everyone shown who is not invited yet: one friend request for all the users and an
     * SMS for each contact.
     */
    public void selectAll() {
        // Already selected rows are skipped, so pressing select-all twice sends nothing the second
        // time. Users are batched into one request while each contact gets its own SMS; for
        // example two users and three contacts give one POST with two ids and three SMS.
        ArrayList<UserItem> users = new ArrayList<>();
        for (List<Item> section : itemsMap.values()) {
            for (Item item : section) {
                UserItem userItem = (UserItem) item;
                if (userItem.isSelected()) {
                    continue;
                }
                userItem.setSelected(true);
                if (UserItem.TYPE_USER.equals(userItem.getType())) {
                    invited.add(userItem.getUserId());
                    users.add(userItem);
                } else {
                    invited.add(userItem.getEmailPhone());
                    sendSms(userItem);
                }
            }
        }
        // No request is made when every user shown was already invited.
        if (!users.isEmpty()) {
            sendFriendRequest(users);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * A GroupUp user gets a friend request (notify list); a contact gets the SMS invite.
     */
    public void sendInvite(UserItem userItem) {
        // Unlike selectAll, this does not skip a row that is already selected.
        userItem.setSelected(true);
        if (UserItem.TYPE_USER.equals(userItem.getType())) {
            invited.add(userItem.getUserId());
            sendFriendRequest(Collections.singletonList(userItem));
        } else {
            invited.add(userItem.getEmailPhone());
            sendSms(userItem);
        }
        adapter.notifyDataSetChanged();
    }

    private void sendSms(UserItem contact) {
        // Only the first queued contact triggers the permission dialog; later contacts join the
        // queue while it is open. For example, select-all over three contacts without permission
        // queues three and asks once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            pendingSms.add(contact);
            if (pendingSms.size() == 1) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS},
                        REQUEST_SMS_PERMISSION);
            }
            return;
        }
        String text = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("sms_copy", null);
        // With no stored invite text the row is reverted and the error toast shown, so the user
        // can try again later.
        if (text == null) {
            Timber.w("No SMS invite text stored yet");
            undoInvites(Collections.singletonList(contact));
            return;
        }
        UserUtil userUtil = UserUtil.getInstance();
        // The placeholders are filled with the sender's own names before sending.
        text = text.replace("{{first_name}}", userUtil.firstName)
                .replace("{{last_name}}", userUtil.lastName);
        SmsManager smsManager = SmsManager.getDefault();
        try {
            // divideMessage splits long text into SMS-sized parts. No sent or delivery intents are
            // passed, so success here means only that the call did not throw.
            smsManager.sendMultipartTextMessage(contact.getEmailPhone(), null,
                    smsManager.divideMessage(text), null, null);
            Timber.d("SMS invite sent to %s", contact.getEmailPhone());
        } catch (UnsupportedOperationException e) {
            // A device without telephony cannot send SMS at all.
            Timber.e(e, e.getMessage());
            undoInvites(Collections.singletonList(contact));
        }
    }

    /**
     * POST favorite with the users' ids: the server sends each of them a friend request
     * ("gu_friend_request" push). On failure the rows can be invited again.
     */
    private void sendFriendRequest(final List<UserItem> users) {
        UserUtil userUtil = UserUtil.getInstance();
        JSONObject request = new JSONObject();
        try {
            // The body carries the sender's id and username, a device id made of "and|" and the
            // Android ID, and the invited ids as the favorites array.
            request.put("id", userUtil.mId);
            request.put("username", userUtil.mUsername);
            request.put("deviceid", "and|" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            JSONArray favorites = new JSONArray();
            for (UserItem userItem : users) {
                favorites.put(userItem.getUserId());
            }
            request.put("favorites", favorites);
        } catch (JSONException e) {
            Timber.e(e, e.getMessage());
        }
        Timber.d("Favorite request: %s", request);

        Api api = ApiUtil.getApi(getApplicationContext());
        // The token goes as a separate call argument, not in the JSON. The map runs before
        // observeOn, so the response is parsed off the UI thread and only the Boolean reaches the
        // main thread.
        Subscription subscription = api.sendFavoriteRequest(new TypedJsonString(request.toString()), userUtil.mToken)
                .map(new Func1<Response, Boolean>() {
                    @Override
                    public Boolean call(Response response) {
                        try {
                            JSONObject favoriteResponse = new JSONObject(ApiUtil.toString(response));
                            Timber.d("Favorite response: %s", favoriteResponse);
                            // Success needs a result field equal to "ok"; a missing field gives an
                            // empty string and so counts as failure.
                            return "ok".equals(favoriteResponse.optString("result"));
                        } catch (JSONException | NullPointerException e) {
                            Timber.e(e, e.getMessage());
                            return false;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                        // Network or HTTP errors revert every user of this batch, not just one.
                        undoInvites(users);
                    }

                    @Override
                    public void onNext(Boolean ok) {
                        if (!ok) {
                            undoInvites(users);
                        }
                    }
                });
        addSubscription(subscription);
    }

    /**
     * Shows the rows as not invited again after a failed invite.
     */
    private void undoInvites(List<UserItem> userItems) {
        // The key removed is chosen by type the same way sendInvite and selectAll added it, so the
        // row is not marked invited on the next rebuild.
        for (UserItem userItem : userItems) {
            userItem.setSelected(false);
            invited.remove(UserItem.TYPE_USER.equals(userItem.getType()) ? userItem.getUserId() : userItem.getEmailPhone());
        }
        adapter.notifyDataSetChanged();
        // One toast per call, so a failed batch shows one message while each failed SMS shows its
        // own.
        Toast.makeText(getApplicationContext(), R.string.request_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the dialog is dismissed, counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Refusing contacts permission does nothing more; the stored lists stay as shown.
        if (requestCode == Permissions.REQUEST_CONTACTS_PERMISSION && granted) {
            ContactUtil.getInstance().uploadContacts(this, "InviteActivity");
        } else if (requestCode == REQUEST_SMS_PERMISSION) {
            // The queue is copied and cleared first, so a sendSms that still finds no permission
            // starts a new queue and request instead of changing the list being looped over.
            ArrayList<UserItem> waiting = new ArrayList<>(pendingSms);
            pendingSms.clear();
            if (granted) {
                for (UserItem contact : waiting) {
                    sendSms(contact);
                }
            } else {
                // Refusal reverts every waiting contact and shows the error toast once.
                undoInvites(waiting);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow simply finishes the activity, returning to whatever screen opened it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
