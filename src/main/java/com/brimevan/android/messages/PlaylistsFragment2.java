/*
 * Customizes the parent playlist list for the screen tracked as "Send - My - Playlists". It reads
 * a create-flow flag from the fragment arguments and turns each tapped row into a Playlist holding
 * only its id and title. It then opens one of two picker activities, passing along that flag, the
 * fragment's arguments and the playlist. Context menus and long presses are suppressed, and row
 * choice is turned off. Playlists reload on every resume, and an IntPair bus event resets the
 * search field.
 */
package com.brimevan.android.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brimevan.android.R;
import com.brimevan.android.activities.AllMusicPickerActivity;
import com.brimevan.android.activities.PlaylistPickerActivity;
import com.brimevan.android.adapters.ArrayListAdapter;
import com.brimevan.android.events.IntPair;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.LibraryTabChangedEvent;
import com.brimevan.android.events.MediaDeletedEvent;
import com.brimevan.android.events.NameOnly;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.PlaylistLoader;
import com.brimevan.android.models.Playlist;
import com.brimevan.android.models.RankedItem;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;

public class PlaylistsFragment2 extends PlaylistsFragment {

    /**
     * Copied from the ".CREATE_FLOW" argument in onCreate and forwarded unchanged, under the same
     * key, to whichever picker a tap opens.
     */
    private boolean createFlow;

    @Override
    protected void addHeaderViews() {
        // Only the divider header view is inflated here; it is assigned to the inherited field and
        // not added to the list by this method.
        headerDividerView = View.inflate(getActivity(), R.layout.header_divider, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns search on; the search field's text later decides the FromSearch extra sent to
        // PlaylistPickerActivity.
        searchEnabled = true;
        AnalyticsTracker.getInstance().trackScreen("Send - My - Playlists");

        Bundle b = getArguments();
        // A missing arguments bundle is replaced by an empty one, so the flag read below falls
        // back to false.
        if (b == null) {
            b = new Bundle();
        }
        createFlow = b.getBoolean(".CREATE_FLOW", false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Removes whatever items the parent added, so the menu ends up empty.
        menu.clear();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Object tag = v.getTag();
        // Taps on the add-playlist and search rows, recognised by their view tags, are ignored.
        if ("TAG_ADD_PLAYLIST".equals(tag) || "TAG_SEARCH".equals(tag)) {
            return;
        }

        // subtract header views
        final int newHeaderPosition = position - listView.getHeaderViewsCount();
        // The list position counts header views. With one header, position 3 maps to adapter item
        // 2. Positions at or beyond the adapter count do nothing.
        if (newHeaderPosition < ((ArrayListAdapter) adapter).getCount()) {
            RankedItem selectedItem = (RankedItem) ((ArrayListAdapter) adapter).getItemAt(newHeaderPosition);
            Playlist playlist = new Playlist();
            playlist.setId(selectedItem.getId());
            playlist.setName(selectedItem.getTitle());

            Intent intent;
            // The ALL_MUSIC_ID entry goes to AllMusicPickerActivity. Any other id goes to
            // PlaylistPickerActivity, which also gets FromSearch, true when the search field holds
            // non-blank text.
            if (PlaylistLoader.ALL_MUSIC_ID.equals(playlist.getId())) {
                intent = new Intent(getActivity(), AllMusicPickerActivity.class)
                        .putExtra(IntentConstants.extraSongContext, "Playlist")
                        .putExtra(IntentConstants.extraReplyBundle, arguments)
                        .putExtra(IntentConstants.extraPlaylist, playlist)
                        .putExtra(IntentConstants.extraPlaylistId, playlist.getId())
                        .putExtra(".CREATE_FLOW", createFlow)
                        .putExtra(IntentConstants.extraTitle, playlist.getName());
            } else {
                intent = new Intent(getActivity(), PlaylistPickerActivity.class)
                        .putExtra(IntentConstants.extraSongContext, "Playlist")
                        .putExtra(IntentConstants.extraReplyBundle, arguments)
                        .putExtra("FromSearch", StringUtils.isNotBlank(searchField.getText()))
                        .putExtra(IntentConstants.extraPlaylist, playlist)
                        .putExtra(IntentConstants.extraPlaylistId, playlist.getId())
                        .putExtra(".CREATE_FLOW", createFlow)
                        .putExtra(IntentConstants.extraTitle, playlist.getName());
            }

            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true marks every long press as handled, so the list takes no further
        // long-click action.
        return true;
    }

    @Subscribe
    public void onPageChangedEvent(IntPair pair) {
        // Any IntPair event clears the search text, hides the soft keyboard for the search field's
        // window and drops its focus.
        searchField.setText("");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        searchField.clearFocus();
    }

    // Otto reads only the registered class's own methods, so the inherited subscriptions are
    // declared again here.
    @Subscribe
    @Override
    public void onLibraryDataInvalidated(LibraryDataInvalidatedEvent event) {
        super.onLibraryDataInvalidated(event);
    }

    @Subscribe
    @Override
    public void onLibraryTabChanged(LibraryTabChangedEvent event) {
        super.onLibraryTabChanged(event);
    }

    @Subscribe
    @Override
    public void onMediaDeleted(MediaDeletedEvent event) {
        super.onMediaDeleted(event);
    }

    @Subscribe
    @Override
    public void onPlaylistCreated(NameOnly event) {
        super.onPlaylistCreated(event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playlists are reloaded on every resume using the current search text.
        loadPlaylists(getSearchText(), true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No choice mode, so a tap opens a picker without leaving a row checked.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }
}
