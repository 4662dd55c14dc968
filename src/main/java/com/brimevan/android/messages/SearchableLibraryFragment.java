/*
 * Adds a search header, a total-count footer and fast-scroll handling to a library list whose
 * adapter subclasses assign. onViewCreated builds the header and footers through setupListView,
 * then applies updateListState and updateTotalSongsView. Subclasses supply the list, the current
 * search text, the hint and the count format, and receive each edit of the search field through
 * onSearchTextChanged. While the fragment is resumed, an event-bus listener clears a non-blank
 * search when the library tab changes and forwards tab re-clicks to handleTabReclicked.
 */
package com.brimevan.android.messages;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.events.LibraryTabChangedEvent;
import com.brimevan.android.events.TaggedValue;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.StateListener;
import com.brimevan.android.views.ClearableEditText;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

public abstract class SearchableLibraryFragment<T extends Adapter & StateListener> extends LibraryFragment {
    protected boolean searchEnabled = false;

    protected ClearableEditText searchField;
    protected View footerView;
    /**
     * Must be assigned before onViewCreated: once the footer exists, updateListState and
     * updateTotalSongsView call getCount on it without a null check.
     */
    protected T adapter;
    protected TextView totalSongsView;
    /**
     * A new object is created in each onResume and unregistered in the following onPause.
     */
    private Object busListener;

    protected void setupListView() {
        ListView listView = getListView();
        View searchHeader = View.inflate(getActivity(), R.layout.header_search, null);
        searchField = (ClearableEditText) searchHeader.findViewById(R.id.et_search);
        searchField.clearFocus();

        // The watcher is attached before setText below, so restoring the saved search text also
        // reaches onSearchTextChanged.
        searchField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchTextChanged(s);
            }
        });

        searchField.setHint(getSearchHintResId());
        searchField.setText(getSearchText());

        searchHeader.setTag("TAG_SEARCH");
        // On platform versions before KitKat, a ListView accepts headers and footers only before
        // it gets its adapter.
        listView.addHeaderView(searchHeader);

        footerView = View.inflate(getActivity(), R.layout.view_library_footer, null);
        totalSongsView = (TextView) footerView.findViewById(R.id.tv_total_songs);
        // The zero-line spacer is added first as a selectable footer, so the non-selectable count
        // footer is always the last row.
        TextView spacer = new TextView(MMApplication.getInstance());
        spacer.setLines(0);
        listView.addFooterView(spacer, null, true);
        listView.addFooterView(footerView, null, false);
        listView.setFooterDividersEnabled(true);

        // Only the footer's left padding changes, taking the fast-scroll dimension; the other
        // sides keep their layout values.
        int padding = getResources().getDimensionPixelSize(R.dimen.library_listview_right_padding_fastscroll);
        footerView.setPadding(padding, footerView.getPaddingTop(),
                footerView.getPaddingRight(), footerView.getPaddingBottom());

        updateTotalSongsView();
    }

    protected void handleTabReclicked(TaggedValue event) {
        scrollToTop(event.selected);
    }

    protected abstract void onSearchTextChanged(CharSequence s);

    protected void updateListState(boolean hideKeyboard) {
        updateSearchVisibility();

        if (totalSongsView != null) {
            // Example: 20 rows and no search text show the count and, unless a subclass disables
            // it, the fast-scroll thumb with the wider right padding. 10 rows, or 20 rows while
            // filtering on "ab", hide the count and use the normal padding.
            boolean hasFooter = adapter.getCount() >= 15;
            boolean isFiltering = StringUtils.isNotBlank(getSearchText());
            boolean showScrollbar = hasFooter && !isFiltering && !isFastScrollDisabled();

            if (hasFooter && !isFiltering) {
                totalSongsView.setVisibility(View.VISIBLE);
            } else {
                totalSongsView.setVisibility(View.GONE);
            }

            ListView listView = getListView();

            if (listView != null) {
                int padding = getResources().getDimensionPixelSize(showScrollbar ? R.dimen.library_listview_right_padding_fastscroll : R.dimen.library_listview_right_padding_normal);
                listView.setFastScrollEnabled(showScrollbar);
                listView.setFastScrollAlwaysVisible(showScrollbar);
                listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), padding,
                        listView.getPaddingBottom());
            }
        }
    }

    protected void updateTotalSongsView() {
        if (totalSongsView != null) {
            Integer total = adapter.getCount();

            // With zero rows the previous text is kept. Html.fromHtml lets the format resource
            // carry markup, and the count is passed as a string argument.
            if (total > 0) {
                //noinspection deprecation
                totalSongsView.setText(Html.fromHtml(getString(getTotalSongsFormatId(), total.toString())));
            }
        }
    }

    protected void scrollToTop(boolean switchedTab) {
        // Does nothing unless switchedTab is true.
        if (switchedTab) {
            ListView listView = getListView();
            if (listView != null) {
                // Position 0 is the search header added in setupListView, so the list jumps to its
                // very top.
                listView.setSelection(0);
            }
        }
    }

    protected abstract int getTotalSongsFormatId();

    protected void updateSearchVisibility() {
        boolean hasItems = adapter != null && adapter.getCount() >= 1;

        if (searchField != null) {
            // When rows exist, the field is only moved out of GONE and an INVISIBLE field stays as
            // it is; with no rows, it shows only while the adapter reports isActive.
            if (hasItems) {
                if (searchField.getVisibility() == View.GONE) {
                    searchField.setVisibility(View.VISIBLE);
                }
            } else {
                searchField.setVisibility(adapter != null && adapter.isActive() ? View.VISIBLE : View.GONE);
            }
        }
    }

    abstract protected ListView getListView();

    abstract protected String getSearchText();

    abstract protected int getSearchHintResId();

    protected boolean isFastScrollDisabled() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the register in onResume, so bus events reach this fragment only while
        // it is resumed.
        BusHolder.getBus().unregister(busListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        busListener = new Object() {
            @Subscribe
            public void onLibraryTabChanged(LibraryTabChangedEvent event) {
                if (StringUtils.isNotBlank(getSearchText())) {
                    // Clearing the text fires the watcher, so the subclass sees an empty search
                    // before the list scrolls to the top.
                    searchField.setText("");
                    scrollToTop(true);
                }
            }

            @Subscribe
            public void onTabReclicked(TaggedValue event) {
                // Subclasses can override handleTabReclicked; by default it scrolls to the top
                // only when event.selected is true.
                handleTabReclicked(event);
            }
        };
        BusHolder.getBus().register(busListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This must come first, since it creates the search field and count view that the later
        // calls check for null.
        setupListView();
        updateListState(false);
        updateTotalSongsView();
    }
}
