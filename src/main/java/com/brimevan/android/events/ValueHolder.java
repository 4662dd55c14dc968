/*
 * Holds a single string value in a public, mutable field.
 */
package com.brimevan.android.events;

public class ValueHolder {
	public String value;
		
	public ValueHolder(String value) {
		this.value = value;
	}
}
