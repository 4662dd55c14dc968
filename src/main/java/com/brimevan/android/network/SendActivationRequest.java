/*
 * Builds a POST to the "send-activation" endpoint whose form body holds the user id, plus a
 * two-letter locale when one can be read. BaseRequest handles headers, retries and JSON parsing.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.MMApplication;
import com.brimevan.android.libraries.ApiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendActivationRequest extends BaseRequest {
    public SendActivationRequest(int method, String url,
                                 Map<String, String> params,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static SendActivationRequest create(
            String uid,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Trims the locale string to two characters, so "es_MX" becomes "es". Any exception
            // simply leaves the locale entry out of the form.
            params.put("locale", MMApplication.getInstance().getResources().getConfiguration().locale.toString().substring(0, 2));
        } catch (Exception e) { }
        params.put("uid", uid);
        return new SendActivationRequest(
                Request.Method.POST, ApiUtils.buildUrl("send-activation"), params,
                listener, errorListener);
    }
}
