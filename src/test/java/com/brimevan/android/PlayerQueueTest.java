/*
 * Tests of how MusicAudioServiceForground reacts to a headset unplug, the noisy-audio broadcast,
 * media keys, phone calls and audio focus. They also check how its queue follows edits to the
 * playlist or library it was started from. Each test stores the running service in player once
 * playback starts; key and playing read that field, so they must come after it is set. key
 * delivers a button through the service's own MediaSession, and playing idles the main looper and
 * reports the current id or "-". add, search and longPress work the explore and playlist screens.
 */
package com.brimevan.android;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brimevan.android.activities.AllMusicActivity;
import com.brimevan.android.activities.DraggablePlaylistActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityLibrary;
import com.brimevan.android.activities.SongActivityMessages;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.services.MusicAudioServiceForground;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static com.brimevan.android.BackgroundPlayTest.play;
import static com.brimevan.android.ExploreTest.pass;
import static com.brimevan.android.ExploreTest.songsIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Interruptions, and the queue following the library. */
public class PlayerQueueTest extends AppTest {
    /**
     * Set by each test once playback starts; null before that.
     */
    MusicAudioServiceForground player;

    /** A media key pressed and let go, as the system hands it to the app's media session. */
    void key(int code) {
        // Reaches the session's callback binder, mCbStub, by reflection and calls onMediaButton
        // with fixed caller values, the button intent and no result receiver, as the system would
        // deliver it.
        MediaSession session = ReflectionHelpers.getField(player, "mediaSession");
        long t = SystemClock.uptimeMillis();
        // A down and then an up, both stamped with the same time, make one press.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), "onMediaButton",
                    ClassParameter.from(String.class, "com.android.systemui"), ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 1000),
                    ClassParameter.from(Intent.class, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(t, t, action, code, 0))),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
        // Each key is followed by 400 ms, so two calls in a row arrive 400 ms apart, as
        // focusAndTheHeadsetButton's double press needs.
        pass(400);
    }

    String playing() {
        // Idling the main looper first lets posted player changes apply before the id is read.
        shadowOf(Looper.getMainLooper()).idle();
        return BackgroundPlayTest.playing(player);
    }

    @Test
    public void interruptions() {
        play(this, BackgroundPlayTest.kestrel(this, 20000), 1);
        player = service(MusicAudioServiceForground.class);
        // A plug intent with state 0 is the headset coming out, and playback stops.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals("-", playing());
        // The play key resumes the same song, sc02.
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("sc02", playing());
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals("-", playing());
        // The headset button toggles: pressed while paused, it plays.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("sc02", playing());
        // Next moves on to sc03; the wait polls in 50 ms steps.
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        waitFor("the next song", () -> pass(50) && playing().equals("sc03"));
        // the user has left the app when a call comes
        home();
        // Once the app is in the background the service shows its foreground notification, polled
        // in 450 ms steps.
        waitFor("the notification", () -> pass(450) && shadowOf(player).getLastForegroundNotification() != null);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses; answering and then hanging up returns to idle, after which the
        // same song plays again.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals("-", playing());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK); // answered
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor("play after the call", () -> pass(50) && playing().equals("sc03"));
        // another app's sound: lowered for a moment, then given up for good
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets the primary player's left volume to exactly 0.25 instead of pausing.
        assertEquals(0.25f, shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(player, "primaryPlayer")).getLeftVolume(), 0);
        // A permanent loss pauses.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("-", playing());
    }

    /** Played again after a pause, the song takes the audio focus again; a headset button pressed twice goes to the next song. */
    @Test
    public void focusAndTheHeadsetButton() {
        play(this, BackgroundPlayTest.kestrel(this, 20000), 1);
        player = service(MusicAudioServiceForground.class);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        // The request held while playing, kept to compare with the next one.
        Object held = audio.getLastAudioFocusRequest();
        // Pausing gives the focus up with the service itself as the listener.
        assertEquals(player, audio.getLastAbandonedAudioFocusListener());
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("sc02", playing());
        // Playing again makes a new focus request rather than reusing the old object.
        assertNotSame(held, audio.getLastAudioFocusRequest());
        // One press while playing pauses.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals("-", playing());
        // A second passes so the next press is not paired with this one.
        pass(1000);
        key(KeyEvent.KEYCODE_HEADSETHOOK); // plays
        key(KeyEvent.KEYCODE_HEADSETHOOK); // 400 ms later
        waitFor("the next song", () -> pass(50) && playing().equals("sc03"));
        // below Android 5 the system hands the button to the media-button receiver, which tells the player
        List<String> told = new ArrayList<>();
        // Two ACTION_MEDIA_BUTTON broadcasts to RemoteControlReceiver, 400 ms apart, each carrying
        // only a down event.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON, null, app, RemoteControlReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
            pass(400);
        }
        // Of all the app's broadcasts, only resume and next are kept, in order: the first press
        // resumes and the second, 400 ms later, goes to the next song.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().equals(IntentConstants.actionResume) || sent.getAction().equals(IntentConstants.actionNext)) told.add(sent.getAction());
        assertEquals(Arrays.asList(IntentConstants.actionResume, IntentConstants.actionNext), told);
    }

    /** A row of a list held down until the list reacts, as a finger does. */
    static void longPress(ListView list, int position) {
        View r = row(list, position);
        // Touches the row's vertical middle at x 100 so the press lands on that row.
        float y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        // Held for a full second, past the long-press timeout; the up event keeps down time t and
        // is stamped with the current time.
        pass(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** "+" on a row of the explore tab's results, then an item of the playlist picker. */
    void add(StickyListHeadersListView results, int position, int item) {
        // No reset here: the picker counts as open once the latest dialog is a different object
        // than before the click.
        Object before = ShadowAlertDialog.getLatestAlertDialog();
        row(results.getWrappedList(), position).findViewById(R.id.iv_add_to_playlist).performClick();
        waitFor("the playlist picker", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        settle();
    }

    /** The explore tab's search for DJ Kestrel's four songs. */
    void search(View explore) {
        StickyListHeadersListView results = explore.findViewById(R.id.list_view);
        ((EditText) explore.findViewById(R.id.et_search)).setText("Kestrel");
        // Polls in 100 ms steps until the four results load.
        waitFor("the results", () -> pass(100) && results.getCount() == 4);
    }

    @Test
    public void queueFollowsThePlaylist() {
        // Songs that play, each 20 s long.
        BackgroundPlayTest.playable(20000);
        joined("15550001111", "Ann");
        LibraryActivity library = launch(LibraryActivity.class);
        view(library, R.id.tab_explore).performClick();
        View explore = fragment(library, ExploreFragment.class).getView();
        StickyListHeadersListView results = explore.findViewById(R.id.list_view);
        waitFor("categories", () -> results.getCount() == 8);
        search(explore);
        // Row 0 with picker item 0 starts a new playlist; row 1 with item 1 goes into it.
        add(results, 0, 0);
        namePlaylist("Road trip");
        waitFor("the new playlist", () -> songsIn("Road trip").equals("sc01"));
        add(results, 1, 1);
        waitFor("the songs in the playlist", () -> songsIn("Road trip").equals("sc01,sc02"));
        openPlaylist(library, "Road trip");
        DraggablePlaylistActivity screen = next(DraggablePlaylistActivity.class);
        ListView songs = view(screen, R.id.list);
        waitFor("its songs", () -> songs.getCount() == 2);
        // Playing from the playlist makes it the queue; back leaves the song playing.
        click(songs, 0);
        back(next(SongActivityLibrary.class));
        player = service(MusicAudioServiceForground.class);
        waitFor("the first song", () -> pass(50) && playing().equals("sc01"));
        // The long press selects row 1, sc02, and the delete action removes it from the playlist.
        longPress(songs, 1);
        view(screen, R.id.action_delete).performClick();
        back(screen);
        view(library, R.id.tab_explore).performClick();
        search(explore);
        // Row 2, sc03, is added to the same playlist.
        add(results, 2, 1);
        // sc01 runs 20 s, so the poll moves time in 1 s steps until it ends.
        waitFor("the song after the first", () -> pass(1000) && !player.getCurrentMedia().getGenre().equals("sc01"));
        // The queue skips the deleted sc02 and plays the added sc03.
        waitFor("the added song", () -> pass(50) && playing().equals("sc03"));
    }

    /** A song opened from the inbox enters the library; deleted there, it leaves the queue too. */
    @Test
    public void inboxSongDeletedFromTheLibrary() throws Exception {
        joined(InboxMoreTest.ME, "Ann");
        InboxMoreTest.sendSong(server.ApiServer.addUser(InboxMoreTest.BOB, "Bob"), "yt05", null);
        // Gives the stream a 20 s length so it can play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/yt05.wav"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        LibraryActivity library = launch(LibraryActivity.class);
        ListView inbox = inbox(library);
        waitFor("the message", () -> inbox.getCount() == 1);
        // Opening the inbox song plays it and adds it to the library, so All Music lists it.
        click(inbox, 0);
        back(next(SongActivityMessages.class));
        player = service(MusicAudioServiceForground.class);
        openPlaylist(library, "All Music");
        AllMusicActivity all = next(AllMusicActivity.class);
        StickyListHeadersListView songs = view(all, R.id.list);
        waitFor("the song", () -> songs.getCount() == 1);
        longPress(songs.getWrappedList(), 0);
        view(all, R.id.action_delete).performClick();
        // button1 is the positive button, which confirms the delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        // With its only song gone, the All Music screen finishes.
        waitFor("the emptied list to close", all::isFinishing);
        // runServices lets the delete reach the player service before the queue size is read.
        runServices();
        assertEquals(0, player.getPlaylistSize());
    }
}
