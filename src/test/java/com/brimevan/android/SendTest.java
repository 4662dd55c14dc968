/*
 * Robolectric tests drive the whole send flow through the app's own screens: each test launches
 * the library, moves from screen to screen with next(), taps list rows found by their shown texts,
 * and finally checks the inbox row and the JSON that the server returns for the recipient. The
 * @Before method sets up a joined account, a second registered user, a three-entry address book
 * and a granted contacts permission, so the contacts screen loads without asking. Static helpers
 * find and click rows, read the recipient tokens and press the action bar's right icon, which
 * these tests use to send, confirm or start a new message. Instance helpers chain those into
 * longer paths, such as choosing recipients before the song. Loading is asynchronous, so every
 * check that depends on it polls through waitFor.
 */
package com.brimevan.android;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brimevan.android.activities.AddContactActivity;
import com.brimevan.android.activities.CategoryActivity;
import com.brimevan.android.activities.ContactsActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.MyPlaylistsActivity;
import com.brimevan.android.activities.NowPlayingConfigActivity;
import com.brimevan.android.activities.PlaylistPickerActivity;
import com.brimevan.android.activities.SelectMusicActivity;
import com.brimevan.android.activities.SongActivityCreate;
import com.brimevan.android.activities.SongActivityExplore;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.services.UploadService;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.ContactsCompletionView;
import com.brimevan.android.views.ResizableEditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;
import server.ApiServer;

import static com.brimevan.android.ExploreTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing recipients, sending a song or a playlist, recipients first. */
public class SendTest extends AppTest {
    /**
     * Holds what ApiServer.addUser returns and is passed to call(..., "messages") to read that
     * user's inbox; the failed-send test sets it again after the server is restarted.
     */
    private String bob;

    /** Ann joined earlier and let the app read her contacts (the flags its permission handler keeps); Bob uses the app too. */
    @Before
    public void people() {
        joined("12025550101", "Ann");
        bob = ApiServer.addUser("12025550102", "Bob");
        // choosesRecipients expects exactly two rows, the ones for the other two numbers, so the
        // entry carrying the joined account's own number is not listed.
        addressBook(new String[]{"Ann", "+1 202-555-0101"}, new String[]{"Bob Stone", "+1 202-555-0102"}, new String[]{"Cara Lee", "+1 202-555-0103"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Set together with the shadow grant above, so the app's stored flags agree with the
        // system's permission state.
        Prefs.setBooleanPrefAlias(Manifest.permission.READ_CONTACTS, true);
        Prefs.setNeverAgain(Manifest.permission.READ_CONTACTS, true);
    }

    /**
     * Only children that are laid out are searched, and a row matches when its texts, joined with
     * spaces, contain the text. "Cara" therefore matches "Cara Lee", and the first match wins. A
     * row scrolled out of view fails with an AssertionError that lists every shown text.
     */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (String.join(" ", shownTexts(list.getChildAt(i))).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + shownTexts(list));
    }

    static void tap(ListView list, String text) {
        View v = row(list, text);
        // Child indexes count from the first visible row, so the adapter position adds them
        // together; for example, first visible 3 plus child 1 gives position 4.
        int p = list.getFirstVisiblePosition() + list.indexOfChild(v);
        // performItemClick runs the list's item-click listener the way a tap would, with the
        // adapter's own id for that position.
        list.performItemClick(v, p, list.getItemIdAtPosition(p));
    }

    static ListView contactList(ContactsActivity a) {
        // The contacts screen uses a sticky-header list; the inner ListView is the one whose
        // children can be counted and clicked.
        return ((StickyListHeadersListView) view(a, R.id.list)).getWrappedList();
    }

    static List<String> tokens(ContactsActivity a) {
        List<String> out = new ArrayList<>();
        // Each token object is turned into text with toString, in the order the completion view
        // returns them.
        for (Object o : ((ContactsCompletionView) view(a, R.id.et_search)).getObjects()) out.add(o.toString());
        return out;
    }

    static void send(Activity a) {
        ((ABView) view(a, R.id.ab_view)).getIvRight().performClick();
    }

    /** The library's "new message" button. */
    ContactsActivity newMessage(LibraryActivity library) {
        send(library);
        // Pressing the library's right icon opens the contacts screen; the wait for the last
        // address-book name shows that the contacts have finished loading.
        final ContactsActivity contacts = next(ContactsActivity.class);
        waitFor("the address book", () -> shownTexts(contactList(contacts)).contains("Cara Lee"));
        return contacts;
    }

    /** Explore (library tab or picker) → the first category, with its songs shown. */
    CategoryActivity lanterns(FragmentActivity host) {
        // The host can be the library or the song picker, since both hold an ExploreFragment; its
        // sticky list is unwrapped the same way as the contacts list.
        final ListView list = ((StickyListHeadersListView) fragment(host, ExploreFragment.class).getView().findViewById(R.id.list_view)).getWrappedList();
        waitFor("categories", () -> shownTexts(list).contains("The Lanterns"));
        tap(list, "The Lanterns");
        final CategoryActivity category = next(CategoryActivity.class);
        waitFor("its songs", () -> shownTexts(view(category, R.id.list)).contains("Paper Boats"));
        // Registers the song's audio with the shadow player, 1000 ms long and prepared without
        // delay, so tapping the song can start playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/yt02.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return category;
    }

    /** Recipients first: new message → names → send → explore → Paper Boats → the composer. */
    SongActivityCreate composeFor(String... names) {
        ContactsActivity contacts = newMessage(launch(LibraryActivity.class));
        // A tap toggles a contact, so each name should be passed only once.
        for (String name : names) tap(contactList(contacts), name);
        send(contacts);
        tap((ListView) view(lanterns(next(SelectMusicActivity.class)), R.id.list), "Paper Boats");
        SongActivityCreate create = next(SongActivityCreate.class);
        // Lets the composer's pending main-thread work finish before the caller sends.
        settle();
        return create;
    }

    void waitForRow(final ListView list, final String row) {
        // Unlike row(), this needs the whole joined text to be equal, so a "Sending failed" row
        // never satisfies a wait for the "Sent" row of the same song.
        waitFor(row, () -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (String.join(" ", shownTexts(list.getChildAt(i))).equals(row)) return true;
            return false;
        });
    }

    /** The library that the send opens on its messages tab, once it shows the row. */
    LibraryActivity sentRow(String row) {
        LibraryActivity library = next(LibraryActivity.class);
        // The send must land on the messages tab, which is checked by comparing the tab's ordinal
        // with the library's current position.
        assertEquals(LibraryActivity.LibraryTab.MESSAGES.ordinal(), library.getCurrentPosition());
        waitForRow(inbox(library), row);
        return library;
    }

    /** The rows shown, each as its texts, without their section headers. */
    static List<String> rows(ContactsActivity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < contactList(a).getChildCount(); i++) {
            // Each child is a WrapperView, and getItem leaves out its section header; a child
            // whose item shows no text is skipped, so headers such as the recent label never
            // appear here.
            String texts = String.join(" ", shownTexts(((WrapperView) contactList(a).getChildAt(i)).getItem()));
            if (!texts.isEmpty()) out.add(texts);
        }
        return out;
    }

    boolean started(Class<?> service) {
        // Every service start since the application began counts, not only the latest one.
        for (Intent i : shadowOf(app).getAllStartedServices())
            if (i.getComponent().getClassName().equals(service.getName())) return true;
        return false;
    }

    @Test
    public void choosesRecipients() {
        ContactsActivity contacts = newMessage(launch(LibraryActivity.class));
        // Only two rows are listed, since the third address-book entry is not offered as a
        // recipient.
        assertEquals(2, contactList(contacts).getChildCount());
        // Sending with nobody chosen must show the no-selection dialog rather than move on.
        send(contacts);
        assertEquals(app.getString(R.string.contacts_no_selection_error_dialog_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        tap(contactList(contacts), "Bob Stone");
        tap(contactList(contacts), "Cara Lee");
        // The second tap on the same row deselects it, which is why that name is missing from the
        // expected tokens.
        tap(contactList(contacts), "Cara Lee");
        ContactsCompletionView to = view(contacts, R.id.et_search);
        // A typed number becomes a token on Done; the expected token shows it without the leading
        // plus.
        to.append("+12025550104");
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("Bob Stone", "12025550104"), tokens(contacts));

        view(contacts, R.id.add_contact).performClick();
        AddContactActivity add = next(AddContactActivity.class);
        ((EditText) view(add, R.id.contact_name)).setText("Dan Reed");
        ((EditText) view(add, R.id.contact_number)).setText("+12025550105");
        send(add);
        // Saving the new contact closes the add screen right away, while its token and row arrive
        // later, hence the waits that follow.
        assertTrue(add.isFinishing());
        waitFor("Dan's token", () -> tokens(contacts).size() == 3);
        assertEquals(Arrays.asList("Bob Stone", "12025550104", "Dan Reed"), tokens(contacts));
        waitFor("Dan's row", () -> shownTexts(contactList(contacts)).contains("Dan Reed"));
    }

    /** A composer left for another app and reopened from the player's notification, with nobody chosen yet, asks who it goes to. */
    @Test
    public void aReopenedComposerAsksForItsRecipients() throws Exception {
        LibraryActivity library = launch(LibraryActivity.class);
        view(library, R.id.tab_explore).performClick();
        tap((ListView) view(lanterns(library), R.id.list), "Paper Boats");
        // Registers the same audio again at 20000 ms, replacing the 1000 ms set in lanterns, so
        // playback lasts until the notification appears.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/yt02.wav"), new ShadowMediaPlayer.MediaInfo(20000, 0));
        SongActivityExplore song = next(SongActivityExplore.class);
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        waitFor("the song to play", player::isPlaying);
        view(song, R.id.btn_send).performClick();
        SongActivityCreate create = next(SongActivityCreate.class);
        settle();
        // The composer may have paused the player, so it is started again from the composer's left
        // button only when it is not playing.
        if (!player.isPlaying()) view(create, R.id.btn_left).performClick(); // play
        waitFor("the song to play", player::isPlaying);
        home();
        NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> pass(450) && shadowOf(bar).getNotification(1) != null);
        // Firing the notification's content intent reopens the app; sending from the reopened
        // composer with no recipients must lead to the contacts screen.
        shadowOf(bar).getNotification(1).contentIntent.send();
        next(NowPlayingConfigActivity.class);
        send(next(SongActivityCreate.class));
        next(ContactsActivity.class);
    }

    @Test
    public void sendsASongFromItsScreen() throws Exception {
        LibraryActivity library = launch(LibraryActivity.class);
        view(library, R.id.tab_explore).performClick();
        tap((ListView) view(lanterns(library), R.id.list), "Paper Boats");
        SongActivityExplore song = next(SongActivityExplore.class);
        waitFor("the song to play", () -> service(MusicAudioServiceForground.class).isPlaying());
        view(song, R.id.btn_send).performClick();
        send(next(SongActivityCreate.class));
        final ContactsActivity contacts = next(ContactsActivity.class);
        waitFor("the address book", () -> shownTexts(contactList(contacts)).contains("Cara Lee"));
        tap(contactList(contacts), "Bob Stone");
        tap(contactList(contacts), "Cara Lee");
        send(contacts);

        // With two recipients the inbox row names the first and counts the rest.
        sentRow("Bob Stone and 1 other The Lanterns - Paper Boats Now - Sent");
        String got = call(bob, "messages", null);
        // The expected recipients string lists the numbers in the reverse of the order they were
        // tapped; the cover URL under the media upload path shows that the composer uploaded its
        // own cover.
        assertTrue(got, got.contains("\"recipients\":\"12025550103,12025550102\"") && got.contains("\"song_name\":\"Paper Boats\"")
                && got.contains("\"cover_url\":\"http://localhost:8765/media/up"));
    }

    @Test
    public void sendsAPlaylist() throws Exception {
        LibraryActivity library = launch(LibraryActivity.class);
        view(library, R.id.tab_explore).performClick();
        CategoryActivity category = lanterns(library);
        // The add-to-playlist icon inside the song's row opens a dialog; its first item is chosen
        // and namePlaylist gives the playlist its name.
        row((ListView) view(category, R.id.list), "Paper Boats").findViewById(R.id.iv_add_to_playlist).performClick();
        waitFor("the playlist picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        namePlaylist("Walks");
        // Returns to the library so a new message can be started from it.
        category.onBackPressed();

        ContactsActivity contacts = newMessage(library);
        tap(contactList(contacts), "Bob Stone");
        send(contacts);
        SelectMusicActivity select = next(SelectMusicActivity.class);
        final ListView explore = ((StickyListHeadersListView) fragment(select, ExploreFragment.class).getView().findViewById(R.id.list_view)).getWrappedList();
        waitFor("My Music", () -> String.join(" ", shownTexts(explore)).contains("My Music"));
        tap(explore, "My Music");
        final MyPlaylistsActivity mine = next(MyPlaylistsActivity.class);
        waitFor("Walks", () -> shownTexts(view(mine, R.id.list)).contains("Walks"));
        tap((ListView) view(mine, R.id.list), "Walks");
        final PlaylistPickerActivity picker = next(PlaylistPickerActivity.class);
        // The picker's songs are looked for across the whole window rather than in one list id.
        waitFor("its songs", () -> shownTexts(picker.getWindow().getDecorView()).contains("Paper Boats"));
        view(picker, R.id.btn_send_playlist).performClick();

        sentRow("Bob Stone Playlist - Walks Now - Sent");
        String got = call(bob, "messages", null);
        // Checks the message's type field and the embedded playlist, whose first song carries the
        // video id yt02.
        assertTrue(got, got.contains("\"type\":\"5\"") && got.contains("\"playlist\":{\"title\":\"Walks\",\"songs\":[{\"video_id\":\"yt02\""));
    }

    @Test
    public void picksTheSongAfterTheRecipients() throws Exception {
        send(composeFor("Bob Stone"));

        // With one recipient the row shows only that name, without an "and N other" part.
        sentRow("Bob Stone The Lanterns - Paper Boats Now - Sent");
        String got = call(bob, "messages", null);
        assertTrue(got, got.contains("\"recipients\":\"12025550102\"") && got.contains("\"song_name\":\"Paper Boats\""));
    }

    @Test
    public void recentRecipientsComeFirstAndFilterByNameOrNumber() {
        send(composeFor("Bob Stone"));
        // The library that the first send landed on is reused to start a second message, so the
        // recent section is built from that send.
        final ContactsActivity contacts = newMessage(sentRow("Bob Stone The Lanterns - Paper Boats Now - Sent"));
        assertTrue(shownTexts(view(contacts, R.id.list)).contains(app.getString(R.string.contacts_recent_label)));
        // The recent recipient appears twice, once under the recent label and once in the address
        // book, and numbers are shown in dashed form.
        assertEquals(Arrays.asList("Bob Stone +1-202-555-0102", "Bob Stone +1-202-555-0102", "Cara Lee +1-202-555-0103"), rows(contacts));
        ContactsCompletionView to = view(contacts, R.id.et_search);
        // Filtering matches part of a number, and the next step matches a lowercase name, so it
        // ignores case.
        to.setText("0102");
        waitFor("Bob by number", () -> rows(contacts).equals(Arrays.asList("Bob Stone +1-202-555-0102")));
        to.setText("cara");
        waitFor("Cara by name", () -> rows(contacts).equals(Arrays.asList("Cara Lee +1-202-555-0103")));
        to.setText("");

        view(contacts, R.id.add_contact).performClick();
        AddContactActivity add = next(AddContactActivity.class);
        ((EditText) view(add, R.id.contact_name)).setText("Dan Reed");
        ((EditText) view(add, R.id.contact_number)).setText("+12025550105");
        send(add);
        // After a new contact is added it becomes the newest recent recipient and comes before the
        // earlier one.
        waitFor("Dan and Bob as recent", () -> rows(contacts).subList(0, 2).equals(Arrays.asList("Dan Reed +1-202-555-0105", "Bob Stone +1-202-555-0102")));
    }

    @Test
    public void typedTextAndAddedContactsFollowTheirRules() {
        final ContactsActivity contacts = newMessage(launch(LibraryActivity.class));
        ContactsCompletionView to = view(contacts, R.id.et_search);
        // A name that matches no contact and a number too short to be valid are both cleared on
        // Done without making a token.
        for (String typed : new String[]{"Carol", "+1202555"}) {
            to.append(typed);
            to.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(typed, "", to.getText().toString());
        }
        assertTrue(tokens(contacts).isEmpty());

        view(contacts, R.id.add_contact).performClick();
        AddContactActivity add = next(AddContactActivity.class);
        ((EditText) view(add, R.id.contact_name)).setText("Cara L");
        // A name with no number gives the invalid-contact dialog; the next step gives a number
        // that cannot be parsed and gets a different dialog.
        send(add);
        assertEquals(app.getString(R.string.new_contact_invalid_dialog_body), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) view(add, R.id.contact_number)).setText("12345");
        send(add);
        assertEquals(app.getString(R.string.new_contact_invalid_parse_dialog_body), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) view(add, R.id.contact_number)).setText("+1 202-555-0103");
        send(add);
        // The number matches an existing address-book entry, and the token shows that entry's name
        // rather than the name typed.
        waitFor("Cara's token", () -> tokens(contacts).equals(Arrays.asList("Cara Lee")));
    }

    @Test
    public void textOverTheCoverIsRenderedAndResentAfterAFailedSend() throws Exception {
        SongActivityCreate create = composeFor("Bob Stone");
        view(create, R.id.btn_text).performClick();
        // The list grows while it is walked, so every view in the window's tree is visited
        // breadth-first, and each resizable text field gets the greeting.
        List<View> views = new ArrayList<>(Arrays.asList(create.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ResizableEditText) ((EditText) views.get(i)).setText("Hi Bob");
            if (views.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) views.add(((ViewGroup) views.get(i)).getChildAt(j));
        }
        // Recorded before sending, for comparison with the width of the uploaded image.
        int width = view(create, R.id.iv_cover).getWidth();
        send(create);
        // the stand-in goes out of reach once the upload token is in hand
        for (long end = System.currentTimeMillis() + 20000; !started(UploadService.class); Thread.sleep(20)) {
            assertTrue("the upload", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With the server stopped, the upload fails and the inbox row must show the failure.
        ApiServer.stop();
        LibraryActivity library;
        try {
            library = sentRow("Bob Stone The Lanterns - Paper Boats Sending failed");
        } finally {
            // Restarted in finally, so that a failed wait still leaves a running server behind.
            ApiServer.start(ApiServer.PORT);
        }
        // The restarted server is set up again with both users before the retry.
        joined("12025550101", "Ann");
        bob = ApiServer.addUser("12025550102", "Bob");

        tap(inbox(library), "Sending failed");
        // Retry is chosen from the failed row's menu, and the resent message must reach "Sent".
        pick(app.getString(R.string.button_retry_button));
        waitForRow(inbox(library), "Bob Stone The Lanterns - Paper Boats Now - Sent");
        // The regex keeps only the cover_url value from the messages JSON.
        String cover = call(bob, "messages", null).replaceAll(".*\"cover_url\":\"([^\"]*)\".*", "$1");
        assertTrue(cover, cover.startsWith("http://localhost:8765/media/up"));
        // the composer's cover with the text drawn over it, not the 200 px cover the song came with
        assertEquals(width, ImageIO.read(new URL(cover)).getWidth());
    }
}
