/*
 * Shows a playlist taken from the intent while a message is being composed, and hands its songs on
 * to the message flow. Tapping or long-pressing a row opens the song-creation screen with the
 * reply bundle marked as coming from the picker. The send button shares the whole playlist through
 * the database service and returns to the library's messages tab. Both paths read the reply bundle
 * loaded in onCreate, so the launching intent must carry it.
 */
package com.brimevan.android.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.brimevan.android.R;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.MediaCoverChangedEvent;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.Playlist;
import com.brimevan.android.services.DBIntentService;
import com.squareup.otto.Subscribe;

public class PlaylistPickerActivity extends DraggablePlaylistActivity {

    private Bundle shareBundle;

    @Override
    protected void loadPlaylist() {
        playlist = (Playlist) getIntent().getParcelableExtra(IntentConstants.extraPlaylist);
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

        actionBarView.setLeftImageResource(R.drawable.mm_back);
        actionBarView.setTitleMargin(0);

        shareBundle = getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
        // The send button is shown only when the reply bundle marks the create flow; the default
        // is false.
        showSendButton = shareBundle.getBoolean(".CREATE_FLOW", false);

        AnalyticsTracker.getInstance().trackScreen("Send - My - Playlists - Page");

        listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

        sendPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // The adapter's current media list and the playlist id are handed to the app
                    // before the send request starts.
                    app.setMediaList(adapter.getMedia(), playlist.getId());

                    startService(new Intent(PlaylistPickerActivity.this, DBIntentService.class)
                            .setAction(IntentConstants.actionSendPlaylist)
                            .putExtra(IntentConstants.extraTitle, getIntent().getStringExtra(IntentConstants.extraTitle))
                            .putExtra(IntentConstants.extraRecipients, shareBundle.getSerializable(IntentConstants.extraRecipients)));

                    // MediaPlayer.create returns null when the sound can't be prepared, hence the
                    // check; the player releases itself when playback completes.
                    MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.swoosh);
                    if (mp != null) {
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mp.start();
                    }

                    // CLEAR_TOP reuses a library activity already in the task and drops the
                    // screens above it; the extras open the messages tab.
                    startActivity(new Intent(PlaylistPickerActivity.this, LibraryActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra(IntentConstants.extraPage, LibraryActivity.LibraryTab.MESSAGES)
                            .putExtra(IntentConstants.extraFromCreate, true)
                            .putExtra(IntentConstants.extraWithAnimations, false));

                    finish();
                    overridePendingTransition(R.anim.activity_close_enter, R.anim.vertical_activity_close_exit);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Media media = adapter.getItemAt(position).getMedia();

        // Click and long click take the same path: mark the bundle as coming from the picker, log
        // analytics (the search event only when the intent says it came from search), then open
        // song creation. Rows without media are ignored.
        if (media != null) {

            shareBundle.putBoolean(IntentConstants.extraFromPicker, true);

            if (getIntent().getBooleanExtra("FromSearch", false)) {
                AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "My Music", "Search");
            }
            AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "My Music", "Playlists");
            AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "From Local", media.getPath() != null ? "YES" : "NO");

            MessengerUtils.openSongCreate(this, media, shareBundle);
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        Media media = adapter.getItemAt(position).getMedia();

        if (media == null)
            return false;

        shareBundle.putBoolean(IntentConstants.extraFromPicker, true);

        if (getIntent().getBooleanExtra("FromSearch", false)) {
            AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "My Music", "Search");
        }
        AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "My Music", "Playlists");
        AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "From Local", media.getPath() != null ? "YES" : "NO");

        MessengerUtils.openSongCreate(this, media, shareBundle);

        // Returning true consumes the long press.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Removes every entry the parent added, so no context menu items are shown on this screen.
        menu.clear();
    }
}
