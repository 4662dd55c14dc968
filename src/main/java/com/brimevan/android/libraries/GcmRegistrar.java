/*
 * Obtains a Google Cloud Messaging registration token off the main thread, queues it for the
 * server and stores it locally. registerInBackground runs one AsyncTask on the shared thread pool.
 * That task registers with the sender ID from resources, hands the token to a Volley
 * PushTokenRequest, and then writes the token and the current app version code into Prefs.
 * register2 only delegates to registerInBackground. An IOException from registration is logged,
 * and nothing is sent or stored.
 */
package com.brimevan.android.libraries;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.network.PushTokenRequest;

import java.io.IOException;

import org.json.JSONObject;

public class GcmRegistrar {

    public static void register2() {
        registerInBackground();
    }

    /**
     * Uses THREAD_POOL_EXECUTOR rather than execute(), so this task does not wait behind other
     * AsyncTasks on the default serial executor.
     */
    public static void registerInBackground() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean registered = false;

                try {
                    Context application = MMApplication.getInstance();
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(application);
                    // This call blocks, which is why it runs in doInBackground; if it throws
                    // IOException, the two lines after it are skipped and the task returns false.
                    String gcmRegId = gcm.register(application.getResources().getString(R.string.gcm_sender_id));
                    sendRegistrationToServer(gcmRegId);
                    // Runs as soon as the request is queued; both Volley listeners ignore the
                    // outcome, so the token is stored whatever the server replies.
                    storeRegistration(gcmRegId);
                    registered = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return registered;
            }

            @Override
            protected void onPostExecute(Boolean registered) {
                if (!registered) {
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads versionCode from the app's own PackageInfo; the flags value 0 requests no extra
     * package data.
     */
    private static int getAppVersionCode() {
        try {
            Context application = MMApplication.getInstance();
            PackageInfo packageInfo = application.getPackageManager().
                    getPackageInfo(application.getPackageName(), 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw(new RuntimeException("Could not get package name: " + e));
        }
    }

    /**
     * Only enqueues the request on the application-wide RequestQueue; the network call completes
     * later on Volley's threads, after this method has returned.
     */
    private static void sendRegistrationToServer(final String gcmRegId) {
        PushTokenRequest pushTokenRequest = PushTokenRequest.forPushToken(gcmRegId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });

        RequestQueue requestQueue = MMApplication.getRequestQueue();
        requestQueue.add(pushTokenRequest);
    }

    /**
     * commit() writes synchronously, which is acceptable here because this runs on the AsyncTask's
     * background thread.
     */
    private static void storeRegistration(String gcmRegId) {
        Prefs.getPrefs()
                .edit()
                .putString("GCM_REG_ID", gcmRegId)
                .putInt("APP_VERSION", getAppVersionCode())
                .commit();
    }
}
