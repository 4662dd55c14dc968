/*
 * Holds a single count, fixed at construction and read through getCount.
 */
package com.brimevan.android.events;

public class CountHolder {
	private int count;
		
	public CountHolder(int count) {
		this.count = count;
	}

	public int getCount() {
		return this.count;
	}
}
