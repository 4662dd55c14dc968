/*
 * Runs the screen where the user enters a four-character activation code for a phone number, with
 * ways to have the code resent or to ask for a call. onCreate reads limits from preferences and
 * takes the number and country code from intent extras, falling back to preferences. It then wires
 * four one-character fields whose watchers move focus forward on input and backward on delete. A
 * change in the last field, or the keyboard's Done action, runs verifyCode, which sends the joined
 * code for validation and moves on to YourNameActivity when it is accepted. Resend and call-me
 * attempts are spaced by timestamps kept in preferences, and the call-me countdown saves its
 * remaining time on every tick so a recreated screen picks up where it stopped.
 */
package com.brimevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.R;
import com.brimevan.android.network.CallMeRequest;
import com.brimevan.android.network.SendActivationRequest;
import com.brimevan.android.network.ValidateRequest;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.views.ABView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Works through Volley requests on its own queue, preference keys shared with the join flow, and
 * views found in onCreate. Every callback runs on the main thread.
 */
public class ActivateNumberActivity extends BaseActivity {
    /**
     * Wall-clock millis of the last accepted resend. The value is mirrored in the
     * "mm:resend:start" preference so the spacing rule holds across restarts.
     */
    private long resendStartTime;
    private RequestQueue requestQueue;
    private ABView abView;
    private TextView resendSpanText;
    private TextView resendText;
    private TextView callMeText;
    private EditText digit1Input;
    private EditText digit2Input;
    private EditText digit3Input;
    private EditText digit4Input;
    /**
     * The code field that last received focus through focusInput, or the first field by default.
     * onResume uses it to restore focus.
     */
    private EditText focusedInput;
    /**
     * Identifier sent with the send, validate and call-me requests. It is taken from the
     * extraUserId extra, or else from the preference keyed by extraId.
     */
    private String phoneNumber;
    /**
     * Title of the resend dialog. It is set only when the action bar view exists, so it can stay
     * null.
     */
    private String displayNumber;
    private String userNumber;
    private String countryCode;
    /**
     * True when the intent carries callMeEnabled. This shows the call-me and resend controls and
     * makes both actions reschedule the daily push.
     */
    private boolean pushArrived;
    /**
     * Countdown that holds the call-me button disabled. It is null once it finishes, is cancelled,
     * or was never started.
     */
    private CountDownTimer callMeTimer;
    /**
     * Minimum number of seconds between resends. onCreate overwrites this default from the
     * "resend.code.interval" preference.
     */
    private long resendIntervalSeconds = 60L;

    //
    //  Validation and code resend
    //

    private class ResendOnClickListener implements View.OnClickListener {
        /**
         * Used by the standalone resend text, which is shown only when pushArrived is true. It
         * opens the same dialog as the clickable span in the body text.
         */
        @Override
        public void onClick(View view) {
            showResendDialog(view);
        }
    }

    /**
     * Shows one of two dialogs, depending on whether the resend interval has passed. If it has,
     * the user can resend the code or go back and edit the number. If not, only an OK button is
     * offered.
     */
    private void showResendDialog(View view) {
        AnalyticsTracker.getInstance().trackEvent("Join", "Resend Code");

        long now = System.currentTimeMillis();
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
        // Integer division truncates the elapsed time. With the default 60 s interval, 60,999 ms
        // counts as 60 s and is rejected, while 61,000 ms counts as 61 s and is allowed. Because
        // onCreate stamps the start time on first entry, the first resend also has to wait one
        // full interval.
        if ((now - resendStartTime)/1000L > resendIntervalSeconds) {  // resend interval has passed since last resend
            //
            // reschedule the daily notification
            //
            if (pushArrived) {
                MessengerUtils.cancelDailyPush(ActivateNumberActivity.this);
                MessengerUtils.scheduleDailyPush(ActivateNumberActivity.this);
            }


            AnalyticsTracker.getInstance().trackEvent("Join", "Resend Code");
            // The window restarts as soon as the dialog opens, before the user presses Resend.
            // Cancelling through Edit clears the stored value instead.
            resendStartTime = System.currentTimeMillis();
            Prefs.setLongPref("mm:resend:start", resendStartTime);
            errorBuilder.setTitle(displayNumber);
            errorBuilder.setMessage(getString(R.string.join_validation_resend_dialog_body))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.button_resend_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showProgressDialog(null, null);


                            // Records when this send was requested, in the same key the call-me
                            // path writes before its request.
                            Prefs.getPrefs().edit().putLong("ACTIVATE_CODE_TIME", System.currentTimeMillis()).commit();
                            requestQueue.add(SendActivationRequest.create(phoneNumber,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonResult) {
                                            // On success only the progress dialog is closed. The
                                            // response body is not read.
                                            dismissProgressDialog();
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            dismissProgressDialog();
                                            MessengerUtils.showGeneralErrorDialog(ActivateNumberActivity.this);
                                        }
                                    }));
                        }
                    })
                    .setNegativeButton(getString(R.string.button_edit_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            // Editing the number drops all countdown and resend state. The next
                            // visit to this screen then starts a fresh timer and a fresh resend
                            // window, and the join step is marked as not passed.
                            if (callMeTimer != null) {
                                callMeTimer.cancel();
                                callMeTimer = null;
                            }
                            Prefs.removePref("mm:callme:timer");
                            Prefs.removePref("mm:resend:start");
                            Prefs.getPrefs().edit()
                                    .putString("PASSED_JOIN", Boolean.toString(false))
                                    .putBoolean("CALL_ME_COUNTDOWN_ENDED", false)
                                    .commit();

                            // Go back to the join screen
                            startActivity(new Intent(ActivateNumberActivity.this, JoinActivity.class)
                                    .putExtra(IntentConstants.extraNumber, Prefs.getStringPref("USER_NUMBER",
                                            getIntent().getExtras().getString(IntentConstants.extraNumber)))
                                    .putExtra(IntentConstants.extraCountryCode, Prefs.getStringPref("COUNTRY_CODE",
                                            getIntent().getExtras().getString(IntentConstants.extraCountryCode)))
                            );
                            // Closes this screen after starting the join screen, so back does not
                            // return here. The number and country code are prefilled from
                            // preferences, falling back to this screen's own extras.
                            finish();
                            overridePendingTransition(R.anim.back_anim_enter, R.anim.back_anim_exit);
                        }
                    });
        } else {
            AnalyticsTracker.getInstance().trackEvent("Join", "Resend Code Reject");
            errorBuilder.setMessage(getString(R.string.join_validation_resend_early_dialog_body))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
        }
        AlertDialog errorDialog = errorBuilder.create();
        errorDialog.show();
    }

    //
    //  Textbox helpers
    //

    private void focusInput(EditText editText) {
        // Every programmatic focus move goes through here so that focusedInput stays in step with
        // the field that really has focus.
        editText.requestFocus();
        focusedInput = editText;
    }

    /**
     * Each digit field sits inside its own container and shares the id et_activate. That is why
     * each one is looked up through its container rather than from the activity.
     */
    private void bindViews() {
        abView = (ABView) findViewById(R.id.ab_view);
        View activateView = findViewById(R.id.activate1);
        digit1Input = (EditText) activateView.findViewById(R.id.et_activate);
        activateView = findViewById(R.id.activate2);
        digit2Input = (EditText) activateView.findViewById(R.id.et_activate);
        activateView = findViewById(R.id.activate3);
        digit3Input = (EditText) activateView.findViewById(R.id.et_activate);
        activateView = findViewById(R.id.activate4);
        digit4Input = (EditText) activateView.findViewById(R.id.et_activate);
        resendSpanText = (TextView) findViewById(R.id.tv_resend_span);
        resendText = (TextView) findViewById(R.id.tv_resend);
        callMeText = (TextView) findViewById(R.id.tv_callme);

        // Long-press is turned off on every field, so text cannot be pasted or selected through
        // the long-press menu.
        digit1Input.setLongClickable(false);
        digit2Input.setLongClickable(false);
        digit3Input.setLongClickable(false);
        digit4Input.setLongClickable(false);
        digit1Input.setText("");
    }

    private void attachTextWatchers() {
        digit1Input.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 1) {
                    focusInput(digit2Input);
                }
            }
        });
        // Gaining focus wipes the field. When backspace moves focus back from the second field,
        // the first field's digit is cleared as well.
        digit1Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    digit1Input.setText("");
            }
        });
        digit2Input.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // A length of 2 is the marker plus one typed digit. At that point focus moves to
                // the third field.
                if (editable.length() == 2) {
                    focusInput(digit3Input);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Length 1 means only the marker is present, and count > after means characters
                // are being removed. For example, backspace on an empty-looking second field gives
                // length 1, count 1, after 0. The marker is restored and focus returns to the
                // first field.
                if (charSequence.length() == 1 && count > after) {
                    digit2Input.setText("\u200E");
                    focusInput(digit1Input);
                }
            }
        });
        // Focusing any of fields 2 to 4 resets it to the bare marker. Typing into an
        // already-filled field therefore replaces its digit instead of appending a second one.
        digit2Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    digit2Input.setText("\u200E");
                }
            }
        });
        digit3Input.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 2) {
                    focusInput(digit4Input);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                if (charSequence.length() == 1 && count > after) {
                    digit3Input.setText("\u200E");
                    focusInput(digit2Input);
                }
            }
        });
        digit3Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    digit3Input.setText("\u200E");
                }
            }
        });
        digit4Input.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Any change that leaves more than the bare marker starts a silent check. A short
                // code then fails without a dialog, while a full code is sent for validation.
                if (!digit4Input.getText().toString().equals("\u200E")) {
                    verifyCode(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                if (charSequence.length() == 1 && count > after) {
                    digit4Input.setText("\u200E");
                    focusInput(digit3Input);
                }
            }
        });
        digit4Input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    digit4Input.setText("\u200E");
                }
            }
        });
        digit4Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key checks loudly, so a code shorter than four characters shows the
                // short-code dialog.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // on code entry in last textbox, validate
                    verifyCode(false);
                    return true;
                } else {
                    return false;  // not handled
                }
            }
        });
    }

    /**
     * Restores the empty state: the first field is blank, the others hold only the marker, and
     * focus goes back to the first field. Setting the last field to the marker does not trigger a
     * check.
     */
    private void resetCodeInputs() {
        digit1Input.setText("");
        digit2Input.setText("\u200E");
        digit3Input.setText("\u200E");
        digit4Input.setText("\u200E");
        focusInput(digit1Input);
    }

    /**
     * silentFail is true when called from the last field's watcher and false from the Done action.
     * It affects only the short-code case. Server failures and invalid codes always show a dialog.
     */
    private void verifyCode(boolean silentFail) {
        final String mCode = (digit1Input.getText().toString()
                + digit2Input.getText().toString()
                + digit3Input.getText().toString()
                + digit4Input.getText().toString()).replaceAll("\u200E", "");
        if (mCode.length() < 4) {
            if (!silentFail) {
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
                errorBuilder.setMessage(getString(R.string.join_validation_short_code_dialog_body))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog errorDialog = errorBuilder.create();
                errorDialog.show();
            }
        } else {
            // The start time is taken before the request so the result can be held back until at
            // least one second has passed since the progress dialog appeared.
            final long start = System.currentTimeMillis();
            showProgressDialog(null, null);

            requestQueue.add(ValidateRequest.createValidate(phoneNumber, mCode,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonResult) {
                            // optBoolean returns false when "valid" is missing, so a response
                            // without the field is treated as an invalid code.
                            final boolean valid = jsonResult.optBoolean("valid");
                            final long duration = System.currentTimeMillis() - start;
                            Handler handler = new Handler();
                            // Delay is 1000 ms minus the request time. If the reply took 300 ms,
                            // the outcome appears 700 ms later. If it took longer than a second,
                            // the delay is negative and the runnable runs without further wait.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    dismissProgressDialog();

                                    if (valid) {
                                        AnalyticsTracker.getInstance().trackEventWithLabel("Join", "Activation", "Success");

                                        // cancel the daily push now that it has been validated
                                        MessengerUtils.cancelDailyPush(ActivateNumberActivity.this);

                                        String oldPhoneNumber = Prefs.getPhoneNumber();

                                        // A data wipe is requested only when an earlier number is
                                        // stored and differs from this one, ignoring case. On a
                                        // first activation the stored number is null and nothing
                                        // is wiped.
                                        if(oldPhoneNumber != null && !phoneNumber.equalsIgnoreCase(oldPhoneNumber)) {

                                            // wipe local database if new number doesnt match old number
                                            Intent intentWithDone = new Intent(ActivateNumberActivity.this, DBIntentService.class).setAction(IntentConstants.actionWipeData);
                                            startService(intentWithDone);

                                        }


                                        // The code, the passed-validation flag and the number are
                                        // committed synchronously before the next screen starts,
                                        // so that screen sees them at once.
                                        Prefs.getPrefs().edit()
                                                .putString("ACTIVATION_CODE", mCode)
                                                .putString("PASSED_VALIDATION", Boolean.toString(true))
                                                .putString("PHONE_NUMBER", phoneNumber)
                                                .commit();
                                        startActivity(new Intent(ActivateNumberActivity.this, YourNameActivity.class));
                                        finish();
                                    } else {
                                        AnalyticsTracker.getInstance().trackEventWithLabel("Join", "Activation", "Failure");
                                        // On an invalid code the fields are reset only when the
                                        // user closes the dialog.
                                        AlertDialog.Builder errorBuilder2 = new AlertDialog.Builder(ActivateNumberActivity.this);
                                        errorBuilder2.setTitle(getString(R.string.join_validation_invalid_code_dialog_title));
                                        errorBuilder2.setMessage(getString(R.string.join_validation_invalid_code_dialog_body))
                                                .setCancelable(false)
                                                .setNegativeButton(getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        resetCodeInputs();
                                                    }
                                                });
                                        AlertDialog errorDialog2 = errorBuilder2.create();
                                        errorDialog2.show();
                                    }
                                }
                            }, 1000L - duration);

                        }
                    },
                    new Response.ErrorListener() {
                        // Network or server errors show the general error dialog and clear the
                        // fields right away.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dismissProgressDialog();
                            MessengerUtils.showGeneralErrorDialog(ActivateNumberActivity.this);
                            resetCodeInputs();
                        }
                    }));
        }
    }

    /**
     * Called when the countdown finishes, or from onCreate when the push_arrived extra is set.
     * Clearing the saved remaining time and setting CALL_ME_COUNTDOWN_ENDED makes later visits
     * show the button enabled without starting a timer.
     */
    public void enableCallMe() {
        Prefs.removePref("mm:callme:timer");
        callMeTimer = null;
        Prefs.getPrefs().edit().putBoolean("CALL_ME_COUNTDOWN_ENDED", true).commit();
        // The view guard keeps the preference updates from depending on whether the layout has
        // been bound.
        if (callMeText != null) {
            callMeText.setText(getString(R.string.button_call_me));
            callMeText.setTextColor(getResources().getColor(R.color.mm_join_me_color));
            callMeText.setEnabled(true);
        }
    }

    //
    //  Activity lifecycle
    //

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen instead of the previous screen. This activity is
        // not finished, so the join flow cannot be left by going back.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Order matters here. The views must be bound before enableCallMe and the visibility changes
     * use them. The callMeEnabled extra must be written before pushArrived is read from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rejoinDialogEnabled = false;

        // A stored start time is kept across visits. Only the first entry stamps the current time,
        // which begins the first resend window.
        resendStartTime = Prefs.getLongPref("mm:resend:start", 0L);
        if (resendStartTime == 0) {
            resendStartTime = System.currentTimeMillis();
        }
        Prefs.setLongPref("mm:resend:start", resendStartTime);

        setContentView(R.layout.activity_activate_number);

        requestQueue = MessengerUtils.createRequestQueue(this);

        AnalyticsTracker.getInstance().trackScreen("Join - Activation");

        // Defaults are 86,400 s (24 h) between calls, a 150 s countdown and 60 s between resends.
        // The preferences hold these as strings, and Long.valueOf throws NumberFormatException for
        // any value that is not a decimal number.
        final Long callMeInterval = Long.valueOf(Prefs.getStringPref("callme.interval", String.valueOf(24 * 60 * 60L)));
        final Long callMeCountdown = Long.valueOf(Prefs.getStringPref("callme.countdown", String.valueOf(150L)));
        resendIntervalSeconds = Long.valueOf(Prefs.getStringPref("resend.code.interval", String.valueOf(60L)));

        bindViews();

        attachTextWatchers();

        // Each identity value comes from the launching intent first and from preferences second.
        // The empty string is the final fallback.
        phoneNumber = getIntent().getExtras().getString(IntentConstants.extraUserId);
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = Prefs.getStringPref(IntentConstants.extraId, "");
        }
        userNumber = getIntent().getExtras().getString(IntentConstants.extraNumber);
        if (TextUtils.isEmpty(userNumber)) {
            userNumber = Prefs.getStringPref(IntentConstants.extraNumber, "");
        }

        countryCode = getIntent().getExtras().getString(IntentConstants.extraCountryCode);
        if(TextUtils.isEmpty(countryCode)){
            countryCode = Prefs.getStringPref(IntentConstants.extraCountryCode, "");
        }

        // A push_arrived extra enables the button at once and is converted into callMeEnabled. The
        // pushArrived check further down then shows the call-me controls.
        if(getIntent().getExtras().getBoolean("push_arrived")){
            enableCallMe();
            getIntent().putExtra(IntentConstants.callMeEnabled, true);
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (StringUtils.isBlank(telephonyManager.getSimCountryIso())) {
            getResources().getConfiguration().locale.getCountry();
        }

        if (abView != null) {
            // Title is "+", the country code, a space and the number. For example, country code
            // "1" and number "5550100" give "+1 5550100".
            abView.setTitle("+" + countryCode + " " + userNumber);
            displayNumber = userNumber;
        }

        pushArrived = getIntent().getBooleanExtra(IntentConstants.callMeEnabled, false);

        // When call-me is enabled, the separators, the call-me button and the standalone resend
        // link are shown, and the clickable resend span in the body text is hidden.
        if (pushArrived) {
            findViewById(R.id.separator_up).setVisibility(View.VISIBLE);
            findViewById(R.id.separator_down).setVisibility(View.VISIBLE);
            resendSpanText.setVisibility(View.GONE);
            callMeText.setVisibility(View.VISIBLE);
            resendText.setVisibility(View.VISIBLE);
            resendText.setOnClickListener(new ResendOnClickListener());

            // Countdown timer for call me enabled
            callMeText.setEnabled(false);
            // When the countdown already ended on an earlier visit, the button is enabled straight
            // away and no timer is created.
            if(Prefs.getBooleanPref("CALL_ME_COUNTDOWN_ENDED", false)) {

                callMeText.setText(getString(R.string.button_call_me));
                callMeText.setTextColor(getResources().getColor(R.color.mm_join_me_color));
                callMeText.setEnabled(true);

            } else {

                // A saved remaining time takes priority over the configured countdown. For
                // example, 125,400 ms saved becomes 125 s, because the division truncates. With
                // nothing saved, the 150 s default or the configured value is used.
                long countdownMillis = Prefs.getLongPref("mm:callme:timer", 0L);   // first check for previous time
                Long countdownSeconds = countdownMillis > 0L ? Long.valueOf(countdownMillis/1000L) : callMeCountdown;    // if not, use the configured countdown
                callMeTimer = new CountDownTimer(countdownSeconds * 1000L, 1000L) {
                    @Override
                    public void onFinish() {
                        enableCallMe();
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Saving the remaining millis on every tick lets a recreated activity
                        // resume the countdown instead of restarting it.
                        Prefs.setLongPref("mm:callme:timer", millisUntilFinished);
                        long seconds = millisUntilFinished / 1000L;
                        long minutes = seconds / 60L;
                        // For example, millisUntilFinished 125,400 gives 125 s, which is 2 minutes
                        // and 5 seconds. The 5 is padded to "05", so the label shows "2:05".
                        String displaySeconds = String.valueOf(seconds - (minutes * 60));
                        if (displaySeconds.length() == 1) {
                            displaySeconds = "0" + displaySeconds;
                        }
                        callMeText.setText(getString(R.string.join_validation_call_me, String.format("%s:%s", minutes, displaySeconds)));
                    }
                }.start();
            }

            // Call me
            callMeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().trackEvent("Join", "Call Me");

                    // The last call time is kept in CALL_ME_START_TIME. When it is absent it reads
                    // as 0, the elapsed time is huge, and the first call is always allowed.
                    long now = System.currentTimeMillis();
                    long callMeStartTime = Prefs.getLongPref("CALL_ME_START_TIME", 0L);
                    if ((now - callMeStartTime) / 1000L > callMeInterval) {  // call me interval has passed since last call

                        //
                        // reschedule the daily notification
                        //
                        if (pushArrived) {
                            MessengerUtils.cancelDailyPush(ActivateNumberActivity.this);
                            MessengerUtils.scheduleDailyPush(ActivateNumberActivity.this);
                        }

                        AnalyticsTracker.getInstance().trackEvent("Join", "Call Me");
                        Prefs.getPrefs().edit().putLong("CALL_ME_START_TIME", System.currentTimeMillis()).commit();
                        // The label shows the calling state and is restored to the normal call-me
                        // text and colour after 10 s. The button is not disabled while it waits.
                        callMeText.setText(getString(R.string.join_validation_calling_upper));
                        callMeText.setTextColor(getResources().getColor(R.color.mm_grey_medium));
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                callMeText.setText(getString(R.string.button_call_me));
                                callMeText.setTextColor(getResources().getColor(R.color.mm_join_me_color));
                            }
                        }, 10000L);

                        // Stamps the request time in the same key the resend path uses, then sends
                        // the call-me request without reacting to its outcome.
                        Prefs.getPrefs().edit().putLong("ACTIVATE_CODE_TIME", System.currentTimeMillis()).commit();

                        // Make the call me request; its result is ignored
                        requestQueue.add(CallMeRequest.forCallMe(phoneNumber,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject jsonResult) {
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                    }
                                }));

                    } else {
                        // Wait text is built from seconds to minutes to hours. For example, 3,000
                        // s after a call with the 86,400 s default, 83,400 s remain. That is 1,390
                        // minutes, and 1390 / 60 ≈ 23.17 rounds to 23, so the plural hours string
                        // is used.
                        long secondsRemaining = callMeInterval - (now - callMeStartTime)/1000L;
                        String timeRemaining = getString(R.string.timestamp_sec_plural, secondsRemaining);
                        if (secondsRemaining == 1) {
                            timeRemaining = getString(R.string.timestamp_sec_singular, secondsRemaining);
                        }
                        // At exactly 60 s remaining the seconds string is kept. Minutes are used
                        // only above 60, and hours only from 60 whole minutes upward.
                        if (secondsRemaining > 60) {
                            long minutesRemaining = secondsRemaining/60L;
                            timeRemaining = getString(R.string.timestamp_min_plural, minutesRemaining);
                            if (minutesRemaining >= 60L) {
                                int hoursRemaining = (int) (float) Math.round(minutesRemaining/60.0);
                                int resId = hoursRemaining == 1 ? R.string.timestamp_hr_singular : R.string.timestamp_hr_plural;
                                timeRemaining = getString(resId, hoursRemaining);
                            }
                        }

                        AnalyticsTracker.getInstance().trackEvent("Join", "Call Me Reject");
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(ActivateNumberActivity.this);
                        errorBuilder.setTitle(getString(R.string.join_validation_attempted_title))
                                .setMessage(getString(R.string.join_validation_attempted_body, timeRemaining))
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog errorDialog = errorBuilder.create();
                        errorDialog.show();
                    }
                }
            });
        }

        // The body text marks its link with two '~' characters. Both are removed, and the span
        // covers what lay between them.
        String spanText = getString(R.string.join_validation_page_body);
        // For example, "Tap ~here~ to resend" gives firstTilda 4 and lastIndexOf 9, so lastTilda
        // is 8. In "Tap here to resend" the span [4, 8) covers exactly "here".
        int firstTilda = spanText.indexOf('~');
        // Once the first '~' is removed, the second one's index is one less.
        int lastTilda = spanText.lastIndexOf('~') - 1;
        spanText = spanText.replace("~", "");
        SpannableString ss = new SpannableString(spanText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                showResendDialog(textView);
            }

            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
        // Click and colour spans use the same range, so the coloured text is exactly the tappable
        // text.
        ss.setSpan(clickableSpan, firstTilda, lastTilda, 0);

        // Change the color of the span
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.mm_join_me_color));
        ss.setSpan(foregroundColorSpan, firstTilda, lastTilda, 0);

        resendSpanText.setText(ss);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan. Without it
        // the span would not respond.
        resendSpanText.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Focus returns to the last field moved to by focusInput, or to the first field on a fresh
        // start, so the keyboard target is right after returning.
        if (focusedInput == null) {
            focusedInput = digit1Input;
        }
        if (focusedInput != null) {
            focusedInput.requestFocus();
        }
    }

    @Override
    protected void onStop() {
        // Pending requests are handed to MessengerUtils.cancelAllRequests while the screen is no
        // longer visible.
        MessengerUtils.cancelAllRequests(requestQueue);

        // digit1Input is null only if onCreate stopped before bindViews. When it is set, all four
        // fields are set too.
        if (digit1Input != null) {
            digit1Input.clearFocus();
            digit2Input.clearFocus();
            digit3Input.clearFocus();
            digit4Input.clearFocus();
            // The soft keyboard is hidden for each field's window so it does not stay up over the
            // next screen.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(digit1Input.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(digit2Input.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(digit3Input.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(digit4Input.getWindowToken(), 0);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops further ticks, so the remaining time is no longer written and
        // the button is no longer updated after the activity is gone. The last saved value stays
        // for the next visit.
        if (callMeTimer != null) {
            callMeTimer.cancel();
            callMeTimer = null;
        }
        super.onDestroy();
    }
}
