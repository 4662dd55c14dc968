/*
 * Builds GET requests to the "mark" endpoint for one message id. They use either the caller's
 * listeners or, through the one-argument overload, listeners that ignore the outcome.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class MarkRequest extends BaseRequest {
    public static final String TAG4 = MarkRequest.class.getName();

    public MarkRequest(int method, String url,
                       Map<String, String> params,
                       Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
        // Every MarkRequest carries TAG4 as its Volley tag, so all pending ones can be cancelled
        // together by that tag.
        this.setTag(TAG4);
    }

    public static MarkRequest forMessage(long messageId) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) { }
        };
        return forMessage(messageId, listener, errorListener);
    }

    public static MarkRequest forMessage(
            long messageId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // The long id is appended in decimal, so 1234 gives the "mark" URL plus "?mid=1234".
        String url = ApiUtils.buildUrl("mark") + "?" + "mid=" + messageId;
        return new MarkRequest(Method.GET, url, null, listener, errorListener);
    }
}
