package com.brimevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brimevan.android.services.JoinMeReminderService;

/**
 * Receives local push notification broadcasts and starts the join-me reminder service.
 */
public class LocalPushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the join-me reminder service
        Intent svcIntent = new Intent(context, JoinMeReminderService.class);
        // Each broadcast starts the service anew; nothing from the received intent is passed on.
        context.startService(svcIntent);
    }
}
