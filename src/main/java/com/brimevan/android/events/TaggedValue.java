/*
 * Holds any payload object with an int index and a selected flag.
 */
package com.brimevan.android.events;

public class TaggedValue {
	public Object payload;
	public int index;
	public boolean selected;
	
	public TaggedValue(Object value, int index, boolean selected) {
		this.payload = value;
		this.index = index;
		this.selected = selected;
	}
}
