/*
 * Creates a POST to the "call-me" endpoint whose form body holds the user id and, when it can be
 * read, a two-letter locale. Sending, parsing and delivery all come from BaseRequest.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.MMApplication;
import com.brimevan.android.libraries.ApiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CallMeRequest extends BaseRequest {
    public CallMeRequest(int method, String url,
                         Map<String, String> params,
                         Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static CallMeRequest forCallMe(
            String uid,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Takes the first two characters of the locale, e.g. "fr_FR" becomes "fr". Any
            // exception leaves the locale field out rather than failing the request.
            params.put("locale", MMApplication.getInstance().getResources().getConfiguration().locale.toString().substring(0, 2));
        } catch (Exception e) { }
        params.put("uid", uid);
        return new CallMeRequest(
                Request.Method.POST, ApiUtils.buildUrl("call-me"), params,
                listener, errorListener);
    }
}
