package com.brimevan.android.events;

/**
 * Posted when the comment editor closes.
 */
public class CommentEditClosedEvent {
		
	/**
	 * Has no fields, so an instance carries nothing but its type.
	 */
	public CommentEditClosedEvent() {
	}
}
