/*
 * Answers an ordered broadcast by setting a true flag in its result extras, then stops delivery to
 * later receivers.
 */
package com.brimevan.android.libraries;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AbortBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		getResultExtras(true).putBoolean(IntentConstants.extraIsAlive, true);
		abortBroadcast();
	}
	
}
