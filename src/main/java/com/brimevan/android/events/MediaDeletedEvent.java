package com.brimevan.android.events;

/**
 * Posted when media rows are deleted.
 */
public class MediaDeletedEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public MediaDeletedEvent() {
	}
}
