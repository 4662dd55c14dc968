/*
 * Lists the media of one playlist and lets the user remove entries from it. The playlist can be
 * the recent list, the most-played list or a stored playlist. The playlist object comes from the
 * launching intent in onBeforeLoad, and getSourceId, getLoaderArgs, prepareIntent and
 * removeSelected all read it afterwards. onCreateLoader picks one of three SQL queries by playlist
 * id, and each selects the same columns in the same order, which is the order cursorToMedia and
 * removeSelected read by index. Bus events restart the loader, and the multi-choice action mode
 * sends removal requests to the database and audio services.
 */
package com.brimevan.android.activities;

import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.brimevan.android.R;
import com.brimevan.android.adapters.MediaCursorAdapter;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.MediaCoverChangedEvent;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.DataCursorLoader;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.PlaylistLoader;
import com.brimevan.android.libraries.Session;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.Playlist;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class PlaylistActivity extends MediaListActivity {

    /**
     * Set in onBeforeLoad from the intent's parcelable extra; every method that calls getId or
     * getName on it assumes the extra was present.
     */
    private Playlist playlist;

    /**
     * One fixed loader id, so reloadLoader restarts the same loader rather than starting a second
     * one.
     */
    @Override
    protected int getLoaderId() {
        return 0;
    }

    @Override
    protected MediaCursorAdapter createAdapter() {
        return new MediaCursorAdapter(this) {

            @Override
            protected long getSortKey(SQLiteCursor cursor) {
                return 0;
            }

            @Override
            protected Media cursorToMedia(Cursor cursor) {
                // Column 0 is the _id alias and is skipped; indexes 1 to 9 follow the SELECT order
                // shared by all three queries in onCreateLoader. image_path (4) is passed as the
                // image URL and media_path (5) as the path, in the order the Media constructor
                // takes them.
                Long mediaId = cursor.getLong(1);
                String artistName = cursor.getString(2);
                String title = cursor.getString(3);
                String imageUrl = cursor.getString(4);
                String path = cursor.getString(5);
                Long duration = cursor.getLong(6);
                String videoId = cursor.getString(7);
                String videoType = cursor.getString(8);
                String socialCoverImageUrl = cursor.getString(9);

                // Built from this screen's source id (see getSourceId) and the row's media id.
                String sender = MusicAudioServiceForground.buildMediaIdKey(PlaylistActivity.this.getSourceId(), mediaId);
                Media media = new Media(mediaId, artistName, null, title, path, imageUrl, duration, videoId, videoType, socialCoverImageUrl, null);
                media.sender = sender;

                return media;
            }
        };
    }
    @Override
    protected String getSourceId() {
        // Class name plus playlist name, for example "PlaylistActivity_Road Trip" for a playlist
        // named Road Trip; playlist must already be loaded.
        return String.format("%s_%s", PlaylistActivity.class.getSimpleName(), playlist.getName());
    }

    @Override
    @Subscribe
    public void libraryDataInvalidated(LibraryDataInvalidatedEvent event) {
        reloadLoader();
    }

    @Subscribe
    public void onMediaCoverChanged(MediaCoverChangedEvent event) {
        reloadLoader();
    }

    private void reloadLoader() {
        // Restarting drops the current cursor and reruns onCreateLoader with fresh arguments from
        // getLoaderArgs.
        getLoaderManager().restartLoader(getLoaderId(), getLoaderArgs(), this);
    }

    @Override
    protected void prepareIntent(Intent intent) {
        super.prepareIntent(intent);

        intent.putExtra(IntentConstants.extraPlaylistId, playlist.getId());
        intent.putExtra(IntentConstants.extraForceTitle, playlist.getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutUtils.addOnGlobalLayoutListener(actionBar.findViewById(R.id.up_wrapper), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LayoutUtils.removeOnGlobalLayoutListener(actionBar.findViewById(R.id.up_wrapper), this);
            }
        });

        listView.setEmptyView(findViewById(R.id.empty));

        // Runs once after the first layout pass, when the root view's screen position is known,
        // then removes itself so later layouts don't add the padding again.
        LayoutUtils.addOnGlobalLayoutListener(rootView, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LayoutUtils.removeOnGlobalLayoutListener(rootView, this);
                View emptyView = listView.getEmptyView();

                // Worked example: a 1920 px display gives 640; with the root view at y 210 on
                // screen and a 63 px status bar, 640 - (210 + 63) = 367 px is added to the
                // existing top padding.
                float emptyViewY = (float) LayoutUtils.getDisplayMetrics(PlaylistActivity.this).heightPixels / 3;

                int[] rootViewLocation = {0, 0};
                rootView.getLocationOnScreen(rootViewLocation);
                int rootViewY = rootViewLocation[1];

                emptyViewY -= rootViewY + LayoutUtils.getStatusBarHeight(PlaylistActivity.this);

                // Apply padding to the EmptyView to move it to a third of the screen height
                emptyView.setPadding(0, (int) emptyViewY + emptyView.getPaddingTop(), 0, 0);
            }
        });

        // Registered here and unregistered in onDestroy, so the two @Subscribe handlers reload
        // only while the activity exists.
        BusHolder.getBus().register(this);

        AnalyticsTracker.getInstance().trackScreen("Playlist - Playlist Page");

        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.action_mode_single_playlist, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                boolean result = false;

                // The array can keep false entries for rows that were checked and then unchecked,
                // so only keys whose value is true are collected.
                SparseBooleanArray checked = listView.getCheckedItemPositions();

                ArrayList<Integer> checkedPositions = new ArrayList<>();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        checkedPositions.add(checked.keyAt(i));
                    }
                }

                switch (item.getItemId()) {
                    case R.id.action_delete:
                        removeSelected(checkedPositions);
                        mode.finish();
                        result = true;
                        break;
                }

                return result;
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode mode) {
                mode.setTitle(null);
            }

            @Override
            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                // The title doubles as the selection counter; onDestroyActionMode resets it to
                // null. The first change sets "1", later checks add one and unchecks subtract one,
                // so checking two rows and then unchecking one shows 1, 2, 1.
                if (mode.getTitle() == null) {
                    mode.setTitle(String.valueOf(1));
                } else {
                    int count = Integer.parseInt(mode.getTitle().toString());
                    if (checked) {
                        count++;
                    } else {
                        count--;
                    }
                    mode.setTitle(String.valueOf(count));
                }
                mode.invalidate();
            }
        });
    }

    @Override
    protected void onBeforeLoad() {
        super.onBeforeLoad();
        // The action bar title is replaced only when the playlist's name is non-blank; otherwise
        // the existing title stays.
        playlist = getIntent().getParcelableExtra(IntentConstants.extraPlaylist);

        if (playlist != null) {
            String title = playlist.getName();
            if (StringUtils.isNotBlank(title)) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Each selected row's cursor is read at once, before the next getItemAtPosition is asked for
     * another row. Two requests go out per row: the database service removes the media from this
     * playlist, given artist, title, video id and the location "playlist". The audio service drops
     * the media id. Rows whose cursor is null are skipped.
     */
    private void removeSelected(ArrayList<Integer> positions) {
        Intent intent;
        Cursor cursor;
        for (int i = 0; i < positions.size(); i++) {

            cursor = (Cursor) listView.getItemAtPosition(positions.get(i));

            if (cursor != null) {
                intent = new Intent(this, DBIntentService.class)
                        .setAction(IntentConstants.actionRemoveFromPlaylist)
                        .putExtra(IntentConstants.extraPlaylistId, playlist.getId())
                        .putExtra(IntentConstants.extraMediaId, cursor.getLong(1))
                        .putExtra(IntentConstants.extraArtistName, cursor.getString(2))
                        .putExtra(IntentConstants.extraTitle, cursor.getString(3))
                        .putExtra(IntentConstants.extraVideoId, cursor.getString(7))
                        .putExtra(IntentConstants.extraLocation, "playlist");
                startService(intent);

                intent = new Intent(this, MusicAudioServiceForground.class)
                        .setAction(IntentConstants.actionRemoveMediaById)
                        .putExtra(IntentConstants.extraId, cursor.getLong(1));
                startService(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        BusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // getInt gives 0 when the key is absent; the boxed id is compared with the two special ids
        // by equals.
        Integer playlistId = args.getInt(IntentConstants.extraPlaylistId);

        String query;
        String[] parameters = null;
        if (PlaylistLoader.RECENT_ID.equals(playlistId)) {
            // Recent list: each recent_medias row joined to its medias row, newest first by rm.id,
            // with no bound parameters.
            query = "SELECT        m.rowid AS _id, rm.media_id AS media_id, m.artist, m.title, m.image_path, m.media_path, m.duration, m.video_id, m.video_type, m.selected_image_path    FROM        recent_medias rm    INNER JOIN       medias m    ON        rm.media_id = m.media_id ORDER BY rm.id DESC";
        } else if (PlaylistLoader.MOST_PLAYED_ID.equals(playlistId)) {
            // Only played, non-hidden media, by play count then recency, capped at
            // Session.MOST_PLAYED_LIMIT.
            query = "SELECT        rowid AS _id, media_id, artist, title, image_path, media_path, duration, video_id, video_type, selected_image_path    FROM       most_played    WHERE view_count > 0 AND hidden_in_most_played != 1   ORDER BY view_count DESC, last_played DESC    LIMIT "
                    + Session.MOST_PLAYED_LIMIT;
        } else {
            // Stored playlist: the id is bound through the ? placeholder, and rows keep their
            // order by playlist_medias.rowid.
            query = "SELECT playlist_medias.rowid AS _id, playlist_medias.media_id, medias.artist, medias.title, medias.image_path, medias.media_path, medias.duration, medias.video_id, medias.video_type, medias.selected_image_path " +
                    "FROM playlist_medias " +
                    "INNER JOIN medias ON    playlist_medias.media_id = medias.media_id " +
                    "WHERE    playlist_id=? " +
                    "ORDER BY    playlist_medias.rowid";
            parameters = new String[]{String.valueOf(playlistId)};
        }

        cursorLoader = new DataCursorLoader(this, DatabaseHelper.getInstance(), query, parameters);

        return cursorLoader;
    }

    @Override
    protected Bundle getLoaderArgs() {
        Bundle args = new Bundle();
        args.putInt(IntentConstants.extraPlaylistId, playlist.getId());
        return args;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor) data);
    }

    @Override
    public void swapCursor(Loader<Cursor> loader, Cursor cursor) {
        super.swapCursor(loader, cursor);

        // The recent list closes itself once its adapter holds no rows, for example after its last
        // entry is removed.
        if (PlaylistLoader.RECENT_ID.equals(playlist.getId()) && adapter.isEmpty()) {
            finish();
        }
    }

    @Override
    protected void setRightIconVisible(boolean visible) {
        super.setRightIconVisible(visible);
    }
}
