/*
 * Posts a JSON array of contacts as a signed JSON request to the contacts endpoint, passing the
 * invite template as the second argument to buildUrl.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteContactsRequest extends SignedJsonRequest {

    public InviteContactsRequest(int method, String url, JSONArray requestBody,
                                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    /**
     * This overload passes no-op listeners, so both the response and any error are discarded.
     */
    public static InviteContactsRequest createInvite(JSONArray contacts, String inviteTemplate) {
        return createInvite(contacts, inviteTemplate, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) { }
        });
    }

    public static InviteContactsRequest createInvite(JSONArray contacts, String inviteTemplate,
                                                     Response.Listener<JSONObject> responseListener,
                                                     Response.ErrorListener errorListener) {
        // inviteTemplate is concatenated after invite= as given, with no URL encoding done here.
        return new InviteContactsRequest(Request.Method.POST, ApiUtils.buildUrl("contacts", "invite=" + inviteTemplate),
                contacts, responseListener, errorListener);
    }

}
