/*
 * Shows the media of one playlist from the messages_playlist_medias table, reusing
 * DraggablePlaylistActivity for display and refresh. loadPlaylist takes the Playlist from the
 * intent extras, onCreate turns off list selection and sets shouldRefresh, and onCreateLoader
 * supplies the rows for the playlist id in the loader arguments. Both bus handlers forward their
 * events to the parent's handlers.
 */
package com.brimevan.android.activities;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.AbsListView;

import com.brimevan.android.R;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.MediaCoverChangedEvent;
import com.brimevan.android.libraries.DataCursorLoader;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.models.Playlist;
import com.squareup.otto.Subscribe;

public class MessagePlaylistActivity extends DraggablePlaylistActivity {

    @Override
    protected void loadPlaylist() {
        playlist = (Playlist) getIntent().getParcelableExtra(IntentConstants.extraPlaylist);
        actionBarView.findViewById(R.id.abv_title_left).setSelected(true);
    }

    @Subscribe
    @Override
    public void libraryDataInvalidated(final LibraryDataInvalidatedEvent event) {
        super.libraryDataInvalidated(event);
    }

    @Subscribe
    @Override
    public void onMediaCoverChanged(final MediaCoverChangedEvent event) {
        super.onMediaCoverChanged(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (listView != null) {
            // Item choice is turned off, so tapping a row leaves no checked state.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }
        shouldRefresh = true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // rowid serves as both _id and the sort column, so rows come back in insertion order. The
        // empty string literal fills its column position in the result.
        final String query = "SELECT    rowid AS _id, media_id, artist, title,    image_path, '', duration, video_id, video_type,    selected_image_path, rowid as sort, username  FROM messages_playlist_medias WHERE    playlist_id=? ORDER BY    rowid";

        // If args holds no playlist id, getInt returns 0 and the query uses that value.
        String[] selectionArguments = new String[] { String.valueOf(args
                .getInt(IntentConstants.extraPlaylistId)) };

        cursorLoader = new DataCursorLoader(MessagePlaylistActivity.this,
                DatabaseHelper.getInstance(), query, selectionArguments);

        return cursorLoader;
    }
}
