package com.brimevan.android.events;

/**
 * Simple holder for a label.
 */
public class LabelHolder {
	public String label;
		
	/**
	 * Null is stored as is; nothing checks the value.
	 */
	public LabelHolder(String value) {
		this.label = value;
	}
}
