/*
 * Restores the last now-playing screen from saved preferences and then closes itself. onCreate
 * reads the saved page, playlist, message and media details. It builds an intent for the matching
 * song activity with the resume-playlist flag and starts it. The messages page also gets the
 * message type, id, direction, feedback, recipients and love state. When the saved state matches
 * none of the four pages, nothing is started, but finish still runs.
 */
package com.brimevan.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.Prefs;

public class NowPlayingConfigActivity extends BaseActivity {

    @Override
    protected void overrideActivityTransition(boolean close) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setIntent stores the changed intent, so later getIntent calls return it with
        // extraWithAnimations set to false.
        setIntent(getIntent().putExtra(IntentConstants.extraWithAnimations, false));

        Intent intent = null;

        // get the screen state
        int state = Prefs.getPrefs().getInt("NOW_PLAYING_STATE", -1);
        // -200 means no saved playlist; only in that case is extraPlaylistId left off the library
        // intent.
        int playlistId = Prefs.getPrefs().getInt("NOW_PLAYING_PLAYLIST", -200);
        int messageType = Prefs.getPrefs().getInt("NOW_PLAYING_MESSAGE_TYPE",
                MessageConstants.MessageType.TEXT);
        int loveState = Prefs.getPrefs().getInt("NOW_PLAYING_LOVE_STATE",
                MessageConstants.LoveState.DEFAULT);
        boolean isIncoming = Prefs.getPrefs().getBoolean("NOW_PLAYING_INCOMING", false);
        // Defaults apply when nothing was saved: -1 for the message id, null for feedback and
        // recipients, false for the booleans.
        Long messageId = Prefs.getPrefs().getLong("NOW_PLAYING_MESSAGE_ID", -1L);
        String feedbackValues = Prefs.getPrefs().getString("NOW_PLAYING_FEEDBACK", null);
        String recipients = Prefs.getPrefs().getString("NOW_PLAYING_RECIPIENTS", null);
        boolean isYoutube = Prefs.getPrefs().getBoolean("NOW_PLAYING_IS_YOUTUBE", false);

        if (MessageConstants.NowPlayingPage.LIBRARY.equals(state)) {
            intent = new Intent(this, SongActivityLibrary.class)
                    .putExtra(IntentConstants.extraIsYoutube, isYoutube)
                    .putExtra(IntentConstants.extraResumePlaylist, true);
            if (playlistId != -200)
                intent.putExtra(IntentConstants.extraPlaylistId, playlistId);
        } else if (MessageConstants.NowPlayingPage.EXPLORE.equals(state))
            intent = new Intent(this, SongActivityExplore.class)
                    .putExtra(IntentConstants.extraIsYoutube, isYoutube)
                    .putExtra(IntentConstants.extraResumePlaylist, true);
        else if (MessageConstants.NowPlayingPage.MESSAGES.equals(state))
            intent = new Intent(this, SongActivityMessages.class)
                    .putExtra(IntentConstants.extraResumePlaylist, true)
                    .putExtra(IntentConstants.extraIsYoutube, isYoutube)
                    .putExtra(IntentConstants.extraMessageType, messageType)
                    .putExtra(IntentConstants.extraMessageId, messageId)
                    .putExtra(IntentConstants.extraIsIncoming, isIncoming)
                    .putExtra(IntentConstants.extraFeedback, feedbackValues)
                    .putExtra(IntentConstants.extraRecipients, recipients)
                    .putExtra(IntentConstants.extraLoveState, loveState);
        else if (MessageConstants.NowPlayingPage.CREATE.equals(state))
            intent = new Intent(this, SongActivityCreate.class)
                    .putExtra(IntentConstants.extraIsYoutube, isYoutube)
                    .putExtra(IntentConstants.extraResumePlaylist, true);

        if (intent != null) {
            // Each started page gets the same extraSongContext value naming the Now Playing page.
            intent.putExtra(IntentConstants.extraSongContext, "Now Playing page");
            startActivity(intent);
        }

        // finish runs on every path, so this activity never stays on the back stack.
        finish();
    }

}
