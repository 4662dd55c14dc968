/*
 * Holds app-wide state for the process and sets it up in onCreate: a static instance, a shared
 * Volley request queue, a contacts observer that reruns a contact import, server params saved to
 * Prefs, a resend of failed unread marks, and a binding to the audio service. As the
 * activity-lifecycle listener it counts resumed activities and applies the keep-screen-on window
 * flag. That flag comes from FlaggedText events, which arrive only while this object is registered
 * on the bus, between an activity's resume and pause. The Doze helpers pause the bound audio
 * service and report whether audio was stopped by Doze.
 */
package com.brimevan.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.activities.BaseActivity;
import com.brimevan.android.background.ContactImportTask;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.dialogs.TipManager;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.Session;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.Playlist;
import com.brimevan.android.network.BaseRequest;
import com.brimevan.android.network.MarkReadRequest;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class MMApplication extends Application implements Application.ActivityLifecycleCallbacks {


    /**
     * Set in onCreate from Prefs.hasTipsRemaining(); when true, TipManager is initialised at
     * startup.
     */
    public boolean isStartupEnabled;
    /**
     * Written only by onAudioStateChanged; read on each activity resume or pause to add or clear
     * FLAG_KEEP_SCREEN_ON.
     */
    private boolean keepScreenOn;
    /**
     * Null until the bound service connects, so callers must check it first, as pauseAudioForDoze
     * does.
     */
    public MusicAudioServiceForground audioService;
    /**
     * Incremented in onActivityResumed only for a non-null activity, and decremented in
     * onActivityPaused on every call.
     */
    public static int activeActivityCount;
    /**
     * Static and null until onCreate creates it, so getRequestQueue() returns null before the
     * application is created.
     */
    private static RequestQueue requestQueue;
    private ContentObserver contactsObserver;
    /**
     * Latest import task; startContactsTask cancels it before replacing it, so only one import is
     * kept at a time.
     */
    private ContactImportTask contactsTask;
    private ArrayList<Media> mediaList;
    private Playlist currentPlaylist;
    protected ServiceConnection audioServiceConnection;

    /**
     * Flag for when the audioservice state was altered because
     * of Doze state.
     */
    private boolean audioStoppedByDoze;

    /**
     * Flag that indicates whether audio was playing when Doze mode activated.
     */
    private boolean audioWasPlaying;


    /**
     * Returns null until onCreate (or the first activity resume) sets instance.
     */
    public static Context getInstance() {
        return instance;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private static MMApplication instance;


    public ArrayList<Media> getMediaList(int currentPlaylist) {
        return mediaList;
    }

    public void setCurrentPlaylist(Playlist currentPlaylist) {
        this.currentPlaylist = currentPlaylist;
    }

    public void setMediaList(ArrayList<Media> mediaList, int currentPlaylist) {
        this.mediaList = mediaList;
    }

    /**
     * Enabling registers a new observer only when contacts may be read; each change notification
     * starts a fresh import on the thread pool. Disabling unregisters whichever observer was
     * created last.
     */
    public void setContactObserverEnabled(boolean enableObserver) {
        if (enableObserver) {
            if (!MessengerUtils.isMarshmallowOrLater() || BaseActivity.hasPermission( Manifest.permission.READ_CONTACTS)) {
                contactsObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        contactsTask = (ContactImportTask) startContactsTask()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                };
                // notifyForDescendants is true, so changes to any URI under the phone-data URI
                // also trigger onChange.
                getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        true, contactsObserver);
            }
        } else {
            getContentResolver().unregisterContentObserver(contactsObserver);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes from secondary dex files can be loaded
        // afterwards.
        MultiDex.install(this);
    }

    private void cancelContactsTask() {
        if (contactsTask != null) {
            // cancel(true) may interrupt the worker thread if the task is already running; the
            // reference is then dropped.
            contactsTask.cancel(true);
            contactsTask = null;
        }
    }

    /**
     * Returns null on Marshmallow or later without READ_CONTACTS. Otherwise it cancels any
     * previous task and returns a new one that is not yet running, so the caller must execute it.
     */
    public ContactImportTask startContactsTask() {
        if (MessengerUtils.isMarshmallowOrLater() &&
                !BaseActivity.hasPermission( Manifest.permission.READ_CONTACTS)) {
            return null;
        }
        cancelContactsTask();
        contactsTask = new ContactImportTask();
        return contactsTask;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // instance and requestQueue are set first because the later steps and other classes reach
        // them through the static getters.
        instance = this;
        requestQueue = MessengerUtils.createRequestQueue(this);
        startService(new Intent(this, DBIntentService.class).setAction(IntentConstants.actionClearFailedMessages));

        // Listen for contact changes to refresh list.
        if (!MessengerUtils.isMarshmallowOrLater() || BaseActivity.hasPermission( Manifest.permission.READ_CONTACTS)) {
            setContactObserverEnabled(true);
            if (StringUtils.isNotBlank(Session.getInstance().getAccessToken())) {
                // The first import runs only when a session access token exists; false is passed
                // as the task's single parameter.
                startContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        }

        // Get server-provided params and store them
        MMApplication.getRequestQueue().add(BaseRequest.forPath("params",
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Every entry of the server response is saved as a string preference; a
                        // failed request leaves the stored values unchanged.
                        Prefs.putAllStrings(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }));
        // resend the failed unread messages
        if (!MessengerUtils.isBlankOrNull(Prefs.getStringPref("FAILED_UNREAD_MSGS", ""))) {
            getRequestQueue().add(MarkReadRequest.forRead(Prefs.getStringPref("FAILED_UNREAD_MSGS", ""), Prefs.getUnreadMessages(),
                    new Response.Listener<JSONObject>() {

                        public void onResponse(JSONObject jsonObject) {
                            Prefs.clearFailedUnreadMsgs();
                        };
                    }, new Response.ErrorListener() {

                        public void onErrorResponse(VolleyError error) {
                        };
                    }));
        }
        MMApplication.this.registerActivityLifecycleCallbacks(this);
        isStartupEnabled = Prefs.hasTipsRemaining();
        if (isStartupEnabled) {
            // Only creates the singleton so it is ready before any activity asks for tips.
            TipManager.getInstance();    //force init
        }
        Intent audioServiceIntent = new Intent(this, MusicAudioServiceForground.class);
        audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = ((MusicAudioServiceForground.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // Flags 0 means binding does not create the service; audioService is set only once the
        // service is running.
        bindService(audioServiceIntent, audioServiceConnection, 0);
    }

    /**
     * Pause audio because device has entered the Doze state
     */
    public void pauseAudioForDoze() {
        if (audioService != null) {
            audioStoppedByDoze = true;
            // Both flags are captured before pause(), because isPlaying() would report false
            // afterwards.
            audioService.resumeAfterCall = audioService.isPlaying() ? true : false;
            audioWasPlaying = audioService.isPlaying() ? true : false;
            audioService.pause();
        }

    }

    /**
     * Determines if the audio service was stopped due to
     * Doze state change.
     * @return true if audio was stopped because of Doze state change
     */
    public boolean isAudioStoppedByDoze() {
        boolean isDoze;
        // True when the flag is set or, from Marshmallow on, isNotDeviceIdle reports false. The
        // flag is cleared 500 ms later rather than now, so calls in that window still see it.
        // new Handler() needs a Looper on the calling thread.
        if (audioStoppedByDoze || MessengerUtils.isMarshmallowOrLater() && !MessengerUtils.isNotDeviceIdle(this)) {
            Log.e("mmapp" ,"audioStoppedByDoze: true value: " +audioStoppedByDoze );
            isDoze = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioStoppedByDoze = false;
                }
            }, 500);
        } else {
            Log.e("mmapp" , "audioStoppedByDoze: false");
            isDoze = false;
        }

        return isDoze;
    }

    public Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Registering here lets onAudioStateChanged receive events only while an activity is in
        // the foreground.
        BusHolder.getBus().register(this);
        if (instance == null) {
            instance = this;
        }
        if (activity != null) {
             // The flag is added only when keepScreenOn is true; onActivityPaused clears it when
             // keepScreenOn is false.
             if (keepScreenOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            activeActivityCount++;
            AnalyticsTracker.getInstance().onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        BusHolder.getBus().unregister(this);
        if (activity != null && !keepScreenOn) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        activeActivityCount--;
        // The tracker is called for every pause, even with a null activity, unlike the resume
        // side.
        AnalyticsTracker.getInstance().onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * The event's selected value becomes keepScreenOn; the window flag is applied on the next
     * resume or pause, not immediately.
     */
    @Subscribe
    public void onAudioStateChanged(FlaggedText prefetchCompleted){
        if(prefetchCompleted != null)
            keepScreenOn = prefetchCompleted.selected;
    }
}
