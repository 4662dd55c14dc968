/*
 * Posts a uid and a code as form parameters to the validate endpoint, passing the caller's
 * listeners through unchanged.
 */
package com.brimevan.android.network;

import com.android.volley.Request;
import com.android.volley.Response;
import com.brimevan.android.libraries.ApiUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ValidateRequest extends BaseRequest {

    public ValidateRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static ValidateRequest createValidate(String uid, String code, Response.Listener<JSONObject> responseListener,
                                                 Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", uid);
        // The code is sent under the short key c. Both values are put into the map as given,
        // including null.
        params.put("c", code);

        return new ValidateRequest(Request.Method.POST, ApiUtils.buildUrl("validate"),
                params, responseListener, errorListener);
    }
}
