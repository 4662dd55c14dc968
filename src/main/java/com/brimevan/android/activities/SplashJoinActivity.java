package com.brimevan.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.brimevan.android.R;
import com.brimevan.android.adapters.TabPagerAdapter;
import com.brimevan.android.interfaces.LibraryHost;
import com.brimevan.android.views.CirclePageIndicator;
import com.brimevan.android.views.ScrollerViewPager;

/**
 * The tutorial shown before joining: TabPagerAdapter's pages with a dot indicator. Its last page
 * opens JoinActivity.
 */
public class SplashJoinActivity extends FragmentActivity implements LibraryHost {

    private ScrollerViewPager pager;
    private CirclePageIndicator indicator;
    private ViewPager.OnPageChangeListener pageListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_join);
        pager = (ScrollerViewPager) findViewById(R.id.pager);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(pageListener);
    }

    /**
     * The indicator holds the pager's listener and passes the page changes on to this one. A page
     * restored with the activity registers before onCreate has made the indicator.
     */
    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
        if (indicator != null)
            indicator.setOnPageChangeListener(listener);
    }

    @Override
    public void setPagingEnabled(boolean enabled) {
        pager.setPagingEnabled(enabled);
    }

    @Override
    public void reset() {
    }
}
