/*
 * Reads every phone entry from the device contacts provider, normalizes each number and upserts it
 * into the local contacts table inside one transaction. It then deletes imported rows whose
 * original number no longer resolves to a device contact. The background step records the invite
 * and upload flags from the execute arguments and returns the normalized numbers. It returns null
 * when nothing was read, the run was cancelled or the database failed. On the main thread the
 * result handler starts a fresh MembershipLookupTask, and when upload was requested and numbers
 * exist, it queues an invite request carrying the array and the invite flag as "1" or "0".
 */
package com.brimevan.android.background;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.brimevan.android.MMApplication;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.AppException;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.network.InviteContactsRequest;

import java.util.HashSet;

import org.json.JSONArray;

/**
 * Background task for importing contact list, is done async to keep UI main thread less occupied.
 */
public class ContactImportTask extends AsyncTask<Boolean, Void, JSONArray> {

    /**
     * Writable database opened in doInBackground; importContacts checks it for null before both
     * its writes and the stale-row pass.
     */
    private SQLiteDatabase database;
    /**
     * The lookup started by the latest handleImportResult, kept so a later result or a
     * cancellation can cancel it.
     */
    private MembershipLookupTask lookupTask;

    /**
     * Set from params[1] in doInBackground and read later on the main thread by handleImportResult
     * to decide whether to upload.
     */
    private boolean uploadFlag;
    /**
     * Set from params[0]; chooses the "1" or "0" request flag and whether the invite analytics
     * events are sent.
     */
    private boolean inviteFlag;

    /**
     * Reads contact list, parses and upserts contacts in database
     */
    private JSONArray importContacts() {
        Context context = MMApplication.getInstance();
        Uri contactContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] contactProjection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };

        // Only the display name and number columns are read; each row is one phone number, so a
        // contact with two numbers yields two rows.
        Cursor cursor = context.getContentResolver().query(contactContentUri, contactProjection, null, null, null);
        // Get valid contacts to upload
        JSONArray contacts = null;
        if (cursor != null) {
            try {
                // A cursor with no rows leaves contacts null, so the caller sees the same result
                // as a failed import; a null database instead yields an empty array.
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    contacts = new JSONArray();

                    if (database != null) {
                        // All upserts share one transaction that commits only if
                        // setTransactionSuccessful runs, so a cancellation rolls every row of this
                        // run back.
                        database.beginTransaction();

                        ContentValues values = new ContentValues();
                        do {
                            // Checked once per row; setting contacts to null both tells the caller
                            // the run was cancelled and skips setTransactionSuccessful below.
                            if (isCancelled()) {
                                contacts = null;
                                break;
                            }
                            String name = cursor.getString(nameIndex);
                            String number = cursor.getString(numberIndex);
                            // A display name equal to the raw number is stored as null, as for a
                            // contact saved only as its number; the stale-row pass ignores such
                            // rows because it only considers non-null names.
                            if (name != null && name.equals(number)) {
                                name = null;
                            }
                            // Store normalize numbers
                            try {
                                number = MessengerUtils.normalizePhoneNumber(number);
                            } catch (AppException e) {
                                // Numbers that fail normalization are skipped entirely; in a
                                // do-while, continue jumps to the moveToNext condition, so the
                                // loop still advances.
                                continue;
                            }
                            contacts.put(number);

                            // Store in local database
                            values.clear();
                            values.put("name", name);
                            values.put("number", number);
                            values.put("is_manual", false);
                            // The raw number is kept next to the normalized one because
                            // removeStaleContacts looks contacts up by this column.
                            values.put("orig_number", cursor.getString(numberIndex));
                            // insertWithOnConflict returns -1 when the insert is ignored; the
                            // existing row is then updated, matched by normalized number, which is
                            // removed from values so only name, is_manual and orig_number change.
                            if (database.insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1) {
                                values.remove("number");
                                database.updateWithOnConflict("contacts",
                                        values,
                                        "number = ?",
                                        new String[]{number},
                                        SQLiteDatabase.CONFLICT_IGNORE
                                );
                            }
                        } while (cursor.moveToNext());
                        if (contacts != null) {
                            database.setTransactionSuccessful();
                        }
                    }
                }
            } finally {
                // Ends the transaction on every path, including exceptions, and commits only if it
                // was marked successful.
                if (database != null && database.inTransaction()) {
                    database.endTransaction();
                }
                cursor.close();
            }
            // Remove deleted contacts from db
            if (database != null) {
                // Runs even after a cancellation or a cursor with no rows, as long as the cursor
                // itself was non-null.
                removeStaleContacts(context);
            }
        }

        return contacts;
    }

    /**
     * Queries for all contacts in the local db and checks for
     * existence in the phone contact list,
     * inserts rowids for stale contacts into a set
     * and performs a delete operation for all contacts
     * contained in that set
     */
    private void removeStaleContacts(Context context) {
        // Ids are collected first and deleted afterward, so no rows are deleted while the read
        // cursor is still being iterated.
        Cursor staleContacts = null;
        HashSet<Long> staleContactIds = new HashSet<>();
        try {
            // Only imported rows are candidates: manual entries and rows with a null name are
            // never deleted here.
            final String contactQuery =
                    "SELECT rowid, orig_number, number FROM contacts " +
                    "WHERE name IS NOT NULL AND is_manual = 0";
            staleContacts = database.rawQuery(contactQuery, null);
            while (staleContacts != null && staleContacts.moveToNext()) {
                // Column 1 is orig_number, the raw value stored at import, which is what the phone
                // lookup is given.
                final String rawNum = staleContacts.getString(1);

                // One provider query per row, so the cost of this pass grows with the number of
                // imported rows.
                if (!hasPhoneContact(context, rawNum)) {
                    staleContactIds.add(staleContacts.getLong(0));
                }
            }
        } finally {
            if (staleContacts != null) {
                staleContacts.close();
            }
        }
        if (staleContactIds.size() > 0) {
            try {
                final String deleteQuery = "rowid = ?";
                // Deletes run one id at a time inside a single transaction, so they commit
                // together.
                database.beginTransaction();
                for (Long rowid : staleContactIds) {
                    database.delete("contacts", deleteQuery, new String[]{ rowid.toString() });
                }
                database.setTransactionSuccessful();
            } finally {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Returns true when the PhoneLookup filter URI matches at least one contact for the number; a
     * null number counts as absent, so rows without orig_number are removed as stale.
     */
    private boolean hasPhoneContact(final Context context, final String phoneNumber) {
        if (phoneNumber == null) {
            return false;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME };
        boolean contactExists = false;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, projection, null, null, null);
            contactExists = c != null && c.getCount() > 0 && c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return contactExists;
    }

    /**
     * Imports all user phone contacts async
     * @param params: whether to invite, then whether to upload
     * @return  The imported numbers, or null if the import did not complete
     */
    @Override
    protected JSONArray doInBackground(Boolean... params) {
        // Missing or null arguments read as false: execute(true) sets invite to true and upload to
        // false.
        inviteFlag = params != null && params.length > 0 && params[0] != null && params[0];
        uploadFlag = params != null && params.length > 1 && params[1] != null && params[1];
        JSONArray contacts = null;
        try {
            database = DatabaseHelper.getInstance().getWritableDatabase();
            contacts = importContacts();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    @Override
    protected void onCancelled() {
        if (lookupTask != null) {
            // cancel(true) may interrupt the lookup's background thread; the field is cleared so
            // the cancelled task is not cancelled again later.
            lookupTask.cancel(true);
            lookupTask = null;
        }
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(JSONArray contacts) {
        handleImportResult(contacts);
    }

    /**
     * Starts the membership lookup and uploads the imported contacts if requested
     */
    protected void handleImportResult(JSONArray contacts) {
        // A previous lookup is cancelled before a new one starts, so at most one is tracked at a
        // time.
        if (lookupTask != null) {
            lookupTask.cancel(true);
        }
        // The thread pool executor lets the lookup run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor; it starts even when the import returned null.
        lookupTask = (MembershipLookupTask)new MembershipLookupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Uploading needs both the upload flag and a completed import; the invite flag only adds
        // analytics and switches the request flag.
        if (uploadFlag && contacts != null) {
            if (inviteFlag) {
                AnalyticsTracker.getInstance().trackEventWithValue(
                            "Join",
                            "Invite",
                            (long) contacts.length()
                        );

                Bundle contactsBundle = new Bundle();
                // The same count as the event value, sent with the screen view.
                contactsBundle.putLong("CONTACTS_LENGTH", contacts.length());
                AnalyticsTracker.getInstance().trackScreenWithBundle("InviteContacts", contactsBundle);
            }
            // The request goes to the application's shared queue, so it is sent asynchronously
            // after this method returns.
            MMApplication.getRequestQueue().add(
                    InviteContactsRequest.createInvite(
                            contacts,
                            inviteFlag ? "1" : "0"
                    )
            );
        }
    }
}
