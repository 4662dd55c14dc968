/*
 * Carries one onPageScrolled callback from the pager: position is the first page shown,
 * positionOffset its scrolled fraction from 0 to 1, and positionOffsetPixels the same offset in
 * pixels.
 */
package com.brimevan.android.events;

/**
 * Placeholder class.
 */
public class PageScrolledEvent {
	public int position;
	public float positionOffset;
	public int positionOffsetPixels;
		
	/**
	 * Carries the pager's onPageScrolled arguments.
	 */
	public PageScrolledEvent(int position, float positionOffset, int positionOffsetPixels) {
		this.position = position;
		this.positionOffset = positionOffset;
		this.positionOffsetPixels = positionOffsetPixels;
	}
}
