package com.brimevan.android.events;

/**
 * Simple holder for a boolean flag.
 */
public class FlagHolder {
	public boolean active;

	/**
	 * The no-argument form starts inactive, the same as passing false.
	 */
	public FlagHolder() {
		this(false);
	}
		
	public FlagHolder(boolean flag) {
		this.active = flag;
	}
}
