/*
 * IntentService that posts one notification on each start; tapping it opens ActivateNumberActivity
 * with the extra push_arrived set to true.
 */
package com.brimevan.android.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brimevan.android.R;
import com.brimevan.android.activities.ActivateNumberActivity;

/**
 * Shows the daily reminder to finish joining; a tap opens the activation screen.
 */
public class JoinMeReminderService extends IntentService {

    /**
     * Fixed id, so each new reminder replaces the one still shown instead of stacking.
     */
    private static final int NOTIFICATION_ID = 2;

    public JoinMeReminderService() {
        super(JoinMeReminderService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service has no activity task, so NEW_TASK is needed to start an activity; CLEAR_TOP
        // brings back an activation screen already in the task instead of stacking a second one.
        Intent activate = new Intent(this, ActivateNumberActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("push_arrived", true);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and refresh its extras on
        // every reminder.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activate, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.join_reminder_notification_body))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }
}
