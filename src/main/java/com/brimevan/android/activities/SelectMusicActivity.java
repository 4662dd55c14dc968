package com.brimevan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import com.brimevan.android.R;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.network.SearchRequest;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;
import com.squareup.otto.Subscribe;

import java.util.LinkedHashSet;

/**
 * Hosts an explore fragment for choosing music; talks to the foreground audio service through
 * intents and receives bus events only while resumed.
 */
public class SelectMusicActivity extends BaseActivity {


    private ABView abView;
    private Bundle extras;
    /**
     * Cancelled and cleared in onStop; nothing in this class assigns it.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Like countDownTimer, cancelled and set to null in onStop.
     */
    private SearchRequest pendingTimer;
    /**
     * Set in onCreate when a reply bundle arrives, so onBackPressed plays the close animation that
     * pairs with the vertical open animation.
     */
    private boolean hasBundleTransition = false;
    /**
     * True only between onResume and onPause; onNewMessages uses it to avoid showing dialogs while
     * the screen is not in the foreground.
     */
    private boolean resumed = false;

    @Subscribe
    public void onAudioStateChanged(FlaggedText flaggedText) {
        if(abView != null) {
            abView.setEqualizerVisible(flaggedText.selected, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Tells the audio service to terminate before leaving, the same as the toolbar's left
        // action does.
        startService(new Intent(SelectMusicActivity.this, MusicAudioServiceForground.class).setAction(IntentConstants.actionTerminate));
        super.onBackPressed();
        if (hasBundleTransition) {
            // Must come after super.onBackPressed so it replaces the default close animation.
            overridePendingTransition(R.anim.activity_close_enter, R.anim.vertical_activity_close_exit);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        extras = getIntent().getExtras();
        // Lets the screen open with no extras; the recipients and fragment flags are then put into
        // an empty Bundle.
        if (extras == null) extras = new Bundle();
        LinkedHashSet recipients = (LinkedHashSet) getIntent().getSerializableExtra(IntentConstants.extraRecipients);
        extras.putSerializable(IntentConstants.extraRecipients, recipients);
        // Only checked for null below, to pick the vertical transition; its contents are not read.
        Bundle bundle = getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
        setContentView(R.layout.activity_select_music);

        abView = (ABView) findViewById(R.id.ab_view);
        abView.setTitleMargin(0.0f);
        abView.setLeftAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startService(new Intent(SelectMusicActivity.this, MusicAudioServiceForground.class).setAction(IntentConstants.actionTerminate));
                finish();
            }
        });


        if (bundle != null) {
            hasBundleTransition = true;
            overridePendingTransition(R.anim.vertical_activity_open_enter, R.anim.activity_open_exit);
        }

        boolean showResults = getIntent().getBooleanExtra(".CREATE_FLOW", false);
        if (findViewById(R.id.explore_fragment_container) != null) {

            if (savedInstanceState != null) {
                // On recreation the fragment manager restores the existing fragment, so adding
                // another would stack a duplicate in the container.
                return;
            }

            ExploreFragment firstFragment = new ExploreFragment();


            int mediasCount = Prefs.getIntegerPref("MEDIAS_COUNT",0);
            int mostPlayedCount =  Prefs.getIntegerPref("MOST_PLAYED_COUNT",0);
            // Playlists show if either count is positive, e.g. MEDIAS_COUNT 0 and
            // MOST_PLAYED_COUNT 3 gives true; both default to 0 when unset.
            extras.putBoolean(IntentConstants.extraShowPlaylists,mediasCount>0 || mostPlayedCount>0);
            extras.putBoolean(IntentConstants.extraFromPicker,true);
            // Passes the create-flow flag on to the fragment under the same key.
            extras.putBoolean(".CREATE_FLOW",showResults);
            firstFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.explore_fragment_container, firstFragment).commit();

        }

        AnalyticsTracker.getInstance().trackScreen("Send - Explore");

    }



    @Subscribe
    public void onNewMessages(UploadState uploadState) {
        if (resumed && uploadState.isEnabled()) {
            UiUtils.showNotificationDialog(SelectMusicActivity.this, uploadState.priority, uploadState.title, uploadState.defaultId, uploadState.timestamp, getSupportFragmentManager());
        }
    }



    @Override
    protected void onPause() {

        if (getWindow() != null) {
            try {
                // Any failure while hiding the keyboard is printed and ignored so the pause
                // continues.
                UiUtils.hideKeyboard(this, getWindow().getDecorView().findViewById(android.R.id.content));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pairs with the register in onResume, so bus events are not delivered while paused.
        BusHolder.getBus().unregister(this);

        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        BusHolder.getBus().register(this);
        resumed = true;

        // Runs after bus registration, so replies posted on the bus during resume can reach the
        // subscriber methods.
        startService(new Intent(SelectMusicActivity.this, MusicAudioServiceForground.class).setAction(IntentConstants.actionRequestAudioState));

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancelling on stop keeps either timer from firing after the screen is no longer visible.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (pendingTimer != null) {
            pendingTimer.cancel();
            pendingTimer = null;
        }
        super.onStop();
    }
}
