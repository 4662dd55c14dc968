/*
 * Shows the songs of one playlist in a list whose rows can be reordered by dragging, with each row
 * built from a local database query through a cursor loader. onCreate chains the row adapter into
 * a swipe-undo adapter and a fade-in adapter, starts the loader for the current playlist id, and
 * registers event bus subscribers that track playback state and reload the list on library
 * changes. In the multi-choice action mode, rows show drag handles, each drag sends the new id and
 * rank order to DBIntentService, and the delete action sends removals to the database and audio
 * services. Tapping a row stores the whole media list in app and opens SongActivityLibrary at the
 * tapped song's index. loadPlaylist must set playlist before the adapter, the loader args or the
 * playlist tag are built.
 */
package com.brimevan.android.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.adapters.ArrayListAdapter;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.AudioServiceTerminatedEvent;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.MediaCoverChangedEvent;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.CircleTransform;
import com.brimevan.android.libraries.DataCursorLoader;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.ItemLongClickListener;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.PlaylistLoader;
import com.brimevan.android.libraries.RowViewHolder;
import com.brimevan.android.libraries.Session;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.Playlist;
import com.brimevan.android.models.RankedMedia;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DraggablePlaylistActivity
        extends BaseActivity
        implements
        LoaderManager.LoaderCallbacks,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    protected ABView actionBarView;
    protected ViewGroup rootView;
    protected DynamicListView listView;
    protected FrameLayout sendPlaylistButton;
    protected PlaylistAdapter adapter;
    protected DataCursorLoader cursorLoader;
    protected Playlist playlist;
    /**
     * Anonymous bus subscriber created in onCreate, kept so onDestroy can unregister the same
     * instance.
     */
    protected Object eventSubscriber;
    /**
     * Set true in onResume and false in onPause; the upload notification dialog is shown only
     * while it is true.
     */
    protected boolean isResumed;
    protected Bundle bundleExtras;
    /**
     * Wraps adapter to give swipe-to-dismiss with undo rows; confirmed dismissals reach
     * ItemRemovalListener.
     */
    private com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter dragAdapter;
    /**
     * Outermost adapter, the one set on listView; it fades rows in after an initial 300 ms delay.
     */
    private com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter animationAdapter;
    /**
     * Last action mode created; onPause finishes it, which runs onDestroyActionMode and leaves
     * drag mode.
     */
    private ActionMode actionMode;
    /**
     * True from onCreateActionMode until onDestroyActionMode; getView reads it to choose the drag
     * layout for each row.
     */
    private boolean inDragMode = false;
    /**
     * Counts rows bound outside drag mode, capped at the list's last visible position, and reset
     * to zero whenever a row is bound in drag mode.
     */
    private int animatedRowCount = 0;
    /**
     * Delays playing-state updates; every new audio state first clears whatever it still holds.
     */
    private final Handler audioStateHandler = new Handler();
    /**
     * Sent to the song screen as extraFromMessages; it is initialized false and not reassigned in
     * this class.
     */
    protected boolean shouldRefresh = false;

    /**
     * The send button appears only when this is true, the playlist id is positive and the adapter
     * has items.
     */
    protected boolean showSendButton = false;

    /**
     * Finds where the clicked song sits in the adapter's media list by comparing ids; the first
     * match wins and, if none matches, the index stays 0. Example: ids [7, 12, 9] and a click on
     * the row holding 9 give index 2.
     */
    private void openSongActivity(View view, int position) {
        RankedMedia item = adapter.getItemAt(position);
        Media clicked = item.getMedia();

        // A row without a Media does nothing on click.
        if (clicked != null) {
            ArrayList<Media> media = adapter.getMedia();
            String tag = getPlaylistTag();
            int index = 0;
            for (int i = 0; i < media.size(); i++) {
                Media current = media.get(i);
                if (clicked.getId().equals(current.getId())) {
                    index = i;
                    break;
                }
            }
            // The list is stored in app before startActivity, so it pairs with the index extra
            // sent below.
            app.setMediaList(media, getPlaylistId(playlist));

            Intent i = new Intent(this, SongActivityLibrary.class)
                    .putExtra(IntentConstants.extraPlaylistTag, tag)
                    .putExtra(IntentConstants.extraSongContext, getIntent().getStringExtra(IntentConstants.extraSongContext))
                    .putExtra(IntentConstants.extraFromMessages, shouldRefresh)
                    .putExtra(IntentConstants.extraIndex, index);
            // Adds the playlist id and name as extras on the intent.
            addPlaylistExtras(i);

            startActivity(i);
        }
    }

    /**
     * For each checked list position, sends two service requests: one to remove the song from this
     * playlist in the database and one to drop the same media id from the audio service. The
     * adapter itself is not changed here; the list reloads when the action mode ends, because
     * onDestroyActionMode restarts the loader.
     */
    private void deleteSelectedItems(final ArrayList<Integer> checked) {
        for (int i = 0; i < checked.size(); i++) {
            RankedMedia item = (RankedMedia) listView.getItemAtPosition(checked.get(i));
            // Positions with no item behind them are skipped.
            if (item != null) {
                Media md = item.getMedia();
                startService(new Intent(DraggablePlaylistActivity.this, DBIntentService.class)
                        .setAction(IntentConstants.actionRemoveFromPlaylist)
                        .putExtra(IntentConstants.extraPlaylistId, playlist.getId())
                        .putExtra(IntentConstants.extraMediaId, md.getId())
                        .putExtra(IntentConstants.extraArtistName, md.getTitle())
                        .putExtra(IntentConstants.extraTitle, md.getAlbum())
                        .putExtra(IntentConstants.extraVideoId, md.getGenre())
                        .putExtra(IntentConstants.extraLocation, "playlist"));
                startService(new Intent(this, MusicAudioServiceForground.class)
                        .setAction(IntentConstants.actionRemoveMediaById).putExtra(IntentConstants.extraId, md.getId()));
            }
        }
    }

    /**
     * Row adapter over RankedMedia that also serves as the undo adapter for swipe-dismiss. It
     * carries the playing-media state used to draw equalizers and a drag flag read through
     * isActive.
     */
    protected class PlaylistAdapter extends ArrayListAdapter<RankedMedia>
            implements com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter {
        /**
         * isPlaying chooses between the playing and paused equalizer; playingMediaId is compared
         * with each Media's sender key in getView.
         */
        private boolean isPlaying;
        private final Context context;
        private String playingMediaId;
        private boolean dragEnabled = false;

        /**
         * onCreate passes true for sortOnAdd only when the playlist id is positive.
         */
        PlaylistAdapter(Context context, boolean sortOnAdd) {
            this.context = context;
            this.sortOnAdd = sortOnAdd;
        }

        @Override
        public View getUndoView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when one is given, so undo_row is inflated only once per
            // view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.undo_row, parent, false);
            }

            return convertView;
        }

        @Override
        public View getUndoClickView(View convertView) {
            return convertView.findViewById(R.id.undo_row_undobutton);
        }

        @Override
        public void swapItems(int positionOne, int positionTwo) {
            // Ranks stay tied to positions while the items move. Example: rows at positions 0
            // (rank 3) and 1 (rank 5); after the swap the item formerly at 0 sits at 1 with rank
            // 5, so reading ranks by position still gives 3, 5 while the ids change order.
            final int posOneRank = ((RankedMedia) getItemAt(positionOne)).getRank();
            final int posTwoRank = ((RankedMedia) getItemAt(positionTwo)).getRank();

            // the two items exchange their ranks along with their positions
            ((RankedMedia) getItemAt(positionOne)).setRank(posTwoRank);
            ((RankedMedia) getItemAt(positionTwo)).setRank(posOneRank);

            super.swapItems(positionOne, positionTwo);
        }

        /**
         * Returns true only when isPlaying is non-null; the media id is stored either way but does
         * not affect the result. setPlayingMedia passes a primitive boolean, which boxes to
         * non-null, so calls from there always return true.
         */
        public boolean setPlayingMediaState(String playingMediaId, Boolean isPlaying) {
            boolean result = false;

            if (isPlaying != null) {
                this.isPlaying = isPlaying.booleanValue();
                result = true;
            }
            if (!StringUtils.equals(playingMediaId, this.playingMediaId)) {
                this.playingMediaId = playingMediaId;
            }

            return result;
        }

        /**
         * Stores the flag and reports whether it changed: going from false to true returns true,
         * and passing true again returns false.
         */
        @Override
        public boolean check(boolean enabled) {
            final boolean dragEnabledChanged = (dragEnabled != enabled);
            dragEnabled = enabled;
            return dragEnabledChanged;
        }

        @Override
        public boolean isActive() {
            return dragEnabled;
        }

        /**
         * Builds a new list in row order; a row without a Media adds null at that position.
         */
        public ArrayList<Media> getMedia() {
            ArrayList<Media> result = new ArrayList<>();
            for (int i = 0, len = getCount(); i < len; i++) {
                result.add(getItemAt(i).getMedia());
            }
            return result;
        }

        /**
         * The RankedMedia hash code, widened to long, serves as the row id; together with
         * hasStableIds the id follows the object rather than its position, which matters when rows
         * are swapped.
         */
        @Override
        public long getItemId(int position) {
            return ((RankedMedia) getItemAt(position)).hashCode();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowViewHolder viewHolder;

            // A new view gets a RowViewHolder stored as its tag; a recycled view reuses the holder
            // from its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_songs_item, parent, false);

                viewHolder = new RowViewHolder(convertView);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RowViewHolder) convertView.getTag();
            }
            viewHolder.rootView.setBackgroundResource(R.drawable.message_bg_activated);

            RankedMedia item = getItemAt(position);
            if (item != null && item.getMedia() != null) {
                viewHolder.primaryText.setText(item.getMedia().getAlbum());
                viewHolder.secondaryText.setText(item.getMedia().getTitle());
            }

            // The drag layout applies only in drag mode and for positive playlist ids. Both
            // branches set background, handle visibility and cover margin, because a recycled view
            // may still carry the other layout.
            if (inDragMode && playlist.getId() > 0) {
                animatedRowCount = 0;
                viewHolder.rootView.setBackgroundResource(R.drawable.playlist_bg_activated);

                viewHolder.dragAndDropTouchView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.coverImage.getLayoutParams();
                params.leftMargin = (int) getResources().getDimension(R.dimen.playlists_drag_and_drop_view_width);
                viewHolder.coverImage.setLayoutParams(params);
            } else {
                // Outside drag mode the counter grows by one per bound row until it reaches the
                // last visible position.
                if (animatedRowCount < listView.getLastVisiblePosition()) {
                    animatedRowCount++;
                }
                viewHolder.rootView.setBackgroundResource(R.drawable.message_bg_activated);

                viewHolder.dragAndDropTouchView.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.coverImage.getLayoutParams();
                params.leftMargin = 0;
                viewHolder.coverImage.setLayoutParams(params);
            }
            // A blank path loads the default profile image, and a non-blank path is converted to a
            // Uri; a null path skips loading altogether.
            if (item != null && item.getMedia() != null && item.getMedia().getImagePath() != null) {
                String imagePath = item.getMedia().getImagePath();

                Picasso picasso = Picasso.with(DraggablePlaylistActivity.this);
                (StringUtils.isBlank(imagePath) ? picasso.load(R.drawable.profile_default) : picasso.load(MessengerUtils.toUri(imagePath)))
                        .resizeDimen(R.dimen.songs_item_image_size, R.dimen.songs_item_image_size)
                        .centerCrop()
                        .transform(new CircleTransform())
                        .placeholder(R.drawable.profile_default)
                        .into(viewHolder.coverImage);
            }

            // The equalizer shows only on the row whose sender key equals playingMediaId; the key
            // is built in populateFromCursor from the playlist tag and the media id. Every other
            // row stops the animation, hides both images and resets their layout params.
            if (playingMediaId == null || item == null || item.getMedia() == null ||
                    item.getMedia().sender == null ||
                    !playingMediaId.equals(item.getMedia().sender)) {
                if (viewHolder.equalizerAnimation.isRunning()) {
                    viewHolder.equalizerAnimation.stop();
                }
                viewHolder.equalizerImage.setVisibility(View.GONE);
                viewHolder.equalizerPausedImage.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                viewHolder.equalizerImage.setLayoutParams(params);
                viewHolder.equalizerPausedImage.setLayoutParams(params);
            } else {
                // While playing, the animated equalizer shows; when paused, the paused image shows
                // instead.
                viewHolder.equalizerAnimation.start();
                viewHolder.equalizerImage.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
                viewHolder.equalizerPausedImage.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }
    }

    private void bindViews() {
        rootView = (ViewGroup) findViewById(R.id.root_view);
        actionBarView = (ABView) findViewById(R.id.ab_view);

        sendPlaylistButton = (FrameLayout) findViewById(R.id.btn_send_playlist);
        listView = (DynamicListView) findViewById(R.id.list);

        // The title comes from the intent first; loadPlaylist replaces it with the playlist name
        // when that name is not blank.
        actionBarView.setTitle(getIntent().getStringExtra(IntentConstants.extraTitle));
    }

    private void setupSendButton() {
        sendPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // The current rows are stored in app under the playlist id before the contacts
                    // screen opens with the send-playlist flags.
                    app.setMediaList(adapter.getMedia(), playlist.getId());
                    Intent contactIntent = new Intent(DraggablePlaylistActivity.this, ContactsActivity.class)
                            .putExtra(IntentConstants.extraFromCreate, false)
                            .putExtra(IntentConstants.extraSendPlaylist, true)
                            .putExtra(IntentConstants.extraTitle, playlist.getName())
                            .putExtra(IntentConstants.extraFromForward, true);
                    startActivity(contactIntent);
                }
            }
        });
    }

    private void restartLoader2() {
        Log.e("drag", "restartLoader ");
        // Restarting reruns onCreateLoader with fresh args built from the current playlist, and
        // the result arrives in onLoadFinished.
        getLoaderManager().restartLoader(getLoaderId(), getLoaderArgs(), this);
    }

    protected void loadPlaylist() {
        // The playlist comes from app's current playlist; every later call that builds ids, tags
        // or args reads this field.
        playlist = app.getCurrentPlaylist();
        Log.e("elad", "initArguments " + playlist.getName());

        if (playlist != null) {
            String name = playlist.getName();
            if (StringUtils.isNotBlank(name)) {
                actionBarView.setTitle(name);
            }
        }

        actionBarView.setTitleMargin(0f);
    }

    protected void addPlaylistExtras(Intent intent) {
        // Adds the playlist id and name; openSongActivity calls it for the song screen.
        intent.putExtra(IntentConstants.extraPlaylistId, playlist.getId());
        intent.putExtra(IntentConstants.extraForceTitle, playlist.getName());
    }

    /**
     * Rebuilds the rows only when the cursor's row count differs from the adapter's; with equal
     * counts the current items and their order stay as they are. Columns 1 to 9 are read by
     * position and must match the SELECT order in onCreateLoader: media_id, artist, title,
     * image_path, media_path, duration, video_id, video_type, selected_image_path. The sort and
     * username columns are looked up by name.
     */
    public void populateFromCursor(Loader<Cursor> loader, Cursor cursor) {
        cursorLoader = (DataCursorLoader) loader;
        Log.e("drag", "onLoadFinished ");
        if (adapter != null && cursor != null && cursor.getCount() != adapter.getCount()) {
            adapter.clearItems();

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                Log.e("drag", "onLoadFinished 222222");
                final int sortColumnIndex = cursor.getColumnIndex("sort");

                do {
                    Long id = cursor.getLong(1);
                    String artist = cursor.getString(2);
                    String title = cursor.getString(3);
                    String imagePath = cursor.getString(4);
                    String mediaPath = cursor.getString(5);
                    Long duration = cursor.getLong(6);
                    String videoId = cursor.getString(7);
                    String videoType = cursor.getString(8);
                    String videoImagePath = cursor.getString(9);
                    String username = cursor.getString(cursor.getColumnIndex("username"));
                    // The sender key is built with the audio service's helper from this screen's
                    // tag and the media id, so getView can compare it with the playing id.
                    String sender = MusicAudioServiceForground.buildMediaIdKey(getPlaylistTag(), id);
                    Media temp = new Media(id, artist, null, title, mediaPath, imagePath, duration,
                            videoId, videoType, videoImagePath, username);
                    temp.sender = sender;

                    // The rank comes from the sort column: the constant 1 for recent and most
                    // played, otherwise the stored sort or the row id.
                    RankedMedia mm = new RankedMedia(temp, cursor.getInt(sortColumnIndex));
                    adapter.addItem(mm);

                } while (cursor.moveToNext());
            }
        }

        // Runs even when no rebuild happened: an empty recent or most-played list closes the
        // screen.
        if ((PlaylistLoader.RECENT_ID.equals(playlist.getId()) || PlaylistLoader.MOST_PLAYED_ID.equals(playlist.getId())) && adapter.isEmpty()) {
            finish();
        }

        // The button shows only when showSendButton is set, the playlist id is positive and there
        // are rows; otherwise it is hidden.
        if (showSendButton && playlist.getId() > 0 && !adapter.isEmpty()) {
            sendPlaylistButton.setVisibility(View.VISIBLE);
        } else {
            sendPlaylistButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rows are redrawn only when the adapter accepts the state change.
     */
    protected void setPlayingMedia(String playingMediaId, boolean isPlaying) {
        if (adapter != null && adapter.setPlayingMediaState(playingMediaId, isPlaying)) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One loader id is used for both initLoader and restartLoader.
     */
    protected int getLoaderId() {
        return 0;
    }

    /**
     * The playlist id stored here is read back in onCreateLoader to choose the query.
     */
    protected Bundle getLoaderArgs() {
        final Bundle args = new Bundle();
        args.putInt(IntentConstants.extraPlaylistId, playlist.getId());
        return args;
    }

    /**
     * Example: a playlist named "Road" gives "DraggablePlaylistActivity_Road". The class literal
     * keeps the same prefix in subclasses.
     */
    protected String getPlaylistTag() {
        return String.format("%s_%s", DraggablePlaylistActivity.class.getSimpleName(), playlist.getName());
    }

    /**
     * The equalizer and the right icon are never visible together.
     */
    protected void setRightIconVisible(boolean isEqualizerVisible) {
        actionBarView.setEqualizerVisible(isEqualizerVisible, true);
        actionBarView.getIvRight().setVisibility(isEqualizerVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Dismissed positions arrive in reverse sorted order, so removing the highest first keeps the
     * lower indexes valid. Example: [5, 2] removes position 5, then 2. Only the adapter changes
     * here.
     */
    private class ItemRemovalListener implements com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback {
        private final ArrayListAdapter<RankedMedia> adapter;

        public ItemRemovalListener(PlaylistAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onDismiss(final ViewGroup listView, final int[] reverseSortedPositions) {
            for (int position : reverseSortedPositions) {
                adapter.removeItemAt(position);
            }
        }
    }

    /**
     * After any move, sends the whole list of media ids and ranks in row order, read from the
     * outer adapter rather than the field. Because swapItems keeps ranks tied to positions, the
     * rank list keeps its order while the ids change. Example: ids [4, 8] with ranks [1, 2] become
     * ids [8, 4] with ranks [1, 2].
     */
    private class PlaylistMoveListener implements
            com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener {
        private final ArrayListAdapter<RankedMedia> adapter;

        public PlaylistMoveListener(PlaylistAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onItemMoved(final int originalPosition, final int newPosition) {
            ArrayList<String> mediaIdsList = new ArrayList<>();
            ArrayList<String> mediaOrderList = new ArrayList<>();
            ArrayList<RankedMedia> items = (ArrayList<RankedMedia>) DraggablePlaylistActivity.this.adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                mediaIdsList.add(String.valueOf(items.get(i).getMedia().getId()));
                mediaOrderList.add(String.valueOf(items.get(i).getRank()));
            }

            startService(new Intent(DraggablePlaylistActivity.this, DBIntentService.class)
                    .setAction(IntentConstants.actionUpdateSinglePlaylistOrder)
                    .putExtra(IntentConstants.extraPlaylist, playlist.getId())
                    .putStringArrayListExtra(IntentConstants.extraIdsList, mediaIdsList)
                    .putStringArrayListExtra(IntentConstants.extraOrderList, mediaOrderList));
        }
    }

    /**
     * Restarts the playlist query when library data is invalidated; it is also called from the
     * anonymous subscriber.
     */
    @Subscribe
    public void libraryDataInvalidated(final LibraryDataInvalidatedEvent event) {
        restartLoader2();
    }

    /**
     * Order matters: views are bound and the playlist loaded before the adapter, which needs the
     * playlist id, and the loader starts only after the adapter exists, so populateFromCursor has
     * rows to fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        bundleExtras = getIntent().getBundleExtra(IntentConstants.extraReplyBundle);

        bindViews();
        loadPlaylist();
        setupSendButton();

        adapter = new PlaylistAdapter(this, playlist.getId() > 0);
        // Swipe dismissal goes through ItemRemovalListener, which removes rows from the adapter
        // only.
        dragAdapter = new com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter(adapter, this,
                new ItemRemovalListener(adapter));
        animationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(dragAdapter);
        animationAdapter.setAbsListView(listView);
        animationAdapter.getViewAnimator().setInitialDelayMillis(300);

        // listView gets the fade-in adapter, which wraps the swipe adapter, which wraps the row
        // adapter.
        listView.setAdapter(animationAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        getLoaderManager().initLoader(getLoaderId(), getLoaderArgs(), this);

        // Subscriber for audio-service, playback, library and upload events.
        BusHolder.getBus().register(eventSubscriber = new Object() {
            @Subscribe
            public void onAudioServiceTerminated(final AudioServiceTerminatedEvent event) {
                // With the audio service gone, the right icon replaces the equalizer.
                setRightIconVisible(false);
            }

            @Subscribe
            public void onAudioStateChanged(final FlaggedText state) {
                if (state != null) {
                    // Each new state cancels any pending delayed update, so only the latest state
                    // is applied. A dirty state clears the playing row at once; a selected state
                    // is applied after 750 ms; an unselected state is applied at once.
                    audioStateHandler.removeCallbacksAndMessages(null);
                    if (state.dirty) {
                        setPlayingMedia(null, false);
                        setRightIconVisible(state.selected);
                    } else if (state.selected) {
                        audioStateHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setPlayingMedia(state.label, state.selected);
                                setRightIconVisible(state.selected);
                            }
                        }, 750);
                    } else {
                        setPlayingMedia(state.label, state.selected);
                        setRightIconVisible(state.selected);
                    }
                    // The title's right margin depends on whether audio is selected.
                    if (actionBarView != null) {
                        actionBarView.setTitleRightMargin(state.selected ?
                                getResources().getDimension(R.dimen.empty_view_horizontal_margin)
                                : getResources().getDimension(R.dimen.text_fields_dividers_horizontal_margin));
                    }
                }
            }

            @Subscribe
            public void onLibraryDataInvalidated(final LibraryDataInvalidatedEvent event) {
                // Reloads only after a loader has been created.
                if (cursorLoader != null) {
                    libraryDataInvalidated(event);
                }
            }

            @Subscribe
            public void onNewMessages(UploadState uploadState) {
                // The dialog appears only while the screen is resumed and the upload state is
                // enabled.
                if (isResumed && uploadState.isEnabled()) {
                    UiUtils.showNotificationDialog(DraggablePlaylistActivity.this, uploadState.priority, uploadState.title, uploadState.defaultId, uploadState.timestamp,
                            getSupportFragmentManager());
                }
            }
        });

        LayoutUtils.addGlobalLayoutListener(actionBarView.findViewById(R.id.up_wrapper),
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LayoutUtils.removeGlobalLayoutListener(actionBarView.findViewById(R.id.up_wrapper), this);
                    }
                });

        View emptyView = findViewById(R.id.empty);
        final TextView secondaryTitle = (TextView) emptyView.findViewById(R.id.empty_sub_title);
        String text = secondaryTitle.getText().toString();
        // The image span covers the one character at the tilde's position in the empty-view
        // subtitle, and a trailing space is appended to the text.
        int tempIndex = text.indexOf("~");

        SpannableString str = new SpannableString(text + " ");
        str.setSpan(new ImageSpan(DraggablePlaylistActivity.this, R.drawable.search_no_content), tempIndex, tempIndex + 1, 0);

        secondaryTitle.setText(str);
        listView.setEmptyView(emptyView);

        LayoutUtils.addGlobalLayoutListener(rootView, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LayoutUtils.removeGlobalLayoutListener(rootView, this);

                // pushes the empty view down to 45% of the full screen height
                View emptyView = listView.getEmptyView();
                DisplayMetrics metrics = LayoutUtils.getScreenMetrics(DraggablePlaylistActivity.this);
                int heightPixels = metrics.heightPixels;
                int statusBarHeight = LayoutUtils.getStatusBarHeight(DraggablePlaylistActivity.this);
                int navigationBarHeight = LayoutUtils
                        .getNavigationBarHeight(DraggablePlaylistActivity.this);
                // Example: 1800 px of screen, a 60 px status bar and a 120 px navigation bar give
                // (1800 + 60 + 120) × 0.45 = 891; with a 150 px action bar the top padding grows
                // by 891 − 210 = 681 px.
                float screenHeight = (heightPixels + statusBarHeight + navigationBarHeight) * 0.45f;

                int[] pos = new int[2];
                rootView.getLocationOnScreen(pos);
                emptyView.setPadding(0, (int) (screenHeight - (statusBarHeight + actionBarView.getHeight())) + emptyView.getPaddingTop(), 0, 0);
            }
        });

        // Registers this activity for libraryDataInvalidated and onMediaCoverChanged.
        BusHolder.getBus().register(this);

        AnalyticsTracker.getInstance().trackScreen("Playlist - Playlist Page");
        // drag setup
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Selecting items in the multi-choice action mode doubles as the drag mode: creating it
        // shows drag handles and enables dragging, and destroying it turns them off and reloads
        // the list.
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                // the action mode title holds the number of selected items
                if (mode.getTitle() == null) {
                    mode.setTitle(String.valueOf(1));
                } else {
                    // Example: a title of "2" and one unchecked item give "1". The first callback
                    // sets "1" whatever the checked state.
                    int input = Integer.parseInt(mode.getTitle().toString());
                    if (checked) {
                        input++;
                    } else {
                        input--;
                    }
                    mode.setTitle(String.valueOf(input));
                }
                mode.invalidate();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                boolean handled = false;

                // The checked array can hold false entries for unchecked positions, so only true
                // values are collected.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                ArrayList<Integer> selected = new ArrayList<>();
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        selected.add(checked.keyAt(i));
                    }
                }

                switch (item.getItemId()) {
                    case R.id.action_delete:
                        deleteSelectedItems(selected);
                        // Finishing the mode runs onDestroyActionMode, which restarts the loader
                        // and posts a library invalidation.
                        mode.finish();
                        handled = true;
                        break;
                    default:
                        break;
                }

                return handled;
            }

            @Override
            public boolean onCreateActionMode(ActionMode inMode, Menu menu) {
                // Kept so onPause can finish the mode.
                actionMode = inMode;
                final MenuInflater inflater = inMode.getMenuInflater();
                inflater.inflate(R.menu.action_mode_single_playlist, menu);
                // Dragging is enabled only for positive playlist ids.
                if (playlist.getId() > 0) {
                    listView.enableDragAndDrop();
                }

                if (sendPlaylistButton != null) {
                    sendPlaylistButton.setVisibility(View.GONE);
                }
                // Drag starts from a touch on the row's root view, and moves are reported to
                // PlaylistMoveListener; a click still opens the song.
                listView.setDraggableManager(new com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager(R.id.root_view));
                listView.setOnItemMovedListener(new PlaylistMoveListener(adapter));
                listView.setOnItemLongClickListener(new ItemLongClickListener(listView));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        openSongActivity(view, position);
                    }
                });

                // Rows are redrawn so getView shows the drag handles.
                inDragMode = true;
                adapter.notifyDataSetChanged();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing the title restarts the counter at 1 in the next mode.
                mode.setTitle(null);
                if (playlist.getId() > 0) {
                    listView.disableDragAndDrop();
                }
                // The send button comes back only when the same conditions as in
                // populateFromCursor hold.
                if (showSendButton && sendPlaylistButton != null && adapter != null && adapter.getCount() > 0) {
                    sendPlaylistButton.setVisibility(View.VISIBLE);
                }

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        openSongActivity(view, position);
                    }
                });

                inDragMode = false;
                adapter.notifyDataSetChanged();
                // The posted event also reaches this activity's own subscribers.
                restartLoader2();
                BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode,
                                               Menu menu) {
                // Returning false means nothing in the menu changed.
                return false;
            }
        });
    }

    /**
     * Builds one of three queries, all selecting their columns in the same order so
     * populateFromCursor's fixed indexes apply. Recent and most played use a constant sort of 1
     * and no selection args; other playlists bind the playlist id as the single argument.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String query = "";
        String[] selectionArgs = null;
        Integer playlistId = args.getInt(IntentConstants.extraPlaylistId);
        if (PlaylistLoader.RECENT_ID.equals(playlistId)) {
            query = "SELECT        m.rowid AS _id, rm.media_id AS media_id, m.artist, "
                    + "m.title, m.image_path, m.media_path, m.duration, m.video_id, m.video_type, "
                    + "m.selected_image_path, 1 as sort, m.username   FROM        recent_medias rm "
                    + "   INNER JOIN       medias m    ON        rm.media_id = m.media_id "
                    + "ORDER BY rm.id DESC";
        } else if (PlaylistLoader.MOST_PLAYED_ID.equals(playlistId)) {
            // Most played lists only songs viewed at least once and not hidden, most viewed first,
            // with ties broken by most recently played, up to Session.MOST_PLAYED_LIMIT rows.
            query = "SELECT        rowid AS _id, media_id, artist, "
                    + "title, image_path, media_path, duration, video_id, video_type, "
                    + "selected_image_path, 1 as sort, username   FROM       most_played "
                    + "   WHERE view_count > 0 AND hidden_in_most_played != 1 "
                    + "  ORDER BY view_count DESC, last_played DESC"
                    + "    LIMIT " + Session.MOST_PLAYED_LIMIT;
        } else {
            // The sort column falls back to the row id when no sort is stored, and rows come back
            // in row id order.
            query = "SELECT playlist_medias.rowid AS _id, playlist_medias.media_id, medias.artist, medias.title, medias.image_path, "
                    + "medias.media_path, medias.duration, medias.video_id, medias.video_type, medias.selected_image_path, "
                    + "IFNULL(playlist_medias.sort, playlist_medias.rowid) as sort, medias.username "
                    + " FROM playlist_medias INNER JOIN medias ON "
                    + "   playlist_medias.media_id = medias.media_id WHERE "
                    + "   playlist_id=? ORDER BY "
                    + "   playlist_medias.rowid";
            selectionArgs = new String[]{String.valueOf(playlistId)};
        }

        // The loader is kept in cursorLoader; its presence lets the anonymous subscriber act on
        // library invalidations.
        cursorLoader = new DataCursorLoader(this, DatabaseHelper.getInstance(), query, selectionArgs);
        return cursorLoader;
    }

    @Override
    protected void onDestroy() {
        // Both subscribers registered in onCreate are removed.
        BusHolder.getBus().unregister(eventSubscriber);
        BusHolder.getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
        openSongActivity(view, position);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Returns false, so this listener does not consume the long press.
        return false;
    }


    @Override
    public void onLoadFinished(Loader loader, Object object) {
        // The result is cast to Cursor and passed on to populateFromCursor.
        populateFromCursor(loader, (Cursor) object);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Subscribe
    public void onMediaCoverChanged(final MediaCoverChangedEvent event) {
        // Restarts the loader when a media cover changes.
        restartLoader2();
    }

    @Override
    protected void onPause() {
        isResumed = false;

        // Finishing an open action mode runs onDestroyActionMode, which turns off dragging and
        // reloads the list.
        if (actionMode != null) {
            actionMode.finish();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        // Requests the current audio state from the audio service each time the screen resumes.
        startService(new Intent(DraggablePlaylistActivity.this, MusicAudioServiceForground.class)
                .setAction(IntentConstants.actionRequestAudioState));
    }

}
