/*
 * Singleton snapshot of the stored credentials. The constructor copies the access token, token
 * secret, phone number and user name from Prefs, and these change only when loadFromPrefs runs
 * again, so a caller that saves or clears credentials must reload to see the change here. Also
 * holds shared numeric constants.
 */
package com.brimevan.android.libraries;

public class Session {
    public static final int                     DEFAULT_LOGO_VISIBILITY = MessageConstants.VideoState.DEFAULT;
    /**
     * Not final, so this debounce interval can be changed from anywhere at run time.
     */
    public static long                          DEBOUNCE_MILLIS = 2000;

    public static final Integer                 ONE                 = 1;
    public static final Integer                 TWELVE              = 12;
    public static final Integer                 ZERO                = 0;
    public static final Integer                 FIVE_ALT            = 5;
    public static final Integer                 ZERO_ALT            = 0;
    public static final Integer                 FIVE                = 5;
    public static final Integer                 TEN                 = 10;
    /**
     * 24 × 3600 = 86400 seconds.
     */
    public static final Integer                 SECONDS_PER_DAY     = 86400;
    /**
     * 365 × 86400 = 31,536,000 seconds; leap days are not counted.
     */
    public static final Integer                 SECONDS_PER_YEAR    = 31536000;
    public static final Integer                 MOST_PLAYED_LIMIT   = 50;
    public static final Integer                 SECONDS_PER_HOUR    = 3600;
    /**
     * 8 × 86400 = 691,200 seconds.
     */
    public static final Integer                 SECONDS_EIGHT_DAYS  = 691200;
    public static final Integer                 MAX_RECENT_MEDIAS   = 50;
    private             String                  accessToken;
    private             String                  tokenSecret;
    private             String                  phoneNumber;
    private             String                  userName;
    private static      Session                 instance;

    /**
     * Constructor
     */
    public Session() {
        super();
        // The constructor is public, so extra instances can be made, each loading its own copy
        // from Prefs.
        loadFromPrefs();
    }

    /**
     * @return instance
     */
    public synchronized static Session getInstance() {
        // Created lazily under the class lock, so concurrent first calls share one instance.
        if (instance == null) {
            instance = new Session();
        }
        return instance;
    }

    /**
     * Load variables from prefs
     */
    public void loadFromPrefs() {
        accessToken = Prefs.getAccessToken();
        tokenSecret = Prefs.getTokenSecret();
        phoneNumber = Prefs.getPhoneNumber();
        userName = Prefs.getUserName();
    }

    /**
     * @return accessToken
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * @return phoneNumber
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
