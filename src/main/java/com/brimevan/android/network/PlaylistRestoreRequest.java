/*
 * Builds the GET to the "playlist-restore" endpoint, which carries no body and no arguments.
 * BaseRequest parses the JSON reply and hands it to the caller's listener.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class PlaylistRestoreRequest extends BaseRequest {
    public static final String TAG3 = PlaylistRestoreRequest.class.getName();

    public PlaylistRestoreRequest(int method, String url,
                           Map<String, String> params,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static PlaylistRestoreRequest forPlaylistRestore(
            Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {
        String url = ApiUtils.buildUrl("playlist-restore");
        // Failures first pass through handleAuthError, which can sign the user out on an ecode 3
        // reply. They then reach the caller's error listener if one was given.
        return new PlaylistRestoreRequest(Method.GET, url, null, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        PlaylistRestoreRequest.handleAuthError(volleyError);

                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                    }
                }
        );
    }
}
