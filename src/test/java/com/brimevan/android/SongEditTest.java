/*
 * Robolectric tests, run on a narrow, very tall screen, edit a library song in its song screen and
 * send a song that has no cover. Before each test, external storage reports itself as mounted and
 * both songs' audio is registered with the shadow player at 60000 ms. One test edits the title and
 * artist in place, changes the cover through the gallery and crop screens, and checks the medias
 * table, the player's current media and the playlist row. The other checks that the composer fills
 * in a cover the server suggests.
 */
package com.brimevan.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brimevan.android.activities.DraggablePlaylistActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityCreate;
import com.brimevan.android.activities.SongActivityLibrary;
import com.brimevan.android.services.MusicAudioServiceForground;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A library song edited in its song screen. */
@Config(qualifiers = "w360dp-h1600dp")
public class SongEditTest extends AppTest {
    /**
     * The joined account's number, used by both tests.
     */
    static final String ME = "12045550101";

    @Before
    public void songs() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each song is 60000 ms long and prepared without delay.
        for (String id : new String[]{"yt01", "yt02"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/" + id + ".wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Two quick taps on a field, as a finger makes them. */
    static void doubleTap(View v) {
        // Two down/up pairs 150 ms apart, each up 50 ms after its down, at the same point, fall
        // within Android's default double-tap timeout of 300 ms.
        long t = android.os.SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 150}) {
            v.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        }
    }

    /** The buy link; the title and artist edited in place; a new cover from the gallery through the crop. */
    @Test
    public void editASongInItsScreen() throws Exception {
        joined(ME, "Ann");
        DraggablePlaylistActivity walks = PlayerTest.walks(this, launch(LibraryActivity.class), 2);
        click((ListView) view(walks, R.id.list), 0);
        SongActivityLibrary song = next(SongActivityLibrary.class);
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        waitFor("the song to play", player::isPlaying);
        SurfaceView video = view(song, R.id.surface); // the system makes the video's surface
        // Calls every registered surface callback by hand, so the screen's surface-dependent code
        // runs as if the surface had been created.
        for (SurfaceHolder.Callback c : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(video.getHolder());
        ExploreTest.pass(200);

        // The buy link must be visible; clicking it starts an ACTION_VIEW intent whose data is the
        // song's audio URL.
        assertEquals(View.VISIBLE, view(song, R.id.video_download).getVisibility());
        view(song, R.id.video_download).performClick();
        waitFor("the store's page", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://localhost:8765/audio/yt01.wav", store.getAction() + " " + store.getDataString());

        EditText title = view(song, R.id.et_primary), artist = view(song, R.id.et_secondary);
        doubleTap(title);
        // A double tap puts the title field into editing.
        assertTrue(title.isFocused());
        waitFor("the song's end", () -> ExploreTest.pass(1000) && !player.isPlaying()); // it stops there while edited
        // The player's current media keeps the video id in its genre field.
        assertEquals("yt01", player.getCurrentMedia().getGenre());
        title.setText("Morning Glory");
        doubleTap(artist);
        artist.setText("The Lamps");
        // Done on the artist field commits both edits; query returns the selected columns joined
        // by a comma.
        artist.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String row = "SELECT title, artist FROM medias WHERE video_id = 'yt01'";
        waitFor("the song renamed", () -> query(row).equals("Morning Glory,The Lamps"));

        view(song, R.id.btn_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // the gallery
        Intent gallery = shadowOf(app).getNextStartedActivity();
        File shot = ComposeTest.photo(new File(app.getCacheDir(), "beach.png"));
        // The gallery's result is delivered as a file Uri for a generated photo, which opens the
        // crop screen.
        shadowOf(song).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        CropImage crop = next(CropImage.class);
        // The crop screen's own result code and intent are passed back to the song screen, which
        // stores the cropped file as the cover.
        shadowOf(song).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor("the new cover", () -> query("SELECT image_path FROM medias WHERE video_id = 'yt01'").contains("/crop_"));
        assertTrue(player.getCurrentMedia().getImagePath().contains("/crop_"));
        back(song);
        // Going back must show the new title in the playlist's first row.
        waitFor("the playlist's row renamed", () -> shownTexts(row((ListView) view(walks, R.id.list), 0)).contains("Morning Glory"));
    }
    /** A song kept without a cover: sent from its screen, the composer shows the first cover the server suggests. */
    @Test
    public void aSongWithoutACoverGetsASuggestedOne() throws Exception {
        joined(ME, "Ann");
        keptIn("Walks", "yt02", "Paper Boats", "The Lanterns");
        openPlaylist(launch(LibraryActivity.class), "Walks");
        ListView walks = view(next(DraggablePlaylistActivity.class), R.id.list);
        // Only one song is kept in the playlist, so a count of 1 means it has loaded.
        waitFor("its song", () -> walks.getCount() == 1);
        click(walks, 0);
        SongActivityLibrary screen = next(SongActivityLibrary.class);
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        waitFor("the song to play", player::isPlaying);
        view(screen, R.id.btn_send).performClick();
        next(SongActivityCreate.class);
        // String.valueOf turns a null image path into "null", so the wait keeps polling rather
        // than failing while no cover is set.
        waitFor("a suggested cover", () -> String.valueOf(player.getCurrentMedia().getImagePath()).contains("/mm_crop_"));
        assertEquals("http://localhost:8765/cover/yt02.png", player.getCurrentMedia().getComment()); // the first for this song
    }
}
