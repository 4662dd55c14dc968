/*
 * Declares two boolean callbacks: check maps a given flag to a result, and isActive reports a
 * state.
 */
package com.brimevan.android.libraries;

public interface StateListener {
    boolean check(boolean playValidity);
    boolean isActive();
}
