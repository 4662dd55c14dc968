/*
 * Drives a song player screen that mirrors and controls a bound foreground audio service through a
 * square cover, a video surface with a fading logo, a seek bar, editable title fields and playback
 * buttons. onCreate reads intent extras and preferences, binds views and listeners, registers a
 * bus subscriber and starts the service. onStart binds to it, and the connection callback runs
 * onServiceReady, which either hands over a playlist through setMediaList or shows the song the
 * service already holds. Song changes arrive as MediaState bus events handled by applySong, while
 * startProgressUpdates polls the service every 250 ms. audioService stays null until the first
 * bind completes.
 */
package com.brimevan.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.events.TextTappedEvent;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.CommentEditClosedEvent;
import com.brimevan.android.events.LabelHolder;
import com.brimevan.android.events.LocalMediaCorruptedEvent;
import com.brimevan.android.events.MediaState;
import com.brimevan.android.events.NameHolder;
import com.brimevan.android.events.ConnectionLostEvent;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.Callback;
import com.brimevan.android.libraries.ImageStorage;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.LongPressTouchListener;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.NetworkUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.Session;
import com.brimevan.android.libraries.SimpleTextWatcher;
import com.brimevan.android.libraries.SwipeTouchListener;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.network.CoverRequest;
import com.brimevan.android.network.PurchaseRequest;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.ABView;
import com.brimevan.android.views.CommentEditText;
import com.brimevan.android.views.LinearLayoutRootView;
import com.brimevan.android.views.MMEditText;
import com.brimevan.android.views.ResizableEditText;
import com.brimevan.android.views.TextStyleBar;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for song screens. Subclasses must implement refreshContent, called after every
 * song change and on each resume, and onCoverLoaded, which receives a downloaded or cropped cover
 * path. getRepeatButton, getPrevButton and getNextButton return null here, so bindListeners
 * attaches no repeat menu or skip handling, and the cover swipes do nothing until a subclass
 * returns real views. initExtras, onPlaylistUpdated and onEditFocusLost are empty hooks.
 */
@SuppressWarnings("UnusedParameters")
public abstract class BaseSongActivity extends BaseActivity {

    /**
     * Marker stored on rootView under R.id.TAG_CONTEXT_MENU_ID by the repeat button.
     * onCreateContextMenu compares it with equals, so only menus opened through that button get
     * the repeat and shuffle items.
     */
    protected static final Integer CONTEXT_MENU_TAG = 2;

    /**
     * Kept across recreation through onSaveInstanceState and restored in onCreate. A restore from
     * a bundle without the key makes it null, and onSaveInstanceState then skips it.
     */
    protected String tmpImagePath = "";

    /**
     * Playlist snapshot taken from app.getMediaList(0) in onCreate. applySong only uses its size
     * to wrap mediaIndex, and loadMediaList writes it back to the application once per resume;
     * null leaves both alone.
     */
    private ArrayList<Media> mediaList;

    /**
     * Side length in pixels of the square cover, set by measureLayout after the first layout pass
     * and 0 before it. updateDownloadVisibility hides the download button while it is 0, and
     * updateCoverSize compares it with the video width.
     */
    protected int coverSize;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it receives song, audio state,
     * connection and video events for the whole life of the activity, including while it is
     * paused.
     */
    private Object audioEventSubscriber;

    /**
     * Created anew in every onResume and unregistered in onPause, so a TextTappedEvent only
     * toggles playback while the screen is in the foreground.
     */
    private Object pausedEventSubscriber;

    /**
     * Flipped by the play button while the preloader is showing. It drives the service's
     * suppress-auto-play flag and sets autoPlay to its opposite, and startProgressUpdates stops
     * showing the button as selected while it is true.
     */
    private boolean userPaused = false;
    /**
     * Lets showPreloader assign the animation drawable and start it once. applySong clears it when
     * it hides a visible preloader, so the next showPreloader restarts the animation.
     */
    private boolean preloaderStarted = false;
    /**
     * Read from the "yt.video" preference in onCreate, default true. While it is false, videoMode
     * comes out false both in onCreate and in applySong.
     */
    private boolean ytEnabled = true;

    /**
     * Song shown on screen. It comes from the intent in onCreate, from each MediaState in
     * applySong and from the service when a playlist is resumed; fillDefaultText and onCreate
     * rewrite its album and title in place.
     */
    protected Media currentMedia;
    /**
     * Service's current song captured by loadCovers. Its album and title build the cover search
     * request, with empty strings when the service has no song.
     */
    protected Media loadedMedia;

    protected LinearLayoutRootView rootView;

    protected ABView actionBar;

    protected FrameLayout coverWrapper;
    protected ViewGroup seekWrapper;
    protected ViewGroup controlsWrapper;
    protected ViewGroup playBarWrapper;
    protected FrameLayout topWrapper;
    protected FrameLayout videoPlaceholder;
    protected FrameLayout videoFrameLayout;
    protected FrameLayout firstFrameLayout;

    protected ViewStub tabsStub;
    protected ViewStub playBarStub;

    protected SurfaceView surfaceView;
    protected SurfaceHolder surfaceHolder;

    protected ImageView coverImage;
    protected ImageView preloader;
    protected ImageView tipsImage;
    private ImageView downloadButton;
    protected ImageView youtubeLogo;
    protected ImageView firstFrame;

    protected AnimationDrawable preloaderAnim;

    protected ImageButton playButton;
    protected ImageButton removePhotoButton;
    protected ImageButton tapPauseButton;

    private View soundcloudBox;

    protected TextView elapsedText;
    protected TextView remainingText;
    protected TextView primaryTitle;
    protected TextView secondaryTitle;
    protected TextView feedbackText;

    protected MMEditText primaryEdit;
    protected MMEditText secondaryEdit;

    protected CommentEditText commentEdit;

    protected SeekBar seekBar;

    protected ResizableEditText playBar;

    protected TextStyleBar overlayView;

    /**
     * Assigned in onServiceConnected and null until the first bind completes. Listeners and posted
     * runnables check it before use.
     */
    protected MusicAudioServiceForground audioService;

    protected ServiceConnection serviceConnection;

    /**
     * Screen name from the song-context extra. It is sent with tracking calls and passed to
     * playPlaylist; the value "Now Playing page" is tracked without the " - Single song" suffix.
     */
    protected String sourceTag;
    /**
     * The list-position extra as text, or "-" when the extra is missing. It is passed to
     * playPlaylist and included in the "listen" session data.
     */
    protected String listPosition;

    /**
     * Per-activity queue from MessengerUtils.createRequestQueue. It carries the "image" tagged
     * cover searches and the purchase lookups, while downloads started by loadNextCover go to the
     * application's queue instead.
     */
    protected RequestQueue requestQueue;

    /**
     * At most one of deletedDialog, skipDialog and infoDialog is held at a time. The song-deleted
     * receiver dismisses an info dialog before building its own and builds nothing while either of
     * the other two exists. The error receiver builds nothing while any of the three exists. Each
     * field goes back to null when its button is pressed or in onPause.
     */
    private AlertDialog deletedDialog;

    private AlertDialog skipDialog;

    private AlertDialog infoDialog;

    /**
     * Both receivers are created on the first onStart and reused afterwards. They are registered
     * in every onStart and unregistered in onStop.
     */
    private BroadcastReceiver songDeletedReceiver;

    private BroadcastReceiver skipDeletedReceiver;

    /**
     * Last cover download from loadNextCover. A newer download cancels it if it has not delivered
     * yet, and resetCover and onStop cancel it too.
     */
    protected Request coverRequest;

    /**
     * Last purchase lookup sent from the download button. Each click cancels the previous lookup
     * before sending a new one.
     */
    protected Request shareRequest;

    /**
     * Index of the next URL that loadNextCover takes from coverUrls. loadCovers resets it to 0,
     * and it wraps back to 0 after the last entry.
     */
    protected int coverIndex = 0;

    /**
     * Position of the shown song in mediaList. -1 means unknown: applySong then does not step it,
     * and resumePlayback looks up the service's current song by id instead.
     */
    protected int mediaIndex = 0;

    /**
     * Video size in dp, defaulting to 160 by 90. updateCoverSize replaces both by screen-width
     * band and may raise them to 200 by 110. The first-frame bitmap and the download-button layout
     * are scaled from these values.
     */
    protected int coverWidthDp = 160;
    protected int coverHeightDp = 90;
    /**
     * Status bar height in dp, read in onCreate from the platform's status_bar_height dimension
     * and added to the landscape video height.
     */
    protected int statusBarHeight = 0;
    /**
     * -1 means no pending playlist restart. A value above -1 makes resumePlayback rebuild the
     * playlist and set it back to -1, and updateRepeatIcon only calls onPlaylistUpdated while it
     * is -1.
     */
    protected int pendingIndex = -1;

    /**
     * Only saved in onSaveInstanceState and restored in onCreate.
     */
    private int videoFrameHeight;
    private int videoFrameWidth;

    /**
     * Logo mode read from the "yt.logo.visibility" preference and compared with
     * MessageConstants.VideoState values. NEVER keeps animateLogo from showing the logo, ON_PAUSE
     * shows it on pause and fades it on play, and ALWAYS shows it once video starts.
     */
    protected int logoState = Session.DEFAULT_LOGO_VISIBILITY;

    /**
     * Screen density set by updateCoverSize. It turns coverWidthDp and coverHeightDp into pixels
     * for the first-frame bitmap.
     */
    protected float density = 1f;

    /**
     * True while the current song plays as video. The starting value matters because onCreate
     * keeps it true for media type "1" only when it already was true. It gates setVideoVisible,
     * unlockOrientation, the logo and pausing in onPause.
     */
    protected boolean videoMode = true;
    /**
     * Read by resumePlayback, which restarts the song from 0 once and then clears it. While set,
     * it also blocks the resume-at-position branch there.
     */
    protected boolean restartPending = false;
    /**
     * Set once video is known to be showing. togglePlayback, the play button and
     * onIdleStateChanged only animate the logo while it is true, and hideComment and
     * onContextMenuClosed only unlock orientation then.
     */
    protected boolean videoVisible = false;
    /**
     * Set once a playlist has been handed to the service or a playlist resumed. From then on,
     * onServiceReady only restarts progress updates instead of calling setMediaList again.
     */
    protected boolean listLoaded = false;
    /**
     * When true, the next setMediaList reloads the playlist even if the service is already on this
     * song, keeps autoPlay on if the service is playing, and clears the flag.
     */
    protected boolean forceReload = false;
    protected boolean hasCover = false;
    /**
     * Passed to playPlaylist from setMediaList. The start-paused extra and the play button can
     * clear it. In onVideoIsOn it decides between tracking a play and showing a still first frame.
     */
    protected boolean autoPlay = true;
    /**
     * Remembered so the portrait branch of onConfigurationChanged can show the remove-photo button
     * again after landscape hid it.
     */
    protected boolean showRemovePhoto = false;
    /**
     * True between onResume and onPause. Notification dialogs from UploadState events are only
     * shown while it is true.
     */
    protected boolean resumed = false;
    /**
     * Result of the last updateDownloadVisibility. Returning to portrait shows the download button
     * only if it fitted.
     */
    protected boolean downloadVisible = false;
    /**
     * True while applySong's sliding overlay waits for its image. Swipes and skip taps call
     * resetCover while it is set, so a new change does not stack on the pending one.
     */
    protected boolean coverTransitioning;
    /**
     * True while the user drags the seek bar, so the progress loop stops overwriting the thumb
     * position and the times.
     */
    protected boolean seeking;
    /**
     * Makes loadMediaList run at most once per resume; onPause clears it.
     */
    protected boolean listRequested;

    /**
     * Path of the last cover downloaded by a non-temporary loadNextCover, saved and restored with
     * the instance state.
     */
    protected String originalImagePath;

    /**
     * Picasso keeps only a weak reference to a Target. The overlay target built in applySong is
     * stored here so it stays reachable until the image arrives.
     */
    protected Target coverTarget;

    /**
     * Repeat mode chosen on this screen; null means the service's mode applies. When set, it wins
     * over the service in updateRepeatIcon and the context menu, and onServiceReady and
     * resumePlayback push it to the service again.
     */
    protected MusicAudioServiceForground.RepeatMode repeatMode = null;

    /**
     * Cover URLs from the last loadCovers response, cycled through by loadNextCover.
     */
    protected List<String> coverUrls;

    /**
     * Main-thread handler running the progress loop and play-button updates.
     * removeCallbacksAndMessages(null) on it stops the loop, which startProgressUpdates, the skip
     * paths and onStop rely on.
     */
    protected Handler uiHandler = new Handler();

    /**
     * Its pending work is cleared in onStop.
     */
    protected final Handler backgroundHandler = new Handler();

    /**
     * Reused buffer for DateUtils.formatElapsedTime. It is shared by the seek bar listener and the
     * progress loop, which both run on the main thread.
     */
    protected final StringBuilder timeBuilder = new StringBuilder();
    /**
     * Set in onPause when video was playing, so that onResume restarts playback even if its other
     * conditions fail. onResume clears it.
     */
    private boolean playingOnPause;

    /**
     * This abandons an in-flight cover change. It cancels the last cover request, this screen's
     * "image" and untagged requests and the app queue's "search_video" requests, then clears the image.
     * Clearing coverTransitioning lets the next swipe start a fresh change.
     */
    private void resetCover() {
        if(coverRequest != null) {
            coverRequest.cancel();
        }
        if(requestQueue != null) {
            requestQueue.cancelAll("image");
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return request.getTag() == null;
                }
            });
        }
        MMApplication.getRequestQueue().cancelAll("search_video");
        if(coverImage != null) {
            // Cancelling the Picasso load first keeps a late image from landing in the view after
            // it has been cleared.
            Picasso.with(this).cancelRequest(coverImage);
            coverImage.setImageDrawable(null);
        }
        coverTransitioning = false;
        hidePreloader();
    }

    /**
     * Returns false when there is no active network. It is used only at the end of onCreate, to
     * decide whether to show the preloader.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Picks the icon for the effective repeat mode: the local override when set, otherwise the
     * service's mode. OFF uses the shuffle_off drawable. The icon is only applied when a subclass
     * supplies a repeat button.
     */
    protected void updateRepeatIcon() {
        int repeatDrawId = 0;
        MusicAudioServiceForground.RepeatMode currentRepeatMode = repeatMode == null ? audioService.getRepeatMode() : repeatMode;
        switch (currentRepeatMode) {
            case ALL:
                repeatDrawId = R.drawable.repeat_all;
                break;

            case OFF:
                repeatDrawId = R.drawable.shuffle_off;
                break;

            case ONE:
                repeatDrawId = R.drawable.repeat_song;
                break;

            case SHUFFLE:
                repeatDrawId = R.drawable.shuffle;
                break;

            default:
                break;
        }
        if(getRepeatButton() != null) {
            getRepeatButton().setImageDrawable(
                    getResources().getDrawable(repeatDrawId));
        }

        // While a playlist restart is pending, resumePlayback calls onPlaylistUpdated itself after
        // rebuilding, so the hook is skipped here.
        if(pendingIndex == -1) {
            onPlaylistUpdated();
        }
    }

    protected abstract void refreshContent();

    /**
     * Detaches the video surface from the service and hides the video views. It is called before
     * each skip and when the surface is destroyed.
     */
    protected void stopVideoSurface() {
        if(audioService != null) {
            audioService.setVideoSurface((SurfaceHolder)null);
        }
        setVideoVisible(false);
    }

    /**
     * Play/pause toggle for the tap-pause button and TextTappedEvent. While the preloader is
     * visible it clicks the play button, so the userPaused toggling there also applies to taps.
     * Otherwise it pauses or plays the service.
     */
    private void togglePlayback() {
        if(audioService == null) {
            return;
        }
        if(preloader.getVisibility() == View.VISIBLE) {
            if(getPlayButton() != null) {
                getPlayButton().performClick();
            }
        }
        else if(audioService.isPlaying()) {
            AnalyticsTracker.getInstance().trackEvent("Player", "Pause");
            // With the ON_PAUSE logo mode, pausing video brings the logo in and playing fades it
            // out again.
            if(videoVisible && logoState == MessageConstants.VideoState.ON_PAUSE.intValue()) {
                animateLogo(true);
            }
            audioService.pause();
        }
        else {
            AnalyticsTracker.getInstance().trackEvent("Player", "Play");
            audioService.play();
            unlockOrientation();
            if(videoVisible && logoState == MessageConstants.VideoState.ON_PAUSE.intValue()) {
                animateLogo(false);
            }
        }
    }

    /**
     * Shows soundcloudBox only once the preloader is gone. Media type "2" shows it with the
     * media's URI as the user name, or with the attribution string when the URI is blank. Type "1"
     * outside video mode shows it with its text unchanged. Every other case hides it, including a
     * null preloader.
     */
    private void updateSoundcloudBox() {
        if(preloader != null && preloader.getVisibility() == View.GONE && currentMedia != null && currentMedia.getMediaType().equals("2")) {
            if(soundcloudBox != null) {
                soundcloudBox.setVisibility(View.VISIBLE);
                if(currentMedia != null) {
                    String username = "";
                    if (!MessengerUtils.isBlankOrNull(currentMedia.getUri())) {
                        username = currentMedia.getUri();
                    }
                    if (!MessengerUtils.isBlankOrNull(username)) {
                        ((TextView) soundcloudBox.findViewById(R.id.sc_username)).setText(username);
                    } else {
                        ((TextView) soundcloudBox.findViewById(R.id.sc_username)).setText(getString(R.string.soundcloud_attribution));
                    }
                }
            }
        }
        else if(preloader != null && preloader.getVisibility() == View.GONE && currentMedia != null && !videoMode && currentMedia.getMediaType().equals("1")) {
            if(soundcloudBox != null) {
                soundcloudBox.setVisibility(View.VISIBLE);
            }
        }
        else {
            if(soundcloudBox != null) {
                soundcloudBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Chooses the video size in dp by screen band, then applies it in pixels to the surface,
     * placeholder and first frame. Example: a 360 by 640 dp screen matches the second band, 168 by
     * 96 dp, which at density 3 is 504 by 288 pixels.
     */
    private void updateCoverSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        density = getResources().getDisplayMetrics().density;
        float dpHeight = outMetrics.heightPixels / density;
        float dpWidth = outMetrics.widthPixels / density;

        // Widths from 480 up to 720 dp take the first band. Heights under 470 dp that miss the
        // first two bands take the third. Widths of 720 dp or more, and widths under 320 dp, on
        // taller screens keep the previous values.
        if (dpWidth >= 480 && dpWidth < 720) {
            coverHeightDp = 104;
            coverWidthDp = 182;
        }
        else if(dpWidth >= 320 && dpWidth < 480 && dpHeight >= 470) {
            coverHeightDp = 96;
            coverWidthDp = 168;
        }
        else if (dpHeight < 470) {
            coverHeightDp = 88;
            coverWidthDp = 154;
        }

        if (surfaceView != null) {
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

            params.width = (int) (coverWidthDp * density);
            params.height = (int) (coverHeightDp * density);
            // Pixel height of 110 dp; any smaller height is raised to 200 by 110 dp. In the
            // example, 288 pixels is below 330, so the surface becomes 600 by 330.
            int maxHeight = MessengerUtils.dpToPx(this, 110);

            if (params.height < maxHeight) {
                coverHeightDp = 110;
                coverWidthDp = 200;
                params.height = maxHeight;
                params.width = MessengerUtils.dpToPx(this, 200);
                // When less than 10 dp of the cover would remain beside the video, the frame's
                // right margin is removed in a posted runnable. Example at density 3: a 620-pixel
                // cover with a 600-pixel video leaves 20, which is under 30.
                if (coverSize - MessengerUtils.dpToPx(this, coverWidthDp) < MessengerUtils.dpToPx(this, 10)) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout.LayoutParams layoutParams =
                                    (FrameLayout.LayoutParams) videoFrameLayout.getLayoutParams();
                            layoutParams.rightMargin = 0;
                            videoFrameLayout.setLayoutParams(layoutParams);
                            videoFrameLayout.requestLayout();
                        }
                    });
                }
            }
            // One params instance is handed to the placeholder, the first frame and the surface,
            // so the 2 dp margins set below belong to that shared instance.
            videoPlaceholder.setLayoutParams(params);
            firstFrame.setLayoutParams(params);

            DisplayMetrics dMatrix = getResources().getDisplayMetrics();
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dMatrix);
            params.setMargins(margin, margin, margin, margin);
            surfaceView.setLayoutParams(params);
            // The room left for the download button depends on the video width just computed.
            updateDownloadVisibility(coverSize);
        }
    }

    protected void onEditFocusLost() { }

    /**
     * Maps a chosen context menu title back to a repeat mode by comparing it with the string
     * resources, then applies it to both the service and the local override. The repeat-off and
     * shuffle-off titles both mean OFF. Any other title, such as Cancel, leaves repeatString null,
     * so nothing is tracked or redrawn.
     */
    protected void applyRepeatMenu(MenuItem item) {
        String title = item.getTitle().toString();
        String repeatString = null;

        if (title.equals(getString(R.string.button_repeat_all_button))) {
            repeatString = "All";
            audioService.setRepeatMode(MusicAudioServiceForground.RepeatMode.ALL);
            repeatMode = MusicAudioServiceForground.RepeatMode.ALL;
        }
        else if (title.equals(getString(R.string.button_repeat_song_button))) {
            repeatString = "Song";
            audioService.setRepeatMode(MusicAudioServiceForground.RepeatMode.ONE);
            repeatMode = MusicAudioServiceForground.RepeatMode.ONE;
        }
        else if (title.equals(getString(R.string.button_repeat_off_button)) ||
                title.equals(getString(R.string.button_shuffle_off))) {
            repeatString = "None";
            audioService.setRepeatMode(MusicAudioServiceForground.RepeatMode.OFF);
            repeatMode = MusicAudioServiceForground.RepeatMode.OFF;
        }
        else if (title.equals(getString(R.string.button_shuffle))) {
            repeatString = "Shuffle";
            audioService.setRepeatMode(MusicAudioServiceForground.RepeatMode.SHUFFLE);
            repeatMode = MusicAudioServiceForground.RepeatMode.SHUFFLE;
        }

        if (repeatString != null) {
            AnalyticsTracker.getInstance().trackEventWithLabel("Player", "Repeat", repeatString);
            updateRepeatIcon();
        }
    }

    /**
     * Handles a song change from the service. It locks portrait, restarts the preloader when
     * online, updates titles and the playlist index, recomputes videoMode and, for muted events,
     * slides in the new cover. refreshContent runs last, so subclasses see the updated state.
     */
    protected void applySong(final MediaState event) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        currentMedia = event.media;

        // The preloader is shown only when online and either the surface is hidden or the new
        // media is not type "1". A visible preloader is hidden first with preloaderStarted
        // cleared, so showPreloader starts the animation afresh.
        if(MessengerUtils.checkInternetConnection(BaseSongActivity.this) && (surfaceView.getVisibility() == View.GONE || currentMedia != null && currentMedia.getMediaType() != null && !"1".equals(currentMedia.getMediaType()))) {
            if(preloader != null && preloader.getVisibility() == View.VISIBLE) {
                preloaderStarted = false;
                preloader.setVisibility(View.GONE);
            }
            showPreloader();
        }
        // Repeat-one is dropped to off on every song change, in both the service and the local
        // override.
        if (audioService.getRepeatMode().equals(MusicAudioServiceForground.RepeatMode.ONE)) {
            repeatMode = MusicAudioServiceForground.RepeatMode.OFF;
            audioService.setRepeatMode(MusicAudioServiceForground.RepeatMode.OFF);
            updateRepeatIcon();
        }

        // Clearing TAG_MEDIA drops the song captured when an edit gained focus. Removing
        // LAST_PLAYED_VIDEO_ID means the view-count check in startProgressUpdates no longer
        // matches a stored id.
        primaryEdit.setTag(R.id.TAG_MEDIA, null);
        Prefs.getPrefs().edit().remove("LAST_PLAYED_VIDEO_ID").commit();
        MessengerUtils.checkInternetConnection(BaseSongActivity.this);
        showMedia(currentMedia);

        // event.playing steps the index forward, otherwise it steps back, wrapping at both ends.
        // With five songs, forward from 4 gives 5, which wraps to 0, and backward from 0 gives -1,
        // which wraps to 4. An unknown index of -1 is left alone.
        if (event.playing) {
            if (mediaList != null && mediaIndex != -1) {
                mediaIndex++;
                if (mediaIndex == mediaList.size()) {
                    mediaIndex = 0;
                }
            }
        } else {
            if (mediaList != null && mediaIndex != -1) {
                mediaIndex--;
                if (mediaIndex < 0) {
                    mediaIndex = mediaList.size() - 1;
                }
            }
        }
        if (currentMedia != null) {
            // The selected paths are seeded from album and title. Then videoMode is recomputed and
            // the download button is measured again against the cover wrapper's width.
            currentMedia.setSelectedImagePath(currentMedia.getAlbum());
            currentMedia.setSelectedVideoPath(currentMedia.getTitle());

            videoMode = ytEnabled && currentMedia.getMediaType().equals("1");
            updateDownloadVisibility(coverWrapper.getLayoutParams().width);
        }

        // A muted event with a measured cover slides the new cover in from the side the song came
        // from. measureLayout sets the wrapper tag.
        if (event.muted && coverWrapper.getTag() != null) {
            coverTransitioning = true;
            final int wrapperSize = Integer.valueOf(coverWrapper.getTag() == null ? "0" : coverWrapper.getTag().toString());
            final ImageView overlay = new ImageView(BaseSongActivity.this);
            final FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(wrapperSize, wrapperSize);
            // The overlay starts one cover width off to the right for a forward change and to the
            // left otherwise. moveX below is the opposite distance, so the translation ends with
            // the overlay centered. Example: width 1080 forward gives a margin of 1080 and a moveX
            // of -1080.
            params.leftMargin = event.playing ? wrapperSize : -wrapperSize;
            params.gravity = Gravity.CENTER;
            overlay.setLayoutParams(params);
            overlay.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Index 1 places the overlay above the wrapper's first child.
            coverWrapper.addView(overlay, 1);
            coverWrapper.post(new Runnable() {
                @Override
                public void run() {
                    String url = event.media.getImagePath();
                    overlay.setTag(url);
                    final Picasso picasso = Picasso.with(BaseSongActivity.this);
                    // A blank image path loads the default cover, and a failed load also falls
                    // back to it.
                    RequestCreator c = MessengerUtils.isBlankOrNull(url)
                            ? picasso.load(R.drawable.default_cover)
                            : picasso.load(MessengerUtils.toUri(url));

                    final int moveX = event.playing ? -wrapperSize : wrapperSize;
                    c.error(R.drawable.default_cover).noFade()
                            .resize(wrapperSize, wrapperSize)
                            .centerCrop()
                            .into(coverTarget = new Target() {
                                @Override
                                public void onBitmapFailed(Drawable drawable) {
                                    overlay.setImageDrawable(getResources().getDrawable(R.drawable.default_cover));
                                    // Both outcomes run the same zero-length translation. Its end
                                    // listener removes the old view, makes the overlay the new
                                    // coverImage and clears coverTransitioning.
                                    overlay.animate().translationXBy(moveX).setDuration(0)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    coverWrapper.removeView(coverImage);
                                                    coverImage = overlay;
                                                    coverTransitioning = false;
                                                }
                                            }).start();
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                    overlay.setImageBitmap(bitmap);
                                    overlay.animate().translationXBy(moveX).setDuration(0)
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    coverWrapper.removeView(coverImage);
                                                    coverImage = overlay;
                                                    coverTransitioning = false;
                                                }
                                            }).start();
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {
                                }
                            });
                }
            });
        }
        refreshContent();
    }

    /**
     * Builds the row values for a song: the album goes under "title" and the title under "artist".
     * The media's comment, which is the last cover URL delivered by loadNextCover, goes under
     * "selected_image_path" only when requested and non-null.
     */
    protected ContentValues buildContentValues(Media media, boolean includeSelectedImage) {
        ContentValues values = new ContentValues();
        values.put("title", media.getAlbum());
        values.put("artist", media.getTitle());
        values.put("image_path", media.getImagePath());
        if (includeSelectedImage && media.getComment() != null) {
            values.put("selected_image_path", media.getComment());
        }
        return values;
    }

    /**
     * Pushes the onCreate snapshot back to the application at most once per resume. With no
     * snapshot, only the flag is set.
     */
    protected void loadMediaList() {
        if (!listRequested) {
            listRequested = true;
            if (mediaList != null) {
                app.setMediaList(mediaList, 0);
            }
        }
    }

    /**
     * Fills blank fields with defaults first, which changes the media object itself. It then shows
     * the album in the primary views and the title in the secondary ones. The action bar title
     * changes only when the media carries a non-blank message title.
     */
    protected void showMedia(Media media) {
        fillDefaultText(media);
        final String title = media.getTitle();
        final String album = media.getAlbum();
        primaryTitle.setText(album);
        primaryEdit.setText(album);

        secondaryTitle.setText(title);
        secondaryEdit.setText(title);
        primaryTitle.setSelected(true);
        secondaryTitle.setSelected(true);
        if (media.messageInfo != null && StringUtils.isNotBlank(media.messageInfo.title)) {
            actionBar.setTitle(media.messageInfo.title);
            actionBar.findViewById(R.id.abv_title_left).setSelected(true);
        }
    }

    /**
     * Mirrors the edit's text into its label and switches the edit between two layouts. Blank text
     * drops the edit's left and right alignment to the label and tags it TAG_PLACEHOLDER_MODE.
     * Non-blank text restores the alignment to the label's id and clears the tag. The tag makes
     * each switch happen once per change of state.
     */
    private void updatePlaceholder(MMEditText editText, TextView label, CharSequence s) {
        label.setText(s.toString().trim());
        if(StringUtils.isBlank(s)) {
            if(!"TAG_PLACEHOLDER_MODE".equals(editText.getTag())) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                if (params != null) {
                    params.addRule(RelativeLayout.ALIGN_LEFT, 0);
                    params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                    editText.setTag("TAG_PLACEHOLDER_MODE");
                }
            }
        }
        else {
            if("TAG_PLACEHOLDER_MODE".equals(editText.getTag())) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editText.getLayoutParams();
                if (params != null) {
                    params.addRule(RelativeLayout.ALIGN_LEFT, label.getId());
                    params.addRule(RelativeLayout.ALIGN_RIGHT, label.getId());
                    editText.setTag(null);
                }
            }
        }
    }

    /**
     * Starts the crop screen for a square, scaled result. Request code 4 is handled in
     * onActivityResult.
     */
    protected void cropImage(String path) {
        startActivityForResult(
                new Intent(this, CropImage.class)
                        .putExtra("image-path", path)
                        .putExtra("scale", true)
                        .putExtra("aspectX", 1)
                        .putExtra("aspectY", 1),
                4);
    }

    protected abstract void onCoverLoaded(String url, boolean resetPosition);

    /**
     * Fades the logo in or out over 500 ms by alpha and leaves its visibility as it is. Requests
     * to hide are ignored in landscape. Showing needs video mode and a logo mode other than NEVER;
     * any other call fades out only a visible logo.
     */
    private void animateLogo(boolean visible) {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !visible) {
            return;
        }
        if(visible && videoMode && logoState != MessageConstants.VideoState.NEVER.intValue()) {
            youtubeLogo.animate().setDuration(500).alpha(1.0f).start();
        }
        else {
            if (youtubeLogo.getVisibility() == View.VISIBLE) {
                youtubeLogo.animate().setDuration(500).alpha(0f).start();
            }
        }
    }

    /**
     * Left empty; onCreate, closeActivity and onBackPressed choose this screen's transitions
     * themselves.
     */
    @Override
    protected void overrideActivityTransition(boolean show) {
    }

    /**
     * Hands a playlist to the service, either restarting it or only replacing the list when the
     * service is already on the requested song. The index and playlist tag come from the intent,
     * and the local mediaIndex, defaulting to 0, shadows the field. loadCurrentSong runs in both
     * cases.
     */
    protected void setMediaList(ArrayList<Media> mediaList) {
        if (mediaList != null) {
            int mediaIndex = getIntent().getIntExtra(IntentConstants.extraIndex, 0);
            String currentTag = getIntent().getStringExtra(IntentConstants.extraPlaylistTag);

            boolean reload = true;
            // playSame is true when the intent's tag names the service's current playlist and
            // repeat-one is not active. It is passed through to playPlaylist.
            boolean playSame = currentTag != null &&
                    currentTag.equals(audioService.getPlaylistName()) && !audioService.getRepeatMode().equals(MusicAudioServiceForground.RepeatMode.ONE);

            // A playing or partly played service is kept unless the start-paused extra is set.
            // Even then, the item at the index must carry the service's current media tag as its
            // sender, or a reload happens anyway; an index past the end uses item 0 instead.
            // Example: index 7 in a five-song list compares item 0.
            if ((audioService.isPlaying() || audioService.getCurrentPosition() > 0) &&
                    !getIntent().getBooleanExtra(IntentConstants.extraStartPaused, false)) {
                reload = false;
                Media currentMediaItem = mediaList.size() > mediaIndex
                        ? mediaList.get(mediaIndex) : mediaList.get(0);

                if (currentMediaItem.sender == null ||
                        !currentMediaItem.sender.equals(audioService.getCurrentMediaTag())) {
                    reload = true;
                }
                else if (audioService.isPlaying()){
                    hidePreloader();
                }

                // A paused service on the same song starts playing again, unless the intent asks
                // to resume the playlist.
                if(!audioService.isPlaying() && !getIntent().getBooleanExtra(IntentConstants.extraResumePlaylist, false)) {
                    audioService.play();
                    listLoaded = true;
                }
            }

            if (forceReload) {
                forceReload = false;
                // A forced reload keeps playing if the service already was, even when autoPlay was
                // off.
                autoPlay = autoPlay || audioService.isPlaying();
                reload = true;
            }

            if(getIntent().getBooleanExtra(IntentConstants.extraStartPaused, false)) {
                autoPlay = false;
            }

            if (reload) {
                // A reload detaches the video surface first and clears suppression, so the new
                // playlist can start by itself when autoPlay is true.
                stopVideoSurface();

                audioService.setSuppressAutoPlay(false);
                audioService.playPlaylist(mediaList, mediaIndex, currentTag,
                        playSame, videoMode, autoPlay, listPosition, sourceTag);
                updateRepeatIcon();
                listLoaded = true;
            }
            else {
                audioService.setPlaylist(mediaList, mediaIndex);
                onPlaylistUpdated();
            }
            loadCurrentSong();
        }
    }

    /**
     * Decides whether the download button fits beside the video inside the cover.
     * inJustDecodeBounds reads each drawable's width without allocating a bitmap. The options
     * object is reused, so the second decode replaces outWidth.
     */
    private void updateDownloadVisibility(int coverSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(getResources(), R.drawable.download, options);
        int downloadWidth = options.outWidth;

        BitmapFactory.decodeResource(getResources(), R.drawable.song_sc, options);
        int scWidth = options.outWidth;

        // The video width is the video size in pixels in video mode, and the song_sc drawable's
        // width otherwise. Padding is 10 dp, tripled below density 2. Example at density 3 with a
        // 90-pixel download icon: 600 + 3 × 30 + 90 = 780, which fits a 1080-pixel cover.
        int videoWidth = videoMode ? MessengerUtils.dpToPx(this, coverWidthDp) : scWidth;
        int padding = MessengerUtils.dpToPx(this, 10);
        padding = getResources().getDisplayMetrics().density < 2 ? padding * 3 : padding;
        int totalWidth = videoWidth + (padding * 3 + downloadWidth);

        if (downloadWidth > 0 && coverSize > 0 && totalWidth <= coverSize) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadVisible = true;
        }
        else {
            // When the button does not fit, INVISIBLE keeps its space in the layout. If half the
            // cover minus the feedback text's layout height is less than the video height plus 20
            // dp, the feedback text and comment edit lose their gravity. They are then placed by a
            // top margin of the cover size minus that height and minus the layout height, sharing
            // one params object.
            downloadVisible = false;
            downloadButton.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) feedbackText.getLayoutParams();

            int leftTimeMinWidth = params.height;
            int leftAvailWidth = coverSize/2 - leftTimeMinWidth;
            if (coverSize > 0 && leftAvailWidth <
                    MessengerUtils.dpToPx(this, coverHeightDp + 20)) {
                params.gravity = 0;
                params.topMargin = coverSize -
                        MessengerUtils.dpToPx(this, coverHeightDp + 20) - leftTimeMinWidth;
                feedbackText.setLayoutParams(params);
                feedbackText.requestLayout();

                commentEdit.setLayoutParams(params);
                commentEdit.requestLayout();
            }
        }
    }

    /**
     * Asks the server for alternative covers for the service's current song, then downloads the
     * first one. Every response resets coverUrls and coverIndex. An empty list or a JSON error
     * reports false, and a non-empty list reports true. resultBack, when given, hears the result
     * once parsing ends.
     */
    protected void loadCovers(final boolean reset, final Callback<Boolean> resultBack) {
        loadedMedia = audioService.getCurrentMedia();
        final CoverRequest request = CoverRequest.createSongCover(
                loadedMedia != null ? loadedMedia.getAlbum() : "",
                loadedMedia != null ? loadedMedia.getTitle() : "",
                new Response.Listener() {

                    public void handleCovers(JSONObject response) {
                        boolean result = false;
                        try {
                            coverUrls = new ArrayList<>();
                            coverIndex = 0;

                            JSONArray covers = response.getJSONArray("covers");

                            if (covers.length() > 0) {
                                result = true;
                                for (int i = 0; i < covers.length(); i++) {
                                    final String coverUrl = (String) covers.get(i);
                                    coverUrls.add(coverUrl);
                                }
                                loadNextCover(reset);
                                unlockOrientation();
                                result = true;
                            }
                            else {
                                unlockOrientation();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (resultBack != null) {
                            resultBack.onResult(result);
                        }
                    }

                    @Override
                    public void onResponse(Object jsonObject) {
                        handleCovers((JSONObject) jsonObject);
                    }
                });

        // The "image" tag lets resetCover cancel a search still in flight.
        request.setTag("image");
        requestQueue.add(request);
    }

    protected void initExtras() {
    }

    protected void onPlaylistUpdated() {
    }

    /**
     * Runs each time the service connects. It checks whether the service already holds the song on
     * screen, brings the preloader, video and logo in line, and restores the local repeat mode.
     * Then it either restarts progress updates, resumes the service's playlist, or hands over the
     * application's playlist through setMediaList.
     */
    protected void onServiceReady() {
        if (audioService == null) {
            return;
        }
        boolean currentSongAvailable = false;
        if(audioService != null) {
            if(audioService.getCurrentMedia() != null && currentMedia != null) {
                // The song counts as the same when both ids match and are not -1, or when both ids
                // are -1 and the genres match.
                if((currentMedia.getId() != -1
                        && audioService.getCurrentMedia().getId() != null
                        && audioService.getCurrentMedia().getId().equals(currentMedia.getId()))
                        || currentMedia.getId() == -1
                        && audioService.getCurrentMedia().getId() == -1L
                        && currentMedia.getGenre().equals(audioService.getCurrentMedia().getGenre())) {
                    currentSongAvailable = true;
                }
            }
            audioService.setSuppressAutoPlay(false);
        }

        // A song already under way hides the preloader, shows video for type "1", and fades the
        // logo unless the mode is ALWAYS.
        if (currentSongAvailable && audioService.getCurrentPosition() > 0) {
            hidePreloader();

            if(audioService.getCurrentMedia() != null && audioService.getCurrentMedia().getMediaType().equals("1")) {
                setVideoVisible(true);
                unlockOrientation();

            }

            if(youtubeLogo.getVisibility() == View.VISIBLE && logoState != MessageConstants.VideoState.ALWAYS.intValue()) {
                animateLogo(false);
            }
        }
        else if(!audioService.isPlaying() && preloader.getVisibility() == View.GONE) {
            animateLogo(true);
        }

        if(audioService != null && audioService.isPlaying() && preloader.getVisibility() == View.GONE && firstFrame.getVisibility() == View.GONE) {
            unlockOrientation();
        }

        if(repeatMode != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Outside video mode, playback resumes here. In video mode, resumePlayback waits for
        // onSurfaceReady.
        if(!videoMode) {
            resumePlayback();
        }

        if(listLoaded) {
            startProgressUpdates();
        }
        else if(getIntent().getBooleanExtra(IntentConstants.extraResumePlaylist, false)) {
            // Resuming a playlist takes the service's current song without sending a new list.
            setVideoVisible(true);
            listLoaded = true;
            loadCurrentSong();
            if (audioService != null) {
                currentMedia = audioService.getCurrentMedia();
            }
            hidePreloader();

        }
        else {
            setMediaList(app.getMediaList(0));
        }
    }

    /**
     * Sizes the square cover once, after the first layout pass. The side is the screen height
     * minus the root view's measured height, capped at the screen width. Example: a 1080 by 1920
     * screen with a root measuring 1000 gives 920, which is under the 1080 cap.
     */
    protected void measureLayout() {
        final DisplayMetrics metrics = LayoutUtils.getDisplayMetrics(BaseSongActivity.this);
        final int screenWidth = metrics.widthPixels,
                screenHeight = metrics.heightPixels;

        LayoutUtils.addGlobalLayoutListener(rootView, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so this runs only once, even though the size
                // changes below cause another layout pass.
                LayoutUtils.removeGlobalLayoutListener(rootView, this);
                int coverHeight = screenHeight - rootView.getMeasuredHeight();
                coverSize = coverHeight > screenWidth ? screenWidth : coverHeight;

                ViewGroup.LayoutParams layoutParams = coverWrapper.getLayoutParams();
                layoutParams.width = coverSize;
                layoutParams.height = coverSize;
                coverWrapper.requestLayout();
                // The tag keeps the size for applySong's sliding overlay and for restoring the
                // cover after landscape.
                coverWrapper.setTag(coverSize);

                layoutParams = coverImage.getLayoutParams();
                layoutParams.width = coverSize;
                layoutParams.height = coverSize;
                coverImage.requestLayout();

                layoutParams = rootView.getLayoutParams();
                // The root is then pinned to the full screen height.
                layoutParams.height = screenHeight;
                rootView.requestLayout();
            }
        });
    }

    /**
     * Replaces a blank title with the default artist name and a blank album with the default song
     * title, changing the media object itself.
     */
    protected void fillDefaultText(Media media) {
        if (StringUtils.isBlank(media.getTitle())) {
            media.setTitle(getString(R.string.default_artist_name));
        }
        if (StringUtils.isBlank(media.getAlbum())) {
            media.setAlbum(getString(R.string.default_song_title));
        }
    }

    /**
     * Shows the service's current song and its cover, then starts progress updates. The cover
     * view's tag holds the last URL loaded, so the same URL is not fetched twice. A null URL
     * always goes through and ends on the default cover.
     */
    protected void loadCurrentSong() {
        if(audioService != null) {
            Media currentSong = audioService.getCurrentMedia();
            if(currentSong != null) {
                showMedia(currentSong);
                String coverUrl = currentSong.getImagePath();
                if (coverUrl == null || !coverUrl.equals(coverImage.getTag())) {
                    coverImage.setTag(coverUrl);
                    if (StringUtils.isBlank(coverUrl)) {
                        showDefaultCover();
                    } else {
                        Picasso.with(this)
                                .load(MessengerUtils.toUri(coverUrl))
                                .error(R.drawable.default_cover)
                                .fit()
                                .centerCrop()
                                .into(coverImage);
                    }
                }
                startProgressUpdates();
            }
        }
    }

    /**
     * Entering the idle state while playing brings in the logo under the ON_PAUSE mode and shows
     * the play button unselected.
     */
    @Override
    protected void onIdleStateChanged(boolean idle) {
        super.onIdleStateChanged(idle);
        if(idle && audioService.isPlaying()) {
            if(videoVisible && logoState == MessageConstants.VideoState.ON_PAUSE.intValue()) {
                animateLogo(true);
            }
            getPlayButton().setSelected(false);
        }
    }

    /**
     * Loads the bundled default cover, fitted and center-cropped, into coverImage.
     */
    protected void showDefaultCover() {
        Picasso.with(this)
                .load(R.drawable.default_cover)
                .error(R.drawable.default_cover)
                .fit()
                .centerCrop()
                .into(coverImage);
    }

    /**
     * Touch handling for the skip buttons. A tap skips forward for direction 1 and back for any
     * other value. A long press seeks relative to the current position by the direction value.
     */
    protected class SwipeNavTouchListener extends LongPressTouchListener {

        private int direction;

        protected SwipeNavTouchListener(int direction) {
            super(BaseSongActivity.this);
            this.direction = direction;
        }

        @Override
        public void onTap(View view) {
            stopPlaybackIfActive();
            if(coverTransitioning) {
                resetCover();
            }
            // Clearing uiHandler stops the progress loop until startProgressUpdates runs again.
            uiHandler.removeCallbacksAndMessages(null);
            if (direction == 1) {
                playNext();
            }
            else {
                playPrevious();
            }
        }

        @Override
        public void onLongPress(View view) {
            stopPlaybackIfActive();
            audioService.seekRelative(direction);
            startProgressUpdates();
        }

        /**
         * Every touch event resets a pending cover slide, and lifting the finger starts playback.
         * Both happen before the base listener decides between tap and long press.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            stopPlaybackIfActive();
            if(coverTransitioning) {
                resetCover();
            }
            if (audioService != null && event.getAction() == MotionEvent.ACTION_UP) {
                audioService.play();
            }
            return super.onTouch(v, event);
        }
    }

    /**
     * Tracks the skip, asks the service to skip forward and detaches the video surface; the new
     * song arrives later through a MediaState event. currentMedia still holds the previous song at
     * this point, so the box is refreshed for that song.
     */
    private void playNext() {
        if (audioService != null) {
            AnalyticsTracker.getInstance().trackEvent("Player", "Next");

            audioService.skipNext(true);
            stopVideoSurface();
            if(currentMedia != null && currentMedia.getMediaType().equalsIgnoreCase("2")) {
                updateSoundcloudBox();
            }
        }
    }

    /**
     * Counterpart to playNext, without the soundcloudBox refresh.
     */
    private void playPrevious() {
        if (audioService != null) {
            AnalyticsTracker.getInstance().trackEvent("Player", "Prev");

            audioService.skipPrevious(true);
            stopVideoSurface();
        }
    }

    /**
     * Brings the service back into a usable state after the surface appears or the service
     * connects, with each branch running after 100 ms. A pending index rebuilds the playlist
     * without auto-play. A paused song with a position is sought back to that position. A restart
     * request goes back to 0.
     */
    protected void resumePlayback() {
        if (pendingIndex > -1) {
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (audioService != null && audioService.getCurrentMedia() != null) {
                        Long songId = audioService.getCurrentMedia().getId();
                        ArrayList<Media> playlist = app.getMediaList(0);
                        int index = mediaIndex;
                        if (playlist == null) {
                            return;
                        }

                        // With an unknown index, the service's current song is looked up by id,
                        // falling back to 0.
                        if (index == -1) {
                            index = 0;
                            for(int i = 0, size = playlist.size(); i < size; i++) {
                                if(playlist.get(i).getId().equals(songId)) {
                                    index = i;
                                    break;
                                }
                            }
                        }

                        String currentTag = getIntent().getStringExtra(IntentConstants.extraPlaylistTag);
                        audioService.setSuppressAutoPlay(false);
                        audioService.playPlaylist(playlist, index, currentTag,
                                false, videoMode, false, listPosition, sourceTag);
                        if(audioService != null && repeatMode != null) {
                            audioService.setRepeatMode(repeatMode);
                        }

                        onPlaylistUpdated();
                        pendingIndex = -1;
                    }
                }
            }, 100);
        }
        else if (audioService.getCurrentPosition() > 0 && !audioService.isPlaying() && !restartPending) {
            final int position = audioService.getCurrentPosition();
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Play followed at once by pause leaves the service paused at the saved
                    // position.
                    audioService.seekTo(position);
                    audioService.play();
                    audioService.pause();
                    animateLogo(true);
                }
            }, 100);
        }
        else if(restartPending) {
            restartPending = false;
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioService.seekTo(0);
                    audioService.play();
                    audioService.pause();
                    animateLogo(true);
                    startProgressUpdates();
                }
            }, 100);
        }
    }

    /**
     * Prepares the video surface with translucent pixels and media-overlay ordering. Its callbacks
     * attach the surface when it is created and detach it when it is destroyed.
     */
    protected void setupSurface() {
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.setZOrderMediaOverlay(true);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                onSurfaceReady();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                stopVideoSurface();
            }
        });
    }

    /**
     * Attaches the surface once the service is bound and resumes playback. 100 ms later it resizes
     * the video and pins its frame to the bottom right with 10 dp margins. Before the bind
     * completes, it retries every 100 ms.
     */
    protected void onSurfaceReady() {
        if(audioService != null) {
            audioService.setVideoSurface(surfaceHolder);

            resumePlayback();
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCoverSize();
                    FrameLayout.LayoutParams params =
                            new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                    params.gravity = Gravity.RIGHT | Gravity.BOTTOM;

                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                    params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

                    if (videoFrameLayout != null) {
                        videoFrameLayout.setLayoutParams(params);
                    }
                }
            }, 100);
        }
        else {
            // the service is not bound yet, try again shortly
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSurfaceReady();
                }
            }, 100);
        }
    }

    /**
     * Looks up the views of activity_song. It must run after setContentView and before
     * bindListeners, which uses these fields; preloader is looked up separately in onCreate. One
     * swipe listener on the cover and the tap-pause button maps right swipes to previous and left
     * swipes to next.
     */
    protected void bindViews() {
        rootView = (LinearLayoutRootView) findViewById(R.id.root_view);
        actionBar = (ABView) findViewById(R.id.ab_view);
        actionBar.setTitleMargin(0);
        coverWrapper = (FrameLayout) findViewById(R.id.cover_wrapper);
        coverImage = (ImageView) findViewById(R.id.iv_cover);
        playButton = (ImageButton) findViewById(R.id.btn_left);
        elapsedText = (TextView) findViewById(R.id.elapsed);
        remainingText = (TextView) findViewById(R.id.remaining);
        seekWrapper = (ViewGroup) findViewById(R.id.seek_wrapper);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        primaryTitle = (TextView) findViewById(R.id.tv_primary);
        secondaryTitle = (TextView) findViewById(R.id.tv_secondary);
        primaryEdit = (MMEditText) findViewById(R.id.et_primary);
        secondaryEdit = (MMEditText) findViewById(R.id.et_secondary);
        topWrapper = (FrameLayout) findViewById(R.id.top_wrapper);
        tabsStub = (ViewStub) findViewById(R.id.tabs_stub);
        playBarStub = (ViewStub) findViewById(R.id.play_bar_stub);
        removePhotoButton = (ImageButton) findViewById(R.id.ib_remove_photo);
        tapPauseButton = (ImageButton) findViewById(R.id.ib_tap_pause);
        surfaceView = (SurfaceView) rootView.findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();
        youtubeLogo = (ImageView) findViewById(R.id.iv_youtube);
        downloadButton = (ImageView) findViewById(R.id.video_download);
        soundcloudBox = findViewById(R.id.soundcloud_box);
        videoPlaceholder = (FrameLayout) rootView.findViewById(R.id.video_placeholder);
        videoFrameLayout = (FrameLayout) rootView.findViewById(R.id.video_frame_layout);
        firstFrame = (ImageView) rootView.findViewById(R.id.first_frame);
        firstFrameLayout = (FrameLayout) rootView.findViewById(R.id.first_frame_layout);
        commentEdit = (CommentEditText) findViewById(R.id.et_comment);
        feedbackText = (TextView) findViewById(R.id.tv_feedback);
        tipsImage = (ImageView) findViewById(R.id.feedback_tipssy);

        SwipeTouchListener swipeListener = new SwipeTouchListener(new SwipeTouchListener.SwipeListener() {
            @Override
            public void onSwipeUp(View view) {
            }

            @Override
            public void onSwipeRight(View view) {
                // Swipes only navigate when the subclass provides the matching button.
                if (getPrevButton() != null) {
                    stopPlaybackIfActive();
                    if(coverTransitioning) {
                        resetCover();
                    }
                    if(uiHandler != null) {
                        uiHandler.removeCallbacksAndMessages(null);
                    }

                    playPrevious();
                }
            }

            @Override
            public void onSwipeLeft(View view) {
                if (getNextButton() != null) {
                    stopPlaybackIfActive();
                    if(coverTransitioning) {
                        resetCover();
                    }
                    if(uiHandler != null) {
                        uiHandler.removeCallbacksAndMessages(null);
                    }
                    playNext();
                }
            }

            @Override
            public void onSwipeDown(View view) { }
        });
        coverWrapper.setOnTouchListener(swipeListener);
        tapPauseButton.setOnTouchListener(swipeListener);
    }

    /**
     * Wires the title edits, download button, seek bar, play, repeat and skip buttons, double-tap
     * editing and the tap-pause button. bindViews must have run first.
     */
    protected void bindListeners() {
        primaryEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updatePlaceholder(primaryEdit, primaryTitle, s);
            }
        });

        secondaryEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updatePlaceholder(secondaryEdit, secondaryTitle, s);
            }
        });

        // Focus on either title edit records the service's current song under TAG_MEDIA and asks
        // the service to stop after it. Losing focus calls onEditFocusLost and lifts the stop.
        MMEditText.FocusListener editListener = new MMEditText.FocusListener() {
            @Override
            public void onFocusChanged2(boolean hasFocus) {
                if(audioService != null) {
                    if (hasFocus) {
                        primaryEdit.setTag(R.id.TAG_MEDIA, audioService.getCurrentMedia());
                    } else {
                        onEditFocusLost();
                    }
                    audioService.setStopAfterCurrent(hasFocus);
                }
            }
        };

        primaryEdit.setListener(editListener);
        secondaryEdit.setListener(editListener);

        // Looks up a purchase URL for the shown song and opens it in a browser. An empty URL and
        // any error response do nothing.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareRequest != null) {
                    shareRequest.cancel();
                }

                if(currentMedia != null) {
                    shareRequest = PurchaseRequest.forPurchase(currentMedia.getAlbum(),
                            currentMedia.getTitle(),
                                new Response.Listener() {
                                    public void handleUrl(JSONObject jsonObject) {
                                        String url = jsonObject.optString("url");
                                        if (TextUtils.isEmpty(url)) {
                                            return;
                                        }
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW
                                                , Uri.parse(url));
                                        startActivity(browserIntent);
                                    }

                                    @Override
                                    public void onResponse(Object jsonObject) {
                                        handleUrl((JSONObject) jsonObject);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                    }
                                });
                    requestQueue.add(shareRequest);
                }
            }
        });

        // On focus, non-empty text gets its cursor moved to the end 80 ms later.
        View.OnFocusChangeListener saveListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if(hasFocus) {
                    EditText editText = (EditText) v;
                    if (editText.getText().length() > 0) {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UiUtils.moveCursorToEnd((EditText) v);
                            }
                        }, 80);
                    }
                }
            }
        };
        primaryEdit.setOnFocusChangeListener(saveListener);
        secondaryEdit.setOnFocusChangeListener(saveListener);

        if (MessengerUtils.isLollipopOrLater()) {
            seekBar.setSplitTrack(false);
        }

        // While dragging, the times follow the thumb. Example: a 200000 ms song at progress 25
        // shows "00:50" elapsed and "-02:30" remaining.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(audioService != null) {
                    long duration = audioService.getDuration();
                    float progressPercent = ((float) progress / 100f);
                    elapsedText.setText(DateUtils.formatElapsedTime(timeBuilder, (long) (duration * progressPercent / 1000f)));
                    remainingText.setText(String.format("-%s", DateUtils.formatElapsedTime(timeBuilder, (long) (duration * (1.0f - progressPercent) / 1000f))));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            // Releasing the thumb seeks by percent when online and stops playback when offline.
            // seeking is cleared either way, so the loop resumes.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(audioService != null) {
                    AnalyticsTracker.getInstance().trackEvent("Player", "Scrub");

                    if (MessengerUtils.checkInternetConnection(BaseSongActivity.this)) {
                        audioService.seekToPercent(seekBar.getProgress());
                    } else {
                        audioService.stopPlayback();
                    }
                }
                seeking = false;
            }
        });

        // The button's selected state stands for playing. Selected and playing pauses. Selected
        // while the preloader runs flips userPaused. Unselected either flips userPaused during
        // loading or starts playback.
        getPlayButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioService != null) {
                    if (v.isSelected()) {
                        if (audioService.isPlaying()) {
                            AnalyticsTracker.getInstance().trackEvent("Player", "Pause");
                            if (videoVisible && logoState == MessageConstants.VideoState.ON_PAUSE.intValue()) {
                                animateLogo(true);
                            }
                            audioService.pause();
                            v.setSelected(false);
                        } else if (preloader.getVisibility() == View.VISIBLE) {
                            if (logoState == MessageConstants.VideoState.ON_PAUSE.intValue()) {
                                animateLogo(false);
                            }
                            // userPaused decides whether playback starts by itself once loading
                            // finishes.
                            userPaused = !userPaused;
                            audioService.setSuppressAutoPlay(userPaused);
                            autoPlay = userPaused ? false : true;
                        }
                    } else {
                        if (logoState == MessageConstants.VideoState.ON_PAUSE.intValue()) {
                            animateLogo(false);
                        }
                        if (!audioService.isPlaying()) {
                            if (preloader.getVisibility() == View.VISIBLE) {
                                userPaused = !userPaused;
                                audioService.setSuppressAutoPlay(userPaused);
                                autoPlay = userPaused ? false : true;
                            }
                            else {
                                AnalyticsTracker.getInstance().trackEvent("Player", "Play");
                                audioService.play();
                                v.setSelected(true);
                            }
                        }
                    }
                }
            }
        });

        ImageView repeatButton = getRepeatButton();
        if(repeatButton != null) {
            repeatButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (audioService == null) {
                                return;
                            }

                            // The context menu is registered only around showContextMenu, so a
                            // long press on the root view does not open it. The tag tells
                            // onCreateContextMenu to add the repeat items.
                            rootView.setTag(R.id.TAG_CONTEXT_MENU_ID, CONTEXT_MENU_TAG);
                            registerForContextMenu(rootView);
                            rootView.showContextMenu();
                            unregisterForContextMenu(rootView);
                        }
                    });
        }

        ImageView nextButton = getNextButton();
        if (nextButton != null) {
            nextButton.setOnTouchListener(new SwipeNavTouchListener(1));
        }

        ImageView prevButton = getPrevButton();
        if (prevButton != null) {
            prevButton.setOnTouchListener(new SwipeNavTouchListener(-1));
        }

        // onDown returns true so the detector also sees the second tap. The touch listener below
        // feeds it only while the edit is unfocused, so a double tap focuses the edit, while a
        // focused edit handles touches normally.
        final GestureDetector gestureDetector =
                new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        primaryEdit.requestFocus();
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        UiUtils.moveCursorToEnd(primaryEdit);
                        return true;
                    }
                });

        primaryEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !v.equals(getCurrentFocus()) && gestureDetector.onTouchEvent(event);
            }
        });

        final GestureDetector gestureDetector2 =
                new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        secondaryEdit.requestFocus();
                        return true;
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        UiUtils.moveCursorToEnd(secondaryEdit);
                        return true;
                    }
                });

        secondaryEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !v.equals(getCurrentFocus()) && gestureDetector2.onTouchEvent(event);
            }
        });

        // Acts only in portrait. With the comment edit open, it hides the keyboard and closes the
        // comment 100 ms later. Otherwise it toggles playback, unless the text style overlay is
        // showing.
        tapPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    if(commentEdit != null && commentEdit.getVisibility() == View.VISIBLE) {
                        UiUtils.hideKeyboard(BaseSongActivity.this, commentEdit);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideComment(false);
                            }
                        }, 100);
                    } else {
                        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) return;
                        togglePlayback();
                    }

                }
            }
        });
    }

    /**
     * Finishes the activity, with the closing animation when asked.
     */
    protected void closeActivity(boolean animate) {
        finish();
        if (animate) {
            overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
        }
    }

    /**
     * Shows the video frame, surface and placeholder only in video mode. Any other call hides them
     * and fades the logo out. videoVisible is not changed here.
     */
    protected void setVideoVisible(boolean visible) {
        if(videoMode && visible) {
            videoFrameLayout.setVisibility(View.VISIBLE);
            if (surfaceView != null) {
                surfaceView.setVisibility(View.VISIBLE);
            }
            videoPlaceholder.setVisibility(View.VISIBLE);
        }
        else {
            videoFrameLayout.setVisibility(View.GONE);
            if (surfaceView != null) {
                surfaceView.setVisibility(View.GONE);
            }

            videoPlaceholder.setVisibility(View.GONE);
            animateLogo(false);
        }
    }

    /**
     * Hides the comment edit and unlocks orientation when video is visible. It points the action
     * bar's left action back at onBackPressed and, when asked, fades the feedback text in.
     */
    protected void hideComment(boolean animate) {
        commentEdit.setVisibility(View.GONE);
        if(videoVisible) {
            unlockOrientation();
        }
        actionBar.setLeftAction(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        if(animate) {
            showTitleAnimation();
        }
    }

    /**
     * Fades feedbackText in over 500 ms after a 500 ms delay and makes it visible when the
     * animation ends. Blank or missing text skips the fade.
     */
    protected void showTitleAnimation() {
        if(feedbackText != null && StringUtils.isNotBlank(feedbackText.getText())) {
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setStartOffset(500);
            animation.setDuration(500);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    feedbackText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            feedbackText.setAnimation(animation);
        }
    }

    /**
     * Releases the portrait lock set in onCreate and applySong, but only in video mode and while
     * the comment edit is not visible.
     */
    protected void unlockOrientation() {
        if(videoMode && commentEdit.getVisibility() != View.VISIBLE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Shows and animates the loading indicator, hides soundcloudBox and clears the video
     * backgrounds. The seek bar is disabled unless a playlist is being resumed. hidePreloader
     * undoes these steps.
     */
    protected void showPreloader() {
        if (preloader != null) {
            preloader.setVisibility(View.VISIBLE);
            soundcloudBox.setVisibility(View.GONE);
            if (!preloaderStarted) {
                preloaderStarted = true;
                preloader.setBackgroundResource(R.drawable.preloader);
                preloaderAnim = (AnimationDrawable) preloader.getBackground();
                preloaderAnim.start();
            }
        }
        videoPlaceholder.setBackgroundColor(getResources().getColor(R.color.transparent));

        // setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (MessengerUtils.isJellyBeanOrLater()) {
            videoFrameLayout.setBackground(null);
        }
        else {
            videoFrameLayout.setBackgroundDrawable(null);
        }

        if(!getIntent().getBooleanExtra(IntentConstants.extraResumePlaylist, false)) {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Hides the loading indicator, restores the video frame drawable and the black placeholder,
     * and marks video visible when the service's song is type "1". It then refreshes soundcloudBox
     * and enables the seek bar. Null checks let it run even when views are missing.
     */
    protected void hidePreloader() {
        if (preloader != null) {
            preloader.setVisibility(View.GONE);
        }
        if(videoFrameLayout != null) {
            if (MessengerUtils.isJellyBeanOrLater()) {
                videoFrameLayout.setBackground(getResources().getDrawable(R.drawable.video_frame));
            } else {
                videoFrameLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.video_frame));
            }
        }
        if (audioService != null && audioService.getCurrentMedia() != null &&  audioService.getCurrentMedia().getMediaType() != null && audioService.getCurrentMedia().getMediaType().equals("1")) {
            videoVisible = true;
        }
        if(videoPlaceholder != null) {
            videoPlaceholder.setBackgroundColor(getResources().getColor(R.color.black));
        }
        updateSoundcloudBox();
        if(seekBar != null) {
            seekBar.setEnabled(true);
        }
    }

    protected ImageView getRepeatButton() {
        return null;
    }

    protected ImageView getPrevButton() {
        return null;
    }

    protected ImageView getNextButton() {
        return null;
    }

    protected View getPlayButton() {
        return playButton;
    }

    /**
     * Resets by stopping playback through stopPlaybackIfActive.
     */
    @Override
    public void reset() {
        stopPlaybackIfActive();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4:
                if (resultCode == RESULT_OK) {
                    if(videoFrameLayout.getVisibility() != View.VISIBLE) {
                        setVideoVisible(true);
                    }

                    Uri uri = data == null ? null : (Uri) data.getParcelableExtra(CropImage.CROPPED_URI);
                    if (uri != null) {
                        String url = uri.toString().replace("file://", "");
                        LabelHolder event = new LabelHolder(url);
                        BusHolder.getBus().post(event);
                        if (audioService != null) {
                            audioService.setCurrentMediaPath(url);
                        }
                        onCoverLoaded(url, true);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        stopPlaybackIfActive();
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    /**
     * Switches between fullscreen video in landscape and the normal layout in portrait, keeping
     * the screen on in both.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (configuration == null) {
            return;
        }
        // Outside video mode, the surface is detached on every configuration change.
        if(!videoMode) {
            stopVideoSurface();
        }
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                UiUtils.hideKeyboard(this, getWindow().getDecorView().findViewById(android.R.id.content));
                stopPlaybackIfActive();

                if (actionBar != null) {
                    actionBar.setVisibility(View.GONE);
                }
                ImageView repeatButton = getRepeatButton();
                if(repeatButton != null) {
                    repeatButton.setVisibility(View.GONE);
                }
                rootView.setBackgroundColor(Color.BLACK);
                if (downloadButton != null) {
                    downloadButton.setVisibility(View.GONE);
                }
                if (youtubeLogo != null) {
                    youtubeLogo.setImageResource(R.drawable.full_screenyt);
                    animateLogo(true);
                }
                if (removePhotoButton != null && removePhotoButton.getVisibility() == View.VISIBLE) {
                    removePhotoButton.setVisibility(View.GONE);
                }
                if (seekBar != null) {
                    seekBar.setVisibility(View.GONE);
                }
                if(playBar != null) {
                    playBar.setVisibility(View.GONE);
                }

                // Below API 16 the window fullscreen flag is used; later versions hide the status
                // bar through system UI visibility.
                if (Build.VERSION.SDK_INT < 16) {
                    getWindow()
                            .setFlags(
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    View decorView = getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                    decorView.setSystemUiVisibility(uiOptions);
                }

                // The video fills the screen, with the status bar height added back in dp.
                // Example: a screenHeightDp of 360 and a 24 dp status bar give 384 dp.
                int visibleHeight =
                        MessengerUtils.dpToPx(this, configuration.screenHeightDp + statusBarHeight);

                int visibleWidth =
                        MessengerUtils.dpToPx(this, configuration.screenWidthDp);

                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(visibleWidth,
                                visibleHeight);
                layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                surfaceView.setLayoutParams(layoutParams);
                videoPlaceholder.setLayoutParams(layoutParams);
                videoFrameLayout.setLayoutParams(layoutParams);
                LinearLayout.LayoutParams coverParams =
                        (LinearLayout.LayoutParams) coverWrapper.getLayoutParams();
                coverParams.height = visibleHeight;
                coverParams.width = visibleWidth;
                coverWrapper.setLayoutParams(coverParams);
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                // The logo is reset to transparent and made visible. It is then faded in when the
                // mode is ALWAYS or the service is paused.
                youtubeLogo.animate().setDuration(0).alpha(0).start();
                youtubeLogo.setVisibility(View.VISIBLE);
                if (actionBar != null) {
                    actionBar.setVisibility(View.VISIBLE);
                }

                if(getRepeatButton() != null) {
                    getRepeatButton().setVisibility(View.VISIBLE);
                }

                if (rootView != null) {
                    rootView.setBackgroundColor(getResources().getColor(R.color.white));
                }

                if(youtubeLogo != null) {
                    youtubeLogo.setImageResource(R.drawable.song_yt);
                    animateLogo(logoState == MessageConstants.VideoState.ALWAYS.intValue() ||
                            audioService != null && !audioService.isPlaying());
                }
                if(downloadButton != null && downloadVisible) {
                    downloadButton.setVisibility(View.VISIBLE);
                }
                if(removePhotoButton != null && showRemovePhoto) {
                    removePhotoButton.setVisibility(View.VISIBLE);
                }
                videoVisible = true;
                if (seekBar != null) {
                    seekBar.setVisibility(View.VISIBLE);
                }
                if(playBar != null) {
                    playBar.setVisibility(View.VISIBLE);
                }
                if (Build.VERSION.SDK_INT < 16) {
                    getWindow()
                            .clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    View decorView = getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
                    decorView.setSystemUiVisibility(uiOptions);
                }

                // updateCoverSize redoes the portrait video size before the frame goes back to the
                // bottom right with 10 dp margins.
                updateCoverSize();

                FrameLayout.LayoutParams params =
                        new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;

                DisplayMetrics metrics = getResources().getDisplayMetrics();
                params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
                params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

                if (videoFrameLayout != null) {
                    videoFrameLayout.setLayoutParams(params);
                }

                // The cover wrapper gets back the square side that measureLayout stored in its
                // tag, centered horizontally. A tag of 0 leaves the wrapper as it is.
                if((Integer) coverWrapper.getTag() != 0) {
                    LinearLayout.LayoutParams coverParams =
                            (LinearLayout.LayoutParams) coverWrapper.getLayoutParams();
                    coverParams.gravity = Gravity.CENTER_HORIZONTAL;
                    coverParams.height = (Integer) coverWrapper.getTag();
                    coverParams.width = (Integer) coverWrapper.getTag();
                    coverWrapper.setLayoutParams(coverParams);
                }
                FrameLayout.LayoutParams frameParams =
                        (FrameLayout.LayoutParams) coverImage.getLayoutParams();

                frameParams.gravity = Gravity.CENTER;

                if(coverImage != null) {
                    coverImage.setLayoutParams(frameParams);
                }
                break;
            }
        }
    }

    /**
     * Every item goes through applyRepeatMenu, Cancel included; applyRepeatMenu ignores titles it
     * does not know.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        applyRepeatMenu(item);
        return true;
    }

    /**
     * After the repeat menu closes, orientation is unlocked again if video shows with no preloader
     * or first frame over it.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        if(videoVisible && preloader.getVisibility() == View.GONE && firstFrame.getVisibility() == View.GONE) {
            unlockOrientation();
        }
    }

    /**
     * Sets up the screen in a fixed order. Layout, portrait lock and keep-screen-on come first,
     * then intent extras and preferences and the song to show. Views, hooks, the surface,
     * listeners and measuring follow, then the event subscriber, the service start and the
     * preloader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        sourceTag = getIntent().getStringExtra(IntentConstants.extraSongContext);
        ytEnabled = Prefs.getBooleanPref("yt.video", true);
        logoState = Prefs.getIntegerPref("yt.logo.visibility", Session.DEFAULT_LOGO_VISIBILITY);

        if(sourceTag != null) {
            if (sourceTag.equals("Now Playing page")) {
                AnalyticsTracker.getInstance().trackScreen(sourceTag);
            } else {
                AnalyticsTracker.getInstance().trackScreen(sourceTag.concat(" - Single song"));
            }
        }

        // The platform's status_bar_height dimension, converted to dp; a missing resource leaves
        // the value at 0.
        int statusBarHeightResourceId = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightResourceId > 0) {
            statusBarHeight =
                    MessengerUtils.pxToDp(this,
                            getResources().getDimensionPixelSize(statusBarHeightResourceId));
        }

        requestQueue = MessengerUtils.createRequestQueue(this);
        preloader = (ImageView) findViewById(R.id.iv_preloader);

        int listPos = getIntent().getIntExtra(IntentConstants.extraListPosition, -1);

        listPosition = listPos != -1 ? String.valueOf(listPos) : "-";

        // Without an index extra, the field becomes -1 here. The lookup below reads the same extra
        // with default 0, so a non-empty list still sets the field to 0 and shows its first song.
        // An out-of-range index leaves the field as read and falls back to the parcelled media.
        mediaIndex = getIntent().getIntExtra(IntentConstants.extraIndex, -1);

        mediaList = app.getMediaList(0);
        Media extra = getIntent().getParcelableExtra(IntentConstants.extraMedia);
        Media fromList = null;
        if (mediaList != null) {
            int mediaIndex = getIntent().getIntExtra(IntentConstants.extraIndex, 0);
            if (mediaIndex != -1 && mediaIndex < mediaList.size()) {
                this.mediaIndex = mediaIndex;
                fromList = mediaList.get(mediaIndex);
            }
        }

        if (fromList != null) {
            currentMedia = fromList;
        } else {
            currentMedia = extra;
        }

        // Runs of whitespace in album and title are collapsed before anything shows them.
        if (currentMedia != null) {
            currentMedia.setAlbum(MessengerUtils.collapseWhitespace(currentMedia.getAlbum()));
            currentMedia.setTitle(MessengerUtils.collapseWhitespace(currentMedia.getTitle()));
        }

        // Video mode needs the preference to be on. Beyond that, either the media is type "1" (the
        // field starts true) or the intent's extraIsYoutube flag is set.
        videoMode = ytEnabled && (videoMode &&
                currentMedia != null && currentMedia.getMediaType().equals("1") ||
                getIntent().getBooleanExtra(IntentConstants.extraIsYoutube, false));

        if (savedInstanceState != null) {
            tmpImagePath = savedInstanceState.getString("tmp_image_path");
            originalImagePath = savedInstanceState.getString("original_image_path");
            videoFrameHeight = savedInstanceState.getInt("video_frame_height");
            videoFrameWidth = savedInstanceState.getInt("video_frame_width");
        }
        // bindViews must come before everything that touches views. bindListeners and
        // measureLayout need the bound fields, and updateCoverSize needs the surface.
        bindViews();
        initExtras();
        updateSoundcloudBox();

        setupSurface();
        bindListeners();
        measureLayout();

        if (fromList != null) {
            showMedia(fromList);
        }
        updateCoverSize();

        if (!getIntent().getBooleanExtra(IntentConstants.extraNoTransition, false)) {
            overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }

        // Subscriber for the whole activity lifetime. Song changes go to applySong; the other
        // handlers keep the play button, progress, video frame, logo and preloader in line with
        // the service.
        BusHolder.getBus().register(audioEventSubscriber = new Object() {
            @Subscribe
            public void onSongChanged(final MediaState event) {
                applySong(event);
            }

            @Subscribe
            public void onAudioStateChanged(final FlaggedText state) {
                // A selected state starts the progress loop and removes the still first frame.
                // Otherwise the loop is stopped and the play button deselected. When dirty, the
                // seek bar also shows full for 100 ms and then resets to 0.
                if(state.selected) {
                    startProgressUpdates();
                    firstFrame.setVisibility(View.GONE);
                    firstFrameLayout.setVisibility(View.GONE);
                }
                else {
                    uiHandler.removeCallbacksAndMessages(null);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getPlayButton().setSelected(false);
                            if (state.dirty) {
                                seekBar.setProgress(100);
                                new android.os.Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekBar.setProgress(0);
                                    }
                                }, 100);
                            }
                        }
                    });
                }
            }

            @Subscribe
            public void onNewMessages(UploadState info) {
                // Notification dialogs only appear while resumed and for enabled messages.
                if(resumed && info.isEnabled()) {
                    UiUtils.showNotificationDialog(BaseSongActivity.this, info.priority, info.title, info.defaultId, info.timestamp, getSupportFragmentManager());
                }
            }

            // A lost connection stops the loading indicator and hides the video frame.
            @Subscribe
            public void onNoInternet(ConnectionLostEvent event) {
                hidePreloader();
                videoFrameLayout.setVisibility(View.GONE);
            }

            @Subscribe
            public void onVideoIsOn(NameHolder event) throws IOException {
                // With auto-play, a "listen" session is stored and a play is tracked. Without it,
                // the first frame of the video at event.name is read, scaled to the video size in
                // pixels and shown as a still, and the logo is shown. With auto-play, the logo is
                // shown only in ALWAYS mode.
                if (autoPlay && currentMedia != null) {
                    AnalyticsTracker.getInstance().storePendingSession(
                            "listen",
                            Arrays.asList(currentMedia.getGenre(),
                                    currentMedia.getAlbum(),
                                    currentMedia.getTitle(),
                                    listPosition,
                                    sourceTag));
                    AnalyticsTracker.getInstance().trackMessage("play");
                }
                hidePreloader();
                if(!autoPlay) {
                    if(event != null && !TextUtils.isEmpty(event.name)) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(event.name, new HashMap<String, String>());
                            Bitmap bitmap =
                                    Bitmap.createScaledBitmap(
                                            retriever.getFrameAtTime(0),
                                            (int) (coverWidthDp * density),
                                            (int) (coverHeightDp * density),
                                            false);

                            firstFrameLayout.setVisibility(View.VISIBLE);
                            firstFrame.setVisibility(View.VISIBLE);
                            firstFrame.setImageBitmap(bitmap);

                        } catch (RuntimeException n) {
                            // no first frame could be read; the video shows without it
                        }
                        finally {
                            retriever.release();
                        }
                    }

                    animateLogo(true);
                }
                else if(logoState == MessageConstants.VideoState.ALWAYS.intValue()) {
                    animateLogo(true);
                }

                setVideoVisible(true);
                DisplayMetrics matrix = getResources().getDisplayMetrics();
                // The frame is made 4 dp larger than the surface in width and in height.
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, matrix);
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) videoFrameLayout.getLayoutParams();
                params.width = surfaceView.getWidth() + margin;
                params.height = margin + surfaceView.getHeight();
                videoFrameLayout.setLayoutParams(params);

                // Orientation is unlocked only when neither a first frame nor the comment edit
                // covers the video.
                if(firstFrame.getVisibility() == View.GONE && commentEdit.getVisibility() == View.GONE) {
                    unlockOrientation();
                }
                videoVisible = true;
            }

            @Subscribe
            public void onHideComment(CommentEditClosedEvent info) {
                hideComment(true);
            }

            @Subscribe
            public void onLocalMediaCorruptedEvent(LocalMediaCorruptedEvent info) {
               showPreloader();
            }
        });

        // The service is started only on a fresh creation. After recreation, only the bind in
        // onStart reaches it.
        if (savedInstanceState == null) {
            startService(new Intent(this, MusicAudioServiceForground.class));
        }
        if (isNetworkConnected()) {
            showPreloader();
        }
    }

    /**
     * For the repeat button's menu, it offers every mode except the current one, plus a Cancel
     * item. The off item is labelled shuffle-off while shuffling. Example: in repeat-one it lists
     * repeat off, shuffle, repeat all and cancel. Without a service it lists shuffle, repeat song,
     * repeat all and cancel.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (CONTEXT_MENU_TAG.equals(rootView.getTag(R.id.TAG_CONTEXT_MENU_ID))) {
            if (audioService != null) {
                MusicAudioServiceForground.RepeatMode repeatMode = this.repeatMode == null
                        ? audioService.getRepeatMode()
                        : this.repeatMode;
                if (!repeatMode.equals(MusicAudioServiceForground.RepeatMode.OFF)) {
                    if(repeatMode.equals(MusicAudioServiceForground.RepeatMode.SHUFFLE)) {
                        menu.add(R.string.button_shuffle_off);
                    }
                    else {
                        menu.add(R.string.button_repeat_off_button);
                    }
                }
                if (!repeatMode.equals(MusicAudioServiceForground.RepeatMode.SHUFFLE)) {
                    menu.add(R.string.button_shuffle);
                }
                if (!repeatMode.equals(MusicAudioServiceForground.RepeatMode.ONE)) {
                    menu.add(R.string.button_repeat_song_button);
                }
                if (!repeatMode.equals(MusicAudioServiceForground.RepeatMode.ALL)) {
                    menu.add(R.string.button_repeat_all_button);
                }
            }
            else {
                menu.add(R.string.button_shuffle);
                menu.add(R.string.button_repeat_song_button);
                menu.add(R.string.button_repeat_all_button);
            }

            menu.add(R.string.button_cancel_button);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the lifetime subscriber registered in onCreate.
        BusHolder.getBus().unregister(audioEventSubscriber);
        super.onDestroy();
    }

    /**
     * Dismisses open dialogs, hides the video and keyboard and unregisters the foreground
     * subscriber. In video mode it also pauses the service. A playing service is remembered for
     * onResume, and a paused one gets auto-play suppressed so it stays paused.
     */
    @Override
    protected void onPause() {
        resumed = false;
        rootView.setShouldInit(true);
        if(deletedDialog != null) {
            deletedDialog.dismiss();
            deletedDialog = null;
        }
        if(skipDialog != null) {
            skipDialog.dismiss();
            skipDialog = null;
        }
        if(infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        setVideoVisible(false);

        if(commentEdit != null) {
            UiUtils.hideKeyboard(BaseSongActivity.this, commentEdit);
        }
        BusHolder.getBus().unregister(pausedEventSubscriber);
        if (audioService != null && videoMode) {
            if(audioService.isPlaying()) {
                playingOnPause = true;
            }
            else {
                audioService.setSuppressAutoPlay(true);
            }
            audioService.pause();
        }
        // Cleared so loadMediaList runs again on the next resume.
        listRequested = false;
        super.onPause();
    }

    /**
     * Restores foreground state: it reinitialises the root view, refreshes content and registers
     * the tap subscriber. It then restores the keyboard state and the video, may resume playback,
     * and pushes the playlist back.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        if(rootView != null) {
            rootView.initialize();
        }
        refreshContent();


        BusHolder.getBus().register(pausedEventSubscriber = new Object() {

            @Subscribe
            public void onAudioPaused(TextTappedEvent event) {
                if (getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE && (overlayView == null || overlayView.getVisibility() != View.VISIBLE)) {
                    togglePlayback();
                }
            }
        });
        if (commentEdit != null) {
            if(commentEdit.getVisibility() == View.VISIBLE) {
                // An open comment edit gets the keyboard back after 300 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getWindow() != null) {
                            UiUtils.showKeyboard(BaseSongActivity.this, commentEdit);
                            getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        }
                    }
                }, 300);
            }
            else {
                UiUtils.hideKeyboard(BaseSongActivity.this, commentEdit);
            }
        }
        if(!MessengerUtils.isMarshmallowOrLater()) {
            MessengerUtils.checkInternetConnection(this);
        }


        if(preloader.getVisibility() != View.VISIBLE) {
            setVideoVisible(true);
        }
        if(audioService != null) {
            // && binds tighter than ||, so playback restarts 500 ms later in three cases. It was
            // playing at pause; or this is not a SongActivityCreate screen and auto-play is not
            // suppressed; or the song has a position, doze did not stop the audio and the network
            // is available. audioService is null here until a bind has completed.
            if(playingOnPause ||
                    !(this instanceof SongActivityCreate) &&
                    !audioService.isSuppressAutoPlay() ||
                    audioService.getCurrentPosition() > 0 && !app.isAudioStoppedByDoze() &&
                            NetworkUtils.isNetworkAvailable(this)) {
                new android.os.Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        audioService.play();
                    }
                }, 500);
            }
        }

        loadMediaList();
        playingOnPause = false;
    }

    /**
     * Saves the image paths when set, and the frame size, under the keys that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (tmpImagePath != null) {
            outState.putString("tmp_image_path", tmpImagePath);
        }
        if (originalImagePath != null) {
            outState.putString("original_image_path", originalImagePath);
        }
        if(videoFrameLayout != null) {
            outState.putInt("video_frame_width", videoFrameWidth);
            outState.putInt("video_frame_height", videoFrameHeight);
        }
    }

    /**
     * Binds to the audio service with flags 0, so the bind does not create the service; onCreate's
     * startService does that on a fresh start. Each connection hands over the service and runs
     * onServiceReady. The two ordered-broadcast receivers are registered after that.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService(
                new Intent(BaseSongActivity.this, MusicAudioServiceForground.class),
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        audioService = ((MusicAudioServiceForground.LocalBinder) service).getService();

                        onServiceReady();
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) { }
                }, 0);

        if(songDeletedReceiver == null) {
            songDeletedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopPlaybackIfActive();

                    // The extraDirectionPrev extra selects the outcome, defaulting to 1, and 3
                    // shows no dialog. A single song gets an OK dialog that closes the screen.
                    // Otherwise the dialog offers OK to close or Skip to move on.
                    final int action = intent.getIntExtra(IntentConstants.extraDirectionPrev, 1);

                    if(action != 3) {
                        if(intent.getBooleanExtra(IntentConstants.extraIsSingle, false)) {
                            stopPlaybackIfActive();
                            if(skipDialog == null && deletedDialog == null) {
                                if(infoDialog != null) {
                                    infoDialog.dismiss();
                                    infoDialog = null;
                                }

                                deletedDialog = new AlertDialog.Builder(BaseSongActivity.this)
                                        .setCancelable(false)
                                        .setMessage(R.string.song_deleted_dialog_body)
                                        .setNegativeButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                deletedDialog = null;
                                                closeActivity(true);
                                            }
                                        })
                                        .create();
                                deletedDialog.show();
                            }
                        }
                        else if(skipDialog == null && deletedDialog == null) {
                            if(infoDialog != null) {
                                infoDialog.dismiss();
                                infoDialog = null;
                            }
                            skipDialog = new AlertDialog.Builder(BaseSongActivity.this)
                                    .setCancelable(false)
                                    .setMessage(R.string.song_deleted_dialog_body)
                                    .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            skipDialog = null;
                                            closeActivity(true);
                                        }
                                    })
                                    .setNegativeButton(R.string.button_skip_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            skipDialog = null;
                                            // action 2 moves backwards, anything else skips forward
                                            if (action == 2) {
                                                audioService.skipPrevious(true);
                                            } else {
                                                audioService.skipNext(true);
                                            }
                                        }
                                    })
                                    .create();

                            stopPlaybackIfActive();
                            skipDialog.show();
                        }
                    }
                    // Marks the broadcast in its result extras as handled by a live screen, and
                    // stops lower-priority receivers from seeing it.
                    getResultExtras(true).putBoolean(IntentConstants.extraIsAlive, true);

                    abortBroadcast();
                }
            };
        }
        registerReceiver(songDeletedReceiver, new IntentFilter(IntentConstants.actionMediaPlaybackFailed));

        if(skipDeletedReceiver == null) {
            skipDeletedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    stopPlaybackIfActive();
                    // When a dialog is already open, the broadcast is consumed without showing
                    // another.
                    if(infoDialog != null || skipDialog != null || deletedDialog != null) {
                        abortBroadcast();
                        return;
                    }

                    infoDialog = new AlertDialog.Builder(BaseSongActivity.this)
                            .setCancelable(false)
                            .setMessage(R.string.song_deleted_dialog_body)
                            .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    infoDialog = null;
                                    closeActivity(true);
                                }
                            })
                            .create();
                    infoDialog.show();
                    abortBroadcast();
                }
            };
        }
        registerReceiver(skipDeletedReceiver, new IntentFilter(IntentConstants.actionGeneralError));

    }

    /**
     * Undoes onStart: it unbinds and unregisters both receivers, stops all handler work including
     * the progress loop, drops edit focus and the keyboard, and cancels a pending cover download.
     */
    @Override
    protected void onStop() {
        unbindService(serviceConnection);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is caught and printed here.
        try {
            unregisterReceiver(songDeletedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(skipDeletedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        backgroundHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
        primaryEdit.clearFocus();
        secondaryEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(primaryEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(secondaryEdit.getWindowToken(), 0);

        if (coverRequest != null && !coverRequest.isCanceled()) {
            coverRequest.cancel();
            coverRequest = null;
        }
        super.onStop();

    }

    /**
     * Starts the 250 ms progress loop, first removing all uiHandler work so only one loop runs.
     * Each pass updates the play button, and also the seek bar and times unless the user is
     * seeking. The loop ends when the service is null, because the runnable then does not post
     * itself again.
     */
    protected void startProgressUpdates() {
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    getPlayButton().setSelected(
                            audioService.isPlaying() || preloader.getVisibility() == View.VISIBLE && !userPaused);

                    if (!seeking) {
                        final long secondsTotal = audioService.getDuration();
                        final long secondsOffset = audioService.getCurrentPosition();

                        // Progress is position over duration in percent, capped at 100, and 0 for
                        // a zero duration. Example: 60000 ms of 240000 ms gives 25, with "01:00"
                        // elapsed and "-03:00" remaining.
                        if(secondsOffset <= secondsTotal) {
                            seekBar.setProgress(secondsTotal == 0
                                    ? 0
                                    : Math.min((int) (secondsOffset * 100 / secondsTotal), 100));

                            final long offsetInSeconds = secondsOffset / 1000;
                            String lastPlayedVideoId = Prefs.getStringPref("LAST_PLAYED_VIDEO_ID", "");
                            // From Session.FIVE seconds on, a song whose genre differs from the
                            // stored LAST_PLAYED_VIDEO_ID asks DBIntentService to update its view
                            // count. currentMedia is dereferenced here.
                            if (offsetInSeconds >= Session.FIVE.intValue() &&
                                    !lastPlayedVideoId.equals(currentMedia.getGenre()) &&
                                    currentMedia.getGenre() != null) {
                                startService(
                                        new Intent(BaseSongActivity.this, DBIntentService.class)
                                                .setAction(".ACTION_UPDATE_VIEW_COUNT")
                                                .putExtra(IntentConstants.extraMedia, currentMedia));

                            }
                            elapsedText.setText(DateUtils.formatElapsedTime(timeBuilder, offsetInSeconds));
                            remainingText.setText(String.format("-%s", DateUtils.formatElapsedTime(timeBuilder, (secondsTotal - secondsOffset) / 1000)));
                        }
                    }
                    uiHandler.postDelayed(this, 250);
                }
            }
        });
    }

    /**
     * Picasso callback whose success and error both go to an empty notifyDone. It is used for the
     * default cover after a failed download.
     */
    protected com.squareup.picasso.Callback coverCallback() {
        return new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                notifyDone();
            }

            @Override
            public void onError() {
                notifyDone();
            }

            private void notifyDone() {
            }
        };
    }

    /**
     * Moves on to the next cover as a temporary one.
     */
    protected void reloadCover() {
        loadNextCover(true);
    }

    /**
     * Downloads the cover at coverIndex and advances the index, wrapping to 0 after the last.
     * Example: with three URLs and index 2, it takes the third and sets the index to 0. A blank
     * URL is skipped after the index moves. A URL equal to the song's current cover moves on when
     * there are other URLs.
     */
    protected void loadNextCover(final boolean temporary) {
        if (coverUrls == null || coverUrls.size() == 0) {
            return;
        }
        final String url = coverUrls.get(coverIndex);

        if (coverIndex + 1 < coverUrls.size()) {
            coverIndex++;
        } else {
            coverIndex = 0;
        }
        if(StringUtils.isBlank(url)) {
            return;
        }

        if (currentMedia != null && url.equals(currentMedia.getComment())) {
            if(coverUrls.size() > 1) {
                reloadCover();
            }
            return;
        }

        // The callbacks check this reference and stop when it has been cleared.
        final WeakReference self = new WeakReference(this);

        // Only one download is kept: an older one that has not delivered yet is cancelled.
        if(coverRequest != null && !coverRequest.hasHadResponseDelivered()) {
            coverRequest.cancel();
        }
        coverRequest =
                new Request(Request.Method.GET, url,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (self.get() == null) {
                                    return;
                                }
                                // A failed download shows the default cover.
                                Picasso.with(BaseSongActivity.this)
                                        .load(R.drawable.default_cover)
                                        .fit()
                                        .centerCrop()
                                        .into(coverImage, coverCallback());
                            }
                        }
                ) {
                    // Gives every cover download equal priority in the queue.
                    @Override
                    public int compareTo(Object another) {
                        return 0;
                    }

                    // Volley delivers this on the main thread with the saved file path. The URL
                    // becomes the song's current cover (its comment) before the reference check,
                    // and only non-temporary loads also update originalImagePath.
                    @Override
                    protected void deliverResponse(Object jsonObject) {
                        currentMedia.setComment(url);
                        if (self.get() == null) {
                            return;
                        }
                        if (!temporary) {
                            originalImagePath = (String) jsonObject;
                        }
                        onCoverLoaded((String) jsonObject, temporary);
                    }

                    // Volley calls this on its network thread, which is why the synchronous
                    // Picasso get() below is allowed. A 200 response is written to a new
                    // timestamped file in internal storage and its size is read without decoding
                    // pixels. Any other status, and any exception, becomes an error.
                    @Override
                    protected Response parseNetworkResponse(NetworkResponse response) {
                        if (response.statusCode == 200) {
                            try {
                                String fileName =
                                        "mm_crop_" + System.currentTimeMillis() + ".jpg";

                                String path = ImageStorage.getInternalImagePath(fileName);
                                FileOutputStream dataOut = new FileOutputStream(path, false);
                                try {
                                    IOUtils.write(response.data, dataOut);
                                } finally {
                                    dataOut.close();
                                }
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                FileInputStream fs = new FileInputStream(path);
                                BitmapFactory.decodeStream(fs, null, options);
                                fs.close();
                                // covers that are not square or too large are cropped down
                                if (options.outHeight != options.outWidth || options.outWidth > 1000) {
                                    Bitmap cropped =
                                            Picasso.with(BaseSongActivity.this)
                                                    .load(MessengerUtils.toUri(path))
                                                    .resize(500, 500)
                                                    .centerCrop()
                                                    .get();

                                    FileOutputStream out = new FileOutputStream(path, false);
                                    try {
                                        cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    } finally {
                                        out.close();
                                    }
                                }
                                return Response.success(path, null);
                            } catch (Exception e) {
                                return Response.error(new VolleyError(e));
                            }
                        } else {
                            return Response.error(new VolleyError(response));
                        }
                    }
                };
        // Caching is off, and the request goes to the application's queue, so resetCover reaches
        // it only through the coverRequest field, not by tag.
        coverRequest.setShouldCache(false);
        MMApplication.getRequestQueue().add(coverRequest);
    }

}
