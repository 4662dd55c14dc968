/*
 * Shows the songs of one artist from the local medias table, with a header that holds the artist's
 * name, a song count and a round cover. The list comes from a cursor loader whose query matches
 * the artist with LIKE. Each time the loader is created, a background task also reads the header
 * values with a separate aggregate query. Bus events for a name change, a deleted media, a changed
 * cover or invalidated library data restart the loader with a refresh flag. When that load
 * finishes, the header count is redrawn, or the screen closes once no songs remain. Long-pressing
 * a song offers to delete it from the library and from playback.
 */
package com.brimevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.adapters.ArtistSongCursorAdapter;
import com.brimevan.android.adapters.MediaCursorAdapter;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.ValueHolder;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.MediaCoverChangedEvent;
import com.brimevan.android.events.MediaDeletedEvent;
import com.brimevan.android.libraries.ActivityIds;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.CircleTransform;
import com.brimevan.android.libraries.DataCursorLoader;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang3.StringUtils;

public class ArtistPlaylistActivity extends MediaListActivity {

    /**
     * Artist text bound to the LIKE parameter of both queries; it is replaced when a ValueHolder
     * event arrives.
     */
    protected String artistName;
    /**
     * Holds only the most recently started header task, because each onCreateLoader call replaces
     * it; onLoaderReset cancels only that one.
     */
    protected AsyncTask infoTask;
    /**
     * Inflated in onBeforeLoad and added as a list header; refreshHeader does nothing while it is
     * null.
     */
    protected View headerView;

    @Override
    protected void onDestroy() {
        // Pairs with the register call at the end of onCreate, so no Subscribe method runs after
        // the activity is destroyed.
        BusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Each call starts from a fresh Bundle, so the refresh flag is the only argument
     * onCreateLoader sees. The loader id stays the same, so the existing loader is restarted
     * rather than a second one being created.
     */
    private void restartLoaderWithRefresh() {
        Bundle args = getLoaderArgs();
        args.putBoolean(IntentConstants.extraShouldRefreshHeader, true);
        getLoaderManager().restartLoader(getLoaderId(), args, this);
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The loader's tag carries the refresh request from onCreateLoader to here. Only a load
        // started through restartLoaderWithRefresh arrives tagged. The tag is cleared at the end
        // so that a later plain reload does not redraw the header.
        super.onLoadFinished(loader, cursor);

        // refresh song count
        if (cursorLoader == loader && "TAG_REFRESH_HEADER".equals(cursorLoader.getTag())) {
            refreshHeader();
        }

        // refresh action bar title
        if (adapter != null && !adapter.isEmpty()) {
            // The title is taken from the artist column of the first row, not from the artistName
            // field.
            Cursor firstCursor = (Cursor) adapter.getItem(0);
            if (firstCursor != null) {
                actionBar.setTitle(firstCursor.getString(firstCursor.getColumnIndex("artist")));
            }
        }

        // reset tag
        cursorLoader.setTag(null);
    }

    /**
     * Runs only for tagged reloads. Example: after one of three songs is deleted, the adapter
     * count is 2 and the plural string is formatted with 2. After the last song is deleted, the
     * adapter is empty and the activity finishes.
     */
    private void refreshHeader() {
        if (headerView != null) {
            // If no items are left, exit
            if (adapter.isEmpty()) {
                finish();
            } else {
                // The count comes from the adapter rather than from the aggregate query, so the
                // text matches the rows now listed; exactly one song selects the singular string.
                int songs = adapter.getCount();
                ((TextView) headerView.findViewById(R.id.tv_secondary)).setText(Html.fromHtml(songs == 1 ? getString(R.string.total_songs_one_song) : getString(R.string.total_songs_multiple_song, songs)));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // listener removes itself after the first layout pass
        LayoutUtils.addOnGlobalLayoutListener(actionBar.findViewById(R.id.up_wrapper), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LayoutUtils.removeOnGlobalLayoutListener(actionBar.findViewById(R.id.up_wrapper), this);
            }
        });

        // long press offers to delete the media
        if (listView != null) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Rows without a Media tag return false, so the long press is not consumed.
                    final Media media = (Media) view.getTag(R.id.TAG_MEDIA);
                    if (media == null) {
                        return false;
                    }

                    final String[] items = new String[]{
                            getString(R.string.button_delete_button),
                            getString(R.string.button_cancel_button)
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(ArtistPlaylistActivity.this);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Index 0 is the delete entry of the items array. The same media id
                            // goes to the database service to remove the row, and to the playback
                            // service to remove it from playback by id.
                            if (item == 0) {
                                final Context context = ArtistPlaylistActivity.this;

                                context.startService(new Intent(context, DBIntentService.class)
                                        .setAction(IntentConstants.actionDeleteMediaFromLibrary)
                                        .putExtra(IntentConstants.extraId, media.getId())
                                );
                                context.startService(new Intent(context, MusicAudioServiceForground.class)
                                        .setAction(IntentConstants.actionRemoveMediaById)
                                        .putExtra(IntentConstants.extraId, media.getId())
                                );
                            } else {
                                dialog.cancel();
                            }
                        }
                    });
                    builder.create().show();
                    // Returning true marks the long press as handled.
                    return true;
                }
            });
        }

        // register event bus
        BusHolder.getBus().register(this);

        AnalyticsTracker.getInstance().trackScreen("Artists - Artist page");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onBeforeLoad() {
        super.onBeforeLoad();

        // The name is read from the intent here, which is why onArtistNameChanged writes the new
        // name back into the intent.
        artistName = getIntent().getStringExtra(IntentConstants.extraArtistName);
        headerView = View.inflate(this, R.layout.header_artist, null);
        // The header is added as not selectable and with no data object.
        listView.addHeaderView(headerView, null, false);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        super.onLoaderReset(loader);
        if (infoTask != null) {
            infoTask.cancel(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Columns are listed in the fixed order that cursorToMedia reads by index, so any change
        // here needs the same change there. The artist text is the LIKE pattern, and rows come
        // back ordered by artist_updated_at.
        String query = "SELECT media_id as _id, artist, title, media_path, image_path, duration, video_id, video_type, selected_image_path, username FROM medias WHERE    artist LIKE ? ORDER BY artist_updated_at";

        String[] queryArgs = new String[]{artistName};
        cursorLoader = new DataCursorLoader(
                this,
                DatabaseHelper.getInstance(),
                query,
                queryArgs
        );

        // A null bundle, as on the first load, leaves the tag unset, so onLoadFinished leaves the
        // header alone.
        if (bundle != null && bundle.getBoolean(IntentConstants.extraShouldRefreshHeader)) {
            cursorLoader.setTag("TAG_REFRESH_HEADER");
        } else {
            cursorLoader.setTag(null);
        }

        /** refresh the artist cover image and count of medias for it */
        infoTask = new AsyncTask<Void, Void, Object[]>() {
            // One aggregate query fills the header. COUNT(*) without GROUP BY yields exactly one
            // row. Its cover is the first non-blank image_path by artist_updated_at, and
            // artist_name is the stored spelling of the first matching row. If the query throws,
            // the returned values start from the field's name, a null cover and zero songs.
            @Override
            protected Object[] doInBackground(Void... params) {
                String cover = null;
                String[] args = new String[]{ArtistPlaylistActivity.this.artistName};
                SQLiteDatabase readableDatabase = DatabaseHelper.getInstance().getReadableDatabase();
                String artistName = ArtistPlaylistActivity.this.artistName;
                int songs = 0;
                Cursor c = null;
                try {
                    String strQueryTemplate = "SELECT         (SELECT m2.image_path FROM medias m2               WHERE                   m2.artist like medias.artist                AND                 m2.image_path IS NOT NULL                AND                 LTRIM(RTRIM(m2.image_path)) != ''          ORDER BY m2.artist_updated_at) as cover        , (SELECT m3.artist FROM medias m3               WHERE                   m3.artist like medias.artist          ORDER BY m3.artist_updated_at) as artist_name        , COUNT(*) as songs_count          FROM medias          WHERE medias.artist like ? ";
                    c = readableDatabase.rawQuery(strQueryTemplate, args);

                    if (c.moveToFirst()) {
                        cover = c.getString(c.getColumnIndex("cover"));
                        artistName = c.getString(c.getColumnIndex("artist_name"));
                        songs = c.getInt(c.getColumnIndex("songs_count"));
                    }
                } catch (Exception ex) {
                    // on failure the header keeps the values read so far
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return new Object[]{artistName, cover, songs};
            }

            @Override
            protected void onPostExecute(Object[] a) {
                if (a != null) {
                    String artistName = (String) a[0];
                    String cover = (String) a[1];
                    // Counts above 1 use the plural string formatted with the count; any other
                    // count uses the singular string.
                    int songs = (Integer) a[2];

                    ((TextView) headerView.findViewById(R.id.tv_primary)).setText(artistName);
                    ((TextView) headerView.findViewById(R.id.tv_secondary)).setText(Html.fromHtml(songs > 1 ? getString(R.string.total_songs_multiple_song, songs) : getString(R.string.total_songs_one_song)));
                    loadCover(cover);
                }
            }
        }.execute();

        return cursorLoader;
    }


    /**
     * A null or blank path loads the bundled default cover; any other path is turned into a Uri.
     * Either image is resized to the square artists_item_image_size, center-cropped and clipped to
     * a circle. A failed load also shows the default cover.
     */
    protected void loadCover(final String path) {
        Picasso picasso = Picasso.with(this);
        RequestCreator request;
        if (StringUtils.isBlank(path)) {
            request = picasso.load(R.drawable.default_cover);
        } else {
            request = picasso.load(MessengerUtils.toUri(path));
        }

        request
                .resizeDimen(R.dimen.artists_item_image_size, R.dimen.artists_item_image_size)
                .centerCrop()
                .transform(new CircleTransform())
                .error(R.drawable.default_cover)
                .into((ImageView) headerView.findViewById(R.id.iv_cover));
    }

    /**
     * Any ValueHolder posted on the bus is taken as the new artist name. The intent is updated
     * too, because onBeforeLoad reads the name from there, and the reload is flagged so the header
     * is redrawn.
     */
    @Subscribe
    public void onArtistNameChanged(ValueHolder e) {
        artistName = e.value;
        setIntent(getIntent().putExtra(IntentConstants.extraArtistName, artistName));
        restartLoaderWithRefresh();
    }

    @Override
    protected Bundle getLoaderArgs() {
        // A new Bundle on every call keeps the refresh flag added by restartLoaderWithRefresh out
        // of later loads.
        return new Bundle();
    }

    @Override
    protected int getLoaderId() {
        return ActivityIds.getActivityId(ArtistPlaylistActivity.class);
    }

    @Override
    protected String getSourceId() {
        // Example: artist "Foo" gives "ArtistPlaylistActivity_Foo"; a null name formats as
        // "ArtistPlaylistActivity_null".
        return String.format("%s_%s", ArtistPlaylistActivity.class.getSimpleName(), artistName);
    }

    @Override
    protected MediaCursorAdapter createAdapter() {
        return createMediaAdapter();
    }

    protected ArtistSongCursorAdapter createMediaAdapter() {
        return new ArtistSongCursorAdapter(this, ArtistPlaylistActivity.class.getSimpleName()) {
            @Override
            protected long getSortKey(SQLiteCursor sqLiteCursor) {
                // Every row gets the same sort key, 0.
                return 0;
            }

            @Override
            protected Media cursorToMedia(Cursor cursor) {
                // Indexes 0 to 9 follow the SELECT order in onCreateLoader: _id, artist, title,
                // media_path, image_path, duration, video_id, video_type, selected_image_path,
                // username.
                Long id = cursor.getLong(0);
                String artist = cursor.getString(1);
                String title = cursor.getString(2);
                String media = cursor.getString(3);
                String cover = cursor.getString(4);
                Long duration = cursor.getLong(5);
                String videoId = cursor.getString(6);
                String videoType = cursor.getString(7);
                String selectedCover = cursor.getString(8);
                String authorName = cursor.getString(9);

                Media m = new Media(id, artist, null, title, media, cover, duration, videoId, videoType, selectedCover, authorName);
                // The sender key combines this class's simple name with the media id, using the
                // playback service's own helper.
                m.sender = MusicAudioServiceForground.buildMediaIdKey(ArtistPlaylistActivity.class.getSimpleName(), id);
                return m;
            }
        };
    }

    @Override
    protected void setRightIconVisible(boolean visible) {
        super.setRightIconVisible(visible);
    }

    @Override
    protected void libraryDataInvalidated(LibraryDataInvalidatedEvent e) {
        // This handler and the two Subscribe methods below all go through
        // restartLoaderWithRefresh, so the header count is redrawn after each reload.
        restartLoaderWithRefresh();
    }

    @Subscribe
    public void onMediaDeleted(MediaDeletedEvent e) {
        restartLoaderWithRefresh();
    }

    @Subscribe
    public void onMediaCoverChanged(MediaCoverChangedEvent e) {
        restartLoaderWithRefresh();
    }

}
