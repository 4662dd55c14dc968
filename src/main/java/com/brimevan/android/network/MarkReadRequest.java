/*
 * Creates a GET to the "mark-read" endpoint carrying a message id and a total count as query
 * arguments. BaseRequest parses the reply.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.brimevan.android.libraries.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class MarkReadRequest extends BaseRequest {
    private MarkReadRequest(int method,
                           String url,
                           Map<String, String> params,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static MarkReadRequest forRead(
            String messageId,
            int total,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // A null success listener is swapped for a no-op, because BaseRequest.onSuccess calls it
        // without a null check. The error listener is passed on as given.
        if (listener == null) {
            listener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // no-op
                }
            };
        }

        // For messageId "42" and total 3, the query text is "mid=42&total=3".
        String path = ApiUtils.buildUrl("mark-read",
                String.format("mid=%s", messageId) + "&" +
                String.format("total=%s", String.valueOf(total)));
        return new MarkReadRequest(Method.GET, path, null, listener, errorListener);
    }
}
