/*
 * Builds a GET request for the stream-url endpoint from an id and a video type, and routes errors
 * through auth handling before the caller sees them.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class StreamUrlRequest extends BaseRequest {

    public static final String TAG = StreamUrlRequest.class.getName();

    public StreamUrlRequest(int method, String url, Map<String, String> params,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static StreamUrlRequest createStreamUrl(String id, String videoType,
                                                   Response.Listener<JSONObject> responseListener,
                                                   final Response.ErrorListener errorListener) {
        // id and videoType are appended unencoded, so id abc with type 1 gives ?id=abc&type=1.
        String url = ApiUtils.buildUrl("stream-url") + "?id="+id+"&type="+videoType;
        return new StreamUrlRequest(Request.Method.GET, url, null, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // handleAuthError runs on every error, and the caller's listener runs only when it
                // is non-null.
                StreamUrlRequest.handleAuthError(error);
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        });
    }

}
