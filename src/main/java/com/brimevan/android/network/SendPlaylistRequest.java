/*
 * Sends a playlist as a signed JSON POST to the "send-playlist" endpoint, tagged with TAG so
 * pending sends can be cancelled together. forPlaylist puts the title and songs in a JSON object
 * body and the recipients in the query. It also wraps the error listener with the auth-error
 * check.
 */
package com.brimevan.android.network;

import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPlaylistRequest extends SignedJsonRequest {
    public static final String TAG = SendPlaylistRequest.class.getName();

    public SendPlaylistRequest(int method, String url, JSONObject data, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, data, listener, errorListener);
        this.setTag(TAG);
    }

    public static SendPlaylistRequest forPlaylist(final String title,
                final String recipients, final JSONArray songs,
                final Response.Listener<JSONObject> listener,
                final Response.ErrorListener errorListener) {

        JSONObject params = new JSONObject();
        try {
            params.put("title", title);
            params.put("songs", songs);
        } catch (JSONException e) {
            // A failed put is only logged, and the request still goes out with whatever fields
            // were added.
            e.printStackTrace();
        }

        // recipients goes into the query URL-encoded. The title and songs travel in the JSON body.
        final String url = ApiUtils.buildUrl("send-playlist") + "?" + "recipients=" + Uri.encode(recipients);
        return new SendPlaylistRequest(
                Method.POST, url, params, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // This class extends SignedJsonRequest rather than BaseRequest, so the
                        // static handleAuthError is reached through MessageRequest. It clears the
                        // auth state on an ecode 3 reply before the caller is notified.
                        MessageRequest.handleAuthError(volleyError);

                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                    }
                });

    }
}
