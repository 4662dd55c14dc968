/*
 * Holds a single string value in a public, mutable field.
 */
package com.brimevan.android.events;

public class TextValue {
	public String value;
		
	public TextValue(String value) {
		this.value = value;
	}
}
