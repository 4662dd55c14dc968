/*
 * Editable text overlay that can be dragged by changing its FrameLayout margins and pinch-resized
 * within dimension bounds, while single taps post a TextTappedEvent on the bus. init installs a
 * touch listener. It always feeds the tap detector first. While the field has focus it passes
 * touches through for editing; otherwise it lets the scale detector act and drags only when no
 * pinch is active. The scaling flag is set when a pinch starts and cleared at the next up or
 * cancel, so leftover pointers after a pinch do not move the view.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.brimevan.android.R;
import com.brimevan.android.events.TextTappedEvent;
import com.brimevan.android.libraries.BusHolder;

public class ResizableEditText extends MMEditText {
    /**
     * Static, so every instance shares the bounds last loaded in init.
     */
    private static int minFontSize, maxFontSize;
    /**
     * Distance from the finger's raw position to the view's left and top margins, recorded at
     * touch down.
     */
    private int dragOffsetX, dragOffsetY;
    private boolean scaling;

    public ResizableEditText(Context context) {
        super(context);
    }

    ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // For example, a 40px size with scale factor 1.5 gives 60px, which is then clamped
            // into the min–max range.
            float size = getTextSize() * detector.getScaleFactor();
            if (size > maxFontSize) {
                size = maxFontSize;
            } else if (size < minFontSize) {
                size = minFontSize;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

    });

    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            // Each single tap posts an event, even while the field is focused.
            BusHolder.getBus().post(new TextTappedEvent());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return false;
        }
    });

    @Override
    protected void init() {
        super.init();
        minFontSize = getResources().getDimensionPixelSize(R.dimen.single_song_min_font_size);
        maxFontSize = getResources().getDimensionPixelSize(R.dimen.single_song_max_font_size);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // run gesture detector every time
                gestureDetector.onTouchEvent(event);

                // let textview touches through if in edit mode
                if (isFocused()) {
                    // When focused, returning false lets EditText handle the touch for cursor and
                    // selection.
                    return false;
                }

                // scale detector take precedence
                scaleDetector.onTouchEvent(event);
                // While a pinch is in progress the event is not used for dragging.
                if (scaleDetector.isInProgress()) return false;

                // and local touches take last
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                // Assumes the parent is a FrameLayout; other layout params would fail this cast.
                final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // prepare for dragging editText
                        if (!scaling) {
                            // For example, a down at raw x 300 with leftMargin 100 stores offset
                            // 200; a move to x 350 then sets leftMargin to 150.
                            dragOffsetX = x - layoutParams.leftMargin;
                            dragOffsetY = y - layoutParams.topMargin;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Clears the pinch state at gesture end, so the next down can start a
                        // drag.
                        if (scaling) scaling = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!scaling) {
                            layoutParams.leftMargin = x - dragOffsetX;
                            layoutParams.topMargin = y - dragOffsetY;
                            requestLayout();
                        }
                        break;
                }

                // Consuming the event keeps the following move and up events coming to this
                // listener.
                return true;
            }

        });

    }
}
