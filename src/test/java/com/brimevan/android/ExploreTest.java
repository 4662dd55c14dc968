package com.brimevan.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brimevan.android.activities.CategoryActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityExplore;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.services.MusicAudioServiceForground;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.net.ProxySelector;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The explore tab; its helpers serve ComposeTest too. */
public class ExploreTest extends AppTest {

    /** Every song of the stand-in's catalogue can be played. */
    static void playable() {
        for (int i = 1; i <= 32; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(String.format("http://localhost:8765/audio/%s%02d.wav", i > 16 ? "sc" : "yt", (i - 1) % 16 + 1)),
                    new ShadowMediaPlayer.MediaInfo(300000, 0));
    }

    /** The texts that a list shows once laid out. */
    static List<String> texts(AbsListView list) {
        row(list, 0);
        return shownTexts(list);
    }

    /** Lets the clock run (the app's timers and Picasso's batching wait on it). */
    static boolean pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return true;
    }

    static String songsIn(String playlist) {
        Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT group_concat(m.video_id) FROM playlists p "
                + "JOIN playlist_medias pm ON pm.playlist_id = p.playlist_id JOIN medias m ON m.media_id = pm.media_id WHERE p.title = ?", new String[]{playlist});
        try {
            return c.moveToFirst() ? String.valueOf(c.getString(0)) : "";
        } finally {
            c.close();
        }
    }

    /** No network: the device says so and nothing answers (connections go to a closed proxy). */
    static void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ProxySelector.setDefault(off ? OFFLINE : ONLINE);
    }

    /** The library's explore tab, once its categories show. */
    View explore(LibraryActivity library) {
        view(library, R.id.tab_explore).performClick();
        View root = fragment(library, ExploreFragment.class).getView();
        waitFor("categories", () -> ((StickyListHeadersListView) root.findViewById(R.id.list_view)).getCount() == 8);
        return root;
    }

    /** Types a search and waits for the results (the search waits for a pause in typing). */
    void search(View explore, String text, int results) {
        StickyListHeadersListView list = explore.findViewById(R.id.list_view);
        ((EditText) explore.findViewById(R.id.et_search)).setText(text);
        pass(700);
        waitFor(results + " results", () -> list.getCount() == results);
    }

    /** Taps a row; the song screen opens and plays that song; then the user goes back. */
    void play(AbsListView list, int position, String videoId) {
        click(list, position);
        SongActivityExplore song = next(SongActivityExplore.class);
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        waitFor(videoId + " to play", () -> player.isPlaying() && videoId.equals(player.getCurrentMedia().getGenre()));
        back(song);
    }

    /** "+" on a result row, then an item of the playlist picker. */
    void addToPlaylist(StickyListHeadersListView list, int position, int item) {
        ShadowAlertDialog.reset();
        row(list.getWrappedList(), position).findViewById(R.id.iv_add_to_playlist).performClick();
        waitFor("the playlist picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void exploreCategoriesSearchAndAddToPlaylists() {
        joined("15550001111", "Ann");
        offline(true);
        LibraryActivity library = launch(LibraryActivity.class);
        View panel = fragment(library, ExploreFragment.class).getView().findViewById(R.id.no_internet);
        waitFor("the offline panel", () -> panel.getVisibility() == View.VISIBLE);
        offline(false);
        panel.findViewById(R.id.btn_try_again).performClick();
        View root = explore(library);
        StickyListHeadersListView list = root.findViewById(R.id.list_view);
        assertEquals(View.GONE, panel.getVisibility());
        ImageView cover = row(list.getWrappedList(), 0).findViewById(R.id.iv_cover);
        waitFor("a cover", () -> pass(100) && cover.getDrawable() != null);
        assertEquals("The Lanterns", shownTexts(row(list.getWrappedList(), 0)).get(0));

        offline(true); // a category opened offline says so; OK closes it
        click(list.getWrappedList(), 0);
        CategoryActivity closed = next(CategoryActivity.class);
        waitFor("the offline dialogs' OK to close it", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == closed)
                    ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return closed.isFinishing();
        });
        offline(false);
        click(list.getWrappedList(), 0);
        CategoryActivity category = next(CategoryActivity.class);
        ListView songs = view(category, R.id.list);
        waitFor("the category's songs", () -> songs.getCount() == 4);
        playable();
        play(songs, 1, "yt02");
        assertEquals(4, service(MusicAudioServiceForground.class).getPlaylistSize());
        back(category);

        search(root, "gold", 3);
        assertEquals(Arrays.asList("Golden Hour", "Mira Sol", "Results from", "YouTube", "Dust and Gold", "Copper Fields",
                "Golden Ratio", "Parallax", "Results from", "SoundCloud"), texts(list.getWrappedList()));
        play(list.getWrappedList(), 2, "sc15");
        addToPlaylist(list, 0, 0); // a new playlist
        namePlaylist("Walks");
        waitFor("the new playlist", () -> songsIn("Walks").equals("yt05"));
        addToPlaylist(list, 2, 1); // the playlist made above
        waitFor("the song in the playlist", () -> songsIn("Walks").equals("yt05,sc15"));
    }

    /**
     * Each section longer than five shows five songs and a "view more" cell that expands that
     * section alone; a tap on a song plays the song on that row whichever sections are open. No
     * results show the banner, and clearing the search brings the categories back.
     */
    @Test
    public void viewMoreAndTheSongsBehindTheRows() {
        joined("15550001111", "Ann");
        View root = explore(launch(LibraryActivity.class));
        StickyListHeadersListView list = root.findViewById(R.id.list_view);
        ((EditText) root.findViewById(R.id.et_search)).setText("zzz");
        pass(700);
        waitFor("the no-results banner", () -> root.findViewById(R.id.banner).getVisibility() == View.VISIBLE);
        String more = app.getString(R.string.button_view_more);
        search(root, "an", 8); // 6 YouTube songs, then 2 SoundCloud ones
        assertEquals(1, Collections.frequency(texts(list.getWrappedList()), more));
        playable();
        play(list.getWrappedList(), 6, "sc04");
        search(root, "o", 32); // 16 YouTube songs, then 16 SoundCloud ones
        assertEquals(2, Collections.frequency(texts(list.getWrappedList()), more));
        play(list.getWrappedList(), 17, "sc02");
        click(list.getWrappedList(), 5); // "view more" of the first section
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        List<String> shown = texts(list.getWrappedList());
        assertTrue(shown.contains("Polar Night") && !shown.contains("Undertow"));
        assertEquals(1, Collections.frequency(shown, more));
        play(list.getWrappedList(), 17, "sc02");
        click(list.getWrappedList(), 21); // "view more" of the second section
        assertEquals(0, Collections.frequency(texts(list.getWrappedList()), more));
        play(list.getWrappedList(), 31, "sc16");
        search(root, "", 8);
        assertEquals(View.GONE, root.findViewById(R.id.banner).getVisibility());
    }
}
