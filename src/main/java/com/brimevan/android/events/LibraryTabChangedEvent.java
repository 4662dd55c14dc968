package com.brimevan.android.events;

/**
 * Posted when the library pager shows another tab.
 */
public class LibraryTabChangedEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public LibraryTabChangedEvent() {
	}
}
