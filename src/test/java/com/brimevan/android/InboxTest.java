/*
 * Robolectric tests of the inbox, run against a local API server: each test signs the device user
 * up, has other server users send songs through HTTP calls, then opens LibraryActivity and drives
 * its message list with synthesized touches. The checks cover row texts, status icons, database
 * rows, and what the server later reports back to the senders. The helpers at the top build sends,
 * read rows and poll conditions, because loading happens in services and posted work rather than
 * in the test's own calls. The qualifier on the class fixes the screen size, so every test lays
 * out the list the same way.
 */
package com.brimevan.android;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimevan.android.activities.AddContactActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SelectMusicActivity;
import com.brimevan.android.activities.SongActivityMessages;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessageConstants.LoveState;
import com.brimevan.android.libraries.MessageConstants.MessageState;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import server.ApiServer;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receiving, managing and opening inbox messages. */
@Config(qualifiers = "w411dp-h731dp")
public class InboxTest extends AppTest {
    /**
     * Phone numbers in international digits without a plus: ME is the device's user and the other
     * two are senders. A sender with no contact name shows as a formatted number, so BOB appears
     * in rows as "+1-201-555-0102".
     */
    static final String ME = "12015550101", BOB = "12015550102", CARL = "12015550103";

    /** The sender sends a catalogue song as the app's SendMessageTask does; the stand-in streams it. */
    static void sendSong(String token, String to, String id, String song, String artist) throws Exception {
        // MediaInfo(60000, 0) gives the shadow player a 60000 ms duration and no preparation delay
        // for this exact URL, so the app can play the song when it streams it; the 60 s matches
        // the duration=60 sent below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/" + id + ".wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The greedy regex turns the whole JSON reply into its captured group, so a reply
        // containing "upload_id":"u7" yields u7; a reply without that key comes back unchanged.
        String up = call(token, "upload-token", null).replaceFirst(".*\"upload_id\":\"([^\"]*)\".*", "$1");
        // Form values replace spaces with '+', so "Golden Hour" is sent as Golden+Hour; the id
        // doubles as the audio file name registered above.
        call(token, "send", "upload_id=" + up + "&recipients=" + to + "&video_id=" + id + "&video_type=1&song_name="
                + song.replace(' ', '+') + "&album_name=Unknown+Album&artist_name=" + artist.replace(' ', '+') + "&duration=60");
    }

    /** The rows' texts, top first. */
    static String rows(ListView list) {
        // Only laid-out children are read, not the adapter's full count; each row becomes one line
        // such as "[+1-201-555-0102, Mira Sol - Golden Hour, Now - Received]".
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) b.append(shownTexts(list.getChildAt(i))).append('\n');
        return b.toString();
    }

    /** Waits for the row, completing the covers' downloads as the system would. */
    void received(ListView list, String media) {
        // The row text alone is not enough: the wait also needs no message left in state RECEIVED,
        // shown by an empty query result, so the app has finished moving the new row on. Each poll
        // runs the pending downloads first, so cover work can complete.
        waitFor("the row " + media + " and its cover", () -> {
            runDownloads();
            return rows(list).contains(media) && query("SELECT state FROM messages WHERE state = " + MessageState.RECEIVED).isEmpty();
        });
    }

    /** The resource name of a row's status icon (Picasso loads it). */
    String icon(ListView list, int row) {
        // Yields null while no image is set; otherwise it maps the bitmap's source resource id
        // back to its entry name, such as "mm_received". It assumes the drawable is a
        // BitmapDrawable.
        Drawable d = ((ImageView) list.getChildAt(row).findViewById(R.id.iv_status)).getDrawable();
        return d == null ? null : app.getResources().getResourceEntryName(shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromResId());
    }

    /** Waits while the device's clock runs on too (Picasso hands its images over in timed batches). */
    void waitTimed(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            // Each poll moves the main looper's clock 50 ms forward, so posts delayed by up to
            // that much run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** A drag down from the top of the list, as a finger would. */
    static void pull(View list) {
        // The touch starts 5 px below the list's top edge, at its horizontal centre in window
        // coordinates, then moves down by the list's full height. The events go to the root view,
        // so they are hit-tested through the whole hierarchy, as a real finger's would be.
        int[] at = new int[2];
        list.getLocationInWindow(at);
        View root = list.getRootView();
        float x = at[0] + list.getWidth() / 2f, y = at[1] + 5;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + list.getHeight(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + list.getHeight(), 0));
    }

    LibraryActivity openInbox() {
        // External storage is reported as mounted before the screen starts, so the launch sees it
        // as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return launch(LibraryActivity.class);
    }

    /**
     * Two songs arrive in two rounds, the second fetched by a pull to refresh; the new one sits on
     * top and a banner fragment announces it.
     */
    @Test
    public void receiveMessages() throws Exception {
        String me = joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        sendSong(bob, ME, "yt05", "Golden Hour", "Mira Sol");
        LibraryActivity a = openInbox();
        ListView list = inbox(a);
        received(list, "Mira Sol - Golden Hour");
        // The sender's token is not used here: this polls the device user's own pending messages,
        // and it returns to empty once the app has acknowledged the first song.
        waitFor("the mark", () -> new JSONObject(call(me, "messages", null)).getJSONArray("messages").length() == 0);
        sendSong(bob, ME, "yt01", "Morning Light", "The Lanterns");
        pull(list);
        received(list, "The Lanterns - Morning Light");
        assertEquals("[+1-201-555-0102, The Lanterns - Morning Light, Now - Received]\n"
                + "[+1-201-555-0102, Mira Sol - Golden Hour, Now - Received]\n", rows(list));
        Fragment banner = a.getSupportFragmentManager().findFragmentByTag("notifdialog");
        assertEquals("[+1-201-555-0102 sent you a song]", shownTexts(banner.getView()).toString());
        waitTimed("the unread icon", () -> "mm_received".equals(icon(list, 0)));
        // the first message was marked, so the pull brought only the new one; the covers are kept
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly two requests mean one cover download per message.
        assertEquals(2, dm.getRequestCount());
        // The stored image_path of the first song equals the first download request's destination
        // file.
        assertEquals(shadowOf(dm.getRequest(0)).getDestination().getPath(), query("SELECT image_path FROM messages WHERE title = 'Golden Hour'"));
    }

    /**
     * A batch containing one unreadable entry is rejected as a whole, and because the app never
     * acknowledged it, the server serves the song again later.
     */
    @Test
    public void aBatchThatIsNotStoredComesAgain() throws Exception {
        String me = joined(ME, "Ann");
        sendSong(ApiServer.addUser(BOB, "Bob"), ME, "yt05", "Golden Hour", "Mira Sol");
        // the server's batch with an entry after the song that can't be read, so nothing of it is stored
        JSONObject batch = new JSONObject(call(me, "messages", null));
        batch.getJSONArray("messages").put("not a message");
        // The altered batch is fed to DBIntentService with the load-messages action, the same
        // entry point the app uses for a server reply.
        app.startService(new Intent(app, DBIntentService.class).setAction(IntentConstants.actionLoadMessages)
                .putExtra(IntentConstants.extraJson, batch.toString()));
        settle();
        // A count of "0" shows the valid song before the bad entry was not kept either.
        assertEquals("0", query("SELECT COUNT(*) FROM messages"));
        received(inbox(openInbox()), "Mira Sol - Golden Hour");
    }

    /**
     * Saving a contact renames a row, search filters rows by that name, and selecting all then
     * deleting hides every row without removing it from the database.
     */
    @Test
    public void searchSelectDeleteAndAddContact() throws Exception {
        joined(ME, "Ann");
        sendSong(ApiServer.addUser(BOB, "Bob"), ME, "yt05", "Golden Hour", "Mira Sol");
        sendSong(ApiServer.addUser(CARL, "Carl"), ME, "yt01", "Morning Light", "The Lanterns");
        LibraryActivity a = openInbox();
        ListView list = inbox(a);
        received(list, "Mira Sol - Golden Hour");
        waitFor("both rows", () -> rows(list).contains("The Lanterns"));
        // Row 0 is the newest message, which comes from CARL, so the contact screen opens
        // prefilled with CARL's number.
        longPress(list, 0);
        tap(a, "Add to contacts");
        AddContactActivity add = next(AddContactActivity.class);
        assertEquals(CARL, ((TextView) view(add, R.id.contact_number)).getText().toString());
        ((TextView) view(add, R.id.contact_name)).setText("Carl");
        ((ABView) view(add, R.id.ab_view)).getIvRight().performClick();
        // The title bar's right icon saves the contact; the list then shows the name in place of
        // the formatted number.
        waitFor("Carl's name", () -> rows(list).contains("[Carl, "));
        EditText search = (EditText) a.findViewById(R.id.et_search);
        // "car" finds "Carl" only, so one row remains.
        search.setText("car");
        waitFor("the search", () -> list.getChildCount() == 1);
        assertTrue(rows(list).startsWith("[Carl, The Lanterns - Morning Light"));
        search.setText("");
        waitFor("all rows", () -> list.getChildCount() == 2);
        // The long press starts the selection mode whose menu offers "Select all" and "Delete";
        // the alert's positive button confirms.
        longPress(list, 1);
        tap(a, "Select all");
        tap(a, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletes", () -> list.getChildCount() == 0);
        // The query joins rows with ';', so two READ states mean both rows are still stored.
        assertEquals(MessageState.READ + ";" + MessageState.READ, query("SELECT state FROM messages")); // hidden, kept
    }

    /** A finger held on a row. */
    static void longPress(ListView list, int row) {
        // The press lands at the row's centre in window coordinates and is dispatched from the
        // root view.
        View v = list.getChildAt(row);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for 1 s of fake time outlasts the system long-press timeout, so the pending long
        // click fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the shown view with this text (such as an action mode's menu item). */
    static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Text matching is a case-insensitive substring match, so a longer label that contains the
        // text also counts.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first shown match is clicked, so hidden copies of the text, such as in a closed
        // menu, are skipped.
        for (View v : found) if (v.isShown()) { v.performClick(); return; }
        // The failure lists everything the screen shows, to help spot a renamed label.
        throw new AssertionError("nothing shows " + text + " in " + shownTexts(a.getWindow().getDecorView()));
    }

    /** Opens a row's message, as a tap does. */
    SongActivityMessages open(ListView list, int row) {
        // performItemClick calls the list's item click listener with the row's view, position and
        // id, as a tap does.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        return next(SongActivityMessages.class);
    }

    /** Forwards the open message through the contact picker, typing the number; back to the inbox. */
    LibraryActivity forward(SongActivityMessages s, String to) {
        // The reply button opens a chooser, and "Forward" asks for the contacts permission before
        // going on.
        view(s, R.id.btn_reply).performClick();
        pick("Forward"); // the system asks for the contacts permission; the user allows it and taps again
        // The last recorded permission request supplies the request code and permission names, so
        // the result matches what the screen asked for.
        ShadowActivity.PermissionsRequest ask = shadowOf(s).getLastRequestedPermission();
        shadowOf(app).grantPermissions(ask.requestedPermissions);
        assertEquals(null, shadowOf(app).getNextStartedActivity().getComponent()); // the system's screen
        // The result is handed straight to the screen, as the system does after its dialog closes.
        s.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        return forwardTo(s, to);
    }

    /**
     * Opening a message plays it, adds the song to the library and sends a read mark; love,
     * comment, playlist, forward and reply-with-song then each act on that message.
     */
    @Test
    public void openSongMessage() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob"), carl = ApiServer.addUser(CARL, "Carl");
        sendSong(bob, ME, "yt05", "Golden Hour", "Mira Sol");
        ListView list = inbox(openInbox());
        received(list, "Mira Sol - Golden Hour");
        SongActivityMessages s = open(list, 0);
        waitFor("the song to play", service(MusicAudioServiceForground.class)::isPlaying);
        waitFor("the song in the library", () -> query("SELECT title FROM medias").equals("Golden Hour"));
        String mid = query("SELECT message_id FROM messages");
        // The sender's next poll returns no new messages but lists this message id under "viewed".
        assertEquals("{\"messages\":[],\"viewed\":[" + mid + "]}", call(bob, "messages", null)); // mark-read
        view(s, R.id.btn_love).performClick();
        // Feedback type 3 carries the love, tied to the message by original_mid.
        waitFor("the love", () -> call(bob, "messages", null).contains("\"type\":\"3\",\"original_mid\":\"" + mid + "\""));
        view(s, R.id.btn_reply).performClick();
        pick("Reply with a comment");
        settle();
        EditText comment = view(s, R.id.et_comment);
        // Characters are appended one at a time, so the editor's text watchers see each keystroke.
        for (char c : "What a lovely song, thank you so much".toCharArray()) comment.append(String.valueOf(c));
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE); // one SMS holds 30 characters
        // The first 30 characters are "What a lovely song, thank you " with a trailing space, and
        // the server receives the text ending at "you".
        waitFor("the comment", () -> call(bob, "messages", null).contains("\"type\":\"2\",\"original_mid\":\"" + mid + "\",\"text\":\"What a lovely song, thank you\""));
        assertEquals(MessageState.OPENED + "," + LoveState.LOVED, query("SELECT state, love_state FROM messages"));
        view(s, R.id.btn_add_to_playlist).performClick();
        settle();
        // The chooser entry titled with add_playlist_dialog_title leads to naming a new playlist.
        pick(app.getString(R.string.add_playlist_dialog_title));
        namePlaylist("Favs");
        // A single joined row "Favs,Golden Hour" shows the new playlist holds exactly this song.
        waitFor("the playlist", () -> query("SELECT p.title, m.title FROM playlists p JOIN playlist_medias pm ON pm.playlist_id = p.playlist_id"
                + " JOIN medias m ON m.media_id = pm.media_id").equals("Favs,Golden Hour"));
        ListView inbox = inbox(forward(s, CARL));
        // The forward reaches CARL with ME as its creator.
        waitFor("the forward", () -> call(carl, "messages", null).contains("\"created_by\":\"" + ME + "\""));
        // The forward adds a sent row on top, addressed to CARL's number.
        waitFor("the sent row", () -> rows(inbox).startsWith("[+1-201-555-0103, Mira Sol - Golden Hour, Now - Sent]"));
        // Row 1 is now the received message, below the sent row.
        open(inbox, 1).findViewById(R.id.btn_reply).performClick();
        pick("Reply with a song");
        Bundle reply = next(SelectMusicActivity.class).getIntent().getBundleExtra(IntentConstants.extraReplyBundle);
        // A reply with a song opens the music picker with a bundle addressed to the original
        // sender and pointing at local row id 1, the first stored message.
        assertEquals(BOB, reply.getString(IntentConstants.extraRecipients));
        assertEquals(1, reply.getLong(IntentConstants.extraOriginalRowId));
    }

    /**
     * A forwarded message moves through sent and opened states, and the recipient's love and
     * comment come back as separate received rows whose icons turn to their read versions once the
     * inbox is paused.
     */
    @Test
    public void sentAndReceivedRowsShowTheirStates() throws Exception {
        joined(ME, "Ann");
        String carl = ApiServer.addUser(CARL, "Carl");
        sendSong(ApiServer.addUser(BOB, "Bob"), ME, "yt05", "Golden Hour", "Mira Sol");
        ListView list = inbox(openInbox());
        received(list, "Mira Sol - Golden Hour");
        ListView inbox = inbox(forward(open(list, 0), CARL));
        waitFor("the sent row", () -> rows(inbox).startsWith("[+1-201-555-0103, Mira Sol - Golden Hour, Now - Sent]"));
        waitTimed("the sent icon", () -> "mm_sent".equals(icon(inbox, 0)));
        // The greedy leading .* keeps the last "mid" number in the reply; CARL has one message
        // here, so it is the forward's id.
        String mid = call(carl, "messages", null).replaceFirst(".*\"mid\":(\\d+).*", "$1");
        // Carl opens it, loves it and comments on it, as his app does
        call(carl, "mark-read?mid=" + mid + "&total=0", null);
        call(carl, "message-feedback?mid=" + mid + "&type=3&text=", null);
        call(carl, "message-feedback?mid=" + mid + "&type=2&text=Thanks", null);
        pull(inbox);
        received(inbox, "Thanks");
        waitTimed("the new icons", () -> "mm_comment".equals(icon(inbox, 0)) && "mm_love".equals(icon(inbox, 1)));
        // Newest first: the comment row, the love row, the forward now shown as Opened, then the
        // original received song.
        assertEquals("[+1-201-555-0103, Mira Sol - Golden Hour, Thanks, Now - Received]\n"
                + "[+1-201-555-0103, Mira Sol - Golden Hour, Loved it, Now - Received]\n"
                + "[+1-201-555-0103, Mira Sol - Golden Hour, Now - Opened]\n"
                + "[+1-201-555-0102, Mira Sol - Golden Hour, Now - Received]\n", rows(inbox));
        assertEquals("mm_sent_opened", icon(inbox, 2));
        assertEquals("mm_received_viewed", icon(inbox, 3));
        // leaving the inbox marks the feedbacks read
        Activity library = (Activity) inbox.getContext();
        // Pausing and resuming the screen stands in for leaving the inbox and returning to it.
        getInstrumentation().callActivityOnPause(library);
        settle();
        getInstrumentation().callActivityOnResume(library);
        waitTimed("the read icons", () -> "mm_comment_viewed".equals(icon(inbox, 0)) && "mm_love_viewed".equals(icon(inbox, 1)));
    }

    /**
     * Each of two songs from one sender is marked opened once, whether it is opened by a tap or
     * reached with the player's next control; the unread count falls from 2 to 1 to 0.
     */
    @Test
    public void openingAndPlayingOnMarkEachNewSongOnce() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        sendSong(bob, ME, "yt05", "Golden Hour", "Mira Sol");
        sendSong(bob, ME, "yt01", "Morning Light", "The Lanterns");
        ListView list = inbox(openInbox());
        received(list, "Mira Sol - Golden Hour");
        waitTimed("both new", () -> "mm_received".equals(icon(list, 0)) && "mm_received".equals(icon(list, 1)));
        assertEquals(2, Prefs.getUnreadMessages());
        // Row 1 holds the first song sent, since the newest row is on top.
        SongActivityMessages s = open(list, 1);
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        waitFor("the song to play", player::isPlaying);
        // States come out in table order, so the first song is OPENED while the second is still
        // UNREAD.
        waitFor("the mark", () -> query("SELECT state FROM messages").equals(MessageState.OPENED + ";" + MessageState.UNREAD));
        assertEquals(1, Prefs.getUnreadMessages());
        View next = view(s, R.id.next);
        long t = SystemClock.uptimeMillis();
        // The control gets a raw down/up pair sent to the view itself, so (1, 1) is in view
        // coordinates and inside its bounds.
        next.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        next.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor("the next song", () -> "Morning Light".equals(player.getCurrentMedia().getAlbum()));
        waitFor("the mark", () -> query("SELECT state FROM messages").equals(MessageState.OPENED + ";" + MessageState.OPENED));
        assertEquals(0, Prefs.getUnreadMessages());
        // Read marks may come back spread over several replies, so every reply is appended and all
        // of them are searched together.
        StringBuilder viewed = new StringBuilder(); // what Bob's app hears back
        // (?s) lets the pattern span the newlines between appended replies, and the \b bounds keep
        // an id such as 12 from matching inside 123.
        for (String mid : query("SELECT message_id FROM messages").split(";"))
            waitFor("the mark-read of " + mid, () -> viewed.append(call(bob, "messages", null)).toString().matches("(?s).*\"viewed\":\\[[0-9,]*\\b" + mid + "\\b.*"));
    }

    @Test
    public void loveWithoutNetworkAndCommentBack() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        sendSong(bob, ME, "yt05", "Golden Hour", "Mira Sol");
        ListView list = inbox(openInbox());
        received(list, "Mira Sol - Golden Hour");
        SongActivityMessages s = open(list, 0);
        assertEquals(View.VISIBLE, view(s, R.id.iv_preloader).getVisibility()); // the song loads
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(s, R.id.btn_love).performClick();
        assertEquals(app.getString(R.string.no_internet_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The failed love also hides the loading indicator the song had shown.
        assertEquals(View.GONE, view(s, R.id.iv_preloader).getVisibility());
        settle();
        assertEquals(LoveState.NONE.toString(), query("SELECT love_state FROM messages"));
        assertFalse(call(bob, "messages", null).contains("\"type\":\"3\""));
        view(s, R.id.btn_reply).performClick();
        pick("Reply with a comment");
        EditText comment = view(s, R.id.et_comment);
        // back closes the keyboard, and the editor with it
        comment.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the editor to close", () -> comment.getVisibility() == View.GONE);
        // The back press is spent on the editor, so the activity does not finish.
        assertFalse(s.isFinishing());
    }
}
