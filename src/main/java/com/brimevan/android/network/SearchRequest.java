/*
 * Builds GET requests for two search endpoints: a free-text search and a video search by title and
 * artist. Text values are URL-encoded as UTF-8 before being appended.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.libraries.ApiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class SearchRequest extends BaseRequest {

    public SearchRequest(int method, String url, Map<String, String> params,
                            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static SearchRequest createSearch(String query, Response.Listener<JSONObject> responseListener,
                                             Response.ErrorListener errorListener) {
        // A null query is sent as an empty q, and an encoding failure also falls back to empty, so
        // a request is built in every case.
        if (query == null) {
            query = "";
        } else {
            try {
                // rock & roll becomes rock+%26+roll, which keeps the ampersand inside q.
                query = URLEncoder.encode(query, "utf-8");
            } catch (UnsupportedEncodingException e) {
                query = "";
            }
        }

        String url = ApiUtils.buildUrl("search") + "?q=" + query;

        return new SearchRequest(Request.Method.GET, url, null, responseListener, errorListener);
    }

    public static SearchRequest createVideoSearch(String title, String artist, String videoType,
                                             Response.Listener<JSONObject> responseListener,
                                             Response.ErrorListener errorListener) {
        // title and artist follow the same rule as query: null or an encoding failure gives an
        // empty value.
        if (title == null) {
            title = "";
        } else {
            try {
                title = URLEncoder.encode(title, "utf-8");
            } catch (UnsupportedEncodingException e) {
                title = "";
            }
        }

        if (artist == null) {
            artist = "";
        } else {
            try {
                artist = URLEncoder.encode(artist, "utf-8");
            } catch (UnsupportedEncodingException e) {
                artist = "";
            }
        }

        // videoType is appended as given without encoding, so a null videoType appears as the text
        // null.
        String url = ApiUtils.buildUrl("search-video") + "?title=" +
                title + "&artist=" + artist + "&video_type=" + videoType;

        return new SearchRequest(Request.Method.GET, url, null, responseListener, errorListener);
    }

}
