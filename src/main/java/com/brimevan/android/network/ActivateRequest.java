/*
 * Builds the POST request for the "activate" endpoint. create collects a form map of locale, uid,
 * the code under the key "c", name and a fixed dtype of "2". BaseRequest sends that map as the
 * body and parses the JSON reply for the caller's listener.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.MMApplication;
import com.brimevan.android.libraries.ApiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivateRequest extends BaseRequest {
    public ActivateRequest(int method, String url,
                           Map<String, String> params,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static ActivateRequest create(
            String uid,
            String code,
            String name,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Keeps the first two characters of the locale, so "en_US" becomes "en". If the lookup
            // or the substring throws, the locale entry is simply left out.
            params.put("locale", MMApplication.getInstance().getResources().getConfiguration().locale.toString().substring(0, 2));
        } catch (Exception e) { }
        params.put("uid", uid);
        params.put("c", code);
        params.put("name", name);
        params.put("dtype", "2");
        return new ActivateRequest(
                Request.Method.POST, ApiUtils.buildUrl("activate"), params,
                listener, errorListener);
    }
}
