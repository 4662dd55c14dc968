/*
 * Shows a list of explore results from two providers, grouped under sticky provider headers: video
 * type "1" forms one section and every other type forms the other. Each section can be cut off
 * after maxVisibleItems rows by a "view more" cell. Items arrive as ExploreItem objects parsed
 * from JSON and are turned into Media on every bind. viewMoreStart marks the first row of the
 * second section, -1 turns the cut-off off, and markSectionExpanded lifts it for one provider.
 * updatePlayingKey and setShowPlayingIndicator drive the equalizer marks, and the add button
 * passes the row's Media to the OnMediaClickListener.
 */
package com.brimevan.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.brimevan.android.R;
import com.brimevan.android.libraries.CircleTransform;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.RowViewHolder;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;
import com.brimevan.android.views.ItemViewHolder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SongListAdapter extends ArrayAdapter<SongListAdapter.ExploreItem> implements StickyListHeadersAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Index of the first row of the type-2 section; -1 means no section is cut off.
     */
    private int viewMoreStart = 0;
    /**
     * Replaced in the constructor by the "ex.search.max" preference, which also defaults to 5.
     */
    private int maxVisibleItems = 5;
    /**
     * Set by markSectionExpanded and cleared by resetExpandedSections; while false, the matching
     * section is cut off.
     */
    private boolean expandedTypeOne;
    private boolean expandedTypeTwo;
    private boolean playing = false;
    private String playingMediaKey;
    /**
     * While false, getView leaves the equalizer views untouched.
     */
    private boolean showPlayingIndicator = false;
    private OnMediaClickListener mediaClickListener;
    private boolean addButtonEnabled;
    private float viewMoreCellHeight;
    private float songItemHeight;
    /**
     * Copied from Prefs.shouldShowProviderHeader. getHeaderView returns the provider header only
     * while this is true, and an empty View otherwise.
     */
    private boolean recyclingDisabled = false;

    public SongListAdapter(Context context, ArrayList<ExploreItem> items, int viewMoreStart) {
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.addButtonEnabled = false;
        this.viewMoreStart = viewMoreStart;
        recyclingDisabled = Prefs.shouldShowProviderHeader();
        // Pixel heights used to switch a recycled row between view-more size and song size.
        viewMoreCellHeight = (float)context.getResources().getDimensionPixelSize(R.dimen.view_more_cell_height);
        songItemHeight = (float)context.getResources().getDimensionPixelSize(R.dimen.song_item_height);
        maxVisibleItems = Prefs.getIntegerPref("ex.search.max",5);
    }

    private void hideViewMoreCell(RowViewHolder holder) {
        // Restores a song row. The last int, 0, is the value of View.VISIBLE, and the root goes
        // back to song height.
        UiUtils.setVisibilityAnimated(getContext(),0,0,holder.addToPlaylistImage,holder.coverImage,holder.secondaryText,holder.primaryText);
        holder.viewMoreText.setVisibility(View.GONE);
        holder.rootView.getLayoutParams().height = (int)songItemHeight;
        holder.rootView.requestLayout();
    }

    private void showViewMoreCell(RowViewHolder holder) {
        holder.viewMoreText.setVisibility(View.VISIBLE);
        // Same call with 8, the value of View.GONE, so the row content hides behind the view-more
        // text and the row shrinks to viewMoreCellHeight.
        UiUtils.setVisibilityAnimated(getContext(),0,8,holder.addToPlaylistImage,holder.coverImage,holder.secondaryText,holder.primaryText);
        holder.rootView.getLayoutParams().height = (int)viewMoreCellHeight;
        holder.rootView.requestLayout();
    }

    @Override
    public View getHeaderView(int position, View view, ViewGroup viewGroup) {
        View retView = view;
        if (retView == null) {
            retView = inflater.inflate(R.layout.explore_list_section, viewGroup, false);
        }
        ItemViewHolder holder = (ItemViewHolder) retView.getTag();
        if (holder == null) {
            holder = new ItemViewHolder(retView);
        }

        // Header id of the first provider, matching the value getHeaderId returns for type "1".
        int youtubeItemId = Integer.valueOf("1");

        // the cell strings carry the provider label between two '~' marks
        String type = context.getString(R.string.cell_youtube);
        // Each string needs two '~' marks. With only one, start + 1 is greater than end and
        // substring throws. With an invented string "Results from ~Provider~", the type is
        // "Provider" and the title is "Results from".
        int start = type.indexOf('~');
        int end = type.lastIndexOf('~');
        String youtubeType = type.substring(start + 1, end);
        String youtubeTitle =  type.substring(0, start) + type.substring(end+1, type.length());
        youtubeTitle = youtubeTitle.trim();

        String scType = context.getString(R.string.cell_soundcloud);
        int scStart = scType.indexOf('~');
        int scEnd = scType.lastIndexOf('~');
        String sCType = scType.substring(scStart + 1, scEnd);
        String scTitle =  scType.substring(0, scStart) + scType.substring(scEnd+1, scType.length());
        scTitle = scTitle.trim();

        // Any header id other than 1 gets the second provider's text and icon.
        type = getHeaderId(position) == youtubeItemId ? youtubeType : sCType;
        String title = getHeaderId(position) == youtubeItemId ? youtubeTitle : scTitle;
        int imageId = getHeaderId(position) == youtubeItemId ? R.drawable.explore_yt : R.drawable.explore_sc;

        if (holder.icon != null)
            holder.icon.setImageResource(imageId);
        if (holder.title != null)
            holder.title.setText(title);
        if (holder.type != null) {
            holder.type.setText(type);
        }
        // The header views are filled even when an empty View is returned in their place.
        return recyclingDisabled == false ? new View(getContext()) : retView;
    }

    public ArrayList<Media> getMediaList() {
        ArrayList<Media> mediaList = new ArrayList<>();
        // One Media per item in list order, each built fresh by getMedia.
        for (int i = 0; i < this.getCount(); i++) {
            ExploreItem item = getItem(i);
            mediaList.add(item.getMedia());
        }
        return mediaList;
    }

    public void setViewMoreStart(int viewMoreStart) {
        this.viewMoreStart = viewMoreStart;
    }

    public void setMediaClickListener(OnMediaClickListener mediaClickListener) {
        this.mediaClickListener = mediaClickListener;
    }

    public void setAddButtonEnabled(boolean addButtonEnabled) {
        this.addButtonEnabled = addButtonEnabled;
    }

    public static class ExploreItem {
        private Long id;
        private String exploreId;
        private String album;
        private String title;
        private String artist;
        private String coverUrl;
        private String videoType;
        private String username;

        public ExploreItem(JSONObject jsonObject) throws JSONException {
            // id, cover, album and username are optional. title and artist use getString, so a
            // missing key throws JSONException, and the literal text "null" is stored as null.
            this.exploreId = jsonObject.optString("id",null);
            this.title = jsonObject.getString("title");
            if ("null".equals(this.title)) {
                this.title = null;
            }
            this.artist = jsonObject.getString("artist");
            if ("null".equals(this.artist)) {
                this.artist = null;
            }
            this.coverUrl = jsonObject.optString("cover",null);
            this.album = jsonObject.optString("album",null);
            // Defaults to "1" when video_type is absent, so such items join the first provider's
            // section.
            this.videoType = "1";
            if (jsonObject.has("video_type")) {
                this.videoType = jsonObject.optString("video_type", null);
            }
            this.username = jsonObject.optString("username",null);
        }

        public String getVideoType() {
            return videoType;
        }

        public Media getMedia() {
            Media media = new Media(this.id,this.artist,null,this.title,null,this.coverUrl,0L, this.exploreId,this.videoType,this.coverUrl,username);
            // The sender key, such as "42_explore", is what playingMediaKey is compared with; a
            // null exploreId gives "null_explore".
            media.sender = this.exploreId+"_explore";
            return media;
        }
    }

    public void markSectionExpanded(String videoType) {
        // Any type other than "1", ignoring case, marks the second section. A null type throws
        // NullPointerException.
        if (videoType.equalsIgnoreCase("1"))
            expandedTypeOne = true;
        else
            expandedTypeTwo = true;
    }

    public boolean isSectionExpanded(String videoType) {
        if (videoType.equalsIgnoreCase("1"))
            return expandedTypeOne;
        return expandedTypeTwo;
    }

    public void setShowPlayingIndicator(boolean show) {
        this.showPlayingIndicator = show;
    }

    /**
     * Returns true whenever playing is non-null; a changed key alone reports false.
     */
    public boolean updatePlayingKey(String key, Boolean playing) {
        boolean changed = false;
        if (playing != null) {
            this.playing = playing;
            changed = true;
        }

        if (!StringUtils.equals(key,this.playingMediaKey)) {
            this.playingMediaKey = key;
        }

        return changed;
    }

    public boolean hasViewMore() {
        return viewMoreStart != -1;
    }

    public int getViewMoreStart() {
        return viewMoreStart;
    }

    public void resetExpandedSections() {
        expandedTypeTwo = false;
        expandedTypeOne = false;
    }

    @Override
    public long getHeaderId(int position) {
        // A missing item or a missing video type falls in section 1.
        ExploreItem item = getItem(position);
        //video Type 2 =  soundcloud, 1 = youtube
        return item == null || item.getVideoType() == null ? 1 : (item.getVideoType().equalsIgnoreCase("1") ? 1 : 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExploreItem item;
        RowViewHolder holder;

        View retView = convertView;
        if (retView == null) {
            retView = inflater.inflate(R.layout.view_songs_item, parent, false);
            holder = new RowViewHolder(retView);
            // The label is set only when the row is inflated, and only if view-more is on at that
            // moment.
            if (viewMoreStart != -1) {
                holder.viewMoreText.setText(this.getContext().getResources().getString(R.string.button_view_more));
            }
            retView.setTag(holder);
        } else {
            holder = (RowViewHolder) retView.getTag();
        }

        item = getItem(position);
        if (item == null) {
            return retView;
        }

        final Media media = item.getMedia();

        // Reset on every bind in case this recycled row was last shown as the view-more cell.
        hideViewMoreCell(holder);
        if (addButtonEnabled && holder != null && holder.addToPlaylistImage != null) {
            holder.addToPlaylistImage.setVisibility(View.VISIBLE);
            // Expects rootLine to sit in a FrameLayout; its right margin is set to zero while the
            // add button shows.
            FrameLayout.LayoutParams pars = (FrameLayout.LayoutParams) holder.rootLine.getLayoutParams();
            pars.rightMargin = 0;

            // The listener captures this bind's media, and each bind sets a new one, so a recycled
            // row never reports an old item.
            holder.addToPlaylistImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mediaClickListener != null)
                        mediaClickListener.onMediaClick(media);
                }
            });
        } else if (holder != null && holder.addToPlaylistImage != null) {
            holder.addToPlaylistImage.setVisibility(View.GONE);
        }

        String imagePath = media.getImagePath();
        Picasso picasso = Picasso.with(getContext());
        // Unlike the cursor adapter, the default drawable is set as the error image, not as a
        // placeholder.
        RequestCreator load = StringUtils.isBlank(imagePath) ? picasso.load(R.drawable.profile_default)
                : picasso.load(MessengerUtils.toUri(imagePath));
        if (holder != null && holder.coverImage != null) {
            load.resizeDimen(R.dimen.songs_item_image_size, R.dimen.songs_item_image_size)
                    .centerCrop()
                    .transform(new CircleTransform())
                    .error(R.drawable.profile_default)
                    .into(holder.coverImage);
        }

        String album = media.getAlbum();
        if (holder != null && holder.primaryText != null) {
            // An empty album or title falls back to a default string; any other value has its
            // whitespace collapsed.
            holder.primaryText.setText(StringUtils.isEmpty(album) ? getContext().getString(R.string.default_song_title) : MessengerUtils.collapseWhitespace(album));
            String artist = media.getTitle();
            holder.secondaryText.setText(StringUtils.isEmpty(artist) ? getContext().getString(R.string.default_artist_name) : MessengerUtils.collapseWhitespace(artist));

            retView.setTag(R.id.TAG_MEDIA, media);

            // With the indicator off, the equalizer views keep whatever state the recycled row
            // had.
            if (showPlayingIndicator) {
                if (playingMediaKey != null && playingMediaKey.equals(media.sender)) {
                    holder.equalizerAnimation.start();
                    holder.equalizerImage.setVisibility(playing ? View.VISIBLE : View.GONE);
                    holder.equalizerPausedImage.setVisibility(playing ? View.GONE : View.VISIBLE);
                } else {
                    if (holder.equalizerAnimation.isRunning()) {
                        holder.equalizerAnimation.stop();
                    }
                    holder.equalizerImage.setVisibility(View.GONE);
                    holder.equalizerPausedImage.setVisibility(View.GONE);
                }
            }
        }

        if (viewMoreStart != -1) {
            // A null video type skips every visibility update, so the row keeps the visibility
            // from its previous use.
            if (item.getVideoType() != null) {
                // With maxVisibleItems 5, YouTube rows 0–4 show, row 5 becomes the "view more"
                // cell, and rows from 6 on stay hidden until markSectionExpanded("1") is called.
                if (item.getVideoType().equalsIgnoreCase("1") && !expandedTypeOne && position >= maxVisibleItems) {
                    if (position == maxVisibleItems) {
                        showViewMoreCell(holder);
                        retView.setVisibility(View.VISIBLE);
                    } else {
                        retView.setVisibility(View.GONE);
                    }
                } else if (item.getVideoType().equalsIgnoreCase("2") && !expandedTypeTwo && (position - viewMoreStart >= maxVisibleItems)) {
                    // Type-2 rows count from viewMoreStart. With viewMoreStart 8 and
                    // maxVisibleItems 5, rows 8 to 12 show, row 13 is the view-more cell, and rows
                    // 14 on are GONE until the section is expanded.
                    if (position - viewMoreStart == maxVisibleItems) {
                        showViewMoreCell(holder);
                        retView.setVisibility(View.VISIBLE);
                    } else {
                        retView.setVisibility(View.GONE);
                    }
                } else {
                    retView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            retView.setVisibility(View.VISIBLE);
        }

        return retView;
    }

    /**
     * Called from a row's add button with that row's Media.
     */
    public interface OnMediaClickListener {
        public void onMediaClick(Media media);
    }
}
