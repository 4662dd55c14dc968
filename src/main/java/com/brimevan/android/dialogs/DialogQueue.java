/*
 * Keeps one shared queue of notification banner dialogs and shows each new banner as a fragment.
 * After a delay, it dismisses every queued banner except the newest. showDialog registers this
 * instance as each banner's dismiss callback, appends the banner, commits it and posts the
 * trimming pass. dismiss removes the queue head when a banner reports closing. The queue is a
 * static field created by getInstance, or lazily by showDialog, so all callers share it.
 */
package com.brimevan.android.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.brimevan.android.interfaces.Dismissible;
import com.brimevan.android.views.NotificationBannerDialog;

import java.util.LinkedList;
import java.util.Queue;

public class DialogQueue implements Dismissible {

    /**
     * Delay in milliseconds between committing a banner and trimming the older ones.
     */
    private static final Integer DIALOG_INTERVAL = 700;

    private static DialogQueue instance;
    public static Queue<NotificationBannerDialog> dialogQueue;

    /**
     * Lazily creates the single instance together with a fresh queue; there is no locking.
     */
    public static DialogQueue getInstance() {
        if (instance == null) {
            dialogQueue = new LinkedList<>();
            instance = new DialogQueue();
        }
        return instance;
    }

    private DialogQueue() {

    }

    public void showDialog(final Activity activity, final FragmentManager fragmentManager, final NotificationBannerDialog dialog) {

        if (dialogQueue == null) {
            dialogQueue = new LinkedList<>();
        }
        try {
            if (dialog != null) {
                dialog.setDismissCallback(this);
                dialogQueue.add(dialog);
            }

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Runs earlier pending fragment transactions before this one is committed.
            fragmentManager.executePendingTransactions();
            transaction.add(dialog, "notifdialog");
            transaction.commitAllowingStateLoss();

            // Handler() binds to the calling thread's Looper, so showDialog has to be called on a
            // thread that has one; the trimming itself then runs on the activity's UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // dismiss all queued banners except the newest one
                                int i = dialogQueue.size() - 1;
                                // Example: with 3 banners queued, i starts at 2, so the two oldest
                                // are polled and dismissed and only the newest stays.
                                while (i > 0) {
                                    NotificationBannerDialog dialog = dialogQueue.poll();
                                    if (dialog != null) {
                                        try {
                                            dialog.dismissAllowingStateLoss();
                                        } catch (NullPointerException ignored) {
                                            continue;
                                        }
                                    }
                                    i--;
                                }
                            }
                        });
                    }
                }
            }, DIALOG_INTERVAL);
        } catch (IllegalStateException | NullPointerException ignored) {}
    }

    @Override
    public void dismiss() {
        // Removes the head whichever banner called back; peek guards against an empty queue.
        if (dialogQueue != null && dialogQueue.peek() != null) {
            dialogQueue.poll();
        }
    }
}
