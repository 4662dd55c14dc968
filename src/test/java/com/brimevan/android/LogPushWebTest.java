/*
 * Robolectric tests that drive the app's screens, then read what the app sent to ApiServer, whose
 * records list keeps each request as a map with path, uid and data. usageLog and logTiming check
 * the batched usage log through logs(). pushRegistration checks the push-token request, webPage
 * the WebViewActivity's link handling, and the last tests the error dialogs, counted by showing().
 * Because pause and resume replace the system's lifecycle calls, each test pauses the screen it
 * leaves and resumes the one it returns to. joined, launch, waitFor and settle come from AppTest,
 * and pass(ms) moves time on.
 */
package com.brimevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityExplore;
import com.brimevan.android.activities.WebViewActivity;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.messages.ExploreFragment;
import com.brimevan.android.services.MusicAudioServiceForground;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.ApiServer;

import static com.brimevan.android.ExploreTest.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The usage log, push registration, the web page and the errors any screen answers. */
public class LogPushWebTest extends AppTest {
    /**
     * Phone-number strings used as user ids; joined(ME, ...) signs ME in, and the push-token
     * record carries ME as its uid.
     */
    static final String ME = "15550001111", BOB = "15550002222";

    /** The system pauses a screen that another covers and resumes it when that one goes. */
    static void pause(Activity a) {
        // Calls onPause through the instrumentation directly; logTiming shows the log timer
        // counting from such a pause.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
    }

    static void resume(Activity a) {
        // A resume within a second of the last pause keeps the same visit, so that pause sends no
        // log.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    /** The records that the app posted to log so far, one list a post. */
    static List<String> logs() {
        // Each post's data is kept in its toString form, such as "[{session=[12, 34, 0]}]", so the
        // tests match it with regular expressions; records of any other path are skipped.
        List<String> posts = new ArrayList<>();
        for (Map<String, Object> r : ApiServer.records) if (r.get("path").equals("log")) posts.add(r.get("data").toString());
        return posts;
    }

    /** How many shown dialogs say this. */
    int showing(int message) {
        // Counts only AlertDialogs still showing; the message goes through String.valueOf, so a
        // dialog without a message compares as "null" and matches no real string.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof AlertDialog && app.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) n++;
        return n;
    }

    @Test
    public void usageLog() {
        joined(ME, "Ann");
        LibraryActivity library = launch(LibraryActivity.class);
        view(library, R.id.tab_explore).performClick();
        View explore = fragment(library, ExploreFragment.class).getView();
        StickyListHeadersListView list = explore.findViewById(R.id.list_view);
        // The search waits until the explore tab has its 8 categories.
        waitFor("categories", () -> list.getCount() == 8);
        ((EditText) explore.findViewById(R.id.et_search)).setText("gold");
        // Each poll moves time on 100 ms so the search can run; "gold" gives 3 songs.
        waitFor("the songs", () -> pass(100) && list.getCount() == 3);
        ExploreTest.playable();
        // The first result opens SongActivityExplore, and its playback is the listen record
        // checked at the end.
        click(list.getWrappedList(), 0);
        // The library is paused by hand while the song screen covers it, and resumed after back.
        pause(library);
        SongActivityExplore song = next(SongActivityExplore.class);
        MusicAudioServiceForground player = service(MusicAudioServiceForground.class);
        waitFor("the song to play", player::isPlaying);
        back(song);
        resume(library);
        for (int item : new int[]{0, 1}) { // the first song to a new playlist, the second to that one
            // Clearing the last alert dialog makes the wait below see only the picker this click
            // opens, not the previous pass's.
            ShadowAlertDialog.reset();
            row(list.getWrappedList(), item).findViewById(R.id.iv_add_to_playlist).performClick();
            waitFor("the playlist picker", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            // Picker item 0 leads to naming a new playlist; the second pass picks item 1, the
            // playlist just made.
            if (item == 0) namePlaylist("Walks");
            // songsIn gives the playlist's ids joined by commas in order, so the first pass
            // expects "yt05" and the second "yt05,yt09".
            waitFor("the song in the playlist", () -> ExploreTest.songsIn("Walks").equals(item == 0 ? "yt05" : "yt05,yt09"));
            settle();
        }
        // Leaving the app and letting a second pass makes the app send its batched log; exactly
        // one post is expected.
        home();
        pass(1000);
        waitFor("the log", () -> logs().size() == 1);
        String log = logs().get(0);
        // Each expected record may sit anywhere in the post: the pattern allows "..., " before it
        // and ", ..." after it inside the outer brackets, so "[{session=[5, 9, 0]},
        // {listen=[...]}]" matches the session pattern with nothing before it. Braces and brackets
        // are escaped because the post is the toString of a list of maps.
        for (String record : new String[]{"\\{session=\\[\\d+, \\d+, 0]}", "\\{listen=\\[yt05, Golden Hour, Mira Sol, -, Explore]}",
                "\\{playlist=\\[add, 1, yt05, Golden Hour, Mira Sol, create]}", "\\{playlist=\\[add, 1, yt09, Dust and Gold, Copper Fields, create]}",
                "\\{add_library=\\[yt05, Golden Hour, Mira Sol]}"})
            assertTrue(log, log.matches("\\[(.*, )?" + record + "(, .*)?]"));
    }

    @Test
    public void pushRegistration() {
        joined(ME, "Ann");
        launch(LibraryActivity.class);
        // The token request goes out by itself once the library opens; the wait comes before
        // reading the saved token.
        waitFor("the push token", () -> ApiServer.records.toString().contains("path=push-token"));
        // The app keeps the registration id in its preferences under GCM_REG_ID, and the same
        // value must appear in the posted record.
        String token = Prefs.getPrefs().getString("GCM_REG_ID", null);
        assertTrue(token.startsWith("gcm-"));
        // Comparing records.get(0) also requires the push-token request to be the first one the
        // server got.
        assertEquals("{path=push-token, uid=" + ME + ", data={dtype=2, locale=en, token=" + token + "}}", ApiServer.records.get(0).toString());
    }

    @Test
    public void webPage() throws Exception {
        joined(ME, "Ann");
        // A song from the second user puts a message in the inbox, which later brings up the
        // new-message banner.
        InboxTest.sendSong(ApiServer.addUser(BOB, "Bob"), ME, "yt05", "Golden Hour", "Mira Sol");
        ShadowViewConfiguration.setHasPermanentMenuKey(false); // the screen's own options button
        LibraryActivity library;
        WebViewActivity web;
        synchronized (ApiServer.class) { // the stand-in answers the inbox's first sync once the page is open
            library = launch(LibraryActivity.class);
            // The options button opens a PopupMenu; its click listener is called directly with the
            // Terms item, as a tap on that item would.
            view(library, R.id.iv_options_menu).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_terms));
            pause(library);
            web = next(WebViewActivity.class);
        }
        assertTrue(shownTexts(view(web, R.id.ab_view)).contains("Terms of Service"));
        WebView page = view(web, R.id.web_view);
        // The page loads the URL held in the terms_of_service string resource.
        assertEquals(app.getString(R.string.terms_of_service), shadowOf(page).getLastLoadedUrl());
        // a link on the page
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:help@example.com?subject=Hello");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Arrays.asList("help@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // An ordinary link loads in the same WebView, so the last loaded URL becomes the privacy
        // policy's.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, app.getString(R.string.privacy_policy));
        assertEquals(app.getString(R.string.privacy_policy), shadowOf(page).getLastLoadedUrl());
        // The banner lands on the web screen in front, and none is added to the library paused
        // beneath it.
        waitFor("the new-message banner", () -> web.getSupportFragmentManager().findFragmentByTag("notifdialog") != null);
        assertEquals(null, library.getSupportFragmentManager().findFragmentByTag("notifdialog"));
    }

    @Test
    public void errorsAnyScreenAnswers() throws Exception {
        joined(ME, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        InboxTest.sendSong(bob, ME, "yt05", "Golden Hour", "Mira Sol");
        // With external storage removed, each message's cover is given up; query joins rows with
        // ";", so "5" is one message and "5;5" is two, both in that state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        LibraryActivity library = launch(LibraryActivity.class);
        waitFor("the cover given up", () -> query("SELECT state FROM messages").equals("5"));
        // another message while the dialog shows
        InboxTest.sendSong(bob, ME, "yt01", "Morning Light", "The Lanterns");
        pass(600);
        InboxTest.pull(inbox(library));
        waitFor("both covers given up", () -> query("SELECT state FROM messages").equals("5;5"));
        assertEquals(1, showing(R.string.error_sd_card_general));

        // Two pulls while offline, each after 600 ms, must still raise a single no-internet
        // dialog.
        ExploreTest.offline(true);
        for (int i = 0; i < 2; i++) {
            pass(600);
            InboxTest.pull(inbox(library));
            settle();
        }
        assertEquals(1, showing(R.string.no_internet_dialog_body));
    }

    /** The log goes a second after the last screen pauses, one session a visit; a failed post is kept for the next. */
    @Test
    public void logTiming() {
        joined(ME, "Ann");
        LibraryActivity library = launch(LibraryActivity.class);
        // A second on screen before the first pause.
        pass(1000);
        pause(library);
        // 900 ms is under the one-second delay, so the resume below falls within the same visit.
        pass(900);
        resume(library); // back within the second: the same visit; then the user leaves at once
        home();
        // At 999 ms after leaving nothing is posted; one more millisecond reaches the second and
        // the post goes.
        pass(999);
        settle();
        assertEquals(0, logs().size());
        pass(1);
        waitFor("the log", () -> logs().size() == 1);
        // Still one post after settling: the resume and leave added no second one.
        settle();
        assertEquals(1, logs().size());
        // The post holds a single session record for the whole visit.
        assertTrue(logs().get(0), logs().get(0).matches("\\[\\{session=\\[\\d+, \\d+, 0]}]"));

        // Behind the offline proxy the next post fails, and its session stays queued.
        ProxySelector.setDefault(OFFLINE);
        resume(library);
        pause(library);
        pass(1000);
        // Waits until over a second after that failed attempt before going online again.
        long failed = System.currentTimeMillis();
        waitFor("the next second", () -> System.currentTimeMillis() > failed + 1000);
        ProxySelector.setDefault(ONLINE);
        resume(library);
        pause(library);
        pass(1000);
        waitFor("the next log", () -> logs().size() == 2);
        // The next post carries two session records, the failed one and the new one.
        assertTrue(logs().get(1), logs().get(1).matches("\\[\\{session=\\[\\d+, \\d+, 0]}, \\{session=\\[\\d+, \\d+, 0]}]"));
    }

    /** One no-internet dialog at a time, at most one in 2.5 s; after that it shows again. */
    @Test
    public void noInternetDialogThrottle() {
        joined(ME, "Ann");
        LibraryActivity library = launch(LibraryActivity.class);
        settle();
        ExploreTest.offline(true);
        pass(600);
        InboxTest.pull(inbox(library));
        waitFor("the no-internet dialog", () -> showing(R.string.no_internet_dialog_body) == 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long ok = System.currentTimeMillis();
        pass(600);
        InboxTest.pull(inbox(library));
        settle();
        // A pull 600 ms after OK still finds no network but shows no dialog, since it falls inside
        // the window.
        assertEquals(0, showing(R.string.no_internet_dialog_body));
        // Polls in 100 ms steps until 2.6 s after OK, a margin past 2.5 s.
        waitFor("2.5 s", () -> pass(100) && System.currentTimeMillis() > ok + 2600);
        InboxTest.pull(inbox(library));
        // Outside the window the next pull shows the dialog again.
        waitFor("the no-internet dialog again", () -> pass(100) && showing(R.string.no_internet_dialog_body) == 1);
    }
}
