/*
 * Gives static access to the app's default SharedPreferences, fetched once and then reused. The
 * typed getters fall back to parsing a stored string when the value has another type, so strings
 * written by putAllStrings can still be read as booleans, ints or longs. Most setters commit one
 * key synchronously, while saveCredentials and clearCredentials change their keys together in one
 * commit.
 */
package com.brimevan.android.libraries;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brimevan.android.MMApplication;
import com.brimevan.android.models.TipType;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class   Prefs {
    private static SharedPreferences prefs;

    /**
     * synchronized so that concurrent first calls fetch the preferences object only once.
     */
    public static synchronized SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MMApplication.getInstance());
        }
        return prefs;
    }

    public static String getAccessToken() {
        return getStringPref("ACCESS_TOKEN", null);
    }

    public static boolean saveCredentials(String accessToken, String tokenSecret, String phoneNumber, String name) {
        // Returns the result of commit, which is false when the write to storage failed.
        return getPrefs().edit()
                .putString("ACCESS_TOKEN", accessToken)
                .putString("TOKEN_SECRET", tokenSecret)
                .putString("PHONE_NUMBER", phoneNumber)
                .putString("USER_NAME", name)
                .putBoolean("AUTH_STATE", true)
                .commit();
    }

    public static boolean clearCredentials() {
        // Leaves AUTH_STATE untouched; setAuthState changes it on its own.
        return getPrefs().edit()
                .remove("ACCESS_TOKEN")
                .remove("TOKEN_SECRET")
                .remove("PHONE_NUMBER")
                .remove("USER_NAME")
                .commit();
    }

    public static String getTokenSecret() {
        return getStringPref("TOKEN_SECRET", null);
    }


    // A negative count removes the stored value
    public static void setMediaCount(int mediaCount) {
        if (mediaCount < 0) {
            getPrefs().edit().remove("MEDIAS_COUNT").commit();
        } else {
            getPrefs().edit().putInt("MEDIAS_COUNT", mediaCount).commit();
        }
    }

    public static void setMostPlayedCount(final int mostPlayedCount) {
        if (mostPlayedCount < 0) {
            getPrefs().edit().remove("MOST_PLAYED_COUNT").commit();
        } else {
            getPrefs().edit().putInt("MOST_PLAYED_COUNT", mostPlayedCount).commit();
        }
    }

    /**
     * After a negative value removes the key, getUnreadMessages reads the default 0;
     * setMostPlayedCount above follows the same rule for its key.
     */
    public static void setUnreadMessages(int unreadMessages) {
        if (unreadMessages < 0) {
            getPrefs().edit().remove("UNREAD_MESSAGES").commit();
        } else {
            getPrefs().edit().putInt("UNREAD_MESSAGES", unreadMessages).commit();
        }
    }

    public static String getPhoneNumber() {
        return getStringPref("PHONE_NUMBER", null);
    }

    public static String getCountryCode() {
        return getStringPref("COUNTRY_CODE", null);
    }

    public static void markTipShown(TipType type) {
        if (isTipShown(type)) {
            return;
        }
        // The flag key is "tipusd" plus the enum ordinal, e.g. "tipusd2" for the third TipType, so
        // reordering TipType would move stored flags to other tips.
        setBooleanPref("tipusd" + type.ordinal(), true);
        // The counter goes up once for each tip, the first time it is marked.
        setIntegerPref("K_TIPS_ENABLED", getIntegerPref("K_TIPS_ENABLED", 0) + 1);
    }

    public static boolean isTipShown(TipType type) {
        return getBooleanPref("tipusd" + type.ordinal(), false);
    }

    public static boolean hasTipsRemaining() {
        int hasMoreTips = getIntegerPref("K_TIPS_ENABLED", 0);
        // Stays true while the counter is below the number of tip types. With 3 types and 3
        // marks it is false.
        return TipType.values().length > hasMoreTips;
    }


    public static boolean shouldShowProviderHeader() {
        return getBooleanPref("show.provider.header", true);
    }

    public static Boolean getBooleanPref(final String key, final boolean defaultVal) {
        // A boolean stored under the key is returned as is; a missing key gives defaultVal.
        Boolean val = Boolean.FALSE;
        try {
            val = getPrefs().getBoolean(key, defaultVal);
        } catch(ClassCastException cce) {
            // Reached when the key holds another type. A string "1", "yes" or "true" (case ignored
            // for the last two) gives true, and any other string gives false; a value that is not
            // a string either makes getString throw too, and that exception leaves the method.
            String stringVal = getPrefs().getString(key, String.valueOf(defaultVal));
            if ("1".equals(stringVal) || "yes".equalsIgnoreCase(stringVal) || "true".equalsIgnoreCase(stringVal)) {
                val = Boolean.TRUE;
            } else {
                val = Boolean.valueOf(stringVal);
            }
        }
        return val;
    }

    public static void setBooleanPref(String key, boolean val) {
        getPrefs().edit().putBoolean(key, val).commit();
    }

    public static void setBooleanPrefAlias(String key, boolean val) {
        setBooleanPref(key, val);
    }

    public static boolean getBooleanPrefDefaultFalse(String key) {
        return getBooleanPref(key, false);
    }

    public static Integer getIntegerPref(final String key, final int defaultVal) {
        Integer val = 0;
        try {
            val = getPrefs().getInt(key, defaultVal);
        } catch(ClassCastException cce) {
            // A stored string such as "12" is parsed to 12; a non-numeric string throws
            // NumberFormatException to the caller.
            val = Integer.valueOf(getPrefs().getString(key, String.valueOf(defaultVal)));
        }
        return val;
    }

    public static Long getLongPref(final String key, final long defaultVal) {
        Long val = 0L;
        try {
            val = getPrefs().getLong(key, defaultVal);
        } catch(ClassCastException cce) {
            // The same string fallback, for longs.
            val = Long.valueOf(getPrefs().getString(key, String.valueOf(defaultVal)));
        }
        return val;
    }

    public static String getStringPref(final String key, final String defaultVal) {
        return getPrefs().getString(key, defaultVal);
    }

    public static void setNeverAgain(String key, boolean bool) {
        // Prefixes the caller's key, so setNeverAgain("X", true) writes "NEVER_AGAINX" and
        // isNeverAgain("X") reads it back.
        setBooleanPref("NEVER_AGAIN" +key, bool);
    }

    public static boolean isNeverAgain(String input) {
        return getBooleanPref("NEVER_AGAIN" + input, false);
    }

    public static void setIntegerPref(String key, Integer val) {
        // Unboxes val, so a null Integer throws NullPointerException.
        getPrefs().edit().putInt(key, val).commit();
    }

    public static void setLongPref(String key, Long val) {
        getPrefs().edit().putLong(key, val).commit();
    }

    public static void setStringPref(String key, String val) {
        getPrefs().edit().putString(key, val).commit();
    }

    public static void removePref(String key) {
        getPrefs().edit().remove(key).commit();
    }

    public static boolean clearUnreadMessages() {
        return getPrefs().edit().remove("UNREAD_MESSAGES").commit();
    }

    public static void addFailedUnreadMsg(String failedMid){
        SharedPreferences prefs = getPrefs();
        String oldFailures = prefs.getString("FAILED_UNREAD_MSGS", "");
        // Builds a comma-separated list: from "", adding "a" stores "a" and then adding "b" gives
        // "a,b"; a blank stored value counts as empty and is replaced.
        if (StringUtils.isNotBlank(oldFailures)) {
            oldFailures = oldFailures.concat(",").concat(failedMid);
            prefs.edit().putString("FAILED_UNREAD_MSGS", oldFailures).commit();
        } else {
            // then just a single failure till now
            prefs.edit().putString("FAILED_UNREAD_MSGS", failedMid).commit();
        }
    }

    public static boolean clearFailedUnreadMsgs() {
        return getPrefs().edit().remove("FAILED_UNREAD_MSGS").commit();
    }

    public static int getUnreadMessages() {
        return getIntegerPref("UNREAD_MESSAGES", 0);
    }

    public static String getUserName() {
        return getStringPref("USER_NAME", null);
    }

    public static void setAuthState(boolean state) {
        getPrefs().edit().putBoolean("AUTH_STATE", state).commit();
    }

    public static boolean getAuthState() {
        return getBooleanPref("AUTH_STATE", false);
    }

    public static void putAllStrings(JSONObject payload) {
        if (payload != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            try {
                @SuppressWarnings("unchecked")
                Iterator<String> keys = payload.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every value is stored as its string form, e.g. the number 5 as "5", which
                    // the typed getters then parse through their string fallback.
                    editor.putString(key, payload.optString(key));
                }
            } finally {
                // Committing in finally also writes the keys put before an exception from the
                // iteration.
                editor.commit();
            }
        }
    }

    public static String getActivationCode() {
        return getStringPref("ACTIVATION_CODE", null);
    }

    public static String getPassedJoin() {
        // The default is the string "false", not a boolean.
        return getStringPref("PASSED_JOIN", Boolean.toString(false));
    }

    public static String getPassedValidation() {
        return getStringPref("PASSED_VALIDATION", Boolean.toString(false));
    }

    public static boolean isFirstTimeAlert() {
        // Reads false until markFirstTimeAlertShown stores true.
        return getBooleanPref("first_time_alert", false);
    }

    public static void markFirstTimeAlertShown() {
        setBooleanPref("first_time_alert", true);
    }

}
