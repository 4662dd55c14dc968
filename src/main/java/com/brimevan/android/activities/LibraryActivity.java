/*
 * Builds the main screen's three-page pager and keeps the tab row and the Otto bus in step with
 * it. onCreate first maps each pager position to a LibraryTab by ordinal, then applies any page
 * asked for in the intent, highlights that tab, and only then attaches the page listener that
 * relays selection and scroll changes to the bus. Fragments and other hosts can attach further
 * page listeners or turn swiping off through the two overrides near the end. The activity's own
 * bus subscription lives only between onResume and onPause.
 */
package com.brimevan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brimevan.android.R;
import com.brimevan.android.events.IntPair;
import com.brimevan.android.events.LibraryTabChangedEvent;
import com.brimevan.android.events.PageScrolledEvent;
import com.brimevan.android.events.TaggedValue;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.GcmRegistrar;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.messages.MessagesFragment;
import com.brimevan.android.messages.PlaylistsFragment;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.ScrollerViewPager;
import com.squareup.otto.Subscribe;

/**
 * The main screen: the inbox, playlists and explore tabs in a pager. The pager's changes reach the
 * tabs' fragments as bus events.
 */
public class LibraryActivity extends BaseActivity {

    /**
     * The pages in pager order; MESSAGES and the explore page match MessageConstants.ActivityTab.
     */
    public enum LibraryTab {MESSAGES, PLAYLISTS, EXPLORE}

    /**
     * Pager position n always shows LibraryTab.values()[n], so positions and enum ordinals are
     * interchangeable throughout this class.
     */
    private ScrollerViewPager pager;
    /**
     * Indexed like the pager: element i is the tab for position i, in the order fixed when the
     * array is filled.
     */
    private View[] tabViews;

    public int getCurrentPosition() {
        return pager.getCurrentItem();
    }

    /**
     * Valid as a pager position because getItem maps position to values()[position]; reordering
     * the enum reorders the pages.
     */
    public int getTabIndex(LibraryTab tab) {
        return tab.ordinal();
    }

    /**
     * Leaves exactly one tab selected for a position from 0 to 2; any other value deselects them
     * all.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setSelected(i == position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        pager = (ScrollerViewPager) findViewById(R.id.pager);
        // With three tabs this is 2, so every page stays alive next to the one shown and a swipe
        // never destroys a fragment.
        pager.setOffscreenPageLimit(LibraryTab.values().length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // EXPLORE falls to the default branch, so any tab added to the enum would also
                // show ExploreFragment until given its own case.
                switch (LibraryTab.values()[position]) {
                    case MESSAGES:
                        return MessagesFragment.newInstance();
                    case PLAYLISTS:
                        return PlaylistsFragment.newInstance();
                    default:
                        return ExploreFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return LibraryTab.values().length;
            }
        });

        // The order must match LibraryTab, because a tab's index here is both its pager position
        // and its enum ordinal.
        tabViews = new View[]{findViewById(R.id.tab_messages), findViewById(R.id.tab_playlists), findViewById(R.id.tab_explore)};
        for (int i = 0; i < tabViews.length; i++) {
            // Copied to a final local so each click listener keeps its own index.
            final int index = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on the tab already shown asks its list to scroll to the top.
                    if (index == pager.getCurrentItem())
                        BusHolder.getBus().post(new TaggedValue(LibraryTab.values()[index], index, true));
                    else
                        pager.setCurrentItem(index);
                }
            });
        }

        // Without the extra this is null and the pager stays on position 0; when present, the page
        // is shown without a swipe animation.
        LibraryTab page = (LibraryTab) getIntent().getSerializableExtra(IntentConstants.extraPage);
        if (page != null)
            pager.setCurrentItem(getTabIndex(page), false);
        // Needed here because the page listener that normally updates the highlight is only
        // attached below, so the jump above reaches no listener.
        selectTab(pager.getCurrentItem());
        // A new message starts with its recipients (ContactsActivity's create flow).
        ((ABView) findViewById(R.id.ab_view)).setRightAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LibraryActivity.this, ContactsActivity.class).putExtra(".CREATE_FLOW", true));
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Read after the intent's page is applied, so the first selection reports the right
            // page left; opened on PLAYLISTS and swiped to EXPLORE, the pair is (2, 1).
            private int lastPosition = pager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                BusHolder.getBus().post(new LibraryTabChangedEvent());
                // width is the page shown, height the page left
                BusHolder.getBus().post(new IntPair(position, lastPosition));
                // Updated only after posting, so the pair above still carries the page being left.
                lastPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Posted on every scroll callback, so subscribers get a steady stream of events
                // during each swipe.
                BusHolder.getBus().post(new PageScrolledEvent(position, positionOffset, positionOffsetPixels));
            }
        });

        // GCM registration starts only when the Play Services check passes.
        if (MessengerUtils.checkPlayServices(this, 9000))
            GcmRegistrar.registerInBackground();
        UiUtils.maybeShowRateDialog(getSupportFragmentManager());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only devices with a menu key show this; the others use ABView's options button.
        getMenuInflater().inflate(R.menu.library_menu, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_invite:
                MessengerUtils.shareInvite(this, getString(R.string.invite_native_title));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_terms:
            case R.id.action_privacy:
                // Terms and privacy share one screen: the title comes from the tapped item and the
                // URI from the string resource chosen by its id.
                startActivity(new Intent(this, WebViewActivity.class)
                        .putExtra(IntentConstants.extraTitle, item.getTitle().toString())
                        .putExtra(IntentConstants.extraUri, getString(item.getItemId() == R.id.action_terms ? R.string.terms_of_service : R.string.privacy_policy)));
                return true;
        }
        // Any other id goes to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onNewMessages(UploadState uploadState) {
        // A disabled state shows nothing.
        if (uploadState.isEnabled()) {
            UiUtils.showNotificationDialog(this, uploadState.priority, uploadState.title,
                    uploadState.defaultId, uploadState.timestamp, getSupportFragmentManager());
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Adds rather than replaces, so listeners registered through this method all keep
        // receiving changes, alongside the tab listener from onCreate.
        pager.addOnPageChangeListener(listener);
    }

    @Override
    public void setPagingEnabled(boolean enabled) {
        pager.setPagingEnabled(enabled);
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, so no UploadState reaches this activity while it is
        // paused or stopped.
        BusHolder.getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered after super.onResume, pairing with the unregister in onPause so the activity
        // is never registered twice.
        BusHolder.getBus().register(this);
    }
}
