/*
 * Base for library list screens. On attach it casts the host activity to LibraryHost, and on
 * create it fetches the application object as MMApplication, so both fields are ready for
 * subclasses once onCreate has run. It also gives subclasses helpers to wire to their own views: a
 * delayed keyboard hide, a Done-key handler that hides the keyboard and drops focus, and scroll
 * listeners for a plain ListView or a StickyListHeadersListView. Each scroll listener hides the
 * keyboard and the search cursor when the user starts dragging, and sets the shared hasScrolled
 * flag on the first scroll-state change.
 */
package com.brimevan.android.messages;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimevan.android.MMApplication;
import com.brimevan.android.interfaces.LibraryHost;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.views.ClearableEditText;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public abstract class LibraryFragment extends Fragment {
    /**
     * Set in onAttach; the cast throws ClassCastException if the activity does not implement
     * LibraryHost.
     */
    protected LibraryHost host;
    protected MMApplication app;
    protected int listPosition;
    protected int scrollDepth = 0;
    protected boolean scrolling = false;
    /**
     * Starts at 0 and becomes 1 at the first scroll-state change of any list passed to
     * attachScrollListener; being private, it is never reset here.
     */
    private int hasScrolled = 0;

    /**
     * The Handler binds to the calling thread's Looper, so call this from a thread that has one,
     * normally the main thread; delay is in milliseconds, and getActivity() is read when the
     * runnable fires, not when it is posted.
     */
    protected void hideKeyboardDelayed(int delay, final ClearableEditText searchField) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                UiUtils.hideKeyboard(LibraryFragment.this.getActivity(), searchField);
            }
        }, delay);
    }

    /**
     * A null field is ignored. Returning false leaves the action unconsumed, so the editor's own
     * Done handling still runs after the keyboard is hidden and focus is cleared.
     */
    protected void setupEditorActions(final EditText editText) {
        if (editText != null) {
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        UiUtils.hideKeyboard(LibraryFragment.this.getActivity(), editText);
                        UiUtils.clearViewFocus(editText);
                    }
                    return false;
                }
            });
        }
    }
    /**
     * Replaces any scroll listener already set on listView, since setOnScrollListener holds only
     * one.
     */
    protected void attachScrollListener(ListView listView, final View headerView, final ClearableEditText searchField) {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!scrolling) {
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // SCROLL_STATE_TOUCH_SCROLL means a finger is dragging the list, so flings and the
                // idle state leave the keyboard alone. Hiding the cursor makes the field look
                // unfocused without clearing its focus.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && searchField != null) {
                    UiUtils.hideKeyboard(getActivity(), searchField);
                    searchField.setCursorVisible(false);
                }

                if (hasScrolled == 0) {
                    hasScrolled = 1;
                }
            }
        });
    }

    /**
     * Behaves like the ListView overload but for the sticky-header list; both overloads share
     * hasScrolled.
     */
    protected void attachScrollListener(StickyListHeadersListView view, final View headerView, final ClearableEditText searchField) {
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!scrolling) {
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && searchField != null) {
                    UiUtils.hideKeyboard(getActivity(), searchField);
                    searchField.setCursorVisible(false);
                }

                if (hasScrolled == 0) {
                    hasScrolled = 1;
                }
            }

        });
    }


    @Override
    public void onAttach(Activity activity) {
        // The cast runs before super.onAttach, so a host that is not a LibraryHost fails at attach
        // time.
        host = (LibraryHost) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() is non-null here because onCreate follows onAttach.
        app = (MMApplication) getActivity().getApplicationContext();
    }
}
