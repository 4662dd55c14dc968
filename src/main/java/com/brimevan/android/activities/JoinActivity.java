/*
 * Collects a country code and phone number, confirms them with the user, sends an activation
 * request and then hands off to ActivateNumberActivity. onCreate wires the views and listeners
 * first. It then fills the country code from the SIM, from intent extras or from a network lookup,
 * and builds the terms and privacy links. The country code watcher keeps countryCode, countryName
 * and the country button in step with what is typed, and the picker screen reports back through
 * onActivityResult. submitNumber checks both fields in a fixed order and, once the user confirms,
 * stores the entered details in preferences before starting the next screen.
 */
package com.brimevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.R;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.AppException;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.network.CountryCodeRequest;
import com.brimevan.android.network.SendActivationRequest;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.MMEditText;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinActivity extends BaseActivity {

    private MMEditText countryCodeField, numberField;
    private ABView titleBar;
    private Button countryButton;
    private TextView whyTextView;
    private RequestQueue requestQueue;
    /**
     * Last country code applied by typing, by the picker or by intent extras. It is -1 after the
     * field is cleared and null until one of those sets it.
     */
    private Integer countryCode;
    /**
     * Parallel to countryIds: the name at index i belongs to the code at index i. Both are loaded
     * lazily by whichever runs first, the text watcher or onCreate.
     */
    private ArrayList<String> countryNames;
    private ArrayList<Integer> countryIds;
    /**
     * Name of a recognized code, passed to the picker through the intent extra; it is empty when
     * the typed code matches no entry.
     */
    private String countryName;
    /**
     * When false, the country code watcher skips its lookup and only moves focus. onActivityResult
     * turns it off around its own setText so the name chosen in the picker stays on the button.
     */
    private boolean watchCountryCode = true;

    private void initViews() {
        titleBar = (ABView) findViewById(R.id.ab_view);
        countryButton = (Button) findViewById(R.id.btn_country);
        numberField = (MMEditText) findViewById(R.id.et_number);
        countryCodeField = (MMEditText) findViewById(R.id.cc_number);
        whyTextView = (TextView) findViewById(R.id.textViewWhy);
    }

    private void setupListeners() {
        countryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent chooseCountryAct = new Intent(JoinActivity.this, SelectCountryActivity.class);
                chooseCountryAct.putExtra(IntentConstants.extraCountry, countryName);
                // Request code 1 is the only one onActivityResult handles.
                startActivityForResult(chooseCountryAct, 1);
            }
        });

        countryCodeField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (watchCountryCode) {
                    boolean foundCountry = false;
                    String newCountry = getResources().getString(
                            R.string.join_your_number_country_name_field_invalid_country);

                    // lazy load the country ids and names
                    if (countryIds == null || countryNames == null) {
                        // loadPairedArrays returns the ids first and the names second; the
                        // unchecked casts below depend on that order.
                        Object[]DataSet = MessengerUtils
                                .loadPairedArrays(JoinActivity.this, R.array.countries);
                        countryIds = (ArrayList<Integer>) DataSet[0];
                        countryNames = (ArrayList<String>) DataSet[1];
                    }

                    // A blank field shows the no-country text and sets countryCode to -1, so later
                    // lookups by code find nothing.
                    if (StringUtils.isBlank(text.toString())) {
                        newCountry = getResources().getString(
                                R.string.join_your_number_country_name_field_no_country);
                        countryCode = -1;
                    } else {
                        // The text is parsed as an integer and its index in countryIds picks the
                        // name. If 44 is in the list, the name comes from
                        // getCountryNameForCode("44"), and the array entry is used when that
                        // returns null.
                        int userCountryCode = Integer.parseInt(text.toString());

                        int countryIndex = countryIds.indexOf(userCountryCode);
                        if (countryIndex != -1) {
                            newCountry = MessengerUtils
                                    .getCountryNameForCode(String.valueOf(userCountryCode));
                            if (newCountry == null) {
                                newCountry = countryNames.get(countryIndex);
                            }
                            foundCountry = true;
                        }
                        // countryCode takes the typed value even when no entry matches. In that
                        // case the button keeps the invalid-country text, which submitNumber
                        // checks for.
                        countryCode = userCountryCode;
                    }

                    countryButton.setText(newCountry);

                    countryName = foundCountry ? newCountry : "";

                    // Focus jumps to the number field only when three digits form a known code. A
                    // known one- or two-digit code such as 1 leaves focus here so the user can
                    // keep typing.
                    if (text.toString().length() == 3 && foundCountry) {
                        numberField.requestFocus();
                    }
                } else {
                    // Reached during onActivityResult's setText. The picker already supplied the
                    // name, so only the focus moves.
                    numberField.requestFocus();
                }
            }
        });

        numberField.addTextChangedListener(new TextWatcher() {

            // Mirrors the full number in the title bar; code 44 and number 7700 give "+44 7700".
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    titleBar.setTitle("+" + countryCodeField.getText().toString() + " "
                            + s.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        numberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits. Other editor actions return false, so their
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitNumber();
                    handled = true;
                }
                return handled;
            }
        });

        whyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.showAlertDialog(JoinActivity.this, getString(R.string.button_why_button),
                        getString(R.string.join_need_my_phone_body),
                        getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null);
            }
        });

        // The title bar's right action is a second way to submit, sharing submitNumber with the
        // Done key.
        titleBar.setRightAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNumber();
            }
        });

    }

    /**
     * Builds one dialog and shows it at the end; the branch taken decides whether it is an error
     * message or a confirmation that starts activation. The checks run in this order: both fields
     * missing, bad country code, empty number field, then a stripped number of at least four
     * characters. Anything else gets the unparseable-number message.
     */
    private void submitNumber() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String countryCode = this.countryCodeField.getText().toString();
        // Leading zeros are dropped, so "00123" becomes "123", which then fails the four-character
        // check below.
        final String number = StringUtils
                .stripStart(this.numberField.getText().toString(), "0");

        String title = getString(R.string.join_your_number_confirm_dialog_title, countryCode,
                number);

        // A code counts as invalid when it is blank or when the watcher put the no-match text on
        // the button; the check compares the button text with that same resource string.
        boolean invalidCountryCode = StringUtils.isBlank(countryCode)
                || this.countryButton
                        .getText()
                        .toString()
                        .equals(getString(
                                R.string.join_your_number_country_name_field_invalid_country));

        if (invalidCountryCode && StringUtils.isBlank(this.numberField.getText())) {
            builder.setMessage(getString(R.string.join_your_number_no_code_or_number_dialog_body))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.button_ok_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
        } else if (invalidCountryCode) {
            builder.setMessage(
                    getString(R.string.join_your_number_invalid_or_no_country_code_dialog_body))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.button_ok_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
        } else if (StringUtils.isBlank(this.numberField.getText())) {
            // This test looks at the raw field. "000" passes here but strips to an empty number
            // and falls to the final else.
            builder.setMessage(getString(R.string.join_your_number_no_number_entered_dialog_body))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.button_ok_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
        } else if (!StringUtils.isBlank(number) && number.length() >= 4) {
            // What gets normalized is the formatted dialog title, which holds the code and the
            // stripped number, not the raw fields. If normalizePhoneNumber throws AppException,
            // the dialog shows the parse-error message instead.
            String parsedNumber = title;
            try {
                // The truncated value is what the activation request sends and what
                // PHONE_NUMBER_ACTIVATE stores.
                parsedNumber = MessengerUtils.normalizePhoneNumber(parsedNumber);
                // keep at most 18 characters of the normalized number
                final String normalizedTo10Digits = StringUtils.substring(parsedNumber, 0, 18);

                // Cancelling is turned off, so the user can leave only through Yes or Edit.
                builder.setTitle(R.string.join_your_number_confirm_dialog_title_android)
                        .setMessage(
                                title + "\n"
                                        + getString(R.string.join_your_number_confirm_dialog_android))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.button_yes_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Approve Number
                                        AnalyticsTracker.getInstance().trackEvent("Join",
                                                "Approve Number");
                                        AnalyticsTracker.getInstance()
                                                .trackMessage("ApproveNumber");
                                        // The progress dialog stays up until either the response
                                        // listener or the error listener dismisses it.
                                        showProgressDialog(null, null);
                                        requestQueue.add(SendActivationRequest.create(
                                                normalizedTo10Digits,
                                                new Response.Listener<JSONObject>() {

                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        dismissProgressDialog();
                                                        // Defaults to false. When the "call" key is missing,
                                                        // get throws JSONException, which is ignored so the
                                                        // flow goes on without call-me.
                                                        boolean callmeEnabled = false;

                                                        try {
                                                            callmeEnabled = (Boolean) response
                                                                    .get("call");
                                                        } catch (JSONException e) {
                                                        }

                                                        // commit writes synchronously. It also removes the
                                                        // call-me timer and resend start keys and resets
                                                        // CALL_ME_COUNTDOWN_ENDED, so no earlier timing
                                                        // carries over; ACTIVATE_CODE_TIME records when this
                                                        // request succeeded.
                                                        try {
                                                            // store the entered
                                                            // details in app
                                                            // Preferences
                                                            Prefs.getPrefs()
                                                                    .edit()
                                                                    .putString("COUNTRY_CODE",
                                                                            countryCode)
                                                                    .putString("PASSED_JOIN",
                                                                            Boolean.toString(true))
                                                                    .putString(
                                                                            "USER_NUMBER",
                                                                            numberField.getText()
                                                                                    .toString())
                                                                    .putString(
                                                                            "PHONE_NUMBER_ACTIVATE",
                                                                            normalizedTo10Digits)
                                                                    .putString(
                                                                            "CALL_ME_ENABLED",
                                                                            String.valueOf(callmeEnabled))
                                                                    .putLong(
                                                                            "ACTIVATE_CODE_TIME",
                                                                            System.currentTimeMillis())
                                                                    .putBoolean(
                                                                            "CALL_ME_COUNTDOWN_ENDED",
                                                                            false)
                                                                    .remove("mm:callme:timer")
                                                                    .remove("mm:resend:start")
                                                                    .commit();

                                                            // The next screen gets the server's uid, the call-me
                                                            // flag, the stripped number and the code field text.
                                                            // getString("uid") throws JSONException when uid is
                                                            // absent, and the catch below turns that into the
                                                            // general error dialog.
                                                            Intent i = new Intent(JoinActivity.this,
                                                                    ActivateNumberActivity.class);
                                                            i.putExtra(IntentConstants.extraUserId,
                                                                    response.getString("uid"));
                                                            i.putExtra(IntentConstants.callMeEnabled,
                                                                    callmeEnabled);
                                                            i.putExtra(IntentConstants.extraNumber,
                                                                    number);
                                                            i.putExtra(
                                                                    IntentConstants.extraCountryCode,
                                                                    countryCodeField.getText()
                                                                            .toString());
                                                            // The uid, the raw number and the code also go into
                                                            // separate string preferences keyed by the intent
                                                            // extra names.
                                                            Prefs.setStringPref(
                                                                    IntentConstants.extraId,
                                                                    response.getString("uid"));
                                                            Prefs.setStringPref(
                                                                    IntentConstants.extraNumber,
                                                                    numberField.getText()
                                                                            .toString());
                                                            Prefs.setStringPref(
                                                                    IntentConstants.extraCountryCode,
                                                                    countryCodeField.getText()
                                                                            .toString());

                                                            // The daily push is scheduled only when the server
                                                            // response enabled call-me.
                                                            if (callmeEnabled)
                                                                MessengerUtils
                                                                        .scheduleDailyPush(JoinActivity.this);
                                                            startActivity(i);

                                                            // finish takes this screen off the back stack, so
                                                            // pressing back from the activation screen does not
                                                            // come back here.
                                                            finish();
                                                        } catch (JSONException e) {
                                                            MessengerUtils
                                                                    .showGeneralErrorDialog(JoinActivity.this);
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {

                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // Any network or server error dismisses the progress
                                                        // dialog and shows the generic error, leaving the
                                                        // user on this screen to try again.
                                                        dismissProgressDialog();
                                                        MessengerUtils
                                                                .showGeneralErrorDialog(JoinActivity.this);
                                                    }
                                                }));
                                    }
                                })
                        .setNegativeButton(getString(R.string.button_edit_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Edit Number
                                        AnalyticsTracker.getInstance().trackEvent("Join",
                                                "Edit Number");
                                        AnalyticsTracker.getInstance().trackMessage("EditNumber");
                                        // Edit brings the soft keyboard back up on the number
                                        // field so the user can correct the number.
                                        dismissProgressDialog();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(numberField,
                                                InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
            } catch (AppException e) {
                // Reached when normalizePhoneNumber rejects the formatted number.
                builder.setMessage(getString(R.string.new_contact_invalid_parse_dialog_body))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.button_ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
            }
        } else {
            builder.setMessage(getString(R.string.new_contact_invalid_parse_dialog_body))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.button_ok_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
        }

        // Each branch above only configures the builder; the single dialog is created and shown
        // here.
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void overrideActivityTransition(boolean close) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the country picker started with request code 1. A cancelled pick changes
        // nothing.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String country = data.getStringExtra(IntentConstants.extraCountry);

                if (country != null) {
                    countryName = country;
                    countryButton.setText(country);
                    // With the watcher off, the setText below only moves focus and does not
                    // replace the picked name with a lookup result. If no name came back, the
                    // watcher stays on and looks up the code itself.
                    watchCountryCode = false;
                }
                // A missing code extra defaults to 1.
                Integer code = data.getIntExtra(IntentConstants.extraCountryCode, 1);
                countryCodeField.setText(code.toString());
                watchCountryCode = true;
                countryCode = code;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rejoinDialogEnabled = false;

        setContentView(R.layout.activity_join);

        AnalyticsTracker.getInstance().trackScreen("Join - Start");

        initViews();
        setupListeners();

        titleBar.getIvRight().setContentDescription(getString(R.string.speak_next_button));

        // initialize request objects
        requestQueue = MessengerUtils.createRequestQueue(this);

        // The SIM's code is applied first; a code and number passed in the intent then replace it.
        String cc = MessengerUtils.getCountryCodeFromSim(this);
        if (StringUtils.isNotBlank(cc)) {
            countryCodeField.setText(cc);
        }

        // gets the number from the intent, if passed to this activity
        Intent intent = getIntent();
        String storedCountryCode = intent.getStringExtra(IntentConstants.extraCountryCode);
        String number = intent.getStringExtra(IntentConstants.extraNumber);
        if (storedCountryCode != null && number != null) {
            // A code from the intent is parsed here, and the watcher that setText triggers sets
            // countryCode again from the same text.
            countryCode = Integer.parseInt(storedCountryCode);
            countryCodeField.setText(storedCountryCode);
            numberField.setText(number);
            numberField.setSelection(number.length());
        }

        // The arrays are loaded here only if no setText above triggered the watcher's lazy load.
        if (countryIds == null || countryNames == null) {
            Object[] DataSet = MessengerUtils.loadPairedArrays(this, R.array.countries);
            countryIds = (ArrayList<Integer>) DataSet[0];
            countryNames = (ArrayList<String>) DataSet[1];
        }

        // indexOf returns -1 while countryCode is still null, so the button is left as it is.
        // Otherwise the name prefers getCountryNameForCode over the array entry, the same as the
        // watcher.
        int countryIndex = countryIds.indexOf(countryCode);
        if (countryIndex != -1) {
            countryName = countryNames.get(countryIndex);
            String newCountry = MessengerUtils.getCountryNameForCode(String.valueOf(countryCode));
            if (newCountry != null) {
                countryName = newCountry;
            }
            countryButton.setText(countryName);
        }

        // The network lookup runs only when neither the SIM nor the intent supplied a code.
        if (StringUtils.isBlank(countryCodeField.getText())) {

            requestQueue.add(CountryCodeRequest.forCountryCode(new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    // If the user typed a code while the request was pending, the typed code wins
                    // and the response is ignored.
                    if (!StringUtils.isBlank(countryCodeField.getText()))
                        return;

                    try {
                        String code = response.getString("code");
                        // Only a non-blank, all-digit code is applied, and setting it runs the
                        // watcher just as typing would.
                        if (StringUtils.isNotBlank(code) && StringUtils.isNumeric(code)) {
                            countryCodeField.setText(code);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }

        // The terms string is expected to hold four '~' markers: the first pair around the terms
        // link text and the second pair around the privacy link text. Indices found in the marked
        // string are shifted to positions in the stripped string. Text after the first marker
        // moves back by one, after the second by two and after the third by three. With markers at
        // 6, 12, 18 and 26, terms covers stripped [6, 11) and privacy covers [16, 23).
        String termsOfServiceText = getString(R.string.join_your_number_page_terms);
        int startTermsOfService = termsOfServiceText.indexOf('~', 0);
        int endTermsOfService = termsOfServiceText.indexOf('~', startTermsOfService + 1);
        int startPrivacyPolicy = termsOfServiceText.indexOf('~', endTermsOfService + 1) - 2;
        int endPrivacyPolicy = termsOfServiceText.lastIndexOf('~') - 3;
        String termsOPrivacyString = termsOfServiceText.replace("~", "");

        //
        // Set the spannable string
        //
        SpannableString termsofservicespan = new SpannableString(
                termsOPrivacyString.substring(0, endTermsOfService - 1));

        ClickableSpan clickableTermsOfService = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.terms_of_service)));
                startActivity(browserIntent);
            }

            // Keeps the base span's drawing but turns off the underline; the StyleSpan below makes
            // the link bold.
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        termsofservicespan.setSpan(clickableTermsOfService, startTermsOfService,
                endTermsOfService - 1, 0);
        termsofservicespan.setSpan(new StyleSpan(Typeface.BOLD), startTermsOfService,
                endTermsOfService - 1, 0);

        // The first part ends at stripped index endTermsOfService - 1 and this part starts at
        // endTermsOfService. The single character right after the second marker therefore belongs
        // to neither part, and the joining newline takes its place. In the example, the first part
        // is [0, 11) and this part starts at 12.
        SpannableString privacyServicespan = new SpannableString(
                termsOPrivacyString.substring(endTermsOfService));
        ClickableSpan clickablePrivacyPolicy = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.privacy_policy)));
                startActivity(browserIntent);
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The privacy offsets are rebased by endTermsOfService because this span lives in the
        // second part; in the example, [16, 23) becomes [4, 11).
        privacyServicespan.setSpan(clickablePrivacyPolicy, startPrivacyPolicy
                - endTermsOfService, endPrivacyPolicy - endTermsOfService, 0);
        privacyServicespan.setSpan(new StyleSpan(Typeface.BOLD), startPrivacyPolicy
                - endTermsOfService, endPrivacyPolicy - endTermsOfService, 0);
        // The two parts are shown on two lines of the terms view.
        TextView termsView = (TextView) findViewById(R.id.tv_terms);
        termsView.setText(TextUtils.concat(termsofservicespan, "\n", privacyServicespan));
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    protected void onPause() {
        // Bus registration matches the resumed state: it is removed here and added back in
        // onResume.
        BusHolder.getBus().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusHolder.getBus().register(this);
    }

    @Override
    protected void onStop() {
        MessengerUtils.cancelAllRequests(requestQueue);
        super.onStop();
    }
}
