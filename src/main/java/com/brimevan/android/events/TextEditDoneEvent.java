package com.brimevan.android.events;

/**
 * Posted when the text style bar's done button is tapped.
 */
public class TextEditDoneEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public TextEditDoneEvent() {
	}
}
