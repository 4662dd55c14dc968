/*
 * Sends a signed POST with a JSON array body to the "local-invite-cancel" endpoint, with the mid
 * passed as a query argument to ApiUtils.buildUrl. forInviteCancel takes the caller's listeners,
 * while cancelInvite wraps it for fire-and-forget use.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalInviteCancelRequest extends SignedJsonRequest {
    public LocalInviteCancelRequest(
            int method,
            String url,
            JSONArray data,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        super(method, url, data, listener, errorListener);
    }

    public static LocalInviteCancelRequest forInviteCancel(
            JSONArray data,
            String mid,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // The "mid=" text goes to buildUrl first, and SignedJsonRequest then appends its body hash
        // parameter to the finished URL.
        String url = ApiUtils.buildUrl("local-invite-cancel",
                "mid=" + mid);
        return new LocalInviteCancelRequest(
                Method.POST, url, data,
                listener, errorListener);
    }

    /**
     * Both listeners do nothing, so the caller never sees the result or any failure of the
     * cancellation.
     */
    public static LocalInviteCancelRequest cancelInvite(
            JSONArray data, String mid) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) { }
        };
        return forInviteCancel(data, mid, listener, errorListener);
    }
}
