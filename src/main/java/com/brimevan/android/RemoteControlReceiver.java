/*
 * Turns ACTION_MEDIA_BUTTON broadcasts into the app's player broadcasts (resume, next, previous,
 * pause), logging an analytics event for each. A 300 ms debounce flag drops media-button
 * broadcasts that arrive in quick succession. A headset-hook press within 500 ms of the last
 * stored click time skips to the next track; that time is kept in Prefs under headphoneClickTime.
 */
package com.brimevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;

/**
 * This class handles media button events and forwards them as player broadcasts.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
	
	private boolean mediaButtonDebounce;
	/**
	 * Overwritten from Prefs on every media-button broadcast before it is compared.
	 */
	private long lastHeadphoneClickTime = -1;
	
	private void startMediaButtonDebounce(){
		mediaButtonDebounce = true;
		// The Handler uses the looper of the receiving thread, so the flag resets 300 ms later on
		// that same thread.
		Handler h = new Handler();
		h.postDelayed(new Runnable(){

			@Override
			public void run() {
				mediaButtonDebounce = false;
			}}, 300);
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			if(mediaButtonDebounce){
				return;
			}
			lastHeadphoneClickTime = Prefs.getLongPref("headphoneClickTime", 0);
			startMediaButtonDebounce();
			KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}
			int action2 = event.getAction();
			Intent toSend = new Intent();
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
				// A second click within 500 ms skips to the next track
				if(action2 == KeyEvent.ACTION_DOWN){
					// Example: stored click at 10000, new press at 10350 gives 350, which is under
					// 500, so this sends next without updating the stored time. A press at 10700
					// gives 700, so it resumes and stores 10700. A stored time later than the
					// press never counts as a double click.
					if(event.getDownTime() >= lastHeadphoneClickTime && event.getDownTime() - lastHeadphoneClickTime < 500){
						toSend.setAction(IntentConstants.actionNext);
						AnalyticsTracker.getInstance().trackEvent("Player", "Next");
					} else {
						Prefs.setLongPref("headphoneClickTime", event.getDownTime());
						toSend.setAction(IntentConstants.actionResume);
						AnalyticsTracker.getInstance().trackEvent("Player", "Play");
					}
				}
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				toSend.setAction(IntentConstants.actionResume);
				AnalyticsTracker.getInstance().trackEvent("Player", "Play");
				break;

			case KeyEvent.KEYCODE_MEDIA_NEXT:
				toSend.setAction(IntentConstants.actionNext);
				AnalyticsTracker.getInstance().trackEvent("Player", "Next");
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				toSend.setAction(IntentConstants.actionPrev);
				AnalyticsTracker.getInstance().trackEvent("Player", "Prev");
				break;

			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				toSend.setAction(IntentConstants.actionPause);
				AnalyticsTracker.getInstance().trackEvent("Player", "Pause");
				break;
			}

			// Debounce was set above, and its reset cannot run before this method returns on the
			// same thread, so in practice only key-down events are broadcast.
			if(action2 == KeyEvent.ACTION_DOWN || !mediaButtonDebounce){
				context.sendBroadcast(toSend); 
			}
		}

	}

}
