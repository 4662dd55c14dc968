/*
 * Holds the string keys shared across the app for Intent actions and extras. Each value is the
 * running app's package name, a dot and an upper-case suffix. All fields are computed once, when
 * the class is first initialised, from MMApplication's package name.
 */
package com.brimevan.android.libraries;

import com.brimevan.android.MMApplication;

public class IntentConstants {

    /**
     * Must stay the first field. Static fields initialise in declaration order, so a constant
     * declared above it would read null and become "null.EXTRA_ID". MMApplication.getInstance()
     * must also be non-null when this class is first touched, or initialisation fails.
     */
    private static final String packageName = MMApplication.getInstance().getPackageName();

    /**
     * With package name a.b, this field is "a.b.EXTRA_ID". The suffix after the dot mirrors the
     * field name in upper snake case, a pattern the fields below follow too.
     */
    public static final String extraId = packageName + ".EXTRA_ID";

    /**
     * Because each value depends on getPackageName() at runtime, none of these fields is a
     * compile-time constant. So they cannot serve as switch case labels or annotation values, and
     * matching must use equals().
     */
    public static final String actionPrev = packageName + ".ACTION_PREV";

    /**
     * getPackageName() returns the application ID, so two builds installed with different IDs get
     * different strings, and an Intent keyed with one build's value does not match the other's.
     */
    public static final String actionNext = packageName + ".ACTION_NEXT";
    public static final String actionMediaPlaybackFailed = packageName + ".ACTION_MEDIA_PLAYBACK_FAILED";
    public static final String extraIsSingle = packageName + ".EXTRA_IS_SINGLE";
    public static final String actionPause = packageName + ".ACTION_PAUSE";
    public static final String actionResume = packageName + ".ACTION_RESUME";
    public static final String actionTerminate = packageName + ".ACTION_TERMINATE";
    public static final String extraMedia = packageName + ".EXTRA_MEDIA";
    public static final String extraDirectionPrev = packageName + ".EXTRA_DIRECTION_PREV";
    public static final String actionChangePage = packageName + ".ACTION_CHANGE_PAGE";
    public static final String extraPage = packageName + ".EXTRA_PAGE";
    public static final String extraTabsLayout = packageName + ".EXTRA_TABS_LAYOUT";
    public static final String extraQuery = packageName + ".EXTRA_QUERY";
    public static final String extraPlaylistId = packageName + ".EXTRA_PLAYLIST_ID";
    public static final String extraMediaId = packageName + ".EXTRA_MEDIA_ID";
    public static final String extraFromCreate = packageName + ".EXTRA_FROM_CREATE";
    public static final String extraFromForward = packageName + ".EXTRA_FROM_FORWARD";
    public static final String extraFromReply = packageName + ".EXTRA_FROM_REPLY";
    public static final String extraFromPicker = packageName + ".EXTRA_FROM_PICKER";
    public static final String extraFromExplore = packageName + ".EXTRA_FROM_EXPLORE";
    public static final String extraIsIncoming = packageName + ".EXTRA_IS_INCOMING";
    public static final String extraUri = packageName + ".EXTRA_URI";
    public static final String extraPath = packageName + ".EXTRA_PATH";
    public static final String extraSuccess = packageName + ".EXTRA_SUCCESS";
    public static final String extraJson = packageName + ".EXTRA_JSON";
    public static final String extraShowPlaylists = packageName + ".EXTRA_SHOW_PLAYLISTS";
    public static final String extraAwsBundle = packageName + ".EXTRA_AWS_BUNDLE";
    /**
     * The suffix is the only part that differs between keys, so a new field must use a suffix not
     * already present. Otherwise two fields would share one string, and a later putExtra under it
     * would overwrite an earlier value.
     */
    public static final String actionUploadMedia = packageName + ".ACTION_UPLOAD_MEDIA";

    public static final String actionUploadImage = packageName + ".ACTION_UPLOAD_IMAGE";
    public static final String actionUploadResult = packageName + ".ACTION_UPLOAD_RESULT";
    /**
     * Action and extra strings are built the same way. Only the ACTION_ or EXTRA_ start of the
     * suffix separates them, and nothing in this class enforces which kind a caller uses.
     */
    public static final String actionSubmitMessage = packageName + ".ACTION_SUBMIT_MESSAGE";
    public static final String extraUploadId = packageName + ".EXTRA_UPLOAD_ID";
    public static final String extraIsMedia = packageName + ".EXTRA_IS_MEDIA";
    public static final String extraErrorCode = packageName + ".EXTRA_ERROR_CODE";
    public static final String extraErrorAction = packageName + ".EXTRA_ERROR_ACTION";
    public static final String extraRecipients = packageName + ".EXTRA_RECIPIENTS";
    public static final String extraRowId = packageName + ".EXTRA_ROW_ID";
    public static final String extraOriginalRowId = packageName + ".EXTRA_ORIGINAL_ROW_ID";
    public static final String extraExistingRecents = packageName + ".EXTRA_EXISTING_RECENTS";
    public static final String extraPhoneContact = packageName + ".EXTRA_PHONE_CONTACT";
    public static final String extraCountry = packageName + ".EXTRA_COUNTRY";
    public static final String extraCountryCode = packageName + ".EXTRA_COUNTRY_CODE";
    public static final String extraUserId = packageName + ".EXTRA_USER_ID";
    public static final String extraContactName = packageName + ".EXTRA_CONTACT_NAME";
    public static final String extraContactNumber = packageName + ".EXTRA_CONTACT_NUMBER";
    public static final String actionUpdateRecentlyAdded = packageName + ".ACTION_UPDATE_RECENTLY_ADDED";
    public static final String actionResendMessage = packageName + ".ACTION_RESEND_MESSAGE";
    public static final String actionClearFailedMessages = packageName + ".ACTION_CLEAR_FAILED_MESSAGES";
    public static final String actionUpdateMessageState = packageName + ".ACTION_UPDATE_MESSAGE_STATE";
    public static final String actionMarkFeedbacksAsRead = packageName + ".ACTION_MARK_FEEDBACKS_AS_READ";
    public static final String actionUpdateLoveState = packageName + ".ACTION_UPDATE_LOVE_STATE";
    public static final String actionLoadMessages = packageName + ".ACTION_LOAD_MESSAGES";
    public static final String actionCreateContact = packageName + ".ACTION_CREATE_CONTACT";
    public static final String actionAddToPlaylist = packageName + ".ACTION_ADD_TO_PLAYLIST";
    public static final String actionCreatePlaylist = packageName + ".ACTION_CREATE_PLAYLIST";
    public static final String actionRenamePlaylist = packageName + ".ACTION_RENAME_PLAYLIST";
    public static final String actionSaveMessagePlaylistData = packageName + ".ACTION_SAVE_MESSAGE_PLAYLIST_DATA";
    public static final String actionInitiateDownload = packageName + ".ACTION_INITIATE_DOWNLOAD";
    public static final String actionDownloadCover = packageName + ".ACTION_DOWNLOAD_COVER";
    public static final String actionUpdateMessageValues = packageName + ".ACTION_UPDATE_MESSAGE_VALUES";
    public static final String actionDownloadComplete = packageName + ".ACTION_DOWNLOAD_COMPLETE";
    public static final String actionCreateMediaFromValues = packageName + ".ACTION_CREATE_MEDIA_FROM_VALUES";
    public static final String actionCreateMediaFromMessage = packageName + ".ACTION_CREATE_MEDIA_FROM_MESSAGE";
    public static final String actionCreatePlaylistFromMessage = packageName + ".ACTION_CREATE_PLAYLIST_FROM_MESSAGE";
    public static final String actionCancelMessage = packageName + ".ACTION_CANCEL_MESSAGE";
    public static final String actionForwardMessage = packageName + ".ACTION_FORWARD_MESSAGE";
    public static final String actionDeleteMediaFromLibrary = packageName + ".ACTION_DELETE_MEDIA_FROM_LIBRARY";
    public static final String actionDeleteMediaEverywhere = packageName + ".ACTION_DELETE_MEDIA_EVERYWHERE";
    public static final String actionUpdateMediaValues = packageName + ".ACTION_UPDATE_MEDIA_VALUES";
    public static final String actionRequestAudioState = packageName + ".ACTION_REQUEST_AUDIO_STATE";
    public static final String actionWipeData = packageName + ".ACTION_WIPE_DATA";
    public static final String actionUpdatePickerAndLibrary = packageName + ".ACTION_UPDATE_PICKER_AND_LIBRARY";
    public static final String actionUpdatePlaylistOrder = packageName + ".ACTION_UPDATE_PLAYLIST_ORDER";
    public static final String actionUpdateSinglePlaylistOrder = packageName + ".ACTION_UPDATE_SINGLE_PLAYLIST_ORDER";

    /**
     * With package name a.b, these are "a.b.EXTRA_IDS_LIST" and "a.b.EXTRA_ORDER_LIST".
     */
    public static final String extraIdsList = packageName + ".EXTRA_IDS_LIST";
    public static final String extraOrderList = packageName + ".EXTRA_ORDER_LIST";

    /**
     * Changing a suffix changes the key for both sender and receiver only if both read it from
     * this class. Any hard-coded copy of the old string elsewhere would stop matching.
     */
    public static final String extraMessageState = packageName + ".EXTRA_MESSAGE_STATE";
    public static final String extraLoveState = packageName + ".EXTRA_LOVE_STATE";
    public static final String extraContactType = packageName + ".EXTRA_CONTACT_TYPE";
    public static final String extraMessageType = packageName + ".EXTRA_MESSAGE_TYPE";
    public static final String extraOpenedAt = packageName + ".EXTRA_OPENED_AT";
    public static final String extraMessageId = packageName + ".EXTRA_MESSAGE_ID";
    public static final String extraNotify = packageName + ".EXTRA_NOTIFY";
    public static final String extraValues = packageName + ".EXTRA_VALUES";
    public static final String extraShouldAddToPlaylist = packageName + ".EXTRA_SHOULD_ADD_TO_PLAYLIST";
    public static final String extraTitle = packageName + ".EXTRA_TITLE";
    public static final String extraTag = packageName + ".EXTRA_TAG";
    public static final String extraArtistName = packageName + ".EXTRA_ARTIST_NAME";
    public static final String extraArtistNumSongs = packageName + ".EXTRA_ARTIST_NUM_SONGS";
    public static final String extraArtistCover = packageName + ".EXTRA_ARTIST_COVER";
    public static final String extraImageText = packageName + ".EXTRA_IMAGE_TEXT";
    public static final String extraShouldRefreshHeader = packageName + ".EXTRA_SHOULD_REFRESH_HEADER";
    public static final String extraUpdateRecentlyAdded = packageName + ".EXTRA_UPDATE_RECENTLY_ADDED";
    public static final String extraIndex = packageName + ".EXTRA_INDEX";
    public static final String extraPlaylist = packageName + ".EXTRA_PLAYLIST";
    public static final String extraPlaylistTag = packageName + ".EXTRA_PLAYLIST_TAG";
    public static final String extraCreateLibTab = packageName + ".EXTRA_CREATE_LIB_TAB";
    public static final String extraSongContext = packageName + ".EXTRA_SONG_CONTEXT";
    public static final String extraFeedback = packageName + ".EXTRA_FEEDBACK";

    /**
     * With package name a.b, this is "a.b.ACTION_CLEAR_MESSAGE_COUNT".
     */
    public static final String actionClearMessageCount = packageName + ".ACTION_CLEAR_MESSAGE_COUNT";
    public static final String actionPingActivities = packageName + ".ACTION_PING_ACTIVITIES";
    public static final String extraIsAlive = packageName + ".EXTRA_IS_ALIVE";
    public static final String extraResumePlaylist = packageName + ".EXTRA_RESUME_PLAYLIST";
    public static final String extraWithAnimations = packageName + ".EXTRA_WITH_ANIMATIONS";
    public static final String extraFromNotification = packageName + ".EXTRA_FROM_NOTIFICATION";
    public static final String extraFirstLoad = packageName + ".EXTRA_FIRST_LOAD";

    /**
     * The suffixes keep the field's word order. For example, actionRemoveFromPlaylist becomes
     * ACTION_REMOVE_FROM_PLAYLIST, not a reordered form.
     */
    public static final String actionRemoveFromPlaylist = packageName + ".ACTION_REMOVE_FROM_PLAYLIST";
    public static final String actionDeletePlaylist = packageName + ".ACTION_DELETE_PLAYLIST";
    public static final String extraForceTitle = packageName + ".EXTRA_FORCE_TITLE";
    public static final String extraOnExternalStorage = packageName + ".EXTRA_ON_EXTERNAL_STORAGE";
    public static final String actionRemoveCurrentMedia = packageName + ".ACTION_REMOVE_CURRENT_MEDIA";

    public static final String actionRemoveMediaById = packageName + ".ACTION_REMOVE_MEDIA_BY_ID";
    public static final String extraSendArtistChangedEvent = packageName + ".EXTRA_SEND_ARTIST_CHANGED_EVENT";
    public static final String extraClearUnusedFiles = packageName + ".EXTRA_CLEAR_UNUSED_FILES";
    public static final String extraFromJoin = packageName + ".EXTRA_FROM_JOIN";

    /**
     * With package name a.b, these give "a.b.ACTION_RELOAD_FAILED_MESSAGES" and
     * "a.b.EXTRA_MESSAGE_COUNT".
     */
    public static final String actionReloadFailedMessages = packageName + ".ACTION_RELOAD_FAILED_MESSAGES";
    public static final String extraMessageCount = packageName + ".EXTRA_MESSAGE_COUNT";

    public static final String actionLoadInfo = packageName + ".ACTION_LOAD_INFO";
    public static final String extraVideoId = packageName + ".EXTRA_VIDEO_ID";
    public static final String extraType = packageName + ".EXTRA_TYPE";
    public static final String extraCategoryId = packageName + ".EXTRA_CATEGORY_ID";
    public static final String extraReplyBundle = packageName + ".EXTRA_REPLY_BUNDLE";

    /**
     * These four share the ACTION_ suffix start and differ only in the remaining words, so they
     * are separate keys that do not match one another.
     */
    public static final String actionError = packageName + ".ACTION_ERROR";
    public static final String actionAuthError = packageName + ".ACTION_AUTH_ERROR";
    public static final String actionNoInternet = packageName + ".ACTION_NO_INTERNET";
    public static final String actionGeneralError = packageName + ".ACTION_GENERAL_ERROR";
    public static final String actionDeleteMediaFromMessages = packageName + ".ACTION_DELETE_MEDIA_FROM_MESSAGES";
    public static final String actionNoSdCard = packageName + ".ACTION_NO_SD_CARD";

    public static final String extraShouldLoadVideo = packageName + ".EXTRA_SHOULD_LOAD_VIDEO";
    public static final String extraTotalUnreadMsgs = packageName + ".EXTRA_TOTAL_UNREAD_MSGS";

    /**
     * Breaks the ACTION_/EXTRA_ naming: the value is "<package>.CALL_ME_ENABLED" with no kind
     * prefix. It is still unique within this class.
     */
    public static final String callMeEnabled = packageName + ".CALL_ME_ENABLED";

    public static final String actionInviteRecipients = packageName + ".ACTION_INVITE_RECIPIENTS";
    public static final String extraNumber = packageName + ".EXTRA_NUMBER";
    public static final String extraLocation = packageName + ".EXTRA_LOCATION";

    /**
     * With package name a.b, extraReset is "a.b.EXTRA_RESET" and extraIsYoutube is
     * "a.b.EXTRA_IS_YOUTUBE".
     */
    public static final String extraReset = packageName + ".EXTRA_RESET";
    public static final String extraUsername = packageName + ".EXTRA_USERNAME";
    public static final String extraIsYoutube = packageName + ".EXTRA_IS_YOUTUBE";

    /**
     * extraSendPlaylist and actionSendPlaylist differ only in their EXTRA_ and ACTION_ suffix
     * starts, so the two strings are distinct.
     */
    public static final String extraSendPlaylist = packageName + ".EXTRA_SEND_PLAYLIST";
    public static final String actionSendPlaylist = packageName + ".ACTION_SEND_PLAYLIST";
    public static final String extraFromMessages = packageName + ".EXTRA_FROM_MESSAGES";
    public static final String actionUpdateMmContacts = packageName + ".ACTION_UPDATE_MM_CONTACTS";
    public static final String actionDownloadCoverPlaylist = packageName + ".ACTION_DOWNLOAD_COVER_PLAYLIST";

    public static final String actionLoadPlaylistsFromServer = packageName + ".ACTION_LOAD_PLAYLISTS_FROM_SERVER";

    /**
     * Like the fields above, these are created when the class initialises and do not track later
     * changes to the package name.
     */
    public static final String extraUrl = packageName + ".EXTRA_URL";
    public static final String extraListPosition = packageName + ".EXTRA_LIST_POSITION";
    public static final String extraStartPaused = packageName + ".EXTRA_START_PAUSED";
    public static final String extraNoTransition = packageName + ".EXTRA_NO_TRANSITION";
}
