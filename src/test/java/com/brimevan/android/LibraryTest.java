/*
 * Robolectric tests that drive the music library's screens through their views, as a user would,
 * against a local API server. Most tests first call library(), which signs in a user, opens
 * LibraryActivity and adds songs to the playlist "Road trip" through the explore tab. They then
 * check the texts that lists show after searching, renaming, dragging and deleting. The private
 * helpers below the tests turn a row's visible text into a row view and build touch events for it,
 * stepping the main looper by hand. They also wait for lists to settle before comparing. The
 * @Before method registers the audio sources that the songs play from.
 */
package com.brimevan.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimevan.android.activities.AllMusicActivity;
import com.brimevan.android.activities.ArtistPlaylistActivity;
import com.brimevan.android.activities.DraggablePlaylistActivity;
import com.brimevan.android.activities.FeedbackActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityLibrary;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.messages.MessagesFragment;
import com.brimevan.android.messages.PlaylistsFragment;
import com.brimevan.android.models.Media;
import com.brimevan.android.services.DBIntentService;

import org.junit.Before;
import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's main screen, its playlists and their songs. */
@Config(qualifiers = "w360dp-h1600dp")
public class LibraryTest extends AppTest {
    /**
     * Phone-number user ids: ME is the user signed in on the device, and BOB only sends a song to
     * ME in mainScreen.
     */
    static final String ME = "15550001111", BOB = "15550002222";

    /**
     * Gives the shadow media player 60 000 ms of info for sixteen sources, yt01 to yt16 (%02d pads
     * i=2 to "yt02"), so that any song the tests add can be prepared and played.
     */
    @Before
    public void playable() {
        for (int i = 1; i <= 16; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format("http://localhost:8765/audio/yt%02d.wav", i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void mainScreen() throws Exception {
        joined(ME, "Ann");
        // replaceFirst keeps only capture group 1, so a response holding "upload_id":"abc" becomes
        // abc. Sending in Bob's name needs that upload id.
        String bob = ApiServer.addUser(BOB, "Bob"), up = call(bob, "upload-token", null).replaceFirst(".*\"upload_id\":\"([^\"]*)\".*", "$1");
        // This message to ME is what later raises the new-message banner and fills the inbox with
        // "The Lanterns - Paper Boats".
        call(bob, "send", "upload_id=" + up + "&recipients=" + ME + "&video_id=yt02&video_type=1&song_name=Paper+Boats&artist_name=The+Lanterns");
        // first opened three days ago and twice since: this visit asks for a rating
        Prefs.setLongPref("rate_last_day_milis", System.currentTimeMillis() - 3 * 86400000L);
        Prefs.setIntegerPref("rate_last_login", 2);
        LibraryActivity library = launch(LibraryActivity.class);
        // The rating dialog is checked only after the banner has appeared, so both dialogs have
        // had the same time to open.
        waitFor("the push registration", () -> ApiServer.records.toString().contains("path=push-token, uid=" + ME));
        waitFor("the new-message banner", () -> library.getSupportFragmentManager().findFragmentByTag("notifdialog") != null);
        assertNotNull(library.getSupportFragmentManager().findFragmentByTag("ratedialog"));

        // Page 1 of the pager is the playlists tab. With no songs added, it shows the empty-state
        // text.
        ViewPager pager = view(library, R.id.pager);
        View playlists = page(library, PlaylistsFragment.class);
        view(library, R.id.tab_playlists).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(view(library, R.id.tab_playlists).isSelected());
        assertTrue(shownTexts(playlists).contains("No playlists yet"));
        EditText search = playlists.findViewById(R.id.et_search);
        // Leaving the playlists tab must empty its search box, as the check after the explore
        // click shows.
        search.setText("zzz");
        view(library, R.id.tab_explore).performClick();
        settle();
        assertEquals("", search.getText().toString());

        // The feedback menu item has to start FeedbackActivity, which the shadow app records as
        // the next started activity.
        assertTrue(shadowOf(library).clickMenuItem(R.id.action_feedback));
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the banner opens the inbox
        library.getSupportFragmentManager().findFragmentByTag("notifdialog").getView().performClick();
        // The banner's screen is a second LibraryActivity that opens on page 0, the messages page,
        // where the song arrives later.
        LibraryActivity inbox = next(LibraryActivity.class);
        assertEquals(0, ((ViewPager) view(inbox, R.id.pager)).getCurrentItem());
        waitFor("the song in the inbox", () -> shownTexts(page(inbox, MessagesFragment.class)).contains("The Lanterns - Paper Boats"));
    }

    @Test
    public void playlistsTab() {
        // One song gives this shape: the "New playlist" header, the built-in lists with their
        // counts, then user playlists in the order they are kept.
        LibraryActivity library = library("Morning Light");
        View playlists = page(library, PlaylistsFragment.class);
        ListView list = playlistsTab(library);
        newPlaylist(list, "Gym");
        shows(list, "New playlist", "All Music", "1 song", "Recently Played", "1 song", "Road trip", "1 song", "Gym", "0 songs");

        EditText search = playlists.findViewById(R.id.et_search);
        search.setText("gy");
        // "gy" finds "Gym" even though the case differs, and the "New playlist" header stays on
        // top while the search filters.
        shows(list, "New playlist", "Gym", "0 songs");
        search.setText("zzz");
        waitFor("the no-result banner", () -> shownTexts(playlists).contains("No playlists found"));
        // The search is cleared first because row() only finds rows that are shown.
        search.setText("");

        longPress(list, "Gym");
        view(library, R.id.action_rename).performClick();
        namePlaylist("Weights");
        shows(list, "New playlist", "All Music", "1 song", "Recently Played", "1 song", "Road trip", "1 song", "Weights", "0 songs");
        ViewPager pager = view(library, R.id.pager);
        // After the rename's multi-select ends, the pager must take touches again.
        assertTrue("paging on after the multi-select", pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));

        // The long press puts the list in drag mode. Dropping "Weights" on the place of "Road
        // trip" swaps them, and closing the action mode keeps that order.
        longPress(list, "Weights");
        drag(list, "Weights", "Road trip");
        closeActionMode(library);
        // a song added from the explore tab reaches the open list, which reloads in the order kept
        addSong(library, "Paper Boats", "Road trip");
        shows(list, "New playlist", "All Music", "2 songs", "Recently Played", "2 songs", "Weights", "0 songs", "Road trip", "2 songs");

        longPress(list, "Road trip");
        // Deleting a user playlist leaves the songs, so All Music still counts 2.
        view(library, R.id.action_delete).performClick();
        shows(list, "New playlist", "All Music", "2 songs", "Recently Played", "2 songs", "Weights", "0 songs");
    }

    @Test
    public void allMusic() {
        LibraryActivity library = library("Paper Boats", "Morning Light", "Dust and Gold");
        ListView playlists = playlistsTab(library);
        tap(playlists, "All Music");
        AllMusicActivity songs = next(AllMusicActivity.class);
        View list = view(songs, R.id.list);
        // Rows are sorted by title, and each row shows its title, its artist and its section
        // letter.
        shows(list, "Dust and Gold", "Copper Fields", "D", "Morning Light", "The Lanterns", "M", "Paper Boats", "The Lanterns", "P");

        EditText search = view(songs, R.id.et_search);
        search.setText("lantern");
        shows(list, "Morning Light", "The Lanterns", "Paper Boats", "The Lanterns");
        // The later query is typed before the first one has answered. Only "paper"'s result may be
        // shown, not a late answer to "lan".
        search.setText("lan");
        search.setText("paper"); // typed on before the first answer
        shows(list, "Paper Boats", "The Lanterns");
        // "_" matches no song, so the banner replaces the list.
        search.setText("_");
        waitFor("the no-result banner", () -> view(songs, R.id.banner).isShown());
        search.setText("");

        tap(list, "Paper Boats");
        // Paper Boats is third of three in the sorted list, hence "3 of 3".
        assertEquals("3 of 3 Paper Boats", nowPlaying());

        // A single delete needs no confirmation.
        longPress(list, "Dust and Gold");
        view(songs, R.id.action_delete).performClick();
        shows(list, "Morning Light", "The Lanterns", "M", "Paper Boats", "The Lanterns", "P");
        // Deleting two rows at once asks for confirmation (button1 is the positive button).
        // Emptying the library closes the screen, and the built-in lists then drop out of the
        // playlists tab.
        longPress(list, "Morning Light");
        tap(list, "Paper Boats");
        view(songs, R.id.action_delete).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOn(android.R.id.button1);
        waitFor("the emptied list to close", songs::isFinishing);
        shows(playlists, "New playlist", "Road trip", "0 songs");
    }

    @Test
    public void playlistScreen() {
        LibraryActivity library = library("Morning Light", "Paper Boats", "Dust and Gold");
        ListView playlists = playlistsTab(library);
        tap(playlists, "Road trip");
        DraggablePlaylistActivity screen = next(DraggablePlaylistActivity.class);
        ListView list = view(screen, R.id.list);
        // A playlist shows its songs in the order they were added.
        shows(list, "Morning Light", "The Lanterns", "Paper Boats", "The Lanterns", "Dust and Gold", "Copper Fields");

        longPress(list, "Dust and Gold");
        // Dust and Gold moves above Morning Light, so Paper Boats becomes third, and playing it
        // shows "3 of 3".
        drag(list, "Dust and Gold", "Morning Light");
        closeActionMode(screen);
        tap(list, "Paper Boats");
        assertEquals("3 of 3 Paper Boats", nowPlaying());

        longPress(list, "Morning Light");
        // Removing a song from a playlist keeps it in All Music (still 3) and takes Road trip down
        // to 2. Reopening the playlist shows the stored order.
        view(screen, R.id.action_delete).performClick();
        shows(list, "Dust and Gold", "Copper Fields", "Paper Boats", "The Lanterns");
        shows(playlists, "New playlist", "All Music", "3 songs", "Recently Played", "3 songs", "Road trip", "2 songs");
        tap(playlists, "Road trip");
        shows(view(next(DraggablePlaylistActivity.class), R.id.list), "Dust and Gold", "Copper Fields", "Paper Boats", "The Lanterns");

        tap(playlists, "Recently Played");
        DraggablePlaylistActivity recent = next(DraggablePlaylistActivity.class);
        ListView recentList = view(recent, R.id.list);
        shows(recentList, "Dust and Gold", "Copper Fields", "Paper Boats", "The Lanterns", "Morning Light", "The Lanterns");
        longPress(recentList, "Dust and Gold");
        tap(recentList, "Paper Boats");
        tap(recentList, "Morning Light");
        // Emptying Recently Played closes its screen and drops that list from the tab, while All
        // Music still counts 3.
        view(recent, R.id.action_delete).performClick();
        waitFor("the emptied list to close", recent::isFinishing);
        shows(playlists, "New playlist", "All Music", "3 songs", "Road trip", "2 songs");
    }

    @Test
    public void artistSongs() {
        library("Morning Light", "Dust and Gold", "Paper Boats");
        // nothing in the app opens it: started as the system would, with the artist's name
        ArtistPlaylistActivity artist = Robolectric.buildActivity(ArtistPlaylistActivity.class, new Intent(app, ArtistPlaylistActivity.class)
                .putExtra(IntentConstants.extraArtistName, "The Lanterns")).setup().get();
        ListView list = view(artist, R.id.list);
        // The header gives the artist and the song count. Each row gives its number, title and
        // duration, and 00:00 shows before any song is played.
        shows(list, "The Lanterns", "2 songs", "1", "Morning Light", "00:00", "2", "Paper Boats", "00:00");
        tap(list, "Paper Boats");
        // Playing from this screen counts only the artist's songs: "2 of 2".
        assertEquals("2 of 2 Paper Boats", nowPlaying());

        longPress(list, "Morning Light");
        // The long press opens a dialog of choices. Item 0 removes the song, taking the count to
        // "1 song".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the song playing shows the equalizer in place of its duration
        shows(list, "The Lanterns", "1 song", "1", "Paper Boats");
    }

    @Test
    public void playsAndCovers() {
        LibraryActivity library = library("Morning Light", "Paper Boats", "Dust and Gold");
        // These entries replace the 60 s info for three sources, so their songs last 7 s and
        // playback can run on to the third song within the wait.
        for (String id : new String[]{"yt01", "yt02", "yt09"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/" + id + ".wav"), new ShadowMediaPlayer.MediaInfo(7000, 0));
        ListView playlists = playlistsTab(library);
        tap(playlists, "Road trip");
        tap(view(next(DraggablePlaylistActivity.class), R.id.list), "Morning Light");
        SongActivityLibrary song = next(SongActivityLibrary.class);
        // the covers were fetched and kept with the songs
        for (Media m : app.getMediaList(0)) assertTrue(m.getImagePath(), new File(m.getImagePath()).isFile());
        // a device's 250 ms between ticks let the database service store each play first;
        // the second song's 00:06 may show a tick longer
        Looper db = ReflectionHelpers.getField(service(DBIntentService.class), "mServiceLooper");
        // Each poll first drains the database looper, then moves the main looper 250 ms on. It
        // ends when the song screen's first two texts read "3 of 3" and "00:05".
        waitFor("the third song at 5 s", () -> {
            shadowOf(db).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            List<String> shown = shownTexts(song.getWindow().getDecorView());
            return shown.get(0).equals("3 of 3") && shown.get(1).equals("00:05");
        });
        // Most Played only appears once plays have been stored.
        shows(playlists, "New playlist", "All Music", "3 songs", "Recently Played", "3 songs", "Most Played", "3 songs", "Road trip", "3 songs");
        song.finish();
        tap(playlists, "Most Played");
        DraggablePlaylistActivity most = next(DraggablePlaylistActivity.class);
        ListView list = view(most, R.id.list);
        // Removing Paper Boats from Most Played leaves the other lists' counts as they were.
        shows(list, "Dust and Gold", "Copper Fields", "Paper Boats", "The Lanterns", "Morning Light", "The Lanterns");
        longPress(list, "Paper Boats");
        view(most, R.id.action_delete).performClick();
        shows(list, "Dust and Gold", "Copper Fields", "Morning Light", "The Lanterns");
        shows(playlists, "New playlist", "All Music", "3 songs", "Recently Played", "3 songs", "Most Played", "2 songs", "Road trip", "3 songs");
    }

    /** The rules the playlist jobs rest on: one row a song, one playlist a name, fixed built-in lists. */
    @Test
    public void playlistRules() {
        LibraryActivity library = library("Morning Light");
        addSong(library, "Morning Light", "Chill");
        ListView list = playlistsTab(library);
        String[] shown = {"New playlist", "All Music", "1 song", "Recently Played", "1 song", "Road trip", "1 song", "Chill", "1 song"};
        shows(list, shown);
        // A name that differs from "Road trip" only in case, and a name of blanks, are both
        // refused, so the list stays exactly as before.
        newPlaylist(list, "road TRIP");
        newPlaylist(list, "  ");
        settle();
        shows(list, shown);
        for (String builtIn : new String[]{"All Music", "Recently Played"}) {
            // The built-in lists offer neither rename nor delete in their action mode.
            longPress(list, builtIn);
            assertTrue(library.findViewById(R.id.action_rename) == null && library.findViewById(R.id.action_delete) == null);
            closeActionMode(library);
        }
    }

    /** A returning user's library, the songs added from the explore tab to the playlist "Road trip". */
    private LibraryActivity library(String... songs) {
        // The user must be joined before the launch, and the songs can only be added once the
        // activity is up.
        joined(ME, "Ann");
        LibraryActivity library = launch(LibraryActivity.class);
        for (String song : songs) addSong(library, song, "Road trip");
        return library;
    }

    private ListView playlistsTab(LibraryActivity library) {
        // The tab click comes first so the playlists page is current before its list is returned.
        view(library, R.id.tab_playlists).performClick();
        return page(library, PlaylistsFragment.class).findViewById(R.id.list);
    }

    /** The "New playlist" header, a name typed and saved. */
    private void newPlaylist(ListView list, String name) {
        // The header is found by its text, like any row, and its click opens the naming step.
        row(list, "New playlist").performClick();
        namePlaylist(name);
    }

    /** Waits until the view shows these texts. */
    private void shows(View v, String... texts) {
        // Waits for the view, laid out again, to match. If the wait fails with an AssertionError,
        // the assertEquals compares once more and reports wanted against shown texts.
        List<String> want = Arrays.asList(texts);
        try {
            waitFor(want.toString(), () -> want.equals(shownTexts(laidOut(v))));
        } catch (AssertionError e) {
            assertEquals(want, shownTexts(v));
        }
    }

    /** The song screen that opened: its position and title. */
    private String nowPlaying() {
        // The first shown text is the position, e.g. "3 of 3", and together with the title this
        // gives "3 of 3 Paper Boats".
        SongActivityLibrary song = next(SongActivityLibrary.class);
        return shownTexts(song.getWindow().getDecorView()).get(0) + " " + ((TextView) view(song, R.id.tv_primary)).getText();
    }

    private static void closeActionMode(android.app.Activity screen) {
        // The close button belongs to the platform, so its id is looked up by name in the
        // "android" package rather than taken from R.
        view(screen, screen.getResources().getIdentifier("action_mode_close_button", "id", "android")).performClick();
    }

    private void tap(View list, String text) {
        settle();
        View r = row(list, text);
        // A wrapper view that is not a ListView, such as the sticky-header list, holds the real
        // ListView as its first child, and the click must reach that ListView with the row's
        // position and item id.
        ListView inner = list instanceof ListView ? (ListView) list : (ListView) ((ViewGroup) list).getChildAt(0);
        int position = inner.getPositionForView(r);
        inner.performItemClick(r, position, inner.getItemIdAtPosition(position));
    }

    /** Drags a row (the list is in drag mode) onto another row's place, as a finger does, frame by frame. */
    private static void drag(View list, String from, String to) {
        // The press starts at the centre of the from-row and ends at the top of the to-row. Ten
        // moves, 20 ms apart, step linearly: from y=150 to y2=0, each step is 15 px. 500 ms of
        // idle lets the drop finish.
        float x = 100, y = row(list, from).getTop() + row(list, from).getHeight() / 2f, y2 = row(list, to).getTop();
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (y2 - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A finger held on the row until the list takes it as a long press. */
    private void longPress(View list, String text) {
        // Holding the finger for 1000 ms without moving passes the platform's long-press timeout,
        // 500 ms by default, before the up event.
        settle();
        View row = row(list, text);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        list.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, y, 0));
    }

    /** Explore tab: searches the song, taps its "+", and adds it to the named playlist (new if absent). */
    private void addSong(LibraryActivity library, String song, String playlist) {
        // The explore page must be current for its search box and results list to be used.
        view(library, R.id.tab_explore).performClick();
        View explore = page(library, ExploreFragment.class);
        EditText search = explore.findViewById(R.id.et_search);
        View results = explore.findViewById(R.id.list_view);
        // a search typed before the categories arrive is replaced by them
        if (search.length() == 0) waitFor("the categories", () -> ((StickyListHeadersListView) results).getCount() == 8);
        search.setText(song);
        waitFor("search results", () -> {
            // The main looper is moved 100 ms on each poll, so that the search's delayed work can
            // run before the rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return row(results, song) != null;
        });
        // The previous dialog is kept so the wait can tell when the new picker has opened.
        Object before = ShadowAlertDialog.getLatestAlertDialog();
        row(results, song).findViewById(R.id.iv_add_to_playlist).performClick();
        waitFor("the playlist picker", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // When no item matches the name, pick stays 0. Item 0 then leads to naming a new playlist.
        // With duplicate names the last match wins.
        int pick = 0;
        for (int i = 0; i < items.getCount(); i++) if (playlist.equals(String.valueOf(items.getItemAtPosition(i)))) pick = i;
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pick);
        if (pick == 0) namePlaylist(playlist);
        settle();
    }

    private static View laidOut(View v) {
        // Measures at the current size, exactly, and lays out in place, so the children reflect
        // adapter changes without waiting for a frame.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        return v;
    }

    private static View page(LibraryActivity library, Class<? extends Fragment> type) {
        // Returns the fragment's root view, from which the tests find that page's search box and
        // list.
        return fragment(library, type).getView();
    }

    /** The shown list row whose texts include the given one, after a layout pass. */
    private static View row(View list, String text) {
        // Only laid-out children are searched, so rows scrolled off screen are not found; the tall
        // w360dp-h1600dp screen keeps more rows in view. Returns null when no child shows the
        // text, which the waits in addSong rely on.
        laidOut(list);
        ViewGroup inner = list instanceof ListView ? (ViewGroup) list : (ViewGroup) ((ViewGroup) list).getChildAt(0);
        for (int i = 0; i < inner.getChildCount(); i++) if (shownTexts(inner.getChildAt(i)).contains(text)) return inner.getChildAt(i);
        return null;
    }
}
