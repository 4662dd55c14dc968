package com.brimevan.android.events;

public class PageScrolledEvent {
	public int position;
	public float positionOffset;
	public int positionOffsetPixels;

	public PageScrolledEvent(int position, float positionOffset, int positionOffsetPixels) {
		this.position = position;
		this.positionOffset = positionOffset;
		this.positionOffsetPixels = positionOffsetPixels;
	}
}
