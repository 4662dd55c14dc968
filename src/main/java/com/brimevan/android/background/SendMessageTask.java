/*
 * Sends one stored message to the server. It loads the message row by rowid, checks that it is
 * pending and its cover image is ready, marks it QUEUED, and queues a send request. The request is
 * built from the row's metadata plus the upload, video and user values given to the constructor.
 * Recipients come from message_recipients as one comma-joined string. The listeners do not write
 * the database themselves; they start DBIntentService to set the row to SENT or ERROR, and on
 * success may broadcast the server's SMS invite data.
 */
package com.brimevan.android.background;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.network.MessageRequest;
import com.brimevan.android.services.DBIntentService;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable class that sends a message request
 */
public class SendMessageTask implements Runnable{

    /**
     * The Tag for this class
     */
    public static final String TAG = SendMessageTask.class.getName();

    /**
     * The row id
     */
    private long rowId;

    /**
     * The upload id
     */
    private String uploadId;

    /**
     * The video id of the song
     */
    private String videoId = null;

    /**
     * The video type of the song
     */
    private String videoType;

    /**
     * The uploader's user name
     */
    private String username;

    /**
     * The constructor
     */
    public SendMessageTask(long rowId, String uploadId, String videoId, String videoType, String username) {
        // Values are stored as given; rowId selects both the message row and its recipients, while
        // the other four go into the request unchanged.
        this.rowId     = rowId;
        this.uploadId  = uploadId;
        this.videoId   = videoId;
        this.videoType = videoType;
        this.username  = username;
    }

    /**
     * Gets the recipient numbers for a given message
     * @param db    The db to use
     * @return String  The message recipients
     */
    private String getRecipientNumbers(SQLiteDatabase db) {
        // GROUP_CONCAT joins the recipient numbers of this message with commas, e.g. "111,222";
        // with no recipients SQLite returns NULL, so the method returns null.
        final String query = "SELECT GROUP_CONCAT(number) FROM message_recipients WHERE " +
                "   message_recipients.message_row_id = ?";
        String recipientListStr = null;
        Cursor c = null;
        try {
            c = db.rawQuery(query, new String[] { String.valueOf(rowId) });

            // An aggregate without GROUP BY yields one row, so this reads that row whenever the
            // cursor is non-null.
            if (c != null && c.moveToFirst()) {
                recipientListStr = c.getString(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return recipientListStr;
    }

    @Override
    public void run() {
        // The message cursor stays open until the end so its columns can still be read after the
        // state update.
        Cursor c = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            if (db != null) {
                // The select matches only a PENDING message whose cover image is either absent or
                // already UPLOADED. A row in any other state is left alone and nothing is sent.
                final String query = "SELECT media_path, image_path, artist, album, title, duration FROM messages WHERE " +
                        "   rowid = ? " +
                        "AND    state = ? " +
                        "AND (" +
                        "           image_state = ? " +
                        "OR image_path IS NULL or image_path = ''" +
                        "   ) " +
                        "LIMIT 1";
                c = db.rawQuery(query, new String[] { String.valueOf(rowId), MessageConstants.MessageState.PENDING.toString(), MessageConstants.UploadStates.UPLOADED.toString() });
                if (c != null && (c.getCount() > 0 && c.moveToFirst())) {
                    String recipientNums = null;
                    // Recipients are read before the state change; a null list is passed to the
                    // request unchanged.
                    recipientNums = getRecipientNumbers(db);

                    // Update the message state to QUEUED
                    ContentValues cv = new ContentValues();
                    cv.put("state", MessageConstants.MessageState.QUEUED);
                    // Moving the row out of PENDING before sending means a later run for the same
                    // rowid no longer matches the select; if the update does not change exactly
                    // one row, no request is made.
                    if (db.update("messages", cv, "rowid = ?", new String[] { String.valueOf(rowId) }) == 1) {
                        // These columns come from the cursor read before the update, so they
                        // describe the row as it was selected.
                        String coverArtFileName = c.getString(c.getColumnIndex("image_path"));
                        String artistName       = c.getString(c.getColumnIndex("artist"));
                        String albumName        = c.getString(c.getColumnIndex("album"));
                        String songTitle        = c.getString(c.getColumnIndex("title"));
                        Long duration           = c.getLong(c.getColumnIndex("duration"));
                        // Blank metadata falls back to defaults: artist and title come from string
                        // resources, album from a fixed literal. Other values are trimmed, so "
                        // Song " becomes "Song".
                        if (StringUtils.isBlank(artistName)) {
                            artistName = MMApplication.getInstance().getString(R.string.default_artist_name);
                        } else {
                            artistName = artistName.trim();
                        }
                        if (StringUtils.isBlank(albumName)) {
                            albumName = "Unknown Album";
                        } else {
                            albumName = albumName.trim();
                        }
                        if (StringUtils.isBlank(songTitle)) {
                            songTitle = MMApplication.getInstance().getString(R.string.default_song_title);
                        } else {
                            songTitle = songTitle.trim();
                        }

                        // The listeners read rowId from the enclosing task, so their state updates
                        // target the same row that was queued.
                        Response.Listener successListener = new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                handleSuccess(response);
                            }

                            public void handleSuccess(JSONObject response) {
                                // Tracking success
                                Context context = MMApplication.getInstance();
                                AnalyticsTracker.getInstance().trackEvent("Send Message", "Success");
                                AnalyticsTracker.getInstance().trackMessage("message");
                                // optLong gives 0 when mid is missing, and that 0 is what the
                                // service receives as the message id.
                                long messageId = response.optLong("mid");
                                Intent messageStateUpdateIntent = new Intent(context, DBIntentService.class)
                                        .setAction(IntentConstants.actionUpdateMessageState)
                                        .putExtra(IntentConstants.extraRowId, rowId)
                                        .putExtra(IntentConstants.extraMessageId, messageId)
                                        .putExtra(IntentConstants.extraNotify, true)
                                        .putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.SENT);
                                // The SENT update is started before the SMS data is examined, so
                                // it happens even if that part fails.
                                context.startService(messageStateUpdateIntent);
                                try {
                                    JSONObject smsObj = response.optJSONObject("sms");
                                    // get throws JSONException when sms has no numbers key; it is
                                    // caught and only logged.
                                    if (smsObj != null && ((JSONArray)smsObj.get("numbers")).length() > 0) {
                                        // An ordered broadcast passes the invite data to the app's
                                        // receivers in turn; the final receiver given here does
                                        // nothing, and the broadcast starts with result code -1
                                        // and no data.
                                        MMApplication.getInstance().sendOrderedBroadcast(
                                                    new Intent(IntentConstants.actionInviteRecipients)
                                                        .putExtra("sms", smsObj.toString())
                                                        .putExtra(IntentConstants.extraMessageId, messageId),
                                                null,
                                                new BroadcastReceiver() {
                                                    @Override
                                                    public void onReceive(Context context, Intent intent) {

                                                    }
                                                },
                                                null,
                                                -1,
                                                null,
                                                null
                                        );
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        // Any failure Volley reports marks the row ERROR through the service; no
                        // retry is scheduled here.
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Tracking Failure
                                Context context = MMApplication.getInstance();
                                AnalyticsTracker.getInstance().trackEvent("Send Message", "Failure");
                                // Update the status to ERROR
                                Intent messageStateUpdateIntent = new Intent(context, DBIntentService.class)
                                        .setAction(IntentConstants.actionUpdateMessageState)
                                        .putExtra(IntentConstants.extraRowId, rowId)
                                        .putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.ERROR)
                                        .putExtra(IntentConstants.extraNotify, true);
                                context.startService(messageStateUpdateIntent);
                            }
                        };

                        // The cover art flag is true when image_path is not blank, and the select
                        // already required such an image to be UPLOADED.
                        MessageRequest request = MessageRequest.forSend(
                                uploadId,
                                recipientNums,
                                videoId,
                                videoType,
                                username,
                                songTitle,
                                albumName,
                                artistName,
                                StringUtils.isNotBlank(coverArtFileName),
                                duration,
                                successListener,
                                errorListener
                        );
                        // run returns before any response; the result arrives later through one of
                        // the two listeners.
                        MMApplication.getRequestQueue().add(request);
                    }
                }
            }
        } finally {
            // Closed on every path, including when the select matched nothing.
            if (c != null) {
                c.close();
            }
        }
    }
}
