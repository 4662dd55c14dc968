/*
 * Abstract base for screens that list media rows from a cursor loader and open the song screen
 * when a row is tapped. onCreate inflates the layout, binds the views, runs the onBeforeLoad hook,
 * then setupList builds the subclass's adapter and starts the loader, whose cursor swapCursor
 * hands to that adapter. An anonymous bus subscriber, registered in onCreate and unregistered in
 * onDestroy, reacts to audio state, library invalidation and upload events by marking the playing
 * row and switching the action bar's equalizer. onResume sends a request-audio-state action to the
 * foreground audio service.
 */
package com.brimevan.android.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brimevan.android.R;
import com.brimevan.android.adapters.MediaCursorAdapter;
import com.brimevan.android.events.AudioServiceTerminatedEvent;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.DataCursorLoader;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.LinearLayoutRootView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public abstract class MediaListActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    protected ABView actionBar;
    protected LinearLayoutRootView rootView;
    protected ListView listView;
    protected MediaCursorAdapter adapter;
    /**
     * Set only when a load finishes, so the invalidation subscriber ignores events that arrive
     * before the first load.
     */
    protected DataCursorLoader cursorLoader;
    /**
     * Keeps the exact subscriber instance so onDestroy can unregister the same object that
     * onCreate registered.
     */
    protected Object audioListener;
    /**
     * Reply bundle from the launching intent, read in onCreate before the views and list are set
     * up; null when the intent carries none.
     */
    protected Bundle extras;
    /**
     * True between onResume and onPause; upload events show a dialog only while this is true.
     */
    protected boolean resumed;

    /**
     * Needs setContentView to have run first, because every view comes from the inflated layout.
     */
    protected void initViews() {
        rootView = (LinearLayoutRootView)findViewById(R.id.root_view);
        actionBar = (ABView)findViewById(R.id.ab_view);
        listView = (ListView)findViewById(R.id.list);

        actionBar.setTitle(getIntent().getStringExtra(IntentConstants.extraTitle));
        actionBar.setTitleMargin(0);
    }

    // Hook for subclasses to add extras to the song intent before it is started
    protected void prepareIntent(Intent i) {}

    /**
     * Casts the loader to DataCursorLoader, so a loader of any other type throws here; the cursor
     * is dropped if no adapter exists yet.
     */
    public void swapCursor(Loader<Cursor> loader, Cursor data) {
        cursorLoader = (DataCursorLoader)loader;
        if (adapter != null) adapter.swapCursor(data);
    }

    /**
     * The adapter reports whether the playing key actually changed, and the list is redrawn only
     * then, which avoids a full refresh on repeated identical states.
     */
    protected void updateSelection(String label, boolean selected) {
        if (adapter != null) {
            if (adapter.updatePlayingKey(label, Boolean.valueOf(selected))) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The equalizer and the right icon take turns: true shows the equalizer and hides the icon
     * (GONE), false does the reverse.
     */
    protected void setRightIconVisible(boolean visible) {
        actionBar.setEqualizerVisible(visible, true);
        actionBar.getIvRight().setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    protected void onBeforeLoad() {}

    /**
     * The adapter must exist before initLoader, because the loader callbacks swap their cursor
     * into it; a missing list view only skips the binding, not the load.
     */
    protected void setupList() {
        adapter = createAdapter();
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        }
        getLoaderManager().initLoader(getLoaderId(), getLoaderArgs(), this);
    }

    protected abstract MediaCursorAdapter createAdapter();
    protected abstract int getLoaderId();
    protected abstract String getSourceId();
    protected Bundle getLoaderArgs() { return null; }
    protected abstract void libraryDataInvalidated(LibraryDataInvalidatedEvent event);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initViews, and onBeforeLoad runs before setupList so subclasses
        // can prepare state that the adapter or loader reads.
        setContentView(R.layout.activity_playlist);

        extras = getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
        initViews();
        onBeforeLoad();
        setupList();

        BusHolder.getBus().register(audioListener = new Object() {
            // Created on the thread running onCreate, so its delayed posts run on the main thread.
            private final Handler audioStateHandler = new Handler();

            @Subscribe
            public void onAudioServiceTerminated(AudioServiceTerminatedEvent event) {
                setRightIconVisible(false);
            }

            @Subscribe
            public void onAudioStateChanged(final FlaggedText state) {
                // A newer state replaces any selection still waiting to be applied.
                audioStateHandler.removeCallbacksAndMessages(null);
                // A dirty state clears any highlighted row (null label, false) and sets the icon
                // from the state's selected flag.
                if (state != null && state.dirty) {
                    updateSelection(null, false);
                    setRightIconVisible(state.selected);
                }
                else {
                    // A selected state waits 750 ms; because pending posts are removed above, two
                    // selected states 300 ms apart apply only the second, 750 ms after it arrives.
                    if (state != null && state.selected) {
                        // Apply the new state after a short delay
                        audioStateHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateSelection(state.label, state.selected);
                                        setRightIconVisible(state.selected);
                                    }
                                });
                            }
                        }, 750L);
                    }
                    else {
                        // Deselection is applied at once, with no delay.
                        updateSelection(state.label, state.selected);
                        setRightIconVisible(state.selected);
                    }
                }
            }

            // Update dataset
            @Subscribe
            public void onLibraryDataInvalidated(LibraryDataInvalidatedEvent event) {
                // Skipped until a first load has finished and set cursorLoader.
                if (cursorLoader != null && event != null) libraryDataInvalidated(event);
            }

            @Subscribe
            public void onNewMessages(UploadState event) {
                // Dialogs appear only while the activity is resumed and the event reports itself
                // enabled.
                if (resumed && event != null && event.isEnabled()) {
                    UiUtils.showNotificationDialog(
                            MediaListActivity.this,
                            event.priority,
                            event.title,
                            event.defaultId,
                            event.timestamp,
                            getSupportFragmentManager());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        BusHolder.getBus().unregister(audioListener);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a Media tag are ignored.
        Media media = (Media)view.getTag(R.id.TAG_MEDIA);
        if (media != null) {
            ArrayList<Media> mediaList = adapter.getMediaList();

            String playlistTag = getSourceId();
            // The position comes from matching ids in the adapter's list; if no id matches, the
            // index stays 0, so the first item is opened.
            int index = 0;
            for (int m = 0; m < mediaList.size(); m++) {
                Media item = mediaList.get(m);
                if (media.getId().equals(item.getId())) {
                    index = m;
                    break;
                }
            }

            // The whole adapter list, not only the tapped row, is handed to the application before
            // the song screen starts.
            app.setMediaList(mediaList, -1);

            Intent i = new Intent(this, SongActivityLibrary.class)
                    .putExtra(IntentConstants.extraPlaylistTag, playlistTag)
                    .putExtra(IntentConstants.extraSongContext, getIntent().getStringExtra(IntentConstants.extraSongContext))
                    .putExtra(IntentConstants.extraIndex, index);
            // Subclass extras are added after the base extras, so a subclass can overwrite them.
            prepareIntent(i);
            startActivity(i);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapCursor(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // On reset the adapter's cursor is cleared so it holds no stale data.
        if (adapter != null) adapter.swapCursor((Cursor)null);
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Flags the root view so that onResume's initialize call runs again after a pause.
        if (rootView != null) rootView.setShouldInit(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rootView != null) rootView.initialize();
        resumed = true;

        // Each resume asks the foreground audio service for the current audio state.
        startService(new Intent(this, MusicAudioServiceForground.class)
                .setAction(IntentConstants.actionRequestAudioState));
    }
}
