/*
 * IntentService that takes a video id and type, queues a stream URL request on the application's
 * Volley queue and answers on the bus. The worker thread only queues the request and returns; the
 * reply comes later through one of the two listeners, and both post an OptionalPair for the same
 * id, so a subscriber hears once per request whether or not it succeeded.
 */
package com.brimevan.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.events.OptionalPair;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.network.StreamUrlRequest;

import org.json.JSONObject;

/**
 * Looks up the playable URL of a video and posts OptionalPair(videoId, url), with a null url when
 * there is none.
 */
public class AudioInfoService extends IntentService {

    public AudioInfoService() {
        super(AudioInfoService.class.getName());
    }

    /**
     * Callers use this to start a lookup; the action, id and type set here are exactly what
     * onHandleIntent reads back.
     */
    public static void launch(Context context, String videoId, String videoType) {
        context.startService(new Intent(context, AudioInfoService.class).setAction(IntentConstants.actionLoadInfo)
                .putExtra(IntentConstants.extraVideoId, videoId).putExtra(IntentConstants.extraType, videoType));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (!IntentConstants.actionLoadInfo.equals(intent.getAction())) return;

        final String videoId = intent.getStringExtra(IntentConstants.extraVideoId);
        String videoType = intent.getStringExtra(IntentConstants.extraType);

        MMApplication.getRequestQueue().add(StreamUrlRequest.createStreamUrl(videoId, videoType, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // isNull is true for a missing key and for a JSON null; without it optString would
                // turn a JSON null into the text "null".
                String url = response.isNull("url") ? null : response.optString("url");
                BusHolder.getBus().post(new OptionalPair(videoId, url));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request still answers, with a null url, so subscribers waiting on this
                // id are not left waiting.
                BusHolder.getBus().post(new OptionalPair(videoId, null));
            }
        }));
    }
}
