/*
 * Shows one song from the audio service's playlist with controls to send it, change its cover and
 * add it to a playlist, and saves edits in the background through DBIntentService. onCreate
 * restores state saved in onSaveInstanceState, and initExtras inflates the tab and play bar stubs
 * that the button getters later read. A result for request 2 is held in pendingIntent until the
 * audio service exists, whether it arrives before or after binding. Once the service exists,
 * resetCover forwards the current media to the returned recipients. The title counts the current
 * song's position in the playlist.
 */
package com.brimevan.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.brimevan.android.R;
import com.brimevan.android.events.MediaState;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.LayoutUtils;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.TipType;
import com.brimevan.android.services.DBIntentService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class SongActivityLibrary extends MediaEditActivity {
  private View playPauseButton;
  /**
   * Result data from request 2, held until the audio service is ready and cleared once resetCover
   * has used it.
   */
  private Intent pendingIntent;
  /**
   * Read only by refreshContent, which writes -200 while this is null.
   */
  private Integer playlistId;
  /**
   * Survives activity recreation through the saved-state bundle under the key deleted_media_ids.
   */
  private HashSet<Long> deletedMediaIds;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A fresh start gets an empty set, while a recreation restores the set and any media saved by
    // onSaveInstanceState.
    if (savedInstanceState == null) {
      deletedMediaIds = new HashSet<>();
    } else {
      deletedMediaIds =
          (HashSet<Long>) savedInstanceState.getSerializable("deleted_media_ids");
      loadedMedia = savedInstanceState.getParcelable("transitory_media");
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Clears the app-wide media list each time the screen leaves the foreground, with a guard for
    // a null app.
    if (app != null) {
      app.setMediaList(null, 0);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("deleted_media_ids", deletedMediaIds);
    // The media is saved only when present, so after recreation loadedMedia is null if none was
    // loaded.
    if (loadedMedia != null) {
      outState.putParcelable("transitory_media", loadedMedia);
    }
  }

  @Override
  protected void onEditFocusLost() {
    super.onEditFocusLost();

    // The edited media travels as a tag on the primary edit field; with no tag, nothing is saved,
    // and a save from here asks for the artist-changed event.
    Media media = (Media) primaryEdit.getTag(R.id.TAG_MEDIA);
    if (media != null) addMediaToPlaylist(media.getId(), media, true);
  }

  @Override
  protected void refreshContent() {
    // Records this page, the video flag and the playlist id as now playing; commit writes
    // synchronously, so the values can be read straight after.
    Prefs.getPrefs().edit()
      .putInt("NOW_PLAYING_STATE", MessageConstants.NowPlayingPage.LIBRARY)
      .putBoolean("NOW_PLAYING_IS_YOUTUBE", videoMode)
      .putInt("NOW_PLAYING_PLAYLIST",
          playlistId == null ? -200 : playlistId)
      .commit();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 2 is handled here, and a cancelled result is dropped.
    if (requestCode != 2) return;

    if (resultCode == Activity.RESULT_OK) {
      pendingIntent = data;
      // If the service is not bound yet, onServiceReady forwards the stored result later.
      if (audioService != null) {
        resetCover();
      }
    }
  }

  @Override
  protected void onCoverLoaded(String imagePath, boolean uploadImage) {
    // The path is stored on the media before the update below, so the saved values include it;
    // false means no artist-changed event is sent.
    loadedMedia.setImagePath(imagePath);
    Picasso.with(this)
        .load(new File(imagePath))
        .error(R.drawable.default_cover)
        .fit().centerCrop()
        .into(coverImage, coverCallback());

    addMediaToPlaylist(loadedMedia.getId(), loadedMedia, false);
  }

  private void resetCover() {
    // Needs a non-null audioService and pendingIntent; both callers check for them first, and the
    // intent is cleared so each result is forwarded once.
    Media media = audioService.getCurrentMedia();
    startService(new Intent(this, DBIntentService.class)
        .setAction(IntentConstants.actionForwardMessage)
        .putExtra(IntentConstants.extraMedia, media)
        .putExtra(IntentConstants.extraRecipients,
            pendingIntent.getSerializableExtra(IntentConstants.extraRecipients)));
    pendingIntent = null;
    MessengerUtils.openMessagesLibrary(this);
  }

  @Override
  protected void applySong(MediaState state) {
    super.applySong(state);
    // Refreshes the position counter in the title each time a song is applied.
    onPlaylistUpdated();
  }

  private void addMediaToPlaylist(Long id, Media media, boolean dbIdMode) {
    // Null or negative ids return at once: an id of -1 is skipped, while 0 is sent.
    if (id == null || id <= -1) return;
    // Persist the edited media values in the background
    startService(new Intent(this, DBIntentService.class)
        .setAction(IntentConstants.actionUpdateMediaValues)
        .putExtra(IntentConstants.extraMediaId, id)
        .putExtra(IntentConstants.extraValues, buildContentValues(media, true))
        .putExtra(IntentConstants.extraSendArtistChangedEvent, dbIdMode));
  }

  @Override
  protected void showDialogsFor(TipType... tipTypes) {
    // Whatever tip types the caller passes, these two constants are configured in place and are
    // the only ones shown.
    TipType addToPlaylistTip = TipType.CREATE_ADD_TO_PLAYLIST;
    addToPlaylistTip.withAnchorView(controlsWrapper.findViewById(R.id.btn_add_to_playlist));
    addToPlaylistTip.withBadgeResId(80);
    addToPlaylistTip.withIconResId(3);
    TipType sendIt = TipType.CREATE_SEND_IT;
    sendIt.withAnchorView(controlsWrapper.findViewById(R.id.btn_send));
    sendIt.withBadgeResId(80);
    sendIt.withIconResId(5);
    super.showDialogsFor(addToPlaylistTip, sendIt);
  }

  @Override
  protected void onServiceReady() {
    super.onServiceReady();
    updateRepeatIcon();

    // This covers a result that arrived before the service was bound.
    if (pendingIntent != null) {
      resetCover();
    }
  }

  @Override
  protected void onPlaylistUpdated() {
    if (audioService == null) return;

    // The index is zero-based, so index 0 in a playlist of 10 reads as 1 of 10.
    Integer currSongNo = audioService.getCurrentIndex() + 1;
    Integer totalSongs = audioService.getPlaylistSize();

    actionBar.setTitle(getString(R.string.single_song_songs_nav_bar_title,
        currSongNo.toString(),
        totalSongs.toString()));
  }

  @Override
  protected void initExtras() {
    super.initExtras();

    // The buttons looked up below live in this inflated layout; a ViewStub can be inflated only
    // once.
    tabsStub.setLayoutResource(R.layout.view_tabs_for_library);
    controlsWrapper = (ViewGroup) tabsStub.inflate();

    controlsWrapper.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        stopPlaybackIfActive();
        if (audioService == null) return;

        audioService.pause();
        // Pauses and keeps the position, then passes a one-item media list with index -1 to the
        // app before opening the create screen in send mode.
        pendingIndex = audioService.getCurrentPosition();
        ArrayList<Media> mediaList = new ArrayList<>();
        mediaList.add(audioService.getCurrentMedia());
        app.setMediaList(mediaList, -1);

        Intent intent = new Intent(SongActivityLibrary.this, SongActivityCreate.class)
          .putExtra(IntentConstants.extraFromForward, true)
          .putExtra(IntentConstants.extraMedia, audioService.getCurrentMedia())
          .putExtra(IntentConstants.extraSongContext, "send");
        startActivity(intent);
      }
    });

    // When opened from messages, the image button keeps its place in the layout but is hidden and
    // gets no listener.
    if (getIntent().getBooleanExtra(IntentConstants.extraFromMessages, false)) {
      controlsWrapper.findViewById(R.id.btn_image).setVisibility(View.INVISIBLE);
    } else {
      controlsWrapper.findViewById(R.id.btn_image).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          stopPlaybackIfActive();
          showImageSourceDialog(SongActivityLibrary.this, true);
        }
      });
    }

    controlsWrapper.findViewById(R.id.btn_add_to_playlist)
      .setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          stopPlaybackIfActive();
          if (audioService == null) return;
          // The dialog is created first because the picker is handed it.
          createPlaylistDialog();
          MessengerUtils.showPlaylistPicker(SongActivityLibrary.this,
              audioService.getCurrentMedia(), playlistDialog);
        }
      });

    LayoutUtils.addOnGlobalLayoutListener(controlsWrapper, new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // Removes itself so the tips appear only after the first layout, once the anchor views
        // have been placed.
        LayoutUtils.removeOnGlobalLayoutListener(controlsWrapper, this);
        if (isTrackingEnabled()) {
          showDialogsFor();
        }
      }
    });

    // The play button getter and the prev and next getters read this bar, so they rely on
    // initExtras having run.
    playBarWrapper = (ViewGroup) playBarStub.inflate();
    playPauseButton = playBarWrapper.findViewById(R.id.play_pause);
  }

  @Override
  protected View getPlayButton() {
    return playPauseButton;
  }

  @Override
  protected ImageView getRepeatButton() {
    return playButton;
  }

  @Override
  protected ImageView getPrevButton() {
    return (ImageView) playBarWrapper.findViewById(R.id.prev);
  }

  @Override
  protected ImageView getNextButton() {
    return (ImageView) playBarWrapper.findViewById(R.id.next);
  }
}
