/*
 * Binds message rows from a cursor to view_message cells and turns the same rows into playable
 * media. bindView reads columns by name and picks a status icon through getStatusIcon. It shows an
 * equalizer when the row's tag matches the one stored by setPlayingTag, and fills the name,
 * feedback, media and date texts by direction, state and type. getMediaList turns every row into a
 * Media with a MessageInfo, tagged with the same class-name-and-rowid string that bindView
 * compares against, so playing that media can mark its row. check and isActive keep a selection
 * flag, and isEnabled turns off rows that are still waiting.
 */
package com.brimevan.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.StateListener;
import com.brimevan.android.models.Media;
import com.brimevan.android.models.MessageInfo;
import com.brimevan.android.views.RobotoTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MessageCursorAdapter extends SimpleCursorAdapter implements StateListener {

    /**
     * Selection-mode flag, changed only through check and reported by isActive.
     */
    private boolean selectionEnabled;

    public MessageCursorAdapter(Context context) {
        // Starts with no cursor and empty from/to mappings, so no column is bound automatically
        // and bindView fills every view itself.
        this(context, R.layout.view_message, null, new String[] {}, new int[] {}, 0);
    }

    public MessageCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * ERROR wins over direction and type. For received rows, SONG, LOVE and COMMENT get their own
     * icons only when UNREAD or DELIVERED, and JOIN always gets its own. Every other combination
     * falls through to the generic pair below.
     */
    private int getStatusIcon(int direction, int state, int messageType) {
        if (state == MessageConstants.MessageState.ERROR.intValue()) {
            return R.drawable.mm_failed;
        } else {
            if (direction == MessageConstants.MessageDirection.INCOMING.intValue()) {
                if (messageType == MessageConstants.MessageType.SONG.intValue()) {
                    if (MessageConstants.MessageState.UNREAD.equals(state)) {
                        return R.drawable.mm_received;
                    } else if (MessageConstants.MessageState.DELIVERED.equals(state)) {
                        return R.drawable.mm_received_viewed;
                    }
                } else if (messageType == MessageConstants.MessageType.LOVE.intValue()) {
                    if (MessageConstants.MessageState.UNREAD.equals(state)) {
                        return R.drawable.mm_love;
                    } else if (MessageConstants.MessageState.DELIVERED.equals(state)) {
                        return R.drawable.mm_love_viewed;
                    }
                } else if (messageType == MessageConstants.MessageType.COMMENT.intValue()) {
                    if (MessageConstants.MessageState.UNREAD.equals(state)) {
                        return R.drawable.mm_comment;
                    } else if (MessageConstants.MessageState.DELIVERED.equals(state)) {
                        return R.drawable.mm_comment_viewed;
                    }
                } else if (messageType == MessageConstants.MessageType.JOIN.intValue()) {
                    return R.drawable.mm_join;
                }

                // Reached for PLAYLIST and other types, or for SONG, LOVE and COMMENT in a state
                // other than UNREAD or DELIVERED. Any state besides UNREAD and DELIVERED ends on
                // ic_launcher.
                if (MessageConstants.MessageState.UNREAD.equals(state)) {
                    return messageType == MessageConstants.MessageType.PLAYLIST.intValue() ? R.drawable.mm_p_received : R.drawable.mm_received;
                } else {
                    return MessageConstants.MessageState.DELIVERED.equals(state) ?
                            messageType == MessageConstants.MessageType.PLAYLIST.intValue() ? R.drawable.mm_p_viewed : R.drawable.mm_received_viewed :
                            R.drawable.ic_launcher;
                }
            } else {
                // Sent rows: OPENED takes the opened icons, SENT takes the sent icons, and any
                // other state takes mm_sent whatever the type.
                if (MessageConstants.MessageState.SENT.equals(state) || MessageConstants.MessageState.OPENED.equals(state)) {
                    if (state == MessageConstants.MessageState.OPENED.intValue()) {
                        return messageType == MessageConstants.MessageType.PLAYLIST.intValue() ? R.drawable.mm_p_opened : R.drawable.mm_sent_opened;
                    } else {
                        return messageType == MessageConstants.MessageType.PLAYLIST.intValue() ? R.drawable.mm_p_sent : R.drawable.mm_sent;
                    }
                } else {
                    return R.drawable.mm_sent;
                }
            }
        }
    }

    /**
     * getDimension already converts the resource to pixels, which is why the size is set in
     * COMPLEX_UNIT_PX. A null style leaves the current size untouched.
     */
    private void applyMediaTextSize(MediaTextStyle style, TextView view, Context context) {
        if (style != null) {
            float textSize = 0;
            switch(style) {
                case Normal:
                    textSize = context.getResources().getDimension(R.dimen.message_mediadata_text_size_normal);
                    break;
                case Feedback:
                    textSize = context.getResources().getDimension(R.dimen.message_mediadata_text_size_feedback);
                    break;
            }
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views are recycled, so the holder made on the first bind is cached in the view tag and
        // reused. Every branch below must reset what an earlier row may have set on the same view.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder(view);
            view.setTag(holder);
        }

        // Column indexes are looked up by name on every bind, so the cursor's projection has to
        // include each of these columns.
        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
        long rowId = cursor.getLong(cursor.getColumnIndex("rowid"));
        int state = cursor.getInt(cursor.getColumnIndex("state"));
        int direction = cursor.getInt(cursor.getColumnIndex("direction"));
        int recipientsCount = cursor.getInt(cursor.getColumnIndex("recipients_count"));
        final Long createdAt = cursor.getLong(cursor.getColumnIndex("created_at"));
        String artist = cursor.getString(cursor.getColumnIndex("artist"));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String displayTitle = cursor.getString(cursor.getColumnIndex("display_title"));
        String display_name = cursor.getString(cursor.getColumnIndex("display_name"));
        int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
        String commentBody = cursor.getString(cursor.getColumnIndex("comment_body"));

        // Without a contact name, display_title is passed through international number formatting.
        // A NullPointerException from that call leaves an empty title, and a NumberParseException
        // keeps the raw title.
        if (StringUtils.isBlank(display_name)) {
            try {
                displayTitle = MessengerUtils.formatInternational(displayTitle);
            } catch (NullPointerException ex) {
                displayTitle = "";
            } catch (NumberParseException e) {
                // keep the title unformatted
            }
        }

        // WAITING, IN_PROGRESS and PENDING rows show the progress bar in place of the status icon
        // and get a loading or sending status below. isEnabled turns off the same three states.
        boolean isWaiting = false;
        if (state == MessageConstants.MessageState.WAITING.intValue() || state == MessageConstants.MessageState.IN_PROGRESS.intValue() || state == MessageConstants.MessageState.PENDING.intValue()) {
            isWaiting = true;
        }

        holder.statusIcon.setVisibility(isWaiting ? View.GONE : View.VISIBLE);
        holder.progressBar.setVisibility(isWaiting ? View.VISIBLE : View.GONE);
        if (!isWaiting) {
            Picasso.with(context).load(getStatusIcon(direction, state, messageType)).into(holder.statusIcon);
        }

        boolean playing = false;
        // A row counts as playing when playingTag equals this class's simple name, an underscore
        // and the row's rowid, the same sender string that getMediaList builds; e.g. rowid 42
        // gives MessageCursorAdapter_42. Rows in ERROR never show the equalizer.
        if (playingTag != null && playingTag.equals(String.format("%s_%s", MessageCursorAdapter.class.getSimpleName(), rowId)) &&
                state != MessageConstants.MessageState.ERROR.intValue()) {
            playing = true;
            holder.equalizerAnimation.start();
            // The local playing flag only marks this row as the tagged one. The field
            // this.playing, set through setPlayingTag, picks between the playing and paused
            // equalizer images, and the animation is started either way.
            holder.equalizerPlaying.setVisibility(this.playing ? View.VISIBLE : View.GONE);
            holder.equalizerPaused.setVisibility(this.playing ? View.GONE : View.VISIBLE);
        } else {
            // A recycled view may still be running the animation from an earlier row, so it is
            // stopped before both images are hidden.
            if (holder.equalizerAnimation.isRunning()) {
                holder.equalizerAnimation.stop();
            }
            holder.equalizerPlaying.setVisibility(View.GONE);
            holder.equalizerPaused.setVisibility(View.GONE);
        }

        // Set the display name if received message
        if (direction == MessageConstants.MessageDirection.INCOMING.intValue()) {
            // Update name text
            holder.nameText.setText(displayTitle);
            holder.recipientsCountText.setVisibility(View.GONE);
            // The large max width lifts any limit that an earlier sent row with several recipients
            // left on this recycled view.
            holder.nameText.setMaxWidth(10000);
            // Received UNREAD rows get typeface style 1 and the "new" background; all other
            // received rows get style 2.
            if (state == MessageConstants.MessageState.UNREAD.intValue()) {
                holder.nameText.applyTypefaceStyle(1);
                holder.messageCell.setBackgroundResource(R.drawable.message_new_bg_activated);
            } else {
                holder.nameText.applyTypefaceStyle(2);
                holder.messageCell.setBackgroundResource(R.drawable.message_bg_activated);
            }
            // The length filter set here also trims the text set further down. A comment that
            // reaches the SMS character limit, or that fits the view, gets a filter equal to its
            // own length, so it is never cut. Other comments and all other types are capped at
            // smsCharLimit.
            if (messageType == MessageConstants.MessageType.COMMENT.intValue() && !TextUtils.isEmpty(commentBody)) {
                if (MessengerUtils.reachesCharLimit(commentBody.toString()) || holder.feedbackText.isTextFitting()) {
                    holder.feedbackText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(commentBody.length())});
                } else {
                    holder.feedbackText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MessengerUtils.smsCharLimit)});
                }
            } else {
                holder.feedbackText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MessengerUtils.smsCharLimit)});
            }

            if (messageType == MessageConstants.MessageType.LOVE.intValue() || messageType == MessageConstants.MessageType.COMMENT.intValue() ||
                    messageType == MessageConstants.MessageType.JOIN.intValue()) {
                holder.feedbackText.setVisibility(View.VISIBLE);
                // LOVE, COMMENT and JOIN rows first get the love string. A non-blank comment body
                // replaces it, and for JOIN rows the text is replaced again further down.
                holder.feedbackText.setText(context.getString(R.string.love));
                if (messageType == MessageConstants.MessageType.COMMENT.intValue() && StringUtils.isNotBlank(commentBody)) {
                    holder.feedbackText.setText(commentBody);
                }
                holder.mediaDataText.setTextColor(context.getResources().getColor(R.color.mm_grey_medium));
            } else {
                holder.feedbackText.setVisibility(View.GONE);
                holder.mediaDataText.setTextColor(context.getResources().getColor(R.color.black));

            }

            // JOIN rows get fixed new-user texts. The artist-and-title line set later is skipped
            // for JOIN, so this media text is kept.
            if (messageType == MessageConstants.MessageType.JOIN.intValue()) {
                holder.mediaDataText.setText(context.getString(R.string.inbox_new_user_send));
                holder.feedbackText.setText(context.getString(R.string.inbox_new_user_joined));
            }
        } else {
            // Sent rows always use typeface style 2 and the plain background, and never show
            // feedback text.
            holder.nameText.applyTypefaceStyle(2);
            holder.feedbackText.setVisibility(View.GONE);
            holder.mediaDataText.setTextColor(context.getResources().getColor(R.color.black));
            holder.messageCell.setBackgroundResource(R.drawable.message_bg_activated);
            // The count is lowered by one before a string is chosen; e.g. 3 recipients become 2
            // and take the multiple-name format, while 2 become 1 and take the two-name string.
            if (recipientsCount > 1) {
                recipientsCount--;
                String recipientsText;
                if (recipientsCount > 1) {
                    recipientsText = String.format(context.getString(R.string.messages_message_sent_to_multiple_name), "1", recipientsCount).substring(2);
                } else {
                    recipientsText = context.getString(R.string.messages_message_sent_to_two_name).substring(5);
                }
                holder.recipientsCountText.setVisibility(View.VISIBLE);
                holder.recipientsCountText.setText(recipientsText);
                holder.nameText.setText(displayTitle);

                // The name gets the screen width left after the recipients text and a fixed margin
                // of 67dp, or 93dp when this row is playing. For example, a 1080px screen at
                // density 3 with a 120px text gives 1080 - 201 - 120 = 759px, or 681px while
                // playing.
                DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
                float textWidth = holder.recipientsCountText.getPaint().measureText(recipientsText);
                int nameMaxWidth = (int) (playing ? displaymetrics.widthPixels - (93 * displaymetrics.density) - textWidth :
                        displaymetrics.widthPixels - (67 * displaymetrics.density) - textWidth);
                holder.nameText.setMaxWidth(nameMaxWidth);
            } else {
                holder.nameText.setText(displayTitle);
                holder.recipientsCountText.setVisibility(View.GONE);
                holder.nameText.setMaxWidth(10000);
            }
        }

        // The media line takes the Feedback size only while the feedback text is visible and the
        // Normal size otherwise. Sent rows therefore always get Normal.
        applyMediaTextSize(holder.feedbackText.getVisibility() == View.VISIBLE ? MediaTextStyle.Feedback : MediaTextStyle.Normal, holder.mediaDataText, context);

        // A blank artist falls back to the playlist label for PLAYLIST rows and to the default
        // artist name otherwise. A blank title falls back to the default song title.
        if (StringUtils.isBlank(artist)) {
            artist = messageType == MessageConstants.MessageType.PLAYLIST.intValue() ? context.getString(R.string.playlist) : context.getString(R.string.default_artist_name);
        }
        if (StringUtils.isBlank(title)) {
            title = context.getString(R.string.default_song_title);
        }
        if (messageType != MessageConstants.MessageType.JOIN.intValue()) {
            holder.mediaDataText.setText(String.format("%s - %s", artist, title));
        }

        // ERROR rows show only a failure text, download failed for incoming and send failed for
        // sent, and never show the age.
        if (state == MessageConstants.MessageState.ERROR.intValue()) {
            if (direction == MessageConstants.MessageDirection.INCOMING.intValue()) {
                holder.dateText.setText(context.getString(R.string.messages_message_status_download_failed));
            } else {
                holder.dateText.setText(context.getString(R.string.messages_message_status_send_failed));
            }

        } else {
            // created_at is multiplied by 1000, so the column is read as seconds and handed on as
            // milliseconds.
            String status = MessengerUtils.formatMessageAge(createdAt * 1000);

            // JOIN rows show the bare age. Incoming rows show loading while waiting, or the age
            // plus the received label. Rows sent by the user show sending while waiting, or the
            // age plus opened or sent. Any other direction keeps the bare age.
            if (messageType != MessageConstants.MessageType.JOIN.intValue()) {
                if (direction == MessageConstants.MessageDirection.INCOMING.intValue()) {
                    if (isWaiting) {
                        status = context.getString(R.string.messages_message_status_loading);
                    } else {
                        status = status + " - " + context.getString(R.string.messages_message_status_received);
                    }
                } else if (direction == MessageConstants.MessageDirection.SENT_BY_USER.intValue()) {
                    status = isWaiting ? (context.getString(R.string.inbox_sending)) :  (status + " - " + (state == MessageConstants.MessageState.OPENED.intValue()?
                        context.getString(R.string.messages_message_status_opened) : context.getString(R.string.messages_message_status_sent)));
                }
            }
            holder.dateText.setText(status);
        }
    }

    /**
     * Tag of the media last passed in, compared in bindView with each row's class-name-and-rowid
     * string. playing tells whether that media is running or paused.
     */
    private String playingTag;
    private boolean playing;
    /**
     * Returns true whenever a playing value is given, even one equal to the current value. A
     * changed tag alone returns false.
     */
    public boolean setPlayingTag(String tag, Boolean playing) {
        boolean updated = false;
        if (playing != null) {
            this.playing = playing;
            updated = true;
        }
        if (!StringUtils.equals(tag, this.playingTag)) {
            this.playingTag = tag;
        }

        return updated;
    }

    @Override
    public boolean check(boolean selectionEnabled) {
        boolean updated = false;
        if (this.selectionEnabled != selectionEnabled) {
            this.selectionEnabled = selectionEnabled;
            updated = true;
        }

        return updated;
    }

    @Override
    public boolean isActive() {
        return this.selectionEnabled;
    }

    public ArrayList<Media> getMediaList() {
        ArrayList<Media> mediasList = new ArrayList<Media>();
        Cursor c = getCursor();
        // Indexes are resolved once from the adapter's cursor and reused for every row.
        int rowIdIndex = c.getColumnIndex("rowid");
        int mediaIdIndex = c.getColumnIndex("media_id");
        int artistIndex = c.getColumnIndex("artist");
        int titleIndex = c.getColumnIndex("title");
        int stateIndex = c.getColumnIndex("state");
        int coverIndex = c.getColumnIndex("image_path");
        int pathIndex = c.getColumnIndex("media_path");
        int durationIndex = c.getColumnIndex("duration");
        int directionIndex = c.getColumnIndex("direction");
        int displayTitleIndex = c.getColumnIndex("display_title");
        int recipientsCountIndex = c.getColumnIndex("recipients_count");
        int videoIdIndex = c.getColumnIndex("video_id");
        int videoTypeIndex = c.getColumnIndex("video_type");
        int usernameIndex = c.getColumnIndex("username");
        int recipientsIndex = c.getColumnIndex("recipients_list");
        int imageIndex = c.getColumnIndex("selected_image_path");
        int messageTypeIndex = c.getColumnIndex("message_type");
        int commentBodyIndex = c.getColumnIndex("comment_body");
        int lovedIndex = c.getColumnIndex("love_state");
        int messageIdIndex = c.getColumnIndex("_id");
        c.getColumnIndex("playlist_id");
        for(int i = 0; i < getCount(); i++) {
            // getItem moves the adapter's cursor to row i and returns that same cursor, so cursor
            // and c point at the same row and reads through either give row i's values.
            Cursor cursor = (Cursor)getItem(i);
            if (cursor != null) {
                Long rowId = cursor.getLong(rowIdIndex);
                Long id = cursor.getLong(mediaIdIndex);
                String artist = cursor.getString(artistIndex);
                String title = cursor.getString(titleIndex);
                Integer state = cursor.getInt(stateIndex);
                String mediaPath = cursor.getString(pathIndex);
                String imagePath = cursor.getString(coverIndex);
                Long duration = cursor.getLong(durationIndex);
                String videoId = cursor.getString(videoIdIndex);
                String videoType = cursor.getString(videoTypeIndex);
                String username = cursor.getString(usernameIndex);
                boolean incoming = MessageConstants.MessageDirection.INCOMING.equals(cursor.getInt(directionIndex));
                String recipients = c.getString(recipientsIndex);
                String selectedImagePath = c.getString(imageIndex);
                int messageType = c.getInt(messageTypeIndex);
                String commentBody = c.getString(commentBodyIndex);
                int lovedState = c.getInt(lovedIndex);
                Long messageId = c.getLong(messageIdIndex);

                // A blank image_path falls back to original_msg_image_path when that column holds
                // a value. Its index is looked up again for each row.
                if (StringUtils.isBlank(imagePath)) {
                    String originalImagePath = c.getString(c.getColumnIndex("original_msg_image_path"));
                    if (originalImagePath != null) {
                        imagePath = originalImagePath;
                    }
                }

                Media media;
                media = new Media(id, artist, null, title, mediaPath, imagePath, duration, videoId, videoType, selectedImagePath, username);

                // sender is the string bindView compares with playingTag, so handing it back
                // through setPlayingTag marks this row as playing.
                media.sender = String.format("%s_%s", MessageCursorAdapter.class.getSimpleName(), rowId);
                String name;
                if (incoming) {
                    name = cursor.getString(displayTitleIndex);
                } else {
                    // For example, recipients_list "a,b" becomes "a, b", and a null list with a
                    // count of 3 gives "3 recipients". A single recipient uses display_title.
                    int recipientsCount = cursor.getInt(recipientsCountIndex);
                    // A sent row with several recipients uses recipients_list with ", "
                    // separators, so "a,b" becomes "a, b". If the list is null it uses "N
                    // recipients"; a single recipient uses display_title.
                    name = recipientsCount > 1 ? recipients != null ? recipients.replace(",", ", ") : String.format("%d recipients", recipientsCount) : cursor.getString(displayTitleIndex);
                }

                // LOVE rows carry the love string as feedback, and every other type carries
                // comment_body, which may be null.
                String feedbackText = messageType == MessageConstants.MessageType.LOVE.intValue() ? MMApplication.getInstance().getString(R.string.love) : commentBody;

                media.messageInfo = new MessageInfo();
                media.messageInfo.title = name;
                media.messageInfo.rowId = cursor.getLong(rowIdIndex);
                media.messageInfo.incoming = incoming;
                media.messageInfo.state = state;
                media.messageInfo.type = messageType;
                media.messageInfo.feedback = feedbackText;
                media.messageInfo.loveState = lovedState;
                media.messageInfo.messageId = messageId;

                mediasList.add(media);
            }
        }
        return mediasList;
    }

    @Override
    public boolean isEnabled(int position) {
        // A click is refused only for rows still IN_PROGRESS, WAITING or PENDING, the same states
        // that show the progress bar in bindView. A null cursor leaves the row enabled.
        Cursor cursor = (Cursor) getItem(position);
        if (cursor != null) {
            int stateIndex = cursor.getColumnIndex("state");
            int state = cursor.getInt(stateIndex);
            if (state == MessageConstants.MessageState.IN_PROGRESS.intValue() ||
                    state == MessageConstants.MessageState.WAITING.intValue() ||
                    state == MessageConstants.MessageState.PENDING.intValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holds the cell's child views, looked up once per recycled view. The equalizer animation is
     * the background drawable of the playing image, so the layout must give that view an
     * AnimationDrawable background for the cast to succeed.
     */
    private class ViewHolder {
        public FrameLayout messageCell;
        public ImageView statusIcon;
        public RobotoTextView nameText;
        public RobotoTextView recipientsCountText;
        public RobotoTextView feedbackText;
        public TextView mediaDataText;
        public TextView dateText;
        public ProgressBar progressBar;
        public ImageView equalizerPlaying;
        public ImageView equalizerPaused;
        public AnimationDrawable equalizerAnimation;

        public ViewHolder(View view) {
            messageCell = (FrameLayout) view.findViewById(R.id.message_cell);
            statusIcon = (ImageView) view.findViewById(R.id.iv_status);
            nameText = (RobotoTextView) view.findViewById(R.id.tv_name);
            recipientsCountText = (RobotoTextView) view.findViewById(R.id.tv_recipients_count);
            feedbackText = (RobotoTextView) view.findViewById(R.id.tv_feedback);
            feedbackText.requestFocus();
            mediaDataText = (TextView) view.findViewById(R.id.tv_media_data);
            dateText = (TextView) view.findViewById(R.id.tv_date);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            equalizerPlaying = (ImageView) view.findViewById(R.id.iv_equ);
            equalizerPaused = (ImageView) view.findViewById(R.id.iv_equ_paused);
            equalizerAnimation = (AnimationDrawable) equalizerPlaying.getBackground();
        }
    }

    /**
     * Chooses which dimension resource applyMediaTextSize applies to the media line.
     */
    public enum MediaTextStyle {
        Normal,
        Feedback
    }
}
