/*
 * Gives the app's activities a shared base that ties lifecycle callbacks to screen transitions,
 * broadcast receivers, runtime permissions and dialogs. onCreate stores the application object and
 * plays the open animation, and finish and onBackPressed play the close animation; an extra on the
 * launching intent can turn both off. onStart registers a ping receiver and an error receiver, and
 * onStop unregisters both, so they are active only while the activity is visible. A device-idle
 * receiver is added only for LibraryActivity and is removed in onDestroy. Permission requests use
 * request code 100, and onRequestPermissionsResult records each outcome and a never-again flag in
 * Prefs, which hasPermission, requestPermissions and onResume read back.
 */
package com.brimevan.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.interfaces.LibraryHost;
import com.brimevan.android.dialogs.TipManager;
import com.brimevan.android.libraries.AbortBroadcastReceiver;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.NetworkUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Playlist;
import com.brimevan.android.models.TipType;
import com.brimevan.android.views.MMEditText;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class BaseActivity extends FragmentActivity implements LibraryHost {
    /**
     * Assigned in onCreate and again in onIdleStateChanged; until onCreate runs it is null, and
     * isTrackingEnabled then returns false.
     */
    protected MMApplication app;
    /**
     * Set by showProgressDialog and cleared by dismissProgressDialog; a second show without a
     * dismiss replaces the reference to the first dialog.
     */
    protected ProgressDialog progressDialog;
    /**
     * When false, auth-error broadcasts still stop playback but show no rejoin prompt.
     */
    protected boolean rejoinDialogEnabled = true;
    protected boolean requiresRegistration = true;
    protected AbortBroadcastReceiver serviceReceiver;
    protected BroadcastReceiver messageReceiver;
    /**
     * Non-null only between createPlaylistDialog and that dialog's dismissal; onPause reads it to
     * clear focus from the name field.
     */
    public Dialog playlistDialog = null;
    /**
     * Keeps SD-card error dialogs from stacking; the dialog's click and dismiss listeners reset
     * it.
     */
    protected boolean generalErrorShowing = false;
    /**
     * Unlike the other receivers, this one stays registered across onStop and onStart and is
     * released only in onDestroy.
     */
    private BroadcastReceiver deviceIdleReceiver;

    /**
     * Returns true only when the flag stored by onRequestPermissionsResult or onResume and the
     * live system check both agree, so a grant the app has not yet recorded still reads as false.
     */
    public static boolean hasPermission(String permission) {
        return Prefs.getBooleanPrefDefaultFalse(permission) && ContextCompat.checkSelfPermission(MMApplication.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A null playlist is reported as id -1.
     */
    protected int getPlaylistId(Playlist p) {
        return p != null ? p.getId() : -1;
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {

    }

    protected void showProgressDialog(String title, String body) {
        // If either text is blank, both are replaced by the default strings, so a title given with
        // a blank body is discarded as well.
        if (StringUtils.isBlank(title) || StringUtils.isBlank(body)) {
            title = getString(R.string.progress_dialog_title);
            body = getString(R.string.progress_dialog_body);
        }
        // Shows an indeterminate, cancelable dialog with no cancel listener.
        progressDialog = ProgressDialog.show(BaseActivity.this, title, body, true, true, null);
    }

    /**
     * Picks the open or the close animation pair; the launching intent's extraWithAnimations extra
     * defaults to true, and false passes 0,0, which turns the animation off.
     */
    protected void overrideActivityTransition(boolean entering) {
        int enterResId = entering ? R.anim.activity_open_enter : R.anim.activity_close_enter;
        int exitResId = entering ? R.anim.activity_open_exit : R.anim.activity_close_exit;
        boolean animate = getIntent().getBooleanExtra(IntentConstants.extraWithAnimations, true);
        if (animate)
            overridePendingTransition(enterResId, exitResId);
        else
            overridePendingTransition(0, 0);
    }

    /**
     * Does nothing while offline, and only the first tip decides whether all the given tips are
     * shown; a null first tip counts as satisfied, so nothing is shown.
     */
    protected void showDialogsFor(TipType... tips) {
        if (!NetworkUtils.isConnected(this))
            return;
        if (!isSatisfied(tips[0]))
            showAlertsFor(tips);
    }

    protected boolean isSatisfied(TipType tip) {
        return tip == null ? true : Prefs.isTipShown(tip);
    }

    /**
     * Keeps only the permissions the system does not report as granted; for example,
     * {READ_CONTACTS, CAMERA} with CAMERA already granted returns {READ_CONTACTS}, and an empty
     * array means nothing is missing.
     */
    protected String[] getPermissions(String... permissions) {
        ArrayList<String> neededPermissions = new ArrayList<>();
        for (int x = 0; x < permissions.length; x++) {
            if (!hasPermission(permissions[x]) && (ContextCompat.checkSelfPermission(this, permissions[x]) != PackageManager.PERMISSION_GRANTED)) {
                neededPermissions.add(permissions[x]);
            }
        }
        return neededPermissions.toArray(new String[neededPermissions.size()]);
    }

    /**
     * Hook that onRequestPermissionsResult calls once per permission in a code-100 result;
     * subclasses override it to react.
     */
    protected void onPermissionResult(String permission, boolean granted) {

    }

    /**
     * Called by the device-idle receiver: entering idle pauses audio through the application, and
     * leaving idle posts a connectivity check one second later on a Handler tied to the current
     * thread.
     */
    protected void onIdleStateChanged(boolean idle) {
        app = (MMApplication) getApplicationContext();
        if (app != null) {
            if (idle) {
                Log.e("BaseActivity", "onIdleState:  stopping");
                app.pauseAudioForDoze();
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtils.isConnected(BaseActivity.this)) {
                        }
                    }
                }, 1000);

            }
        }
    }

    protected void showAlertsFor(TipType... tips) {
        TipManager.getInstance().showTips(this, getSupportFragmentManager(), tips);
    }

    /**
     * Null or empty arrays do nothing. A single permission already marked never-again can no
     * longer raise a system prompt, so the user is sent to this app's settings page instead
     * (request 200); otherwise the system prompt is raised with code 100, whichever way the
     * rationale check goes.
     */
    protected void requestPermissions(String[] permissions) {
        if (permissions != null && permissions.length != 0) {
            Log.e("BaseActivity", "requestPermission " + permissions.length);
            for (int x = 0; x < permissions.length; x++) {
                Log.e("BaseActivity", "requestPermission " + permissions[x]);
            }
            if (permissions.length == 1 && Prefs.isNeverAgain(permissions[0])) {
                UiUtils.showAlertDialog(this, getString(R.string.alerts_enable_contacts_title), getString(R.string.contacts_denied_page_body), getString(R.string.alert_enable_contacts_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package" scheme with this app's package name opens the settings
                        // screen for this app.
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 200);
                    }

                }, getString(R.string.button_cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    ActivityCompat.requestPermissions(this, permissions, 100);
                } else {
                    ActivityCompat.requestPermissions(this, permissions, 100);
                }
            }

        }

    }

    /**
     * Returns true only on API 23 and later when hasPermission is false, so older versions report
     * no need.
     */
    protected boolean needsPermission(String permission) {
        return isMarshmallowOrLater() && !hasPermission(permission);

    }

    @Override
    public void setPagingEnabled(boolean enabled) {
    }

    /**
     * The transition is overridden after super.finish so that the close animation applies to this
     * exit.
     */
    @Override
    public void finish() {
        super.finish();
        overrideActivityTransition(false);
    }

    /**
     * Returns false until onCreate has set app.
     */
    protected boolean isTrackingEnabled() {
        return app != null ? app.isStartupEnabled : false;
    }

    protected void stopPlaybackIfActive() {
        // TipManager is cleared only when the application's isStartupEnabled flag is set.
        if (isTrackingEnabled()) {
            TipManager.getInstance().clear();
        }
    }

    /**
     * The field is nulled, so a repeated call finds nothing to cancel.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Each call replaces playlistDialog with a new empty Dialog; the dismiss listener nulls the
     * field so that onPause stops touching a closed dialog.
     */
    public void createPlaylistDialog() {
        playlistDialog = new Dialog(BaseActivity.this);
        playlistDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                playlistDialog = null;
            }
        });
    }

    protected boolean isMarshmallowOrLater() {
        // SDK_INT above LOLLIPOP_MR1 (22) means API 23 or later.
        return android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public boolean needsContactsPermission() {
        return needsPermission(Manifest.permission.READ_CONTACTS);
    }

    @Override
    public void reset() {
        stopPlaybackIfActive();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Playback stops before the back navigation, and the close transition is set after it.
        stopPlaybackIfActive();
        super.onBackPressed();
        overrideActivityTransition(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // app is set before the enter transition, so subclasses can use it once super.onCreate
        // returns.
        app = (MMApplication) getApplicationContext();
        overrideActivityTransition(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the idle receiver is released here; the ping and error receivers were already
        // removed in onStop.
        if (MessengerUtils.isMarshmallowOrLater()) {
            if (deviceIdleReceiver != null) {
                unregisterReceiver(deviceIdleReceiver);
                deviceIdleReceiver = null;
            }

        }
    }

    @Override
    protected void onPause() {
        stopPlaybackIfActive();
        // If the playlist dialog is open and contains the name field, its focus is cleared before
        // the activity pauses.
        if (playlistDialog != null) {
            MMEditText t = (MMEditText) playlistDialog.findViewById(R.id.et_playlist_name);
            if (t != null) {
                t.clearFocus();
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled. An empty grantResults, as for an interrupted request,
        // changes nothing; otherwise each permission's result is stored in Prefs and passed to
        // onPermissionResult. onResume clears the contacts never-again flag once that permission
        // is granted.
        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0) {
                    for (int x = 0; x < permissions.length; x++) {
                        boolean granted = grantResults[x] == PackageManager.PERMISSION_GRANTED;
                        Prefs.setBooleanPrefAlias(permissions[x], granted);
                        onPermissionResult(permissions[x], granted);
                        // No rationale to show means the user asked not to be asked again
                        if (!shouldShowRequestPermissionRationale(permissions[x])) {
                            Prefs.setNeverAgain(permissions[x], true);
                        }
                    }

                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the contacts permission when the user returns, for example from the settings
        // page. The block runs only when never-again is set or the system reports no grant. A
        // grant found here is recorded, clears never-again, starts the contacts task on the
        // thread-pool executor and enables the contact observer; otherwise the stored flag is set
        // to false.
        if (Prefs.isNeverAgain(Manifest.permission.READ_CONTACTS) || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Prefs.setBooleanPrefAlias(Manifest.permission.READ_CONTACTS, true);
                Prefs.setNeverAgain(Manifest.permission.READ_CONTACTS, false);
                MMApplication app = (MMApplication) getApplicationContext();
                app.startContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false, true);
                app.setContactObserverEnabled(true);
            } else {
                Prefs.setBooleanPrefAlias(Manifest.permission.READ_CONTACTS, false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // New receivers are created on each onStart, and onStop releases them in pairs.
        serviceReceiver = new AbortBroadcastReceiver();
        registerReceiver(serviceReceiver, new IntentFilter(IntentConstants.actionPingActivities));
        // Reacts to actionError broadcasts according to their extraErrorAction extra, and stops
        // playback first for any non-blank action.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getStringExtra(IntentConstants.extraErrorAction);
                if (!MessengerUtils.isBlankOrNull(action)) {
                    stopPlaybackIfActive();
                    if (IntentConstants.actionAuthError.equalsIgnoreCase(action)) {
                        if (rejoinDialogEnabled) {
                            new AlertDialog.Builder(context).setMessage(R.string.rejoin_dialog_body).setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // NEW_TASK together with CLEAR_TASK empties the task, so
                                    // JoinActivity becomes its only activity.
                                    startActivity(new Intent(BaseActivity.this, JoinActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

                                }
                            }).create().show();
                        }
                    } else if (BaseActivity.this instanceof BaseSongActivity && IntentConstants.actionNoInternet.equalsIgnoreCase(action)) {
                        // Only BaseSongActivity instances handle this case. They mark extraIsAlive
                        // in the result extras, creating the bundle if needed, and abort the
                        // ordered broadcast so later receivers do not see it.
                        MessengerUtils.checkInternetConnection(BaseActivity.this);
                        getResultExtras(true).putBoolean(IntentConstants.extraIsAlive, true);
                        abortBroadcast();
                    } else if (IntentConstants.actionNoSdCard.equalsIgnoreCase(action)) {
                        if (!generalErrorShowing) {
                            generalErrorShowing = true;
                            String title = getString(R.string.join_general_error_dialog_title);
                            String body = getString(R.string.error_sd_card_general);
                            MessengerUtils.showAlertDialog(BaseActivity.this, title, body, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    generalErrorShowing = false;
                                }
                            }, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    generalErrorShowing = false;
                                }
                            });
                            // The broadcast is aborted only by the activity that opens the dialog;
                            // while one is already showing, the broadcast goes on to later
                            // receivers.
                            abortBroadcast();
                        }
                    }
                }
            }
        };
        registerReceiver(messageReceiver, new IntentFilter(IntentConstants.actionError));
        // The null check stops a second idle receiver from being registered on a later onStart,
        // since onStop does not release this one.
        if (deviceIdleReceiver == null) {
            if (MessengerUtils.isMarshmallowOrLater()) {
                if (this instanceof LibraryActivity) {
                    deviceIdleReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (MessengerUtils.isMarshmallowOrLater()) {
                                // The current idle state comes from PowerManager rather than from
                                // the intent.
                                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                onIdleStateChanged(powerManager.isDeviceIdleMode());
                            }

                        }
                    };
                    registerReceiver(deviceIdleReceiver, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
                }

            }
        }
    }

    @Override
    protected void onStop() {
        // The fields are nulled after unregistering, so a second onStop does not unregister the
        // same receiver twice.
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        super.onStop();
    }

}
