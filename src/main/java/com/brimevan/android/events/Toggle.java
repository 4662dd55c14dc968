/*
 * Holds a boolean fixed at construction and read through isActive.
 */
package com.brimevan.android.events;

public class Toggle {
	private boolean active;
			
	public Toggle(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return this.active;
	}
}
