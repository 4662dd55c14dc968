/*
 * Builds a GET to the "purchase" endpoint that sends a song title and artist as URL-encoded query
 * arguments. The parsed JSON reply goes back to the caller.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.brimevan.android.libraries.ApiUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class PurchaseRequest extends BaseRequest {
    public PurchaseRequest(int method, String url,
                              Map<String, String> params,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static PurchaseRequest forPurchase(
            String name,
            String artist,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        // Starts empty so a null name still yields "title=" in the URL instead of the text "null".
        // The same holds if the charset is unsupported.
        String encodedName = "";
        if (name != null) {
            try {
                encodedName = URLEncoder.encode(name, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // should never happen
            }
        }
        String encodedArtist = "";
        if (artist != null) {
            try {
                encodedArtist = URLEncoder.encode(artist, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // should never happen
            }
        }
        // With "Song A" and "X/Y", the query is "?title=Song+A&artist=X%2FY".
        String url = ApiUtils.buildUrl("purchase") + "?" + "title=" + encodedName + "&artist=" + encodedArtist;
        return new PurchaseRequest(Method.GET, url, null, listener, errorListener);
    }

}
