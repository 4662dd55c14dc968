/*
 * Receives a single result of type T through onResult.
 */
package com.brimevan.android.libraries;

public interface Callback<T> {
    public void onResult(T result);
}
