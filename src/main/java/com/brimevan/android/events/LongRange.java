/*
 * Holds a start and end pair of Long values, either of which may be null.
 */
package com.brimevan.android.events;

public class LongRange {
	public Long start, end;
		
	public LongRange(Long start, Long end) {
		this.start = start;
		this.end = end;
	}
}
