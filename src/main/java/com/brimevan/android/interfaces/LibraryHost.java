/*
 * Contract for a host offering a page-change listener hook, a paging toggle and reset.
 */
package com.brimevan.android.interfaces;

import android.support.v4.view.ViewPager;

public interface LibraryHost {
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	public void setPagingEnabled(boolean enabled);
	public void reset();
}
