/*
 * Binds media cursor rows to artist song list rows and marks the row whose sender equals the
 * stored playing key with an equalizer icon instead of its duration. updatePlayingKey stores the
 * key and the play state, and bindView reads both. A row therefore changes its look only when it
 * is bound again after that call. The boolean that updatePlayingKey returns tells the caller
 * whether a play state was passed.
 */
package com.brimevan.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.brimevan.android.R;
import com.brimevan.android.libraries.ListItemViewHolder;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.models.Media;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class ArtistSongCursorAdapter extends MediaCursorAdapter implements StickyListHeadersAdapter {

  /**
   * Compared with each bound media's sender; while it is null no row is marked.
   */
  private String playingId;
  /**
   * Chooses between the equalizer icon and the paused icon on the matched row; it stays false
   * until updatePlayingKey passes a value.
   */
  private boolean playing;

  /**
   * Uses the artist song layout with no cursor and no column mappings; bindView fills every
   * field.
   */
  public ArtistSongCursorAdapter(Context context, String playingKey) {
    this(
        context,
        R.layout.view_artist_song_item,
        null,
        new String[0],
        new int[0],
        0);
    this.playingId = playingKey;

  }

  public ArtistSongCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
    super(context, layout, c, from, to, flags);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {

    // The holder is cached in the view's default tag, so a recycled view reuses it instead of
    // building a new one.
    ListItemViewHolder viewHolder = (ListItemViewHolder) view.getTag();
    if (viewHolder == null) {
      viewHolder = new ListItemViewHolder(view);
      view.setTag(viewHolder);
    }

    Media media = cursorToMedia(cursor);

    if (media != null) {
      viewHolder.primaryTextView.setText(media.getAlbum());
      viewHolder.durationView.setText(MessengerUtils.formatDuration(media.getDuration()));
      // The index is 1-based: cursor position 0 shows "1", position 4 shows "5".
      viewHolder.indexView.setText(Integer.toString(cursor.getPosition() + 1));
      // Stored under a keyed tag so it does not replace the holder kept in the default tag.
      view.setTag(R.id.TAG_MEDIA, media);

      if(playingId != null && playingId.equals(media.sender)) {
        viewHolder.equalizerAnimation.start();
        viewHolder.equalizerIcon.setVisibility(View.VISIBLE);
        viewHolder.durationView.setVisibility(View.GONE);
      } else {
        if (viewHolder.equalizerAnimation.isRunning()) {
          viewHolder.equalizerAnimation.stop();
        }
        viewHolder.equalizerIcon.setVisibility(View.GONE);
        viewHolder.durationView.setVisibility(View.VISIBLE);
      }


      // This block runs after the one above and sets the same views, so its visibility choices are
      // the ones that stay; it also switches between the playing and paused icons.
      if(playingId != null && playingId.equals(media.sender)) {
        viewHolder.equalizerAnimation.start();
        viewHolder.equalizerIcon.setVisibility(playing ? View.VISIBLE : View.GONE);
        viewHolder.equalizerPausedIcon.setVisibility(playing ? View.GONE : View.VISIBLE);
        viewHolder.durationView.setVisibility(View.GONE);
      } else {
        if (viewHolder.equalizerAnimation.isRunning()) {
          viewHolder.equalizerAnimation.stop();
        }
        viewHolder.equalizerIcon.setVisibility(View.GONE);
        viewHolder.equalizerPausedIcon.setVisibility(View.GONE);
        viewHolder.durationView.setVisibility(View.VISIBLE);
      }

    }
  }

  @Override
  public boolean updatePlayingKey(String playingKey, Boolean playing) {
    boolean invalidate = false;

    // A null state leaves the stored flag unchanged and the method returns false, even when the
    // key below changes.
    if (playing != null) {
      this.playing = playing;
      invalidate = true;
    }

    // StringUtils.equals treats two nulls as equal, so passing null while no key is stored changes
    // nothing.
    if (!StringUtils.equals(playingKey, this.playingId)) {
      this.playingId = playingKey;
    }

    return invalidate;

  }

}
