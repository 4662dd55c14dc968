/*
 * Shows the user's playlists as a searchable list and lets them open, create, rename, delete and
 * reorder them. A PlaylistLoader registered with the activity's LoaderManager under LOADER_ID
 * delivers a cursor to onLoadData, which copies each row into PlaylistAdapter and sets the banner,
 * divider, empty view and search bar visibility. Search text restarts that loader with the trimmed
 * query, which is stored as the loader's tag and read back by getSearchText. Bus events force
 * reloads with the current query. A modal multi-choice action mode keeps at most one row checked
 * and sends rename, delete and drag-reorder requests to DBIntentService. Bus registration in
 * onCreate is paired with unregistration in onDestroy.
 */
package com.brimevan.android.messages;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.activities.AllMusicActivity;
import com.brimevan.android.activities.BaseActivity;
import com.brimevan.android.activities.DraggablePlaylistActivity;
import com.brimevan.android.adapters.ArrayListAdapter;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.LibraryTabChangedEvent;
import com.brimevan.android.events.MediaDeletedEvent;
import com.brimevan.android.events.NameOnly;
import com.brimevan.android.libraries.ActivityIds;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.CircleTransform;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.ItemLongClickListener;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.PlaylistLoader;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.RowViewHolder;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Playlist;
import com.brimevan.android.models.RankedItem;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ClearableEditText;
import com.brimevan.android.views.MMEditText;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The loader callbacks are used as a raw type, so onLoadFinished receives a plain Object and casts
 * it to Cursor before handing it to onLoadData.
 */
public class PlaylistsFragment extends SearchableLibraryFragment<ArrayListAdapter> implements
        LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * The same id is passed to initLoader and restartLoader, so each search restart replaces the
     * one playlist loader rather than adding another.
     */
    protected final static int LOADER_ID =
            ActivityIds.getActivityId(PlaylistsFragment.class);
    protected View rootView;
    protected View bannerView;
    protected View headerDividerView;
    protected View emptyView;
    protected DynamicListView listView;
    protected Bundle arguments;
    /**
     * Holds the most recently created or delivered PlaylistLoader; its tag is the query it was
     * built with, which drives getSearchText and lets loadPlaylists skip reloads for an unchanged
     * query.
     */
    private PlaylistLoader loader;
    /**
     * Set by onItemLongClick just before the context menu opens and read and cleared by
     * onContextItemSelected; deletePlaylists also uses it briefly for each playlist it deletes.
     */
    private Integer pendingDeleteId;
    private View addPlaylistHeader;
    /**
     * Read by PlaylistAdapter.getView to choose between the drag-handle layout and the normal row;
     * each change in the action-mode callbacks is followed by notifyDataSetChanged so the visible
     * rows redraw.
     */
    private boolean inMultiSelect = false;
    /**
     * False until the first cursor arrives, so only the first onLoadData call passes true to
     * updateListState.
     */
    private boolean initialLoadDone = false;
    private View paddingView;
    private ActionMode actionMode;
    /**
     * Counter that getView raises while it is below the list's last visible position and resets to
     * zero in multi-select.
     */
    private int lastVisibleRow = 0;
    /**
     * Top padding for the empty view; setHeaderPadding adds it to the current padding, while
     * onResume sets the top padding to exactly this value.
     */
    private int headerPadding = 0;

    public static PlaylistsFragment newInstance() {
        return new PlaylistsFragment();
    }

    /**
     * Checked positions are list positions, header rows included, and the array can keep entries
     * whose value is false, so only true entries are kept. Example: entries {3: true, 5: false}
     * give [3]. deletePlaylists resolves them through getItemAtPosition, which accounts for the
     * headers.
     */
    private void deleteCheckedPlaylists() {
        final SparseBooleanArray positions = listView.getCheckedItemPositions();
        ArrayList<Integer> deletePositions = new ArrayList<Integer>();
        for (int i = 0; i < positions.size(); i++) {
            if (positions.valueAt(i)) {
                deletePositions.add(positions.keyAt(i));
            }
        }
        deletePlaylists(deletePositions);
    }

    /**
     * When shown, the padding view turns INVISIBLE rather than VISIBLE, so it keeps its space
     * without drawing; when hidden, both views are GONE and take no space.
     */
    private void setSearchVisible(boolean keepVisible) {
        if (searchField != null) {
            searchField.setVisibility(keepVisible ? View.VISIBLE : View.GONE);
        }
        if (paddingView != null) {
            paddingView.setVisibility(keepVisible ? View.INVISIBLE : View.GONE);
        }
    }

    /**
     * List positions count header rows, so the header count is subtracted to reach the adapter
     * index. With only the two headers from addHeaderViews, position 2 maps to index 0. A
     * lightweight Playlist is rebuilt from the row's id and title to pass to the next screen.
     */
    private void openPlaylist(AdapterView<?> adapterView, View view, int i, long l) {
        // The search layout is tagged "TAG_SEARCH" in setupListView; clicks on it are ignored
        // here.
        if (!"TAG_SEARCH".equals(view.getTag())) {
            final int index = i - listView.getHeaderViewsCount();
            if (index < adapter.getCount() && adapter != null && adapter.getItemAt(index) != null &&
                    adapter.getCount() != 0) {
                final RankedItem item = (RankedItem) adapter.getItemAt(index);
                if (item != null) {
                    final Playlist playlist = new Playlist();
                    playlist.setId(item.getId());
                    playlist.setName(item.getTitle());
                    final Intent intent;
                    // The all-music entry opens AllMusicActivity with the Playlist as an extra;
                    // any other playlist is set as the app's current playlist and opens
                    // DraggablePlaylistActivity. Both intents then get the same context, id and
                    // title extras.
                    if (PlaylistLoader.ALL_MUSIC_ID.equals(playlist.getId())) {
                        intent = new Intent(getActivity(), AllMusicActivity.class);
                        intent.putExtra(IntentConstants.extraPlaylist, playlist);
                    } else {
                        app.setCurrentPlaylist(playlist);
                        intent = new Intent(getActivity(), DraggablePlaylistActivity.class);
                    }
                    startActivity(intent.putExtra(IntentConstants.extraSongContext, "Playlist")
                            .putExtra(IntentConstants.extraPlaylistId, playlist.getId())
                            .putExtra(IntentConstants.extraTitle, playlist.getName()));
                }
            }
        }
    }

    /**
     * Padding is added on top of whatever top padding the empty view already has, so two calls
     * with 10 raise it by 20 in total; onResume later resets it to exactly headerPadding.
     */
    public void setHeaderPadding(int headerPadding) {
        this.headerPadding = headerPadding;
        if (emptyView != null) {
            emptyView.setPadding(0, emptyView.getPaddingTop() + headerPadding, 0, 0);
        }
    }

    @Override
    protected void setupListView() {
        final ListView lv = getListView();
        LinearLayout searchView = (LinearLayout) rootView.findViewById(R.id.searchLayout);
        searchField = (ClearableEditText) searchView.findViewById(R.id.et_search);
        setupEditorActions(searchField);
        searchField.clearFocus();
        paddingView = searchView.findViewById(R.id.padding_btn);
        SimpleTextWatcher watcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchTextChanged(s);
            }
        };
        searchField.addTextChangedListener(watcher);
        attachScrollListener(lv, searchView, searchField);
        searchField.setHint(getSearchHintResId());
        // The watcher is already attached, so this setText runs through onSearchTextChanged;
        // loadPlaylists restarts the loader only when the trimmed text differs from the loader's
        // tag.
        searchField.setText(getSearchText());

        searchView.setTag("TAG_SEARCH");
        lv.setFastScrollEnabled(false);
        lv.setFastScrollAlwaysVisible(false);
        lv.setPadding(lv.getPaddingLeft(), lv.getPaddingTop(), 0, lv.getPaddingBottom());
    }

    /**
     * Rebuilds the adapter's rows from scratch for every delivered cursor. Column indexes are
     * looked up by name once, before the loop. The all-music row's songs_count value is stored
     * through Prefs.setMediaCount; with no adapter, zero is stored instead.
     */
    public void onLoadData(Loader<Cursor> loader, Cursor cursor) {
        this.loader = (PlaylistLoader) loader;
        if (adapter != null) {
            adapter.clearItems();
            // moveToFirst together with the count check guarantees the do-while loop starts on a
            // real row, so an empty cursor adds nothing and the adapter stays cleared.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndex("_id");
                final int index2 = cursor.getColumnIndex("title");
                final int index3 = cursor.getColumnIndex("image_path");
                final int index4 = cursor.getColumnIndex("songs_count");
                final int index5 = cursor.getColumnIndex("p_order");

                do {
                    adapter.addItem(new RankedItem(cursor.getInt(index),
                            cursor.getString(index2),
                            cursor.getString(index3),
                            cursor.getInt(index4),
                            cursor.getInt(index5)));
                    if (cursor.getInt(index) == PlaylistLoader.ALL_MUSIC_ID) {
                        Prefs.setMediaCount(cursor.getInt(index4));
                    }
                } while (cursor.moveToNext());
            }
        } else {
            Prefs.setMediaCount(0);
        }

        // Search stays visible whenever there are rows or a query is active, so the user can still
        // edit a query that matched nothing. Example: query "xyz" makes the adapter active, the
        // count is 0, and setSearchVisible(true) runs. With no rows and no query the bar is
        // hidden.
        if (adapter == null || (adapter.getCount() < 1 && !adapter.isActive())) {
            setSearchVisible(adapter == null ? false : adapter.isActive());
        } else {
            setSearchVisible(true);
        }

        // The banner depends on the loader's tag. With a tag, playlistsExist is false only when
        // the adapter has no rows and is active. Example: a query with zero results shows the
        // banner and hides the divider. With no tag, the banner is hidden and the divider shown.
        if (bannerView != null) {
            final Object tag = ((PlaylistLoader) loader).getTag();
            final boolean playlistsExist;
            if (tag != null) {
                playlistsExist = adapter == null ? false : adapter.getCount() > 0 || !adapter.isActive();
                bannerView.setVisibility(playlistsExist ? View.GONE : View.VISIBLE);
                if (headerDividerView != null) {
                    headerDividerView.setVisibility(playlistsExist ? View.VISIBLE : View.GONE);
                }
            } else {
                bannerView.setVisibility(View.GONE);
                if (headerDividerView != null) {
                    headerDividerView.setVisibility(View.VISIBLE);
                }
            }
        }
        if (emptyView != null) {
            // The empty view appears only when an adapter exists, has zero rows and no query is
            // active, that is, the library truly has no playlists rather than a search with no
            // matches.
            emptyView.setVisibility(adapter == null ? View.GONE : (adapter.getCount() != 0 ? View.GONE : adapter.isActive() ? View.GONE : View.VISIBLE));
        }
        updateListState(!initialLoadDone);
        initialLoadDone = true;
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSearchTextChanged(CharSequence newText) {
        // The raw text is passed on; loadPlaylists trims it before comparing it with the loader's
        // tag.
        loadPlaylists(newText.toString(), false);
    }

    /**
     * Restarts the loader when there is no loader yet, the query is null, force is set, or the
     * trimmed query differs from the loader's tag. Example: with tag "rock", typing "rock " trims
     * to "rock" and nothing happens, while "rocks" restarts. Bus events pass force to reload even
     * when the query is unchanged. restartLoader leads to onCreateLoader with these args.
     */
    protected void loadPlaylists(String query, boolean force) {
        if (query != null) {
            query = query.trim();
        }

        if (loader == null || query == null || force || !query.equals(loader.getTag())) {
            final Bundle args = new Bundle();
            args.putString(IntentConstants.extraQuery, query);
            getActivity().getLoaderManager().restartLoader(LOADER_ID, args, this);
        }
    }

    @Override
    protected void updateListState(boolean forceScrollToTop) {
        updateTotalSongsView();
    }

    @Override
    protected int getTotalSongsFormatId() {
        return R.string.playlists_total_playlists_cell;
    }

    @Override
    protected ListView getListView() {
        return listView;
    }

    @Override
    protected String getSearchText() {
        // The tag is whatever onCreateLoader stored: the trimmed query from loadPlaylists, or null
        // when initLoader ran without args.
        return loader == null ? null : (String) loader.getTag();
    }

    @Override
    protected int getSearchHintResId() {
        return R.string.playlists_search_bar;
    }

    protected boolean shouldShowSearch() {
        return true;
    }


    /**
     * Adds two header rows, the add-playlist row first and then the divider, which is why the
     * header count usually matters in openPlaylist. The long-click listener returns true so a long
     * press on the add row is consumed. onViewCreated calls this before listView.setAdapter, which
     * older platform versions require for header views.
     */
    protected void addHeaderViews() {
        addPlaylistHeader = View.inflate(getActivity(), R.layout.header_add_playlist, null);
        addPlaylistHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPlaylist();
            }
        });

        addPlaylistHeader.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        headerDividerView = View.inflate(getActivity(), R.layout.header_divider, null);
        addPlaylistHeader.setTag("TAG_ADD_PLAYLIST");
        listView.addHeaderView(addPlaylistHeader);
        listView.addHeaderView(headerDividerView);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }
        if (item.getTitle().equals(getString(R.string.button_delete_button)) && pendingDeleteId != null) {
            AnalyticsTracker.getInstance().trackEvent("Playlist", "Delete");
            AnalyticsTracker.getInstance().trackMessage("DeletePlaylist");
            getActivity().startService(new Intent(getActivity(), DBIntentService.class)
                    .setAction(IntentConstants.actionDeletePlaylist)
                    .putExtra(IntentConstants.extraPlaylistId, pendingDeleteId));
            pendingDeleteId = null;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
        BusHolder.getBus().register(this);
        AnalyticsTracker.getInstance().trackScreen("Playlist - Main");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(R.string.button_delete_button);
        menu.add(R.string.button_cancel_button);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String query = args == null ? null : args.getString(IntentConstants.extraQuery);

        final boolean hasQuery = StringUtils.isNotBlank(query);
        loader = new PlaylistLoader(getActivity(), DatabaseHelper.getInstance(), query);

        if (adapter != null) {
            adapter.check(hasQuery);
            adapter.clearItems();
        }

        loader.setTag(query);
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_playlists, container, false);
        listView = (DynamicListView) (rootView.findViewById(R.id.list));
        return rootView;
    }

    @Override
    public void onDestroy() {
        BusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        openPlaylist(adapterView, view, i, l);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        final RankedItem item = (RankedItem) adapter.getItemAt(i);
        if (item == null) {
            return false;
        }
        final int playlistId = item.getId();

        if (playlistId == -1 || PlaylistLoader.RECENT_ID.equals(playlistId)) {
            return false;
        }
        pendingDeleteId = playlistId;
        registerForContextMenu(rootView);
        rootView.showContextMenu();
        unregisterForContextMenu(rootView);
        return true;
    }

    @Subscribe
    public void onLibraryDataInvalidated(
            LibraryDataInvalidatedEvent libraryDataInvalidated) {
        loadPlaylists(getSearchText(), true);
    }

    @Subscribe
    public void onLibraryTabChanged(LibraryTabChangedEvent libraryTabChanged) {
        if (searchField != null &&
                StringUtils.isNotBlank(searchField.getText())) {
            searchField.setText("");
        }

        InputMethodManager imem = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imem.isAcceptingText()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiUtils.hideKeyboard(getActivity(), searchField);
                }
            }, 100);
        }
    }

    @Override
    public void onLoadFinished(Loader objectLoader, Object o) {
        onLoadData(objectLoader, (Cursor) o);
    }

    @Override
    public void onLoaderReset(Loader objectLoader) {
        if (adapter != null) {
            adapter.clearItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onMediaDeleted(MediaDeletedEvent mediaDeleted) {
        loadPlaylists(getSearchText(), true);
    }

    /**
     * Called when the host activity is paused.
     */
    @Override
    public void onPause() {
        if (actionMode !=null){
            actionMode.finish();
        }
        super.onPause();
    }

    @Subscribe
    public void onPlaylistCreated(NameOnly playlistCreated) {
        loadPlaylists(getSearchText(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headerPadding != 0 && emptyView != null) {
            emptyView.setPadding(0, headerPadding, 0, 0);
        }
        final Intent intent = new Intent(getActivity(), MusicAudioServiceForground.class)
                .setAction(IntentConstants.actionRequestAudioState);
        getActivity().startService(intent);

        // Equivalent to: no adapter or an empty adapter, and the "MEDIAS_COUNT" preference, read
        // with default 0, is above zero.
        if (((adapter != null && adapter.getCount() == 0) || adapter == null) && Prefs.getIntegerPref("MEDIAS_COUNT", 0) > 0) {
            loadPlaylists(getSearchText(), true);
        }
        if (searchField != null) {
            searchField.clearFocus();
                hideKeyboardDelayed(300, searchField);
        }
    }

    /**
     * Called when the host activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Called when the host activity is stopped.
     */
    @Override
    public void onStop() {
        // Search focus is dropped before the fragment stops.
        if (searchField != null) {
            searchField.clearFocus();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bannerView = view.findViewById(R.id.banner);
        emptyView = view.findViewById(R.id.empty);

        TextView content2 = (TextView) emptyView.findViewById(R.id.empty_sub_title);
        String contentText = content2.getText().toString();
        // The "~" placeholder in the subtitle is replaced by the search icon
        int position = contentText.indexOf("~");
        SpannableString content2String = new SpannableString(contentText + " ");
        ImageSpan is = new ImageSpan(getActivity(), R.drawable.search_no_content);
        content2String.setSpan(is, position, position + 1, 0);
        content2.setText(content2String);

        addHeaderViews();
        updateListState(false);

        // This instance backs both listeners below: DismissCallback gets it directly, and
        // DragListener gets it and also reads it through the fragment's field.
        adapter = new PlaylistAdapter(getActivity());

        // Adapters wrap in layers: PlaylistAdapter supplies rows, SimpleSwipeUndoAdapter adds
        // swipe-to-dismiss with an undo row and calls DismissCallback to remove items, and
        // AlphaInAnimationAdapter fades rows in after a 300 ms initial delay.
        final DismissCallback callback = new DismissCallback(adapter);
        final com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter swipeAdapter =
                new com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter((BaseAdapter) adapter, getActivity(),
                callback);

        final com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter animAdapter =
                new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(swipeAdapter);

        animAdapter.setAbsListView(listView);
        animAdapter.getViewAnimator().setInitialDelayMillis(300);

        listView.setAdapter(animAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll hides the keyboard and the cursor; flings and idle
                // states are ignored.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL && searchField != null) {
                    UiUtils.hideKeyboard(getActivity(), searchField);
                    searchField.setCursorVisible(false);
                }
            }
        });

        listView.setOnItemClickListener(this);

        // The activity's LoaderManager keeps the loader across fragment views. If one with this id
        // already exists, initLoader reuses it and delivers its last data; otherwise
        // onCreateLoader runs with null args, so the first query is null.
        getActivity().getLoaderManager().initLoader(LOADER_ID, null, PlaylistsFragment.this);

        // When the loader already carries a non-blank query, the search text is restored and the
        // banner and divider use the same playlistsExist rule as onLoadData; otherwise the banner
        // is hidden and the divider shown.
        if (loader != null && StringUtils.isNotBlank((String) loader.getTag())) {
            searchField.setText(loader.getTag().toString());
            final boolean playlistsExist = adapter.getCount() > 0 || !adapter.isActive();
            bannerView.setVisibility(playlistsExist ? View.GONE : View.VISIBLE);
            headerDividerView.setVisibility(playlistsExist ? View.VISIBLE : View.GONE);
        } else {
            bannerView.setVisibility(View.GONE);
            headerDividerView.setVisibility(View.VISIBLE);
        }

        if (emptyView != null) {
            // Same rule as onLoadData: visible only with no rows and no active query.
            emptyView.setVisibility(adapter.getCount() == 0 && !((ArrayListAdapter) adapter).isActive() ? View.VISIBLE : View.GONE);
        }

        // In this mode a long press starts the action mode below, and later taps toggle the check
        // state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                ArrayList<Integer> items = new ArrayList<Integer>();
                for (int j = 0; j < checked.size(); j++) {
                    if (checked.valueAt(j)) {
                        items.add(checked.keyAt(j));
                    }
                }
                // Only a single playlist may stay checked at a time
                if (b) {
                    for (int k = 0; k < items.size(); k++) {
                        final int pos = items.get(k);
                        if (pos != i) {
                            listView.setItemChecked(pos, false);
                        }
                    }
                }
                actionMode.invalidate();
            }

            @Override
            public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {

                if (host != null) {
                    host.setPagingEnabled(false);
                }

                setSearchVisible(false);

                if (addPlaylistHeader != null)
                    addPlaylistHeader.findViewById(R.id.textViewNewPlaylist).setVisibility(View.GONE);


                UiUtils.hideKeyboard(getActivity(), searchField);

                MenuInflater inflater = actionMode.getMenuInflater();
                inflater.inflate(R.menu.action_mode_multi_playlists, menu);
                listView.enableDragAndDrop();
                listView.setDraggableManager(new com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager(R.id.root_view));
                listView.setOnItemMovedListener(new DragListener(adapter));
                listView.setOnItemLongClickListener(new ItemLongClickListener(listView));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        openPlaylist(adapterView, view, i, l);
                    }
                });
                inMultiSelect = true;
                adapter.notifyDataSetChanged();
                PlaylistsFragment.this.actionMode = actionMode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

                if (host != null) {
                    host.setPagingEnabled(true);
                }


                actionMode.setTitle(null);
                UiUtils.setVisibilityAnimated(getActivity(), R.anim.abc_fade_in, View.VISIBLE, searchField);
                paddingView.setVisibility(View.INVISIBLE);
                listView.setEnabled(true);

                if (addPlaylistHeader != null)
                    addPlaylistHeader.findViewById(R.id.textViewNewPlaylist).setVisibility(View.VISIBLE);
                listView.disableDragAndDrop();
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        openPlaylist(adapterView, view, i, l);
                    }
                });
                inMultiSelect = false;
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                final SparseBooleanArray checked = listView.getCheckedItemPositions();
                ArrayList<Integer> temp = new ArrayList<Integer>();
                for (int j = 0; j < checked.size(); j++) {
                    if (checked.valueAt(j)) {
                        temp.add(checked.keyAt(j));
                    }
                }
                switch (menuItem.getItemId()) {
                    case R.id.action_delete:
                        deleteCheckedPlaylists();
                        actionMode.finish();
                        return true;
                    // The rename dialog opens with the current name and the cursor after its last
                    // character. Save with non-blank text updates the row's title locally and
                    // sends the trimmed name to DBIntentService; blank text only closes the
                    // dialog. The action mode is finished right after the dialog is shown, and the
                    // dialog stays open.
                    case R.id.action_rename:
                        final RankedItem item = (RankedItem) listView.getItemAtPosition(temp.get(0));
                        final int playlistId = item.getId();
                        String playlistName = item.getTitle();
                        final Dialog renameDialog = new Dialog(getActivity());
                        renameDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        renameDialog.setContentView(R.layout.playlist_dialog);
                        ((TextView) renameDialog.findViewById(R.id.playlist_dialog_body)).setText(getString(R.string.playlists_rename_body));
                        final MMEditText text = (MMEditText) renameDialog.findViewById(R.id.et_playlist_name);
                        text.setText(playlistName);
                        text.setSelection(playlistName.length());
                        renameDialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                renameDialog.dismiss();
                            }
                        });
                        ((TextView) renameDialog.findViewById(R.id.tv_save)).setText(getString(R.string.button_ok_button));
                        renameDialog.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (StringUtils.isNotBlank(text.getText())) {
                                    item.setTitle(text.getText().toString());
                                    getActivity().startService(new Intent(getActivity(), DBIntentService.class)
                                            .setAction(IntentConstants.actionRenamePlaylist)
                                            .putExtra(IntentConstants.extraPlaylistId, playlistId)
                                            .putExtra(IntentConstants.extraPlaylist, text.getText().toString().trim()));
                                }
                                renameDialog.dismiss();
                            }
                        });
                        renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        renameDialog.show();
                        actionMode.finish();
                        return false;
                    default:
                        return false;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                final SparseBooleanArray checked = listView.getCheckedItemPositions();
                ArrayList<Integer> temp = new ArrayList<Integer>();
                for (int j = 0; j < checked.size(); j++) {
                    if (checked.valueAt(j)) {
                        temp.add(checked.keyAt(j));
                    }
                }
                RankedItem item = null;
                if (temp.size() > 0) {
                    item = (RankedItem) listView.getItemAtPosition(temp.get(0));
                }

                if (item != null) {
                    Integer id = (Integer) item.getId();
                    menu.findItem(R.id.action_rename).setVisible(id > 0);
                    menu.findItem(R.id.action_delete).setVisible(id > 0);
                } else {
                    menu.findItem(R.id.action_rename).setVisible(false);
                    menu.findItem(R.id.action_delete).setVisible(false);
                }
                return false;
            }

        });
    }

    /**
     * Removes dismissed rows in the order given. Positions arrive sorted from high to low, so
     * removing one never shifts the ones still waiting. Example: [5, 2] removes 5, then 2.
     */
    private class DismissCallback implements com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {
        private final ArrayListAdapter<RankedItem> adapter;

        DismissCallback(
                final ArrayListAdapter<RankedItem> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onDismiss(final ViewGroup listView,
                      final int[] reverseSortedPositions) {
            for (int position : reverseSortedPositions) {
                adapter.removeItemAt(position);
            }
        }
    }

    /**
     * After a drag ends, the full lists of ids and ranks are sent to DBIntentService as strings in
     * parallel order. The ranks are already updated because PlaylistAdapter.swapItems exchanges
     * them on each swap. Example: A with rank 1 and B with rank 2 swapped gives [B, A], sent as
     * ids [B, A] and orders [1, 2].
     */
    private class DragListener implements com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener {

        private final ArrayListAdapter<RankedItem> adapter;

        DragListener(
                final ArrayListAdapter<RankedItem> adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemMoved(final int oldPosition, final int newPosition) {
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> orders = new ArrayList<String>();
            ArrayList<RankedItem> items = (ArrayList<RankedItem>) PlaylistsFragment.this.adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                ids.add(String.valueOf(items.get(i).getId()));
                orders.add(String.valueOf(items.get(i).getRank()));
            }
            getActivity().startService(new Intent(getActivity(), DBIntentService.class)
                    .setAction(IntentConstants.actionUpdatePlaylistOrder)
                    .putStringArrayListExtra(IntentConstants.extraIdsList, ids)
                    .putStringArrayListExtra(IntentConstants.extraOrderList, orders));
        }
    }

    /**
     * Supplies rows for the library's swipe-undo and drag features: undo views for dismissed rows,
     * rank-preserving swaps, an active flag meaning a search query is present, and ids taken from
     * each item's hashCode.
     */
    protected class PlaylistAdapter extends ArrayListAdapter<RankedItem>
            implements com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter {
        private final Context context;
        private boolean active = false;

        PlaylistAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public View getUndoView(final int position, final View convertView,
                      final ViewGroup parent) {
            // A recycled undo row is returned as is; otherwise undo_row is inflated.
            return convertView == null ? LayoutInflater.from(context)
                    .inflate(R.layout.undo_row, parent, false) : convertView;
        }

        @Override
        public View getUndoClickView(final View view) {
            return view.findViewById(R.id.undo_row_undobutton);
        }

        /**
         * Each rank stays with its slot rather than its item, so after the swap the rank order
         * still matches list order. Example: A rank 1 at 0, B rank 2 at 1 becomes B rank 1 at 0, A
         * rank 2 at 1.
         */
        @Override
        public void swapItems(int firstIndex, int secondIndex) {

            int firstOrder = (getItemAt(firstIndex)).getRank();
            int secondOrder = (getItemAt(secondIndex)).getRank();

            ((RankedItem) getItemAt(firstIndex)).setRank(secondOrder);
            ((RankedItem) getItemAt(secondIndex)).setRank(firstOrder);

            super.swapItems(firstIndex, secondIndex);
        }

        @Override
        public boolean check(final boolean on) {
            if (active != on) {
                active = on;
                return true;
            }
            return false;
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public long getItemId(int position) {
            RankedItem item = getItemAt(position);
            return item.hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RowViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_library_item, parent, false);
                holder = new RowViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }

            final RankedItem item = getItemAt(position);
            if (item != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    holder.primaryText.setText(item.getTitle());
                }

                int totalSongs = item.getPosition();
                String totalTitle = totalSongs == 1 ? getString(R.string.total_songs_one_song)
                        : String.format(getString(R.string.total_songs_multiple_song), totalSongs);
                holder.secondaryText.setText(Html.fromHtml(totalTitle));

                // In multi-select every row shows the drag handle, and lastVisibleRow is reset.
                // After leaving it, every row gets the normal background again.
                if (inMultiSelect) {
                    lastVisibleRow = 0;
                    holder.rootLine.setBackgroundResource(R.drawable.playlist_bg_activated);
                    holder.dragAndDropTouchView.setVisibility(View.VISIBLE);
                    final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.coverImage.getLayoutParams();
                    layoutParams.leftMargin = (int) (getResources().
                            getDimension(R.dimen.playlists_drag_and_drop_view_margin_right) +
                            getResources().getDimension(R.dimen.playlists_drag_and_drop_view_width));
                    holder.coverImage.setLayoutParams(layoutParams);
                    holder.specialCoverImage.setLayoutParams(layoutParams);
                } else if (lastVisibleRow < listView.getLastVisiblePosition()) {
                    lastVisibleRow++;
                    holder.rootLine.setBackgroundResource(R.drawable.message_bg_activated);
                    holder.dragAndDropTouchView.setVisibility(View.GONE);
                    final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.coverImage.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    holder.coverImage.setLayoutParams(layoutParams);
                    holder.specialCoverImage.setLayoutParams(layoutParams);
                } else {
                    holder.rootLine.setBackgroundResource(R.drawable.message_bg_activated);
                    holder.dragAndDropTouchView.setVisibility(View.GONE);
                    final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.coverImage.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    holder.coverImage.setLayoutParams(layoutParams);
                    holder.specialCoverImage.setLayoutParams(layoutParams);
                }

                // The cover is chosen by playlist id. All-music shows a fixed drawable and hides
                // the badge. Most played and recent show their own badge in specialCoverImage plus
                // the item's photo. Any other playlist shows only its photo. A blank photo uses
                // profile_default, which is also the placeholder and error image when loading a
                // URI. All images are cropped to circles.
                int pID = item.getId();
                String photoUrl = item.getSubtitle();
                if (pID == PlaylistLoader.ALL_MUSIC_ID) {
                    holder.specialCoverImage.setVisibility(View.GONE);
                    Picasso.with(getActivity()).
                            load(R.drawable.playlists_all).
                            transform(new CircleTransform()).
                            into(holder.coverImage);
                } else if (pID == PlaylistLoader.MOST_PLAYED_ID) {
                    holder.specialCoverImage.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).
                            load(R.drawable.playlists_played).
                            transform(new CircleTransform()).
                            into(holder.specialCoverImage);

                    if (StringUtils.isNotBlank(photoUrl)) {
                        Picasso.with(getActivity())
                                .load(MessengerUtils.toUri(photoUrl))
                                .transform(new CircleTransform())
                                .error(R.drawable.profile_default)
                                .placeholder(R.drawable.profile_default)
                                .into(holder.coverImage);
                    } else {
                        Picasso.with(getActivity()).
                                load(R.drawable.profile_default).
                                transform(new CircleTransform()).
                                into(holder.coverImage);
                    }
                } else if (pID == PlaylistLoader.RECENT_ID) {
                    holder.specialCoverImage.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity()).
                            load(R.drawable.playlists_recently).
                            transform(new CircleTransform()).
                            into(holder.specialCoverImage);
                    if (StringUtils.isNotBlank(photoUrl)) {
                        Picasso.with(getActivity())
                                .load(MessengerUtils.toUri(photoUrl))
                                .transform(new CircleTransform())
                                .error(R.drawable.profile_default)
                                .placeholder(R.drawable.profile_default)
                                .into(holder.coverImage);
                    } else {
                        Picasso.with(getActivity()).
                                load(R.drawable.profile_default).
                                transform(new CircleTransform()).
                                into(holder.coverImage);
                    }
                } else {
                    holder.specialCoverImage.setVisibility(View.GONE);
                    if (StringUtils.isBlank(photoUrl)) {
                        Picasso.with(getActivity()).
                                load(R.drawable.profile_default).
                                transform(new CircleTransform()).
                                into(holder.coverImage);
                    } else {
                        Picasso.with(getActivity())
                                .load(MessengerUtils.toUri(photoUrl))
                                .transform(new CircleTransform())
                                .error(R.drawable.profile_default)
                                .placeholder(R.drawable.profile_default)
                                .into(holder.coverImage);
                    }
                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
    /**
     * Each position is resolved through getItemAtPosition, which counts header rows, and gets its
     * own delete request to DBIntentService and its own analytics events. The loop never changes
     * the adapter, so later positions still point at the same rows.
     */
    private void deletePlaylists(ArrayList<Integer> deletePositions) {
        for (int i = 0; i < deletePositions.size(); i++) {
            final RankedItem item = (RankedItem) listView.getItemAtPosition(deletePositions.get(i));
            if (item != null) {
                pendingDeleteId = item.getId();
                if (pendingDeleteId != null) {
                    AnalyticsTracker.getInstance().trackEvent("Playlist", "Delete");
                    AnalyticsTracker.getInstance().trackMessage("DeletePlaylist");
                    getActivity().startService(new Intent(getActivity(), DBIntentService.class)
                            .setAction(IntentConstants.actionDeletePlaylist)
                            .putExtra(IntentConstants.extraPlaylistId, pendingDeleteId));
                    pendingDeleteId = null;
                }
            }
        }
    }

    /**
     * The activity first builds its playlist dialog, then MessengerUtils shows that dialog with
     * the "Playlists" source label; search focus is cleared afterwards.
     */
    private void createPlaylist(){
        ((BaseActivity) getActivity()).createPlaylistDialog();
        // The activity builds the dialog first, then it is shown with the "Playlists" source label.
        MessengerUtils.showNewPlaylistDialog(getActivity(), null, "Playlists", null, ((BaseActivity) getActivity()).playlistDialog);
        searchField.clearFocus();
    }

}
