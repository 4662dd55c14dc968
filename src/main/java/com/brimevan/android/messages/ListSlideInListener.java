/*
 * When the animator it is attached to starts, this listener enables the header's drawing cache and
 * starts a separate 300 ms animation of headerView back to translationY 0.
 */
package com.brimevan.android.messages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

// Moves the header back to its resting position once the animation starts.
class ListSlideInListener extends AnimatorListenerAdapter {
    ListSlideInListener(View headerView) {
        super();
        this.headerView = headerView;
    }

    public void onAnimationStart(Animator animator) {
        headerView.setDrawingCacheEnabled(true);
        // This runs on the header's own ViewPropertyAnimator, so its timing does not depend on the
        // animator that triggered it.
        headerView.animate().translationY(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
            }

        });
    }


    final View headerView;
}
