/*
 * When the animator it is attached to starts, this listener slides the whole
 * StickyListHeadersListView up by the header's height over 300 ms, while headerView stays where it
 * is.
 */
package com.brimevan.android.messages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

// Moves the sticky list up by the header's height once the animation starts.
class StickySlideOutListener extends AnimatorListenerAdapter {
    StickySlideOutListener(StickyListHeadersListView listView, View headerView) {
        super();
        this.listView = listView;
        this.headerView = headerView;
    }

    public void onAnimationStart(Animator animator) {
        headerView.setDrawingCacheEnabled(true);
        // getHeight is read when the animation starts. With an 80 px header the list goes to
        // translationY -80; before layout the height is 0, so the list stays put.
        listView.animate().translationY((float) (-headerView.getHeight()))
                .setDuration(300).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
            }

        });
    }


    final StickyListHeadersListView listView;
    final View headerView;
}
