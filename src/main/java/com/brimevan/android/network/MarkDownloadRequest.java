/*
 * Builds a fire-and-forget GET to the "mark-download" endpoint for one message id. Both listeners
 * do nothing, so neither the reply nor an error reaches anyone.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class MarkDownloadRequest extends BaseRequest {
    private MarkDownloadRequest(int method,
                           String url,
                           Map<String, String> params,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static MarkDownloadRequest forDownload(String mid) {
        // mid must be non-null, since toString is called on it. "42" yields the query "mid=42",
        // which buildUrl receives as its second argument.
        String params = String.format("mid=%s", mid.toString());
        String path = ApiUtils.buildUrl("mark-download", params);
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) { }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) { }
        };
        return new MarkDownloadRequest(Method.GET, path, null, listener, errorListener);
    }
}
