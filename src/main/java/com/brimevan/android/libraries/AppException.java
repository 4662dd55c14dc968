/*
 * Checked exception with an optional message and no added behavior.
 */
package com.brimevan.android.libraries;

public class AppException extends Exception {
    public AppException() {
        super();
    }

    public AppException(String message) {
        super(message);
    }
}
