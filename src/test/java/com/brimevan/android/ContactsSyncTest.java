package com.brimevan.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.brimevan.android.activities.BaseActivity;
import com.brimevan.android.activities.ContactsActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityMessages;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.services.DBIntentService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import server.ApiServer;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The address book in the background, and the contacts permission. */
public class ContactsSyncTest extends AppTest {
    static final String ANN = "12025550101", BOB = "12025550102", DAN = "12025550104", CONTACTS = "SELECT number, name, has_mm FROM contacts ORDER BY number";
    static final String[] OWNER = {"Ann", "+1 202-555-0101"}, BOB_STONE = {"Bob Stone", "+1 202-555-0102"}, CARA = {"Cara Lee", "+1 202-555-0103"};

    /** Ann allowed the app to read her contacts earlier (the flag its permission handler keeps). */
    void allowed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Prefs.setBooleanPrefAlias(Manifest.permission.READ_CONTACTS, true);
    }

    /** The app's process starts again. */
    void startAgain() {
        MMApplication.getRequestQueue().stop();
        app.unregisterActivityLifecycleCallbacks(app);
        app.onCreate();
    }

    /** The device's address book changes, and its provider notifies the observers. */
    void addressBookNow(String[]... people) {
        AddressBook.people = people;
        app.getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
    }

    /** Taps Forward; the system asks for the contacts permission (pausing the screen) and the user answers. */
    void forward(Activity song, boolean allow) {
        ShadowActivity.PermissionsRequest before = shadowOf(song).getLastRequestedPermission();
        view(song, R.id.btn_reply).performClick();
        pick("Forward");
        ShadowActivity.PermissionsRequest ask = shadowOf(song).getLastRequestedPermission();
        assertNotSame(before, ask);
        getInstrumentation().callActivityOnPause(song);
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // a plain "Deny" leaves the system willing to ask again; after a grant it shows no rationale
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, !allow);
        song.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{allow ? 0 : -1});
        getInstrumentation().callActivityOnResume(song);
    }

    @Test
    public void theAppImportsTheAddressBookAtStartAndFollowsItsChanges() {
        joined(ANN, "Ann");
        ApiServer.addUser(BOB, "Bob");
        addressBook(OWNER, BOB_STONE, CARA);
        allowed();
        startAgain();
        launch(LibraryActivity.class);
        waitFor("Bob a member", () -> query(CONTACTS).equals("12025550102,Bob Stone,1;12025550103,Cara Lee,null"));
        ApiServer.addUser(DAN, "Dan");
        addressBookNow(BOB_STONE, new String[]{"Dan Moss", "+1 202-555-0104"});
        waitFor("Cara gone, Dan in", () -> query(CONTACTS).equals("12025550102,Bob Stone,1;12025550104,Dan Moss,1"));
        assertFalse(ApiServer.records.toString(), ApiServer.records.toString().contains("path=contacts")); // only a join uploads them
    }

    @Test
    public void forwardAsksAgainAfterADenialAndTheGrantImportsTheContacts() throws Exception {
        joined(ANN, "Ann");
        String bob = ApiServer.addUser(BOB, "Bob");
        addressBook(OWNER, BOB_STONE, CARA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        InboxTest.sendSong(bob, ANN, "yt05", "Golden Hour", "Mira Sol");
        ListView list = inbox(launch(LibraryActivity.class));
        waitFor("the song and its cover", () -> {
            runDownloads();
            return list.getAdapter() != null && list.getCount() == 1 && downloads == 1;
        });
        settle();
        click(list, 0);
        SongActivityMessages song = next(SongActivityMessages.class);
        forward(song, false);
        assertFalse(BaseActivity.hasPermission(Manifest.permission.READ_CONTACTS) || Prefs.isNeverAgain(Manifest.permission.READ_CONTACTS));
        forward(song, true); // asked by the system again, not sent to Settings
        assertTrue(BaseActivity.hasPermission(Manifest.permission.READ_CONTACTS) && !Prefs.isNeverAgain(Manifest.permission.READ_CONTACTS));
        waitFor("the import", () -> query(CONTACTS).equals("12025550102,Bob Stone,1;12025550103,Cara Lee,null"));
        waitFor("the upload", () -> ApiServer.records.toString().contains("invite=0, numbers=[12025550102, 12025550103]"));
        addressBookNow(CARA); // the observer now follows the address book
        waitFor("Bob gone", () -> query(CONTACTS).equals("12025550103,Cara Lee,null"));
        view(song, R.id.btn_reply).performClick();
        pick("Forward");
        next(ContactsActivity.class);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void numbersAreStoredNormalisedOnceAndNamelessEntriesWithoutAName() {
        joined(ANN, "Ann");
        addressBook(OWNER,
                new String[]{"Bob Stone", "(202) 555-0102"}, // national: Ann's country code
                new String[]{"Bob at work", "+1 202 555 0102"}, // the same number
                new String[]{null, "+44 7400 654321"}, // no display name
                new String[]{"+1 202-555-0104", "+1 202-555-0104"}, // the platform shows the number as the name
                new String[]{"Cara Lee", "#31#202.555.0103"}, // with a caller-id prefix
                new String[]{"Voicemail", "555"}); // not a phone number
        allowed();
        startAgain();
        waitFor("the import", () -> query("SELECT number, name FROM contacts ORDER BY number")
                .equals("12025550102,Bob at work;12025550103,Cara Lee;12025550104,null;447400654321,null"));
    }

    @Test
    public void aChangeDropsOnlyThePhonesContactsThatAreGone() {
        joined(ANN, "Ann");
        addressBook(OWNER, BOB_STONE, CARA);
        allowed();
        startAgain();
        // Ann added Dee by hand in the app
        app.startService(new Intent(app, DBIntentService.class).setAction(IntentConstants.actionCreateContact)
                .putExtra(IntentConstants.extraContactNumber, "12025550109").putExtra(IntentConstants.extraContactName, "Dee"));
        String names = "SELECT number, name FROM contacts ORDER BY number";
        waitFor("the import and Dee", () -> query(names).equals("12025550102,Bob Stone;12025550103,Cara Lee;12025550109,Dee"));
        addressBookNow(new String[]{"Cara Reed", "+1 202-555-0103"});
        waitFor("Bob gone, Cara renamed", () -> query(names).equals("12025550103,Cara Reed;12025550109,Dee"));
        addressBookNow(); // every phone contact deleted
        waitFor("Cara gone", () -> query(names).equals("12025550109,Dee"));
    }
}
