/*
 * Posts user feedback as form parameters: a score, an optional description, a fixed version string
 * and a two-letter language code. Failures pass through MessageRequest.handleAuthError before
 * reaching the caller's listener.
 */
package com.brimevan.android.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackRequest extends BaseRequest {

    public static final String TAG = FeedbackRequest.class.getName();

    public FeedbackRequest(int method, String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);

        // Tagging with TAG lets a Volley RequestQueue cancel every pending feedback request with
        // cancelAll(TAG).
        this.setTag(TAG);
    }

    public static FeedbackRequest createFeedback(final Context context, int score, String desc,
                                                 Response.Listener<JSONObject> responseListener,
                                                 final Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("score", String.valueOf(score));
        // TextUtils.isEmpty is true for both null and the empty string, so either leaves desc out
        // of the parameters.
        if (!TextUtils.isEmpty(desc)) {
            params.put("desc", desc);
        }
        params.put("version", "3.2.4");
        try {
            // Takes the first two characters of the locale string, so en_US gives en. A shorter
            // string or any other exception just leaves locale out.
            String lang = context.getResources().getConfiguration().locale.toString().substring(0, 2);
            params.put("locale", lang);
        } catch (Exception e) {
            // Safe to ignore
        }
        return new FeedbackRequest(Request.Method.POST, ApiUtils.buildUrl("feedback"),
                params, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Auth handling always runs first, and the caller's listener runs only when one
                // was given.
                MessageRequest.handleAuthError(error);
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        });
    }

}
