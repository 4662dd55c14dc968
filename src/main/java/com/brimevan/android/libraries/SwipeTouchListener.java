/*
 * Turns a single touch into a swipe callback or a click: ACTION_DOWN records the start point and
 * ACTION_UP compares it with the end point. A horizontal move of more than 100 pixels calls
 * swipeLeft or swipeRight. Otherwise a vertical move of more than 100 calls swipeUp or swipeDown,
 * and a shorter move performs a click on the view. Each public swipe method forwards to the
 * SwipeListener given at construction.
 */
package com.brimevan.android.libraries;

import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    public interface SwipeListener {

        void onSwipeUp(View sender);
        void onSwipeRight(View sender);
        void onSwipeLeft(View sender);
        void onSwipeDown(View sender);
    }

    private SwipeListener listener;

    /**
     * The listener is used without a null check, so it must be non-null before any swipe is
     * detected.
     */
    public SwipeTouchListener(SwipeListener listener) {

        this.listener = listener;
    }

    /**
     * The down coordinates persist between events and are read at the next ACTION_UP.
     */
    private float downX, downY, upX, upY;

    public void swipeLeft(View v) {

        listener.onSwipeLeft(v);
    }

    public void swipeRight(View v) {

        listener.onSwipeRight(v);
    }

    public void swipeDown(View v) {

        listener.onSwipeDown(v);
    }

    public void swipeUp(View v) {

        listener.onSwipeUp(v);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Consuming ACTION_DOWN lets the view keep receiving this gesture, including its
                // ACTION_UP.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are down minus up. Down at x=300 and up at x=450 gives deltaX -150, which
                // is past the threshold, so swipeRight fires. The horizontal test wins even when
                // the vertical move is larger.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > 100.0F) {
                    // left or right
                    if (deltaX < 0) {
                        // swipe from left to right
                        this.swipeRight(v);
                        return true;
                    }
                    if (deltaX > 0) {
                        // swipe from right to left
                        this.swipeLeft(v);
                        return true;
                    }

                } else {

                    // vertical swipe detection
                    if (Math.abs(deltaY) > 100.0F) {
                        // top or down
                        if (deltaY < 0) {
                            // swipe from top to bottom
                            this.swipeDown(v);
                            return true;
                        }
                        if (deltaY > 0) {
                            // swipe from bottom to top
                            this.swipeUp(v);
                            return true;
                        }

                    } else {
                        // Neither axis moved more than 100, so the touch counts as a tap.
                        v.performClick();
                    }
                }
                // Reached only after performClick, because any delta past the threshold is nonzero
                // and returns from its own branch.
                return false;
            }
        }

        // Other actions, such as ACTION_MOVE, are left unconsumed.
        return false;
    }
}
