/*
 * Shows a browsable list of music categories in a sticky-header list and swaps that same list over
 * to search results while the user types. Categories come from one server request and are rebuilt
 * into a new CategoryAdapter, while search text restarts a 600 ms countdown whose finish sends a
 * search request that fills a single SongListAdapter with the "1" results followed by the "2"
 * results. A row tap either opens a category or the playlists screen, expands a collapsed result
 * section, or builds a media list and starts playback or song creation. Views are bound in
 * onViewCreated, and onResume, onPageChangedEvent and setTopPadding all touch them, so they depend
 * on that order; event-bus subscribers only fire between onResume and onPause, and onStop cancels
 * any pending countdown or request.
 */
package com.brimevan.android.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.activities.BaseActivity;
import com.brimevan.android.activities.CategoryActivity;
import com.brimevan.android.activities.MyPlaylistsActivity;
import com.brimevan.android.activities.SongActivityExplore;
import com.brimevan.android.adapters.SongListAdapter;
import com.brimevan.android.events.IntPair;
import com.brimevan.android.events.LibraryTabChangedEvent;
import com.brimevan.android.events.TaggedValue;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.CircleTransform;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.network.CategoriesRequest;
import com.brimevan.android.network.SearchRequest;
import com.brimevan.android.dialogs.TipManager;
import com.brimevan.android.views.ClearableEditText;
import com.brimevan.android.views.RobotoTextView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExploreFragment extends LibraryFragment {
    private View rootView;
    private StickyListHeadersListView listView;
    private ClearableEditText searchEditText;
    private LinearLayout searchLayout;
    private ProgressBar progressBar;
    private View banner;
    private View noInternetView;
    private View tryAgainButton;
    private CategoryAdapter categoryAdapter;
    private SongListAdapter exploreAdapter;
    /**
     * Last text the watcher acted on; it lets case-only edits be ignored, and it decides in
     * onResume and onViewCreated which adapter the list should show.
     */
    private String searchQuery;
    /**
     * This flag and the next one record which result sections the user expanded, so onResume can
     * mark them expanded again; both are cleared whenever the query changes.
     */
    private boolean secondSectionRequested;
    private boolean firstSectionRequested;
    /**
     * Fragment arguments, or an empty bundle when none were given; row clicks write mode flags
     * into it and forward it as the reply bundle.
     */
    private Bundle arguments;
    /**
     * The search request in flight, or null when there is none; the response and error listeners
     * both set it back to null.
     */
    private SearchRequest searchRequest;
    /**
     * Rows shown per collapsed result section before the "view more" row; onViewCreated replaces
     * it with the "ex.search.max" preference, which also defaults to 5.
     */
    private int maxSearchResults = 5;
    private int topPadding = 0;
    /**
     * These three flags are overwritten in onCreate from the arguments, each defaulting to false
     * when its key is absent, so the initial values here do not survive onCreate.
     */
    private boolean showMyMusicTab = true;
    private boolean pickerMode = false;
    private boolean createFlow = false;
    /**
     * Pending debounce countdown, or null; only the most recent one is ever left running.
     */
    private CountDownTimer searchTimer = null;

    public static ExploreFragment newInstance() {
        return new ExploreFragment();
    }

    /**
     * Non-empty text switches the list to search results (only on the first character) and
     * restarts the countdown. Empty text returns to categories, clears results and cancels the
     * countdown and any request. Typing "abc" quickly cancels two countdowns, so only one search,
     * for "abc", fires 600 ms after the last key.
     */
    private void scheduleSearch(final CharSequence s) {
        if (s.length() > 0) {
            if (!scrolling) {
                scrolling = true;
                listView.setAdapter(exploreAdapter);
            }
            // Cancelling the earlier countdown is what turns each keystroke into a restart rather
            // than an extra search.
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            //Search after 600 ms of not typing.
            searchTimer = new CountDownTimer(600L, 50L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    progressBar.setVisibility(View.VISIBLE);
                    // The text is read when the countdown finishes rather than taken from s, so
                    // the query matches whatever the field holds at that moment.
                    String query = searchEditText.getText().toString();
                    search(query);
                }
            };
            searchTimer.start();
        } else {
            // Clearing the text also hides the no-results banner, which may still be showing from
            // the previous query.
            banner.setVisibility(View.GONE);
            if (scrolling) {
                scrolling = false;
                listView.setAdapter(categoryAdapter);
                exploreAdapter.clear();
                AnalyticsTracker.getInstance().trackScreen("Send - Explore - Search");
            }
            if (searchTimer != null) {
                searchTimer.cancel();
                searchTimer = null;
            }
            // Cancelling the request stops a late response from refilling the list after the user
            // has cleared the search; the spinner is hidden because no response will arrive to
            // hide it.
            if (searchRequest != null) {
                searchRequest.cancel();
                searchRequest = null;
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Any request already in flight is cancelled before the new one is built, so only the newest
     * query's response can reach the adapter. The request is added to the application-wide queue,
     * and its listeners run back on this fragment.
     */
    private void search(String query) {

        if (searchRequest != null) {
            searchRequest.cancel();
        }
        searchRequest = SearchRequest.createSearch(query, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                // Dropping the reference marks that no request is in flight, so later cancels in
                // scheduleSearch and onStop skip it.
                if (searchRequest != null) {
                    searchRequest = null;
                }

                try {
                    JSONArray albums = null;
                    JSONArray songs = null;
                    int albumsLength = 0;
                    int songsLength = 0;
                    // Old results are cleared before parsing, so a response that fails to parse
                    // leaves an empty list with the banner shown rather than stale rows.
                    exploreAdapter.clear();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (jsonObject != null) {
                        // Both arrays are merged into one list with the "1" items first, so they
                        // occupy indices 0 to albumsLength - 1 and the "2" items follow them.
                        if (jsonObject.has("1")) {
                            albums = jsonObject.getJSONArray("1");

                        }
                        if (jsonObject.has("2")) {
                            songs = jsonObject.getJSONArray("2");
                        }

                        if (albums != null || songs != null) {
                            ArrayList<SongListAdapter.ExploreItem> albumItems = new ArrayList<>();
                            if (albums != null && albums.length() > 0) {
                                albumsLength = albums.length();
                                SongListAdapter.ExploreItem songItem;

                                for (int i = 0; i < albumsLength; ++i) {
                                    songItem = new SongListAdapter.ExploreItem(albums.getJSONObject(i));
                                    albumItems.add(songItem);
                                }
                            }

                            if (songs != null && songs.length() > 0) {
                                songsLength = songs.length();
                                SongListAdapter.ExploreItem songItem;
                                for (int i = 0; i < songsLength; ++i) {
                                    songItem = new SongListAdapter.ExploreItem(songs.getJSONObject(i));
                                    albumItems.add(songItem);
                                }
                            }
                            // Present but empty arrays still produce the empty state. An array
                            // that is present and non-empty hides the banner left over from an
                            // earlier query.
                            if (albumsLength == 0 && songsLength == 0) {
                                showEmptyState();
                            } else if (banner != null) {
                                banner.setVisibility(View.GONE);
                            }
                            if (exploreAdapter != null) {
                                exploreAdapter.addAll(albumItems);
                                exploreAdapter.resetExpandedSections();
                                // The split index is set only when both sections have items,
                                // otherwise it is -1. Example: 7 "1" items and 4 "2" items give 7;
                                // 0 and 4 give -1. The click handler relies on this value to place
                                // the "view more" rows.
                                int start = (albums != null && albums.length() != 0 &&
                                        songs != null && songs.length() != 0) ?
                                        albumsLength :
                                        -1;
                                exploreAdapter.setViewMoreStart(start);
                            }

                        } else {
                            showEmptyState();
                        }
                    }

                } catch (Exception ex) {
                    showEmptyState();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network or server error the request reference is dropped and the no-results
                // banner is shown in place of results.
                searchRequest = null;
                showEmptyState();
            }
        });
        MMApplication.getRequestQueue().add(searchRequest);
    }

    /**
     * Both views are null-checked before use, which lets late request callbacks call this without
     * failing when a view is missing.
     */
    private void showEmptyState() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (banner != null) {
            banner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One row of the category list. The id "0" selects the playlists icon in getView, while the
     * isMyMusic flag decides which screen a click opens.
     */
    protected class CategoryItem {
        private String id, title, coverUrl;
        private boolean isMyMusic = false;

        private CategoryItem(String id, String title, String coverUrl) {
            this.id = id;
            this.title = title;
            this.coverUrl = coverUrl;

            // The literal string "null" counts as no cover, so getView shows the default image
            // instead of trying to load that text as a URL.
            if ("null".equals(coverUrl)) {
                this.coverUrl = null;
            }

        }

        public String getId() {
            return id;
        }

        public void setMyMusic(boolean myMusic) {
            isMyMusic = myMusic;
        }

        public String getTitle() {
            return title;
        }

        public String getCoverUrl() {
            return coverUrl;
        }

        public boolean isMyMusicTab() {
            return isMyMusic;
        }
    }

    /**
     * Every row reports header id 1 and an empty header view, so the sticky list treats all
     * categories as one section with no visible header.
     */
    protected class CategoryAdapter extends ArrayAdapter<CategoryItem> implements StickyListHeadersAdapter {

        Context context;
        LayoutInflater inflater;

        public CategoryAdapter(Context context,
                               int resource,
                               List<CategoryItem> objects) {
            super(context, resource, objects);
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            return new View(getActivity());
        }

        @Override
        public long getHeaderId(int i) {
            return 1;
        }

        /**
         * Uses the view-holder pattern, inflating a row only when no recycled view is given and
         * caching the title view in the row's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_category, parent, false);
                holder = new ViewHolder();
                holder.titleView = (RobotoTextView) convertView.findViewById(R.id.tv_primary);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CategoryItem item = getItem(position);
            if (holder.titleView != null && item != null && item.getTitle() != null) {
                holder.titleView.setText(item.getTitle());
            }

            // The image is chosen in this order: a null item gets the playlist default, id "0"
            // gets the playlists icon, a missing cover gets the profile default, and anything else
            // loads the cover URL with the profile default on error. Every case is resized to the
            // same dimension and cropped to a circle.
            if (item == null) {
                Picasso.with(context).
                        load(R.drawable.default_playlist)
                        .resizeDimen(R.dimen.artists_item_image_size, R.dimen.artists_item_image_size)
                        .transform(new CircleTransform())
                        .into((ImageView) convertView.findViewById(R.id.iv_cover));
            } else if (item.getId() != null && item.getId().equals("0")) {
                Picasso.with(context).
                        load(R.drawable.my_playlists)
                        .resizeDimen(R.dimen.artists_item_image_size, R.dimen.artists_item_image_size)
                        .transform(new CircleTransform())
                        .into((ImageView) convertView.findViewById(R.id.iv_cover));
            } else if (item.getCoverUrl() == null) {
                Picasso.with(context).
                        load(R.drawable.profile_default)
                        .resizeDimen(R.dimen.artists_item_image_size, R.dimen.artists_item_image_size)
                        .transform(new CircleTransform())
                        .into((ImageView) convertView.findViewById(R.id.iv_cover));
            } else {
                Picasso.with(context).
                        load(item.getCoverUrl())
                        .resizeDimen(R.dimen.artists_item_image_size, R.dimen.artists_item_image_size)
                        .error(R.drawable.profile_default)
                        .transform(new CircleTransform())
                        .into((ImageView) convertView.findViewById(R.id.iv_cover));
            }
            return convertView;
        }

        public class ViewHolder {
            RobotoTextView titleView;
        }
    }

    /**
     * On success the no-internet view is hidden and a new category list is built: the optional
     * playlists row first, then the "1" entries, then the "2" entries, which replaces the adapter
     * shown by the list. On failure the handler chooses which dialog to show from the current
     * connectivity.
     */
    private void loadCategories() {
        MMApplication.getRequestQueue().add(CategoriesRequest.forCategories(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                noInternetView.setVisibility(View.GONE);
                try {
                    if (jsonObject != null) {
                        // getJSONObject and getJSONArray throw when a key is missing, so a
                        // response without either section ends in the catch below and leaves the
                        // current adapter unchanged.
                        JSONArray artists =
                                jsonObject.getJSONObject("1").getJSONArray("songs");
                        JSONArray dj =
                                jsonObject.getJSONObject("2").getJSONArray("songs");
                        ArrayList<CategoryItem> categories = new ArrayList<>();
                        if (showMyMusicTab) {
                            // getActivity can be null once the fragment is detached; the resulting
                            // exception is caught here, and the playlists row is skipped while the
                            // rest still loads.
                            try {
                                CategoryItem item = new CategoryItem("0",
                                        getActivity().getString(R.string.picker_my_music_tab),
                                        null);
                                item.setMyMusic(true);
                                categories.add(item);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (artists != null) {
                            int a, l;
                            for (a = 0, l = artists.length(); a < l; ++a) {
                                JSONObject artist = artists.getJSONObject(a);
                                if (artist != null) {
                                    categories.add(new CategoryItem(artist.getString("id"), artist.getString("title"), artist.getString("cover")));
                                }
                            }
                        }
                        if (dj != null) {
                            int a, l;
                            for (a = 0, l = dj.length(); a < l; ++a) {
                                JSONObject dj1 = dj.getJSONObject(a);

                                if (dj1 != null) {
                                    categories.add(new CategoryItem(dj1.getString("id"), dj1.getString("title"), dj1.getString("cover")));
                                }
                            }
                        }
                        // The adapter is only replaced when there is at least one row and the
                        // fragment is still attached to an activity.
                        if (categories != null && categories.size() > 0) {
                            if (getActivity() != null) {
                                categoryAdapter = new CategoryAdapter(getActivity(), 0, categories);
                                if (listView != null) {
                                    listView.setAdapter(categoryAdapter);
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Log.e("E-Frag", "exception: ", ex);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // With no active connected network the no-internet view is shown along with a
                // dialog. With a network the general error dialog is shown. Without a
                // ConnectivityManager, host.reset() runs before the general error dialog.
                TipManager.getInstance().clear();
                ConnectivityManager cm = (ConnectivityManager) MMApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo network = cm.getActiveNetworkInfo();
                    // Returning while detached avoids building a dialog with no activity to host
                    // it.
                    if (getActivity() == null) {
                        return;
                    }
                    if (!(network != null && network.isConnected())) {
                        noInternetView.setVisibility(View.VISIBLE);
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setTitle(R.string.no_internet_dialog_title)
                                .setMessage(R.string.no_internet_dialog_body)
                                .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setMessage(R.string.join_general_error_dialog_body)
                                .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } else {
                    if (host != null) {
                        host.reset();
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setMessage(R.string.join_general_error_dialog_body)
                            .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        }));
    }

    /**
     * Adds the padding to the current value immediately and needs noInternetView bound first.
     * Repeated calls add up: 40 then 40 gives 80 on screen, though onResume later resets it to the
     * stored 40.
     */
    public void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
        noInternetView.setPadding(0, noInternetView.getPaddingTop() + topPadding, 0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty bundle fallback lets the click handler write into arguments without a null
        // check.
        arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
        }

        showMyMusicTab = arguments.getBoolean(IntentConstants.extraShowPlaylists, false);
        pickerMode = arguments.getBoolean(IntentConstants.extraFromPicker, false);
        // This flag is passed on unchanged to both MyPlaylistsActivity and CategoryActivity.
        createFlow = arguments.getBoolean(".CREATE_FLOW", false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_explore, container, false);
        return rootView;
    }


    /**
     * Clearing the text runs the watcher, which calls scheduleSearch with empty text and brings
     * back the category list. The keyboard is hidden after 100 ms, and only when the input method
     * is accepting text.
     */
    @Subscribe
    public void onLibraryTabChanged(LibraryTabChangedEvent event) {
        if (searchEditText != null && StringUtils.isNotBlank(searchEditText.getText())) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiUtils.hideKeyboard(getActivity(), searchEditText);
                }
            }, 100);
        }
    }

    @Subscribe
    public void onPageChangedEvent(IntPair event) {
        // Categories are reloaded only when the no-internet view is showing and the event's height
        // is not the SKIP_RELOAD value.
        if (event.height != MessageConstants.ActivityTab.SKIP_RELOAD.intValue() && noInternetView.getVisibility() == View.VISIBLE) {
            loadCategories();
        }
        if (searchEditText != null) {
            searchEditText.clearFocus();
            hideKeyboardDelayed(100, searchEditText);
        }
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the register call in onResume, so bus events are never
        // delivered while the fragment is paused.
        BusHolder.getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        BusHolder.getBus().register(this);
        // The try-again button always retries the category load, whatever the previous failure
        // was.
        tryAgainButton.setVisibility(View.VISIBLE);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCategories();
            }
        });
        // Padding is reset to the stored top padding, which discards amounts added by
        // setTopPadding calls or by an earlier picker-mode layout pass.
        noInternetView.setPadding(0, topPadding, 0, 0);
        if (pickerMode) {
            // In picker mode a one-shot layout listener removes itself on the first pass, then
            // pads the no-internet view so it starts at 0.45 of the full screen height. Example:
            // 1920 + 72 + 144 = 2136 times 0.45 is 961.2, and with the root at y 300 the offset
            // becomes 661. A root lower than that point gives a negative offset.
            LayoutUtils.addOnGlobalLayoutListener(rootView,
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            LayoutUtils.removeOnGlobalLayoutListener(rootView, this);
                            float screenSeventyFive =
                                    (LayoutUtils.getDisplayMetrics(getActivity()).heightPixels +
                                            LayoutUtils.getStatusBarHeight(getActivity()) +
                                            LayoutUtils.getNavigationBarHeight(getActivity())) * 0.45f;
                            int[] location = new int[2];
                            rootView.getLocationOnScreen(location);
                            int offset = (int) (screenSeventyFive - location[1]);
                            noInternetView.setPadding(0, noInternetView.getPaddingTop() + offset, 0, 0);
                        }
                    });
        }

        // Returning with results and a non-empty query restores search mode, expands the sections
        // the user had opened and puts the result adapter back on the list.
        if (exploreAdapter != null && exploreAdapter.getCount() > 0 && !TextUtils.isEmpty(searchQuery)) {
            scrolling = true;
            if (secondSectionRequested) {
                exploreAdapter.markSectionExpanded("2");
            }
            if (firstSectionRequested) {
                exploreAdapter.markSectionExpanded("1");
            }
            if (listView != null && listView.getAdapter() != exploreAdapter) {
                listView.setAdapter(exploreAdapter);
            }
        }

        if (searchEditText != null) {
            searchEditText.clearFocus();
            // The keyboard is hidden after a 300 ms delay, once the resumed window has had time to
            // settle.
            hideKeyboardDelayed(300, searchEditText);
        }

    }

    @Override
    public void onStop() {
        // The countdown and request are cancelled so nothing fires against stopped views; the
        // query and loaded results stay in their fields for onResume.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        if (searchRequest != null) {
            searchRequest.cancel();
            searchRequest = null;
        }
        super.onStop();
    }

    @Subscribe
    public void onTabReclicked(TaggedValue event) {
        // A repeated tap on the selected tab scrolls the list back to its first row.
        if (event.selected) {
            if (listView != null) {
                listView.setSelection(0);
            }
        }
    }

    /**
     * Binds the views, installs the search watcher, creates the result adapter once, sets up row
     * clicks and then decides which adapter to show or whether to load categories.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        listView = (StickyListHeadersListView) view.findViewById(R.id.list_view);
        banner = view.findViewById(R.id.banner);
        noInternetView = view.findViewById(R.id.no_internet);

        tryAgainButton = noInternetView.findViewById(R.id.btn_try_again);
        searchLayout = (LinearLayout) view.findViewById(R.id.searchLayout);

        searchEditText = (ClearableEditText) searchLayout.findViewById(R.id.et_search);
        setupEditorActions(searchEditText);
        searchEditText.clearFocus();
        maxSearchResults = Prefs.getIntegerPref("ex.search.max", 5);
        searchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The comparison ignores case, so changing "Beat" to "beat" starts no new search.
                // Any real change collapses the expanded sections and restarts the countdown.
                if (searchQuery == null || !searchQuery.equalsIgnoreCase(s.toString())) {
                    searchQuery = s.toString();
                    if (exploreAdapter != null) {
                        exploreAdapter.resetExpandedSections();
                        secondSectionRequested = false;
                        firstSectionRequested = false;
                    }
                    scheduleSearch(s);
                }
            }
        });
        // The result adapter is kept in a field and only built once, so results survive the view
        // being destroyed and recreated.
        if (exploreAdapter == null) {
            exploreAdapter = new SongListAdapter(getActivity(), new ArrayList<SongListAdapter.ExploreItem>(0), 0);
            exploreAdapter.setAddButtonEnabled(true);
            exploreAdapter.setMediaClickListener(new SongListAdapter.OnMediaClickListener() {
                @Override
                public void onMediaClick(Media media) {
                    ((BaseActivity) getActivity()).createPlaylistDialog();
                    MessengerUtils.showPlaylistPicker(getActivity(), media, ((BaseActivity) getActivity()).playlistDialog);
                    searchEditText.clearFocus();
                    UiUtils.hideKeyboard(getActivity(), searchEditText);
                }
            });
        }

        searchEditText.setHint(R.string.picker_explore_search_android_bar);
        searchEditText.setTag("TAG_SEARCH");
        searchEditText.setVisibility(View.VISIBLE);
        attachScrollListener(listView, searchLayout, searchEditText);
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The mode flags are written into arguments before any branch runs, so
                        // both the result and category screens receive them.
                        arguments.putBoolean(IntentConstants.extraFromPicker, pickerMode);
                        arguments.putBoolean(IntentConstants.extraFromExplore, !pickerMode);

                        if (scrolling) {
                            // The split index from the last search is -1 when only one section had
                            // items.
                            int viewMoreIndex = exploreAdapter.getViewMoreStart();
                            if (exploreAdapter.hasViewMore()) {
                                // The "view more" row sits at maxSearchResults within a
                                // collapsed section. Example: max 5 and split 7: position 5
                                // expands section "1", and position 12 (12 - 7 = 5) expands
                                // section "2".
                                if (position < viewMoreIndex) {
                                    if (position == maxSearchResults &&
                                            !exploreAdapter.isSectionExpanded("1")) {
                                        firstSectionRequested = true;
                                        exploreAdapter.markSectionExpanded("1");
                                        exploreAdapter.notifyDataSetChanged();
                                        return;
                                    }
                                } else {
                                    if ((position - viewMoreIndex) == maxSearchResults &&
                                            !exploreAdapter.isSectionExpanded("2")) {
                                        secondSectionRequested = true;
                                        exploreAdapter.markSectionExpanded("2");
                                        exploreAdapter.notifyDataSetChanged();
                                        return;
                                    }
                                }
                            }

                            // Builds the list the player receives so it mirrors the visible rows:
                            // a collapsed section adds at most maxSearchResults items, and items
                            // without media are skipped. Example: split 7, max 5, 4 "2" items,
                            // both collapsed: indices 0 to 4 and 7 to 10 give 9 entries. With a
                            // split of -1 every item with media is added.
                            SongListAdapter.ExploreItem item;
                            ArrayList<Media> mediaArrayList = new ArrayList<>();
                            int count = exploreAdapter.getCount();
                            for (int i = 0; i < count; ++i) {
                                item = (SongListAdapter.ExploreItem) exploreAdapter.getItem(i);
                                if (item != null) {
                                    if (item.getMedia() != null) {
                                        if (!exploreAdapter.isSectionExpanded("1") &&
                                                i < viewMoreIndex) {
                                            if (i < maxSearchResults) {
                                                mediaArrayList.add(item.getMedia());
                                            }
                                        } else {
                                            if (!exploreAdapter.isSectionExpanded("2") &&
                                                    i >= viewMoreIndex) {
                                                if (((i - viewMoreIndex) >= maxSearchResults) && viewMoreIndex != -1) {
                                                    continue;
                                                }
                                                mediaArrayList.add(item.getMedia());
                                            } else {
                                                if (exploreAdapter.isSectionExpanded("1") &&
                                                        i < viewMoreIndex) {
                                                    mediaArrayList.add(item.getMedia());
                                                } else if (exploreAdapter.isSectionExpanded("2") &&
                                                        i >= viewMoreIndex) {
                                                    mediaArrayList.add(item.getMedia());
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                            // Maps a tapped row in the second section onto mediaArrayList as
                            // position - split + min(split, max) while section "1" is collapsed.
                            // Example: split 7, max 5, position 9 becomes 7.
                            if (viewMoreIndex != -1) {
                                if (position >= viewMoreIndex && !exploreAdapter.isSectionExpanded("1")) {
                                    position = position - viewMoreIndex + Math.min(viewMoreIndex, maxSearchResults);
                                }
                            }
                            if (mediaArrayList.size() > 0) {
                                AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "Explore", "Search");

                                if (pickerMode) {
                                    ArrayList<Media> oneSong = new ArrayList<Media>();
                                    // The bounds check keeps a mapped position past the end of the
                                    // list from opening anything.
                                    if (position < mediaArrayList.size()) {
                                        oneSong.add(mediaArrayList.get(position));
                                        // Picker mode hands over only the tapped song, with index
                                        // -1, and then opens song creation for it.
                                        app.setMediaList(oneSong, -1);

                                        MessengerUtils.openSongCreate(getActivity(), mediaArrayList.get(position), arguments);
                                    }

                                } else {
                                    // Browse mode hands the whole visible list over to the
                                    // application and passes the tapped position as the start
                                    // index.
                                    Intent intent = new Intent(getActivity(), SongActivityExplore.class)
                                            .putExtra(IntentConstants.extraIndex, position)
                                            .putExtra(IntentConstants.extraReplyBundle, arguments.getBundle(IntentConstants.extraReplyBundle))
                                            .putExtra(IntentConstants.extraSongContext, "Explore");
                                    app.setMediaList(mediaArrayList, -1);
                                    getActivity().startActivity(intent);
                                }
                            }
                        } else {
                            // In category mode the position maps straight to the adapter, so the
                            // first row is the playlists entry whenever showMyMusicTab was set.
                            if (categoryAdapter != null && categoryAdapter.getCount() != 0) {
                                CategoryItem item = categoryAdapter.getItem(position);

                                if (item != null) {
                                    // The playlists row opens MyPlaylistsActivity; every other row
                                    // opens CategoryActivity with its title and id.
                                    if (item.isMyMusicTab()) {
                                        startActivity(new Intent(getActivity(), MyPlaylistsActivity.class)
                                                .putExtra(IntentConstants.extraReplyBundle, arguments)
                                                .putExtra(".CREATE_FLOW", createFlow));
                                    } else {
                                        startActivity(
                                                new Intent(getActivity(), CategoryActivity.class)
                                                        .putExtra(IntentConstants.extraReplyBundle, arguments)
                                                        .putExtra(".CREATE_FLOW", createFlow)
                                                        .putExtra(IntentConstants.extraTitle, item.getTitle())
                                                        .putExtra(IntentConstants.extraCategoryId, item.getId()));

                                    }
                                }
                            }
                        }
                    }
                }
        );

        // Loaded categories are reused only when there is no query. With no categories a load
        // starts. With a query and categories, neither happens here, and onResume switches the
        // list to the result adapter.
        if (categoryAdapter != null && categoryAdapter.getCount() > 0 && TextUtils.isEmpty(searchQuery)) {
            listView.setAdapter(categoryAdapter);
        } else {
            if (categoryAdapter == null || categoryAdapter.getCount() == 0) {
                loadCategories();
            }
        }
        AnalyticsTracker.getInstance().trackScreen("Explore");
    }
}
