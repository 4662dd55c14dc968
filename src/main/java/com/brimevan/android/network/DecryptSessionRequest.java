/*
 * Builds a GET to the "decrypt-session" endpoint that carries a session value and a js string as
 * query arguments. Only the factory can construct it.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.libraries.ApiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class DecryptSessionRequest extends BaseRequest {
    private DecryptSessionRequest(int method,
                           String url,
                           Map<String, String> params,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static DecryptSessionRequest create(
            String session,
            String js,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        String encodedJs = null;
        try {
            // Only js is URL-encoded, so "a b&c" goes out as "a+b%26c". The session is inserted
            // into the query text unchanged.
            encodedJs = URLEncoder.encode(js, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // should never get here - supported encoding will always be utf-8
        }
        String params = String.format("session=%s&js=%s", session, encodedJs);
        // The query string is passed to ApiUtils.buildUrl as its second argument rather than
        // appended here.
        String url = ApiUtils.buildUrl("decrypt-session", params);
        return new DecryptSessionRequest(Request.Method.GET, url, null, listener, errorListener);
    }
}
