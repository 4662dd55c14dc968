/*
 * Robolectric tests of joining, from the launcher through the tutorial pager, number entry with a
 * country picker, SMS-code activation and the name screen, to the library. They also cover the
 * routing on relaunch, a lost session, the daily reminder, and the dialogs each screen shows for
 * bad input. Screen timers run only when the tests move the main looper's fake clock, so most
 * waits advance it while polling. Dialogs are read from the latest alert, started screens are
 * taken one at a time with next(), and the local ApiServer exposes the SMS code it issued for a
 * number.
 */
package com.brimevan.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimevan.android.activities.ActivateNumberActivity;
import com.brimevan.android.activities.JoinActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SelectCountryActivity;
import com.brimevan.android.activities.SplashJoinActivity;
import com.brimevan.android.activities.YourNameActivity;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.views.ABView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher through the join screens to the library, and the rules they rest on. */
public class JoinFlowTest extends AppTest {
    /**
     * The UK number is the one joined in most tests; both are international digits without a plus.
     */
    static final String UK = "447400123456", US = "12015550123";

    /** The device's address book: the owner's profile and two friends. */
    static void addressBook() {
        // The first entry is the owner's own number; the two friends' numbers reach the server as
        // 12015550123 and 447400654321, as the record checks below show.
        addressBook(new String[]{"Ann Lee", UK}, new String[]{"Bob Stone", "+1 201-555-0123"}, new String[]{"Cat Reed", "+44 7400 654321"});
    }

    /** The fake clock moves on: the screens' timers run. */
    static void clock(long millis) {
        // idleFor moves the fake clock on and runs every task that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits while the fake clock moves on, so that the screens' timers run. */
    void until(String what, Callable<Boolean> condition) {
        waitFor(what, () -> {
            // Each poll advances the clock by 250 ms, so a condition that depends on a countdown
            // is checked as time passes.
            clock(250);
            return condition.call();
        });
    }

    /** Lets the screen's timers run until the app starts another screen, and opens it. */
    <T extends Activity> T after(Class<T> type) {
        // peek leaves the started intent in place, so next() can still take it and open the
        // screen.
        until(type.getSimpleName(), () -> shadowOf(app).peekNextStartedActivity() != null);
        return next(type);
    }

    static AlertDialog dialog() {
        // The result is null when no alert has been shown, which is why the rejoin wait checks for
        // null first.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        // String.valueOf turns the message CharSequence into text, so it can be compared with
        // plain strings.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    static void press(int button) {
        // Idling after the click runs whatever work the button's handler posted.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the title bar's "next" arrow. */
    static void tapNext(Activity a) {
        ((ABView) view(a, R.id.ab_view)).getIvRight().performClick();
    }

    int count(String sql) {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    JoinActivity tutorialToJoin() {
        return getStarted(launch(SplashJoinActivity.class));
    }

    /** What each tutorial page showed. */
    final List<List<String>> tutorial = new ArrayList<>();

    /** Swipes through the tutorial (keeping what each page shows) and taps "Get started". */
    JoinActivity getStarted(SplashJoinActivity splash) {
        ViewPager pager = view(splash, R.id.pager);
        // The field is cleared, so it holds only the pages from this run.
        tutorial.clear();
        // Each page is selected, given 300 ms of fake time to settle, then its shown texts are
        // stored in pager order.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            clock(300);
            tutorial.add(shownTexts(page(splash, i).getView()));
        }
        // Page 5 is the sixth and last; tapping its bottom text must finish the tutorial and open
        // JoinActivity.
        page(splash, 5).getView().findViewById(R.id.textViewBottom).performClick();
        assertTrue(splash.isFinishing());
        return next(JoinActivity.class);
    }

    static Fragment page(SplashJoinActivity splash, int position) {
        // A page is found by the position stored in its arguments rather than by its place in the
        // fragment list.
        for (Fragment f : splash.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(IntentConstants.extraId) == position) return f;
        throw new AssertionError("no page " + position);
    }

    /**
     * Enters a country code and number, taps next, and accepts the confirmation dialog that
     * follows.
     */
    ActivateNumberActivity join(JoinActivity join, String code, String number) {
        ((EditText) view(join, R.id.cc_number)).setText(code);
        ((EditText) view(join, R.id.et_number)).setText(number);
        tapNext(join);
        press(DialogInterface.BUTTON_POSITIVE);
        return next(ActivateNumberActivity.class);
    }

    /** Types into the box that has the focus, as the keyboard does. */
    static void typeCode(Activity activate, String code) {
        // Each character goes to whichever box has focus at that moment, so the screen's own focus
        // moves decide where the next digit lands.
        for (char c : code.toCharArray()) ((EditText) activate.getWindow().getDecorView().findFocus()).append(String.valueOf(c));
    }

    /** The user answers the system's contacts permission dialog, which pauses the screen meanwhile. */
    void answerContacts(Activity a, boolean allow) {
        // Taking the system's permission screen off the started-activity queue keeps it from being
        // mistaken for the app's next screen.
        shadowOf(app).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // 0 and -1 are the platform's granted and denied codes; the request code is taken from the
        // screen's own request.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{allow ? 0 : -1});
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    // ---- the jobs, each from the launcher ----

    @Test
    public void appStartStoresTheServerParamsAndRetriesAPendingReadReceipt() throws Exception {
        // A read receipt that failed earlier is sent on the next app start, and the server params
        // fetched at that start are stored.
        joined(UK, "Ann");
        String bob = ApiServer.addUser(US, "Bob");
        String mid = call(bob, "send", "recipients=" + UK + "&video_id=yt01&video_type=1&song_name=Morning+Light")
                .replaceFirst(".*\"mid\":(\\d+).*", "$1");
        // The pending receipt is stored as the message id under the pref that the app start reads.
        Prefs.setStringPref("FAILED_UNREAD_MSGS", mid);
        // the app's process starts again with the receipt still pending
        app.unregisterActivityLifecycleCallbacks(app);
        // The application is unregistered as lifecycle callbacks first, so running onCreate again
        // does not add it a second time.
        app.onCreate();
        launch(LibraryActivity.class);
        waitFor("the read receipt", () -> Prefs.getStringPref("FAILED_UNREAD_MSGS", "").isEmpty());
        assertTrue(call(bob, "messages", null).contains("\"viewed\":[" + mid + "]"));
        // 172800 is two days in seconds, the session length that the expiry test below relies on.
        assertEquals("172800", Prefs.getStringPref("val.sess.dur", null));
        assertEquals("true", Prefs.getStringPref("show.provider.header", null));
    }

    @Test
    public void theTutorialPagesLeadToJoin() {
        tutorialToJoin();
        List<String> titles = new ArrayList<>();
        for (List<String> page : tutorial) titles.add(page.get(0));
        // Six pages, so index 5 is the last one.
        assertEquals(Arrays.asList("Welcome to Brimevan", "Find music", "Make it yours", "Send it", "Simple", "You are all set"), titles);
        assertEquals(Arrays.asList("You are all set", "Get started"), tutorial.get(5));
        assertTrue(Prefs.getBooleanPref("K_TUTORIAL_END", false));
    }

    @Test
    public void joinPicksTheCountryAndSendsTheNumber() {
        JoinActivity join = tutorialToJoin();
        // The code field is filled asynchronously, so the default country is read only after it is
        // set.
        waitFor("the country code", () -> ((EditText) view(join, R.id.cc_number)).length() > 0);
        TextView country = view(join, R.id.btn_country);
        assertEquals("United States", country.getText().toString());
        country.performClick();
        SelectCountryActivity picker = next(SelectCountryActivity.class);
        ((EditText) view(picker, R.id.et_search)).setText("kingdom");
        StickyListHeadersListView list = view(picker, R.id.list);
        waitFor("the search", () -> list.getAdapter().getCount() == 1);
        ListView rows = list.getWrappedList();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(picker.isFinishing());
        // The picker's result has to be handed back to the join screen by hand with its result
        // code and intent.
        shadowOf(join).receiveResult(picker.getIntent(),
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("United Kingdom", country.getText().toString());
        assertEquals("44", ((EditText) view(join, R.id.cc_number)).getText().toString());

        ((EditText) view(join, R.id.et_number)).setText("07400123456");
        tapNext(join);
        assertEquals("+44 7400123456\nIs this number right? We will text a code to it.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        ActivateNumberActivity activate = next(ActivateNumberActivity.class);
        // The activation screen receives the full number: the code 44 joined to the digits with
        // the leading zero dropped.
        assertEquals(UK, activate.getIntent().getStringExtra(IntentConstants.extraUserId));
        assertTrue(ApiServer.code(UK) != null);
        // The passed-join flag is stored as the string "true".
        assertTrue(Boolean.parseBoolean(Prefs.getPassedJoin()));
    }

    @Test
    public void activateChecksTheCodeAndOpensYourName() {
        ActivateNumberActivity activate = join(tutorialToJoin(), "44", "7400123456");
        assertTrue(shownTexts(activate.getWindow().getDecorView()).contains("+44 7400123456"));
        typeCode(activate, ApiServer.code(UK));
        after(YourNameActivity.class);
        // A correct code stores the phone number and the passed-validation flag.
        assertEquals(UK, Prefs.getPhoneNumber());
        assertTrue(Boolean.parseBoolean(Prefs.getPassedValidation()));
    }

    @Test
    public void yourNameActivatesTheAccountAndRestoresItIntoTheLibrary() throws Exception {
        // The earlier token stands for an account already on the server: a message from the US
        // user and a logged playlist entry should both come back after the new activation.
        String earlier = ApiServer.addUser(UK, "Ann"), bob = ApiServer.addUser(US, "Bob");
        call(bob, "send", "recipients=" + UK + "&video_id=yt01&video_type=1&song_name=Morning+Light&artist_name=The+Lanterns");
        call(earlier, "log", "[{\"playlist\":[\"add\",\"7\",\"yt02\",\"Paper Boats\",\"The Lanterns\",\"x\"]}]");
        addressBook();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        typeCode(join(tutorialToJoin(), "44", "7400123456"), ApiServer.code(UK));
        YourNameActivity name = after(YourNameActivity.class);
        answerContacts(name, true);
        // With contacts allowed, the name field is filled from the owner's address-book entry.
        assertEquals("Ann Lee", ((EditText) view(name, R.id.btn_name)).getText().toString());
        tapNext(name);
        after(LibraryActivity.class);
        assertTrue(Prefs.getAuthState());
        waitFor("Bob's song", () -> count("SELECT * FROM messages WHERE title = 'Morning Light'") == 1);
        waitFor("the playlist", () -> count("SELECT * FROM playlists WHERE title = 'Playlist 1'") == 1);
        waitFor("Bob a member", () -> count("SELECT * FROM contacts WHERE has_mm = 1 AND number = '" + US + "'") == 1);
        // Among the server's records, invite=0 shows the contacts were uploaded without inviting
        // anyone.
        assertTrue(ApiServer.records.toString(), ApiServer.records.toString().contains("invite=0, numbers=[" + US + ", 447400654321]"));
    }

    @Test
    public void theDailyReminderOpensActivationWithCallMe() throws Exception {
        JoinActivity join = tutorialToJoin();
        join(join, "44", "7400123456");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) join.getSystemService(Context.ALARM_SERVICE));
        // The reminder alarm must be set more than 12 hours (12 × 3600000 ms) ahead of now.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 12 * 3600000L);
        // Sending the alarm's PendingIntent stands in for the alarm firing.
        alarms.getNextScheduledAlarm().operation.send();
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the reminder", () -> shadowOf(notes).size() == 1);
        Notification reminder = shadowOf(notes).getAllNotifications().get(0);
        assertEquals("Finish joining to get songs from your friends.", shadowOf(reminder).getContentText());
        // Tapping the notification reopens activation, where "Call me" is already enabled.
        reminder.contentIntent.send();
        ActivateNumberActivity activate = next(ActivateNumberActivity.class);
        TextView callMe = view(activate, R.id.tv_callme);
        assertTrue(callMe.isShown() && callMe.isEnabled());
        assertEquals("Call me", callMe.getText().toString());
    }

    @Test
    public void aLostSessionAsksToJoinAgain() {
        // Adding the same number to the server again invalidates the app's stored token.
        joined(UK, "Ann");
        ApiServer.addUser(UK, "Ann"); // the number joined again elsewhere: the app's token is gone
        launch(LibraryActivity.class);
        // The dialog appears after an async server reply, so the wait polls for it.
        waitFor("the rejoin dialog", () -> dialog() != null && message().equals("Your session has ended. Please join again."));
        assertFalse(Prefs.getAuthState());
        // The splash is launched while the dialog is still shown, and the dialog's positive button
        // then opens the join screen.
        launch(SplashJoinActivity.class); // were the app started again now, it would begin with the tutorial
        press(DialogInterface.BUTTON_POSITIVE);
        // joining again with the same number keeps the local data
        typeCode(join(next(JoinActivity.class), "44", "7400123456"), ApiServer.code(UK));
        // Local data survives the rejoin: the playlist count stays at 3.
        after(YourNameActivity.class);
        settle();
        assertEquals(3, count("SELECT * FROM playlists"));
    }

    // ---- the rules and branches that the jobs rest on ----

    @Test
    public void theLauncherResumesTheJoinWhereItStopped() {
        // A relaunch returns to activation while a code is pending and its session is valid.
        join(tutorialToJoin(), "44", "7400123456");
        // the user leaves and starts the app again: the code is still awaited
        ActivateNumberActivity again = launch(ActivateNumberActivity.class);
        assertEquals(UK, again.getIntent().getStringExtra(IntentConstants.extraUserId));
        assertTrue(((View) view(again, R.id.tv_callme)).isShown());
        // two days later the activation session has expired: the tutorial again
        Prefs.setLongPref("ACTIVATE_CODE_TIME", System.currentTimeMillis() - 172801000L);
        // The expired session sends the launcher back to the splash, so the tutorial runs again.
        typeCode(join(getStarted(launch(SplashJoinActivity.class)), "44", "7400123456"), ApiServer.code(UK));
        after(YourNameActivity.class);
        // validated but not yet named: the name screen
        launch(YourNameActivity.class);
    }

    @Test
    public void joinShowsWhyItsLinksAndItsErrors() throws Exception {
        // The "why" link, both legal links, and every number-validation message are checked one by
        // one.
        JoinActivity join = tutorialToJoin();
        ((View) view(join, R.id.textViewWhy)).performClick();
        assertEquals("Your number lets your friends send you songs. We never show it to anyone.", message());
        dialog().dismiss();

        TextView terms = view(join, R.id.tv_terms);
        assertEquals("By joining you agree to the Terms of Service\nand Privacy Policy", terms.getText().toString());
        Spanned text = (Spanned) terms.getText();
        // Each clickable span opens a browser view of the local server's terms or privacy page,
        // chosen by the span's label.
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            String label = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            link.onClick(terms);
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(label, label.equals("Terms of Service") ? "http://localhost:8765/terms" : "http://localhost:8765/privacy",
                    browser.getDataString());
        }

        String[][] cases = {{"", "", "Please enter your country code and phone number."},
                {"999", "7400123456", "Please enter a valid country code."},
                {"44", "", "Please enter your phone number."},
                {"44", "740", "This phone number is not valid."},
                {"44", "0000", "This phone number is not valid."}};
        // Each case is blank code and number, an unknown code, a missing number, too few digits,
        // and an all-zero number; the assertion label "code/number", such as "44/740", names the
        // failing case.
        for (String[] c : cases) {
            ((EditText) view(join, R.id.cc_number)).setText(c[0]);
            ((EditText) view(join, R.id.et_number)).setText(c[1]);
            tapNext(join);
            assertEquals(c[0] + "/" + c[1], c[2], message());
            dialog().dismiss();
        }
    }

    @Test
    public void thePickerSearchesByCodeAndMarksTheCurrentCountry() {
        // With 44 in the code field, the picker marks the United Kingdom row as current.
        JoinActivity join = tutorialToJoin();
        ((EditText) view(join, R.id.cc_number)).setText("44");
        ((View) view(join, R.id.btn_country)).performClick();
        SelectCountryActivity picker = next(SelectCountryActivity.class);
        EditText search = view(picker, R.id.et_search);
        StickyListHeadersListView list = view(picker, R.id.list);
        search.setText("zzz");
        waitFor("no match", () -> list.getAdapter().getCount() == 0);
        // No matches bring up the banner.
        assertTrue(((View) view(picker, R.id.banner)).isShown());
        search.setText("44");
        waitFor("the codes with 44", () -> list.getAdapter().getCount() > 0);
        assertFalse(((View) view(picker, R.id.banner)).isShown());
        // 100 ms of fake time lets the list lay out rows for the new results before they are read.
        clock(100);
        List<String> marked = new ArrayList<>();
        for (int i = 0; i < list.getWrappedList().getChildCount(); i++) {
            List<String> row = shownTexts(list.getWrappedList().getChildAt(i));
            // Search by "44" keeps only rows whose last text, the dialling code, contains 44.
            assertTrue(row.toString(), row.get(row.size() - 1).contains("44"));
            if (list.getWrappedList().getChildAt(i).findViewById(R.id.country_checked).isShown()) marked.addAll(row);
        }
        assertEquals(Arrays.asList("United Kingdom", "+44"), marked);
    }

    @Test
    public void activateRefusesAWrongCodeAndCallsAfterItsCountdown() throws Exception {
        // A wrong code shows a dialog and clears the boxes; the call-me countdown enables the
        // button, one call is allowed, and the right code still works afterwards.
        ActivateNumberActivity activate = join(tutorialToJoin(), "44", "7400123456");
        // The wrong code is the right one plus 1, wrapped and zero-padded to four digits, so
        // "0412" becomes "0413" and "9999" becomes "0000".
        String code = ApiServer.code(UK), wrong = String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
        typeCode(activate, wrong);
        until("the wrong code dialog", () -> message().equals("The code you entered is wrong. Please check it and try again."));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The three boxes after the first each hold only U+200E again.
        assertEquals("\u200E\u200E\u200E", shownTexts(view(activate, R.id.activate2)).get(0)
                + shownTexts(view(activate, R.id.activate3)).get(0) + shownTexts(view(activate, R.id.activate4)).get(0));

        TextView callMe = view(activate, R.id.tv_callme);
        clock(60000);
        // After 60 s the label shows between 1:00 and 1:29 still to wait, and the 91 s that follow
        // run past that remainder.
        assertTrue(callMe.getText().toString(), callMe.getText().toString().matches("Call me in 1:[0-2]\\d"));
        assertFalse(callMe.isEnabled());
        clock(91000);
        assertTrue(callMe.isEnabled());
        callMe.performClick();
        assertEquals("CALLING…", callMe.getText().toString());
        // Ten seconds after the call starts, the label returns to its plain text.
        clock(10000);
        assertEquals("Call me", callMe.getText().toString());
        callMe.performClick();
        // A second call is refused by the attempt limit.
        assertEquals("Too many attempts. Try again in 24 hours.", message());
        typeCode(activate, code);
        after(YourNameActivity.class);
    }

    @Test
    public void resendWaitsItsIntervalAndEditGoesBackToJoin() {
        // An early resend is refused; once the interval has passed, a relaunch offers resend, and
        // the negative button goes back to the join screen with its fields filled.
        ActivateNumberActivity activate = join(tutorialToJoin(), "44", "7400123456");
        ((View) view(activate, R.id.tv_resend)).performClick();
        assertEquals("Please wait a little before asking for a new code.", message());
        dialog().dismiss();
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // a minute later the user comes back to the app
            Prefs.setLongPref("mm:resend:start", Prefs.getLongPref("mm:resend:start", 0L) - 61000);
            ((View) view(launch(ActivateNumberActivity.class), R.id.tv_resend)).performClick();
            // The stored resend start is moved back 61 s before each relaunch, so the interval has
            // passed.
            assertEquals("Send the code again?", message());
            press(button);
            // The dialog closes once the button's work is done.
            waitFor("the new code", () -> !dialog().isShowing());
        }
        // After the negative button, the join screen reopens with the earlier country, code and
        // number.
        JoinActivity join = next(JoinActivity.class);
        assertEquals("44", ((EditText) view(join, R.id.cc_number)).getText().toString());
        assertEquals("7400123456", ((EditText) view(join, R.id.et_number)).getText().toString());
        assertEquals("United Kingdom", ((TextView) view(join, R.id.btn_country)).getText().toString());
        // Returning to join clears the passed-join flag.
        assertFalse(Boolean.parseBoolean(Prefs.getPassedJoin()));
    }

    @Test
    public void aNewNumberWipesTheEarlierNumbersData() {
        // Three playlists exist after joining with the US number; joining under the UK number
        // removes them all.
        joined(US, "Ann");
        waitFor("the built-in playlists", () -> count("SELECT * FROM playlists") == 3);
        // Clearing the auth state lets the join flow run again on the same device.
        Prefs.setAuthState(false);
        typeCode(join(tutorialToJoin(), "44", "7400123456"), ApiServer.code(UK));
        after(YourNameActivity.class);
        waitFor("the wipe", () -> count("SELECT * FROM playlists") == 0);
    }

    @Test
    public void yourNameRefusesShortNamesSendsARefusedPermissionToSettingsAndInvites() throws Exception {
        // The name screen rejects blank and one-letter names. A permanently denied permission
        // leads to the app's settings page, and with mass.invite set, saving the name first asks
        // about inviting.
        addressBook();
        typeCode(join(tutorialToJoin(), "44", "7400123456"), ApiServer.code(UK));
        YourNameActivity name = after(YourNameActivity.class);
        answerContacts(name, false); // "Deny" with "don't ask again"
        EditText field = view(name, R.id.btn_name);
        for (String[] c : new String[][]{{" ", "Please enter your name."}, {"A", "Your name is too short."}}) {
            field.setText(c[0]);
            tapNext(name);
            assertEquals(c[1], message());
            dialog().dismiss();
        }
        // the next time the screen opens, the permission can only be given in the app's settings
        name = launch(YourNameActivity.class);
        // A refused permission makes the next opening of the screen explain itself and point to
        // settings.
        assertEquals("Allow contacts", shadowOf(dialog()).getTitle().toString());
        assertEquals("Brimevan needs your contacts to send songs to your friends.", message());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app's own package.
        assertEquals("package:com.brimevan.android", settings.getDataString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Pausing and resuming the screen, as a return from settings does, lets it see the newly
        // granted permission.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(name);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(name);

        // The invite question appears only while this pref is "1".
        Prefs.setStringPref("mass.invite", "1"); // as the server's params ask
        field = view(name, R.id.btn_name);
        field.setText("Ann");
        tapNext(name);
        assertEquals("Invite your friends to Brimevan?", message());
        press(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves no dialog open and keeps the screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing()); // nor the progress dialog
        assertFalse(name.isFinishing());
        tapNext(name);
        press(DialogInterface.BUTTON_POSITIVE);
        after(LibraryActivity.class);
        // The records show invite=1 with both friends' numbers.
        waitFor("the invite", () -> ApiServer.records.toString().contains("invite=1, numbers=[" + US + ", 447400654321]"));
    }
}
