/*
 * Drives the now-playing screen for a message's song. It tracks the message's direction, type,
 * feedback, love state and id, first from the intent in onCreate and initExtras and then from each
 * MediaState passed to applySong, and mirrors them into preferences through refreshContent. The
 * reply button opens a context menu marked with contextMenuTag, and onContextItemSelected routes
 * the chosen title to the reply-with-song, comment or forward flow. Love taps toggle the state,
 * report a first love on incoming songs with a feedback request, and persist it through
 * DBIntentService. Forwarding keeps the current media in pendingMedia, which survives recreation
 * through the saved state and is consumed in onActivityResult for request code 1.
 */
package com.brimevan.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.R;
import com.brimevan.android.events.FlagHolder;
import com.brimevan.android.events.MediaState;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.MessageInfo;
import com.brimevan.android.models.TipType;
import com.brimevan.android.network.MessageRequest;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;

import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SongActivityMessages extends BaseSongActivity {

    /**
     * Message fields are seeded from the intent and then overwritten by applySong from each new
     * MediaState's MessageInfo; refreshContent writes all of them to preferences.
     */
    private boolean incoming;
    private int messageType;
    private String feedback;
    /**
     * Holds a MessageConstants.LoveState value; playNext toggles it between LOVED and UNLOVED, and
     * sets it back to NONE when the first-love request cannot be sent or fails.
     */
    private int loveState;
    /**
     * Boxed id that initExtras defaults to -1 when the intent has none; refreshContent unboxes it
     * into putLong, so it must be set before that runs.
     */
    private Long messageId;

    private ImageView loveIcon;

    private View playPauseView;

    /**
     * Created empty on a fresh start and restored from the saved state otherwise, so its contents
     * survive recreation of the activity.
     */
    private HashSet<Long> deletedMediaIds;
    /**
     * Value stored on rootView under TAG_CONTEXT_MENU_ID to mark the reply menu, so the menu
     * callbacks can tell it apart from the CONTEXT_MENU_TAG used for the repeat menu.
     */
    private static final Integer contextMenuTag = 3;
    private Animation fadeAnimation;
    /**
     * Media captured when a reply or forward starts; onSaveInstanceState parcels it under
     * "TRANS_MEDIA" so it is still there when ContactsActivity returns its result.
     */
    private Media pendingMedia;

    /**
     * Shows the reply menu on demand. Tagging rootView first lets onCreateContextMenu and
     * onContextItemSelected recognise it, and registering only around showContextMenu means a long
     * press on rootView does not open this menu.
     */
    private void resetCover() {
        rootView.setTag(R.id.TAG_CONTEXT_MENU_ID, contextMenuTag);
        registerForContextMenu(rootView);
        rootView.showContextMenu();
        unregisterForContextMenu(rootView);

    }

    /**
     * Starts the forward flow: asks the service to stop after the current track and not auto-play,
     * keeps the current media in pendingMedia, and opens ContactsActivity with request code 1,
     * which onActivityResult matches. Does nothing until audioService is bound.
     */
    private void togglePlayback() {
        if(audioService != null){
            AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "Start", "Forward");
            Bundle params = new Bundle();
            params.putString("CREATE_FROM", "Forward");
            AnalyticsTracker.getInstance().trackScreenWithBundle("StartCreateProcess", params);

            audioService.setStopAfterCurrent(true);
            audioService.setSuppressAutoPlay(true);
            pendingMedia = audioService.getCurrentMedia();

            startActivityForResult(new Intent(SongActivityMessages.this, ContactsActivity.class)
                            .putExtra(IntentConstants.extraFromForward, true), 1
            );
            overridePendingTransition(R.anim.vertical_activity_open_enter, R.anim.activity_open_exit);
        }
    }


    /**
     * Starts a reply with a song: pauses playback through the foreground service, packs the reply
     * context into a bundle for SelectMusicActivity and finishes this screen, so, unlike
     * forwarding, no result comes back here.
     */
    private void updateSoundcloudBox() {
        if(audioService != null){
            AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "Start", "Reply");
            Bundle params = new Bundle();
            params.putString("CREATE_FROM", "Reply");
            AnalyticsTracker.getInstance().trackScreenWithBundle("StartCreateProcess", params);

            audioService.setStopAfterCurrent(true);
            // The suppression flag is the inverse of the playing state: true when playback is
            // already paused, false when a track is playing.
            audioService.setSuppressAutoPlay(!audioService.isPlaying());
            startService(new Intent(SongActivityMessages.this, MusicAudioServiceForground.class)
                            .setAction(IntentConstants.actionPause)
            );
            pendingMedia = audioService.getCurrentMedia();
            Bundle replyBundle = new Bundle();
            replyBundle.putBoolean(IntentConstants.extraFromReply, true);
            // The intent's incoming flag takes priority, and the pending media's own flag is only
            // the fallback. pendingMedia must be non-null here, or reading its messageInfo throws.
            replyBundle.putBoolean(IntentConstants.extraIsIncoming, getIntent().getBooleanExtra(IntentConstants.extraIsIncoming, pendingMedia.messageInfo.incoming));
            replyBundle.putString(IntentConstants.extraRecipients, getIntent().getStringExtra(IntentConstants.extraRecipients));
            replyBundle.putLong(IntentConstants.extraOriginalRowId, pendingMedia.messageInfo.rowId);
            startActivity(new Intent(SongActivityMessages.this, SelectMusicActivity.class)
                            .putExtra(IntentConstants.extraReplyBundle, replyBundle)
            );
            finish();
        }
    }

    /**
     * Opens the comment editor. It shows and focuses commentEdit in place of the feedback text,
     * locks the screen to portrait, and replaces the action bar's left action with one that closes
     * the box and goes back. It then wires the length filter and the Done key that sends the
     * comment. Returns early if either view is missing.
     */
    private void updateCoverSize() {
        if(commentEdit == null || feedbackText == null){
            return;
        }
        // A successful send leaves a fill-after fade-out attached to commentEdit; clearing it
        // first keeps that fade from holding the box transparent.
        commentEdit.clearAnimation();
        commentEdit.setVisibility(View.VISIBLE);
        commentEdit.bringToFront();
        UiUtils.showKeyboard(SongActivityMessages.this,commentEdit);
        if (feedbackText.getVisibility() == View.VISIBLE) {
            feedbackText.clearAnimation();
            feedbackText.setVisibility(View.GONE);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        actionBar.setLeftAction(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.hideKeyboard(SongActivityMessages.this,commentEdit);
                // hideComment runs 100 ms after the keyboard hide request, while onBackPressed
                // runs at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideComment(true);
                    }
                }, 100);
                onBackPressed();

            }
        });

        commentEdit.setText("");
        Typeface customTypeface = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        commentEdit.setTypeface(customTypeface, Typeface.NORMAL);
        commentEdit.setGravity(Gravity.CENTER);
        commentEdit.setCursorVisible(true);
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInputFromWindow(commentEdit.getApplicationWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
        commentEdit.requestFocus();

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Chooses the input filter on each change. While the text is blank,
                // blankCharFilter keeps whitespace out, so a comment cannot start with spaces.
                // While the text is under the character limit and isTextFitting is false, no
                // filter applies. In every other case a LengthFilter pinned to the current length
                // stops growth: with 30 characters present the cap is 30, and deletions still
                // pass.
                if (StringUtils.isBlank(commentEdit.getText())) {
                    commentEdit.setFilters(new InputFilter[]{blankCharFilter});
                } else if (!MessengerUtils.reachesCharLimit(s.toString()) && !commentEdit.isTextFitting()) {
                    commentEdit.setFilters(new InputFilter[]{});
                } else {
                    commentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(s.length())});
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done with non-blank text sends the comment unless a send is already pending, and
                // Done on blank text just closes the box. Other actions return false, so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isNotBlank(commentEdit.getText())) {
                        if (!commentSending) {
                            isNetworkConnected();
                        }
                    } else {
                        UiUtils.hideKeyboard(SongActivityMessages.this,commentEdit);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideComment(false);
                            }
                        }, 100);
                    }
                    handled = true;
                }
                return handled;
            }
        });

    }

    /**
     * Set while a comment request is pending so repeated Done presses do not queue duplicates;
     * each path through isNetworkConnected clears it, either at once or in a response callback.
     */
    private boolean commentSending = false;

    /**
     * Sends the trimmed comment as COMMENT feedback for messageId. On success it fades the editor
     * out and then shows the comment tip; on error it shows a general error dialog and leaves the
     * text in the box for another try. Without a connection it only clears the pending flag.
     */
    private void isNetworkConnected() {
        commentSending = true;
        if (MessengerUtils.checkInternetConnection(SongActivityMessages.this)) {
            final String text = commentEdit.getText().toString().trim();
            if (StringUtils.isNotBlank(text)) {
                requestQueue.add(MessageRequest.forFeedback(messageId, MessageConstants.MessageType.COMMENT, text,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                AnalyticsTracker.getInstance().trackMessage("comment");
                                commentSending = false;
                                UiUtils.hideKeyboard(SongActivityMessages.this, commentEdit);
                                if (StringUtils.isNotBlank(text)) {
                                    // Fades from opaque to clear, starting after 500 ms and
                                    // lasting 500 ms, so the sent text stays readable for half a
                                    // second; fillAfter keeps it clear until hideComment runs at
                                    // the end.
                                    AlphaAnimation anim = new AlphaAnimation(1f, 0f);
                                    anim.setInterpolator(new AccelerateInterpolator());
                                    anim.setStartOffset(500);
                                    anim.setDuration(500);
                                    anim.setFillAfter(true);
                                    anim.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            hideComment(false);
                                            // Once the box is hidden, the tip image switches to
                                            // the comment graphic and playPrevious plays the tip
                                            // fade.
                                            tipsImage.setImageDrawable(getResources().getDrawable(R.drawable.comment_tipssy));
                                            playPrevious();
                                        }
                                    });

                                    // Attached with setAnimation rather than started directly, so
                                    // it begins when commentEdit is next drawn.
                                    commentEdit.setAnimation(anim);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                commentSending = false;
                                new AlertDialog.Builder(SongActivityMessages.this)
                                        .setCancelable(false)
                                        .setMessage(R.string.join_general_error_dialog_body)
                                        .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                            // OK only dismisses the dialog; the typed comment
                                            // stays in the box.
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        }
                ));
            } else {
                hideComment(true);
                commentSending = false;
            }
        }else{
            commentSending = false;
        }
    }

    /**
     * Toggles love: LOVED becomes UNLOVED, and any other state becomes LOVED and shows the love
     * tip. The resulting state is then written to the database through DBIntentService and copied
     * onto currentMedia's MessageInfo. For example, NONE to LOVED on an incoming song sends a LOVE
     * request, while UNLOVED to LOVED does not.
     */
    private void playNext() {
        // The old state is kept so the first-love check below can tell NONE apart from UNLOVED.
        int previousLoveState = loveState;
        if (previousLoveState == MessageConstants.LoveState.LOVED) {
            loveState = MessageConstants.LoveState.UNLOVED;
            loveIcon.setBackgroundResource(R.drawable.tab_love);
        } else {
            loveIcon.setBackgroundResource(R.drawable.tab_love_active);
            loveState = MessageConstants.LoveState.LOVED;
            tipsImage.setImageDrawable(getResources().getDrawable(R.drawable.love_tipssy));
            // Only the first love on an incoming song message is reported to the server
            if ((previousLoveState == MessageConstants.LoveState.NONE) && (messageType == MessageConstants.MessageType.SONG) && (getIntent().getBooleanExtra(IntentConstants.extraIsIncoming, false)) ) {
                if (MessengerUtils.checkInternetConnection(SongActivityMessages.this)) {
                    requestQueue.add(MessageRequest.forFeedback(messageId, MessageConstants.MessageType.LOVE, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    AnalyticsTracker.getInstance().trackMessage("love");
                                    // The love tip plays only after the server accepts, and
                                    // refreshContent then stores the new state in preferences.
                                    playPrevious();
                                    refreshContent();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Rolling back to NONE rather than UNLOVED means the next tap
                                    // counts as a first love again and is retried on the server.
                                    loveState = MessageConstants.LoveState.NONE;
                                    loveIcon.setBackgroundResource(R.drawable.tab_love);
                                    new AlertDialog.Builder(SongActivityMessages.this)
                                            .setCancelable(false)
                                            .setMessage(R.string.join_general_error_dialog_body)
                                            .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .create()
                                            .show();
                                }
                            }
                    ));
                } else {
                    // Without a connection the love is rolled back the same way, so a later tap
                    // can report it.
                    loveState = MessageConstants.LoveState.NONE;
                    loveIcon.setBackgroundResource(R.drawable.tab_love);
                }
            } else {
                // Re-loves, and messages that are not incoming songs, skip the server and show the
                // tip at once.
                playPrevious();
            }
        }
        // Sent for both toggle directions, carrying whatever loveState holds at this point.
        startService(new Intent(SongActivityMessages.this, DBIntentService.class)
                        .setAction(IntentConstants.actionUpdateLoveState)
                        .putExtra(IntentConstants.extraMessageId, messageId)
                        .putExtra(IntentConstants.extraLoveState, loveState)
        );
        if (currentMedia != null && currentMedia.messageInfo != null) {
            currentMedia.messageInfo.loveState = loveState;
        }
    }

    /**
     * Plays the fade_in_out animation on the tip image above the other views, then hides the image
     * and calls showTitleAnimation when it ends. Callers set the tip graphic before calling it.
     */
    private void playPrevious() {
        fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_out_tipssy);
        tipsImage.bringToFront();
        tipsImage.setAnimation(fadeAnimation);
        tipsImage.setVisibility(View.VISIBLE);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tipsImage.setVisibility(View.GONE);
                showTitleAnimation();
            }
        });
    }

    /**
     * Saves the on-screen message state to preferences under the NOW_PLAYING_* keys. commit writes
     * synchronously, so the values are stored once this returns. Unboxing messageId here needs it
     * to be non-null.
     */
    @Override
    protected void refreshContent() {
        Prefs.getPrefs().edit().putInt("NOW_PLAYING_STATE", MessageConstants.NowPlayingPage.MESSAGES)
                .putInt("NOW_PLAYING_MESSAGE_TYPE", messageType)
                .putBoolean("NOW_PLAYING_IS_YOUTUBE", videoMode)
                .putBoolean("NOW_PLAYING_INCOMING", incoming)
                .putLong("NOW_PLAYING_MESSAGE_ID", messageId)
                .putInt("NOW_PLAYING_LOVE_STATE", loveState)
                .putString("NOW_PLAYING_FEEDBACK", feedback)
                .putString("NOW_PLAYING_RECIPIENTS", getIntent().getStringExtra(IntentConstants.extraRecipients))
                .commit();
    }

    /**
     * Runs the base handling first, then, only when the media has MessageInfo, adopts its fields
     * and persists them. Not-playable messages are skipped in the direction of play: next when
     * playing, previous otherwise. For other messages, an unopened incoming one is marked OPENED
     * and turned into media, the love button is wired only for incoming songs, and the feedback
     * label shows only non-blank feedback.
     */
    @Override
    protected void applySong(MediaState state) {
        super.applySong(state);
        MessageInfo info = state.media.messageInfo;

        if(info != null) {
            incoming = info.incoming;
            messageType = info.type;
            feedback = info.feedback;
            loveState = info.loveState;
            messageId = info.messageId;
            refreshContent();

            if (info.type.equals(MessageConstants.MessageType.NOT_PLAYABLE)) {
                if (state.playing) {
                    audioService.skipNext(true);
                } else {
                    audioService.skipPrevious(true);
                }
            } else {
                if (info.incoming && info.state.equals(MessageConstants.MessageState.UNOPENED)) {
                    startService(new Intent(this, DBIntentService.class)
                                    .setAction(IntentConstants.actionUpdateMessageState)
                                    .putExtra(IntentConstants.extraRowId, info.rowId)
                                    .putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.OPENED)
                                    .putExtra(IntentConstants.extraOpenedAt, System.currentTimeMillis() / 1000)
                                    .putExtra(IntentConstants.extraNotify, true)
                    );

                    // Requested right after marking the message opened, so this runs once per
                    // unopened incoming message as it is first applied.
                    startService(new Intent(this, DBIntentService.class)
                                    .setAction(IntentConstants.actionCreateMediaFromMessage)
                                    .putExtra(IntentConstants.extraRowId, info.rowId)
                    );
                }
                if (info.incoming && (info.type == MessageConstants.MessageType.SONG)) {
                    controlsWrapper.findViewById(R.id.btn_love).setVisibility(View.VISIBLE);
                    // Re-wired on each applied song so the button follows the current message; the
                    // else branch clears the listener for outgoing and non-song messages.
                    controlsWrapper.findViewById(R.id.btn_love).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            stopPlaybackIfActive();
                            playNext();
                        }
                    });
                    // Redrawn from the new loveState, since the previous song may have left the
                    // other graphic on the icon.
                    loveIcon.setBackgroundResource(loveState == MessageConstants.LoveState.LOVED ? R.drawable.tab_love_active : R.drawable.tab_love);
                }else{
                    controlsWrapper.findViewById(R.id.btn_love).setVisibility(View.INVISIBLE);
                    controlsWrapper.findViewById(R.id.btn_love).setOnClickListener(null);
                }
                if (StringUtils.isNotBlank(info.feedback)) {
                    feedbackText.setText(info.feedback);
                    feedbackText.setVisibility(View.VISIBLE);
                } else {
                    feedbackText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ignores the passed types and shows the same three inbox tips, anchored to the playlist, love
     * and reply buttons in controlsWrapper, each given Gravity values through withBadgeResId and
     * withIconResId.
     */
    @Override
    protected void showDialogsFor(TipType... types) {
        TipType t1 = TipType.INBOX_ADD_TO_PLAYLIST;
        t1.withAnchorView(controlsWrapper.findViewById(R.id.btn_add_to_playlist));
        t1.withBadgeResId(Gravity.BOTTOM);
        t1.withIconResId(Gravity.LEFT);

        TipType t2 = TipType.INBOX_LOVE_IT;
        t2.withAnchorView(controlsWrapper.findViewById(R.id.btn_love));
        t2.withBadgeResId(Gravity.BOTTOM);
        t2.withIconResId(Gravity.CENTER);

        TipType t3 = TipType.INBOX_SHARE;
        t3.withAnchorView(controlsWrapper.findViewById(R.id.btn_reply));
        t3.withBadgeResId(Gravity.BOTTOM);
        t3.withIconResId(Gravity.RIGHT);

        super.showDialogsFor(t1, t2, t3);
    }

    @Override
    protected void onCoverLoaded(String url, boolean defaultCover) {

    }

    /**
     * Once the service is bound, asks the foreground service for its audio state through
     * actionRequestAudioState, then refreshes the repeat icon.
     */
    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        if(audioService != null) {
            startService(new Intent(this, MusicAudioServiceForground.class).setAction(IntentConstants.actionRequestAudioState));
        }
        updateRepeatIcon();
    }

    @Override
    protected void initExtras() {
        super.initExtras();
        // The tab layout is inflated here, so controlsWrapper exists before any applySong
        // call uses it.
        incoming = getIntent().getBooleanExtra(IntentConstants.extraIsIncoming, false);
        primaryEdit.setVisibility(View.GONE);
        secondaryEdit.setVisibility(View.GONE);

        // The message tab layout is set on the stub before inflating, and a ViewStub can be
        // inflated only once, so this method must not run twice on the same views.
        tabsStub.setLayoutResource(R.layout.view_tabs_for_messages);
        controlsWrapper = (ViewGroup) tabsStub.inflate();
        controlsWrapper.findViewById(R.id.btn_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlaybackIfActive();
                resetCover();
            }
        });
        // One-shot layout listener: it removes itself first, then shows the inbox tips once the
        // buttons have been laid out and can serve as anchors, but only when tracking is on and
        // the screen is for an incoming song.
        LayoutUtils.addGlobalLayoutListener(controlsWrapper, new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LayoutUtils.removeGlobalLayoutListener(controlsWrapper, this);
                // Layout happens after this method returns, so messageType here is already the
                // value assigned below.
                if(isTrackingEnabled() && (messageType == MessageConstants.MessageType.SONG) && getIntent().getBooleanExtra(IntentConstants.extraIsIncoming, false)) {
                    showDialogsFor();
                }
            }
        });


        messageType = getIntent().getIntExtra(IntentConstants.extraMessageType, MessageConstants.MessageType.SONG);
        // Defaults to -1 when the intent carries no id.
        messageId = getIntent().getLongExtra(IntentConstants.extraMessageId, -1);

        if((messageType == MessageConstants.MessageType.SONG) && (getIntent().getBooleanExtra(IntentConstants.extraIsIncoming, false))) {
            controlsWrapper.findViewById(R.id.btn_love).setVisibility(View.VISIBLE);
            controlsWrapper.findViewById(R.id.btn_love).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPlaybackIfActive();
                    playNext();
                }
            });
        }
        // Opens the playlist picker for the service's current media, so audioService must be bound
        // by the time of the tap.
        controlsWrapper.findViewById(R.id.btn_add_to_playlist).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                stopPlaybackIfActive();
				createPlaylistDialog();
                MessengerUtils.showPlaylistPicker(SongActivityMessages.this, audioService.getCurrentMedia(), playlistDialog);
			}
		});

        // The play bar is inflated here as well, so getPlayButton, getPrevButton and getNextButton
        // have views to return.
        playBarWrapper = (ViewGroup) playBarStub.inflate();
        playPauseView = playBarWrapper.findViewById(R.id.play_pause);
    }


    @Override
    public void reset() {
        stopPlaybackIfActive();
    }

    /**
     * deletedMediaIds is saved as a Serializable, and pendingMedia only when present, which
     * matches the containsKey check in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("deleted_media_ids", deletedMediaIds);
        if(pendingMedia != null) {
            outState.putParcelable("TRANS_MEDIA", pendingMedia);
        }
    }

    /**
     * Posts a FlagHolder on the bus, creates or restores the saved state, then seeds love state,
     * message type and feedback from the intent; applySong later overwrites these with the playing
     * media's values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusHolder.getBus().post(new FlagHolder());
        if (savedInstanceState == null) {
            deletedMediaIds = new HashSet<Long>();
        } else {
            // Unchecked cast: the entry holds the same HashSet type that onSaveInstanceState
            // stored.
            deletedMediaIds = (HashSet<Long>) savedInstanceState.getSerializable("deleted_media_ids");

            if(savedInstanceState.containsKey("TRANS_MEDIA")) {
                pendingMedia = savedInstanceState.getParcelable("TRANS_MEDIA");
            }
        }
        loveIcon = (ImageView) findViewById(R.id.iv_love);
        loveState = getIntent().getIntExtra(IntentConstants.extraLoveState, MessageConstants.LoveState.NONE);
        messageType = getIntent().getIntExtra(IntentConstants.extraMessageType, MessageConstants.MessageType.SONG);
        // Only LOVED changes the icon here; any other state keeps the layout's default graphic.
        if (loveState == MessageConstants.LoveState.LOVED) {
            loveIcon.setBackgroundResource(R.drawable.tab_love_active);
        }
        feedback = getIntent().getStringExtra(IntentConstants.extraFeedback);
        if (StringUtils.isNotBlank(feedback)) {
            feedbackText.setVisibility(View.VISIBLE);
            feedbackText.setText(feedback);
        }

    }
    
	/**
	 * Handles only the forward flow's request code 1, and only while pendingMedia is set. On OK,
	 * the chosen recipients and the media go to DBIntentService and the messages library opens; on
	 * cancel nothing is sent and pendingMedia stays as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 1 && pendingMedia != null) {
            if(resultCode == Activity.RESULT_OK) {
                startService(new Intent(this, DBIntentService.class)
                                .setAction(IntentConstants.actionForwardMessage)
                                .putExtra(IntentConstants.extraMedia, pendingMedia)
                                .putExtra(IntentConstants.extraRecipients, data.getSerializableExtra(IntentConstants.extraRecipients))
                );
                MessengerUtils.openMessagesLibrary(SongActivityMessages.this);
            }
        }

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the tag left on rootView: the repeat tag goes to applyRepeatMenu, and the
        // reply tag compares the item's title with string resources, so these comparisons must use
        // the same strings that onCreateContextMenu adds. Cancel matches no branch, and true is
        // returned for every item.
        Integer tag = (Integer) rootView.getTag(R.id.TAG_CONTEXT_MENU_ID);
        if(CONTEXT_MENU_TAG.equals(tag)) {
            applyRepeatMenu(item);

        }else if(contextMenuTag.equals(tag)){
            if (getString(R.string.reply_song).equals(item.getTitle())) {
                updateSoundcloudBox();
            } else if (getString(R.string.reply_comment).equals(item.getTitle())) {
                updateCoverSize();
            }
            else if (getString(R.string.button_forward_button).equals(item.getTitle())) {
                // Forwarding reads contacts; without that permission this branch requests
                // READ_CONTACTS instead of starting the forward flow.
                if(needsContactsPermission()) {
                    requestPermissions(getPermissions(new String[]{Manifest.permission.READ_CONTACTS}));
                }else {
                    togglePlayback();
                }
            }



        }
		return true;
	}

    /**
     * Undoes the stop-after-current that onCreateContextMenu sets when any context menu opens.
     */
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        if(audioService != null) {
            audioService.setStopAfterCurrent(false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(audioService != null) {
            audioService.setStopAfterCurrent(true);
        }
        Integer tag = (Integer) rootView.getTag(R.id.TAG_CONTEXT_MENU_ID);
        if(contextMenuTag.equals(tag)) {
            menu.add(R.string.reply_song);
            if(incoming) {
                menu.add(R.string.reply_comment);
            }
            menu.add(R.string.button_forward_button);
            menu.add(R.string.button_cancel_button);
        }
    }

    @Override
    protected View getPlayButton() {
        return playPauseView;
    }

    @Override
    protected ImageView getRepeatButton() {
        return playButton;
    }

    @Override
    protected ImageView getPrevButton() {
        // Looked up in the inflated play bar on each call, so initExtras must have run first.
        return (ImageView) playBarWrapper.findViewById(R.id.prev);
    }

    @Override
    protected ImageView getNextButton() {
        return (ImageView) playBarWrapper.findViewById(R.id.next);
    }

    // Rejects any whitespace character
    private InputFilter blankCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning an empty string drops the whole inserted chunk if any character in it is
            // blank, so pasting "a b" inserts nothing; returning null accepts the input unchanged.
            for (int i = start; i < end; i++) {
                if (StringUtils.isBlank(String.valueOf(source.charAt(i)))) {
                    return "";
                }
            }
            return null;
        }
    };
    
}
