package com.brimevan.android.events;

/**
 * Posted when a local media file cannot be played.
 */
public class LocalMediaCorruptedEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public LocalMediaCorruptedEvent() {
	}
}
