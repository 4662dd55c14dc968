/*
 * Collects the numbers of local contacts not yet marked as members, sends them in a sync request,
 * and passes the members the server returns to DBIntentService as one comma-separated string. The
 * query runs in doInBackground and the request is queued from onPostExecute on the main thread.
 * The response then arrives through the listener, which starts the service.
 */
package com.brimevan.android.background;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.network.SyncContactsRequest;
import com.brimevan.android.services.DBIntentService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task to perform membership tasks. Run concurrently to keep main thread less blocked.
 */
public class MembershipLookupTask extends AsyncTask<Boolean, Void, JSONArray> {

    /**
     * Opened in doInBackground on each run and only used there.
     */
    private SQLiteDatabase database;

    @Override
    protected JSONArray doInBackground(Boolean... params) {
        JSONArray numbers = null;
        Cursor cursor = null;
        try {
            database = DatabaseHelper.getInstance().getWritableDatabase();
            if (database != null) {
                // A has_mm of null or 0 both count as not yet a member, so every such row is
                // checked again on each run.
                cursor = database.rawQuery("SELECT number, has_mm FROM contacts WHERE has_mm IS NULL OR has_mm = 0", null);
                if (cursor != null) {
                    // An empty result still gives an empty array and a request with no numbers;
                    // null comes back only when the database, cursor or query fails.
                    numbers = new JSONArray();
                    while (cursor.moveToNext()) {
                        numbers.put(cursor.getString(cursor.getColumnIndex("number")));
                    }
                }
                if (numbers != null) {
                    return numbers;
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONArray numbers) {
        requestMemberLookup(numbers);
    }

    protected void requestMemberLookup(JSONArray numbers) {
        // A null result from doInBackground sends nothing.
        if (numbers != null) {
            MMApplication.getRequestQueue().add(
                    SyncContactsRequest.createSyncContacts(
                            numbers,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    handleResponse(response);
                                }

                                public void handleResponse(JSONObject response) {
                                    // Builds the comma-joined list by hand, skipping blank
                                    // entries: members ["111", "", "222"] give "111,222".
                                    String addresses = "";
                                    JSONArray members = response.optJSONArray("members");
                                    // A missing members array counts as zero, and the service is
                                    // still started with an empty string.
                                    int count = members != null ? members.length() : 0;
                                    for (int i = 0; i < count; i++) {
                                        String number = members.optString(i);
                                        if (!MessengerUtils.isBlankOrNull(number)) {
                                            if (!addresses.isEmpty()) {
                                                addresses += ",";
                                            }
                                            addresses += number;
                                        }
                                    }

                                    Context context = MMApplication.getInstance();
                                    Intent memberCheckIntent = new Intent(context, DBIntentService.class)
                                            .setAction(IntentConstants.actionUpdateMmContacts)
                                            .putExtra(IntentConstants.extraContactNumber, addresses);
                                    // The database update is handed to the service instead of
                                    // running here on the main thread, where Volley delivers
                                    // responses.
                                    context.startService(memberCheckIntent);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            }
                    )
            );
        }
    }
}
