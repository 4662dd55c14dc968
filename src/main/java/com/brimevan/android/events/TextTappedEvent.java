package com.brimevan.android.events;

/**
 * Posted on a single tap on the text over the cover.
 */
public class TextTappedEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public TextTappedEvent() {
	}
}
