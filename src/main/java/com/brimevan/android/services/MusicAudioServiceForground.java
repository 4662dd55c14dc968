/*
 * Runs the app's audio player as an Android service that clients can bind to and send command
 * intents to. It holds a queue of Media items with a current index and a repeat mode, turns each
 * item into a playable stream and drives one MediaPlayer with it. Loading is event driven:
 * playMedia launches AudioInfoService with the item's genre value, and onYoutubeInfoEvent takes
 * the OptionalPair event from the bus whose name matches that value. An event with a caption
 * prepares that caption as the data source; one without sends resolveMedia to search for candidate
 * tags or try the next one. Media keys, notification buttons, command intents, phone calls,
 * headset and audio-focus changes lead into play, pause, playNext, playPrevious or stopPlayback,
 * and a 450 ms ordered-broadcast ping shows the foreground notification only while no activity
 * answers.
 */
package com.brimevan.android.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.RemoteControlReceiver;
import com.brimevan.android.activities.NowPlayingConfigActivity;
import com.brimevan.android.background.MediaExistenceTask;
import com.brimevan.android.events.FlaggedText;
import com.brimevan.android.events.LabelHolder;
import com.brimevan.android.events.LocalMediaCorruptedEvent;
import com.brimevan.android.events.LongRange;
import com.brimevan.android.events.MediaEntry;
import com.brimevan.android.events.MediaState;
import com.brimevan.android.events.NameHolder;
import com.brimevan.android.events.OptionalPair;
import com.brimevan.android.events.AudioServiceTerminatedEvent;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.CircleTransform;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.NetworkUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.MessageInfo;
import com.brimevan.android.network.SearchRequest;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAudioServiceForground extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    /**
     * Step used by seekRelative, in milliseconds; a forward step on Lollipop and later adds 3000
     * ms more.
     */
    private static int seekStepMillis = 1500;
    // false while switching tracks; the notification then shows the state before the switch
    private boolean stateReliable = true;

    /**
     * Set when a call rings or goes off-hook while audio plays; the idle call state reads it to
     * resume and then clears it.
     */
    public boolean resumeAfterCall;
    /**
     * Playing state that playNext and playPrevious capture before they stop the player;
     * buildNotification shows it while stateReliable is false.
     */
    private boolean wasPlaying = false;
    // start playback as soon as the player is prepared
    private boolean autoPlay = true;
    /**
     * True while the notification runs the service in the foreground. While it is set,
     * hasActiveRequests holds, load failures skip to the next item without asking activities, and
     * most state changes rebuild the notification.
     */
    private boolean foreground;
    /**
     * Sender id of the queue last given to playPlaylist; a queue from a different sender resets
     * the repeat mode to OFF.
     */
    private String playlistId = "-";

    /**
     * Returns null when there is no queue, the queue is empty or the index lies past its end.
     * broadcastMetaChanged, showNotification and buildNotification read the item without a null
     * check, so they need a current item.
     */
    public Media getCurrentMedia() {

        if (playlist == null || playlist.size() == 0 || playlist.size() <= currentIndex) {
            return null;
        }

        return playlist.get(currentIndex);

    }

    /**
     * Example: a 200000 ms track at percent 25 seeks to 200000 * 25 / 100.0 = 50000 ms. Before
     * onPrepared nothing moves.
     */
    public void seekToPercent(int percent) {

        if (prepared == true) {

            int newPosition = (int) (getDuration() * percent / 100.0F);
            primaryPlayer.seekTo(newPosition);

            if (hasSecondaryPlayer()) {
                secondaryPlayer.seekTo(newPosition);
            }

        }

    }

    /**
     * Returned by onBind, so a client in the same process gets this service instance and calls its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public MusicAudioServiceForground getService() {
            return MusicAudioServiceForground.this;
        }
    }

    /**
     * In the default branch the holder is stored, so createPlayer can attach it again to the
     * player made for the next stream; null detaches the display.
     */
    public void setVideoSurface(SurfaceHolder surfaceHolder) {

        // a surface that is no longer valid is ignored
        if (primaryPlayer == null || (surfaceHolder != null && surfaceHolder.getSurface() != null && !surfaceHolder.getSurface().isValid())) {
            return;
        }

        // with a secondary player, playback moves to it while no surface is shown, and back again
        if (hasSecondaryPlayer() && surfaceHolder == null && isPlaying() && hasActiveRequests()) {

            primaryPlayer.pause();
            secondaryPlayer.seekTo(primaryPlayer.getCurrentPosition() + 1000);
            secondaryPlayer.start();

        } else if (hasSecondaryPlayer() && surfaceHolder != null && isSecondaryPlaying() && hasActiveRequests()) {

            secondaryPlayer.pause();
            primaryPlayer.setDisplay(surfaceHolder);
            primaryPlayer.seekTo(secondaryPlayer.getCurrentPosition() + 1000);
            primaryPlayer.start();

        } else {

            this.surfaceHolder = surfaceHolder;
            primaryPlayer.setDisplay(surfaceHolder);

        }

    }

    /**
     * What happens after a track ends: OFF stops at the end of the queue, ONE repeats the track,
     * ALL wraps around, SHUFFLE follows shuffleOrder.
     */
    public enum RepeatMode {
        OFF, ONE, ALL, SHUFFLE
    }

    /**
     * Item being loaded by playMedia. It is weak, so the asynchronous search and load callbacks
     * get null once the item is no longer held elsewhere, and then either drop the answer or treat
     * it as a load error.
     */
    private WeakReference<Media> currentMediaRef;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Playlist index of the current item; in SHUFFLE it is the index taken from shuffleOrder, not
     * the step count.
     */
    private int currentIndex;
    /**
     * Playlist index at shuffleOrder[shuffleCursor]; playPrevious compares it with the new index
     * to detect a one-item queue.
     */
    private int shuffledPosition;
    /**
     * Position in shuffleOrder; nextShuffledIndex and playPrevious wrap it at both ends.
     */
    private int shuffleCursor;
    /**
     * Steps taken since the last shuffle, kept in 0..size-1; getCurrentIndex reports it in
     * SHUFFLE.
     */
    private int shuffleIndex;
    /**
     * Permutation of 0..size-1 built by shuffleQueue; it is rebuilt whenever its length no longer
     * matches the queue.
     */
    private int[] shuffleOrder;
    private long lastHeadphoneClick = -1;

    private MediaPlayer primaryPlayer, secondaryPlayer;
    private SurfaceHolder surfaceHolder = null;
    /**
     * True from onPrepared until the next stop, reset or removal; while false, seeks are ignored
     * and duration and position read as 0.
     */
    private boolean prepared = false;
    private boolean playbackAllowed;
    /**
     * Queue and index that setPlaylist or playPlaylist replaced, kept for restoreQueue.
     */
    private ArrayList<Media> savedPlaylist;
    private int savedIndex;
    private boolean started;
    private boolean infoRequested = false;
    private ArrayList<Media> playlist;
    private String playlistName;
    private BroadcastReceiver headsetReceiver;
    private BroadcastReceiver noisyReceiver;
    private BroadcastReceiver controlReceiver;
    private final IBinder binder = new LocalBinder();
    /**
     * Set by every pause call, including those from calls and headset events; onYoutubeInfoEvent
     * reads it with prepared so it does not reload a track that is paused.
     */
    private boolean pausedByUser = false;
    /**
     * When set, the next completion rewinds the track and stops instead of advancing; the flag
     * clears itself after that one use.
     */
    private boolean stopAfterCurrent;
    AudioManager audioManager;
    /**
     * 1 for forward and direct loads, 2 for loads from playPrevious; failure broadcasts send it as
     * extraDirectionPrev.
     */
    private int loadReason = 1;
    /**
     * Interval between pings of the activity check loop in scheduleProgressCheck.
     */
    private int checkDelayMillis = 450;
    /**
     * One-shot flag: while set, playMedia skips one load or onPrepared skips one autostart, and
     * whichever path sees it clears it.
     */
    private boolean suppressAutoPlay = false;
    private int retryCount = 0;
    private MediaExistenceTask pendingTask;
    /**
     * Bound to the looper of the thread that builds the service; clearing its callbacks ends the
     * ping loop.
     */
    private Handler handler = new Handler();
    /**
     * Created once and reused by every ping, so removing this handler's callbacks stops the loop.
     */
    private Runnable checkRunnable;
    private BroadcastReceiver resultReceiver;

    private Notification notification;
    private MediaSession mediaSession;
    /**
     * Held in a field because the image loader keeps targets weakly; without it the cover callback
     * could be dropped before it fires.
     */
    private Target coverTarget;
    /**
     * Kept so onDestroy can stop listening for call states.
     */
    private PhoneStateListener phoneStateListener;
    /**
     * Set when OFF mode finishes the last item and rewinds; the next playMedia load clears it, and
     * until then actionRequestAudioState marks its FlaggedText dirty.
     */
    private boolean endOfQueue = false;
    /**
     * Message row id and media id from a LongRange that arrived before any queue existed;
     * applyPendingMediaIds uses them and then sets both to -1.
     */
    private Long pendingMessageId;
    private Long pendingMediaId;
    /**
     * Component that gets media buttons before Lollipop; onDestroy unregisters it.
     */
    ComponentName mediaButtonReceiver;
    /**
     * True for 300 ms after a handled media key, so the session callbacks pass repeated key events
     * to the default handling.
     */
    private boolean ignoreMediaButtons = false;

    /**
     * Advances two counters. shuffleCursor walks shuffleOrder and picks the playlist index.
     * shuffleIndex counts steps modulo the playlist size and is what getCurrentIndex reports in
     * SHUFFLE. Example: order [2, 0, 1] with cursor 0 gives cursor 1, which returns index 0.
     * Requires shuffleQueue to have run once; the order is rebuilt when the playlist size changed.
     */
    private int nextShuffledIndex() {

        // A queue that grew or shrank since the last shuffle makes the old positions invalid, so
        // the order is first rebuilt around currentIndex.
        if (shuffleOrder.length != playlist.size()) {
            shuffleQueue();
        }

        shuffleCursor++;
        shuffleIndex++;

        if (shuffleIndex >= playlist.size()) {
            shuffleIndex = 0;
        }

        // Example: with an order of length 3, the cursor moves from 2 to 3 and wraps to 0.
        if (shuffleCursor == shuffleOrder.length) {
            shuffleCursor = 0;
        }

        shuffledPosition = shuffleOrder[shuffleCursor];

        return shuffledPosition;

    }

    /**
     * Each call posts its own reset on a new Handler of the calling thread, so overlapping calls
     * end the window 300 ms after the earliest of them.
     */
    private void ignoreMediaButtonsBriefly() {

        ignoreMediaButtons = true;

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ignoreMediaButtons = false;
            }
        }, 300);

    }

    /**
     * Publishes the current item as a com.android.music.metachanged broadcast, with position and
     * list size as strings and playing fixed to "true". Callers check for a current item first.
     */
    private void broadcastMetaChanged() {

        Intent in = new Intent("com.android.music.metachanged");
        in.putExtra("id", Long.valueOf(getCurrentMedia().getId().longValue()));
        in.putExtra("artist", getCurrentMedia().getTitle());
        in.putExtra("album", getCurrentMedia().getArtist());
        in.putExtra("track", getCurrentMedia().getAlbum());
        in.putExtra("duration", getCurrentMedia().getDuration());
        in.putExtra("position", String.valueOf(currentIndex));
        in.putExtra("ListSize", String.valueOf(playlist.size()));
        in.putExtra("playing", "true");

        sendBroadcast(in);

    }

    /**
     * Called from play on Lollipop and later, so a new session is built before each start: the old
     * one is released, media keys map to pause, play, previous and next, metadata comes from the
     * current item and the state is set to playing.
     */
    @TargetApi(21)
    private void setupMediaSession() {

        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSession(this,"TAG");
        mediaSession.setCallback(new MediaSession.Callback() {

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {

                if (ignoreMediaButtons) {
                    return super.onMediaButtonEvent(mediaButtonIntent);
                }

                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {

                    KeyEvent event = (KeyEvent) mediaButtonIntent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                    switch (event.getKeyCode()) {

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            ignoreMediaButtonsBriefly();
                            if (isPlaying()) {
                                pause();
                            }
                            AnalyticsTracker.getInstance().trackEvent("Player", "Pause");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            ignoreMediaButtonsBriefly();
                            // Play and the skips act only while hasActiveRequests holds, so a key
                            // cannot start audio with no active activity, no notification and no
                            // allowance.
                            if (!isPlaying() && hasActiveRequests()) {
                                play();
                            }
                            AnalyticsTracker.getInstance().trackEvent("Player", "Play");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            ignoreMediaButtonsBriefly();
                            if (hasActiveRequests()) {
                                skipPrevious(false);
                            }
                            AnalyticsTracker.getInstance().trackEvent("Player", "Prev");
                            break;

                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            ignoreMediaButtonsBriefly();
                            if (hasActiveRequests()) {
                                skipNext(false);
                            }
                            AnalyticsTracker.getInstance().trackEvent("Player", "Next");
                            break;

                        case KeyEvent.KEYCODE_HEADSETHOOK:

                            // a second press within 500 ms skips to the next track
                            lastHeadphoneClick = Prefs.getLongPref("headphoneClickTime", 0L);
                            // Only the down event acts, and the stored time comes from
                            // preferences. Example: a press at down time 10000 stores 10000 and
                            // toggles; a press at 10300 gives 300 < 500 and skips without storing,
                            // so a press at 10450 also skips.
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                                if (event.getDownTime() - lastHeadphoneClick < 500) {
                                    skipNext(false);
                                    AnalyticsTracker.getInstance().trackEvent("Player", "Next");
                                } else {
                                    Prefs.setLongPref("headphoneClickTime", Long.valueOf(event.getDownTime()));

                                    if (isPlaying()) {
                                        pause();
                                    } else {
                                        play();
                                    }
                                    AnalyticsTracker.getInstance().trackEvent("Player", "Play");
                                }

                            }

                            break;

                    }

                }

                return super.onMediaButtonEvent(mediaButtonIntent);

            }
        });

        // Declares that this session handles media buttons and transport controls, so the system
        // sends key events to the callback above.
        mediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Metadata is set only when a current item exists; the session is still activated without
        // it.
        if (getCurrentMedia() != null) {

            mediaSession.setMetadata(new MediaMetadata.Builder()
                            .putString(MediaMetadata.METADATA_KEY_TITLE, getCurrentMedia().getAlbum())
                            .putString(MediaMetadata.METADATA_KEY_ALBUM, getCurrentMedia().getArtist())
                            .putString(MediaMetadata.METADATA_KEY_ARTIST, getCurrentMedia().getTitle())
                            .putLong(MediaMetadata.METADATA_KEY_DURATION, getCurrentMedia().getDuration())
                            .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(getCurrentMedia().getId()))
                            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, getCurrentMedia().getAlbum())
                            .build()
            );

        }

        mediaSession.setActive(true);

        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_PLAY |
                        PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackState.STATE_PLAYING, 0, 300, SystemClock.elapsedRealtime())
                .build();

        mediaSession.setPlaybackState(playbackState);

    }

    /**
     * Registered by onCreate before Lollipop only. Resume and pause both toggle the current state,
     * and previous and next act only while hasActiveRequests holds.
     */
    private void registerControlReceiver() {

        controlReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(IntentConstants.actionResume) || intent.getAction().equals(IntentConstants.actionPause)) {

                    if (isPlaying()) {
                        AnalyticsTracker.getInstance().trackEvent("Player", "Pause");
                        pause();
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("Player", "Play");
                        if (hasActiveRequests()) {
                            play();
                        }
                    }

                } else if (intent.getAction().equals(IntentConstants.actionPrev)) {
                    AnalyticsTracker.getInstance().trackEvent("Player", "Prev");
                    if (hasActiveRequests()) {
                        skipPrevious(false);
                    }

                } else if (intent.getAction().equals(IntentConstants.actionNext)) {
                    AnalyticsTracker.getInstance().trackEvent("Player", "Next");
                    if (hasActiveRequests()) {
                        skipNext(false);
                    }
                }

            }

        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(IntentConstants.actionResume);
        intentFilter.addAction(IntentConstants.actionPause);
        intentFilter.addAction(IntentConstants.actionPrev);
        intentFilter.addAction(IntentConstants.actionNext);

        registerReceiver(controlReceiver, intentFilter);

    }

    /**
     * Example: senderId "abc" and mediaId 42 give "abc_MEDIA_ID_42"; a null id is formatted as
     * "null".
     */
    public static String buildMediaIdKey(String senderId, Long mediaId) {
        return String.format("%s_MEDIA_ID_%s",senderId, mediaId);
    }

    /**
     * Default load: autoplay on and load reason 1.
     */
    private void playMedia(Media media) {
        playMedia(media, true, 1);
    }

    private void playMedia(Media media, boolean autoPlay) {
        playMedia(media, autoPlay, 1);
    }

    /**
     * Nothing happens for an item without a genre value. If suppressAutoPlay is set, the flag is
     * used up and this load is skipped. Otherwise the item becomes currentMediaRef, autoplay and
     * load reason are stored for onPrepared and the failure broadcasts, and the player is reset.
     * AudioInfoService is launched only for media types "1" and "2".
     */
    private void playMedia(Media media, boolean autoPlay, int loadReason) {

        // This queuechanged broadcast goes out even when the load is skipped below.
        broadcastPlaystate("com.android.music.queuechanged");

        if (media.getGenre() != null) {

            if (suppressAutoPlay) {

                setSuppressAutoPlay(false);

            } else {

                endOfQueue = false;

                currentMediaRef = new WeakReference<Media>(media);
                this.autoPlay = autoPlay;
                this.loadReason = loadReason;

                // stopPlayback removes the old listeners first, so a late prepare, completion or
                // error of the previous stream cannot reach this service.
                stopPlayback();

                prepared = false;

                if (media.getMediaType() != null && (media.getMediaType().equals("1") || media.getMediaType().equals("2"))) {
                    infoRequested = false;
                    AudioInfoService.launch(getApplicationContext(), media.getGenre(), media.getMediaType());
                }

            }

        }

    }

    /**
     * Picks a playable candidate for the item from its tag list. Null tags: it marks favorite,
     * fills empty video and image paths from title and album, and searches; the response fills the
     * tags with result ids and calls this again. A first tag equal to the genre was already tried,
     * so it is removed and this runs again; any other first tag becomes the genre, is marked
     * selected and is loaded. An empty list means every candidate failed.
     */
    private void resolveMedia(Media media) {

        ArrayList<String> tags = media.getTags();

        if (tags == null) {

            // Favorite marks that the tag list came from a search, so a one-tag list from the
            // search is used rather than searched again.
            media.setFavorite(true);

                    if (media != null) {
                        if (TextUtils.isEmpty(media.getSelectedVideoPath()) && !TextUtils.isEmpty(media.getTitle())) {
                            media.setSelectedVideoPath(media.getTitle());
                        }
                        if (TextUtils.isEmpty(media.getSelectedImagePath()) && !TextUtils.isEmpty(media.getAlbum())) {
                            media.setSelectedImagePath(media.getAlbum());
                        }
                    }

            SearchRequest request = SearchRequest.createVideoSearch(media.getSelectedImagePath(), media.getSelectedVideoPath(), media.getMediaType(), new Response.Listener() {
                @Override
                public void onResponse(Object response) {

                    // A missing response or one without "results" counts as a load error.
                    if (response == null || !((JSONObject) response).has("results")) {
                        handleLoadError();
                        return;
                    }

                    ArrayList<String> tags = new ArrayList<>();

                    try {

                        // The item is read back from currentMediaRef; if it has been collected,
                        // the NullPointerException catch below turns this into handleLoadError.
                        Media media = currentMediaRef.get();

                        JSONArray array = ((JSONObject) response).getJSONArray("results");
                        if (array == null || array.length() == 0) {
                            handleLoadError();
                        }

                        for (int i = 0, ln = array.length(); i < ln; i++) {

                            // Result entries without an "id" are skipped; the ids keep the order
                            // of the response.
                            if (array.getJSONObject(i) != null && array.getJSONObject(i).has("id")) {
                                tags.add(array.getJSONObject(i).getString("id"));
                            }

                        }

                        media.setTags(tags);
                        resolveMedia(media);


                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        handleLoadError();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handleLoadError();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    handleLoadError();

                }
            });
            request.setTag("search_video");

            MMApplication.getRequestQueue().add(request);

        } else if (tags.size() == 1 && !media.isFavorite()) {

            // A single tag on an item that never went through a search is dropped, so the next
            // pass searches.
            media.setTags((ArrayList<String>) null);
            resolveMedia(media);

        } else if (tags.size() > 0) {

            String tag = tags.get(0);
            if (tag.equals(media.getGenre())) {
                tags.remove(0);
                resolveMedia(media);

            } else {

                media.setGenre(tag);
                media.setSelected(true);
                playMedia(media, autoPlay, loadReason);

            }

        } else {

            // No candidate left. With the notification showing, the service skips to the next item
            // itself. Otherwise activities get an ordered playback-failed broadcast with the item,
            // the load reason and whether the queue has fewer than two items, and the final
            // receiver skips only when no receiver set extraIsAlive in the result extras.
            if (foreground) {

                skipNext(true);

            } else {

                sendOrderedBroadcast(new Intent(IntentConstants.actionMediaPlaybackFailed).putExtra(IntentConstants.extraMedia, media).putExtra(IntentConstants.extraDirectionPrev, loadReason).putExtra(IntentConstants.extraIsSingle, (playlist == null || playlist.size() < 2) ? true : false), null, new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // if result is false, no activity was alive
                        if (!this.getResultExtras(true).getBoolean(IntentConstants.extraIsAlive, false)) {
                            skipNext(true);
                        }

                    }
                }, null, -1, null, null);

            }

        }
    }

    /**
     * Sends the given action with every field empty and playing set to "false"; used to mark queue
     * and play-state changes before a switch.
     */
    private void broadcastPlaystate(String intentAction) {

        Intent in = new Intent(intentAction);
        in.putExtra("id", "");
        in.putExtra("artist", "");
        in.putExtra("album", "");
        in.putExtra("track", "");
        in.putExtra("duration", "");
        in.putExtra("position", "");
        in.putExtra("ListSize", "");
        in.putExtra("playing", "false");

        sendBroadcast(in);

    }

    /**
     * Makes a fresh player on the music stream. The primary one gets the stored surface, which is
     * first dropped if its Surface is no longer valid; a null holder leaves the player without a
     * display.
     */
    private void createPlayer(boolean isSecondary) {

        if (isSecondary) {

            secondaryPlayer = new MediaPlayer();
            secondaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        } else {

            primaryPlayer = new MediaPlayer();
            primaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            if (surfaceHolder != null && surfaceHolder.getSurface() != null) {
                // drop a surface that is no longer valid
                if (!surfaceHolder.getSurface().isValid()) {
                    surfaceHolder = null;
                }
            }

            primaryPlayer.setDisplay(surfaceHolder);

        }

    }

    /**
     * True while at least one activity is counted as active by the application, while the
     * notification shows (its buttons and auto-advance play without a screen), or while
     * setPlaybackAllowed lets playback run without one.
     */
    private boolean hasActiveRequests() {
        return MMApplication.activeActivityCount > 0 || foreground || playbackAllowed;
    }

    /** Lets playback start while no activity is active, e.g. while the camera covers the app. */
    public void setPlaybackAllowed(boolean allowed) {
        playbackAllowed = allowed;
    }

    /**
     * True only when full audio focus for music is granted; this service is the focus listener, so
     * later changes arrive in onAudioFocusChange.
     */
    private boolean requestAudioFocus2() {
        return (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Callers ignore the result; it returns whether the system granted the abandon request.
     */
    private boolean abandonAudioFocus2() {
        return (((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Each call starts one chain of pings every 450 ms. A run sends an ordered
     * actionPingActivities broadcast. The final receiver reads extraIsAlive from the result
     * extras: when set it hides the notification, when unset and audio plays it shows it. Then it
     * posts the next run, until the handler's callbacks are removed.
     */
    private void scheduleProgressCheck() {

        if (resultReceiver == null) {

            resultReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle bundle = this.getResultExtras(true);
                    boolean visible = bundle != null ? bundle.getBoolean(IntentConstants.extraIsAlive, false) : false;
                    if (visible) {
                        if (foreground) {
                            hideNotification();
                        }
                    } else if ((isPlaying() || isSecondaryPlaying()) && !foreground) {
                        showNotification();
                    }
                    scheduleProgressCheck();
                }
            };

        }

        if (checkRunnable == null) {
            checkRunnable = new Runnable() {

                @Override
                public void run() {
                    // Ordered, so resultReceiver runs last and sees the result extras that earlier
                    // receivers set.
                    sendOrderedBroadcast((new Intent(IntentConstants.actionPingActivities)), null, resultReceiver, null, -1, null, null);
                }

            };

        }

        handler.postDelayed(checkRunnable, checkDelayMillis);

    }

    /**
     * Sets the foreground flag and posts notification id 1 through startForeground. With a cover
     * path, the notification is posted only when the image loader answers, with the bitmap or with
     * the default cover on failure; on Lollipop and later the cover is cut to a circle. Needs a
     * current item.
     */
    private void showNotification() {

        foreground = true;

        String coverPath = getCurrentMedia().getImagePath();

        if (!TextUtils.isEmpty(coverPath)) {

            // The path is loaded with its scheme, which the image loader needs to pick a handler.
            RequestCreator creator = Picasso.with(getApplicationContext()).load(coverPath).resizeDimen(R.dimen.notification_cover_size, R.dimen.notification_cover_size);

            if (MessengerUtils.isLollipopOrLater()) {
                creator.transform(new CircleTransform());
            }

            coverTarget = new Target() {

                @Override
                public void onPrepareLoad(Drawable arg0) {

                }

                @Override
                public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
                    // The current item is read again when the image arrives, so the notification
                    // shows whatever is current at that moment.
                    startForeground(1, buildNotification(getCurrentMedia(), bmp));
                }

                @Override
                public void onBitmapFailed(Drawable arg0) {
                    startForeground(1, buildNotification(getCurrentMedia(), null));
                }
            };
            creator.into(coverTarget);

        } else {
            startForeground(1, buildNotification(getCurrentMedia(), null));
        }

    }

    /**
     * The flag is cleared along with stopForeground, so later pause or stop calls do not post the
     * notification again.
     */
    private void hideNotification() {
        foreground = false;
        stopForeground(true);
    }

    private void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
    }

    /**
     * Online: a general error broadcast whose result is ignored. Offline with the notification
     * showing: playback stops. Offline otherwise: a no-internet error broadcast, with a skip to
     * the next item when no receiver set extraIsAlive.
     */
    private void handleLoadError() {

        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {

            sendOrderedBroadcast(new Intent(IntentConstants.actionGeneralError), null, new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {

                        }
                    }, null, -1, null,
                    null);

        } else if (foreground) {

            stopPlayback();

        } else {

            sendOrderedBroadcast(
                    new Intent(IntentConstants.actionError).putExtra(
                            IntentConstants.extraErrorAction,
                            IntentConstants.actionNoInternet), null,
                    new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {

                            // if result is false, no activity was alive
                            if (!this.getResultExtras(true).getBoolean(
                                    IntentConstants.extraIsAlive, false)) {
                                skipNext(true);
                            }

                        }
                    }, null, -1, null, null);

        }

    }

    private boolean hasSecondaryPlayer() {
        return false;
    }

    /**
     * An item counts as available when it has no message info, or when neither its message state
     * nor its type is UNAVAILABLE. playNext, playPrevious and onCompletion check this before
     * walking past unavailable items, so their walks reach an available one.
     */
    private boolean hasAvailableMedia() {
        for (Media track : playlist) {
            if (track.messageInfo == null || (!track.messageInfo.state.equals(MessageConstants.MessageState.UNAVAILABLE) && !track.messageInfo.type.equals(MessageConstants.MessageType.UNAVAILABLE))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a random permutation with the Fisher–Yates shuffle and points the cursor at the
     * current item. Example: size 3, currentIndex 1 and order [2, 1, 0] give cursor 1, and
     * nextShuffledIndex then returns order[2] = 0. shuffleIndex restarts at 0.
     */
    private void shuffleQueue() {

        Random random = new Random();
        shuffleOrder = new int[playlist.size()];

        for (int i = 0; i < playlist.size(); i++) {
            shuffleOrder[i] = i;
        }

        // Each slot i swaps with a random slot in 0..i, which gives every permutation equal odds.
        for (int i = playlist.size() - 1; i > 0; i--) {

            int rand = random.nextInt(i + 1);

            int temp = shuffleOrder[rand];
            shuffleOrder[rand] = shuffleOrder[i];
            shuffleOrder[i] = temp;

        }

        // When currentIndex is out of range no slot matches and the cursor keeps its old value.
        for (int i = 0; i < shuffleOrder.length; i++) {
            if (shuffleOrder[i] == currentIndex) {
                shuffleCursor = i;
                break;
            }
        }

        shuffledPosition = currentIndex;
        shuffleIndex = 0;

    }

    /**
     * Full loss stops and resets the player; a duck lowers the playing player to a quarter of its
     * volume; a gain restores full volume even if it was not ducked.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

            stopPlayback();

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            // Lower the volume, keep playing
            if (isPlaying()) {
                primaryPlayer.setVolume(0.25f, 0.25f);
            } else if (isSecondaryPlaying()) {
                secondaryPlayer.setVolume(0.25f, 0.25f);
            }

        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

            // Raise it back to normal
            if (primaryPlayer != null) {
                primaryPlayer.setVolume(1.0f, 1.0f);
            }

            if (hasSecondaryPlayer()) {
                secondaryPlayer.setVolume(1.0f, 1.0f);
            }

        }

    }

    /**
     * Play and pause swap visibility with the playing state, or with wasPlaying while
     * stateReliable is false during a switch. Each button sends its action to this service's
     * onStartCommand, and tapping the body opens NowPlayingConfigActivity with
     * extraFromNotification. The result is also kept in the notification field.
     */
    public Notification buildNotification(Media track, Bitmap cover) {

        boolean isPlaying = isPlaying() || isSecondaryPlaying();

        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.notification_playback);

        if (stateReliable) {

            remoteViews
                    .setViewVisibility(R.id.play, isPlaying ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.pause, isPlaying ? View.VISIBLE
                    : View.GONE);

        } else {

            remoteViews
                    .setViewVisibility(R.id.play, wasPlaying ? View.GONE : View.VISIBLE);
            remoteViews.setViewVisibility(R.id.pause, wasPlaying ? View.VISIBLE
                    : View.GONE);

        }

        ComponentName me = new ComponentName(this, MusicAudioServiceForground.class);

        Intent resumeIntent = new Intent(IntentConstants.actionResume);
        resumeIntent.setComponent(me);
        // All pending intents share request code 0; their different actions keep them distinct,
        // and FLAG_CANCEL_CURRENT replaces the older one at each rebuild.
        remoteViews.setOnClickPendingIntent(R.id.play, PendingIntent.getService(
                this, 0, resumeIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent pauseIntent = new Intent(IntentConstants.actionPause);
        pauseIntent.setComponent(me);
        remoteViews.setOnClickPendingIntent(R.id.pause, PendingIntent.getService(
                this, 0, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent prevIntent = new Intent(IntentConstants.actionPrev);
        prevIntent.setComponent(me);
        remoteViews.setOnClickPendingIntent(R.id.prev, PendingIntent.getService(
                this, 0, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent nextIntent = new Intent(IntentConstants.actionNext);
        nextIntent.setComponent(me);
        remoteViews.setOnClickPendingIntent(R.id.next, PendingIntent.getService(
                this, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent closeIntent = new Intent(IntentConstants.actionTerminate);
        closeIntent.setComponent(me);
        remoteViews.setOnClickPendingIntent(R.id.close, PendingIntent.getService(
                this, 0, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        // Title and artist text come from the item's album and title getters.
        remoteViews.setTextViewText(R.id.title, track.getAlbum());
        remoteViews.setTextViewText(R.id.artist, track.getTitle());

        if (cover == null) {
            remoteViews.setImageViewResource(R.id.cover, R.drawable.default_cover);
        } else {
            remoteViews.setImageViewBitmap(R.id.cover, cover);
        }

        notification = new Notification();
        notification.contentView = remoteViews;
        // The status icon shows the equalizer while playing and the pause icon otherwise.
        notification.icon = isPlaying ? R.drawable.equalizer_ntf : R.drawable.status_pause;
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, NowPlayingConfigActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(IntentConstants.extraFromNotification, true), PendingIntent.FLAG_CANCEL_CURRENT);

        return notification;

    }

    /**
     * Swaps in the caller's list and index without starting playback, keeping the old pair for
     * restoreQueue. An out-of-range location changes nothing. The list itself is stored, so later
     * removals edit it.
     */
    public void setPlaylist(ArrayList<Media> playlist, int location) {

        if (location >= 0 && location < playlist.size()) {
            savedPlaylist = this.playlist;
            savedIndex = currentIndex;
            currentIndex = location;
            this.playlist = playlist;
        }

    }

    /**
     * Stops current playback and starts a new queue; senderId must not be null. The old queue is
     * kept for restoreQueue, pending ids from onNewMediaCreated are applied and the item at
     * location is loaded, with a one-item list loading item 0 for any larger location.
     */
    public void playPlaylist(ArrayList<Media> playlist, int location, String playlistName, boolean manageRepeat, boolean lastPaused, boolean autoPlay, String senderId, String tag) {

        stopPlayback();

        if (!senderId.equals(this.playlistId)) {
            this.repeatMode = RepeatMode.OFF;
        }

        if (playlist != null) {

            savedPlaylist = this.playlist;
            savedIndex = currentIndex;
            this.playlist = playlist;
            this.currentIndex = location;
            this.playlistName = playlistName;
            applyPendingMediaIds();

            // The shuffle runs before the manageRepeat check, so the order is built even when
            // repeat is then forced to OFF.
            if (repeatMode.equals(RepeatMode.SHUFFLE)) {
                shuffleQueue();
            }

            if (!manageRepeat) {
                repeatMode = RepeatMode.OFF;
            }

            this.playlistId = senderId;

            if (playlist.size() > location) {
                playMedia(playlist.get(location), autoPlay);
            } else if (playlist.size() == 1) {
                playMedia(playlist.get(0), autoPlay);
            }

        }

    }

    /** Brings back the queue and index that the last playPlaylist or setPlaylist replaced. */
    public void restoreQueue() {
        if (savedPlaylist != null) {
            playlist = savedPlaylist;
            currentIndex = savedIndex;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setSuppressAutoPlay(boolean suppressAutoPlay) {
        this.suppressAutoPlay = suppressAutoPlay;
    }

    public boolean isSuppressAutoPlay() {
        return suppressAutoPlay;
    }

    /**
     * When the player was playing, the LAST_PLAYED_VIDEO_ID preference is removed and a stopped
     * FlaggedText is posted. Focus is then abandoned and, with the notification showing, it is
     * rebuilt in the stopped state.
     */
    public void stopPlayback() {

        if (primaryPlayer != null) {

            primaryPlayer.setOnPreparedListener(null);
            primaryPlayer.setOnCompletionListener(null);
            primaryPlayer.setOnErrorListener(null);

            if (primaryPlayer.isPlaying()) {

                primaryPlayer.stop();
                Prefs.getPrefs().edit().remove("LAST_PLAYED_VIDEO_ID").commit();
                BusHolder.getBus().post(new FlaggedText(false, null));

            }

            // reset returns the player to its idle state, so a new data source can be set on it.
            primaryPlayer.reset();

            if (hasSecondaryPlayer()) {

                if (isSecondaryPlaying()) {
                    secondaryPlayer.stop();
                }

                secondaryPlayer.reset();

            }

        }

        prepared = false;

        abandonAudioFocus2();
        if (foreground) {
            showNotification();
        }

    }

    public long getDuration() {
        return primaryPlayer != null && prepared ? primaryPlayer.getDuration() : 0;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public RepeatMode getRepeatMode() {
        return this.repeatMode;
    }

    /**
     * Entering SHUFFLE always reshuffles around the current item; other modes keep currentIndex as
     * it is.
     */
    public void setRepeatMode(RepeatMode newMode) {

        this.repeatMode = newMode;

        if (newMode.equals(RepeatMode.SHUFFLE)) {
            shuffleQueue();
        }

    }

    /**
     * In SHUFFLE this is the step count since the last shuffle, not the playlist index.
     */
    public int getCurrentIndex() {
        return repeatMode.equals(RepeatMode.SHUFFLE) ? shuffleIndex : currentIndex;
    }

    public int getPlaylistSize() {
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * Also reached through a LabelHolder event in onSetImagePathRequest; without a current item
     * nothing changes.
     */
    public void setCurrentMediaPath(String path) {

        Media track = getCurrentMedia();
        if (track != null) {
            track.setImagePath(path);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public long getPlaybackPosition() {
        // Negative positions from the player are clamped to 0.
        return primaryPlayer != null && prepared ? Math.max(primaryPlayer.getCurrentPosition(), 0) : 0;
    }

    public void seekTo(int position) {

        if (prepared) {

            primaryPlayer.seekTo(position);

            if (hasSecondaryPlayer()) {
                secondaryPlayer.seekTo(position);
            }

        }

    }

    /**
     * Example: at 10000 ms, direction 1 on Lollipop or later gives 10000 + 1500 + 3000 = 14500 ms;
     * direction -1 gives 8500 ms.
     */
    public void seekRelative(int direction) {

        int position = (int) getPlaybackPosition();

        position += direction * seekStepMillis;

        // forward seeks on Lollipop and later add three more seconds
        if (direction == 1 && MessengerUtils.isLollipopOrLater()) {
            position += 3000;
        }

        // seekTo does nothing before preparation, where the player would throw
        seekTo(position);

    }

    /**
     * A user skip: the repeat mode is followed and the current item is not reloaded.
     */
    public void skipNext(boolean autoPlay) {
        playNext(autoPlay, false, false);
    }

    public void skipPrevious(boolean autoPlay) {
        playPrevious(autoPlay, false, false);
    }

    /**
     * Starts or resumes playback. It returns early without a current media, without a network, or
     * when already playing. A player only starts while an activity is active or playback is allowed
     * (the notification shows).
     */
    public void play() {

        if (getCurrentMedia() == null) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }

        if (isPlaying()) {
            return;
        }

        // Lollipop and later get a fresh media session; older versions get the play-state and
        // metadata broadcasts.
        if (MessengerUtils.isLollipopOrLater()) {
            setupMediaSession();
        } else {
            broadcastPlaystate("com.android.music.playstatechanged");
            broadcastMetaChanged();
        }

        if (!prepared) {

            // not prepared yet: retry every second, at most five times
            if (retryCount < 5) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        play();
                    }
                }, 1000);
            }

            // The count grows even when no retry is posted and resets only on a prepared call.
            // Example: calls at counts 0 to 4 each post a retry, the call at count 5 posts none,
            // so at most five retries follow, and later unprepared calls post none until a
            // prepared one resets the count.
            retryCount++;

        } else {

            retryCount = 0;

            if (foreground && hasSecondaryPlayer() && !isSecondaryPlaying() && hasActiveRequests()) {

                secondaryPlayer.start();
                BusHolder.getBus().post(new FlaggedText(true, getCurrentMediaTag()));

            } else {

                if (!primaryPlayer.isPlaying() && hasActiveRequests()) {
                    // pause() gives the focus up, so playing again takes it back
                    requestAudioFocus2();
                    primaryPlayer.start();
                    BusHolder.getBus().post(new FlaggedText(true, getCurrentMediaTag()));
                }

            }

            // Rebuilt so the notification shows the pause button.
            if (foreground) {
                showNotification();
            }

        }

    }

    public boolean isSecondaryPlaying() {
        return hasSecondaryPlayer() && secondaryPlayer.isPlaying();
    }

    /**
     * True when either player reports playing; a player whose isPlaying throws counts as not
     * playing.
     */
    public boolean isPlaying() {

        boolean p1, p2;

        try {
            p1 = primaryPlayer != null && primaryPlayer.isPlaying();
        } catch (IllegalStateException e) {
            // the secondary player is not checked then
            return false;
        }

        try {
            p2 = secondaryPlayer != null && secondaryPlayer.isPlaying();
        } catch (IllegalStateException e) {
            p2 = false;
        }

        return p1 || p2;

    }

    /**
     * Posts a stopped FlaggedText for the current sender tag and marks pausedByUser, then abandons
     * focus and refreshes the notification whether or not anything was playing.
     */
    public void pause() {

        if (isPlaying()) {
            primaryPlayer.pause();
            pausedByUser = true;
            BusHolder.getBus().post(new FlaggedText(false, getCurrentMediaTag()));
        }

        if (isSecondaryPlaying()) {
            secondaryPlayer.pause();
        }

        abandonAudioFocus2();

        if (foreground) {
            showNotification();
        }

    }

    public void setStopAfterCurrent(boolean stopAfterCurrent) {
        this.stopAfterCurrent = stopAfterCurrent;
    }

    /**
     * Removes the current item and plays the next one. Example: [A, B, C] with B current becomes
     * [A, C] with index 0, and playNext moves to 1, which is C; removing index 0 sets the index to
     * size-1, and playNext wraps to 0. Returns true when the queue became empty, and then nothing
     * is loaded.
     */
    public boolean removeCurrent(boolean autoPlay) {

        boolean empty = false;
        boolean wasPlaying = isPlaying() || isSecondaryPlaying();
        if (wasPlaying) {

            prepared = false;

            if (isPlaying()) {
                primaryPlayer.stop();
            }

            if (isSecondaryPlaying()) {
                secondaryPlayer.stop();
            }

            abandonAudioFocus2();
            if (foreground) {
                showNotification();
            }

        }

        // The player is released and nulled; stopPlayback and isPlaying handle null, and the next
        // answer in onYoutubeInfoEvent creates a new player.
        if (primaryPlayer != null) {
            primaryPlayer.release();
            primaryPlayer = null;
        }

        if (hasSecondaryPlayer()) {
            secondaryPlayer = null;
        }

        playlist.remove(currentIndex);
        currentIndex--;

        if (currentIndex < 0) {
            currentIndex = playlist.size() - 1;
        }

        // Focus is asked for again here; a prepared load with autoplay asks once more in
        // onPrepared.
        requestAudioFocus2();

        if (playlist.size() > 0) {
            // The next item autoplays if the caller asked for it or the removed one was playing;
            // ignoreRepeatMode is set, which goes into the MediaState event.
            playNext(autoPlay || wasPlaying, false, true);
        } else {
            empty = true;
        }

        return empty;
    }

    /**
     * Matches by media id first, then by message row id; -1 skips either match. The current item
     * goes through removeCurrent and playback moves on; any other item is removed and the index
     * drops by one if it lay before the current one. Example: [A, B, C, D] with C current at 2,
     * removing B gives [A, C, D] with current 1, still C. Returns true when the queue is empty.
     */
    public boolean removeMediaById(Long id, Long rowId) {

        boolean empty = false;

        // A null id becomes -1, which skips the id match.
        if (id == null) {
            id = -1L;
        }

        if (playlist != null) {

            if (id != -1) {

                if (currentIndex > -1
                        && playlist.get(currentIndex) != null
                        && playlist.get(currentIndex).getId() != null
                        && playlist.get(currentIndex).getId().equals(id)) {

                    return removeCurrent(isPlaying());

                } else {

                    for (int i = 0; i < playlist.size(); i++) {

                        if (playlist.get(i) != null
                                && playlist.get(i).getId() != null
                                && playlist.get(i).getId().equals(id)) {
                            playlist.remove(i);
                            if (i < currentIndex) {
                                currentIndex--;
                            }
                            break;
                        }

                    }
                }
            }


            // The row-id pass runs even after the id pass removed an item.
            if (rowId != -1) {

                MessageInfo mInfo = null;

                if (currentIndex > -1) {

                    if (playlist.get(currentIndex) != null) {
                        mInfo = playlist.get(currentIndex).messageInfo;
                    }

                    if (mInfo != null && mInfo.rowId.equals(rowId)) {

                        return removeCurrent(isPlaying());

                    }
                }

                for (int i = 0; i < playlist.size(); i++) {

                    mInfo = playlist.get(i).messageInfo;

                    if (mInfo != null && mInfo.rowId.equals(rowId)) {
                        playlist.remove(i);
                        if (i < currentIndex) {
                            currentIndex--;
                        }
                        break;
                    }

                }

            }

            if (playlist.size() == 0) {

                empty = true;

            }

        }

        return empty;

    }

    /**
     * Sender tag of the current item, or null without one; it goes into the FlaggedText events.
     */
    public String getCurrentMediaTag() {

        Media track = getCurrentMedia();
        return track == null ? null : track.sender;

    }

    /**
     * Stops the player, moves the index forward with wrap-around or to the next shuffle step,
     * steps over unavailable items, loads the item and posts a MediaState event. The old item is
     * announced in the broadcasts first.
     */
    public void playNext(boolean autoStart, boolean reloadIfSame, boolean ignoreRepeatMode) {

        if (getCurrentMedia() != null) {
            broadcastPlaystate("com.android.music.playstatechanged");
            broadcastMetaChanged();
        }

        if (playlist != null) {

            // Captured before the stop, so the next item starts if the old one was playing, even
            // when autoStart is false.
            wasPlaying = isPlaying() || isSecondaryPlaying();

            if (wasPlaying) {
                if (isPlaying()) {
                    primaryPlayer.stop();

                    prepared = false;

                }
                if (isSecondaryPlaying()) {
                    secondaryPlayer.stop();
                }
            }

            if (repeatMode.equals(RepeatMode.SHUFFLE)) {
                currentIndex = nextShuffledIndex();
            } else {

                currentIndex++;
                if (currentIndex == playlist.size()) {
                    currentIndex = 0;
                }
            }

            // While false, the notification rebuilt inside playMedia's stopPlayback shows
            // wasPlaying rather than the stopped player.
            stateReliable = false;

            Media track = playlist.get(currentIndex);
            boolean mediaAvailable = track.messageInfo == null || (!track.messageInfo.state.equals(MessageConstants.MessageState.UNAVAILABLE) && !track.messageInfo.type.equals(MessageConstants.MessageType.UNAVAILABLE));

            if (!mediaAvailable) {
                // With no available item, the index has moved one step and nothing is loaded.
                if (!hasAvailableMedia()) {
                    stateReliable = true;
                    return;
                }
                // Each recursion moves one more step; the check above means an available item is
                // reached within one pass of the queue.
                playNext(autoStart, reloadIfSame, ignoreRepeatMode);
            } else {

                playMedia(track, wasPlaying || autoStart);
                if (foreground) {
                    showNotification();
                }

                // for subsequent notification updates
                stateReliable = true;
                // The third value is true when the queue has more than one item and this is no
                // reload, or whenever ignoreRepeatMode is set; && binds before ||.
                BusHolder.getBus().post(new MediaState(track, true, playlist.size() > 1 && !reloadIfSame || ignoreRepeatMode));

            }

        }

    }

    /**
     * Goes back one item, or restarts the current one when three seconds have played, when
     * reloadIfSame is set or when the queue has one item. Unavailable items are stepped over
     * backwards, and the loaded item carries load reason 2.
     */
    public void playPrevious(boolean autoPlay, boolean reloadIfSame, boolean ignoreRepeatMode) {

        if (getCurrentMedia() != null) {
            broadcastPlaystate("com.android.music.playstatechanged");
            broadcastMetaChanged();
        }

        if (playlist != null) {

            // Example: at 3500 ms, 3500 / 1000 = 3 and the track restarts; at 2900 ms the integer
            // division gives 2 and playback goes back.
            boolean currentTrackLoaded = getPlaybackPosition() / 1000 >= 3 || reloadIfSame;

            wasPlaying = isPlaying() || isSecondaryPlaying();

            if (isPlaying()) {
                primaryPlayer.stop();

                prepared = false;

            }

            if (isSecondaryPlaying()) {
                secondaryPlayer.stop();
            }

            int oldIndex = currentIndex;

            // The shuffle walk mirrors nextShuffledIndex backwards, moving cursor and step count
            // down one with wrap-around.
            if (repeatMode.equals(RepeatMode.SHUFFLE)) {

                oldIndex = shuffledPosition;

                if (shuffleOrder.length != playlist.size()) {
                    shuffleQueue();
                }

                shuffleCursor--;
                shuffleIndex--;

                if (shuffleIndex < 0) {
                    shuffleIndex = playlist.size() - 1;
                }

                if (shuffleCursor < 0) {
                    shuffleCursor = shuffleOrder.length - 1;
                }

                shuffledPosition = shuffleOrder[shuffleCursor];
                currentIndex = shuffledPosition;

            } else {

                oldIndex = currentIndex;

                currentIndex--;

                if (currentIndex < 0) {
                    currentIndex = playlist.size() - 1;
                }

            }

            // The index has already moved back one step, so playNext steps forward again to the
            // same item with reloadIfSame set. Example: index 4 at 10 s moves to 3, and playNext
            // returns to 4. An unchanged index means a one-item queue.
            if (currentTrackLoaded || oldIndex == currentIndex) {

                playNext(!ignoreRepeatMode, true, false);

                return;

            }

            stateReliable = false;
            Media track = playlist.get(currentIndex);

            boolean trackAvailable = track.messageInfo == null || (!track.messageInfo.state.equals(MessageConstants.MessageState.UNAVAILABLE) && !track.messageInfo.type.equals(MessageConstants.MessageType.UNAVAILABLE));

            if (!trackAvailable) {
                if (!hasAvailableMedia()) {
                    stateReliable = true;
                    return;
                }
                // Each recursion steps back once more; the check above means an available item is
                // reached.
                playPrevious(autoPlay, reloadIfSame, ignoreRepeatMode);
            } else {

                playMedia(track, wasPlaying || autoPlay, 2);
                if (foreground) {
                    showNotification();
                }

                // for subsequent notification updates
                stateReliable = true;
                BusHolder.getBus().post(new MediaState(track, false, playlist.size() > 1));

            }

        }

    }

    /**
     * Same value as getPlaybackPosition, as an int.
     */
    public int getCurrentPosition() {
        return primaryPlayer != null && prepared ? Math.max(primaryPlayer.getCurrentPosition(), 0) : 0;
    }

    /**
     * Called by the player at the end of a track. The preference LAST_PLAYED_VIDEO_ID is cleared,
     * then stop-after-current, repeat-one or advancing with the repeat mode decides what follows.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        if (mp != null) {

            Media nextTrack;
            NetworkInfo networkInfo;

            Prefs.getPrefs().edit().remove("LAST_PLAYED_VIDEO_ID").commit();

            // Rewinds, clears the one-shot flag and posts a dirty stopped FlaggedText; nothing
            // else plays.
            if (stopAfterCurrent) {

                mp.seekTo(0);

                FlaggedText playstate = new FlaggedText(false, null);
                playstate.dirty = true;

                stopAfterCurrent = false;
                BusHolder.getBus().post(playstate);

            } else if (RepeatMode.ONE.equals(repeatMode)) {

                // Repeat one rewinds and restarts only while hasActiveRequests holds; otherwise
                // the track waits at position 0.
                mp.seekTo(0);
                if (hasSecondaryPlayer()) {
                    secondaryPlayer.seekTo(0);
                }

                if (hasActiveRequests()) {
                    mp.start();
                }

            } else {

                // A one-item queue keeps its index; a longer one moves forward or to the next
                // shuffle step and then steps over unavailable items.
                int previousIndex = currentIndex;

                if (playlist.size() > 1) {

                    if (repeatMode.equals(RepeatMode.SHUFFLE)) {
                        currentIndex = nextShuffledIndex();
                    } else {
                        currentIndex++;
                    }

                    boolean trackAvailable = false;
                    if (!hasAvailableMedia()) {
                        // nothing can be played; the index falls back to the finished track
                        currentIndex = previousIndex;
                        trackAvailable = true;
                    }
                    while (!trackAvailable) {

                        // The wrap check sits inside the loop, so the first step past the last
                        // item also lands on 0.
                        if (currentIndex == playlist.size()) {
                            currentIndex = 0;
                        }

                        Media track = playlist.get(currentIndex);

                        trackAvailable = track.messageInfo == null || (!track.messageInfo.state.equals(MessageConstants.MessageState.UNAVAILABLE) && !track.messageInfo.type.equals(MessageConstants.MessageType.UNAVAILABLE));

                        if (!trackAvailable) {
                            if (repeatMode.equals(RepeatMode.SHUFFLE)) {
                                currentIndex = nextShuffledIndex();
                            } else {
                                currentIndex++;
                            }
                        }

                    }

                }

                // ALL and SHUFFLE always load the chosen item, the same one again in a one-item
                // queue.
                if (RepeatMode.ALL.equals(repeatMode) || RepeatMode.SHUFFLE.equals(repeatMode)) {

                    nextTrack = playlist.get(currentIndex);
                    playMedia(nextTrack);
                    if (foreground) {
                        showNotification();
                    }

                    BusHolder.getBus().post(new MediaState(nextTrack, true, playlist.size() > 1));

                } else if (RepeatMode.OFF.equals(repeatMode)) {

                    // Index 0 here means the walk wrapped past the end of the queue, and an
                    // unchanged index means nothing else could play; both end the queue. A next
                    // item loads only while a network connection exists, otherwise the index stays
                    // moved and nothing loads.
                    if (currentIndex > 0 && currentIndex != previousIndex) {

                        nextTrack = playlist.get(currentIndex);

                        networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {

                            playMedia(nextTrack);
                            if (foreground) {
                                showNotification();
                            }
                            BusHolder.getBus().post(new MediaState(nextTrack, true, playlist.size() > 1));

                        }

                    } else {

                        // The rewound song stays the current one.
                        currentIndex = previousIndex;
                        mp.seekTo(0);

                        if (hasSecondaryPlayer()) {
                            secondaryPlayer.seekTo(0);
                        }

                        FlaggedText playstate = new FlaggedText(false, null);
                        playstate.dirty = true;

                        // Marks the end of the queue for later actionRequestAudioState queries
                        // until the next load.
                        endOfQueue = true;
                        BusHolder.getBus().post(playstate);

                    }

                }

            }

        }

    }

    /**
     * Sets up the player, the ping loop, call handling, headset and noisy-audio receivers, media
     * buttons and the bus subscription; onDestroy undoes each.
     */
    @Override
    @TargetApi(21)
    public void onCreate() {

        super.onCreate();

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(this, RemoteControlReceiver.class);

        createPlayer(false);

        // The only call in this class, so one ping chain runs for the service's life.
        scheduleProgressCheck();

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {

            PhoneStateListener listener = new PhoneStateListener() {

                @Override
                public void onCallStateChanged(int state,
                        String incomingNumber) {

                    // Ringing records whether audio was playing and pauses; off-hook keeps an
                    // earlier true record and pauses. On idle, playback resumes only if it was
                    // playing and a notification is shown, and the record is cleared.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {

                        resumeAfterCall = isPlaying();
                        pause();

                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {

                        if (resumeAfterCall && foreground) {
                            resumeAfterCall = false;
                            play();
                        }
                        resumeAfterCall = false;

                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

                        resumeAfterCall = resumeAfterCall || isPlaying();
                        pause();
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }

            };

            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            phoneStateListener = listener;

        }

        // ACTION_HEADSET_PLUG carries "state" 0 when a headset is unplugged; only then does
        // playing audio pause.
        headsetReceiver
                = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getIntExtra("state", 0) == 0 && isPlaying()) {
                    pause();
                }

            }

        };

        // Becoming-noisy arrives just before audio would move to the speaker; playing audio
        // pauses.
        noisyReceiver
                = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) && isPlaying()) {
                    pause();
                }

            }

        };

        // On Lollipop and later the session built here handles media buttons until play replaces
        // it through setupMediaSession; older versions use the component and control receivers
        // instead.
        if (MessengerUtils.isLollipopOrLater()) {

            mediaSession = new MediaSession(this,"TAG");
            mediaSession.setCallback(new MediaSession.Callback() {

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonIntent) {

                    if (ignoreMediaButtons) {
                        return super.onMediaButtonEvent(mediaButtonIntent);
                    }

                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonIntent.getAction())) {

                        KeyEvent event = (KeyEvent) mediaButtonIntent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                        switch (event.getKeyCode()) {

                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                ignoreMediaButtonsBriefly();
                                if (isPlaying()) {
                                    pause();
                                }
                                AnalyticsTracker.getInstance().trackEvent("Player", "Pause");
                                break;

                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                ignoreMediaButtonsBriefly();
                                if (!isPlaying() && hasActiveRequests()) {
                                    play();
                                }
                                AnalyticsTracker.getInstance().trackEvent("Player", "Play");
                                break;

                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                ignoreMediaButtonsBriefly();
                                if (hasActiveRequests()) {
                                    skipPrevious(false);
                                }
                                AnalyticsTracker.getInstance().trackEvent("Player", "Prev");
                                break;

                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                ignoreMediaButtonsBriefly();
                                if (hasActiveRequests()) {
                                    skipNext(false);
                                }
                                AnalyticsTracker.getInstance().trackEvent("Player", "Next");
                                break;

                            case KeyEvent.KEYCODE_HEADSETHOOK:

                                // In this callback the hook toggles play and pause after the
                                // debounce, with no double-press skip.
                                ignoreMediaButtonsBriefly();

                                if (!isPlaying() && hasActiveRequests()) {
                                    play();
                                } else {
                                    pause();
                                }
                                AnalyticsTracker.getInstance().trackEvent("Player", "Play");

                                break;

                        }

                    }

                    return super.onMediaButtonEvent(mediaButtonIntent);

                }
            });

            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);

            mediaSession.setActive(true);

            PlaybackState playbackState = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_FROM_MEDIA_ID |
                            PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING, 0, 300, SystemClock.elapsedRealtime())
                    .build();

            mediaSession.setPlaybackState(playbackState);

        } else {
            audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            registerControlReceiver();
        }

        registerReceiver(headsetReceiver, new IntentFilter(
                android.content.Intent.ACTION_HEADSET_PLUG));

        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        BusHolder.getBus().register(this);

    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered only when they were created; controlReceiver exists only
        // before Lollipop.
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
        }
        if (controlReceiver != null) {
            unregisterReceiver(controlReceiver);
        }

        cancelPendingTask();

        if (handler != null) {
            // Ends the ping loop, so it cannot show the notification once the service is gone.
            handler.removeCallbacksAndMessages(null);
        }

        if (audioManager != null){
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }

        if (MessengerUtils.isLollipopOrLater() && mediaSession != null) {
            mediaSession.release();
        }

        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // Stopping first removes the listeners and abandons focus before the player's resources
        // are freed.
        stopPlayback();
        if (primaryPlayer != null) {
            primaryPlayer.release();
        }
        stopForeground(true);

        BusHolder.getBus().unregister(this);

        super.onDestroy();
    }

    /**
     * start is a message row id and end the media id to give the item with that row id. Without a
     * queue the pair is kept for applyPendingMediaIds; otherwise the first matching item takes the
     * id.
     */
    @Subscribe
    public void onNewMediaCreated(LongRange longRange) {

        if (playlist == null) {

            pendingMessageId = longRange.start;
            pendingMediaId = longRange.end;

        } else {

            for (Media media : playlist) {
                if (media != null && media.messageInfo != null && media.messageInfo.rowId.equals(longRange.start)) {
                    media.setId(longRange.end);
                    break;
                }
            }

        }

    }

    /**
     * Follows edits to a playlist whose name ends with the entry's path, ignoring case. Other
     * playlists and incomplete entries are ignored.
     */
    @Subscribe
    public void onPlaylistChanged(MediaEntry mediaEntry) {

        if (playlist == null || playlistName == null || mediaEntry.path == null || mediaEntry.media == null) {
            return;
        }

        if (playlistName.toLowerCase().endsWith(mediaEntry.path.toLowerCase())) {

            // kind 1 adds the media, kind 2 removes it
            if (mediaEntry.kind == 1) {

                // prevent adding duplicates
                for (int i = 0; i < playlist.size(); i++) {

                    Long existingId = playlist.get(i).getId();
                    Long newId = mediaEntry.media.getId();
                    // Ids match when both are null or equal, so an item without an id blocks
                    // another item without an id.
                    if (existingId == null ? newId == null : existingId.equals(newId)) {
                        return;
                    }

                }

                playlist.add(mediaEntry.media);

            } else if (mediaEntry.kind == 2) {

                removeMediaById(mediaEntry.media.getId(), -1L);

            }

        }

    }

    @Subscribe
    public void onSetImagePathRequest(LabelHolder imagePath) {
        setCurrentMediaPath(imagePath.label);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Handles the state query, transport commands, removals and terminate; other actions do
        // nothing. START_NOT_STICKY means the system does not recreate the service on its own
        // after killing it.
        String action = intent.getAction();
        started = true;

        if (IntentConstants.actionRequestAudioState.equals(action)) {

            // Answers on the bus rather than by reply; dirty marks an end-of-queue stop.
            FlaggedText playstate = new FlaggedText(isPlaying() || isSecondaryPlaying(), getCurrentMediaTag());
            if (endOfQueue) {
                playstate.dirty = true;
            }
            BusHolder.getBus().post(playstate);

        } else if (IntentConstants.actionPause.equals(action)) {

            AnalyticsTracker.getInstance().trackEvent("Player", "Pause");
            pause();

        } else if (IntentConstants.actionResume.equals(action)) {

            AnalyticsTracker.getInstance().trackEvent("Player", "Play");
            play();

        } else if (IntentConstants.actionPrev.equals(action)) {

            AnalyticsTracker.getInstance().trackEvent("Player", "Prev");
            skipPrevious(false);

        } else if (IntentConstants.actionNext.equals(action)) {

            AnalyticsTracker.getInstance().trackEvent("Player", "Next");
            skipNext(false);

        } else if (IntentConstants.actionRemoveCurrentMedia.equals(action)) {

            removeCurrent(isPlaying());

        } else if (IntentConstants.actionRemoveMediaById.equals(action)) {

            // -1 defaults skip either match; the FlaggedText posted after carries the possibly new
            // current item.
            removeMediaById(intent.getLongExtra(IntentConstants.extraId, -1l),intent.getLongExtra(IntentConstants.extraRowId, -1l));
            BusHolder.getBus().post(new FlaggedText(isPlaying() || isSecondaryPlaying(), getCurrentMediaTag()));

        } else if (IntentConstants.actionTerminate.equals(action)) {

            // Ending the ping loop first keeps it from showing the notification again after the
            // service stops.
            handler.removeCallbacksAndMessages(null);

            // foreground is cleared too, or stopPlayback would show the notification again
            hideNotification();
            stopPlayback();

            BusHolder.getBus().post(new AudioServiceTerminatedEvent());

            // Ends the started state; a client still bound keeps the service alive.
            stopSelf();

        }

        return Service.START_NOT_STICKY;

    }

    /**
     * Answer for a loading item, a data source in caption when hasCaption is set. Without a
     * caption the next candidate is tried through resolveMedia.
     */
    @Subscribe
    public void onYoutubeInfoEvent(OptionalPair loadYoutubeVideo) {

        if (loadYoutubeVideo.hasCaption) {

            // A prepared track that is paused is not reloaded; both flags are cleared instead.
            if (pausedByUser && prepared) {

                pausedByUser = false;
                suppressAutoPlay = false;

            } else {

                Media media = null;
                if (currentMediaRef != null) {
                    media = currentMediaRef.get();
                }

                final Media target = media;
                final String caption = loadYoutubeVideo.caption;

                // Only an answer whose name matches the genre value of the item in currentMediaRef
                // is loaded; answers for items already replaced are dropped.
                if (media != null && media.getGenre().equals(loadYoutubeVideo.name)) {

                    // Every load gets fresh players, and the old ones are released first.
                    if (primaryPlayer != null) {
                        primaryPlayer.release();
                    }

                    if (secondaryPlayer != null) {
                        secondaryPlayer.release();
                    }

                    createPlayer(false);
                    if (hasSecondaryPlayer()) {
                        createPlayer(true);
                    }

                    primaryPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning false makes the player call the completion listener after
                            // an error, so a failing stream advances like a finished one.
                            return false;
                        }
                    });

                    primaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {

                            // Runs on the thread that started the prepare, after prepareAsync
                            // returns.
                            prepared = true;

                            ContentValues values = null;
                            // Selected means resolveMedia picked this tag; it is saved as video_id
                            // for items with a nonzero id, and the flag is cleared so it is saved
                            // once.
                            if (target.isSelected()) {

                                if (target.getId() != null && target.getId().longValue() != 0) {
                                    values = new ContentValues();
                                    values.put("video_id", target.getGenre());
                                }

                                target.setSelected(false);

                            }

                            int dur = mediaPlayer.getDuration();
                            // A stored duration of 0 is filled from the player when it reports a
                            // positive length, both in memory and in the update values.
                            if (target.getDuration().longValue() == 0 && dur > 0) {

                                if (values == null) {
                                    values = new ContentValues();
                                }

                                target.setDuration(Long.valueOf(dur));
                                values.put("duration", Integer.valueOf(dur));

                            }

                            if (values != null) {
                                // One database update through DBIntentService, carrying only the
                                // columns that changed.
                                startService(new Intent(MusicAudioServiceForground.this, DBIntentService.class).setAction(IntentConstants.actionUpdateMediaValues).putExtra(IntentConstants.extraMediaId, target.getId()).putExtra(IntentConstants.extraValues, values));
                            }

                            BusHolder.getBus().post(new NameHolder(caption));
                            // Autoplay starts only when focus is granted; a suppressed start uses
                            // up the flag.
                            if (autoPlay  && !suppressAutoPlay) {
                                if (requestAudioFocus2()) {
                                    play();
                                }
                            } else {
                                suppressAutoPlay = false;
                            }

                        }
                    });

                    primaryPlayer.setOnCompletionListener(this);

                    try {

                        // The caption is the data source; onPrepared above runs when preparation
                        // finishes, and errors reach the listener above.
                        primaryPlayer.setDataSource(loadYoutubeVideo.caption);
                        primaryPlayer.prepareAsync();

                        if (hasSecondaryPlayer()) {

                            secondaryPlayer.setDataSource(loadYoutubeVideo.caption);
                            secondaryPlayer.prepareAsync();

                            if (foreground) {

                                secondaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                    @Override
                                    public void onPrepared(MediaPlayer arg0) {

                                        if (autoPlay && !suppressAutoPlay) {
                                            if (requestAudioFocus2()) {
                                                play();
                                            }
                                        } else {
                                            suppressAutoPlay = false;
                                        }

                                    }
                                });
                            }
                        }
                    } catch (IOException e) {

                        e.printStackTrace();

                        // Every catch marks the item's sender as TAG_CORRUPT_FILE, posts
                        // LocalMediaCorruptedEvent, then skips or asks activities exactly as
                        // resolveMedia does when it runs out of candidates.
                        target.sender = "TAG_CORRUPT_FILE";
                        BusHolder.getBus().post(new LocalMediaCorruptedEvent());

                        if (foreground) {

                            skipNext(true);

                        } else {

                            sendOrderedBroadcast(new Intent(IntentConstants.actionMediaPlaybackFailed).putExtra(IntentConstants.extraMedia, target).putExtra(IntentConstants.extraDirectionPrev, loadReason).putExtra(IntentConstants.extraIsSingle, (playlist == null || playlist.size() < 2) ? true : false), null, new BroadcastReceiver() {

                                @Override
                                public void onReceive(Context context, Intent intent) {

                                    // if result is false, no activity was alive
                                    if (!this.getResultExtras(true).getBoolean(IntentConstants.extraIsAlive, false)) {
                                        skipNext(true);
                                    }

                                }
                            }, null, -1, null, null);

                        }

                    } catch (IllegalStateException e) {

                        e.printStackTrace();

                        target.sender = "TAG_CORRUPT_FILE";
                        BusHolder.getBus().post(new LocalMediaCorruptedEvent());

                        if (foreground) {

                            skipNext(true);

                        } else {

                            sendOrderedBroadcast(new Intent(IntentConstants.actionMediaPlaybackFailed).putExtra(IntentConstants.extraMedia, target).putExtra(IntentConstants.extraDirectionPrev, loadReason).putExtra(IntentConstants.extraIsSingle, (playlist == null || playlist.size() < 2) ? true : false), null, new BroadcastReceiver() {

                                @Override
                                public void onReceive(Context context, Intent intent) {

                                    // if result is false, no activity was alive
                                    if (!this.getResultExtras(true).getBoolean(IntentConstants.extraIsAlive, false)) {
                                        skipNext(true);
                                    }

                                }
                            }, null, -1, null, null);

                        }

                    } catch (Throwable e) {

                        target.sender = "TAG_CORRUPT_FILE";
                        BusHolder.getBus().post(new LocalMediaCorruptedEvent());

                        if (foreground) {

                            skipNext(true);

                        } else {

                            sendOrderedBroadcast(new Intent(IntentConstants.actionMediaPlaybackFailed).putExtra(IntentConstants.extraMedia, target).putExtra(IntentConstants.extraDirectionPrev, loadReason).putExtra(IntentConstants.extraIsSingle, (playlist == null || playlist.size() < 2) ? true : false), null, new BroadcastReceiver() {

                                @Override
                                public void onReceive(Context context, Intent intent) {

                                    // if result is false, no activity was alive
                                    if (!this.getResultExtras(true).getBoolean(IntentConstants.extraIsAlive, false)) {
                                        skipNext(true);
                                    }

                                }
                            }, null, -1, null, null);

                        }

                        // Any other throwable gets the same handling and is then thrown on to the
                        // bus caller.
                        throw e;

                    }

                }

            }

        } else {

            // No caption: resolveMedia moves to the next candidate, or searches when the item has
            // no tags.
            Media media = null;

            if (currentMediaRef != null) {
                media = currentMediaRef.get();
            }

            if (media != null) {
                resolveMedia(media);
            }

        }

    }

    /**
     * Applies the pair kept by onNewMediaCreated to the first queue item whose message row id
     * matches, then sets both values to -1 so they are used once. Without a queue or a complete
     * pair nothing happens, and the pair stays pending when no item matches.
     */
    public void applyPendingMediaIds() {

        if (playlist == null || pendingMessageId == null || pendingMediaId == null || pendingMessageId == -1 || pendingMediaId == -1) {
            return;
        }

        for (Media media : playlist) {
            if (media != null && media.messageInfo != null && media.messageInfo.rowId.equals(pendingMessageId)) {
                media.setId(pendingMediaId);
                pendingMessageId = -1L;
                pendingMediaId = -1L;
                break;
            }
        }

    }

} //MusicAudioServiceForground
