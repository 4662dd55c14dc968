/*
 * Supplies the tutorial pager's fragments. Positions 0 and 5 get the final page, position 4 gets
 * the video page, and every other position gets a regular page, each built with the current
 * sourceType. The page count is the length of TutorialPageFragment.imageIds.
 */
package com.brimevan.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brimevan.android.messages.TutorialFinalFragment;
import com.brimevan.android.messages.TutorialPageFragment;
import com.brimevan.android.messages.TutorialVideoFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private int sourceType;
    private int forcedPosition = -1;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every fragment on notifyDataSetChanged,
        // so a new sourceType reaches all pages.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // A forcedPosition other than -1 replaces the requested position, so every page gets the
        // same fragment type.
        if (forcedPosition != -1) position = forcedPosition;

        switch (position) {
            case 0:
            case 5:
                return TutorialFinalFragment.newInstance(position,sourceType);
            case 4 :
                return TutorialVideoFragment.newInstance(position,sourceType);

            default:
                return TutorialPageFragment.newInstance(position, sourceType);
        }
    }

    @Override
    public int getCount() {
        return TutorialPageFragment.imageIds.length;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }
}
