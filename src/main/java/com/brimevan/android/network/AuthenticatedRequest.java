package com.brimevan.android.network;

/**
 * Shared by BaseRequest and SignedJsonRequest, so either kind of request can be signed alike.
 */
public interface AuthenticatedRequest {
    /**
     * Whether or not the request requires authentication
     * @return true if authentication is required
     */
    boolean isAuthRequired();

    /**
     * Adds the Authorization header
     */
    void addAuthorization();
}
