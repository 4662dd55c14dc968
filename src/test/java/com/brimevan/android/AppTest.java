package com.brimevan.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brimevan.android.activities.ConfigurationActivity;
import com.brimevan.android.activities.ContactsActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.messages.MessagesFragment;
import com.brimevan.android.messages.PlaylistsFragment;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: the app's started services are handed to their services,
 * the player is bound, and the test waits on the app's own threads and the backend stand-in.
 */
@RunWith(AppTestRunner.class)
@Config(application = TestMMApplication.class, shadows = AppTest.ResultAfterAbort.class)
public abstract class AppTest {
    /** As on a device, an ordered broadcast's result receiver gets the result even after a receiver aborted it. */
    @Implements(BroadcastReceiver.class)
    public static class ResultAfterAbort extends ShadowBroadcastReceiver {
        @Override
        @Implementation
        protected void onReceive(Context context, Intent intent) {
            BroadcastReceiver r = ReflectionHelpers.getField(this, "receiver");
            boolean registered = false;
            for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) registered |= w.broadcastReceiver == r;
            if (isBroadcastAborted() && !registered) r.onReceive(context, intent);
            else super.onReceive(context, intent);
        }
    }

    /** No connection leaves the device: every address goes through a proxy that is not there. */
    static final ProxySelector ONLINE = ProxySelector.getDefault(), OFFLINE = new ProxySelector() {
        @Override public List<Proxy> select(URI uri) {
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 9)));
        }

        @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };
    protected MMApplication app;
    /** The DownloadManager requests that runDownloads has completed (ids count from 0). */
    protected long downloads;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    @Before
    public void startHost() {
        app = (MMApplication) RuntimeEnvironment.getApplication();
        services.put(MusicAudioServiceForground.class, ((TestMMApplication) app).player.create());
    }

    @After
    public void stopHost() throws Exception {
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        MMApplication.getRequestQueue().stop();
        settle(); // requests already on their way reach the stand-in before it forgets this test
        ApiServer.reset();
        ProxySelector.setDefault(ONLINE);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type);
        if (c != null && !(c.get() instanceof IntentService) && shadowOf(c.get()).isStoppedBySelf()) {
            c.destroy();
            c = null;
        }
        if (c == null) services.put(type, c = Robolectric.buildService(type).create());
        return (T) c.get();
    }

    /** Hands each service intent that the app started to its service, as the system would. */
    @SuppressWarnings("unchecked")
    protected void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper and the services until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                runServices();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the app's threads and the stand-in settle for a moment. */
    protected void settle() {
        final long until = System.currentTimeMillis() + 500;
        waitFor("nothing", () -> System.currentTimeMillis() > until);
    }

    /** Opens the activity that the app started last, as the system would; fails on another one. */
    protected <T extends Activity> T next(Class<T> type) {
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        destroyFinished();
        ActivityController<T> c = Robolectric.buildActivity(type, started[0]).setup();
        screens.add(c);
        return c.get();
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The system destroys the screens that finished. */
    private void destroyFinished() {
        for (java.util.Iterator<ActivityController<?>> i = screens.iterator(); i.hasNext(); ) {
            ActivityController<?> c = i.next();
            if (c.get().isFinishing()) {
                c.pause().stop().destroy();
                i.remove();
            }
        }
    }

    /** The user presses back: the screen handles it, and if it finished, it goes at once. */
    protected void back(Activity screen) {
        screen.onBackPressed();
        destroyFinished();
    }

    /** The user leaves the app (Home): the open screens are paused and stopped. */
    protected void home() {
        destroyFinished();
        for (ActivityController<?> c : screens) if (c.get().isResumed()) c.pause().stop();
    }

    /** Starts the app from its launcher activity and opens the screen it goes to. */
    protected <T extends Activity> T launch(Class<T> firstScreen) {
        screens.add(Robolectric.buildActivity(ConfigurationActivity.class).setup());
        return next(firstScreen);
    }

    /** A user who joined earlier: the stand-in knows the number, the app holds its credentials. */
    protected String joined(String number, String name) {
        String access = ApiServer.addUser(number, name);
        Prefs.saveCredentials(access, "secret", number, name);
        Prefs.setStringPref("COUNTRY_CODE", "1"); // as the join flow stores it (the tests' numbers are +1 ones)
        com.brimevan.android.libraries.Session.getInstance().loadFromPrefs();
        return access;
    }

    /** Acts as a user of the stand-in: an HTTP call with that user's token (a body in [..] or {..} goes as JSON). */
    static String call(String token, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + ApiServer.PORT + "/" + path).openConnection();
        c.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + token + "\"");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "[{".indexOf(body.charAt(0)) >= 0 ? "application/json" : "application/x-www-form-urlencoded");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        return new String(read(c.getInputStream()), "UTF-8");
    }

    static byte[] read(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** The system DownloadManager's part: fetches each enqueued file and broadcasts the outcome. */
    protected void runDownloads() throws Exception {
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (; downloads < dm.getRequestCount(); downloads++) {
            DownloadManager.Request r = dm.getRequest(downloads);
            HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(r).getUri().toString()).openConnection();
            boolean ok = c.getResponseCode() == 200;
            if (ok) Files.copy(c.getInputStream(), new File(shadowOf(r).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            shadowOf(r).setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloads));
        }
    }

    /** The device's address book (the contacts provider): its owner's profile and the people, as name and number. */
    public static class AddressBook extends ContentProvider {
        static String[] owner;
        static String[][] people;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            String path = uri.getPath();
            for (String[] p : path.startsWith("/profile") ? new String[][]{owner} : people) {
                if (path.startsWith("/phone_lookup") && !p[1].replaceAll("\\D", "").equals(uri.getLastPathSegment().replaceAll("\\D", ""))) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = projection[i].equals(ContactsContract.Contacts.DISPLAY_NAME) ? p[0] : projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? p[1] : null;
                c.addRow(row);
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The device's address book holds these people (name, number) and its owner's profile. */
    protected static void addressBook(String[] owner, String[]... people) {
        AddressBook.owner = owner;
        AddressBook.people = people;
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** The rows of a query on the app's database, as text. */
    protected static String query(String sql) {
        StringBuilder b = new StringBuilder();
        try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext())
                for (int i = 0; i < c.getColumnCount(); i++) b.append(b.length() == 0 ? "" : i == 0 ? ";" : ",").append(c.getString(i));
        }
        return b.toString();
    }

    /** Types the name into the shown playlist name dialog and saves it. */
    protected static void namePlaylist(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_playlist_name)).setText(name);
        dialog.findViewById(R.id.save_button).performClick();
    }

    /** Picks an item of the shown menu or list dialog (a context menu shows as one). */
    protected static void pick(String title) {
        ListView l = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < l.getAdapter().getCount(); i++)
            if (title.equals(String.valueOf(l.getAdapter().getItem(i)))) {
                l.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no item " + title);
    }

    protected static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The library's inbox list. */
    protected static ListView inbox(LibraryActivity library) {
        return fragment(library, MessagesFragment.class).getView().findViewById(R.id.list_view);
    }

    /** The list laid out, and its row at this position. */
    protected static View row(AbsListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected static void click(AbsListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** The library's playlists tab, and a tap on the named playlist. */
    protected void openPlaylist(LibraryActivity library, String name) {
        view(library, R.id.tab_playlists).performClick();
        ListView lists = fragment(library, PlaylistsFragment.class).getView().findViewById(R.id.list);
        waitFor("the playlist " + name, () -> shownTexts(lists).contains(name));
        ComposeTest.tap(lists, name);
    }

    /** The user kept this song in this playlist earlier, as the "+" on a song keeps it. */
    protected void keptIn(String playlist, String videoId, String title, String artist) {
        ContentValues song = new ContentValues();
        song.put("video_id", videoId);
        song.put("video_type", "1");
        song.put("title", title);
        song.put("artist", artist);
        app.startService(new Intent(app, DBIntentService.class).setAction(IntentConstants.actionCreatePlaylist)
                .putExtra(IntentConstants.extraPlaylist, playlist).putExtra(IntentConstants.extraValues, song)
                .putExtra(IntentConstants.extraShouldAddToPlaylist, true));
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> V view(Activity activity, int id) {
        V v = (V) activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), v);
        return v;
    }

    /** The texts that the screen shows, in layout order. */
    protected static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** The open message's Forward, the number typed in the contact picker and sent; back to the inbox. */
    protected LibraryActivity forwardTo(Activity song, String to) {
        view(song, R.id.btn_reply).performClick();
        pick("Forward");
        ContactsActivity contacts = next(ContactsActivity.class);
        TextView field = view(contacts, R.id.et_search);
        field.setText(to);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((ABView) view(contacts, R.id.ab_view)).getIvRight().performClick();
        shadowOf(song).receiveResult(contacts.getIntent(), Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        return next(LibraryActivity.class);
    }
}
