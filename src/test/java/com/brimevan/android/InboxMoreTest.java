/*
 * Covers inbox cases beyond a plain song: a playlist message, a friend's join notice, failed
 * downloads and sends with their Retry and Delete actions, and the invite prompt that follows
 * received messages. Each test signs a user in with joined and has other users act through call on
 * the local API server. It then launches LibraryActivity and waits on the inbox through the
 * three-argument inbox helper, which keeps running queued downloads until enough covers are in.
 * memoryCard runs before every test, so external storage reads as mounted unless a test takes it
 * out. sendSong and song build the requests and the JSON that a sender's app would post.
 */
package com.brimevan.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.MessagePlaylistActivity;
import com.brimevan.android.activities.SelectMusicActivity;
import com.brimevan.android.activities.SongActivityLibrary;
import com.brimevan.android.activities.SongActivityMessages;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.messages.PlaylistsFragment;
import com.brimevan.android.services.MusicAudioServiceForground;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.time.Duration;

import server.ApiServer;

import static com.brimevan.android.InboxTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlist messages, music requests, failed messages and the invite prompt. */
public class InboxMoreTest extends AppTest {
    /**
     * The signed-in user and two other users, all in the same area code so that their rows format
     * alike.
     */
    static final String ME = "12125550101", BOB = "12125550102", CARL = "12125550103";

    /**
     * Runs before each test, so only a test that changes the state sees storage as removed.
     */
    @Before
    public void memoryCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Bob's app sends a catalogue song; a multipart upload of an image address goes first when cover is set. */
    static void sendSong(String token, String id, String cover) throws Exception {
        // Extracts upload_id from the JSON reply; both the optional media upload and the send
        // refer to it.
        String up = call(token, "upload-token", null).replaceFirst(".*\"upload_id\":\"([^\"]*)\".*", "$1");
        if (cover != null) {
            // Builds a hand-made multipart body with the boundary "b" and two parts, upload_id and
            // url, and expects a 200 before the send goes out.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ApiServer.PORT + "/upload-media").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
            String part = "--b\r\nContent-Disposition: form-data; name=\"";
            c.getOutputStream().write((part + "upload_id\"\r\n\r\n" + up + "\r\n" + part + "url\"\r\n\r\n" + cover + "\r\n--b--\r\n").getBytes("UTF-8"));
            assertEquals(200, c.getResponseCode());
        }
        // Adds "&cover=1" only when the multipart upload above ran, so a cover is announced only
        // when one was registered.
        call(token, "send", "upload_id=" + up + "&recipients=" + ME + "&video_id=" + id + "&video_type=1&song_name=Song+" + id
                + "&artist_name=Mira+Sol" + (cover != null ? "&cover=1" : ""));
    }

    static String song(String id, String title) {
        // One playlist song as JSON; the title is inserted without escaping, so callers pass
        // titles without quotes.
        return "{\"video_id\":\"" + id + "\",\"video_type\":\"1\",\"song_name\":\"" + title + "\",\"artist_name\":\"The Lanterns\",\"duration\":\"60\"}";
    }

    /** The inbox of the library, once it lists the rows and the first covers have been fetched. */
    ListView inbox(LibraryActivity a, int rows, int covers) throws Exception {
        ListView list = inbox(a);
        // With covers at 0, no downloads run and only the row count matters; inbox(lib, 5, 5), for
        // example, waits for five rows and at least five finished downloads.
        waitFor(rows + " inbox rows", () -> {
            if (covers > 0) runDownloads();
            return list.getAdapter() != null && list.getCount() == rows && downloads >= covers;
        });
        settle();
        return list;
    }

    /**
     * A pause followed by a resume stands for leaving the screen and coming back, which is when
     * the library runs its resume-time checks; settle lets their posted work finish.
     */
    void leaveAndReturn(Activity a) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(a);
        host.callActivityOnResume(a);
        settle();
    }

    @Test
    public void playlistMessageIsImportedAndPlays() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        call(bob, "send-playlist?recipients=" + ME, "{\"title\":\"Road Trip\",\"songs\":[" + song("yt01", "Morning Light") + "," + song("yt02", "Paper Boats") + "]}");
        LibraryActivity lib = launch(LibraryActivity.class);
        ListView list = inbox(lib, 1, 1);
        assertEquals("[+1-212-555-0102, Playlist - Road Trip, Now - Received]", shownTexts(list).toString());
        click(list, 0);
        MessagePlaylistActivity playlist = next(MessagePlaylistActivity.class);
        ListView songs = view(playlist, R.id.list);
        waitFor("the playlist's songs", () -> shownTexts(songs).toString().equals("[Morning Light, The Lanterns, Paper Boats, The Lanterns]"));
        // Opening the message also imports the playlist into the Playlists tab with its song
        // count.
        ListView lists = fragment(lib, PlaylistsFragment.class).getView().findViewById(R.id.list);
        waitFor("the imported playlist", () -> shownTexts(lists).toString().contains("Road Trip, 2 songs"));
        // Opening marks the message as viewed on the server, as the sender's message list shows.
        assertTrue(call(bob, "messages", null).matches(".*\"viewed\":\\[\\d+\\].*"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/yt02.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(songs, 1);
        next(SongActivityLibrary.class);
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        waitFor("plays", player::isPlaying);
        // The current media's genre field holds the video id that is being played.
        assertEquals("yt02", player.getCurrentMedia().getGenre());
    }

    @Test
    public void joinedFriendOpensTheReplyPicker() throws Exception {
        String me = joined(ME, "Ann");
        // Ann's address book, as her app uploaded it when she joined; then Bob joins.
        call(me, "contacts?invite=0", "[\"+" + BOB + "\"]");
        call(null, "send-activation", "uid=" + BOB);
        // The second user joins by activating with the code the server issued, which puts a join
        // notice in the inbox.
        call(null, "activate", "uid=" + BOB + "&c=" + ApiServer.code(BOB) + "&name=Bob");
        ListView list = inbox(launch(LibraryActivity.class), 1, 0);
        assertEquals("[+1-212-555-0102, Send a song to say hello, Joined Brimevan, Now]", shownTexts(list).toString());
        click(list, 0);
        SelectMusicActivity picker = next(SelectMusicActivity.class);
        // The reply bundle names the joined friend as recipient and marks the reply as coming from
        // an incoming message.
        Bundle reply = picker.getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
        assertEquals(BOB, reply.getString(IntentConstants.extraRecipients));
        assertTrue(reply.getBoolean(IntentConstants.extraFromReply) && reply.getBoolean(IntentConstants.extraIsIncoming));
    }

    @Test
    public void failedDownloadIsRetriedOrDeleted() throws Exception {
        joined(ME, "Ann");
        sendSong(ApiServer.addUser(BOB, "Bob"), "yt05", "http://localhost:8765/media/gone.jpg"); // an image address that no longer answers
        ListView list = inbox(launch(LibraryActivity.class), 1, 1);
        waitFor("the failed download", () -> shownTexts(list).contains("Download failed"));
        click(list, 0);
        // Retry starts a second download (the count reaches 2), which fails again because the
        // image address still does not answer.
        pick("Retry");
        waitFor("the second download", () -> {
            runDownloads();
            return downloads == 2;
        });
        waitFor("the failed download", () -> shownTexts(list).contains("Download failed"));
        click(list, 0);
        // Delete removes the row, leaving the inbox empty.
        pick("Delete message");
        waitFor("the row to go", () -> list.getCount() == 0);
    }

    @Test
    public void failedSendIsRetried() throws Exception {
        joined(ME, "Ann");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS); // allowed when she joined
        Prefs.setBooleanPrefAlias(Manifest.permission.READ_CONTACTS, true);
        String carl = ApiServer.addUser(CARL, "Carl");
        sendSong(ApiServer.addUser(BOB, "Bob"), "yt05", null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/yt05.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(inbox(launch(LibraryActivity.class), 1, 1), 0);
        SongActivityMessages song = next(SongActivityMessages.class);
        // Offline, and with the memory card that holds the received cover taken out, Ann forwards the song to Carl.
        File cover = new File(shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0)).getDestination().getPath());
        File away = new File(cover + ".out");
        assertTrue(cover.renameTo(away));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ProxySelector.setDefault(OFFLINE);
        LibraryActivity lib = forwardTo(song, CARL);
        ListView list = inbox(lib);
        // With no network and no storage, the forward stays queued and its row reads "Sending…".
        waitFor("the queued forward", () -> shownTexts(list).contains("Sending…"));
        // Back online: the failed-message check resends it once its delay has passed; the card is still out.
        ProxySelector.setDefault(ONLINE);
        leaveAndReturn(lib);
        // Back online, but the failed-message check's delay has not passed, so the row is
        // unchanged.
        assertTrue(shownTexts(list).contains("Sending…"));
        Prefs.setLongPref("failed.next.check", System.currentTimeMillis() - 1); // ten minutes pass
        leaveAndReturn(lib);
        // With the cover still moved away, the resend ends as "Sending failed"; restoring the file
        // and the storage lets Retry reach the third user.
        waitFor("the failed upload", () -> shownTexts(list).contains("Sending failed"));
        assertTrue(away.renameTo(cover));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(list, 0);
        pick("Retry");
        waitFor("the forward to reach Carl", () -> call(carl, "messages", null).contains("Song yt05"));
        // The sent row leads with the recipient's formatted number, then the artist and title,
        // then "Now - Sent".
        waitFor("the sent row", () -> shownTexts(list).toString().startsWith("[+1-212-555-0103, Mira Sol - Song yt05, Now - Sent"));
    }

    @Test
    public void fiveMessagesBringTheInvitePrompt() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        for (String id : new String[]{"yt01", "yt02", "yt03", "yt04", "yt05"}) sendSong(bob, id, null);
        inbox(launch(LibraryActivity.class), 5, 5);
        // 300 ms of clock lets the delayed prompt show once the fifth message is in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invite friends", shadowOf(prompt).getTitle().toString());
        // Accepting the prompt opens a share chooser whose wrapped intent carries the invite text.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.sms_invite_two_body), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void invitePromptWaitsForFiveMessagesAndThenForItsBreak() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        for (String id : new String[]{"yt01", "yt02", "yt03", "yt04"}) sendSong(bob, id, null);
        LibraryActivity lib = launch(LibraryActivity.class);
        ListView list = inbox(lib, 4, 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Four messages are not enough to bring the prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (int n = 5; n <= 6; n++) {
            sendSong(bob, "yt0" + n, null);
            pull(list);
            // After pull, the inbox waits for n rows and n covers before the prompt is checked.
            inbox(lib, n, n);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (n == 5) {
                assertTrue(prompt.isShowing());
                // Declining the fifth-message prompt starts nothing; with the sixth message the
                // latest dialog is still not showing, so the prompt does not return straight away.
                prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(shadowOf(app).getNextStartedActivity());
            }
            assertFalse(prompt.isShowing());
        }
    }

    @Test
    public void playlistOpensOnlyOnceItsCoverIsIn() throws Exception {
        joined(ME, "Ann");
        call(ApiServer.addUser(BOB, "Bob"), "send-playlist?recipients=" + ME, "{\"title\":\"Road Trip\",\"songs\":[" + song("yt01", "Morning Light") + "]}");
        LibraryActivity lib = launch(LibraryActivity.class);
        // With no cover downloaded yet, a tap starts nothing; once the cover is in, the same tap
        // opens the playlist.
        click(inbox(lib, 1, 0), 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        click(inbox(lib, 1, 1), 0);
        next(MessagePlaylistActivity.class);
    }
}
