/*
 * A field-free event type whose class is the entire message it carries.
 */
package com.brimevan.android.events;

/**
 * Placeholder class.
 */
public class LibraryTabChangedEvent {
		
	public LibraryTabChangedEvent() {
	}
}
