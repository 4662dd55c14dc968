package com.brimevan.android.events;

/**
 * Posted when media values, such as the cover, are updated.
 */
public class MediaCoverChangedEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public MediaCoverChangedEvent() {
	}
}
