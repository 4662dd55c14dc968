/*
 * Builds the GET that fetches messages from the "messages" endpoint. It has no body, and
 * BaseRequest parses the JSON reply.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class MessagesRequest extends BaseRequest {
    public static final String TAG2 = MessagesRequest.class.getName();

    public MessagesRequest(int method, String url,
                             Map<String, String> params,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static MessagesRequest forMessages(
            Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {
        String url = ApiUtils.buildUrl("messages");
        // The wrapper runs handleAuthError first. An HTTP 400 reply with ecode 3 therefore clears
        // the auth state and sends the auth-error broadcast before the caller's listener, which
        // may be null, is told.
        return new MessagesRequest(Method.GET, url, null, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        MessagesRequest.handleAuthError(volleyError);

                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                    }
                }
        );
    }
}
