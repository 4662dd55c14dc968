/*
 * Base for requests whose body is a JSON array or object and whose URL is extended with a hash of
 * that body from ApiUtils.bodyHashParam. Both public constructors serialize their payload to a
 * string and feed the private one. The private constructor builds the signed URL and applies the
 * defaults: auth on, no caching and BackoffRetryPolicy. As in BaseRequest, getHeaders builds and
 * caches one mutable map with a User-Agent, addAuthorization adds the Authorization header to it,
 * and parseNetworkResponse turns the reply into a JSONObject.
 */
package com.brimevan.android.network;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.brimevan.android.MMApplication;
import com.brimevan.android.libraries.ApiUtils;
import com.brimevan.android.libraries.BackoffRetryPolicy;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignedJsonRequest extends JsonRequest<JSONObject> implements AuthenticatedRequest {
    /**
     * Protected and filled lazily by getHeaders. The Authorization header from addAuthorization
     * goes into this same cached map.
     */
    protected Map<String, String> headers;
    private boolean authEnabled;

    private SignedJsonRequest(
            int method,
            String url,
            String data,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        // The body string must be final before this call, because the URL is the given one
        // followed by whatever bodyHashParam returns for that URL and body. A null body is passed
        // to bodyHashParam as null.
        super(method, url + ApiUtils.bodyHashParam(url, data),
                data,
                listener,
                errorListener);
        this.applyDefaults();
    }

    public SignedJsonRequest(
            int method,
            String url,
            JSONArray array,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        this(method,
                url,
                array == null ? null : array.toString(),
                listener,
                errorListener);
    }

    public SignedJsonRequest(
            int method,
            String url,
            JSONObject object,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        this(method,
                url,
                object == null ? null : object.toString(),
                listener,
                errorListener);
    }

    /**
     * common defaults: auth enabled, no caching and the app's retry policy
     */
    private void applyDefaults() {
        // Set here and never cleared in this class, so isAuthRequired returns true for every
        // instance.
        this.authEnabled = true;
        setShouldCache(false);
        setRetryPolicy(new BackoffRetryPolicy());
    }

    /**
     * AuthenticatedRequest
     */
    @Override
    public boolean isAuthRequired() {
        return this.authEnabled;
    }

    @Override
    public void addAuthorization() {
        try {
            // Ensures the header map exists before the put; without this call, headers may still
            // be null.
            this.getHeaders();
            this.headers.put("Authorization",
                    ApiUtils.buildOAuthHeader(this)
            );
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers != null) return headers;
        headers = super.getHeaders();
        // Volley's default is an immutable empty map, so it is swapped for a HashMap that later
        // puts can change.
        if (headers == null || headers.equals(Collections.emptyMap())) {
            headers = new HashMap<String, String>();
        }
        Context context = MMApplication.getInstance();
        if (context != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("Tunewave/");
            try {
                builder.append(context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // no-op
            }
            builder.append(" ");
            String def = System.getProperty("http.agent");
            // The agent text from its first space onward is appended after "Tunewave/" and the
            // app's versionName. The versionName is left out if the package lookup fails.
            String androidPortion = def.substring(def.indexOf(" "), def.length());
            builder.append(androidPortion);
            headers.put("User-Agent", builder.toString());
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(
                    new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
