/*
 * Exercises the rating prompt, the feedback screen and the run of tips on a received song's
 * screen, driving the app under Robolectric against the local API server and then reading what
 * that server recorded. thirdVisit seeds the stored visit count and first-visit time so that the
 * next library launch shows the dialog tagged "ratedialog". rate picks stars, taps "rate now" and
 * drains the main looper. feedback flattens the server's feedback records into one string for
 * exact comparison. inboxWithSong puts one received song in the inbox so that open can reach the
 * song screen, where tip and waitForTip look up the fragment tagged "tip".
 */
package com.brimevan.android;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brimevan.android.activities.FeedbackActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityMessages;
import com.brimevan.android.libraries.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rating prompt and feedback, and the first-run tips. */
public class FeedbackTipsTest extends AppTest {
    /**
     * Numbers of the signed-in user and of the sender; ME is also the uid that every feedback
     * record is expected to carry.
     */
    static final String ME = "15550001111", BOB = "15550002222";

    /**
     * Returns null when the dialog was never added or has since been removed, and the tests read
     * null as "no prompt"; the cast assumes the tagged fragment is a DialogFragment.
     */
    static DialogFragment rateDialog(LibraryActivity library) {
        return (DialogFragment) library.getSupportFragmentManager().findFragmentByTag("ratedialog");
    }

    /** Ann opened the library on two earlier visits, the first three days ago (as the app stored them); now again. */
    DialogFragment thirdVisit() {
        joined(ME, "Ann");
        // Moves the stored first-visit time three days back (3 × 86,400,000 ms) and records two
        // earlier visits, so this launch counts as the third and is past the two-day wait.
        Prefs.setLongPref("rate_last_day_milis", System.currentTimeMillis() - 3 * 86400000L);
        Prefs.setIntegerPref("rate_last_login", 2);
        LibraryActivity library = launch(LibraryActivity.class);
        // Runs the launch's posted work so that the dialog fragment is committed before it is
        // looked up.
        settle();
        return rateDialog(library);
    }

    /**
     * Sets the bar and then taps "rate now"; the idle afterwards lets the dismissal, any started
     * activity and any toast happen before the caller asserts.
     */
    static void rate(DialogFragment dialog, int stars) {
        ((RatingBar) dialog.getView().findViewById(R.id.ratingBar)).setRating(stars);
        dialog.getView().findViewById(R.id.textViewRateNow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String feedback() {
        // Joins each feedback record as "uid data;" in arrival order, so an empty string means
        // nothing was sent; one record gives, for example, "15550001111 {locale=en, score=5,
        // version=3.2.4};".
        return ApiServer.records.stream().filter(r -> r.get("path").equals("feedback")).map(r -> r.get("uid") + " " + r.get("data"))
                .reduce("", (a, b) -> a + b + ";");
    }

    @Test
    public void fourStarsOpenFeedbackWhoseTextIsSent() {
        DialogFragment rate = thirdVisit();
        rate(rate, 4);
        // Four stars remove the dialog and start FeedbackActivity rather than the store.
        assertFalse(rate.isAdded());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the activity from it;
        // setup takes it through create, start and resume.
        ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class, started).setup();
        EditText text = view(c.get(), R.id.editText);
        text.setText("More jazz, please");
        // The Done key sends the text and finishes the screen; the send is asynchronous, which is
        // why the record is awaited.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(c.get().isFinishing());
        waitFor("the feedback", () -> !feedback().isEmpty());
        c.pause().stop().destroy();
        assertEquals(ME + " {desc=More jazz, please, locale=en, score=4, version=3.2.4};", feedback());
        assertEquals(app.getString(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noStarAsksForOneAndFiveOpenTheStore() {
        DialogFragment rate = thirdVisit();
        rate(rate, 0);
        // With zero stars an alert asks for a rating, and the rate dialog stays added.
        assertEquals(app.getString(R.string.rate_select_rating_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(rate.isAdded());
        rate(rate, 5);
        assertFalse(rate.isAdded());
        // Five stars open the store listing exactly once, since the second lookup finds no started
        // activity; the score is still posted, without a desc.
        assertEquals("market://details?id=com.brimevan.android", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        waitFor("the rating", () -> !feedback().isEmpty());
        assertEquals(ME + " {locale=en, score=5, version=3.2.4};", feedback());
    }

    @Test
    public void ratingIsAskedFromTheThirdVisitTwoDaysOnOnce() {
        joined(ME, "Ann");
        // None of the first three launches shows the dialog, because the stored first visit is not
        // yet two days old.
        for (int visit = 1; visit <= 3; visit++) assertNull(rateDialog(launch(LibraryActivity.class)));
        // two days pass
        Prefs.setLongPref("rate_last_day_milis", Prefs.getLongPref("rate_last_day_milis", 0L) - 2 * 86400000L);
        LibraryActivity library = launch(LibraryActivity.class);
        // Closing with the close icon removes the dialog, a later launch shows none, and nothing
        // reaches the feedback endpoint.
        rateDialog(library).getView().findViewById(R.id.imageViewClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rateDialog(library));
        assertNull(rateDialog(launch(LibraryActivity.class)));
        assertEquals("", feedback());
    }

    /** Bob sends Ann a song; it shows in her inbox. */
    LibraryActivity inboxWithSong() throws Exception {
        joined(ME, "Ann");
        // Registers the song's audio with the media player shadow so that the song screen can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/audio/yt05.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Pulls upload_id out of the JSON reply with a regular expression; the send request has to
        // carry it.
        String bob = ApiServer.addUser(BOB, "Bob"), up = call(bob, "upload-token", null).replaceFirst(".*\"upload_id\":\"([^\"]*)\".*", "$1");
        call(bob, "send", "upload_id=" + up + "&recipients=" + ME + "&video_id=yt05&video_type=1&song_name=Golden+Hour&artist_name=Mira+Sol");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LibraryActivity library = launch(LibraryActivity.class);
        waitFor("the song in the inbox", () -> inbox(library).getCount() == 1);
        return library;
    }

    SongActivityMessages open(LibraryActivity library) {
        click(inbox(library), 0);
        return next(SongActivityMessages.class);
    }

    /**
     * Null before the first tip is added and after the last one is dismissed.
     */
    static Fragment tip(SongActivityMessages song) {
        return song.getSupportFragmentManager().findFragmentByTag("tip");
    }

    void waitForTip(SongActivityMessages song, int text) {
        // Waits for both the fragment and its view, because the fragment can be found before its
        // view has been created.
        waitFor("the tip " + app.getString(text), () -> tip(song) != null && tip(song).getView() != null);
        assertEquals(app.getString(text), ((TextView) tip(song).getView().findViewById(R.id.tv_tip)).getText().toString());
    }

    @Test
    public void anIncomingSongShowsItsTipsOneAfterAnother() throws Exception {
        SongActivityMessages song = open(inboxWithSong());
        // The tips must appear in this order; a tap dismisses each one, and the 250 ms of clock
        // lets the next one be scheduled.
        for (int text : new int[]{R.string.tip_add_to_playlist, R.string.tip_love, R.string.tip_share}) {
            waitForTip(song, text);
            tip(song).getView().performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertNull(tip(song));
    }

    @Test
    public void tipsWaitForTheNetworkThenShowOnce() throws Exception {
        LibraryActivity library = inboxWithSong();
        // Offline, the song screen shows no tip; once back online, a second opening shows the
        // first tip.
        ExploreTest.offline(true);
        SongActivityMessages song = open(library);
        settle();
        assertNull(tip(song));
        back(song);
        ExploreTest.offline(false);
        song = open(library);
        waitForTip(song, R.string.tip_add_to_playlist);
        tip(song).getView().performClick();
        back(song); // before the next tip: the ones not seen count as shown too
        song = open(library);
        settle();
        // The tip is absent here, because leaving after the first tip marked the whole set as
        // shown.
        assertNull(tip(song));
    }
}
