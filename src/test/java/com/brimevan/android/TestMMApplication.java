package com.brimevan.android;

import android.content.ComponentName;

import com.brimevan.android.services.MusicAudioServiceForground;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the host runs it: before MMApplication binds the player in onCreate, the host gives
 * that binding the player service's own binder.
 */
public class TestMMApplication extends MMApplication {
    ServiceController<MusicAudioServiceForground> player;

    @Override
    public void onCreate() {
        player = Robolectric.buildService(MusicAudioServiceForground.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, MusicAudioServiceForground.class), player.get().onBind(null));
        super.onCreate();
    }
}
