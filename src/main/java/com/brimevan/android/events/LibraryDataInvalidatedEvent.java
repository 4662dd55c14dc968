package com.brimevan.android.events;

/**
 * Posted when library or playlist rows change.
 */
public class LibraryDataInvalidatedEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public LibraryDataInvalidatedEvent() {
	}
}
