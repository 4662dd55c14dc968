/*
 * Base adapter for cursor-backed media lists. It binds each row from a Media built by a subclass,
 * marks the row whose key matches the playing track, and supplies sticky one-letter section
 * headers. Subclasses supply two hooks: cursorToMedia turns the current cursor row into a Media,
 * and getSortKey returns a character code that becomes both the header id and its label.
 * swapCursor keeps an AlphabetIndexer bound to the latest cursor for fast-scroll sections.
 * updatePlayingKey, check and setSectionHeaderVisible only change fields that later bind and
 * header calls read; none of them refreshes the list itself.
 */
package com.brimevan.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brimevan.android.R;
import com.brimevan.android.libraries.CircleTransform;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.RowViewHolder;
import com.brimevan.android.libraries.StateListener;
import com.brimevan.android.models.Media;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class MediaCursorAdapter extends SimpleCursorAdapter implements SectionIndexer, StateListener, StickyListHeadersAdapter {
    private LayoutInflater inflater;
    /**
     * Compared with Media.sender in bindView to choose the row that shows the equalizer.
     */
    private String playingMediaKey;
    private boolean playing;
    /**
     * Toggled through check; while true, isEmpty reports false even when there are no rows.
     */
    private boolean sectionHeadersEnabled = false;
    /**
     * Only swaps the header for an empty View; getHeaderId still groups the rows.
     */
    private boolean sectionHeaderVisible = true;
    private AlphabetIndexer sectionIndexer;

    public MediaCursorAdapter(Context context) {
        // Starts with no cursor and an empty column mapping, and bindView fills every row by hand;
        // a cursor arrives later through swapCursor.
        this(context, R.layout.view_songs_item, null, new String[0], new int[0], 0);
    }

    public MediaCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Must return a character code, because getHeaderView prints it with %c, so 65 gives the
     * header text "A". getHeaderId catches a NumberFormatException thrown here.
     */
    protected abstract long getSortKey(SQLiteCursor cursor);

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        View retView = view;
        // A recycled view without tv_title is not a section layout, so a fresh one is inflated.
        if (retView == null || retView.findViewById(R.id.tv_title) == null) {
            retView = inflater.inflate(R.layout.view_list_section, viewGroup, false);
        }
        SectionViewHolder holder = (SectionViewHolder) retView.getTag();
        if (holder == null) {
            holder = new SectionViewHolder(retView);
        }
        long id = getHeaderId(position);
        holder.titleView.setText(String.format("%c", (char) id));

        // An empty View hides the header after setSectionHeaderVisible(false).
        return (sectionHeaderVisible == true ? retView : new View(viewGroup.getContext()));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Keeps the holder on the row's tag, so the row's views are looked up only once per
        // inflated row.
        RowViewHolder holder = (RowViewHolder) view.getTag();
        if (holder == null) {
            holder = new RowViewHolder(view);
            view.setTag(holder);
        }

        Media media = cursorToMedia(cursor);
        String imagePath = media.getImagePath();
        Picasso picasso = Picasso.with(context);
        // A blank or null path loads the default profile drawable. The same drawable is the
        // placeholder while a remote image loads.
        RequestCreator load = MessengerUtils.isBlankOrNull(imagePath) ? picasso.load(R.drawable.profile_default)
                : picasso.load(MessengerUtils.toUri(imagePath));
        load.resizeDimen(R.dimen.songs_item_image_size, R.dimen.songs_item_image_size)
                .centerCrop()
                .transform(new CircleTransform())
                .placeholder(R.drawable.profile_default)
                .into(holder.coverImage);

        holder.primaryText.setText(media.getAlbum());
        holder.secondaryText.setText(media.getTitle());

        view.setTag(R.id.TAG_MEDIA, media);

        // Rows are recycled, so both branches set every equalizer view. Without the else branch, a
        // reused row could keep the indicator of the track it showed before.
        if(this.playingMediaKey != null && this.playingMediaKey.equals(media.sender))
        {
            // The animation runs for the matching row even when paused; the playing flag only
            // picks which of the two images is visible.
            holder.equalizerAnimation.start();
            holder.equalizerImage.setVisibility(this.playing ? View.VISIBLE : View.GONE);
            holder.equalizerPausedImage.setVisibility(this.playing ? View.GONE : View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // New wrap-content params with zero margins replace the layout's own params on both
            // equalizer images.
            params.setMargins(0, 0, 0, 0);
            holder.equalizerImage.setLayoutParams(params);
            holder.equalizerPausedImage.setLayoutParams(params);
        } else {
            if(holder.equalizerAnimation.isRunning()) {
                holder.equalizerAnimation.stop();
            }
            holder.equalizerImage.setVisibility(View.GONE);
            holder.equalizerPausedImage.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true whenever playing is non-null, even if the value did not change; a changed key
     * alone returns false. A null playing keeps the old state, and a null key leaves no row
     * marked.
     */
    public boolean updatePlayingKey(String key, Boolean playing) {
        boolean changed = false;
        if (playing != null) {
            this.playing = playing;
            changed = true;
        }

        if (!StringUtils.equals(key, this.playingMediaKey)) {
            this.playingMediaKey = key;
        }

        return changed;
    }

    @Override
    public boolean check(boolean b) {
        if (sectionHeadersEnabled == b)
            return false;
        sectionHeadersEnabled = b;
        return true;
    }

    @Override
    public boolean isActive() {
        return sectionHeadersEnabled;
    }

    @Override
    public long getHeaderId(int position) {
        // getItem moves the adapter's cursor to position and returns it, so getSortKey reads that
        // row. A null cursor or a parse failure leads to the fallback below.
        SQLiteCursor sqLiteCursor = (SQLiteCursor) getItem(position);
        if (sqLiteCursor != null) {
            try {
                return getSortKey(sqLiteCursor);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // falls back to the '#' section
        return 35;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The indexer is built once, on the first non-null cursor, keyed to the MediaStore TITLE
        // column with 27 sections: A to Z, then '#'. Later cursors are only rebound to it, and a
        // null cursor leaves it as it was.
        if (newCursor != null) {
            if (sectionIndexer == null) {
                sectionIndexer = new AlphabetIndexer(newCursor, newCursor.getColumnIndex(android.provider.MediaStore.Images.Media.TITLE),
                        "ABCDEFGHIJKLMNOPQRSTUVWXYZ#");
            } else {
                sectionIndexer.setCursor(newCursor);
            }
        }
        return super.swapCursor(newCursor);
    }

    public void setSectionHeaderVisible(boolean visible) {
        sectionHeaderVisible = visible;
    }

    public ArrayList<Media> getMediaList() {
        ArrayList<Media> mediaList = new ArrayList<>();
        // Each getItem call moves the shared cursor, so the list holds one Media per row in cursor
        // order.
        for (int i = 0; i < this.getCount(); i++) {
            Cursor cursor = (Cursor) getItem(i);
            mediaList.add(cursorToMedia(cursor));
        }
        return mediaList;
    }

    protected abstract Media cursorToMedia(Cursor cursor);

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Before any cursor has arrived, every section maps to position 0, and getSections returns
        // null.
        return sectionIndexer == null ? 0 : sectionIndexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return sectionIndexer == null ? 0 : sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return sectionIndexer == null ? null : sectionIndexer.getSections();
    }

    @Override
    public boolean isEmpty() {
        // While section headers are enabled, the adapter never reports empty, even with zero rows.
        return super.isEmpty() && sectionHeadersEnabled == false;
    }

    /**
     * Looks up the section layout's root and title views; getHeaderView writes the header letter
     * into titleView.
     */
    public class SectionViewHolder {
        public ViewGroup rootView;
        public TextView titleView;

        public SectionViewHolder(View view) {
            rootView = (ViewGroup) view.findViewById(R.id.section_root_view);
            titleView = (TextView) view.findViewById(R.id.tv_title);
        }
    }
}
