package com.brimevan.android.events;

/**
 * Simple holder for a boolean flag and a string.
 */
public class FlaggedText {
	public boolean selected;
	public String label;
	public boolean dirty;
		
	public FlaggedText(boolean selected, String label) {
        this.selected = selected;
		this.label = label;
		// New instances always start with dirty cleared.
		this.dirty = false;
	}
}
