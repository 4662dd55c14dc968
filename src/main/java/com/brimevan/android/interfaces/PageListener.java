package com.brimevan.android.interfaces;

import android.support.v4.view.ViewPager;

/**
 * Adds no members of its own; it only names ViewPager.OnPageChangeListener inside this package.
 */
public interface PageListener extends ViewPager.OnPageChangeListener {

}
