/*
 * Base Volley request for form-style calls that return a JSON object. Construction turns off
 * caching and installs BackoffRetryPolicy. getParams hands the stored map to Volley as the body,
 * parseNetworkResponse decodes the reply into a JSONObject, and deliverResponse routes it through
 * onSuccess to the listener. getHeaders builds and caches one mutable header map with a
 * User-Agent, and addAuthorization then extends that map with an Authorization header from
 * ApiUtils. The static handleAuthError is what subclass error wrappers call to drop the auth state
 * when the server reports error code 3.
 */
package com.brimevan.android.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brimevan.android.MMApplication;
import com.brimevan.android.libraries.ApiUtils;
import com.brimevan.android.libraries.BackoffRetryPolicy;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest extends Request<JSONObject> implements AuthenticatedRequest {
    public static final String TAG = BaseRequest.class.getName();

    private final Response.Listener<JSONObject> listener;
    /**
     * Form fields for the body. This is null for the GET factories, which carry their arguments in
     * the URL instead.
     */
    private final Map<String, String> params;

    /**
     * Filled lazily by getHeaders and then reused, so the Authorization header added later lands
     * in the same map Volley sends.
     */
    private Map<String, String> headers;
    /**
     * Set true in the constructor and never changed in this class, so isAuthRequired returns true
     * for every instance.
     */
    private boolean authEnabled;

    public BaseRequest(int method,
                       String url,
                       Map<String, String> params,
                       Response.Listener<JSONObject> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
        this.authEnabled = true;
        this.applyDefaults();
    }

    public BaseRequest(
            String url,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        this(Method.GET, url, null, listener, errorListener);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        onSuccess(response);
    }

    /**
     * Acts only on HTTP 400 replies whose UTF-8 body is JSON with ecode 3. In that case it marks
     * the user signed out in Prefs and broadcasts an error intent tagged as an auth error. A
     * missing ecode reads as 0, and a body that isn't JSON is ignored, so every other failure
     * passes through untouched.
     */
    protected static void handleAuthError(VolleyError volleyError) {
        try {
            if (volleyError != null
                    && volleyError.networkResponse != null
                    && volleyError.networkResponse.statusCode == 400) {

                // on error code 3, clear the auth state and notify the app
                JSONObject jsonObject = new JSONObject(
                        new String(volleyError.networkResponse.data, "utf-8")
                );
                int errorCode = jsonObject.optInt("ecode", 0);
                if (errorCode == 3) {
                    Prefs.setAuthState(false);
                    MMApplication.getInstance().sendBroadcast(
                            new Intent(IntentConstants.actionError)
                                    .putExtra(IntentConstants.extraErrorAction,
                                            IntentConstants.actionAuthError));
                }
            }
        }
        catch (JSONException e) { }
        catch (UnsupportedEncodingException e) { }
    }

    public static BaseRequest forPath(
            String path,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        String url = ApiUtils.buildUrl(path);
        return new BaseRequest(url, listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    /**
     * common defaults: no caching and the app's retry policy
     */
    private void applyDefaults() {
        setShouldCache(false);
        setRetryPolicy(new BackoffRetryPolicy());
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

    /**
     * Kept separate from deliverResponse so subclasses can override what happens with a parsed
     * reply. The default hands the reply to the listener given at construction.
     */
    protected void onSuccess(JSONObject response) {
        this.listener.onResponse(response);
    }

    @Override
    public boolean isAuthRequired() {
        return authEnabled;
    }

    @Override
    public void addAuthorization() {
        try {
            // Called first so the header map exists and is mutable before the put; otherwise
            // headers could still be null here.
            this.getHeaders();
            this.headers.put("Authorization", ApiUtils.buildOAuthHeader(this));
        } catch (AuthFailureError authFailureError) {
            authFailureError.printStackTrace();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (headers != null) return headers;
        headers = super.getHeaders();
        // Volley's default headers are an immutable empty map, so that map is replaced with a
        // HashMap that can take User-Agent and Authorization.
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
            // Copies the system agent from its first space onward. With "Dalvik/X (Linux; U)" and
            // versionName V, the header reads "Tunewave/V  (Linux; U)", with two spaces because
            // the copied part starts with one.
            String androidPortion = def.substring(def.indexOf(" "), def.length());
            builder.append(androidPortion);
            headers.put("User-Agent", builder.toString());
        }
        return headers;
    }
}
