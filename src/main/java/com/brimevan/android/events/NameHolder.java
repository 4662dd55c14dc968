/*
 * Holds a single name in a public, mutable field.
 */
package com.brimevan.android.events;

public class NameHolder {
	public String name;
	
	public NameHolder(String name) {
		this.name = name;
	}
}
