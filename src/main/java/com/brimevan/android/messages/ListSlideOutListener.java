/*
 * When the animator it listens to starts, this listener slides listView up by the header's full
 * height over 300 ms on the list's own ViewPropertyAnimator; headerView itself is not moved.
 */
package com.brimevan.android.messages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.ListView;

// Moves the list up by the header's height once the animation starts.
class ListSlideOutListener extends AnimatorListenerAdapter {
    ListSlideOutListener(ListView listView, View headerView) {
        super();
        this.listView = listView;
        this.headerView = headerView;
    }

    public void onAnimationStart(Animator animator) {
        headerView.setDrawingCacheEnabled(true);
        // The height is read at start time. With a 120 px header the list goes to translationY
        // -120; a header not yet laid out has height 0, so the list does not move.
        listView.animate().translationY((float) (-headerView.getHeight()))
                .setDuration(300).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
            }

        });
    }


    final ListView listView;
    final View headerView;
}
