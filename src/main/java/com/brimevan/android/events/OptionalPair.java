/*
 * Holds a name and an optional caption. hasCaption records only whether the caption was null at
 * construction.
 */
package com.brimevan.android.events;

public class OptionalPair {
	public String name;
	public String caption;
	public boolean hasCaption;

	public OptionalPair(String name, String caption) {
		this.name = name;
		this.caption = caption;
		this.hasCaption = (caption != null);
	}
}
