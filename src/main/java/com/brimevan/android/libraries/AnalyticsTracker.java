/*
 * Sends screen views and events to Google Analytics through EasyTracker, and records app sessions
 * as JSON strings in a shared-preferences string set under "mm:c:log". onActivityResumed marks the
 * app as in the foreground and stamps the session start in seconds. onActivityPaused schedules a
 * check one second later: if no activity has resumed by then, it stores the finished session and
 * sends the whole set as one JSON array through a Volley LogRequest. LOCK serialises each
 * read-modify-write of that set, and a failed upload merges the batch back for the next flush.
 */
package com.brimevan.android.libraries;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.brimevan.android.MMApplication;
import com.brimevan.android.network.LogRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsTracker {
    /**
     * Guards the stored event set so a store, a flush removal and an error merge cannot interleave
     * and lose entries.
     */
    private static final Object LOCK = new Object();
    private static AnalyticsTracker instance;
    private static boolean inForeground = false;

    private Handler handler;
    private long sessionStart = 0;
    private RequestQueue requestQueue;

    private AnalyticsTracker() {
        // new Handler() binds to the looper of the thread that creates the instance, so the first
        // getInstance call must come from a thread with a looper; the delayed session check runs
        // on that thread.
        handler = new Handler();
        requestQueue = MessengerUtils.createRequestQueue(MMApplication.getInstance());
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    private void flushStoredEvents() {
        final HashSet<String> events;
        synchronized (LOCK) {
            SharedPreferences prefs = Prefs.getPrefs();
            events = (HashSet<String>) prefs.getStringSet("mm:c:log", new HashSet<String>());
            if (events.size() == 0) {
                return;
            }
            // The key is removed before sending, so entries stored while the request is in flight
            // start a new set rather than joining this batch.
            prefs.edit().remove("mm:c:log").commit();
        }

        // Each stored entry is already a JSON object string, so joining them with commas inside
        // brackets gives an array: two entries {"session":["100","160","0"]} and {"x":[]} become
        // [{...},{...}] once the trailing comma is deleted.
        StringBuilder sb = new StringBuilder("[");
        for (String event : events) {
            sb.append(event).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append("]");

        try {
            JSONArray eventArray = new JSONArray(sb.toString());
            requestQueue.add(LogRequest.create(eventArray, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    /**ignore **/
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // put the events back so they are sent with the next flush
                    synchronized (LOCK) {
                        SharedPreferences prefs = Prefs.getPrefs();
                        // The set returned by getStringSet must not be modified, so it is copied
                        // before the failed batch is added; entries with equal text collapse into
                        // one.
                        HashSet<String> stored = new HashSet<String>(prefs.getStringSet("mm:c:log", new HashSet<String>()));
                        stored.addAll(events);
                        prefs.edit().putStringSet("mm:c:log", stored).commit();
                    }
                }
            }));
        } catch (JSONException e) {
            /** ignore **/
        }
    }

    public void onActivityResumed(Activity activity) {
        inForeground = true;
        // Only the first resume of a session stamps the start; later resumes keep it until the
        // background check resets it to 0.
        if (sessionStart == 0) {
            sessionStart = System.currentTimeMillis() / 1000;
        }
    }

    public void trackScreen(String trackName) {
        Tracker tracker = EasyTracker.getInstance(MMApplication.getInstance());
        if (tracker != null) {
            tracker.set("&cd", trackName);
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    public void trackScreenWithBundle(String trackName, Bundle bundle) {
    }

    public void trackEvent(String category, String action) {
        sendEvent(category, action, null, null);
    }

    public void trackEventWithValue(String category, String action, Long value) {
        sendEvent(category, action, null, value);
    }

    public void trackEventWithLabel(String category, String action, String label) {
        sendEvent(category, action, label, null);
    }

    public void trackMessage(String message) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
        EasyTracker tracker = EasyTracker.getInstance(MMApplication.getInstance());
        if (tracker != null) {
            tracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }

        // Joins the parts with "-": ("video", "play", "intro") gives "video-play-intro", and a
        // null action leaves only the category even if a label is given.
        StringBuilder trackName = new StringBuilder(category);
        if (action != null) {
            trackName.append("-").append(action);
            if (label != null) {
                trackName.append("-").append(label);
            }
        }
    }

    public void storePendingSession(String event, List<String> values) {
        synchronized (LOCK) {
            SharedPreferences prefs = Prefs.getPrefs();
            HashSet<String> stored = new HashSet<String>(prefs.getStringSet("mm:c:log", new HashSet<String>()));
            try {
                JSONObject wrapped = new JSONObject();
                JSONArray eventValues = new JSONArray(values);
                // Each entry is one object mapping the event name to its values, e.g. ("session",
                // ["100","160","0"]) becomes {"session":["100","160","0"]}; an identical entry
                // already in the set is not added again.
                wrapped.putOpt(event, eventValues);
                stored.add(wrapped.toString());
                prefs.edit().putStringSet("mm:c:log", stored).commit();
            } catch (JSONException e) {
                /** ignore **/
            }
        }
    }

    public void onActivityPaused(Activity activity) {
        inForeground = false;
        // The 1 s delay lets the next activity resume and set inForeground again, so switching
        // screens does not end the session; only the last pause's check runs.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!inForeground) {
                    long timestamp = System.currentTimeMillis() / 1000;
                    // The record holds start and end in epoch seconds plus a third value "0";
                    // resetting sessionStart lets the next resume begin a new session.
                    storePendingSession("session", Arrays.asList(String.valueOf(sessionStart), String.valueOf(timestamp), "0"));
                    sessionStart = 0;
                    flushStoredEvents();
                }
            }
        }, 1000);
    }
}
