/*
 * Static helpers for an Android app that sends media messages and keeps songs in playlists: they
 * write message, recipient and playlist rows to SQLite, hand media and playlist work to
 * DBIntentService, build dialogs, and format ages, durations and phone numbers. sendMediaMessage
 * asks for an upload token over the Volley queue, then starts a SaveMessageTask, sends the media
 * columns to the service and opens the messages library. showPlaylistPicker loads titles off the
 * main thread, then opens showNewPlaylistDialog, starts a cover download, or calls
 * addMediaToPlaylist. Several methods map a Media to the same columns, so they must change
 * together. Shared state is smsCharLimit, the static internetDialogShown flag and a stored
 * timestamp that throttles the no-internet dialog.
 */
package com.brimevan.android.libraries;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.brimevan.android.LocalPushNotificationReceiver;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.activities.BaseSongActivity;
import com.brimevan.android.activities.LibraryActivity;
import com.brimevan.android.activities.SongActivityCreate;
import com.brimevan.android.background.PlaylistTitleLoader;
import com.brimevan.android.background.SaveMessageTask;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.ConnectionLostEvent;
import com.brimevan.android.events.MediaEntry;
import com.brimevan.android.dialogs.TipManager;
import com.brimevan.android.models.AWSBundle;
import com.brimevan.android.models.ImageText;
import com.brimevan.android.models.LabeledCount;
import com.brimevan.android.models.Media;
import com.brimevan.android.network.CustomHttpStack;
import com.brimevan.android.network.UploadTokenRequest;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.MusicAudioServiceForground;
import com.brimevan.android.views.MMEditText;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds only static members and is never instantiated here, so callers keep no state between calls
 * apart from the two static fields.
 */
public class MessengerUtils {

    /**
     * Public and not final, so any caller can change it. reachesCharLimit reads it on every call,
     * so a change applies at once everywhere.
     */
    public static int smsCharLimit = 30;

    /**
     * <p>Creates a new row in messages_playlists.</p>
     * @param title title of the playlists
     * @return new playlist id
     */
    public static int createPlaylist(String title) {
        // Stays 0 when there is no database, the insert fails or the lookup finds no row, so
        // callers must treat 0 as "no playlist".
        int ret = 0;

        // The helper is a process-wide singleton; the null check below lets the method return 0
        // rather than throw when no writable database is handed back.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        long rowId = -1;
        Cursor cursor = null;

        if (null != db) {
            try {
                ContentValues vals = new ContentValues();
                vals.put("title", title);
                // A new playlist starts with a total of zero minutes.
                vals.put("total_minutes", 0);
                rowId = db.insert("messages_playlists", null, vals);

                if (rowId > -1) {
                    // The insert gives back the SQLite rowid, which is not necessarily the
                    // playlist_id column, so the id is read back through the rowid.
                    cursor = db.rawQuery("SELECT playlist_id FROM messages_playlists WHERE rowid = ?",
                            new String[]{String.valueOf(rowId)});

                    if (null != cursor && cursor.moveToFirst()) {
                        ret = cursor.getInt(cursor.getColumnIndex("playlist_id"));
                    }
                }
            } finally {
                // The cursor is closed in finally so it is released even if the query or the read
                // throws.
                if (null != cursor) {
                    cursor.close();
                }
            }
        }

        return ret;
    }

    public static Intent createImagePickerIntent(Context context) {
        // From KitKat on, the document picker is used; older releases fall back to GET_CONTENT.
        // Both limit the choice to openable images.
        if (isKitKatOrLater()) {
            return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*");
        } else {
            return new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*");
        }
    }

    /**
     * Starts a {@link SaveMessageTask} on the thread pool executor.
     */
    public static SaveMessageTask startSendMessageTask(long messageId,
                                                       LinkedHashSet<String> recipients,
                                                       String mediaPath,
                                                       String videoId,
                                                       String videoType,
                                                       String imagePath,
                                                       String artistUri,
                                                       ImageText visualElement) {
        // The array becomes the task's varargs parameters in exactly this order, so inserting or
        // reordering an entry changes what the task receives at each index. The thread pool
        // executor lets this task run alongside other AsyncTasks rather than waiting behind them
        // on the serial executor.
        return (SaveMessageTask) new SaveMessageTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{
                        messageId,
                        recipients,
                        mediaPath,
                        videoId,
                        videoType,
                        imagePath,
                        artistUri,
                        visualElement});
    }

    /**
     * Compare two semantic version numbers.
     *
     * Examples:
     *   compareVersions("1.2", "1.11") < 0
     *   compareVersions("1.0", "1.0.0") < 0
     *   compareVersions("1.0.0", "1.0.2") < 0
     *   compareVersions("1.1.0", "1.0.2") > 0
     *
     */
    public static Integer compareVersions(String str1, String str2) {
        // Splits on literal dots; a part that is not an integer makes Integer.valueOf below throw
        // NumberFormatException, and a null argument throws NullPointerException.
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        int i=0;
        // Skips the leading parts that match as text. For "1.2" against "1.11" this stops at i =
        // 1.
        while (i<vals1.length && i<vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        if (i<vals1.length && i<vals2.length) {
            // The first differing part is compared as a number, so "2" against "11" gives -1
            // instead of the text order.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        }
        else {
            // When one list is a prefix of the other, the longer one ranks higher: "1.0" against
            // "1.0.0" is signum(2 - 3) = -1, and equal strings give 0.
            return Integer.signum(vals1.length - vals2.length);
        }
    }

    public static Long insertMessage(int playlistId,
                                     String title,
                                     LinkedHashSet<String> recipients) {

        // Does nothing and returns null when there is no database or the recipient set is null; an
        // empty set still inserts the message with a count of 0.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Long result = null;

        if (null != db && null != recipients) {
            ContentValues vals = new ContentValues();
            vals.put("sender_number", Prefs.getPhoneNumber());
            vals.put("sender_name", Prefs.getUserName());
            // New playlist messages are written as outgoing and queued, with the creation time in
            // whole seconds since the epoch.
            vals.put("direction", MessageConstants.MessageDirection.OUTGOING);
            vals.put("title", title);
            vals.put("state", MessageConstants.MessageState.QUEUED);
            vals.put("created_at", (int)(System.currentTimeMillis() / 1000L));
            vals.put("message_type", MessageConstants.MessageType.PLAYLIST);
            vals.put("playlist_id", playlistId);
            vals.put("recipients_count", recipients.size());

            // The row id returned here links each recipient row to this message and is the
            // method's return value.
            result = db.insert("messages", null, vals);

            ArrayList<String> listNumbers = new ArrayList<String>(recipients);

            // The recipients are written from last to first, so their insert order is the reverse
            // of the set's order.
            for (int i = listNumbers.size() - 1; i >= 0; i--) {
                // The same ContentValues object is reused, so it is cleared first to keep message
                // columns out of the recipient rows.
                vals.clear();
                vals.put("message_row_id", result);
                vals.put("number", listNumbers.get(i));
                db.insert("message_recipients", null, vals);
            }
        }

        return result;
    }

    public static Long insertMediaMessage(Media media) {
        // Returns null when there is no database or no media; otherwise it returns the new row id.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        Long result = null;

        if (null != db && null != media) {
            ContentValues vals = new ContentValues();
            vals.put("sender_number", Prefs.getPhoneNumber());
            vals.put("sender_name", Prefs.getUserName());
            vals.put("direction", MessageConstants.MessageDirection.OUTGOING);
            // A media message starts as a draft, unlike playlist messages, which start queued.
            vals.put("state", MessageConstants.MessageState.DRAFT);
            vals.put("media_path", media.getPath());
            vals.put("image_path", media.getImagePath());
            // The column-to-getter pairing used here (album into title, title into artist, artist
            // into album, genre into video_id) is the same in every method that builds media
            // columns, so a change must be made in all of them together.
            vals.put("title", media.getAlbum());
            vals.put("artist", media.getTitle());
            vals.put("album", media.getArtist());
            vals.put("duration", media.getDuration());
            vals.put("external_id", media.getFileName());
            vals.put("video_id", media.getGenre());
            vals.put("video_type", media.getMediaType());

            result = db.insert("messages", null, vals);
        }

        return result;
    }

    /**
     * Converts a provided date to a formatted string
     * @param dateTime datetime in milliseconds
     * @return formatted display name
     */
    public static String formatMessageAge(long dateTime) {
        Context context = MMApplication.getInstance();
        long now = System.currentTimeMillis();
        String ret;
        // Whole seconds elapsed; a dateTime in the future gives a negative value and falls into
        // the "now" branch.
        int timeDiff = (int)((now - dateTime) / 1000f);

        if (timeDiff < 60) {
            ret = context.getString(R.string.messages_message_duration_now);
        } else if (timeDiff < 120) {
            ret = context.getString(R.string.messages_message_duration_one_minute);
        } else if (timeDiff < 60 * 60) {
            // Minutes are truncated, so 3599 seconds show as 59 minutes.
            int mins = (int)(timeDiff / 60f);
            ret = context.getString(R.string.messages_message_duration_greater_than_one_minute, mins);
        } else if (timeDiff < 60 * 60 * 2) {
            ret = context.getString(R.string.messages_message_duration_one_hour);
        } else {
            // Whole hours, truncated; 7300 seconds gives 2.
            int hours = Float.valueOf(timeDiff / 60f / 60f).intValue();
            float hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hours <= 24) {
                // still the same day if fewer hours passed than have passed since midnight
                if (hourOfDay - hours > 0) {
                    ret = context.getString(R.string.messages_message_duration_greater_than_one_hour, hours);
                } else {
                    ret = context.getString(R.string.messages_message_duration_yesterday, new SimpleDateFormat("h:mm a").format(dateTime));
                }
            } else {
                // Ages of 48 hours or more use the longer "greater than yesterday" string; ages
                // from 25 to 47 hours show the bare month, day and time.
                if (hours >= 48) {
                    ret = context.getString(R.string.messages_message_duration_greater_than_yesterday, new SimpleDateFormat("MMM d h:mm a").format(dateTime).toString());
                } else {
                    ret = new SimpleDateFormat("MMM d h:mm a").format(dateTime);
                }
            }
        }

        return ret;
    }

    public static String toDisplayName(String from, int to) {
        // A null input and the RAW location type both return the input unchanged.
        if (from != null && to != MessageConstants.LocationType.RAW) {
            // The LABEL form has just two outcomes: "Inbox" becomes "Messages" and any other value
            // becomes "Library".
            if (to == MessageConstants.LocationType.LABEL) {
                if (from.equals("Inbox")) {
                    from = "Messages";
                } else {
                    from = "Library";
                }
            } else if (from.equals("Inbox")) {
                from = "messages";
            } else if (from.equals("Songs")) {
                from = "song";
            } else {
                // Any other location is lowercased as it is; only "Inbox" and "Songs" have special
                // forms.
                from = from.toLowerCase();
            }
        }
        return from;
    }

    public static void openMessagesLibrary(final Activity activity) {
        // Stops the foreground audio service before leaving, so playback ends when the library
        // opens.
        activity.stopService(new Intent(activity, MusicAudioServiceForground.class));

        // create returns null when the sound cannot be loaded; in that case the library opens with
        // no sound.
        MediaPlayer mp = MediaPlayer.create(activity.getApplicationContext(), R.raw.swoosh);
        if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Each player releases itself when the sound ends, so nothing has to keep a
                    // reference to it.
                    player.release();
                }
            });
            mp.start();
        }
        // CLEAR_TOP reuses a LibraryActivity already on the stack and removes the activities above
        // it; the extras select the messages tab and turn off its own animations.
        activity.startActivity(new Intent(activity, LibraryActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(IntentConstants.extraPage, LibraryActivity.LibraryTab.MESSAGES)
                .putExtra(IntentConstants.extraFromCreate, true)
                .putExtra(IntentConstants.extraWithAnimations, false));
        activity.finish();
        // Called right after finish so that this pair of animations replaces the default close
        // transition.
        activity.overridePendingTransition(R.anim.activity_close_enter, R.anim.vertical_activity_close_exit);
    }

    public static void sendMediaMessage(final Activity activity,
                                        final LinkedHashSet<String> recipients,
                                        final ImageText visualElement,
                                        final Media media,
                                        final Long messageId,
                                        Response.ErrorListener errorListener) {
        // A null media does nothing, and errorListener is never called in that case.
        if (media != null) {
            UploadTokenRequest request = UploadTokenRequest.createUploadToken(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The cast needs the value under "aws_bundle" to be an AWSBundle object; a
                    // missing key gives null and skips the send task, while a value of another
                    // type would throw.
                    AWSBundle bundle = (AWSBundle) response.opt("aws_bundle");
                    if (bundle != null) {
                        // The upload id goes in the mediaPath position of the task's parameters,
                        // and the genre and URI go in the videoId and artistUri positions.
                        startSendMessageTask(messageId,
                                recipients,
                                bundle.getUploadId(),
                                media.getGenre(),
                                media.getMediaType(),
                                media.getImagePath(),
                                media.getUri(),
                                visualElement);
                    }
                    // Analytics, the database write and the library navigation below run even when
                    // no bundle came back.
                    AnalyticsTracker.getInstance().trackEventWithValue("Send Message", "Send", Long.valueOf(recipients.size()));
                    Bundle b = new Bundle();
                    b.putLong("RECIPIENTS_SIZE", recipients.size());
                    AnalyticsTracker.getInstance().trackScreenWithBundle("SendMessage", b);
                    ContentValues values = new ContentValues();

                    values.put("media_path",
                            media.getPath());
                    values.put("image_path",
                            media.getImagePath());
                    values.put("artist",
                            media.getTitle());
                    values.put("album",
                            media.getArtist());
                    values.put("title",
                            media.getAlbum());
                    values.put("duration",
                            media.getDuration());
                    values.put("external_id",
                            media.getFileName());
                    values.put("video_id",
                            media.getGenre());
                    values.put("video_type",
                            media.getMediaType());
                    // Sets the comment on the caller's Media object itself, so selected_image_path
                    // falls back to the image path and the object keeps that value afterwards.
                    if (media.getComment() == null) {
                        media.setComment(media.getImagePath());
                    }
                    values.put("selected_image_path",
                            media.getComment());
                    // This column takes milliseconds, unlike created_at on messages, which takes
                    // seconds.
                    values.put("artist_updated_at",
                            System.currentTimeMillis());
                    values.put("username",
                            media.getUri());

                    // The column values travel in the intent, and the service inserts the media
                    // and updates the recently added list off the main thread.
                    activity.startService(new Intent(activity, DBIntentService.class)
                                    .setAction(IntentConstants.actionCreateMediaFromValues)
                                    .putExtra(IntentConstants.extraValues, values)
                                    .putExtra(IntentConstants.extraUpdateRecentlyAdded, true));

                    // This finishes the activity, so it is the last step of the response handler.
                    MessengerUtils.openMessagesLibrary(activity);
                }
            }, errorListener);

            // Nothing happens until the application's shared queue runs the request; the response
            // callback runs later on the main thread.
            MMApplication.getRequestQueue().add(request);
        }
    }

    public static void showJoinErrorDialog(Context context, DialogInterface.OnClickListener onOkClickListener) {
        // Passing null for the dismiss listener gives the plain single OK dialog.
        showAlertDialog(context, context.getString(R.string.join_general_error_dialog_title),
                context.getString(R.string.join_general_error_dialog_body), onOkClickListener, null);
    }

    public static void showPlaylistPicker(final Context context, final Media media, final Dialog dialog) {
        // Both the media and its genre must be non-null, or no picker appears.
        if (media != null && media.getGenre() != null) {
            new PlaylistTitleLoader() {
                // Runs from onPostExecute, so the dialog is built on the main thread after the
                // titles load in the background.
                protected void showTitles(final String[] playlistTitles) {
                    CharSequence[] titlesCopy = new CharSequence[playlistTitles.length + 1];
                    for (int i = 0; i < playlistTitles.length; i++) {
                        titlesCopy[i] = playlistTitles[i];
                    }
                    // Cancel is added after the loaded titles, so its index is
                    // playlistTitles.length and every other index maps straight to playlistTitles.
                    titlesCopy[titlesCopy.length - 1] = context.getString(R.string.button_cancel_button);
                    final CharSequence[] items = titlesCopy;

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.add_to_playlist_action_sheet_title)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            })
                            .setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    // A tap on the last item, Cancel, does nothing; the list
                                    // dismisses itself either way.
                                    if (which != items.length - 1) {
                                        String title = playlistTitles[which];
                                        ContentValues values = new ContentValues();

                                        values.put("media_path",
                                                media.getPath());
                                        values.put("image_path",
                                                media.getImagePath());
                                        values.put("artist",
                                                media.getTitle());
                                        values.put("album",
                                                media.getArtist());
                                        values.put("title",
                                                media.getAlbum());
                                        values.put("duration",
                                                media.getDuration());
                                        values.put("external_id",
                                                media.getFileName());
                                        values.put("video_id",
                                                media.getGenre());
                                        values.put("video_type",
                                                media.getMediaType());
                                        values.put("username",
                                                media.getUri());
                                        values.put("selected_image_path",
                                                media.getComment());
                                        values.put("artist_updated_at",
                                                System.currentTimeMillis());
                                        long rowId = -1;
                                        if (null != media.messageInfo) {
                                            rowId = media.messageInfo.rowId;
                                        }

                                        // Index 0 is treated as the request to create a new
                                        // playlist and opens the name dialog with the prepared
                                        // column values.
                                        if (which == 0 || (TextUtils.isEmpty(title) && title.equalsIgnoreCase(context.getString(R.string.button_new_plalist_button)))) {
                                            showNewPlaylistDialog(context, media, "Create", values, dialog);
                                        } else {

                                            String mediaImagePath = media.getImagePath();

                                            // Covers at http or https URLs are downloaded by the
                                            // service, which receives the values, row id, media
                                            // and playlist title; local covers skip the download
                                            // and the media is added at once.
                                            if (mediaImagePath != null && mediaImagePath.startsWith("http")) {

                                                context.startService(
                                                        new Intent(context, DBIntentService.class)
                                                                .setAction(IntentConstants.actionDownloadCoverPlaylist)
                                                                .putExtra(IntentConstants.extraArtistCover, mediaImagePath)
                                                                .putExtra(IntentConstants.extraValues, values)
                                                                .putExtra(IntentConstants.extraRowId, rowId)
                                                                .putExtra(IntentConstants.extraMedia, media)
                                                                .putExtra(IntentConstants.extraTitle, title));
                                            } else {
                                                addMediaToPlaylist(context, media, title);
                                            }
                                        }
                                    }
                                }
                            });

                    builder.create().show();
                }

                @Override
                protected void onPostExecute(String[] result) {
                    showTitles(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static void openSongCreate(Context context, Media media, Bundle extras) {
        Intent intent = new Intent(context, SongActivityCreate.class);
        intent.putExtra(IntentConstants.extraSongContext, "send");
        // The application holds a one-item list with this media at index 0 for the create screen
        // to read.
        ArrayList<Media> media_ary = new ArrayList<Media>();
        media_ary.add(media);

        if (extras != null) {
            // The caller's extras are added after the song context, so an extra with the same key
            // replaces "send"; extraMedia is put last and replaces any such key in extras.
            intent.putExtras(extras);
        }

        ((MMApplication) context.getApplicationContext()).setMediaList(media_ary, 0);
        intent.putExtra(IntentConstants.extraMedia, media);
        context.startActivity(intent);
    }

    public static void showNewPlaylistDialog(final Context context, final Media media, final String source, final ContentValues values, Dialog dialog) {

        if (dialog == null) {
            // Uses the caller's dialog if there is one; otherwise it creates a new one. Either way
            // its title and content view are replaced.
            dialog = new Dialog(context);
        }

        final Dialog playlistDialog = dialog;
        playlistDialog.setTitle(context.getString(R.string.add_playlist_dialog_title));
        playlistDialog.setContentView(R.layout.playlist_dialog);
        long rowId = -1;
        // A message row id is passed on only when the media came from a message; -1 means none.
        if (null != media && null != media.messageInfo) {
            rowId = media.messageInfo.rowId;
        }
        final long refRowId = rowId;

        // The playlist_dialog layout must contain an MMEditText with this id, or the cast or
        // requestFocus below throws.
        final MMEditText nameEdit = (MMEditText) playlistDialog.findViewById(R.id.et_playlist_name);
        nameEdit.requestFocus();

        playlistDialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playlistDialog.dismiss();
            }
        });

        playlistDialog.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //analytics
                AnalyticsTracker.getInstance().trackEventWithLabel("Playlist", "New Playlist", MessengerUtils.toDisplayName(source, MessageConstants.LocationType.LABEL));

                Bundle b = new Bundle();
                b.putString("ADDED_FROM", source);
                AnalyticsTracker.getInstance().trackScreenWithBundle("AddToPlaylist", b);
                AnalyticsTracker.getInstance().trackScreenWithBundle("NewPlaylist", b);

                String name = nameEdit.getText().toString();

                // A blank name starts no service, but the dialog is still dismissed below.
                if (StringUtils.isNotBlank(name)) {
                    Context appContext = MMApplication.getInstance();
                    Intent intent = new Intent(appContext, DBIntentService.class);
                    intent.setAction(IntentConstants.actionCreatePlaylist);
                    // Runs of spaces and line breaks in the typed name become single spaces before
                    // the name is stored.
                    intent.putExtra(IntentConstants.extraPlaylist, collapseWhitespace(name));

                    if (values != null) {
                        intent.putExtra(IntentConstants.extraValues, values);
                        // These flags apply only when column values were given; when media is null
                        // the flag is set back to false below, because the later put wins.
                        intent.putExtra(IntentConstants.extraShouldAddToPlaylist, true);
                        intent.putExtra(IntentConstants.extraUpdateRecentlyAdded, true);
                    }

                    if (media != null) {
                        //analytics
                        AnalyticsTracker.getInstance().trackEventWithLabel("Playlist", "Add Media", MessengerUtils.toDisplayName(source, MessageConstants.LocationType.LABEL));

                        // A media id that is null or not positive is sent as -1.
                        intent.putExtra(IntentConstants.extraShouldAddToPlaylist, true)
                                .putExtra(IntentConstants.extraMediaId, media.getId() != null && media.getId() > 0 ? media.getId() : -1l)
                                .putExtra(IntentConstants.extraTitle, media.getAlbum())
                                .putExtra(IntentConstants.extraArtistName, media.getTitle())
                                .putExtra(IntentConstants.extraVideoId, media.getGenre())
                                .putExtra(IntentConstants.extraLocation, source);
                    } else {
                        intent.putExtra(IntentConstants.extraShouldAddToPlaylist, false);
                    }

                    // The row id extra is added only when the media carried message info.
                    if (refRowId != -1) {
                        intent.putExtra(IntentConstants.extraRowId, refRowId);
                    }

                    // The service is started from the application context, not from the dialog's
                    // context.
                    appContext.startService(intent);
                }

                playlistDialog.dismiss();
            }
        });

        try {
            if (playlistDialog != null) {
                // Showing the keyboard with the dialog puts the cursor straight into the name
                // field. Failures while showing are printed and not thrown, so a caller never sees
                // them.
                playlistDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                playlistDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void shareInvite(Context context, String chooserTitle) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Shares the invite text as plain text through the system chooser, titled with the given
        // title.
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sms_invite_two_body));

        Intent chooser = Intent.createChooser(sendIntent, chooserTitle);
        context.startActivity(chooser);
    }

    /**
     * <p>Shows an actionable dialog by the requesting context. Provides Positive action button only.</p>
     * @param context The source context
     * @param dialogTitle dialog title
     * @param dialogMessage dialog message
     * @param onOkClickListener (optional) onClick listener
     * @param onDismissListener (optional) onDismiss listener
     */
    public static void showAlertDialog(final Context context, String dialogTitle, String dialogMessage, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnDismissListener onDismissListener) {
        DialogInterface.OnClickListener onClickListener = onOkClickListener;
        AlertDialog dialog = null;

        // With no listener, OK just dismisses the dialog.
        if (null == onClickListener) {
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            };
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(com.brimevan.android.R.string.button_ok_button, onClickListener);

        dialog = dialogBuilder.create();

        // The dismiss listener is attached only when one is given, and it fires on every
        // dismissal, not just on OK.
        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }

        // Errors during show are caught and printed, so the method never throws from here.
        try {
            if (dialog != null) {
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void cancelAllRequests(RequestQueue requestQueue) {
        // The filter accepts every request, so every pending and running request in the queue is
        // cancelled.
        requestQueue.cancelAll(new RequestQueue.RequestFilter()
        {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }


    /**
     * Version-agnostic
     *
     * Returns true if the phone is running KitKat or later
     * @return true if >= KitKat
     */
    public static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /**
     * Helper method that checks if Google Play services is available. In the case that it
     * is not and the error is recoverable by the user, this method shows the Google Play
     * services error dialog.
     *
     * @param callerActivity activity that utilizes the client
     * @param requestCode requestCode to use for error resolution
     */
    public static boolean checkPlayServices(Activity callerActivity, int requestCode) {
        boolean rc = false;

        // Returns true only for SUCCESS. For errors the user can resolve, it shows the error
        // dialog, whose result comes back with requestCode; for others it returns false silently.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(callerActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, callerActivity,
                        requestCode).show();
            }
        } else {
            rc = true;
        }

        return rc;
    }

    /**
     * Each resource entry has the form "number|text", for example "7|Seven". The two lists come
     * back in one array, with integers first and text second, and index i in one list matches
     * index i in the other.
     */
    public static Object[] loadPairedArrays(Context context, int arrayResId) {
        ArrayList<Integer> array1 = new ArrayList<>();
        ArrayList<String> array2 = new ArrayList<>();

        String[] pairData = context.getResources().getStringArray(arrayResId);
        for (String entry : pairData) {
            // The split limit of 2 keeps any further '|' inside the text; an entry with no '|'
            // throws ArrayIndexOutOfBoundsException, and a key that is not a number throws
            // NumberFormatException.
            String[] keyVal = entry.split("\\|", 2);
            array1.add(Integer.valueOf(keyVal[0]));
            array2.add(keyVal[1]);
        }

        return new Object[] {array1, array2};
    }

    public static RequestQueue createRequestQueue(Context context) {
        // Every request on the queue goes through the custom HTTP stack.
        return Volley.newRequestQueue(context, new CustomHttpStack());
    }

    public static String formatDuration(long milliseconds) {
        // Below one hour the format is minutes:seconds, so 125000 ms gives "02:05".
        if (milliseconds < 3600000) {
            return String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
            );
        } else {
            // From one hour up, the hours are shown and minutes and seconds are what remains:
            // 3725000 ms is 1 h, 62 - 60 = 2 min, 3725 - 3720 = 5 s, which gives "01:02:05".
            return String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(milliseconds),
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
            );
        }
    }

    public static String getCountryNameForCode(String countryCode) {
        // Only the codes "1" and "44" have names; any other code returns null, and a null code
        // throws.
        if (countryCode.equals("1")) {
            return MMApplication.getInstance().getString(R.string.join_usa);
        } else if (countryCode.equals("44")) {
            return MMApplication.getInstance().getString(R.string.join_uk);
        }

        return null;
    }

    public static ArrayList<LabeledCount> loadCountryList(Context context, int arrayResId) {
        ArrayList<LabeledCount> array = new ArrayList<>();

        String[] pairData = context.getResources().getStringArray(arrayResId);
        for (String entry : pairData) {
            // Uses the same "number|text" format as loadPairedArrays; the text becomes the label
            // and the number becomes the count.
            String[] keyVal = entry.split("\\|", 2);
            array.add(new LabeledCount(keyVal[1], Integer.valueOf(keyVal[0])));
        }

        return array;
    }

    /**
     * Builds the same columns as the picker and sends them with an add-to-playlist action; the row
     * id is -1 unless the media came from a message.
     */
    private static void addMediaToPlaylist(Context context, Media media, String title) {
        ContentValues values = new ContentValues();

        values.put("media_path",
                media.getPath());
        values.put("image_path",
                media.getImagePath());
        values.put("artist",
                media.getTitle());
        values.put("album",
                media.getArtist());
        values.put("title",
                media.getAlbum());
        values.put("duration",
                media.getDuration());
        values.put("external_id",
                media.getFileName());
        values.put("video_id",
                media.getGenre());
        values.put("video_type",
                media.getMediaType());
        values.put("username",
                media.getUri());
        values.put("selected_image_path",
                media.getComment());
        values.put("artist_updated_at",
                System.currentTimeMillis());

        //analytics
        AnalyticsTracker.getInstance().trackEventWithLabel("Playlist", "Add Media", "Create");
        long rowId = -1;
        if (null != media.messageInfo) {
            rowId = media.messageInfo.rowId;
        }

        context.startService(new Intent(context, DBIntentService.class)
                        .setAction(IntentConstants.actionAddToPlaylist)
                        .putExtra(IntentConstants.extraValues, values)
                        .putExtra(IntentConstants.extraUpdateRecentlyAdded, true)
                        .putExtra(IntentConstants.extraRowId, rowId)
                        .putExtra(IntentConstants.extraPlaylist, title)
                        .putExtra(IntentConstants.extraTitle, media.getAlbum())
                        .putExtra(IntentConstants.extraArtistName, media.getTitle())
                        .putExtra(IntentConstants.extraVideoId, media.getGenre())
                        .putExtra(IntentConstants.extraLocation, "Create")
        );

        // The event is posted as soon as the service is started, while the service does its work
        // asynchronously, so subscribers may get it before the row is written.
        BusHolder.getBus().post(new MediaEntry(title, 1, media));
    }

    /**
     * Version-agnostic
     *
     * Returns true if the phone is running JellyBean or later
     * @return true if >= JellyBean
     */
    public static boolean isJellyBeanOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    public static int pxToDp(final Context context, final int px) {
        // Divides by the display density and truncates, so at density 2.0, 75 px gives 37 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public static String getCountryCodeFromSim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each country_codes entry is "code,ISO". The SIM's ISO code is uppercased and matched
        // against the second field, and the first field is returned; with no match the result is
        // an empty string.
        String countryCode = tm.getSimCountryIso().toUpperCase();
        String[] rl = context.getResources().getStringArray(R.array.country_codes);
        for (String g : rl) {
            String[] values = g.split(",");
            if (values[1].trim().equals(countryCode.trim())) {
                return values[0];
            }
        }
        return "";
    }

    /**
     * Converts phone number to a standard format (country code followed by the national number).
     * Numbers that cannot be parsed or are not valid are rejected.
     * @param phone the raw phone number
     * @return the normalized number
     * @throws AppException if the number is not supported
     */
    public static String normalizePhoneNumber(String phone) throws AppException {
        // Throws NullPointerException on null; otherwise every path ends with a normalized number
        // or an AppException.
        String num = phone.trim();

        // hashed numbers
        if (phone.trim().matches("^#[0-9]+#.*")) {
            // A leading "#digits#" prefix marks a hashed number; everything after the second '#'
            // is kept. For example "#12#+1 555 0100" leaves "+1 555 0100". The index is taken from
            // the trimmed input.
            num = num.substring(num.indexOf("#", 1) + 1, num.length());
        }

        // Removes spaces, then every character that is not a digit or '+', so "12-34" becomes
        // "1234".
        num = num.replace(" ", "")
                .replaceAll("[^0-9\\+]", ""); // handle symbol characters - accents and '-'

        // minimum length; a '+' is only allowed as the first character
        if (StringUtils.isBlank(num) || num.length() < 4 || num.substring(1, num.length()).contains("+")) {
            throw new AppException("Unsupported number");
        }

        // The region for parsing comes from the saved country code through the country_codes
        // array; if nothing matches, the region stays empty.
        String countryCode = Prefs.getCountryCode();

        if (countryCode == null) {
            countryCode = "";
        }

        String[] ary = MMApplication.getInstance().getResources().getStringArray(R.array.country_codes);
        String countryIso = "";

        outerloop:
        for (String entry : ary) {
            String[] keyVal = entry.split(",");
            if (keyVal[0].trim().equals(countryCode)) {
                countryIso = keyVal[1];
                break outerloop;
            }
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        try {
            // With an empty region, only numbers that start with '+' can be parsed; any other
            // number fails to parse here and becomes an AppException.
            phoneNumber = phoneUtil.parseAndKeepRawInput(num, countryIso);
        } catch (NumberParseException e) {
            throw new AppException("Unsupported number");
        }

        if (phoneUtil.isValidNumber(phoneNumber)) {
            // The result is the country calling code followed by the national number, both as
            // digits, with no '+' or separators.
            return String.valueOf(phoneNumber.getCountryCode()) + String.valueOf(phoneNumber.getNationalNumber());
        } else {
            throw new AppException("Unsupported number");
        }
    }

    /**
     * Version-agnostic
     *
     * Returns true if the phone is running Lollipop or later
     * @return true if >= Lollipop
     */
    public static boolean isLollipopOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static int dpToPx(final Context context, final int dp) {
        // Multiplies by the display density and truncates, so at density 1.5, 15 dp gives 22 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static String formatInternational(String phoneNumber) throws NumberParseException {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        // A null input is returned as null.
        if (phoneNumber != null) {
            // parse number and make sure it has a country code
            try {
                // Adds a '+' when one is missing, parses with no default region, formats as
                // international and turns each space into a hyphen.
                phoneNumber = phoneUtil.format(phoneUtil.parse(phoneNumber.startsWith("+") ? phoneNumber : "+".concat(phoneNumber), ""), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replace(" ", "-");
            } catch (NumberParseException nx) {
                // When parsing fails, the error is printed and the input is returned unchanged, so
                // the declared exception never leaves the method in practice.
                System.err.println("NumberParseException was thrown: " + nx.toString());
            }
        }

        return phoneNumber;
    }

    public static void showGeneralErrorDialog(Context context) {
        // Passing null makes OK just dismiss the dialog.
        MessengerUtils.showJoinErrorDialog(context, null);
    }

    /**
     * Version-agnostic
     *
     * Returns true if the phone is running Marshmallow or later
     * @return true if > Lollipop MR1
     */
    public static boolean isMarshmallowOrLater() {
        // Greater than LOLLIPOP_MR1 means API level 23 or higher.
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Converts a string to URI. Paths are converted to URIs
     * @param str
     * @return Uri
     */
    public static Uri toUri(String str) {
        if (str.startsWith("/") || str.startsWith("file:")) {
            return Uri.fromFile(new File(str.replace("file://", "")));
        }

        return Uri.parse(str);
    }

    /**
     * Shared by every caller in the process: it is true while a no-internet dialog is pending, and
     * the dialog's dismiss and cancel listeners set it back to false.
     */
    private static boolean internetDialogShown = false;
    public static boolean checkInternetConnection(final Context context) {
        // The time the dialog was last shown, in milliseconds; 0 when it has never been shown, so
        // the first check always passes the throttle.
        Long lastDialogShown = Prefs.getLongPref("LAST_INTERNET_DIALOG_SHOWN", 0L);
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connec.getActiveNetworkInfo();
        // A connected network returns true at once, with no side effects.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        } else if (internetDialogShown) {
            return false;
        } else {
            // The static flag keeps a second dialog from stacking while one is pending. The
            // dismiss and cancel listeners below reset it, and so does a throttled call.
            internetDialogShown = true;
        }

        // On every offline call that gets past the flag, the tips are cleared and a
        // ConnectionLostEvent is posted, whether or not the dialog is then shown.
        TipManager.getInstance().clear();
        BusHolder.getBus().post(new ConnectionLostEvent());

        // The dialog is shown at most once per 2500 ms, except in song screens, which always get
        // it.
        if (System.currentTimeMillis() - lastDialogShown > 2500 || context instanceof BaseSongActivity) {
            AlertDialog dia = null;

            if (dia == null) {
                // The dialog cannot be cancelled, so it closes only through OK, which also tells
                // the audio service to stop.
                dia = new AlertDialog.Builder(context)
                        .setCancelable(false)
                        .setTitle(R.string.no_internet_dialog_title)
                        .setMessage(R.string.no_internet_dialog_body)
                        .setPositiveButton(R.string.button_ok_button, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                context.startService(new Intent(context, MusicAudioServiceForground.class).setAction(IntentConstants.actionTerminate));
                            }
                        }).create();
            }

            dia.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    internetDialogShown = false;
                }
            });
            dia.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    internetDialogShown = false;
                }
            });

            dia.show();
            // commit writes the timestamp at once, so the throttle holds even for a call that
            // comes right after.
            Prefs.getPrefs().edit().putLong("LAST_INTERNET_DIALOG_SHOWN", System.currentTimeMillis()).commit();
        } else {
            internetDialogShown = false;
        }

        return false;
    }

    /**
     * Determines whether or not a tablet device is used based on the physical dimensions of the device
     * @param context the calling context
     * @return true if it is a tablet, false otherwise
     */
    public static boolean isTablet(Context context) {
        // Masks the screen size bits and treats LARGE and XLARGE as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Counts every non-ASCII character as a single character and checks the length against
     * {@link #smsCharLimit}.
     * @param text
     * @return true if the text is within one character of the limit or longer
     */
    public static boolean reachesCharLimit(String text) {
        try {
            // Null or empty text returns false.
            if (!TextUtils.isEmpty(text)) {
                byte[] utf8Bytes = text.getBytes("UTF-8");
                String message = new String(utf8Bytes, "UTF-8");
                // Each non-ASCII code point becomes one "X", so the length measures characters
                // whatever their byte size.
                Pattern pattern = Pattern.compile("[^\\x00-\\x7F]", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                Matcher matcher = pattern.matcher(message);
                String desc = matcher.replaceAll("X");

                // With a limit of 30, a length of 29 gives 30 - 29 = 1, which is true; a length of
                // 28 gives 2, which is false.
                return smsCharLimit - desc.length() <= 1;
            }
        } catch (Exception ex) {
            // An exception is printed and the method returns false.
            ex.printStackTrace();
        }

        return false;
    }

    public static void scheduleDailyPush(Context context) {
        Calendar calendar = Calendar.getInstance();
        // The alarm is set for tomorrow, with the hour, minute and second kept within the 12-hour
        // clock but moved to the PM half: a call at 9:15 AM fires at 9:15 PM tomorrow, and a call
        // at 3 PM fires at 3 PM tomorrow.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.AM_PM, Calendar.PM);

        Intent alarmIntent = new Intent(context, LocalPushNotificationReceiver.class);
        // Request code 0 and flags 0 must match cancelDailyPush, so that both get the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device; the alarm is delivered when the device next wakes. A new
        // call replaces the alarm already set for the same PendingIntent.
        alarmMgr.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    public static boolean isBlankOrNull(String str) {
        // The literal text "null", in any case, also counts as blank.
        if (str == null || TextUtils.isEmpty(str) || str.equalsIgnoreCase("null")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The lowercased filter as a contains pattern for LIKE ? ESCAPE '\', so a % or _ typed in it
     * matches itself. For example "50%" gives "%50\%%".
     */
    public static String likeContains(String filter) {
        // Backslashes are escaped first; if they came later, the backslashes added for % and _
        // would be doubled again. For example "a_b" gives "%a\_b%".
        return "%" + filter.toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
    }

    public static String collapseWhitespace(String str) {
        if (str == null) {
            return null;
        }

        // Trims, turns line breaks into spaces, then collapses each run of whitespace to one
        // space: "  a \n\n b " gives "a b". A null input returns null.
        return str.trim().replaceAll("[\\n\\r]", " ").replaceAll("\\s+", " ");
    }

    public static void cancelDailyPush(Context context) {
        Intent intent = new Intent(context, LocalPushNotificationReceiver.class);
        // This must be built the same way as in scheduleDailyPush, or the cancel matches no alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    public static boolean canDrawOverlay(Context context) {
        if (!isMarshmallowOrLater()) {
            // Below API 23 the overlay permission is taken as granted.
            return true;
        }

        return Settings.canDrawOverlays(context);
    }

    public static boolean isNotDeviceIdle(Context context) {
        if (!isMarshmallowOrLater()) {
            // Below API 23 this returns false, and it also returns false when there is no power
            // manager.
            return false;
        }

        PowerManager pwr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pwr != null && !pwr.isDeviceIdleMode();
    }
}
