/*
 * Collects the user's display name during sign-up, registers it with the server, then moves to the
 * library screen. The field is prefilled from saved state, a stored name, or the device profile
 * (read directly before Marshmallow, otherwise after READ_CONTACTS is granted). The action bar's
 * right button, also fired by the keyboard's Done action, validates the name, may ask for invite
 * permission, and then calls registerUser. On success, credentials are saved, contact import and
 * message loads start, and openNextScreen restores playlists before goToLibrary launches
 * LibraryActivity. Failures show a join error dialog that returns to JoinActivity.
 */
package com.brimevan.android.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.background.ContactImportTask;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.Session;
import com.brimevan.android.network.ActivateRequest;
import com.brimevan.android.network.MessagesRequest;
import com.brimevan.android.network.PlaylistRestoreRequest;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.MMEditText;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YourNameActivity extends BaseActivity {

    private ABView actionBar;
    private MMEditText nameEditText;
    private RequestQueue requestQueue;
    private String userId;
    /**
     * Bundle key under which onSaveInstanceState stores the typed name and onCreate reads it back.
     */
    private final String yourNameKey = "YOUR_NAME";
    /**
     * Becomes true only when the invite dialog is accepted; it is passed to the contact import
     * task.
     */
    public boolean invitePermitted = false;

    /**
     * Reads the display name of the device owner's profile, taking only the first row and putting
     * the cursor at the end of the text; the cursor is closed whether or not a row was found.
     */
    private void fillNameFromProfile () {
        Cursor c = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, new String[] {ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (c != null && c.moveToFirst()) {
            nameEditText.setText(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            nameEditText.setSelection(nameEditText.getText().length());
        }
        if (c != null) c.close();
    }

    /**
     * The permission outcome comes back through onPermissionResult, which fills the name when
     * READ_CONTACTS is granted.
     */
    private void requestContactsPermission() {
        String[] perms = getPermissions(new String[] {Manifest.permission.READ_CONTACTS});
        requestPermissions(perms);
    }

    private void bindViews () {
        actionBar = (ABView)findViewById(R.id.ab_view);
        nameEditText = (MMEditText)findViewById(R.id.btn_name);
    }

    private void setupListeners () {

        // Done on the keyboard clicks the action bar's right icon, so both paths share the same
        // validation.
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    actionBar.getIvRight().performClick();
                    handled = true;
                }
                return handled;
            }
        });

        actionBar.setRightAction(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog is shown first; each rejection branch dismisses it, while
                // the invite branch leaves it open until the dialog is answered.
                showProgressDialog(null, null);

                if (StringUtils.isBlank(nameEditText.getText().toString())) {
                    dismissProgressDialog();
                    // Alert box asking user to enter name
                    AlertDialog.Builder builder = new AlertDialog.Builder(YourNameActivity.this);
                    builder.setMessage(getString(R.string.join_your_name_no_name_entered_dialog_title))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else if (nameEditText.getText().toString().length() < 2) {
                    dismissProgressDialog();
                    // Alert box asking user to enter longer name
                    AlertDialog.Builder builder = new AlertDialog.Builder(YourNameActivity.this);
                    builder.setMessage(getString(R.string.join_your_name_short_name_dialog_body))
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                else if (Prefs.getIntegerPref("mass.invite", 0) == 1) {
                    showInviteDialog();
                }

                else {
                    registerUser();
                }

            }

        });
    }

    private void showInviteDialog() {
        // Alert box asking user to invite or not
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.join_your_name_invite_dialog_title));
        builder.setMessage(getString(R.string.join_your_name_invite_dialog_body))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                AnalyticsTracker.getInstance().trackEventWithLabel("Join", "Invite Permission", "Ok");
                                Bundle extras = new Bundle();
                                extras.putString("INVITE_PERMISSION", "Ok");
                                AnalyticsTracker.getInstance().trackScreenWithBundle("JoinInvite", extras);

                                // Accepting disables focus on the name field and registers;
                                // declining only dismisses the progress dialog, leaving the user
                                // on this screen.
                                invitePermitted = true;
                                LayoutUtils.setFocusEnabled(YourNameActivity.this, nameEditText, false);
                                registerUser();
                            }
                        })
                .setNegativeButton(getString(R.string.button_no_no_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        AnalyticsTracker.getInstance().trackEventWithLabel("Join", "Invite Permission", "No");
                        Bundle extras = new Bundle();
                        extras.putString("INVITE_PERMISSION", "No");
                        AnalyticsTracker.getInstance().trackScreenWithBundle("JoinInvite", extras);

                        dismissProgressDialog();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void registerUser() {
        // Activation code and phone number come from preferences; userId is kept in a field so the
        // response listener can check it.
        String activationCode = Prefs.getActivationCode();
        userId = Prefs.getPhoneNumber();
        final String name = nameEditText.getText().toString();
        requestQueue.add(ActivateRequest.create(userId, activationCode, name, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws JSONException when either key is missing, which leads to
                    // the join error path below.
                    String access = response.getString("access");
                    String secret = response.getString("secret");
                    // Credentials are saved only when access, secret and userId are all non-blank;
                    // otherwise a general error dialog appears.
                    if (!StringUtils.isBlank(access) && !StringUtils.isBlank(secret) && !StringUtils.isBlank(userId)) {
                        Prefs.saveCredentials(access, secret, userId, name);
                        // The session is reloaded after saving so that it reflects the new
                        // credentials.
                        Session.getInstance().loadFromPrefs();

                        ContactImportTask contactTask = ((MMApplication)getApplication()).startContactsTask();
                        // The application may return no task; when it does, the task runs on the
                        // shared thread pool with invitePermitted and true.
                        if (contactTask != null) contactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, invitePermitted, true);

                        // Hide soft keyboard
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

                        // Load messages
                        requestQueue.add(MessagesRequest.forMessages(new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Context application = MMApplication.getInstance();
                                application.startService(new Intent(application, DBIntentService.class)
                                        .setAction(IntentConstants.actionLoadMessages)
                                        .putExtra(IntentConstants.extraJson, response.toString()));
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }));

                        AnalyticsTracker.getInstance().trackEvent("Join", "Complete");

                        // Note registration timestamp
                        Prefs.getPrefs().edit().putLong("REGISTRATION_TIME", System.currentTimeMillis()).commit();

                        requestQueue.add(MessagesRequest.forMessages(new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Context application = MMApplication.getInstance();
                                application.startService(new Intent(application, DBIntentService.class)
                                        .setAction(IntentConstants.actionLoadMessages)
                                        .putExtra(IntentConstants.extraJson, response.toString()));
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }));

                        // The progress dialog stays up here and is dismissed in goToLibrary.
                        openNextScreen();
                    } else {
                        dismissProgressDialog();
                        MessengerUtils.showGeneralErrorDialog(YourNameActivity.this);
                    }
                } catch (JSONException e) {
                    // A malformed response shows the join error dialog, whose button reopens
                    // JoinActivity with CLEAR_TOP and finishes this screen.
                    dismissProgressDialog();
                    MessengerUtils.showJoinErrorDialog(YourNameActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(YourNameActivity.this, JoinActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error takes the same route back to JoinActivity as a malformed
                // response.
                dismissProgressDialog();
                MessengerUtils.showJoinErrorDialog(YourNameActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(YourNameActivity.this, JoinActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }
                });
            }
        }));
    }

    public void openNextScreen() {
        // Uses the application's request queue, so onStop's cancellation of this activity's queue
        // does not cancel it.
        MMApplication.getRequestQueue().add(PlaylistRestoreRequest.forPlaylistRestore(new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Handled asynchronously
                Context application = MMApplication.getInstance();
                application.startService(new Intent(application, DBIntentService.class)
                        .setAction(IntentConstants.actionLoadPlaylistsFromServer)
                        .putExtra(IntentConstants.extraJson, response.toString()));

                // A response with at least one key waits 4000 ms before leaving, an empty one 0
                // ms; the error listener below uses 100 ms.
                int delay = response != null && response.length() > 0 ? 4000 : 0;
                goToLibrary(delay);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                goToLibrary(100);
            }
        }));
    }

    public void goToLibrary(int delay) {
        // Load library activity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                dismissProgressDialog();

                // NEW_TASK with CLEAR_TASK starts the library in a fresh task, so Back cannot
                // return to the join screens.
                startActivity(new Intent(YourNameActivity.this, LibraryActivity.class)
                        .putExtra(IntentConstants.extraFromJoin, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }, delay);
    }

    @Override
    protected void onPermissionResult(String permission, boolean granted) {
        super.onPermissionResult(permission, granted);
        // Only a granted READ_CONTACTS result fills the field; the permission name is compared
        // case-insensitively.
        if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS) && granted) fillNameFromProfile();
    }

    @Override
    public void onBackPressed() {
        // Back saves the typed name under "USER_NAME" and goes to the home screen instead of
        // finishing this activity.
        Prefs.getPrefs().edit().putString("USER_NAME", nameEditText.getText().toString()).commit();
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_your_name);
        requiresRegistration = false;

        AnalyticsTracker.getInstance().trackScreen("Join - Your Name");

        // A per-activity queue, whose pending requests onStop cancels.
        requestQueue = MessengerUtils.createRequestQueue(this);

        bindViews();
        setupListeners();

        // Gives the right icon a spoken label for accessibility.
        if (actionBar != null) actionBar.getIvRight().setContentDescription(getString(R.string.speak_next_button));

        // Sources are tried in order: saved state, stored name, profile, permission request. A
        // saved bundle without a name leaves the field empty and skips the others.
        if (savedInstanceState != null) {
            String yourName = savedInstanceState.getString(yourNameKey);
            if (yourName != null) nameEditText.setText(yourName);
        }
        else if (!MessengerUtils.isBlankOrNull(Prefs.getUserName())) {
            nameEditText.setText(Prefs.getUserName());
        }
        else if (!isMarshmallowOrLater()) {
            fillNameFromProfile();
        }
        else {
            requestContactsPermission();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A blank name is not saved, so restoring then leaves the field empty.
        if (StringUtils.isNotBlank(nameEditText.getText())) {
            outState.putString(yourNameKey, nameEditText.getText().toString());
        }
    }

    @Override
    protected void onStop() {
        // Cancels pending requests on this activity's queue before stopping; the playlist restore
        // is on the application queue and is not touched.
        MessengerUtils.cancelAllRequests(requestQueue);
        super.onStop();
    }
}
