/*
 * Caches the device's address-book contacts in a SQLite table and tracks which of them are app
 * users. addContact writes contacts with normalized phone numbers. The update methods later mark
 * matching rows as type 'user' with a status and user id, matching by phone number, ab record or
 * user id. rollbackGUContact turns rows back to 'phone'. Reads return cursors or UserItem lists
 * filtered on the type column, and most methods bracket their work with the DatabaseManager
 * singleton's open and close calls.
 */
package com.evtetia.groupup.db.contracts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evtetia.groupup.beans.UserItem;
import com.evtetia.groupup.constants.USER_SOURCE;
import com.evtetia.groupup.db.DatabaseManager;
import com.evtetia.groupup.models.Contact;
import com.evtetia.groupup.tasks.NewUsersInboxTask;
import com.evtetia.groupup.tasks.RefreshUsersTask;
import com.evtetia.groupup.utils.PhoneUtils;
import com.evtetia.groupup.utils.UserUtil;

import java.util.ArrayList;

import timber.log.Timber;

public class ContactsContract {
    /**
     * Contacts Table Name
     */
    public static final String TABLE_NAME = "contacts_table";
    public static final String KEY_OWNER = "owner_id";
    public static final String KEY_NAME = "name";
    public static final String KEY_LAST = "last_name";
    /**
     * Column email holds the phone number normalized in addContact. Being UNIQUE, it is the value
     * CONFLICT_REPLACE in addContact and the number-based updates and deletes match on.
     */
    public static final String KEY_EMAIL_PHONE = "email";
    public static final String KEY_LABEL = "label";
    public static final String KEY_ID = "id";
    /**
     * distance defaults to 0.0 and status to 0 in the table definition, so a row inserted without
     * them reads those values.
     */
    public static String KEY_DISTANCE = "distance";
    public static final String KEY_AB_RECORD = "ab_record";
    public static final String KEY_IMAGE = "image";
    public static final String KEY_TYPE = "type";
    public static final String KEY_STATUS = "status";
    public static final String KEY_FC = "fc_token";
    public static final String KEY_UID = "user_id";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_JOINED = "joined";

    //CREATE TABLE STATEMENT
    public static final String CREATE_STATEMENT =  "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + "("
            + KEY_ID  +" INTEGER PRIMARY KEY, " + KEY_OWNER + " TEXT, " + KEY_NAME + " TEXT , " + KEY_LAST  + " TEXT, " +
            KEY_EMAIL_PHONE + " TEXT UNIQUE , " + KEY_LABEL + " TEXT, " + KEY_AB_RECORD + " INTEGER, " + KEY_IMAGE + " TEXT, " + KEY_TYPE + " TEXT, "
            + KEY_STATUS + " INTEGER DEFAULT 0, " + KEY_UID + " TEXT, " + KEY_FC + " TEXT, " + KEY_TIMESTAMP + " INTEGER, "
            + KEY_JOINED + " INTEGER, "+ KEY_DISTANCE + " DOUBLE DEFAULT 0.0);";

    /**
     * @param owner_id Owner ID
     *
     *                 Writes the given contacts to the SQLite DB.
     */

    public static void addContact(String owner_id, ArrayList<Contact> contactsArrayList){
        long start = 0;
        start = System.currentTimeMillis();
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
            for (int i = 0; i <= contactsArrayList.size() - 1; i++) {
                Contact contact = contactsArrayList.get(i);
                ContentValues values = new ContentValues();
                values.put(KEY_OWNER, owner_id);
                values.put(KEY_NAME, contact.getName());
                values.put(KEY_LAST, contact.getLast());
                // Normalizes the contact's phone against the current user's own number from
                // UserUtil, so one contact stored in different formats maps to a single email
                // value. Two contacts that normalize to the same number collapse into one row, and
                // the later one in the list wins.
                String number = PhoneUtils.normalizeContactPhoneNumber(UserUtil.getInstance().phoneNumber,contact.getPhone());
                values.put(KEY_EMAIL_PHONE, number);
                values.put(KEY_LABEL, contact.getPhoneType());
                values.put(KEY_UID, contact.getUserId());
                values.put(KEY_AB_RECORD, contact.getAbRecord());
                values.put(KEY_TYPE, contact.getUserType());
                values.put(KEY_STATUS, contact.getStatus());
                values.put(KEY_IMAGE, contact.getContactImage());
                values.put(KEY_TIMESTAMP, contact.getImageTimeStamp());
                values.put(KEY_JOINED, contact.getJoinedStamp());
                values.put(KEY_DISTANCE, contact.getDistance());

                // CONFLICT_REPLACE deletes any row with the same number and inserts this one, so a
                // re-sync overwrites every column, including status, type and user id, with the
                // Contact's values.
                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The elapsed time covers opening the database and the whole transaction; it is not logged
        // if the transaction throws.
        long finalTime = System.currentTimeMillis() - start;
        Timber.d( "Writing contacts took: "+finalTime+"ms");
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     *  @param column_name Column used to match the contacts (ab_record or user_id).
     * @param identifier List of the contact record ids / user ids of the modified
     *                   contacts.
     * @param statusList Associated statuses for updating.
     *
     * Update the Status of the given user.
     */

    public static void updateContact(String column_name, ArrayList<String> identifier, ArrayList<Integer> statusList){

        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
            // identifier and statusList are read in parallel by index, so statusList must be at
            // least as long as identifier. Entries that are empty or "0" are skipped and leave
            // their rows untouched.
            for (int i = 0; i <= identifier.size() - 1; i++) {
                ContentValues values = new ContentValues();
                values.put(KEY_STATUS, statusList.get(i));
                if(!identifier.get(i).isEmpty() && !identifier.get(i).equals("0")) {
                    // Any column_name other than ab_record matches on user_id.
                    if(column_name.equals(KEY_AB_RECORD)){
                        db.update(TABLE_NAME, values, KEY_AB_RECORD + "=?", new String[]{identifier.get(i)});
                    }else{
                        db.update(TABLE_NAME, values, KEY_UID + "=?", new String[]{identifier.get(i)});
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Marks contacts whose stored number equals the NewUser's phone number as app users: status 1,
     * type 'user', and the user id, joined time and names from the NewUser. Matching is exact, so
     * numbers must be in the normalized form addContact stores. The return value is the row count
     * of the final update only, e.g. 0 if the last number is not stored; an empty list returns 0.
     */
    public static int updateContact(ArrayList<NewUsersInboxTask.NewUser> newUsersArrayList){

        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        int numRows = 0;
        try {
            for (int i = 0; i <= newUsersArrayList.size() - 1; i++) {
                ContentValues values = new ContentValues();
                NewUsersInboxTask.NewUser newUser = newUsersArrayList.get(i);
                values.put(KEY_STATUS, 1);
                values.put(KEY_UID, newUser.getUserId());
                values.put(KEY_JOINED, newUser.getJoined());
                values.put(KEY_NAME, newUser.getFirstName());
                values.put(KEY_LAST, newUser.getLastName());
                values.put(KEY_TYPE, "user");
                numRows = db.update(TABLE_NAME, values, KEY_EMAIL_PHONE+ "= ?", new String[]{newUser.getPhoneNumber()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
        return numRows;
    }


    /**
     * @param id Owner Id
     *
     *           To check whether a user has any contacts added to SQLite DB.
     */
    public static int getContactsCount(String id) {
        // Selects every row for the owner and counts the cursor, so the cost grows with the number
        // of contacts; the result is 0 when the owner has none.
        String countQuery = "SELECT  * FROM " + TABLE_NAME + " WHERE " + ContactsContract.KEY_OWNER + " = ?";
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(id)});
        int cnt = cursor.getCount();
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // return count
        return cnt;
    }

    /**
     * Lists app-user contacts other than the owner's own row, sorted by first name. owner_id is
     * concatenated into the SQL, and rows whose user_id is NULL fail the != test and are left out.
     */
    public static Cursor getGUContacts(int owner_id){
        String selectQuery = "SELECT  * FROM " + TABLE_NAME
                + " WHERE " + KEY_TYPE + " = 'user' AND " + KEY_UID + " != " + owner_id
                + " ORDER BY " + KEY_NAME + " ASC";
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery,null);
        if(cursor != null)
            cursor.moveToFirst();
        // The database is closed before the cursor is returned; the caller must close the cursor.
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    /**
     * True when at least one 'user' row carries this user id; LIMIT 1 stops at the first match,
     * and this method closes its own cursor.
     */
    public static boolean isGUContact(String userId){
        String selectQuery = "SELECT " + KEY_UID + " FROM " + TABLE_NAME
                + " WHERE " + KEY_TYPE + " = 'user' AND " + KEY_UID + " = ?"
                + " LIMIT 1";
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery,new String[]{String.valueOf(userId)});
        boolean _return = false;
        if(cursor != null){
            if(cursor.moveToFirst()){
                _return = true;
            }
            cursor.close();
        }
       DatabaseManager.getInstance().closeDatabase();
        return _return;
    }

    /**
     * Same filter and order as getGUContacts(int), but returns only the requested columns; a null
     * array returns all columns.
     */
    public static Cursor getGUContacts(int owner_id,String []columns){
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.query(TABLE_NAME, columns, KEY_TYPE + " = 'user' AND " + KEY_UID + " != " + owner_id , null, null, null, KEY_NAME + " ASC");
        if(cursor != null)
            cursor.moveToFirst();
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    /**
     * Looks up each number on its own and builds a pre-selected UserItem from the matching row,
     * tagged as sourced via contact. Numbers with no row are skipped, so the result can be shorter
     * than the input and keeps the input order. Because email is UNIQUE, at most one row matches
     * each number.
     */
    public static ArrayList<UserItem> getGUContacts(ArrayList<String> phoneNumbers){
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        ArrayList<UserItem> results = new ArrayList<>();
        for(String number : phoneNumbers) {
            String selectQuery = "SELECT  * FROM " + TABLE_NAME
                    + " WHERE " + KEY_EMAIL_PHONE + " = ?"
                    + " ORDER BY " + KEY_NAME + " ASC ";
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(number)});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex(KEY_UID));
                    int status = cursor.getInt(cursor.getColumnIndex(KEY_STATUS));
                    String first = cursor.getString(cursor.getColumnIndex(KEY_NAME));
                    String last = cursor.getString(cursor.getColumnIndex(KEY_LAST));
                    String u_phone = cursor.getString(cursor.getColumnIndex(KEY_EMAIL_PHONE));
                    String type = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
                    String label = cursor.getString(cursor.getColumnIndex(KEY_LABEL));
                    int ab_record = cursor.getInt(cursor.getColumnIndex(KEY_AB_RECORD));
                    String image_String = cursor.getString(cursor.getColumnIndex(KEY_IMAGE));
                    // The item's joined stamp comes from the joined column, not from timestamp.
                    long timeStamp = cursor.getLong(cursor.getColumnIndex(KEY_JOINED));
                    UserItem item = new UserItem(id, first, last, u_phone, label, "phone", ab_record, true, image_String,status,0);
                    item.setSelected(true);
                    item.setUserSource(USER_SOURCE.SourceViaContact.getValue());
                    item.setJoinedStamp(timeStamp);
                    results.add(item);
                }
                cursor.close();
            }
        }
        DatabaseManager.getInstance().closeDatabase();

        return results;
    }

    /**
     * Returns only user_id for every app-user row, including the owner's own if stored, in no set
     * order.
     */
    public static Cursor getGUContactIds(){
        String selectQuery = "SELECT " + KEY_UID + " FROM " + TABLE_NAME
                + " WHERE " + KEY_TYPE + " = 'user'";
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery,null);
        if(cursor != null)
            cursor.moveToFirst();
        DatabaseManager.getInstance().closeDatabase();
        return cursor;
    }

    /**
     * Returns plain contacts, type 'phone', sorted by first name, with only the columns listed in
     * selectedColumns.
     */
    public static Cursor getContacts(){
        String selectedColumns = KEY_STATUS+", "+KEY_UID+", "+KEY_AB_RECORD+", "+KEY_NAME+", "+KEY_LAST+", "+KEY_EMAIL_PHONE+", "+KEY_LABEL+", "+KEY_TYPE + ", "+KEY_IMAGE;
        String selectQuery = "SELECT " + selectedColumns + " FROM " + TABLE_NAME
                + " WHERE " + KEY_TYPE + " = 'phone'"
                + " ORDER BY " + KEY_NAME + " ASC";
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery,null);
        if(cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns ab record, name and number for every row, whatever its type or owner, sorted by
     * name.
     */
    public static Cursor getEditedContacts(String owner_id){
        String selectQuery = "SELECT " + KEY_AB_RECORD+", " + KEY_NAME + ", " + KEY_EMAIL_PHONE +
                " FROM " + TABLE_NAME
                + " ORDER BY " + KEY_NAME + " ASC";
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery,null);
        if(cursor != null)
            cursor.moveToFirst();
        return cursor;
    }

    /**
     *
     * @return Highest ab record stored in the database, or 0 if there is none.
     */
    public static int getLastContactAdded(){
        // Sorting ab_record descending with LIMIT 1 yields the largest record. NULLs sort last in
        // DESC order, so they are not picked while any number exists.
        String selectQuery = "SELECT " + KEY_AB_RECORD + " FROM " + TABLE_NAME
                + " ORDER BY " + KEY_AB_RECORD + " DESC LIMIT 1";
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery(selectQuery,null);
        int lastContact = 0;
        if(cursor != null) {
            if (cursor.moveToFirst()) {
                lastContact =  cursor.getInt(cursor.getColumnIndex(KEY_AB_RECORD));
            }
            cursor.close();
        }
        DatabaseManager.getInstance().closeDatabase();
        return lastContact;
    }

    /**
     * Deletes by exact stored number in one transaction; numbers must be in the normalized form,
     * and unknown numbers delete nothing.
     */
    public static void deleteContactsWithNumber(ArrayList<String> contactsToDelete){
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
            for (String number : contactsToDelete) {
                db.delete(TABLE_NAME,KEY_EMAIL_PHONE+ " = ?", new String[] {number});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Refreshes names and writes the profile timestamp into the timestamp column for rows matched
     * by user id. addContact fills that same column with the contact's image timestamp.
     */
    public static void updateGUContacts(ArrayList<RefreshUsersTask.UserProfile> userProfiles) {
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
            for (RefreshUsersTask.UserProfile u: userProfiles) {
                ContentValues values = new ContentValues();
                values.put(KEY_NAME, u.getFirstName());
                values.put(KEY_LAST, u.getLastName());
                values.put(KEY_TIMESTAMP,u.getProfileTs());
                db.update(TABLE_NAME, values, KEY_UID + " = ?",
                        new String[]{u.getUserId()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Undoes the user marking for each user id: type goes back to 'phone' and the first name is
     * blanked. Status, user id, last name and joined time are kept, so isGUContact stops returning
     * true but getGUContacts(ArrayList) can still find the row by number.
     */
    public static void rollbackGUContact(ArrayList<String> userDeleted) {
        SQLiteDatabase db =  DatabaseManager.getInstance().openDatabase();
        db.beginTransactionNonExclusive();
        try {
            for(String id: userDeleted) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(KEY_NAME, "");
                contentValues.put(KEY_TYPE, "phone");
                db.update(TABLE_NAME, contentValues, KEY_UID + " = ?", new String[]{id});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
