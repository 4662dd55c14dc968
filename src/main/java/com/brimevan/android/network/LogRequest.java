/*
 * Wraps a JSON array of log entries in a signed POST to the "log" endpoint. SignedJsonRequest
 * serializes the array, signs the URL with a body hash and parses the JSON reply for the listener.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.libraries.ApiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogRequest extends SignedJsonRequest {
    public LogRequest(
            int method,
            String url,
            JSONArray data,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        super(method, url, data, listener, errorListener);
    }

    public static LogRequest create(
            JSONArray data,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = ApiUtils.buildUrl("log");
        return new LogRequest(Request.Method.POST, url, data, listener, errorListener);
    }
}
