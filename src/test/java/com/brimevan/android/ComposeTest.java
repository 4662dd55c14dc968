/*
 * Tests for picking a song in reply to a music request and composing the message over it.
 * musicRequest builds the request: a user uploads a contact, that contact activates through the
 * server, and tapping the resulting inbox row opens the music picker. Each picker path ends in
 * composer(), which checks that the reply bundle names the recipient and waits for the service to
 * play the picked song. The touch helpers share the static clock t, so event times keep rising
 * across gestures, and pickImage drives the image dialog, supplies a photo and feeds the crop
 * result back to the composer.
 */
package com.brimevan.android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.brimevan.android.activities.AllMusicPickerActivity;
import com.brimevan.android.activities.CategoryActivity;
import com.brimevan.android.activities.ContactsActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.MyPlaylistsActivity;
import com.brimevan.android.activities.PlaylistPickerActivity;
import com.brimevan.android.activities.SelectMusicActivity;
import com.brimevan.android.activities.SongActivityCreate;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.messages.PlaylistsFragment2;
import com.brimevan.android.models.ImageText;
import com.brimevan.android.models.Media;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.ResizableEditText;
import com.brimevan.android.views.TextStyleBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import eu.janmuller.android.simplecropimage.CropImage;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.ApiServer;

import static com.brimevan.android.ExploreTest.pass;
import static com.brimevan.android.ExploreTest.playable;
import static com.brimevan.android.ExploreTest.songsIn;
import static com.brimevan.android.ExploreTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking the music of a message, and composing it. */
public class ComposeTest extends AppTest {
    /**
     * Phone numbers used as the user ids of the sender and the recipient.
     */
    static final String ME = "15550001111", BOB = "15550002222";

    /** Bob, who is in Ann's address book, joins; Ann taps his "joined" row in her inbox to send him music. */
    SelectMusicActivity musicRequest() throws Exception {
        String me = joined(ME, "Ann");
        // Uploads the recipient's number, with a "+" prefix, as a JSON array of contacts.
        call(me, "contacts?invite=0", "[\"+" + BOB + "\"]");
        call(null, "send-activation", "uid=" + BOB);
        // Activation needs the code the server issued for that id in the previous call.
        call(null, "activate", "uid=" + BOB + "&c=" + ApiServer.code(BOB) + "&name=Bob");
        LibraryActivity library = launch(LibraryActivity.class);
        // Exactly one inbox row appears once the contact has joined.
        waitFor("Bob's row", () -> inbox(library).getCount() == 1);
        click(inbox(library), 0);
        playable();
        return next(SelectMusicActivity.class);
    }

    /** Taps the row that shows the text. */
    static void tap(AbsListView list, String text) {
        // Rows are checked in order and only the first whose shown texts include the text is
        // clicked; a miss fails with every text the list shows.
        for (int i = 0; i < list.getCount(); i++)
            if (shownTexts(row(list, i)).contains(text)) {
                click(list, i);
                return;
            }
        throw new AssertionError("no row " + text + " in " + shownTexts(list));
    }

    /** The composer that a pick opened, for Bob, on the picked song. */
    SongActivityCreate composer(String videoId) {
        SongActivityCreate create = next(SongActivityCreate.class);
        // The reply bundle travels in the composer's intent; its recipients must be the
        // recipient's id alone.
        Bundle reply = create.getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
        assertEquals(BOB, reply.getString(IntentConstants.extraRecipients));
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        // The picked song is matched by its genre, for example "yt09", so the check holds only
        // once that song plays.
        waitFor(videoId + " to play", () -> player.isPlaying() && videoId.equals(player.getCurrentMedia().getGenre()));
        return create;
    }

    @Test
    public void eachPickerOpensTheComposerWithTheReplyBundle() throws Exception {
        // Ann made a playlist earlier, as the "+" on a song makes one.
        keptIn("Walks", "yt06", "Dancing in the Rain", "Mira Sol");
        waitFor("her playlist", () -> songsIn("Walks").equals("yt06"));

        SelectMusicActivity select = musicRequest();
        View root = fragment(select, ExploreFragment.class).getView();
        StickyListHeadersListView explore = root.findViewById(R.id.list_view);
        // Nine rows here against eight in compose(), where no playlist was kept first.
        waitFor("My Music and the categories", () -> explore.getCount() == 9);
        EditText search = root.findViewById(R.id.et_search);
        search.setText("gold");
        pass(700);
        // The search "gold" leaves three rows in the list.
        waitFor("results", () -> explore.getCount() == 3);
        tap(explore.getWrappedList(), "Dust and Gold");
        back(composer("yt09"));

        // Clearing the search brings back My Music and the categories for the next path.
        search.setText("");
        tap(explore.getWrappedList(), "The Lanterns");
        CategoryActivity category = next(CategoryActivity.class);
        ListView songs = view(category, R.id.list);
        waitFor("its songs", () -> songs.getCount() == 4);
        tap(songs, "Paper Boats");
        back(composer("yt02"));
        back(category);

        // The My Music row opens the user's own playlists.
        tap(explore.getWrappedList(), app.getString(R.string.picker_my_music_tab));
        MyPlaylistsActivity mine = next(MyPlaylistsActivity.class);
        ListView playlists = fragment(mine, PlaylistsFragment2.class).getView().findViewById(R.id.list);
        waitFor("her playlists", () -> texts(playlists).contains("Walks"));
        tap(playlists, "Walks");
        PlaylistPickerActivity picker = next(PlaylistPickerActivity.class);
        ListView walks = view(picker, R.id.list);
        waitFor("its song", () -> walks.getCount() == 1);
        tap(walks, "Dancing in the Rain");
        back(composer("yt06"));
        back(picker);
        // The all-music row lists every kept song; the one song kept above is the only entry.
        tap(playlists, app.getString(R.string.playlists_all_music));
        AllMusicPickerActivity all = next(AllMusicPickerActivity.class);
        StickyListHeadersListView allSongs = view(all, R.id.list);
        waitFor("all her songs", () -> allSongs.getCount() == 1);
        tap(allSongs.getWrappedList(), "Dancing in the Rain");
        // The last composer is left open, as nothing follows it.
        composer("yt06");
    }

    /**
     * Shared event clock: touch and pinch both advance it, so each new event is later than the one
     * before, even across gestures.
     */
    static long t = 1000;

    static void touch(View v, int action, float x, float y) {
        // A down starts a new gesture 1000 ms later, other events follow 20 ms apart; from 1000,
        // down, move and up get times 2000, 2020 and 2040.
        t += action == MotionEvent.ACTION_DOWN ? 1000 : 20;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Two fingers on the view, moving apart (or together) from span a to span b. */
    static void pinch(View v, float a, float b) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        // Span for each of the five events: two at a, a move a fifth of the way, then b for the
        // last move and the pointer-up; for 1500 to 300 that is 1500, 1500, 1260, 300, 300.
        float[] spans = {a, a, a + (b - a) / 5, b, b};
        // Puts pointer index 1 into the action, so pointer down and up refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second};
        long down = t += 1000;
        for (int k = 0; k < actions.length; k++) {
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers sit symmetrically around x = 1000 with y left at 0, so only their span
            // changes.
            c[0].x = 1000 - spans[k] / 2;
            c[1].x = 1000 + spans[k] / 2;
            t += 20;
            // The first down carries one pointer, every later event carries both.
            v.dispatchTouchEvent(MotionEvent.obtain(down, t, actions[k], k == 0 ? 1 : 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lifts the remaining finger where it last was, ending the gesture.
        touch(v, MotionEvent.ACTION_UP, 1000 - b / 2, 0);
    }

    static void tapOn(View v) {
        // A down and an up at one point, 20 ms apart, with no move between them, so it counts as a
        // tap.
        touch(v, MotionEvent.ACTION_DOWN, 200, 200);
        touch(v, MotionEvent.ACTION_UP, 200, 200);
    }

    /** A photo, as the camera or the gallery writes it. */
    static File photo(File file) throws Exception {
        // The output path may name a directory that does not exist yet.
        file.getParentFile().mkdirs();
        // A 400 by 200 PNG, with no pixels set, is enough for the crop screen.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Picks an image source; the camera or the gallery hands back a photo, then the crop stand-in runs. */
    void pickImage(SongActivityCreate create, int item) throws Exception {
        view(create, R.id.btn_image).performClick();
        // Dialog items: 0 is the camera, 1 the gallery, 2 cancel.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent source = shadowOf(app).getNextStartedActivity();
        // Only the camera intent carries EXTRA_OUTPUT; the photo is written there and the result
        // has no data, while for the gallery the photo goes to the cache dir and comes back as the
        // result's data Uri.
        Uri output = source.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = photo(output != null ? new File(output.getPath()) : new File(app.getCacheDir(), "beach.png"));
        shadowOf(create).receiveResult(source, Activity.RESULT_OK, output != null ? null : new Intent().setData(Uri.fromFile(shot)));
        CropImage crop = next(CropImage.class);
        // The crop screen's own result code and intent are delivered to the composer, keyed by the
        // crop request.
        shadowOf(create).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Bob's music request → a search result → the composer, playing it. */
    SongActivityCreate compose() throws Exception {
        View root = fragment(musicRequest(), ExploreFragment.class).getView();
        StickyListHeadersListView explore = root.findViewById(R.id.list_view);
        // Eight categories here, as no playlist was kept before this request.
        waitFor("the categories", () -> explore.getCount() == 8);
        ((EditText) root.findViewById(R.id.et_search)).setText("gold");
        pass(700);
        waitFor("results", () -> explore.getCount() == 3);
        tap(explore.getWrappedList(), "Dust and Gold");
        return composer("yt09");
    }

    @Test
    public void composeTextOverTheCoverAndAPhotoThenSend() throws Exception {
        SongActivityCreate create = compose();
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);

        view(create, R.id.btn_text).performClick();
        // Chosen by child index: the text view is child 6 of the cover wrapper and the style bar
        // child 1 of the top wrapper.
        ResizableEditText text = (ResizableEditText) ((FrameLayout) view(create, R.id.cover_wrapper)).getChildAt(6);
        TextStyleBar bar = (TextStyleBar) ((FrameLayout) view(create, R.id.top_wrapper)).getChildAt(1);
        assertTrue(text.isFocused() && bar.getVisibility() == View.VISIBLE);
        text.setText("Happy birthday");
        // Two font taps and the seventh color give the font and color the send check at 431
        // expects.
        bar.findViewById(R.id.iv_fonts).performClick();
        bar.findViewById(R.id.iv_fonts).performClick();
        ((ViewGroup) bar.findViewById(R.id.colors_wrapper)).getChildAt(6).performClick();
        bar.findViewById(R.id.tv_done).performClick();
        assertFalse(text.isFocused() || bar.getVisibility() == View.VISIBLE);

        touch(text, MotionEvent.ACTION_DOWN, 100, 100);
        touch(text, MotionEvent.ACTION_MOVE, 130, 160);
        touch(text, MotionEvent.ACTION_UP, 130, 160);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) text.getLayoutParams();
        // The drag moved the text by 30, 60 from the down point, and its margins follow that
        // offset.
        assertEquals("30,60", at.leftMargin + "," + at.topMargin);
        // Pinching far together and then far apart drives the size to the min and max dimens,
        // within half a pixel.
        pinch(text, 1500, 300);
        assertEquals(app.getResources().getDimension(R.dimen.single_song_min_font_size), text.getTextSize(), 0.5);
        pinch(text, 300, 1500);
        assertEquals(app.getResources().getDimension(R.dimen.single_song_max_font_size), text.getTextSize(), 0.5);
        tapOn(text); // like a tap on the cover, a tap on the text pauses
        assertFalse(player.isPlaying());
        tapOn(text);
        assertTrue(player.isPlaying());
        view(create, R.id.btn_text).performClick();
        assertTrue(text.isFocused() && bar.getVisibility() == View.VISIBLE);
        bar.findViewById(R.id.tv_done).performClick();

        pickImage(create, 1); // from the gallery
        assertEquals(View.VISIBLE, view(create, R.id.ib_remove_photo).getVisibility());
        String cropped = player.getCurrentMedia().getImagePath();
        assertTrue(cropped, cropped.contains("/crop_"));

        // Both the app's stored flag and the platform grant are set before the send tap, which
        // then opens ContactsActivity.
        Prefs.setBooleanPref(Manifest.permission.READ_CONTACTS, true); // she allowed contacts earlier
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ((ABView) view(create, R.id.ab_view)).getIvRight().performClick();
        Intent contacts = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
        assertEquals(BOB, contacts.getStringExtra(IntentConstants.extraRecipients));
        ImageText over = contacts.getParcelableExtra(IntentConstants.extraImageText);
        // Text, font name, color in hex and cover path, joined by spaces; the cover is the cropped
        // image.
        assertEquals("Happy birthday Blackout-Midnight.ttf ff00a4e3 " + cropped,
                over.text + " " + over.fontName + " " + Integer.toHexString(over.textColor) + " " + over.coverPath);
        Media sent = contacts.getParcelableExtra(IntentConstants.extraMedia);
        // The media that is sent points at the image the overlay renders to.
        assertEquals(over.outputPath, sent.getImagePath());
    }

    /** The device's media provider, which the platform asks to scan the camera's output file: it keeps the file's Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override public Bundle call(String method, String path, Bundle in) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The image dialog's choices (camera, gallery, cancel), removing the photo, and back discarding the draft. */
    @Test
    public void imageChoicesAndBackDiscardsTheDraft() throws Exception {
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // Registered under the media store authority for the camera path this test takes.
        Robolectric.buildContentProvider(MediaScanner.class).create(media);
        SongActivityCreate create = compose();
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        // The song's own cover, which removing the photo must restore.
        String cover = player.getCurrentMedia().getImagePath();
        View remove = view(create, R.id.ib_remove_photo);
        pickImage(create, 0); // the camera
        assertTrue(player.getCurrentMedia().getImagePath().contains("/crop_"));
        remove.performClick();
        assertEquals(cover, player.getCurrentMedia().getImagePath());
        assertEquals(View.GONE, remove.getVisibility());
        view(create, R.id.btn_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Cancel starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Counts messages in the draft state; composing left one, and back must delete it.
        String drafts = "SELECT count(*) FROM messages WHERE state = " + MessageConstants.MessageState.DRAFT;
        assertEquals("1", query(drafts));
        back(create);
        waitFor("the draft to go", () -> query(drafts).equals("0"));
    }
}
