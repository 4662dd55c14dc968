/*
 * Decides at launch which screen to open from the stored credentials and sign-up progress, starts
 * it and finishes itself, with transition animations turned off.
 */
package com.brimevan.android.activities;

import android.content.Intent;
import android.os.Bundle;

import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.Prefs;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationActivity extends BaseActivity {

    /**
     * disable animation
     */
    @Override
    protected void overrideActivityTransition(boolean open) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setIntent(getIntent().putExtra(IntentConstants.extraWithAnimations, false));

        String currentKey = Prefs.getAccessToken();
        String currentSecret = Prefs.getTokenSecret();
        String currentPhoneNumber = Prefs.getPhoneNumber();

        // A blank token, secret or phone number means sign-in is incomplete. The validation and
        // join flags, stored as strings, then choose the next step.
        if (StringUtils.isBlank(currentKey)
                || StringUtils.isBlank(currentSecret)
                || StringUtils.isBlank(currentPhoneNumber)) {
            // phone number is not validated or authenticated

            if (Boolean.parseBoolean(Prefs.getPassedValidation())) {
                startActivity(new Intent(this, YourNameActivity.class));
            } else if (Boolean.parseBoolean(Prefs.getPassedJoin())) {
                final long currentTime = System.currentTimeMillis();
                final long joinTime = Prefs.getLongPref("ACTIVATE_CODE_TIME", 0);
                // The session length is stored as a string of seconds and defaults to 172800 (48
                // hours); it is compared in milliseconds. Example: a join 50 hours ago gives
                // 180,000,000 ms, which is above 172,800,000, so the credentials are cleared and
                // the join screen opens.
                Long valSessDur = Long.valueOf(Prefs.getStringPref("val.sess.dur", String.valueOf(60 * 60L * 48)));

                // activation is still pending within the validation session (48 hours by default)
                boolean validActivationTimeout = (currentTime - joinTime) < (valSessDur * 1000);
                if (validActivationTimeout) {
                    startActivity(new Intent(this, ActivateNumberActivity.class)
                            .putExtra(IntentConstants.extraUserId,
                                    Prefs.getStringPref("PHONE_NUMBER_ACTIVATE", "")
                            ).putExtra(IntentConstants.callMeEnabled,
                                    Boolean.valueOf(Prefs.getStringPref("CALL_ME_ENABLED", "false"))));

                    // the validation session has expired
                } else {
                    Prefs.clearCredentials();
                    startActivity(new Intent(this, SplashJoinActivity.class));
                }
            } else {
                Prefs.clearCredentials();
                startActivity(new Intent(this, SplashJoinActivity.class));
            }
        } else {
            // With all three credentials present, the auth state flag still chooses between the
            // join screen and the library.
            if (!Prefs.getAuthState()) {
                startActivity(new Intent(this, SplashJoinActivity.class));
            } else {
                startActivity(new Intent(this, LibraryActivity.class));
            }
        }

        // Runs on every path, so this routing screen does not stay on the back stack.
        finish();
    }
}
