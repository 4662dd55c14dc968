/*
 * Tells a tap from a long press on a view. A down queues a message for 500 ms later, and an up
 * before then calls onTap. If the message arrives, onLongPress fires and then repeats every 100 ms
 * until an up, a cancel or a move beyond the slop. onTouch always returns false, so the view's own
 * handling still receives every event.
 */
package com.brimevan.android.libraries;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

public abstract class LongPressTouchListener implements View.OnTouchListener {
    private long downTime;
    private float downX;
    private float downY;
    private boolean longPressed;
    private boolean tapPending;
    private LongPressHandler longPressHandler;
    private float touchSlopSquared = 5;
    private View touchedView;

    public LongPressTouchListener(final Context context) {
        super();
        float density = context.getResources().getDisplayMetrics().density;
        // The slop is a 50 dp radius, squared so that moves can be compared without a square root;
        // at density 2 the radius is 100 px, stored as 10000.
        touchSlopSquared = density * density * 50.0F * 50.0F;
        // The Handler binds to the looper of the constructing thread, so the listener must be
        // created on a thread with a looper, normally the UI thread.
        longPressHandler = new LongPressHandler();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                tapPending = true;
                longPressed = false;
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                touchedView = view;
                longPressHandler.sendEmptyMessageDelayed(LongPressHandler.MSG_INIT_LONG_PRESS, 500);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Falls through to the up branch to remove pending messages; with tapPending
                // cleared, no tap is reported.
                tapPending = false;
            case MotionEvent.ACTION_UP:
                longPressHandler.removeMessages(LongPressHandler.MSG_INIT_LONG_PRESS);
                longPressHandler.removeMessages(LongPressHandler.MSG_ON_LONG_PRESS);
                long eventTime = event.getEventTime() - downTime;
                // A tap needs the finger down for under 500 ms, with no long press and no move
                // past the slop in between.
                if (tapPending && eventTime < 500) {
                    onTap(view);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tapPending || longPressed) {
                    float deltaX = event.getX() - downX;
                    float deltaY = event.getY() - downY;
                    // Once a move passes the slop both flags drop, so later moves and the up do
                    // nothing.
                    if ((deltaX * deltaX + deltaY * deltaY) > touchSlopSquared) {
                        longPressHandler.removeMessages(LongPressHandler.MSG_INIT_LONG_PRESS);
                        longPressHandler.removeMessages(LongPressHandler.MSG_ON_LONG_PRESS);
                        tapPending = false;
                        longPressed = false;
                    }
                }
                break;
        }
        return false;
    }

    public abstract void onLongPress(View touchedView);

    public abstract void onTap(View touchedView);

    private class LongPressHandler extends Handler {
        public static final int MSG_INIT_LONG_PRESS = 1;
        public static final int MSG_ON_LONG_PRESS = 2;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_LONG_PRESS:
                    // Falls through so the first long press fires at once; scheduleNext then
                    // repeats it.
                    longPressed = true;
                    tapPending = false;
                case MSG_ON_LONG_PRESS:
                    if (longPressed) {
                        onLongPress(touchedView);
                        scheduleNext();
                    }
                    break;
            }
        }

        private void scheduleNext() {
            sendEmptyMessageDelayed(MSG_ON_LONG_PRESS, 100);
        }
    }

}
