/*
 * Holds a width and a height as two public int fields.
 */
package com.brimevan.android.events;

public class IntPair {
	public int width;
	public int height;

	public IntPair(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
