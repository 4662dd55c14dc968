/*
 * LinearLayout that withholds touches from its children for a fixed time after construction.
 * initialize raises touchBlocked and posts a Handler callback that lowers it after
 * R.integer.activity_anim_duration milliseconds. onInterceptTouchEvent returns the flag, so during
 * that period the gesture is taken by this layout instead of any child.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.brimevan.android.R;

//  custom View Layout that keeps touch events from its child views while the activity animation runs

public class LinearLayoutRootView extends LinearLayout {

    private boolean touchBlocked = false;
    private Context context;
    /**
     * True only until the first initialize. The block below is re-armed only by
     * setShouldInit(true).
     */
    private boolean shouldInit = true;

    public LinearLayoutRootView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public LinearLayoutRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public LinearLayoutRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initialize();
    }

    public LinearLayoutRootView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initialize();
    }

    /**
     * Needs the context field, which every constructor assigns before calling this.
     */
    public void initialize(){

        if(shouldInit) {
            shouldInit = false;
            touchBlocked = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    touchBlocked = false;
                }
            }, context.getResources().getInteger(R.integer.activity_anim_duration));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While true, even the down event is intercepted, so no child sees any part of the
        // gesture.
        return touchBlocked;
    }

    /**
     * Setting this true and then calling initialize starts a new blocking period.
     */
    public void setShouldInit(boolean shouldInit) {
        this.shouldInit = shouldInit;
    }
}
