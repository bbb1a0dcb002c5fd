/*
 * Reads the device address book into one entry per phone number, posts those numbers to the
 * server's contact check, and records which numbers belong to registered users. The server's
 * "matches" object gives each number a list of user ids; the highest is kept, and getProfiles then
 * fetches those users' profiles in bulk and puts user-typed contacts in place of the phone entries
 * in contactsToSend. Once the response has been parsed, the stored contacts are reset and written
 * from contactsToSend. onPostUploadExecute then refreshes the match cache and, for the login, tour
 * and sign-up screens, loads the inbox before opening the main screen. Instance fields carry state
 * from one step to the next, and getContacts nulls contactHashMap when it finishes, so each
 * instance reads contacts once.
 */
package com.evtetia.groupup.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.JsonReader;
import android.widget.Toast;

import com.evtetia.groupup.db.DatabaseHandler;
import com.evtetia.groupup.models.Contact;
import com.evtetia.groupup.ui.activities.GroupUpMain;
import com.evtetia.groupup.ui.activities.InviteActivity;
import com.evtetia.groupup.ui.activities.LoginActivity;
import com.evtetia.groupup.ui.activities.SignUpGetInActivity;
import com.evtetia.groupup.ui.activities.TourActivity;
import com.evtetia.groupup.ui.base.RxActivity;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class LoadContacts {
    /**
     * Set true at the start of execute and cleared when the result or an error reaches the main
     * thread; uploadContacs sends nothing unless it is true.
     */
    private boolean running = false;
    /**
     * Keyed by the address book contact _ID so that phone rows can be joined to their contact.
     * Each value holds all of that contact's numbers and labels appended together. It is used only
     * inside getContacts.
     */
    HashMap<String, Contact> contactHashMap = new HashMap<>();
    /**
     * Keyed by each phone number exactly as the address book stores it, not the digits-only form,
     * with one Contact per number. readExistingUser looks up match keys here, getProfiles
     * overwrites matched entries, and the final values are what gets stored after the upload.
     */
    HashMap<String, Contact> contactsToSend = new HashMap<>();
    /**
     * Screen name passed to execute; compared by string in onPreExecute and onPostUploadExecute to
     * choose which UI to update.
     */
    String act;
    /**
     * Set in onPreExecute; both later duration logs measure from this point.
     */
    long startTime;
    /**
     * JSON array of the original-form numbers taken from contactsToSend, built in doInBackground
     * and sent as the "contacts" field.
     */
    JSONArray contactsArray;

    /**
     * actString picks which screen's progress UI is updated before and after the run; it must
     * equal one of the names checked in onPreExecute and onPostUploadExecute, or no UI changes.
     * The contact read and the upload run on the computation scheduler; onPostExecute (between
     * them) and the result callback run on the main thread.
     */
    public void execute(RxActivity activity, String actString) {
        // act must be set before onPreExecute, which reads it straight away.
        act = actString;
        // Set before subscribing so that uploadContacs, which checks the flag, sees true on this
        // run.
        running = true;
        onPreExecute(activity);
        // Emits a single null once the read has finished; the value only signals completion to the
        // map steps.
        Observable<Void> readContactsObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                doInBackground(activity);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });

        // onPostExecute runs on the main thread between the read and the upload; the upload
        // clears and rewrites the stored contacts only once a response has been parsed.
        Observable<String> contactsObservable = readContactsObservable
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Void, Void>() {
                    @Override
                    public Void call(Void aVoid) {
                        onPostExecute(activity);
                        return null;
                    }
                })
                .observeOn(Schedulers.computation())
                .map(new Func1<Void, String>() {
                    @Override
                    public String call(Void aVoid) {
                        return uploadContacs(activity);
                    }
                });

        Subscription contactsSubscription = contactsObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    // Any exception thrown by the read, the upload or onPostExecute ends up here.
                    // The error is only logged and the flag cleared, so no toast, cache refresh or
                    // navigation follows.
                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                        running = false;
                    }

                    @Override
                    public void onNext(String  s) {
                        // Cleared before onPostUploadExecute, so isRunning already reports false
                        // while the result is being handled.
                        running = false;
                        onPostUploadExecute(activity, s);
                    }
                });
        activity.addSubscription(contactsSubscription);
    }

    public void onPreExecute(Activity activity) {
        Timber.d("LoadContacts called...");
        startTime = System.currentTimeMillis();
        // Unlike the branches below, this one casts without an instanceof check, so act
        // "InviteActivity" needs the activity to be an InviteActivity.
        if (act.equals("InviteActivity")) {
            InviteActivity i = (InviteActivity)activity;
            i.showProgress(true);
            i.setProgressText("Preparing your contacts. If you have a large number of contacts, this can take a few minutes.");
        }
        if (act.equals("LoginActivity") && activity instanceof LoginActivity) {
            ((LoginActivity)activity).setStatusText("Loading contacts...");
            ((LoginActivity)activity).showProgress(true);
        }

        if (act.equals("TourActivity") && activity instanceof TourActivity) {
            ((TourActivity)activity).setStatusText("Loading contacts...");
            ((TourActivity)activity).showProgress(true);
        }

        // Gets the same progress UI as "TourActivity", but no branch in onPostUploadExecute
        // matches this name, so the inbox is not loaded afterwards for it.
        if (act.equals("TourActivity - SignUp") && activity instanceof TourActivity) {
            ((TourActivity)activity).setStatusText("Loading contacts...");
            ((TourActivity)activity).showProgress(true);
        }
        if (act.equals("SignUpGetInActivity") && activity instanceof SignUpGetInActivity) {
            ((SignUpGetInActivity)activity).progressTextView.setText("Loading contacts...");
        }

    }

    /**
     * Runs on the computation scheduler. If contacts permission is missing, getContacts adds
     * nothing, so an empty array is uploaded.
     */
    protected void doInBackground(Context ctx) {
        getContacts(ctx);
        contactsArray = new JSONArray();
        for (Contact contact: contactsToSend.values()) {
            contactsArray.put(contact.getOriginalPhone());
        }
    }

    /**
     * Chooses the invite branch by the activity's type, not by act, so any InviteActivity gets the
     * new text whatever act was passed.
     */
    protected void onPostExecute(Activity activity) {
        Timber.d("CONTACTS LOADING TOOK: %s", (System.currentTimeMillis() - startTime) + " secs");
        if (activity instanceof InviteActivity) {
            InviteActivity i = (InviteActivity) activity;
            i.setProgressText("Matching to existing users");
        }
    }

    /**
     * Returns the response's "result" string. It returns null when running is false, the response
     * or body stream is null, the body has no "result" key, or a JSONException or IOException is
     * thrown. Other exceptions pass on to the subscriber's onError.
     */
    private String uploadContacs(Context ctx) {
        String result = null;
        try{
            long streamStart = System.currentTimeMillis();
            if(running){
                UserUtil e = UserUtil.getInstance();
                String token = e.mToken;
                String mId = e.mId;
                String mUsername = e.mUsername;
                // The device id is "and|" followed by ANDROID_ID, the same format that getProfiles
                // and LocationTask send.
                String deviceid = "and|" + Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                JSONObject request = new JSONObject();
                request.put("id", mId);
                request.put("username", mUsername);
                request.put("deviceid", deviceid);
                request.put("contacts", contactsArray);
                Timber.d("LOAD CONTACTS REQUEST: %s", request.toString());
                Api api = ApiUtil.getApi(ctx);
                Response response = api.checkContacts(UserUtil.getInstance().phoneNumber,
                        new TypedJsonString(request.toString()), token);
                if (response != null) {
                    InputStream responseBodyStream = response.getBody().in();
                    if (responseBodyStream != null) {
                        Timber.d("LOAD CONTACTS STREAM TOOK: " + (System.currentTimeMillis() - streamStart) + "ms");
                        // The body is parsed as a stream. Top-level keys other than "result" and
                        // "matches" are skipped.
                        JsonReader loadContactsReader = new JsonReader(new InputStreamReader(responseBodyStream, "UTF-8"));
                        try {
                            loadContactsReader.beginObject();
                            HashMap<String, Contact> results = new HashMap<>();
                            while (loadContactsReader.hasNext()) {
                                String responseName = loadContactsReader.nextName();
                                if (responseName.equals("result")) {
                                    result = loadContactsReader.nextString();
                                } else if (responseName.equals("matches")) {
                                    results.putAll(readMatches(loadContactsReader));
                                } else {
                                    loadContactsReader.skipValue();
                                }
                            }
                            // Runs only after the whole body has been read, so every match is
                            // known. It blocks this computation thread on the bulk-profile call
                            // and may replace entries in contactsToSend before they are stored.
                            getProfiles(ctx, results);
                            DatabaseHandler db = new DatabaseHandler(ctx);
                            // If parsing throws, neither the reset nor the add runs, and the
                            // stored contacts stay as they were.
                            db.resetContacts();
                            // Stores the contactsToSend values under the current user's id,
                            // including any entries that getProfiles turned into users.
                            com.evtetia.groupup.db.contracts.ContactsContract.addContact(UserUtil.getInstance().mId, new ArrayList<>(contactsToSend.values()));
                        } finally {
                            loadContactsReader.close();
                        }

                    }
                }
            }
        }catch (JSONException | IOException e){
            e.printStackTrace();
        }
        // A null here makes onPostUploadExecute show the failure toast.
        return result;
    }
    /**
     * Runs on the main thread. The match cache is rebuilt in full except for the invite screen,
     * which only reloads contacts. A null result shows a toast, but login, tour and sign-up still
     * go on to load the inbox.
     */
    public void onPostUploadExecute(Context ctx, String result) {
            Timber.d("PROCESSING CONTACTS TOOK: %s ACT: %s", (System.currentTimeMillis() - startTime) + " ms", act);
            // The match cache is refreshed before any screen-specific step, so the cache update
            // happens even when the result is null.
            if (!act.equals("InviteActivity")) {
                MatchesCache.getInstance().init(ctx);
            } else {
                MatchesCache.getInstance().loadContacts(ctx);
            }
            if (result == null) {
                Toast.makeText(ctx, "Your Contacts couldn't be loaded. Please try again", Toast.LENGTH_SHORT).show();
            }

            // Each of the three branches sets the status text, runs StatusInboxTask with the same
            // act, and on its first onNext opens the main screen. Inbox errors are only logged,
            // which leaves the screen showing "Loading GroupUps...".
            if (act.equals("LoginActivity") && ctx instanceof LoginActivity) {
                final LoginActivity loginAct = ((LoginActivity)ctx);
                ((LoginActivity)ctx).setStatusText("Loading GroupUps...");
                StatusInboxTask statusTask = new StatusInboxTask(ctx, act);
                statusTask.execute(ctx).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        Intent i = new Intent(loginAct, GroupUpMain.class);
                        // NEW_TASK together with CLEAR_TASK starts the main screen as a fresh task
                        // with the earlier activities removed, so Back does not return to login.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("show_refresh", true);
                        loginAct.startActivity(i);
                        loginAct.finish();
                    }
                });
            }
            // Same flow as the login branch, for act "TourActivity" only.
            if (act.equals("TourActivity") && ctx instanceof TourActivity) {
                final TourActivity tourAct = (TourActivity)ctx;
                ((TourActivity)ctx).setStatusText("Loading GroupUps...");
                StatusInboxTask statusTask = new StatusInboxTask(ctx, act);
                statusTask.execute(ctx).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        Intent i = new Intent(tourAct, GroupUpMain.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("show_refresh", true);
                        tourAct.startActivity(i);
                        tourAct.finish();
                    }
                });
            }
            // Same flow again; this screen's status goes through its progressTextView field
            // instead of a setter.
            if (act.equals("SignUpGetInActivity") && ctx instanceof SignUpGetInActivity) {
                final SignUpGetInActivity signUpAct = (SignUpGetInActivity)ctx;
                ((SignUpGetInActivity)ctx).progressTextView.setText("Loading GroupUps...");
                StatusInboxTask statusTask = new StatusInboxTask(ctx, act);
                statusTask.execute(ctx).subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, e.getMessage());
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        Intent i = new Intent(signUpAct, GroupUpMain.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("show_refresh", true);
                        signUpAct.startActivity(i);
                        signUpAct.finish();
                    }
                });
            }
    }

    /**
     * Expects an object that maps each number, in the form it was sent, to an array of ids. The
     * returned map holds the same Contact instances that contactsToSend holds, changed in place.
     */
    public HashMap<String,Contact> readMatches(JsonReader reader) throws IOException, JSONException {
        HashMap<String,Contact> contacts = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            Contact contact = readExistingUser(name, reader);
            contacts.put(name, contact);
        }
        reader.endObject();
        return contacts;
    }

    /**
     * Keeps the largest id in the array. For example, [12, 40, 7] sets user id "40", and an empty
     * array leaves "0", which getProfiles later treats as no match. The name must be a key of
     * contactsToSend; otherwise contact is null.
     */
    public Contact readExistingUser(String name, JsonReader reader)throws IOException,JSONException{
        long userId = 0;
        Contact contact = contactsToSend.get(name);
        reader.beginArray();
        while (reader.hasNext()) {
            long id = reader.nextLong();
            if (id > userId) {
                userId = id;
            }
        }
        reader.endArray();
        contact.setUserId(String.valueOf(userId));
        return contact;
    }

    public void getContacts(Context ctx) {
        // Without contacts permission nothing is read and contactsToSend stays empty.
        if (PermissionUtils.Contacts.checkPermissionGranted(ctx)) {
            String[] projection = new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
            };

            String[] selectionArgs = null;
            final String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;

            String[] phoneProjection = {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL
            };

            ContentResolver cr = ctx.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    projection,
                    null,
                    selectionArgs,
                    sortOrder);

            // Removes every non-digit, so "(555) 123-4567" becomes "5551234567".
            Pattern p = Pattern.compile("[^0-9]");
            // The phone table is queried only when the address book has at least one contact.
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactImage = "";
                    // If a NullPointerException is thrown here, the image stays "" and the contact
                    // is still added.
                    try {
                        contactImage = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    } catch(NullPointerException ne) {
                        ne.printStackTrace();
                    }
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Contact contact = new Contact(name, id, contactImage);
                    contact.setLast("");
                    contact.setUserType("phone");
                    contactHashMap.put(id, contact);
                    cur.moveToNext();
                }
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, null, null, null);
                pCur.moveToFirst();
                while (!pCur.isAfterLast()) {
                    String contactId = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    // Phone rows whose contact id was not read above are skipped. Number,
                    // digits-only form and label are appended in the same order, so the split loop
                    // below can pair the nth number with the nth label.
                    if (contactHashMap.containsKey(contactId)) {
                        Contact contact = contactHashMap.get(contactId);
                        String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contact.appendOriginalPhone(phone);
                        contact.appendPhone(p.matcher(phone).replaceAll(""));
                        int typeId = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String customLabel = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                        // getTypeLabel gives the localized label for a standard type, or
                        // customLabel for a custom type.
                        String type = ContactsContract.CommonDataKinds.Phone.getTypeLabel(ctx.getResources(),
                                typeId, customLabel).toString();
                        if (type == null) {
                            contact.appendPhoneType("");
                        }
                        else {
                            contact.appendPhoneType(type);
                        }
                    }
                    pCur.moveToNext();
                }
                pCur.close();
            }
            cur.close();

            // Split each contact with a name and phone into one entry per phone number
            for (Contact contact: contactHashMap.values()) {
                // Contacts with a null or empty display name are dropped.
                if (contact.getName() != null && contact.getName().length() != 0 && !contact.getName().equals("") ) {
                    // The test is on the appended digits-only numbers taken together, which must
                    // be longer than four characters.
                    if (contact.getPhone() != null && contact.getPhone().length() > 4) {
                        String[] phoneTypes = contact.getPhoneType().split(", ");
                        int index = 0;
                        // Each original number becomes its own Contact, keyed by that number. A
                        // number shared by two address-book contacts keeps whichever is put last.
                        // If there are fewer labels than numbers, the exception skips the number
                        // without advancing index, so every later number of that contact is
                        // skipped too.
                        for (String phone: contact.getOriginalPhone().split(", ")) {
                            try {
                                Contact splittedContact = new Contact(contact.getName(),
                                        p.matcher(phone).replaceAll(""),
                                        "phone",
                                        contact.getAbRecord(),
                                        phoneTypes[index],
                                        contact.getContactImage()
                                );
                                splittedContact.appendOriginalPhone(phone);
                                contactsToSend.put(phone, splittedContact);
                                index++;
                            } catch (IndexOutOfBoundsException ie) {
                                // Do nothing
                            }
                        }
                    }
                }
            }
            // Releases the per-contact map; any later getContacts call on this instance would find
            // it null.
            this.contactHashMap.clear();
            this.contactHashMap = null;
            Timber.d("CONTACTS TO UPLOAD: %d", contactsToSend.size());
        }
    }

    /**
     * User ids are sent as JSON ints, so each must parse with Integer.valueOf. A JSONException
     * while building the request ends the method silently, with no request sent.
     */
    public void getProfiles(Context ctx, HashMap<String, Contact> results) {
        JSONArray profileIds = new JSONArray();
        for (Contact contact: results.values()) {
            profileIds.put(Integer.valueOf(contact.getUserId()));
        }
        JSONObject request = new JSONObject();
        try {
            request.put("id", UserUtil.getInstance().mId);
            request.put("username", UserUtil.getInstance().mUsername);
            request.put("deviceid", "and|" + Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            request.put("exclude_birthday", false);
            request.put("exclude_distance", true);
            request.put("ids", profileIds);
            Api api = ApiUtil.getApi(ctx);
            Timber.d("Profiles Bulk Request %s", request);
            try {
                // Profiles are matched to numbers by position: the nth profile goes with the nth
                // key. keySet and the values loop above walk the same unchanged HashMap in the
                // same order, so this pairing holds only if the server returns profiles in the
                // order the ids were sent.
                ArrayList<String> phoneNumbers = new ArrayList<>(results.keySet());
                InputStream responseBodyStream = null;
                try {
                    // toBlocking().first() waits on this thread for the first response. Any
                    // exception is logged and leaves the stream null, and then no contact is
                    // updated.
                    Response response = api.getProfileBulk(new TypedJsonString(request.toString()), UserUtil.getInstance().mToken).toBlocking().first();
                    responseBodyStream = response.getBody().in();
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                }
                if (responseBodyStream != null) {
                    JsonReader reader = new JsonReader(new InputStreamReader(responseBodyStream, "UTF-8"));
                    try {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            if (name.equals("profiles")) {
                                reader.beginArray();
                                int index = 0;
                                while(reader.hasNext()){
                                    reader.beginObject();
                                    // Defaults for each profile, used when a field is missing from
                                    // it.
                                    String firstName = "";
                                    String lastName = "";
                                    String image = "";
                                    boolean hasImage = false;
                                    String id = "";
                                    int imageTs=0;
                                    long joinedStamp = 0;
                                    while (reader.hasNext()){
                                        String nextName = reader.nextName();
                                        switch (nextName){
                                            case "id":
                                                id = reader.nextString();
                                                break;
                                            case "first_name":
                                                firstName = reader.nextString();
                                                break;
                                            case "last_name":
                                                lastName = reader.nextString();
                                                break;
                                            case "fb_id":
                                                // fb_id is read and discarded, but it must be a
                                                // number, or nextLong throws.
                                                reader.nextLong();
                                                break;
                                            case "facebook_profile":
                                                reader.skipValue();
                                                break;
                                            case "has_image":
                                                hasImage = reader.nextBoolean();
                                                break;
                                            case "image_info":
                                                // Only user_image_ts is kept from image_info; the
                                                // cover timestamp is read and dropped, and other
                                                // keys are skipped.
                                                reader.beginObject();
                                                while (reader.hasNext()) {
                                                    String innerName = reader.nextName();
                                                    switch (innerName) {
                                                        case "user_image_ts":
                                                            imageTs = reader.nextInt();
                                                            break;
                                                        case "cover_image_ts":
                                                            reader.nextInt();
                                                            break;

                                                        default:
                                                            reader.skipValue();
                                                            break;
                                                    }
                                                }
                                                reader.endObject();
                                                break;

                                            case "joined":
                                                joinedStamp = reader.nextLong();
                                                break;

                                            default:
                                                reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                    // The signed-in user's own profile is skipped, but index still
                                    // goes up below, which keeps later profiles paired with the
                                    // right number.
                                    if (!id.equals(UserUtil.getInstance().mId)) {
                                        String phoneNumber = phoneNumbers.get(index);
                                        Contact contact = results.get(phoneNumber);
                                        // "0" comes from an empty id array in readExistingUser.
                                        if (!contact.getUserId().equals("0")) {
                                            // Filter out invalid profiles
                                            if (!firstName.isEmpty()) {
                                                // Set contact fields
                                                contact.setName(firstName);
                                                contact.setLast(lastName);
                                                contact.setContactImage(image);
                                                contact.setImageTimeStamp(imageTs);
                                                contact.setUserType("user");
                                                contact.setStatus(0);
                                                contact.setJoinedStamp(joinedStamp);
                                                // Replace the phone contact with the matched user
                                                contactsToSend.put(phoneNumber, contact);
                                                // Add user to cache
                                                RefreshUsersTask.UserProfile userProfile =
                                                        new RefreshUsersTask.UserProfile(contact.getUserId(), firstName, lastName, imageTs);
                                                // The cache is keyed by user id, so a user matched
                                                // through several numbers is cached once, with the
                                                // latest values.
                                                ProfileCache.getInstance().putProfile(contact.getUserId(), userProfile);
                                            }
                                        }

                                    }
                                    index++;
                                }
                                reader.endArray();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    } finally {
                        reader.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * True from execute until the result or an error reaches the main thread.
     */
    public boolean isRunning() {
        return running;
    }
}
