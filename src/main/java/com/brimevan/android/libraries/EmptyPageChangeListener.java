/*
 * Implements all three ViewPager page-change callbacks as empty methods, so an extending class can
 * override only the callbacks it needs.
 */
package com.brimevan.android.libraries;

import android.support.v4.view.ViewPager;

public class EmptyPageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int i) {}

    @Override
    public void onPageScrollStateChanged(int i) {}
}
