/*
 * Posts a JSON array of contacts to the sync-contacts endpoint as a signed JSON request, passing
 * the caller's listeners through unchanged.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.libraries.ApiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncContactsRequest extends SignedJsonRequest {

    public SyncContactsRequest(int method, String url, JSONArray requestBody,
                                  Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, responseListener, errorListener);
    }

    public static SyncContactsRequest createSyncContacts(JSONArray requestBody,
                                                         Response.Listener<JSONObject> responseListener,
                                                         Response.ErrorListener errorListener) {
        // The array goes straight to SignedJsonRequest as the body, with no filtering here.
        return new SyncContactsRequest(Request.Method.POST, ApiUtils.buildUrl("sync-contacts"),
                requestBody, responseListener, errorListener);
    }

}
