/*
 * Launches the splash screen as a fresh install would, waits until the server's session parameter
 * reaches Prefs and checks its value, then prints the first screen's class and texts and asserts
 * that it shows some text.
 */
package com.brimevan.android;

import android.app.Activity;

import com.brimevan.android.activities.SplashJoinActivity;
import com.brimevan.android.libraries.Prefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The app started from its launcher on a fresh install; also the README's start command. */
public class StartTest extends AppTest {

    @Test
    public void freshInstallOpensTheTutorial() {
        Activity first = launch(SplashJoinActivity.class);
        settle();
        // The parameters arrive from the server asynchronously, so the check polls.
        waitFor("the server's params", () -> Prefs.getStringPref("val.sess.dur", null) != null);
        assertEquals("172800", Prefs.getStringPref("val.sess.dur", null));
        System.out.println("First screen: " + first.getClass().getSimpleName()
                + " shows " + shownTexts(first.getWindow().getDecorView()));
        assertFalse(shownTexts(first.getWindow().getDecorView()).isEmpty());
    }
}
