package com.brimevan.android;

import android.content.ComponentName;

import com.brimevan.android.services.MusicAudioServiceForground;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the host runs it: before MMApplication binds the player in onCreate, the host gives
 * that binding the player service's own binder.
 */
public class TestMMApplication extends MMApplication {
    ServiceController<MusicAudioServiceForground> player;

    @Override
    public void onCreate() {
        // A new process: the app's singletons left by the previous test's app are dropped.
        if (player == null) for (String f : new String[]{"libraries.Prefs.prefs", "database.DatabaseHelper.instance", "libraries.Session.instance",
                "libraries.BusHolder.bus", "libraries.AnalyticsTracker.instance", "dialogs.TipManager.instance", "dialogs.DialogQueue.instance"}) {
            int dot = f.lastIndexOf('.');
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "com.brimevan.android." + f.substring(0, dot)),
                    f.substring(dot + 1), null);
        }
        ReflectionHelpers.setStaticField(com.brimevan.android.libraries.MessengerUtils.class, "internetDialogShown", false);
        // Android's runtime sets this before any app code runs; BaseRequest builds its User-Agent from it.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 6.0)");
        activeActivityCount = 0;
        player = Robolectric.buildService(MusicAudioServiceForground.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MusicAudioServiceForground.class), player.get().onBind(null));
        super.onCreate();
    }
}
