/*
 * Finds address-book contacts that are new or changed since the last sync, sends their numbers and
 * any removed numbers to the server, and writes the server's answer into the local contacts table.
 * getNewContacs is the entry point. On an IO thread it runs two sources, getNewContacts for
 * records above the last stored id and getEditedContacts for a full comparison of the book against
 * stored rows, and both fill one shared map keyed by phone string. The zipped step then calls
 * uploaContacts, which reads the matches through readMatches and readExistingUser, fills in
 * profiles through getProfiles, and deletes and inserts local rows. After a successful run the
 * match cache is reloaded on the main thread.
 */
package com.evtetia.groupup.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.util.JsonReader;

import com.evtetia.groupup.db.contracts.ContactsContract;
import com.evtetia.groupup.models.Contact;
import com.evtetia.groupup.utils.Api;
import com.evtetia.groupup.utils.ApiUtil;
import com.evtetia.groupup.utils.MatchesCache;
import com.evtetia.groupup.utils.PermissionUtils;
import com.evtetia.groupup.utils.PhoneUtils;
import com.evtetia.groupup.utils.ProfileCache;
import com.evtetia.groupup.utils.TypedJsonString;
import com.evtetia.groupup.utils.UserUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Holds only static methods and no fields, so each getNewContacs call works on its own freshly
 * created maps.
 */
public class CheckNewContactsTask {

    /**
     * Returns at once. The observables are cold, so nothing is read or sent until the subscribe
     * call at the end, and from then on the work runs on the IO scheduler.
     */
    public static void getNewContacs(final Context context) {

        final long startTime = System.currentTimeMillis();

        // Shared result map keyed by the phone string each source chose. readExistingUser and
        // getProfiles later mutate its values in place, and every value in it is finally inserted
        // into the local table.
        final HashMap<String, Contact> contactsToSend = new HashMap<>();
        // Scratch map from address-book contact id to the merged contact, used only while
        // getNewContacts groups the rows of one contact.
        final HashMap<String, Contact> contactHashMap = new HashMap<>();

        // Both sources run one after the other on the upload's thread (zip subscribes to them in
        // order), so they never write contactsToSend at the same time.
        Observable<HashMap<String, Contact>> newContactsObservable =
                Observable.create(new Observable.OnSubscribe<HashMap<String, Contact>>() {
                    @Override
                    public void call(Subscriber<? super HashMap<String, Contact>> subscriber) {
                        // A value of zero skips the new-contact scan entirely, so in that case
                        // only the edited-contacts comparison contributes to the upload.
                        int abRecord = ContactsContract.getLastContactAdded();

                        if (abRecord != 0) {
                            getNewContacts(context, abRecord, contactHashMap, contactsToSend);
                        }

                        // Emits the shared map even when it is empty, so zip always receives one
                        // value from this source.
                        subscriber.onNext(contactsToSend);
                        subscriber.onCompleted();
                    }
                });


        Observable<ArrayList<String>> editedContactsObservable =
                Observable.create(new Observable.OnSubscribe<ArrayList<String>>() {
                    @Override
                    public void call(Subscriber<? super ArrayList<String>> subscriber) {

                        // Returns the numbers to delete, and as a side effect adds changed
                        // contacts to the shared map.
                        ArrayList<String> deletedContacts = getEditedContacts(context, contactsToSend);

                        subscriber.onNext(deletedContacts);
                        subscriber.onCompleted();
                    }
                });

        // zip waits for both sources, so the upload list is built only after the new and the
        // edited contacts are both in contactsToSend.
        Observable<String> uploadObservable = Observable.zip(newContactsObservable,
                editedContactsObservable, new Func2<HashMap<String, Contact>, ArrayList<String>, String>() {
                    @Override
                    public String call(HashMap<String, Contact> contacts, ArrayList<String> deletedContacts) {

                        Timber.d("CONTACTS LOADING TOOK: %s", (System.currentTimeMillis() - startTime) + " secs");

                        JSONArray contactsArray = new JSONArray();

                        // This map is the same object as contactsToSend, already holding entries
                        // from both sources.
                        for (Contact contact : contacts.values()) {
                            try {
                                // This sends the number as the source keyed it (the raw address-book
                                // string for new contacts, the normalised number for edited ones).
                                // The server's "matches" keys are later looked up in contactsToSend
                                // by that same string.
                                contactsArray.put(contact.getOriginalPhone());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }

                        // Returns null when there is nothing to send and nothing to delete, which
                        // skips the network call. RxJava 1 passes a null on to onNext, so the
                        // cache reload still happens.
                        return contactsArray.length() == 0 && deletedContacts.size() == 0 ? null : uploaContacts(context, contactsArray, contactsToSend, deletedContacts);
                    }
                }).subscribeOn(Schedulers.io());

        // Callbacks run on the main thread. onNext fires once per run, whether an upload happened
        // or not.
        uploadObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Errors from either source or from the upload end here, and in that case the
                // match cache is not reloaded.
                Timber.e(e, e.getMessage());
            }

            @Override
            public void onNext(String s) {
                Timber.d("PROCESSING NEW CONTACTS TOOK: %s", (System.currentTimeMillis() - startTime) + " ms");

                // Reloads from the local table that uploaContacts has just written.
                MatchesCache.getInstance().loadContacts(context);
            }
        });

    }

    /**
     * Returns the server's "result" string, or null when the response or its stream is missing or
     * a JSON or IO error occurs. Local rows are changed only after the whole response has been
     * read.
     */
    private static String uploaContacts(Context context,
                                        JSONArray contactsArray,
                                        HashMap<String, Contact> contactsToSend,
                                        ArrayList<String> contactsToDelete) {
        String result = null;

        try {
            long streamStart = System.currentTimeMillis();

            UserUtil userUtil = UserUtil.getInstance();

            String id = userUtil.mId;
            String username = userUtil.mUsername;
            // The device id is "and|" followed by the Android ID, the same format getProfiles
            // sends.
            String deviceid = "and|" + Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            JSONObject request = new JSONObject();
            request.put("id", id);
            request.put("username", username);
            request.put("deviceid", deviceid);
            request.put("contacts", contactsArray);

            // The "deleted_contacts" key is left out completely when the list is empty.
            if (!contactsToDelete.isEmpty()) {
                JSONArray deletedContacts = new JSONArray();

                for (String contact : contactsToDelete) {
                    deletedContacts.put(contact);
                }

                request.put("deleted_contacts", deletedContacts);
            }

            Timber.d("CHECK NEW CONTACTS REQUEST: %s", request.toString());

            Api api = ApiUtil.getApi(context);
            // A blocking call, which is acceptable here because this method runs on the IO
            // scheduler.
            Response response = api.checkContacts(UserUtil.getInstance().phoneNumber,
                    new TypedJsonString(request.toString()), UserUtil.getInstance().mToken);

            if (response != null) {
                InputStream stream = response.getBody().in();
                if (stream != null) {

                    Timber.d("LOAD CONTACTS STREAM TOOK: " + (System.currentTimeMillis() - streamStart) + "ms");
                    // The body is read as a stream and keys may come in any order. Only "result"
                    // and "matches" are used, and every other value is skipped.
                    JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));

                    try {
                        reader.beginObject();

                        HashMap<String, Contact> results = new HashMap<>();

                        while (reader.hasNext()) {
                            String name = reader.nextName();

                            if (name.equals("result")) {
                                result = reader.nextString();

                            } else if (name.equals("matches")) {
                                results.putAll(readMatches(reader, contactsToSend));

                            } else {
                                reader.skipValue();
                            }
                        }

                        // Runs after the loop so every match is known. It fills in user data on
                        // contacts that live in contactsToSend before they are stored.
                        getProfiles(context, results, contactsToSend);

                        // Deletion runs before insertion, so the rows of removed numbers are gone
                        // before the current set of contacts is written.
                        ContactsContract.deleteContactsWithNumber(contactsToDelete);
                        // Inserts every contact in the shared map, matched or not.
                        ContactsContract.addContact(UserUtil.getInstance().mId, new ArrayList<>(contactsToSend.values()));

                    } finally {
                        reader.close();
                    }
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the "matches" object, which maps a phone string to an array of ids, and returns a map
     * with the same keys. Each key is looked up in contactsToSend. For example, {"5550100":
     * ["17"]} gives the contact stored under "5550100" the user id "17".
     */
    private static HashMap<String, Contact> readMatches(JsonReader reader, HashMap<String, Contact> contactsToSend) throws IOException, JSONException {

        HashMap<String, Contact> contacts = new HashMap<>();

        reader.beginObject();

        int x = 0;
        while (reader.hasNext()) {
            String phoneNumber = reader.nextName();

            Contact contact = readExistingUser(phoneNumber, reader, contactsToSend);
            contacts.put(phoneNumber, contact);

            x++;
        }

        reader.endObject();

        return contacts;
    }

    /**
     * Consumes one array of id strings and keeps the last one. For example, ["4","9"] sets "9",
     * and an empty array leaves "0", which getProfiles treats as no match.
     */
    private static Contact readExistingUser(String phoneNumber, JsonReader reader, HashMap<String, Contact> contactsToSend) throws IOException, JSONException {

        // Mutates the Contact object held in contactsToSend, so the user id also shows up in the
        // map that is later stored.
        Contact contactModel = contactsToSend.get(phoneNumber);

        String id = "0";

        reader.beginArray();
        while (reader.hasNext()) {
            //READ RESULTS FROM OTHER USER
            id = reader.nextString();
        }

        reader.endArray();

        contactModel.setUserId(id);

        return contactModel;
    }

    /**
     * Scans the address book for records above lastRecord and adds one Contact per phone number to
     * contactsToSend, keyed by the raw number. It does nothing without the contacts permission.
     */
    private static void getNewContacts(Context ctx, int lastRecord, HashMap<String, Contact> contactHashMap, HashMap<String, Contact> contactsToSend) {

        if (PermissionUtils.Contacts.checkPermissionGranted(ctx)) {

            String[] projection = {
                    Phone.CONTACT_ID,
                    Phone.MIMETYPE,
                    Phone._ID,
                    Phone.DISPLAY_NAME,
                    Phone.HAS_PHONE_NUMBER,
                    Phone.NUMBER,
                    Phone.TYPE,
                    Phone.LABEL,
                    Phone.PHOTO_THUMBNAIL_URI
            };

            ContentResolver cr = ctx.getContentResolver();
            // Data rows hold several mimetypes per contact, such as the name row and the phone
            // rows, so rows are merged by CONTACT_ID. Only ids greater than lastRecord are
            // returned.
            Cursor cur = cr.query(Data.CONTENT_URI,
                    projection,
                    Phone.CONTACT_ID + " > ?",
                    new String[]{String.valueOf(lastRecord)},
                    Phone.DISPLAY_NAME);

            // Strips every non-digit. For example, "+1 (555) 010-0000" becomes "15550100000".
            Pattern p = Pattern.compile("[^0-9]");

            if (cur.getCount() > 0) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {

                    String id = cur.getString(cur.getColumnIndex(Phone.CONTACT_ID));
                    String mimetype = cur.getString(cur.getColumnIndex(Phone.MIMETYPE));

                    Contact contact;

                    // The first row seen for an id creates the contact, and later rows of that id
                    // add to it.
                    if (contactHashMap.containsKey(id)) {
                        contact = contactHashMap.get(id);
                    } else {
                        contact = new Contact(id);
                        contact.setUserType("phone");
                        contact.setLast("");

                        contactHashMap.put(id, contact);

                        try {
                            // The thumbnail is taken from the first row of the contact, and a null
                            // becomes an empty string.
                            String imageUri = cur.getString(cur.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                            if (imageUri == null)
                                contact.setContactImage("");
                            else
                                contact.setContactImage(imageUri);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            contact.setContactImage("");
                        }
                    }


                    // The name comes only from the structured-name row. A contact without one
                    // keeps no name and is filtered out below.
                    if (mimetype.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                        contact.setName(cur.getString(cur.getColumnIndex(Phone.DISPLAY_NAME)));
                    }

                    // Each phone row appends the raw number, its digits and its type label, so the
                    // three lists stay aligned by position.
                    if (mimetype.equals(Phone.CONTENT_ITEM_TYPE)) {

                        String phoneNumber = cur.getString(cur.getColumnIndex(Phone.NUMBER));

                        if (phoneNumber != null) {

                            contact.appendOriginalPhone(phoneNumber);
                            Matcher m = p.matcher(phoneNumber);
                            contact.appendPhone(m.replaceAll(""));

                            int type = cur.getInt(cur.getColumnIndex(Phone.TYPE));
                            String label = cur.getString(cur.getColumnIndex(Phone.LABEL));
                            // Maps the type code to its display label, using the row's own label
                            // when the type is custom.
                            String phoneType = Phone.getTypeLabel(ctx.getResources(),
                                    type, label).toString();

                            if (phoneType == null)
                                contact.appendPhoneType("");
                            else
                                contact.appendPhoneType(phoneType);

                        }
                    }

                    cur.moveToNext();
                }
            }

            cur.close();

            for (Contact contact : contactHashMap.values()) {
                // Keeps only contacts with a non-empty name and a digit string longer than four
                // characters. For example, "112" alone is dropped.
                if (contact.getName() != null
                        && contact.getName().length() != 0
                        && !contact.getName().equals("")
                        && contact.getPhone() != null
                        && contact.getPhone().length() > 4) {

                    // Splits on ", " so that the i-th raw number is paired with the i-th type
                    // label.
                    String[] phoneTypes = contact.getPhoneType().split(", ");
                    int i = 0;
                    for (String phone : contact.getOriginalPhone().split(", ")) {

                        Matcher m = p.matcher(phone);

                        try {
                            Contact splittedContact = new Contact(contact.getName(),
                                    m.replaceAll(""), "phone", contact.getAbRecord(),
                                    phoneTypes[i], contact.getContactImage());

                            splittedContact.appendOriginalPhone(phone);

                            // Keyed by the raw number. If two contacts share the same raw string,
                            // the later one overwrites the earlier.
                            contactsToSend.put(phone, splittedContact);

                            i++;
                        } catch (IndexOutOfBoundsException e) {
                            continue;
                        }
                    }
                }
            }

            // Only contactsToSend carries the result out of this method.
            contactHashMap.clear();

            Timber.d("NEW CONTACTS TO UPLOAD: %d", contactsToSend.size());
        }
    }

    /**
     * Compares the whole address book with the contacts stored for this user. Returns the numbers
     * that should be deleted, and puts renamed contacts into contactsToSend. Returns an empty list
     * without the contacts permission.
     */
    private static ArrayList<String> getEditedContacts(Context ctx, HashMap<String, Contact> contactsToSend) {

        long startTime = System.currentTimeMillis();

        HashMap<String, Contact> bookContactsRecord = new HashMap<>();
        HashMap<String, Contact> bookContactsPhone = new HashMap<>();
        HashMap<String, Contact> localContactsPhone = new HashMap<>();

        ArrayList<String> contactsToDelete = new ArrayList<>();

        if (PermissionUtils.Contacts.checkPermissionGranted(ctx)) {
            String[] projection = {
                    Phone._ID,
                    Phone.DISPLAY_NAME,
                    Phone.HAS_PHONE_NUMBER,
                    Phone.PHOTO_THUMBNAIL_URI
            };

            String[] phoneProjection = new String[]{
                    Phone.CONTACT_ID,
                    Phone.NUMBER,
                    Phone.TYPE,
                    Phone.LABEL
            };

            ContentResolver cr = ctx.getContentResolver();
            // Reads every contact, with no selection, into bookContactsRecord keyed by its id.
            Cursor cur = cr.query(Contacts.CONTENT_URI,
                    projection,
                    null,
                    null,
                    Phone.DISPLAY_NAME);

            Pattern p = Pattern.compile("[^0-9]");

            if (cur.getCount() > 0) {
                cur.moveToFirst();

                while (!cur.isAfterLast()) {

                    String id = cur.getString(cur.getColumnIndex(Phone._ID));

                    String photo = "";

                    try {
                        photo = cur.getString(cur.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    String name = cur.getString(cur.getColumnIndex(Phone.DISPLAY_NAME));

                    Contact contact = new Contact(name, id, photo);
                    contact.setUserType("phone");
                    contact.setLast("");

                    bookContactsRecord.put(id, contact);

                    cur.moveToNext();
                }

                // Runs only when the contacts cursor is non-empty. With an empty book,
                // bookContactsRecord stays empty and every stored contact is later marked for
                // deletion.
                Cursor pCur = cr.query(Phone.CONTENT_URI,
                        phoneProjection, null, null, null);

                if (pCur != null) {
                    pCur.moveToFirst();
                    while (!pCur.isAfterLast()) {

                        String id = pCur.getString(pCur.getColumnIndex(Phone.CONTACT_ID));

                        // Numbers whose contact id was not returned by the first query are
                        // ignored.
                        if (bookContactsRecord.containsKey(id)) {
                            Contact contact = bookContactsRecord.get(id);

                            String phoneNumber = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                            contact.appendOriginalPhone(phoneNumber);

                            Matcher m = p.matcher(phoneNumber);
                            // The digit string is passed to PhoneUtils together with the user's
                            // own number, and the result becomes the key compared against stored
                            // numbers.
                            String normalizedNumber = PhoneUtils.normalizeContactPhoneNumber(UserUtil.getInstance().phoneNumber, m.replaceAll(""));

                            contact.appendPhone(normalizedNumber);

                            int type = pCur.getInt(pCur.getColumnIndex(Phone.TYPE));
                            String label = pCur.getString(pCur.getColumnIndex(Phone.LABEL));
                            String phoneType = Phone.getTypeLabel(ctx.getResources(),
                                    type, label).toString();

                            Contact splittedContact = new Contact(contact.getName(), contact.getAbRecord(), contact.getContactImage());
                            splittedContact.setUserType("phone");
                            splittedContact.setLast("");
                            splittedContact.appendOriginalPhone(phoneNumber);
                            splittedContact.appendPhone(normalizedNumber);

                            if (phoneType == null)
                                splittedContact.appendPhoneType("");
                            else
                                splittedContact.appendPhoneType(phoneType);

                            // Keyed by the normalised number. Where the same number belongs to two
                            // contacts, the last one read wins.
                            bookContactsPhone.put(normalizedNumber, splittedContact);
                        }
                        pCur.moveToNext();
                    }
                    pCur.close();
                }

            }

            cur.close();

            // Stored rows for the current user, with the number read from the "email" column.
            Cursor contacts = ContactsContract.getEditedContacts(UserUtil.getInstance().mId);
            contacts.moveToFirst();

            while (!contacts.isAfterLast()) {

                int abRecord = contacts.getInt(contacts.getColumnIndex("ab_record"));
                String name = contacts.getString(contacts.getColumnIndex("name"));
                String number = contacts.getString(contacts.getColumnIndex("email"));

                // Rows with no number are neither compared nor deleted.
                if (number != null) {

                    Contact contact = new Contact(name, String.valueOf(abRecord), "");

                    Matcher m = p.matcher(number);
                    String digits = m.replaceAll("");

                    contact.appendPhone(digits);
                    contact.appendOriginalPhone(number);

                    // Keyed by the stored number stripped to digits. That string is the one looked
                    // up in bookContactsPhone.
                    localContactsPhone.put(
                            digits, contact);

                }

                contacts.moveToNext();
            }

            // Three cases are possible. If the address-book record is gone, all of its numbers are
            // deleted. If the record remains but this number is gone, the number is deleted. If
            // the number remains but the name differs, the contact is sent again.
            for (Contact contact : localContactsPhone.values()) {

                if (bookContactsRecord.containsKey(contact.getAbRecord())) {

                    Contact bookContact = bookContactsPhone.get(contact.getPhone());

                    if (bookContact == null) {

                        contactsToDelete.add(contact.getPhone());

                    } else if (!localContactsPhone.containsKey(bookContact.getPhone()) ||
                            !contact.getName().equals(bookContact.getName())) {

                        try {
                            // The resent contact always gets the type "Mobile" and the image of
                            // the stored contact, which was created with an empty image.
                            Contact splittedContact = new Contact(bookContact.getName(), Pattern.compile("[^0-9]").matcher(
                                    bookContact.getPhone()).replaceAll(""), "phone", contact.getAbRecord(),
                                    "Mobile", contact.getContactImage());

                            splittedContact.appendOriginalPhone(bookContact.getPhone());

                            contactsToSend.put(bookContact.getPhone(), splittedContact);

                        } catch (NullPointerException e) {
                            Timber.e(e, e.getMessage());
                        }
                    }

                } else {

                    // Every number of a contact whose record left the book is added to the delete
                    // list.
                    List<String> contactPhones = Arrays.asList(contact.getPhone().split(", "));
                    contactsToDelete.addAll(contactPhones);

                }

            }

            // Integer division of milliseconds, so 1800 ms is logged as 1.
            Timber.d("COMPARISON OF %d CONTACTS TOOK: %d s", contacts.getCount(), (System.currentTimeMillis() - startTime) / 1000);

            contacts.close();

            Timber.d("EDITED CONTACTS TO UPLOAD: %d", contactsToSend.size());

            // Deleted numbers are removed locally only after the upload's response has been
            // read, so a failed upload reports them again on a later run.
            Timber.d("DELETED CONTACTS: %d", contactsToDelete.size());
        }

        return contactsToDelete;
    }


    /**
     * Fetches profiles for the matched ids in one request and copies name, last name, image
     * timestamp and join time onto the matched contacts. Each result is also cached in
     * ProfileCache.
     */
    private static void getProfiles(Context ctx, HashMap<String, Contact> results, HashMap<String, Contact> contactsToSend) {

        JSONArray profileIds = new JSONArray();

        for (Contact contact : results.values()) {
            // Unmatched contacts carry user id "0" and so send the id 0.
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

            String id, firstName, lastName, image;
            int profileTs;
            long joinedStamp;
            String phoneNumber;

            try {
                // keySet and values of the same unmodified HashMap iterate in the same order. So
                // phoneKeys.get(i) is the number whose id sits at position i in the request.
                ArrayList<String> phoneKeys = new ArrayList<>(results.keySet());
                InputStream inputStream = null;

                try {
                    // Blocks for the first response. Any failure is logged and leaves the stream
                    // null, in which case no contact is updated and the upload continues.
                    inputStream = api.getProfileBulk(new TypedJsonString(request.toString()),
                            UserUtil.getInstance().mToken).toBlocking().first().getBody().in();
                } catch (Exception e) {
                    Timber.e(e, e.getMessage());
                }

                if (inputStream != null) {

                    JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

                    try {
                        reader.beginObject();

                        while (reader.hasNext()) {
                            String profile_keys = reader.nextName();

                            if (profile_keys.equals("profiles")) {

                                reader.beginArray();

                                int i = 0;

                                while (reader.hasNext()) {

                                    // Reset for each profile, so a field missing from one profile
                                    // does not carry over from the one before.
                                    id = "";
                                    firstName = "";
                                    lastName = "";
                                    image = "";
                                    profileTs = 0;
                                    joinedStamp = 0L;

                                    reader.beginObject();

                                    while (reader.hasNext()) {
                                        String profile_value = reader.nextName();

                                        switch (profile_value) {
                                            case "id":
                                                id = reader.nextString();
                                                break;

                                            case "first_name":
                                                firstName = reader.nextString();
                                                break;

                                            case "last_name":
                                                lastName = reader.nextString();
                                                break;

                                            // Of the nested image object, only user_image_ts is
                                            // read.
                                            case "image_info":

                                                reader.beginObject();

                                                while (reader.hasNext()) {

                                                    String imageName = reader.nextName();
                                                    switch (imageName) {

                                                        case "user_image_ts":
                                                            profileTs = reader.nextInt();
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

                                    // A profile carrying the user's own id is skipped, but the
                                    // counter still advances so positions stay aligned.
                                    if (!id.equals(UserUtil.getInstance().mId)) {
                                        // Profiles are paired with numbers by position, so the
                                        // i-th profile is applied to the i-th number of the
                                        // request.
                                        phoneNumber = phoneKeys.get(i);
                                        Contact contact = results.get(phoneNumber);

                                        // A user id of "0" means no match. Such contacts are put
                                        // back unchanged.
                                        if (!contact.getUserId().equals("0")) {
                                            contact.setName(firstName);
                                            contact.setLast(lastName);
                                            contact.setContactImage(image);
                                            contact.setImageTimeStamp(profileTs);
                                            contact.setUserType("user");
                                            contact.setJoinedStamp(joinedStamp);

                                            RefreshUsersTask.UserProfile userProfile = new RefreshUsersTask.UserProfile(contact.getUserId(),
                                                    firstName, lastName, profileTs);

                                            ProfileCache.getInstance().putProfile(contact.getUserId(), userProfile);
                                        }

                                        // Puts the same object back under the same key, so the
                                        // map's size does not change.
                                        contactsToSend.put(phoneNumber, contact);
                                    }

                                    i++;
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
        } catch (JSONException e1) {

        }
    }
}
