/*
 * Lazily creates one Otto Bus whose posts always reach subscribers on the main thread: posts made
 * on the main thread are delivered directly, and posts from other threads are queued to a Handler
 * on the main looper.
 */
package com.brimevan.android.libraries;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusHolder {

    private static MainThreadBus bus = null;

    public static synchronized Bus getBus() {
        if (bus == null) {
            // ThreadEnforcer.ANY skips Otto's own thread check; the post override handles
            // threading.
            bus = new MainThreadBus(ThreadEnforcer.ANY);
        }
        return bus;
    }

    private static class MainThreadBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        public MainThreadBus(final ThreadEnforcer enforcer) {
            super(enforcer);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calls Bus.post directly, not this override, so the queued event is not
                        // checked or queued again.
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
