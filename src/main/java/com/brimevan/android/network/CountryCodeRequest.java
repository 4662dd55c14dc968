/*
 * Provides a GET to the "country-code" endpoint that only ever reports success. The constructor is
 * private, so forCountryCode is the one way to build this request.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class CountryCodeRequest extends BaseRequest {
    private CountryCodeRequest(int method, String url,
                              Map<String, String> params,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static CountryCodeRequest forCountryCode(
            Response.Listener<JSONObject> listener) {
        String url = ApiUtils.buildUrl("country-code");
        // Failures are dropped with no callback, so the caller's listener fires only when a JSON
        // reply arrives.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // suppress
            }
        };
        return new CountryCodeRequest(Method.GET, url, null, listener, errorListener);
    }
}
