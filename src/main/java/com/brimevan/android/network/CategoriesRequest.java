/*
 * Builds GET requests for the category list and for a single category. Neither has a body, and
 * BaseRequest parses each reply into JSON.
 */
package com.brimevan.android.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.libraries.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class CategoriesRequest extends BaseRequest {
    public CategoriesRequest(int method, String url,
                             Map<String, String> params,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
    }

    public static CategoriesRequest forCategories(
            Response.Listener<JSONObject> listener,
            final Response.ErrorListener errorListener) {
        String url = ApiUtils.buildUrl("categories");
        // The caller's error listener is wrapped so handleAuthError runs first and can clear the
        // auth state on an ecode 3 reply. A null caller listener is allowed.
        return new CategoriesRequest(Method.GET, url, null, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        CategoriesRequest.handleAuthError(volleyError);

                        if (errorListener != null) {
                            errorListener.onErrorResponse(volleyError);
                        }
                    }
                }
        );
    }

    public static CategoriesRequest forCategory(
            String id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        // The id is appended as is, so "7" gives the "category" URL plus "?id=7". Errors here
        // reach the caller's listener without the auth-error check that forCategories uses.
        String url = ApiUtils.buildUrl("category") + "?" + "id=" + id;
        return new CategoriesRequest(Method.GET, url, null, listener, errorListener);
    }
}
