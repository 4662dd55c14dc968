/*
 * Registers a push token with the server. forPushToken posts a form to the "push-token" endpoint
 * holding the token, a fixed dtype of "2" and, when it can be read, the two-letter locale.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.MMApplication;
import com.brimevan.android.libraries.ApiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushTokenRequest extends BaseRequest {
    public PushTokenRequest(int method, String url,
                             Map<String, String> params,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static PushTokenRequest forPushToken(
            String pushToken,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            // Uses the first two characters of the locale, e.g. "de_DE" gives "de". If anything
            // here throws, the request goes out without a locale field.
            params.put("locale", MMApplication.getInstance().getResources().getConfiguration().locale.toString().substring(0, 2));
        } catch (Exception e) { }
        params.put("token", pushToken);
        params.put("dtype", "2");
        return new PushTokenRequest(
                Request.Method.POST, ApiUtils.buildUrl("push-token"), params,
                listener, errorListener);
    }

}
