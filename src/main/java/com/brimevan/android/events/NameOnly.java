/*
 * Wraps a single name in a private field set only by the constructor.
 */
package com.brimevan.android.events;

public class NameOnly {
	private String name;
	
	public NameOnly(String name) {
		this.name = name;
	}
}
