/*
 * Tests that music keeps playing from the foreground service after the app goes home, and that the
 * service's notification controls it. The static helpers kestrel and play set up each test:
 * kestrel registers four playable audio files with the media player shadow, signs a user in, opens
 * the explore tab and taps the fifth category; play taps a song row and waits until the service
 * reports it playing. Each test stores the service in player, so playing() can name the current
 * song by its genre.
 */
package com.brimevan.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import com.brimevan.android.activities.CategoryActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.NowPlayingConfigActivity;
import com.brimevan.android.activities.SongActivityExplore;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.services.MusicAudioServiceForground;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.brimevan.android.ExploreTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing in the background, from the service's notification. */
public class BackgroundPlayTest extends AppTest {
    MusicAudioServiceForground player;

    /** DJ Kestrel's songs sc01-sc04 can be played; each lasts this long. */
    static void playable(int millis) {
        // Registers sc01 to sc04, each with duration millis and no preparation delay; a test's
        // song length is set here.
        for (int i = 1; i <= 4; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/sc0" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** Ann's explore tab, DJ Kestrel's category opened (sound only: it plays on without its screen; sc01-sc04). */
    static CategoryActivity kestrel(AppTest t, int millis) {
        playable(millis);
        t.joined("15550001111", "Ann");
        LibraryActivity library = t.launch(LibraryActivity.class);
        view(library, R.id.tab_explore).performClick();
        StickyListHeadersListView categories = fragment(library, ExploreFragment.class).getView().findViewById(R.id.list_view);
        t.waitFor("categories", () -> categories.getCount() == 8);
        // Row index 4 is the fifth category, whose list must show four songs.
        click(categories.getWrappedList(), 4);
        CategoryActivity category = t.next(CategoryActivity.class);
        ListView songs = view(category, R.id.list);
        t.waitFor("the category's songs", () -> songs.getCount() == 4);
        return category;
    }

    /** The category's song at this row tapped: its screen opens and plays it. */
    static SongActivityExplore play(AppTest t, CategoryActivity category, int row) {
        click(view(category, R.id.list), row);
        SongActivityExplore song = t.next(SongActivityExplore.class);
        MusicAudioServiceForground player = t.service(MusicAudioServiceForground.class);
        t.waitFor("the song to play", () -> pass(50) && player.isPlaying());
        return song;
    }

    static String playing(MusicAudioServiceForground player) {
        // The genre serves as the song's id, such as "sc02"; a paused player reads "-" even while
        // a song stays loaded.
        return player.isPlaying() ? player.getCurrentMedia().getGenre() : "-";
    }

    Notification notification() {
        // Notification id 1 is the one the service posts; null while none is shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** The notification as the status bar shows it; a tap on one of its buttons. */
    void tap(int id) {
        // Applying the notification's remote views builds real views whose buttons can be clicked;
        // runServices then lets the service act before the player is checked.
        View shown = notification().contentView.apply(app, null);
        shown.findViewById(id).performClick();
        runServices();
    }

    String playing() {
        return playing(player);
    }

    @Test
    public void notificationControlsAndReopen() throws Exception {
        // Row 1 is the second song, sc02, titled "Hover" as the later asserts show.
        play(this, kestrel(this, 20000), 1);
        player = service(MusicAudioServiceForground.class);
        home();
        waitFor("the notification", () -> pass(450) && notification() != null);
        assertEquals("[Hover, DJ Kestrel]", shownTexts(notification().contentView.apply(app, null)).toString());
        tap(R.id.pause);
        assertEquals("-", playing());
        tap(R.id.play);
        waitFor("play", () -> pass(50) && playing().equals("sc02"));
        tap(R.id.next);
        waitFor("the next song", () -> pass(50) && playing().equals("sc03"));
        // With 20000 ms songs, sc03 finishes on its own and the service moves on to sc04 without a
        // tap.
        waitFor("the song after it, on its own", () -> pass(1000) && playing().equals("sc04"));
        tap(R.id.prev);
        waitFor("the song before", () -> pass(50) && playing().equals("sc03"));
        // The content intent opens NowPlayingConfigActivity first, which opens the song screen;
        // the notification is removed while that screen shows.
        notification().contentIntent.send();
        next(NowPlayingConfigActivity.class);
        SongActivityExplore song = next(SongActivityExplore.class);
        waitFor("the notification to go", () -> pass(450) && notification() == null);
        assertEquals("Updraft", ((TextView) view(song, R.id.tv_primary)).getText().toString());
        assertEquals("sc03", playing());
        home();
        waitFor("the notification", () -> pass(450) && notification() != null);
        // Close stops playback and removes the notification, which settle lets happen before the
        // asserts.
        tap(R.id.close);
        settle();
        assertEquals("-", playing());
        assertNull(notification());
    }

    /** The category's equalizer reopens the song screen on the song that plays, without starting it again. */
    @Test
    public void equalizerReopensWhatPlays() {
        CategoryActivity category = kestrel(this, 20000);
        back(play(this, category, 1));
        player = service(MusicAudioServiceForground.class);
        // Waiting past 5000 ms lets the final assert prove the song was not restarted when the
        // screen reopened.
        waitFor("five seconds", () -> pass(1000) && player.getCurrentPosition() > 5000);
        assertTrue(view(category, R.id.iv_equ).isShown());
        view(category, R.id.iv_equ).performClick();
        next(NowPlayingConfigActivity.class);
        SongActivityExplore song = next(SongActivityExplore.class);
        pass(1000);
        assertEquals("Hover", ((TextView) view(song, R.id.tv_primary)).getText().toString());
        assertEquals("sc02", playing());
        assertTrue(player.getCurrentPosition() > 5000);
    }

    /** A song whose file cannot be played is skipped in the background. */
    @Test
    public void songThatCannotBePlayed() {
        // sc03's source throws on load, so next from sc02 lands on sc04.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/sc03.wav"), new IOException("corrupt"));
        play(this, kestrel(this, 20000), 1);
        player = service(MusicAudioServiceForground.class);
        home();
        waitFor("the notification", () -> pass(450) && notification() != null);
        tap(R.id.next);
        waitFor("the song after it", () -> pass(50) && playing().equals("sc04"));
    }
}
