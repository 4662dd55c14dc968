/*
 * Builds GET requests for cover images, one by message id and one by song title and artist, sent
 * through BaseRequest with no body parameters.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class CoverRequest extends BaseRequest {

    /**
     * Private, so instances come only from the two factories below.
     */
    private CoverRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static CoverRequest createCoverByMid(long mid, Response.Listener<JSONObject> responseListener,
                                                Response.ErrorListener errorListener) {
        // mid is appended in decimal, so 42 gives ?mid=42.
        String url = ApiUtils.buildUrl("cover-url") + "?mid="+mid;
        return new CoverRequest(Request.Method.GET, url, null, responseListener, errorListener);
    }

    /**
     * title and artist must not be null, because URLEncoder.encode throws a NullPointerException
     * on null. An unsupported charset leaves that parameter empty instead. Errors go to a listener
     * that discards them.
     */
    public static CoverRequest createSongCover(String title, String artist, Response.Listener<JSONObject> responseListener) {
        String tmpArtist="";
        String tmpTitle="";

        try {
            // Encoding turns Hey Jude into Hey+Jude and escapes & as %26, so neither value can
            // split the query string.
            tmpTitle = URLEncoder.encode(title, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Ignore
        }

        try {
            tmpArtist = URLEncoder.encode(artist, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Ignore
        }

        String url = ApiUtils.buildUrl("song_cover") + "?title="+tmpTitle+"&artist="+tmpArtist;

        return new CoverRequest(Request.Method.GET, url, null, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

}
