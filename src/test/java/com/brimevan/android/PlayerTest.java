/*
 * Tests of the song screens and the player service they start: which queue plays, and what next,
 * prev, play/pause, the seek bar and the repeat modes do. They also check how songs whose stream
 * fails are looked up again, skipped, or end a screen. Before each test, songs() makes four
 * streams playable at 60 s each, and tests needing other lengths register them again. Songs come
 * from the inbox, the explore tab or a library playlist through inboxSong, lanterns, search and
 * walks. plays waits until the player runs a given id, which the current media exposes as its
 * genre. run moves time in 50 ms steps while keeping the app's services going, and touch holds a
 * view for a set time.
 */
package com.brimevan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimevan.android.activities.CategoryActivity;
import com.brimevan.android.activities.DraggablePlaylistActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityExplore;
import com.brimevan.android.activities.SongActivityLibrary;
import com.brimevan.android.activities.SongActivityMessages;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.ApiServer;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static com.brimevan.android.ExploreTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player plays the screen's queue; the song screen's controls. */
@Config(qualifiers = "w360dp-h1600dp")
public class PlayerTest extends AppTest {
    /**
     * Phone numbers used as user ids for the signed-in user and the sender.
     */
    static final String ME = "12035550101", BOB = "12035550102";
    MusicAudioServiceForground player;

    @Before
    public void songs() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each id's stream gets a 60 s length and, through the second argument, no preparation
        // delay, so prepare completes at once.
        for (String id : new String[]{"yt01", "yt02", "yt03", "yt05"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/" + id + ".wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The player plays this song, as the screen's clock runs. */
    void plays(String videoId) {
        player = service(MusicAudioServiceForground.class);
        // Polls in 20 ms steps; the current media's genre holds the song id.
        waitFor(videoId + " to play", () -> pass(20) && player.isPlaying() && videoId.equals(player.getCurrentMedia().getGenre()));
    }

    /** The device's clock runs on; the app's services keep up with it, as on a device. */
    boolean run(long ms) {
        // Each 50 ms step runs pending services and idles DBIntentService's own looper, reached
        // through its mServiceLooper field, so database work keeps pace with the clock. run(650)
        // makes 13 steps and run(0) none; it returns true so it can sit inside a waitFor
        // condition.
        for (long t = 0; t < ms; t += 50) {
            runServices();
            shadowOf((Looper) ReflectionHelpers.getField(service(DBIntentService.class), "mServiceLooper")).idle();
            pass(50);
        }
        return true;
    }

    static String title(android.app.Activity song) {
        // The bar's left title and the primary text joined by a space, such as "1 of 3 Morning
        // Light".
        return ((TextView) song.findViewById(R.id.abv_title_left)).getText() + " " + ((TextView) song.findViewById(R.id.tv_primary)).getText();
    }

    /** A finger on the view, held for that long. */
    void touch(View v, long hold) {
        long t = SystemClock.uptimeMillis();
        // Down and up happen at the same spot with the same down time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(hold);
        // The up event is stamped at least 50 ms after the down: a hold of 0 is a 50 ms tap, and a
        // hold of 650 lasts 650 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.max(hold, 50), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The inbox once it lists these rows; a tap on the row opens its song. */
    SongActivityMessages inboxSong(LibraryActivity library, int rows, int row) throws Exception {
        ListView list = inbox(library);
        // Each poll runs pending downloads; the adapter is checked first because the list may not
        // have one yet.
        waitFor(rows + " rows", () -> {
            runDownloads();
            return list.getAdapter() != null && list.getCount() == rows;
        });
        settle();
        click(list, row);
        return next(SongActivityMessages.class);
    }

    /** A song whose stream is gone is found by a search; one that nothing plays is reported, and skipped. */
    @Test
    public void aSongWithoutItsStreamIsSearchedForOrSkipped() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        InboxTest.sendSong(bob, ME, "yt02", "Paper Boats", "The Lanterns");
        InboxTest.sendSong(bob, ME, "gone2", "Lost Tune", "Nobody Known");
        InboxTest.sendSong(bob, ME, "gone1", "Golden Hour", "Mira Sol");
        // Row 0 shows Golden Hour, sent with the id gone1; the player ends up on yt05 for it.
        SongActivityMessages song = inboxSong(launch(LibraryActivity.class), 3, 0);
        plays("yt05");
        assertEquals("Golden Hour", ((TextView) view(song, R.id.tv_primary)).getText().toString());
        // Next goes to gone2, which nothing plays, so the failure dialog comes up and playback
        // stops.
        touch(view(song, R.id.next), 0);
        AlertDialog failed = failed();
        assertFalse(player.isPlaying());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Skip
        // Skip moves on to yt02.
        plays("yt02");
    }

    /** A library playlist's song screen, driven by its controls. */
    @Test
    public void theSongScreensControls() throws Exception {
        joined(ME, "Ann");
        LibraryActivity library = launch(LibraryActivity.class);
        // A playlist of the first three Lanterns songs.
        DraggablePlaylistActivity walks = walks(this, library, 3);
        click((ListView) view(walks, R.id.list), 0);
        SongActivityLibrary song = next(SongActivityLibrary.class);
        plays("yt01");
        assertEquals("1 of 3 Morning Light", title(song));
        View playPause = view(song, R.id.play_pause);
        playPause.performClick();
        // Pausing stops the player and unselects the button.
        assertFalse(player.isPlaying() || playPause.isSelected());
        playPause.performClick();
        assertTrue(player.isPlaying());
        touch(view(song, R.id.next), 0);
        // The second tap counts too, so next moves two songs, from yt01 to yt03.
        touch(view(song, R.id.next), 0); // a second tap while the cover slides
        plays("yt03");
        assertEquals("3 of 3 Harbour Lights", title(song));
        // Prev goes back one song at a time.
        touch(view(song, R.id.prev), 0);
        plays("yt02");
        assertEquals("2 of 3 Paper Boats", title(song));
        touch(view(song, R.id.prev), 0);
        plays("yt01");
        assertEquals("1 of 3 Morning Light", title(song));
        touch(view(song, R.id.next), 650); // held: it seeks ahead
        // Holding next for 650 ms seeks at least 4.5 s into the song.
        assertTrue(player.getCurrentPosition() >= 4500);
        touch(view(song, R.id.prev), 0); // 3 s in or more: back to the start of the song
        plays("yt01");
        assertTrue(player.getCurrentPosition() < 1000);
        SeekBar bar = view(song, R.id.seek_bar);
        // x lies 90% along the bar's track between its paddings; on a 60 s song that is 54000 ms,
        // and run(50) adds 50 ms, so the position is near 54050.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * .9f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        run(50);
        assertTrue(player.getCurrentPosition() + "", Math.abs(player.getCurrentPosition() - 54050) < 100);
        view(song, R.id.btn_left).performClick();
        // pick chooses the menu item with this text.
        pick(app.getString(R.string.button_repeat_all_button));
        assertEquals(MusicAudioServiceForground.RepeatMode.ALL, player.getRepeatMode());
        // With repeat all, the queue runs to the last song and then wraps to the first, one second
        // of play per poll.
        waitFor("the last song", () -> run(1000) && title(song).equals("3 of 3 Harbour Lights"));
        waitFor("the first song again", () -> run(1000) && title(song).equals("1 of 3 Morning Light"));
        // most_played rows come back as "id,count" joined by ";".
        assertEquals("yt01,2;yt02,1;yt03,1", query("SELECT video_id, view_count FROM most_played ORDER BY video_id"));
        back(song);
        // Back on the playlist, its bar shows the equalizer while a song plays.
        waitFor("the equalizer in the playlist's bar", () -> run(250) && view(walks, R.id.iv_equ).isShown());
        getInstrumentation().callActivityOnPause(walks); // the app goes to the background: its log is sent
        // The log sent on pause includes the listen records.
        waitFor("the listen records", () -> run(250) && ApiServer.records.toString().contains("listen=[yt02, Paper Boats, The Lanterns"));
    }

    /** At a song's end, repeat song plays it again; repeat off ends the queue on the last song, where play and next go on. */
    @Test
    public void theRepeatModeDecidesWhatFollowsASong() {
        // Songs of 6 s, so a few seconds of run reach their end.
        for (int i = 1; i <= 4; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/yt0" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(6000, 0));
        // Row 3 of The Lanterns is yt04, the last of four.
        SongActivityExplore song = lanterns(3);
        plays("yt04");
        view(song, R.id.btn_left).performClick();
        pick(app.getString(R.string.button_repeat_song_button));
        // Runs about a second past the song's 6 s end from wherever it is now; at 500 ms it runs
        // 6500 ms.
        run(7000 - player.getCurrentPosition());
        plays("yt04");
        // Repeat song starts the same song again from its beginning.
        assertTrue(player.getCurrentPosition() < 2000);
        view(song, R.id.btn_left).performClick();
        pick(app.getString(R.string.button_repeat_off_button));
        // Repeat off stops the player at the end of the last song.
        waitFor("the end of the queue", () -> run(250) && !player.isPlaying());
        view(song, R.id.play_pause).performClick(); // the last song again
        assertTrue(player.isPlaying() && "yt04".equals(player.getCurrentMedia().getGenre()));
        assertEquals("4 of 4 Slow River", title(song));
        // Next on the last song goes to the first.
        touch(view(song, R.id.next), 0);
        plays("yt01");
        assertEquals("1 of 4 Morning Light", title(song));
    }

    /** Holding next while the song still loads does not seek it: the device's player throws on that. */
    @Test
    public void holdingNextWhileTheSongLoads() {
        // A 3 s preparation delay keeps the song loading while next is held.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/yt01.wav"), new ShadowMediaPlayer.MediaInfo(60000, 3000));
        // Every player created from now on fails the test on any call made in an invalid state,
        // such as a seek while preparing.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        SongActivityExplore song = lanterns(0);
        MusicAudioServiceForground service = service(MusicAudioServiceForground.class);
        // Waits until the primary player is PREPARING before the hold.
        waitFor("the song to load", () -> shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "primaryPlayer")).getState() == ShadowMediaPlayer.State.PREPARING);
        // A 650 ms hold while the song loads must not seek, and the song still starts afterwards.
        touch(view(song, R.id.next), 650);
        plays("yt01");
    }

    /** Ann's explore tab: the category The Lanterns; a tap on its song opens it. */
    SongActivityExplore lanterns(int row) {
        joined(ME, "Ann");
        // An empty search leaves the 8 categories, the first being The Lanterns.
        click(search(this, launch(LibraryActivity.class), "", 8).getWrappedList(), 0);
        ListView songs = view(next(CategoryActivity.class), R.id.list);
        // The category lists four songs.
        waitFor("the category's songs", () -> songs.getCount() == 4);
        click(songs, row);
        return next(SongActivityExplore.class);
    }

    /** A song that fails on the way back is skipped backwards; a single song that the device cannot play closes its screen. */
    @Test
    public void aFailedSongIsSkippedTheWayTheUserWentOrClosesItsScreen() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        InboxTest.sendSong(bob, ME, "yt01", "Morning Light", "The Lanterns");
        InboxTest.sendSong(bob, ME, "gone3", "Lost Tune", "Nobody Known");
        InboxTest.sendSong(bob, ME, "yt02", "Paper Boats", "The Lanterns");
        LibraryActivity library = launch(LibraryActivity.class);
        // Row 2 is the first message sent, yt01.
        SongActivityMessages song = inboxSong(library, 3, 2);
        plays("yt01");
        // Prev from yt01 reaches gone3, which fails.
        touch(view(song, R.id.prev), 0);
        // Skip keeps the user's direction, so the player goes back once more, to yt02.
        failed().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Skip
        plays("yt02");
        back(song);
        // Loading the sc15 stream now throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/sc15.wav"), new IOException("unsupported"));
        // The one result of this search opens in a screen of its own.
        click(search(this, library, "golden ratio", 1).getWrappedList(), 0);
        SongActivityExplore single = next(SongActivityExplore.class);
        // With a single song, the dialog's negative button is labelled OK, and pressing it closes
        // the screen.
        failed().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK
        waitFor("the screen to close", single::isFinishing);
    }

    /** The failure dialog that the song screen shows. */
    AlertDialog failed() {
        // Resetting first makes the wait take only a dialog shown after this call.
        ShadowAlertDialog.reset();
        waitFor("the failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog must carry the song_deleted_dialog_body text.
        assertEquals(app.getString(R.string.song_deleted_dialog_body), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The explore tab's list, once it shows the categories, or the results of a search. */
    static StickyListHeadersListView search(AppTest t, LibraryActivity library, String search, int results) {
        view(library, R.id.tab_explore).performClick();
        View explore = fragment(library, ExploreFragment.class).getView();
        StickyListHeadersListView list = explore.findViewById(R.id.list_view);
        // The method is static, so it waits for the 8 categories through the given test before
        // typing.
        t.waitFor("categories", () -> list.getCount() == 8);
        ((EditText) explore.findViewById(R.id.et_search)).setText(search);
        // 700 ms lets the search run before its count is checked; an empty search keeps the
        // categories, so 8 results also works.
        pass(700);
        t.waitFor("results", () -> list.getCount() == results);
        return list;
    }

    /** Explore: the first songs of The Lanterns added to a new playlist "Walks", which then opens. */
    static DraggablePlaylistActivity walks(AppTest t, LibraryActivity library, int songs) {
        StickyListHeadersListView list = search(t, library, "Lanterns", 4);
        // The first pass picks item 0 and names the new playlist Walks, and later passes pick item
        // 1, Walks; each pass resets the last dialog so the wait sees only the new picker.
        for (int i = 0; i < songs; i++) {
            ShadowAlertDialog.reset();
            row(list.getWrappedList(), i).findViewById(R.id.iv_add_to_playlist).performClick();
            t.waitFor("the playlist picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i == 0 ? 0 : 1);
            if (i == 0) namePlaylist("Walks");
            t.settle();
        }
        t.openPlaylist(library, "Walks");
        return t.next(DraggablePlaylistActivity.class);
    }
}
