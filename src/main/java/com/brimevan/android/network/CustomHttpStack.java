package com.brimevan.android.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.util.Map;

/**
 * Signs each request that requires authentication right before it is sent, so every retry gets a
 * fresh signature.
 */
public class CustomHttpStack extends HurlStack {

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        if (request instanceof AuthenticatedRequest && ((AuthenticatedRequest) request).isAuthRequired()) {
            ((AuthenticatedRequest) request).addAuthorization();
        }
        return super.performRequest(request, additionalHeaders);
    }
}
