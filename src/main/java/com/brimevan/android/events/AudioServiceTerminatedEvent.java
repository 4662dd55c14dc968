package com.brimevan.android.events;

/**
 * Posted when the audio service is terminated.
 */
public class AudioServiceTerminatedEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public AudioServiceTerminatedEvent() {
	}
}
