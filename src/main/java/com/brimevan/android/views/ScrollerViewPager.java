/*
 * ViewPager whose page scrolls always take 200 ms on a decelerating curve, and whose swiping can
 * be switched off. The constructor swaps ViewPager's private mScroller field by reflection for a
 * FixedDurationScroller. If that fails, the stack trace is printed and the default scroller stays.
 * With paging disabled, both touch hooks return false, so swipes neither get intercepted nor move
 * pages.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ScrollerViewPager extends ViewPager {

    /**
     * True by default, so paging works until setPagingEnabled(false).
     */
    private boolean pagingEnabled = true;

    public class FixedDurationScroller extends Scroller {

        public FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int x, int y, int dx, int dy, int duration) {
            //  always scroll with a fixed duration
            duration = 200;
            super.startScroll(x, y, dx, dy, duration);
        }
    }

    /**
     * Only this two-argument constructor exists, so the pager cannot be built from a Context
     * alone.
     */
    public ScrollerViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        replaceScroller();
    }

    private void replaceScroller() {

        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            // Set after super returns, so any scroll started during base construction still used
            // the default scroller.
            mScroller.set(this, new FixedDurationScroller(getContext()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // && short-circuits, so with paging off the base handlers never see the event.
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onTouchEvent(event);
    }



    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }
}
