package com.brimevan.android.events;

/**
 * Posted when no network connection is found.
 */
public class ConnectionLostEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public ConnectionLostEvent() {
	}
}
