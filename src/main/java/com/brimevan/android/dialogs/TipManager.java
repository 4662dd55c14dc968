/*
 * Shows a sequence of tip dialogs one at a time from a shared queue of tip types. showTips records
 * the activity and fragment manager, clears any earlier run, queues each tip and marks it as
 * shown, then displays the first. Each dialog gets this manager as its dismiss callback, and
 * dismiss shows the next tip 250 ms later on the UI thread. clear stops the run by setting a flag,
 * closing the current dialog and emptying the queue.
 */
package com.brimevan.android.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brimevan.android.interfaces.Dismissible;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.models.TipType;
import com.brimevan.android.views.TipDialog;

import java.util.LinkedList;
import java.util.Queue;

public class TipManager implements Dismissible {

    /**
     * Shared queue of tips still to show; created by getInstance or by showTips.
     */
    public static Queue<TipType> tipQueue;

    private static TipManager instance;

    private Activity activity;
    private FragmentManager fragmentManager;
    private TipDialog tipDialog;
    /**
     * Set by clear and reset by showTips; while it is true, hasPendingTips reports false, so
     * dismiss schedules nothing.
     */
    private boolean stopped = false;

    public static TipManager getInstance() {
        if (instance == null) {
            tipQueue = new LinkedList<>();
            instance = new TipManager();
        }
        return instance;
    }

    private TipManager() {

    }

    /**
     * A null tip, as when the queue has run dry, ends the run through clear. A failed commit is
     * printed and leaves tipDialog set.
     */
    private void showTip(TipType tipType) {
        if (tipType == null) {
            clear();
            return;
        }

        tipDialog = new TipDialog();
        tipDialog.setTip(tipType);
        tipDialog.setDismissCallback(this);

        try {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.add(tipDialog, "tip");
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        try {
            if (hasPendingTips()) {
                // hasPendingTips is checked now, but the tip is polled only after the delay; if
                // clear runs in between, pollTip yields null and showTip stops the run.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    showTip(pollTip());
                                }
                            });
                        }
                    }
                }, 250);
            }
        } catch (Exception e) {
            clear();
            e.printStackTrace();
        }
    }

    public void showTips(final Activity activity, final FragmentManager fragmentManager, TipType... tipTypes) {
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        // Null or empty input only updates the stored activity and fragment manager.
        if (tipTypes != null && tipTypes.length != 0) {
            if (tipQueue == null) {
                tipQueue = new LinkedList<>();
            }

            // dismiss any shown tip and empty the queue
            clear();

            for (TipType type : tipTypes) {
                if (type != null) {
                    tipQueue.add(type);
                    // Tips are marked shown when queued, before they appear. If every entry is
                    // null, the queue stays empty and showTip(null) sets stopped again.
                    Prefs.markTipShown(type);
                }
            }

            stopped = false;
            showTip(pollTip());
        }
    }

    public boolean hasPendingTips() {
        return tipQueue != null && tipQueue.peek() != null && !stopped;
    }

    public TipType pollTip() {
        return tipQueue != null ? tipQueue.poll() : null;
    }

    public void clear() {
        stopped = true;
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        if (tipQueue != null) {
            tipQueue.clear();
        }
    }
}
