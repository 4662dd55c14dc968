/*
 * Fetches upload credentials with a GET to upload-token and turns the JSON reply into an
 * AWSBundle. parseNetworkResponse adds that bundle to the parsed object under aws_bundle, which is
 * what the response listener receives. Errors go through auth handling before reaching the caller.
 */
package com.brimevan.android.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brimevan.android.libraries.ApiUtils;
import com.brimevan.android.models.AWSBundle;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTokenRequest extends BaseRequest {

    public static final String TAG = UploadTokenRequest.class.getName();

    public UploadTokenRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static UploadTokenRequest createUploadToken(Response.Listener<JSONObject> responseListener,
                                                       final Response.ErrorListener errorListener) {
        return new UploadTokenRequest(Request.Method.GET, ApiUtils.buildUrl("upload-token"), null,
                responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // handleAuthError runs on every error, and the caller's listener runs only when
                // one was given.
                UploadTokenRequest.handleAuthError(error);
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        });
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<JSONObject> response;
        try {
            // Decodes the body with the charset named in the response headers. An unsupported
            // charset ends in a ParseError.
            String jsonString = new String(networkResponse.data,
                    HttpHeaderParser.parseCharset(networkResponse.headers));
            JSONObject data = new JSONObject(jsonString);
            // getString throws JSONException when any of the six fields is missing, so such a
            // reply becomes a ParseError instead of a partial bundle.
            AWSBundle bundle = new AWSBundle(data.getString("region"),
                    data.getString("access_key"), data.getString("secret_key"),
                    data.getString("upload_id"), data.getString("bucket"),
                    data.getString("session_token"), 999999L);
            // The listener gets the server's original fields plus the bundle object in the same
            // JSONObject.
            data.put("aws_bundle", bundle);
            // Cache metadata for the success response is taken from the response headers through
            // HttpHeaderParser.
            response = Response.success(data, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } catch (UnsupportedEncodingException e) {
            response = Response.error(new ParseError(e));
        } catch (JSONException je) {
            response = Response.error(new com.android.volley.ParseError(je));
        }
        return response;
    }


}
