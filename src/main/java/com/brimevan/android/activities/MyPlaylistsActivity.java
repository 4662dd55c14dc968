/*
 * Hosts PlaylistsFragment2 in a fragment container and reacts to bus events while visible.
 * onCreate adds the fragment once, with the intent's reply bundle plus the create-flow flag as its
 * arguments. While the activity is resumed, FlaggedText events toggle the title bar equalizer and
 * enabled UploadState events show a notification dialog. Each onResume also sends the foreground
 * audio service a request-audio-state action.
 */
package com.brimevan.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.brimevan.android.R;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.messages.PlaylistsFragment2;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;
import com.squareup.otto.Subscribe;

public class MyPlaylistsActivity extends BaseActivity {

    private ABView abView;

    /**
     * True only between onResume and onPause. It gates the notification dialog so the dialog is
     * never shown while the activity is not in front.
     */
    private boolean resumed = false;

    @Subscribe
    public void onAudioStateChanged(FlaggedText text) {
        if (abView != null && text != null)
            abView.setEqualizerVisible(text.selected, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_playlists);

        abView = (ABView) findViewById(R.id.ab_view);
        abView.setTitleMargin(0);

        boolean createFlow = getIntent().getBooleanExtra(".CREATE_FLOW", false);

        if (findViewById(R.id.fragment_container) != null) {

            // On recreation the fragment manager restores the existing fragment, so adding another
            // one here would stack a duplicate.
            if (savedInstanceState != null) {
                return;
            }

            // Create a new Fragment to be placed in the activity layout
            PlaylistsFragment2 playlistsFragment = new PlaylistsFragment2();

            // pass the reply bundle from the Intent to the fragment as arguments
            Bundle bundle = getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
            // The create-flow flag read above is copied into the fragment arguments under the same
            // key.
            bundle.putBoolean(".CREATE_FLOW", createFlow);
            playlistsFragment.setArguments(bundle);

            // place the fragment in the 'fragment_container' view
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, playlistsFragment).commit();
        }
    }

    @Subscribe
    public void onNewMessages(UploadState state) {
        if (resumed && state != null && state.isEnabled()) {
            UiUtils.showNotificationDialog(MyPlaylistsActivity.this,
                    state.priority, state.title, state.defaultId, state.timestamp,
                    getSupportFragmentManager());

        }
    }

    @Override
    protected void onPause() {
        BusHolder.getBus().unregister(this);
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration comes before the service request, so any FlaggedText posted afterwards
        // reaches onAudioStateChanged.
        BusHolder.getBus().register(this);
        resumed = true;
        startService(new Intent(this, MusicAudioServiceForground.class)
                .setAction(IntentConstants.actionRequestAudioState));
    }
}
