/*
 * Runs a background worker that receives action intents and turns each one into local SQLite
 * changes to messages, medias, playlists, recent and most-played items, and contacts. The action
 * string picks one handler, and handlers often call each other directly, such as receiveMessages,
 * then sendMessageMedia, then updateMessageState. Some handlers instead queue a follow-up action
 * with startService, so that step runs after the current intent finishes. Volley requests and an
 * AsyncTask report back later through callbacks that write to the same database. Results reach the
 * rest of the app through events posted on the shared bus and through counters and flags kept in
 * Prefs.
 */
package com.brimevan.android.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.background.SaveMessageTask;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.events.ContactAlreadyExistsEvent;
import com.brimevan.android.events.FlagHolder;
import com.brimevan.android.events.LibraryDataInvalidatedEvent;
import com.brimevan.android.events.LongRange;
import com.brimevan.android.events.MediaDeletedEvent;
import com.brimevan.android.events.MediaEntry;
import com.brimevan.android.events.MediaCoverChangedEvent;
import com.brimevan.android.events.MessageReloadRequest;
import com.brimevan.android.events.NameOnly;
import com.brimevan.android.events.Toggle;
import com.brimevan.android.events.UploadState;
import com.brimevan.android.events.ValueHolder;
import com.brimevan.android.libraries.ApiUtils;
import com.brimevan.android.libraries.BusHolder;
import com.brimevan.android.libraries.ImageStorage;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.PlaylistLoader;
import com.brimevan.android.libraries.Prefs;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.Session;
import com.brimevan.android.models.AWSBundle;
import com.brimevan.android.models.Media;
import com.brimevan.android.network.MarkDownloadRequest;
import com.brimevan.android.network.MarkReadRequest;
import com.brimevan.android.network.MarkRequest;
import com.brimevan.android.network.SendPlaylistRequest;
import com.brimevan.android.network.SyncContactsRequest;
import com.brimevan.android.network.UploadTokenRequest;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, it handles queued intents one at a time, in arrival order, on a single
 * worker thread. It stops itself once the queue is empty, which triggers onDestroy.
 */
public class DBIntentService extends IntentService {

    /**
     * Also used as the tag of the partial wake lock taken in onHandleIntent.
     */
    public static final String TAG = DBIntentService.class.getSimpleName();
    /**
     * Set in onCreate. syncPlaylist and insertPlaylistMedias read the shared media list from it.
     */
    private MMApplication app;
    /**
     * Created lazily on the first intent that arrives while MessengerUtils.isNotDeviceIdle returns
     * false. Once held, it stays held across later intents until onDestroy releases it.
     */
    private PowerManager.WakeLock wakeLock;

    public DBIntentService() {
        // The name given to IntentService names its worker thread.
        super(DBIntentService.class.getName());
    }

    /**
     * Adds one media, described by values, to the playlist whose title is title. The cover is
     * downloaded first when it is an http URL. The id argument is not read, because
     * addMediaToPlaylistByTitle finds the playlist by a case-insensitive title match. On a
     * successful download, image_path points at the local file. On a failed or skipped download,
     * the add goes ahead without it.
     */
    public void addMediaWithCover(final ContentValues values, final int id, final String title) {
        final Intent intent = new Intent();
        intent.putExtra(IntentConstants.extraValues, values).putExtra(IntentConstants.extraUpdateRecentlyAdded, true).putExtra(IntentConstants.extraPlaylist, title);

        String url = values.getAsString("cover");
        // image_path starts out as the cover value. Only deliverResponse replaces it with the
        // local file path.
        values.put("image_path", url);
        values.put("cover", url);
        // Only values starting with "http" are fetched. A null cover, or a local path, adds the
        // media at once, inside the caller's flow.
        if (url != null && url.startsWith("http")) {
            // The file name is the SHA-1 of the URL, so the same URL always maps to the same file,
            // and a second download overwrites it.
            final String path = ImageStorage.getMediaImagePath(ApiUtils.sha1(url));
            Request r = new Request(Request.Method.GET, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    addMediaToPlaylistByTitle(intent);
                }
            }) {
                @Override
                public int compareTo(Object another) {
                    return 0;
                }

                @Override
                protected Response parseNetworkResponse(NetworkResponse response) {
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(path);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    Response resp;
                    if (response.statusCode == 200 && os != null) {
                        try {
                            IOUtils.write(response.data, os);
                            // The success value is a placeholder object. deliverResponse ignores
                            // it and uses only the file path.
                            resp = Response.success(new Object(), null);
                        } catch (Exception e) {
                            resp = Response.error(new VolleyError(e));
                        }
                    } else {
                        if (os != null) {
                            try {
                                os.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        System.gc();
                        resp = Response.error(new VolleyError(response));
                    }

                    // closeQuietly also copes with a null stream, which happens when the file
                    // could not be opened.
                    IOUtils.closeQuietly(os);
                    return resp;
                }

                @Override
                protected void deliverResponse(Object response) {
                    values.put("image_path", path);
                    addMediaToPlaylistByTitle(intent.putExtra(IntentConstants.extraValues, values));
                }
            };
            // Caching is off because the body has already been stored as a file under its own
            // name.
            r.setShouldCache(false);
            MMApplication.getRequestQueue().add(r);

        } else {
            addMediaToPlaylistByTitle(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the manifest's application class to be MMApplication.
        this.app = (MMApplication) this.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        // Releases the lock taken in onHandleIntent once the queue has drained.
        if (wakeLock != null) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is taken only when the idle helper returns false. The isHeld check stops repeat
        // intents from raising the lock's acquire count.
        if (!MessengerUtils.isNotDeviceIdle(this)) {
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
        String action = intent.getAction();
        if (IntentConstants.actionUpdateMessageValues.equals(action)) {
            updateMessage(intent);
        } else if (IntentConstants.actionUpdateMessageState.equals(action)) {
            updateMessageState(intent);
        } else if (IntentConstants.actionMarkFeedbacksAsRead.equals(action)) {
            clearNewMessages();
        } else if (IntentConstants.actionUpdateLoveState.equals(action)) {
            updateLoveState(intent);
        } else if (IntentConstants.actionLoadMessages.equals(action)) {
            receiveMessages(intent);
        } else if (IntentConstants.actionLoadPlaylistsFromServer.equals(action)) {
            importPlaylists(intent);
        } else if (IntentConstants.actionCreateContact.equals(action)) {
            lookupContact(intent);
        } else if (IntentConstants.actionInitiateDownload.equals(action)) {
            sendMessageMedia(intent);
        } else if (IntentConstants.actionDownloadComplete.equals(action)) {
            updateSentMessage(intent);
        } else if (IntentConstants.actionAddToPlaylist.equals(action)) {
            addMediaToPlaylistByTitle(intent);
        } else if (IntentConstants.actionCreatePlaylist.equals(action)) {
            createPlaylist(intent);
        } else if (IntentConstants.actionRenamePlaylist.equals(action)) {
            renamePlaylist(intent);
        } else if (IntentConstants.actionUpdatePlaylistOrder.equals(action)) {
            updatePlaylistOrder(intent);
        } else if (IntentConstants.actionUpdateSinglePlaylistOrder.equals(action)) {
            updatePlaylistMediaOrder(intent);
        } else if (IntentConstants.actionSendPlaylist.equals(action)) {
            syncPlaylist(intent);
        } else if (IntentConstants.actionSaveMessagePlaylistData.equals(action)) {
            insertPlaylistMedias(intent);
        } else if (IntentConstants.actionClearFailedMessages.equals(action)) {
            resetUnsentStates(intent);
        } else if (IntentConstants.actionCreateMediaFromMessage.equals(action)) {
            insertMediaFromMessageRow(intent);
        } else if (IntentConstants.actionCreatePlaylistFromMessage.equals(action)) {
            importMessagePlaylist(intent);
        } else if (IntentConstants.actionCreateMediaFromValues.equals(action)) {
            insertMedia(intent);
        } else if (IntentConstants.actionResendMessage.equals(action)) {
            resendMessage(intent);
        } else if (IntentConstants.actionForwardMessage.equals(action)) {
            saveMediaAndUpload(intent);
        } else if (IntentConstants.actionUpdateMediaValues.equals(action)) {
            updateMedia(intent);
        } else if (".ACTION_UPDATE_VIEW_COUNT".equals(action)) {
            updateMostPlayed(intent);
        } else if (IntentConstants.actionDeleteMediaFromLibrary.equals(action)) {
            deleteMedia(intent);
        } else if (IntentConstants.actionDeleteMediaFromMessages.equals(action)) {
            markMessageDeleted(intent);
        } else if (IntentConstants.actionDeleteMediaEverywhere.equals(action)) {
            deleteMessageAndMedia(intent);
        } else if (IntentConstants.actionUpdateRecentlyAdded.equals(action)) {
            addRecentMedia(intent);
        } else if (IntentConstants.actionRemoveFromPlaylist.equals(action)) {
            removeFromPlaylist(intent);
        } else if (IntentConstants.actionDeletePlaylist.equals(action)) {
            deletePlaylist(intent);
        } else if (IntentConstants.actionReloadFailedMessages.equals(action)) {
            queuePendingImages(intent);
        } else if (IntentConstants.actionUpdateMmContacts.equals(action)) {
            markContactsMm(intent);
        } else if (IntentConstants.actionDownloadCoverPlaylist.equals(action)) {
            addMediaWithImage(intent);
        } else if (IntentConstants.actionWipeData.equals(action)) {
            clearDatabase();
        }
    }

    /**
     * Writes a new state for one messages row, found by rowid or by server message id, and can
     * notify listeners. Intent extras that are missing default to -1. With neither a state nor a
     * row id, it only sets the reload flag. For example, state SENT, messageId 900 and rowId 12
     * set state and message_id 900 on the row whose rowid is 12. syncPlaylist relies on this to
     * attach the server id.
     */
    private void updateMessageState(Intent intent) {
        Integer state = intent.getIntExtra(IntentConstants.extraMessageState, -1);
        Long messageID = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        Long rowID = intent.getLongExtra(IntentConstants.extraRowId, -1);
        Long openedAt = intent.getLongExtra(IntentConstants.extraOpenedAt, -1);
        boolean shouldNotify = intent.getBooleanExtra(IntentConstants.extraNotify, false);
        // Reload-only case: nothing is written to the database, and listeners only learn that the
        // message list should be reread.
        if (state == -1 && rowID == -1) {
            Prefs.getPrefs().edit().putBoolean("SHOULD_RELOAD_MESSAGES", true).commit();
            if (shouldNotify) {
                BusHolder.getBus().post(new FlagHolder());
            }
        } else {
            // A DELIVERED message no longer counts as unread, so the stored unread counter drops
            // by one, clamped at 0. For example, 0 becomes -1, which is clamped back to 0.
            if (state.equals(MessageConstants.MessageState.DELIVERED)) {
                int c = Prefs.getUnreadMessages();
                c -= 1;
                c = c < 0 ? 0 : c;
                Prefs.setUnreadMessages(c);

                // UploadState(false) tells listeners to refresh their counters without treating
                // this as a new arrival.
                BusHolder.getBus().post(new UploadState(false));

                Prefs.getPrefs().edit().putBoolean("SHOULD_RELOAD_MESSAGES", true).commit();
            }
            try {
                final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
                if (database != null) {
                    String whereID;
                    String[] whereArgs;

                    ContentValues v = new ContentValues();
                    // message_id is written only when supplied. This lets a rowid-keyed update
                    // attach the server id given by a send response.
                    if (messageID > -1) {
                        v.put("message_id", messageID);
                    }
                    v.put("state", state);
                    if (openedAt > -1) {
                        v.put("opened_at", openedAt);
                    }
                    // The row id wins when both ids are given. Without it, the match falls back to
                    // the server message id.
                    if (rowID == -1) {
                        whereID = "messages.message_id = ?";
                        whereArgs = new String[]{messageID.toString()};
                    } else {
                        whereID = "messages.rowid = ?";
                        whereArgs = new String[]{String.valueOf(rowID)};
                    }
                    if (database != null && database.isOpen()) {
                        database.update("messages", v, whereID, whereArgs);
                    }
                }
            } finally {
                // In finally, so a notify request still posts FlagHolder even when getting or
                // updating the database throws.
                if (shouldNotify) {
                    BusHolder.getBus().post(new FlagHolder());
                }
            }
        }
    }

    /**
     * Sets love_state on the message with the given server id, defaulting to LoveState.NONE.
     * Without an id, nothing is written. message_id is rewritten with the same value it is matched
     * on.
     */
    private void updateLoveState(Intent intent) {
        Integer love = intent.getIntExtra(IntentConstants.extraLoveState, MessageConstants.LoveState.NONE);
        Long lastMessageID = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        if (database != null) {

            ContentValues v = new ContentValues();

            if (lastMessageID > -1) {
                v.put("message_id", lastMessageID);
                v.put("love_state", love);
                database.update("messages", v, "messages.message_id = ?", new String[]{lastMessageID.toString()});
            }
        }
    }

    /**
     * Retries stalled messages. By default, it scans every QUEUED row. Outgoing rows are rebuilt
     * and sent again through resendMessage, and all others restart their cover download through
     * sendMessageMedia. With a message id extra, it retries only that message's cover.
     */
    private void queuePendingImages(Intent intent) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

        Cursor c = null;

        String selection = "SELECT rowid, message_id, image_path, direction FROM messages WHERE state = ?";
        String[] args = new String[]{MessageConstants.MessageState.QUEUED.toString()};

        Long messageId = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        if (messageId > -1) {
            // In single-message mode only image_path is selected, so direction and rowid are not
            // available, and the row always goes down the cover-download path.
            selection = "SELECT image_path FROM messages WHERE message_id = ?";
            args = new String[]{String.valueOf(messageId)};
        }

        try {
            c = database.rawQuery(selection, args);
            if (c != null && c.moveToFirst()) {
                // Both modes pass the cover in extraArtistCover, which sendMessageMedia reads as
                // the URL to download.
                if (messageId > -1) {
                    String cover = c.getString(c.getColumnIndex("image_path"));
                    sendMessageMedia(new Intent().putExtra(IntentConstants.extraMessageId, messageId).putExtra(IntentConstants.extraArtistCover, cover));
                } else {
                    do {
                        if (c.getInt(c.getColumnIndex("direction")) == MessageConstants.MessageDirection.OUTGOING.intValue()) {
                            resendMessage(new Intent().putExtra(IntentConstants.extraRowId, c.getLong(c.getColumnIndex("rowid"))));
                        } else {
                            Long mid = c.getLong(c.getColumnIndex("message_id"));
                            String cover = c.getString(c.getColumnIndex("image_path"));
                            sendMessageMedia(new Intent().putExtra(IntentConstants.extraMessageId, mid).putExtra(IntentConstants.extraArtistCover, cover));
                        }
                    } while (c.moveToNext());
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Stores a server batch of messages from the JSON in extraJson. The inserts and the "viewed"
     * updates run in one transaction. Only after a commit does it start cover downloads, recount
     * unread messages, post notifications and analytics, and tell the server the highest message
     * id it stored. A rolled-back batch produces none of these side effects, apart from the Toggle
     * event, which reports the outcome either way.
     */
    private void receiveMessages(Intent intent) {

        String result = intent.getStringExtra(IntentConstants.extraJson);
        // Holds the largest server id among the stored messages. For example, mids 40, 42 and 41
        // leave 42, which is sent in MarkRequest.
        long largestMessageId = -1;

        int newMessageCount = 0;

        // Becomes true only when the message loop and the viewed handling finished without
        // throwing. It gates the post-commit work and the MarkRequest.
        boolean refreshMessages = false;
        int msgType = MessageConstants.MessageType.TEXT;
        String lastSender = "";
        long lastMessageId = -1;

        // These two lists run in parallel: entry i of mediaMessages is the message whose cover URL
        // is entry i of imagePaths. Both are filled only for incoming messages.
        ArrayList<Long> mediaMessages = new ArrayList<>();
        ArrayList<String> imagePaths = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(result);
            JSONArray messagesArray = json.optJSONArray("messages");

            final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
            if (database != null) {
                try {
                    database.beginTransaction();

                    ContentValues v = new ContentValues();

                    String sender = "";

                    // Unix time in seconds, stored as received_at for new rows and as opened_at
                    // for viewed ones.
                    long localTime = System.currentTimeMillis() / 1000;
                    String myNumber = Session.getInstance().getPhoneNumber();

                    // A missing "messages" array gives zero passes. The transaction still commits
                    // and viewed ids are still applied, but largestMessageId stays -1, so no
                    // MarkRequest is sent.
                    int c_len = messagesArray != null ? messagesArray.length() : 0;
                    for (int i = 0; i < c_len; i++) {

                        if (messagesArray != null) {
                            Prefs.setIntegerPref("MESSAGE_COUNT", messagesArray.length());
                        }

                        JSONObject messageData = messagesArray.getJSONObject(i);

                        sender = messageData.optString("created_by");
                        int direction = messageData.optInt("dir");
                        // Echoes of the user's own messages and outgoing entries are skipped
                        // completely. They are not stored, counted or included in
                        // largestMessageId.
                        if (sender.equalsIgnoreCase(myNumber)) {
                            continue;
                        }
                        if (direction == MessageConstants.MessageDirection.OUTGOING.intValue()) {
                            continue;
                        }

                        // The server sends the system flag as the string "1".
                        boolean isSystem = messageData.optString("system").equals("1");
                        if (isSystem) {
                            Intent saveIntent = new Intent().putExtra(IntentConstants.extraContactNumber, sender).putExtra(IntentConstants.extraContactName, messageData.optString("name")).putExtra(IntentConstants.extraContactType, MessageConstants.ContactType.SYSTEM_CONTACT);
                            // lookupContact only queues a sync request. The contact row is written
                            // later by its callback, outside this transaction.
                            lookupContact(saveIntent);
                        }

                        long mid = messageData.optLong("mid");

                        String recipients = messageData.optString("recipients");
                        String videoId = messageData.optString("video_id");
                        String videoType = messageData.optString("video_type");

                        String userName = messageData.optString("username");
                        String cover = messageData.optString("cover_url");

                        // The same ContentValues is reused for every message. Clearing it matters
                        // because username and playlist_id are put only in some cases and would
                        // otherwise carry over from the previous message.
                        v.clear();

                        v.put("message_id", mid);
                        v.put("created_at", messageData.optLong("created_at"));
                        v.put("sender_number", sender);
                        v.put("sender_name", messageData.optString("name"));

                        String title = null;

                        Cursor contactCursor = null;

                        try {
                            // The display title is the saved contact name for this exact number.
                            // Without a contact, it is the number itself, formatted
                            // internationally when it is all digits. A NumberParseException from
                            // that formatting aborts and rolls back the whole batch.
                            contactCursor = database.rawQuery("SELECT name FROM contacts WHERE number = ?", new String[]{sender});
                            if (contactCursor != null && contactCursor.moveToFirst()) {
                                title = contactCursor.getString(contactCursor.getColumnIndex("name"));
                            } else {
                                title = sender;
                                if (StringUtils.isNumeric(sender)) {
                                    title = MessengerUtils.formatInternational(sender);
                                }
                            }
                        } finally {
                            if (contactCursor != null) {
                                contactCursor.close();
                            }
                        }

                        v.put("direction", direction);
                        // These track the last stored message. They feed the notification that is
                        // posted when only one new message arrived.
                        lastMessageId = mid;
                        lastSender = title;

                        // Built from the current millisecond time, so messages stored within the
                        // same millisecond get the same external_id.
                        String localFileName = String.format("in_%s", System.currentTimeMillis());
                        v.put("external_id", localFileName);
                        v.put("video_id", videoId);
                        v.put("video_type", videoType);
                        if (StringUtils.isNotBlank(userName)) {
                            v.put("username", userName);
                        }
                        v.put("image_path", cover);


                        // Incoming messages start as RECEIVED and are queued for a cover download
                        // and counted as new. Any other non-outgoing direction is stored as
                        // already SENT.
                        if (direction == MessageConstants.MessageDirection.INCOMING.intValue()) {
                            v.put("state", MessageConstants.MessageState.RECEIVED);

                            mediaMessages.add(mid);
                            imagePaths.add(cover);

                            newMessageCount += 1;
                        } else {
                            v.put("state", MessageConstants.MessageState.SENT);
                        }
                        
                        v.put("received_at", localTime);

                        v.put("artist", messageData.optString("artist_name").trim());
                        v.put("album", messageData.optString("album_name").trim());
                        v.put("title", messageData.optString("song_name").trim());

                        // Counts the comma-separated parts of recipients. For example, "a,b,c"
                        // gives 3, and an empty string still gives 1, since splitting "" yields
                        // one empty element.
                        String[] recipientList = recipients.split(",");
                        int recipientLen = recipientList.length;
                        v.put("recipients_count", recipientLen);

                        String strMessageType = messageData.optString("type");
                        // Reset for each message. A blank "type" means TEXT, and any other value
                        // is parsed as an integer message type.
                        msgType = MessageConstants.MessageType.TEXT;
                        if (StringUtils.isNotBlank(strMessageType)) {
                            msgType = Integer.valueOf(strMessageType);

                        }
                        v.put("message_type", msgType);
                        v.put("original_mid", messageData.optString("original_mid"));
                        v.put("comment_body", messageData.optString("text"));

                        // For a playlist message, the playlist title replaces the song title. The
                        // message row and its songs are written only when
                        // MessengerUtils.createPlaylist returns a positive id.
                        if (msgType == MessageConstants.MessageType.PLAYLIST) {
                            JSONObject playlistData = messageData.optJSONObject("playlist");
                            String playlistTitle = playlistData.optString("title");
                            JSONArray playlistArray = playlistData.optJSONArray("songs");
                            int playlistId = MessengerUtils.createPlaylist(playlistTitle);
                            if (playlistId > 0) {
                                v.put("title", playlistTitle);
                                v.put("playlist_id", playlistId);

                                database.insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                                // add playlist data

                                if (playlistArray != null) {
                                    int len = playlistArray.length();
                                    for (int sp = 0; sp < len; sp++) {
                                        // Each song is stored under that playlist id in
                                        // messages_playlist_medias. importMessagePlaylist later
                                        // copies them from there by the message's playlist_id.
                                        JSONObject slj = (JSONObject) playlistArray.get(sp);
                                        if (slj != null) {
                                            ContentValues vv = new ContentValues();
                                            vv.put("playlist_id", playlistId);
                                            vv.put("title", slj.optString("song_name"));
                                            vv.put("artist", slj.optString("artist_name"));
                                            vv.put("image_path", slj.optString("cover"));

                                            vv.put("duration", slj.optString("duration"));

                                            vv.put("video_id", slj.optString("video_id"));
                                            vv.put("video_type", slj.optString("video_type"));

                                            vv.put("selected_image_path", slj.optString("cover"));

                                            // optString returns an empty string for a missing key,
                                            // so username is stored even when the song has none.
                                            String uu = slj.optString("username");
                                            if (uu != null) {
                                                vv.put("username", uu);
                                            }

                                            database.insertWithOnConflict("messages_playlist_medias", null, vv, SQLiteDatabase.CONFLICT_IGNORE);
                                        }
                                    }
                                }
                            }
                        } else if (msgType == MessageConstants.MessageType.CONTACT_JOINED) {
                            // A contact-joined notice marks the sender's contact row with has_mm =
                            // 1, then stores the notice itself as a message.
                            ContentValues vv = new ContentValues();
                            vv.put("has_mm", 1);
                            database.updateWithOnConflict("contacts", vv, "number = ?", new String[]{sender}, SQLiteDatabase.CONFLICT_IGNORE);
                            database.insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                        } else {
                            database.insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                        }

                        largestMessageId = Math.max(largestMessageId, mid);
                    }

                    refreshMessages = true;

                    // handle viewed
                    try {
                        // Each positive id listed under "viewed" marks its message OPENED at the
                        // local time. Exceptions here are swallowed, so a bad entry does not
                        // prevent the batch from committing.
                        JSONArray viewed = json.optJSONArray("viewed");
                        if (viewed != null) {
                            if (viewed.length() > 0) {
                                int c_viewed = viewed.length();
                                for (int i = 0; i < c_viewed; i++) {
                                    long mi = viewed.optLong(i);
                                    if (mi > 0) {
                                        v.clear();
                                        v.put("state", MessageConstants.MessageState.OPENED);
                                        v.put("opened_at", localTime);
                                        // The id is a long joined straight into the where clause,
                                        // so no bind arguments are used.
                                        database.updateWithOnConflict("messages", v, "message_id=" + mi, null, SQLiteDatabase.CONFLICT_IGNORE);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached only when nothing above threw. A JSONException from getJSONObject
                    // skips it, and the transaction is then rolled back in finally.
                    database.setTransactionSuccessful();
                } catch (NumberParseException e) {
                    // the transaction is left unsuccessful and rolled back
                } finally {
                    // Ending without setTransactionSuccessful discards every insert and update
                    // made in the batch.
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }

                    if (refreshMessages) {
                        // Runs after the transaction has ended, so the state writes in
                        // sendMessageMedia and updateMessageState commit on their own.
                        for (int i = 0; i < mediaMessages.size(); i++) {
                            Long messageID = mediaMessages.get(i);
                            String imagePath = imagePaths.get(i);
                            sendMessageMedia(new Intent().putExtra(IntentConstants.extraMessageId, messageID).putExtra(IntentConstants.extraArtistCover, imagePath));
                        }
                        if (newMessageCount > 0) {
                            // Several new messages give one generic notice with an empty sender
                            // and the TEXT type. For example, 3 new messages give
                            // UploadState(true, 3, "", TEXT, lastMessageId). A single new message
                            // is shown with its sender title and type.
                            if (newMessageCount > 1) {
                                BusHolder.getBus().post(new UploadState(true, newMessageCount, "", MessageConstants.MessageType.TEXT, lastMessageId));
                            } else {
                                BusHolder.getBus().post(new UploadState(true, newMessageCount, lastSender, msgType, lastMessageId));
                            }
                            // Recounts UNREAD and RECEIVED rows into the unread counter, whether
                            // or not anything new arrived.
                            refreshNewMessageCount(false);

                            AnalyticsTracker.getInstance().trackEventWithValue("Messages", "Received", (long) newMessageCount);

                            Bundle b = new Bundle();
                            b.putLong("NEW_MESSAGES_COUNT", newMessageCount);
                            AnalyticsTracker.getInstance().trackScreenWithBundle("ReceivedMessages", b);
                        } else {
                            refreshNewMessageCount(false);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Only a stored batch is marked, so the server sends a rolled-back one again.
            if (refreshMessages && largestMessageId > -1) {
                MMApplication.getRequestQueue().add(MarkRequest.forMessage(largestMessageId));
            }
            // Always posted, carrying whether the batch was stored, so listeners can stop waiting
            // even after a parse error.
            BusHolder.getBus().post(new Toggle(refreshMessages));
        }
    }

    /**
     * Rebuilds local playlists from extraJson, whose "playlists" object maps keys to arrays of
     * songs. Each array becomes a new playlist named by its position. For example, two keys give
     * "Playlist 1" and "Playlist 2". Songs are added through addMediaWithCover. Songs whose cover
     * must be downloaded are added later, from the Volley callback, outside this transaction.
     */
    private void importPlaylists(Intent c) {
        String result = c.getStringExtra(IntentConstants.extraJson);
        try {
            JSONObject json = new JSONObject(result);
            // getJSONObject throws when "playlists" is missing or not an object, and the catch
            // below then ends the import with nothing written.
            json = json.getJSONObject("playlists");
            // we need to use arrays
            JSONArray outerPlaylists = new JSONArray();
            for (int i = 0; i < json.length(); i++) {
                outerPlaylists.put(json.getJSONArray(String.valueOf(json.names().get(i))));
            }

            final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
            if (database != null) {
                try {
                    database.beginTransaction();

                    ContentValues v = new ContentValues();

                    int outer_playlist_len = outerPlaylists.length();
                    for (int i = 0; i < outer_playlist_len; i++) {

                        JSONArray outerPlaylist = (JSONArray) outerPlaylists.get(i);
                        v.clear();

                        int id = -1;
                        if (outerPlaylist != null) {
                            String playlistTitle = "Playlist " + (i + 1);
                            v.put("title", playlistTitle);
                            v.put("created_at", System.currentTimeMillis());
                            v.put("total_minutes", 0);
                            v.put("p_type", MessageConstants.PlaylistType.DEFAULT);

                            // A return of -1, from an ignored or failed insert, skips every song
                            // of that playlist.
                            id = (int) database.insertWithOnConflict("playlists", null, v, SQLiteDatabase.CONFLICT_IGNORE);

                            if (id > 0) {
                                if (outerPlaylist != null) {
                                    int inner_playlist_len = outerPlaylist.length();
                                    for (int j = 0; j < inner_playlist_len; j++) {
                                        JSONObject playlist = (JSONObject) outerPlaylist.get(j);
                                        if (playlist != null) {
                                            ContentValues vv = new ContentValues();
                                            vv.put("playlist_id", id);
                                            vv.put("title", playlist.optString("title"));

                                            String artist = playlist.optString("artist");
                                            // optString returns the text "null" for an explicit
                                            // JSON null, so both that case and a missing artist
                                            // fall back to the unknown-artist string.
                                            if (artist == null || artist.equalsIgnoreCase("null")) {
                                                artist = getString(R.string.unkown_artist);
                                            }

                                            vv.put("artist", artist);
                                            vv.put("image_path", playlist.optString("cover"));
                                            vv.put("cover", playlist.optString("cover"));
                                            // The server's "id" field is stored as the video id.
                                            // insertMedia later uses that video id to detect
                                            // duplicates.
                                            vv.put("video_id", playlist.optString("id"));
                                            vv.put("video_type", playlist.optString("video_type"));

                                            addMediaWithCover(vv, id, playlistTitle);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    database.setTransactionSuccessful();
                } finally {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Sets has_mm = 1 on every contact whose number appears in the comma-separated extra.
     * Surrounding spaces and quote characters are removed. For example, "'123', \"456\"," becomes
     * ["123", "456"], giving number IN (?,?). StringUtils.split drops empty pieces, and an empty
     * list skips the update.
     */
    private void markContactsMm(Intent intent) {
        String numbers = intent.getStringExtra(IntentConstants.extraContactNumber);
        if (StringUtils.isNotBlank(numbers)) {
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
            if (database != null) {
                ContentValues v = new ContentValues();
                v.put("has_mm", 1);
                ArrayList<String> numberArgs = new ArrayList<>();
                for (String part : StringUtils.split(numbers, ',')) {
                    String number = StringUtils.strip(part.trim(), "'\"");
                    if (StringUtils.isNotEmpty(number)) {
                        numberArgs.add(number);
                    }
                }
                if (!numberArgs.isEmpty()) {
                    String where = "number IN (" + StringUtils.repeat("?", ",", numberArgs.size()) + ")";
                    database.update("contacts", v, where, numberArgs.toArray(new String[numberArgs.size()]));
                }
            }
        }
    }

    /**
     * Subtracts the unread image and media messages from the unread counter, clamped at 0. Those
     * unread messages are then set to DELIVERED. Nothing changes when none are unread.
     */
    private void clearNewMessages() {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        if (database != null) {
            int c = 0;
            Cursor cur = null;

            String query = "SELECT COUNT(*)    " +
                    "FROM        messages " +
                    "WHERE state = ? AND (message_type = ? OR message_type = ?)";

            String[] args = new String[]{String.valueOf(MessageConstants.MessageState.UNREAD),
                    String.valueOf(MessageConstants.MessageType.IMAGE),
                    String.valueOf(MessageConstants.MessageType.MEDIA)};

            try {
                cur = database.rawQuery(query, args);
                if (cur != null && cur.moveToNext()) {
                    c = cur.getInt(0);

                    if (c > 0) {
                        int unread = Prefs.getUnreadMessages() - c;
                        unread = unread < 0 ? 0 : unread;
                        Prefs.setUnreadMessages(unread);

                        BusHolder.getBus().post(new UploadState(false));

                        ContentValues v = new ContentValues();
                        v.put("state", MessageConstants.MessageState.DELIVERED);
                        // Stored in milliseconds, while receiveMessages writes opened_at in
                        // seconds.
                        v.put("opened_at", System.currentTimeMillis());


                        String[] argss = new String[]{String.valueOf(MessageConstants.MessageState.UNREAD),
                                String.valueOf(MessageConstants.MessageType.IMAGE),
                                String.valueOf(MessageConstants.MessageType.MEDIA)};

                        if (database.isOpen()) {
                            // Uses the same filter as the count query, so it changes the rows that
                            // were just counted.
                            int rowsUp = database.update("messages", v, "state = ? AND (message_type = ? OR message_type = ?)", argss);

                            if (rowsUp > 0) {
                                Prefs.getPrefs().edit().putBoolean("SHOULD_RELOAD_MESSAGES", true).commit();
                            }
                        }
                    }
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * Saves a contact after the membership check. An existing row with a null name is filled in.
     * An existing named row is left as it is, and its stored name is reported. A missing row is
     * inserted. is_manual is always written as true.
     */
    private void saveContact(int has_mm, String number, String name, Integer contactType) {
        Cursor c = null;
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

        if (database != null) {

            ContentValues v = new ContentValues();

            v.put("number", number);
            v.put("name", name);
            v.put("is_manual", true);
            v.put("contact_type", contactType);
            v.put("has_mm", has_mm);

            try {
                c = database.rawQuery("SELECT number, name, has_mm FROM contacts WHERE number = ? LIMIT 1", new String[]{number});
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    String c_name = c.getString(c.getColumnIndex("name"));
                    if (c_name == null) {
                        // update returns a count of zero or more, so the reload event follows
                        // every update that completes.
                        int rows = DatabaseHelper.getInstance().getWritableDatabase().update("contacts", v, "number = ?", new String[]{number});
                        if (rows > -1) {
                            BusHolder.getBus().post(new MessageReloadRequest(number, name, has_mm));
                        }
                    } else {
                        // The stored name, not the suggested one, goes out with
                        // ContactAlreadyExistsEvent.
                        BusHolder.getBus().post(new ContactAlreadyExistsEvent(number, c_name, has_mm));
                    }
                } else {
                    long newRow = database.insert("contacts", null, v);
                    if (newRow > -1) {
                        BusHolder.getBus().post(new MessageReloadRequest(number, name, has_mm));
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Adds a media to a playlist by title, with analytics location "Create", then posts
     * MediaEntry. The post happens even if the playlist title matched nothing. The Media getters
     * feed the extras as written: getAlbum as the title, getTitle as the artist, and getGenre as
     * the video id.
     */
    private void addPlaylistMedia(ContentValues values, String title, long playlistID, Media media) {
        AnalyticsTracker.getInstance().trackEventWithLabel("Playlist", "Add Media", "Create");
        addMediaToPlaylistByTitle(new Intent().setAction(IntentConstants.actionAddToPlaylist).putExtra(IntentConstants.extraValues, values).putExtra(IntentConstants.extraUpdateRecentlyAdded, true).putExtra(IntentConstants.extraRowId, playlistID).putExtra(IntentConstants.extraPlaylist, title)
                .putExtra(IntentConstants.extraTitle, media.getAlbum()).putExtra(IntentConstants.extraArtistName, media.getTitle()).putExtra(IntentConstants.extraVideoId, media.getGenre()).putExtra(IntentConstants.extraLocation, "Create"));
        BusHolder.getBus().post(new MediaEntry(title, 1, media));
    }

    /**
     * Removes a playlist and its media links. The media rows themselves stay in the library. -1
     * means no id was given.
     */
    private void deletePlaylist(Intent intent) {
        Integer id = intent.getIntExtra(IntentConstants.extraPlaylistId, -1);
        if (id != -1) {
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
            if (database != null) {
                database.delete("playlists", "playlist_id = ?", new String[]{id.toString()});
                database.delete("playlist_medias", "playlist_id = ?", new String[]{id.toString()});
                BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
            }
        }
    }

    /**
     * Counts rows whose state is UNREAD or RECEIVED, stores that as the unread counter, and posts
     * UploadState with the caller's flag. The state constants are joined into the SQL text.
     */
    private void refreshNewMessageCount(boolean shouldUpdate) {
        Cursor cur = null;
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        if (database != null) {
            cur = database.rawQuery("SELECT COUNT(*) FROM messages WHERE state = " + MessageConstants.MessageState.UNREAD + " OR state = " + MessageConstants.MessageState.RECEIVED, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    Prefs.setUnreadMessages(cur.getInt(0));
                    BusHolder.getBus().post(new UploadState(shouldUpdate));
                }
            }
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Empties the library, message and playlist tables in one transaction. contacts and
     * most_played are not touched. The media counter is set to 0 before the commit, and it stays
     * at 0 even if a later delete throws and the tables roll back.
     */
    private void clearDatabase() {
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete("medias", null, null);
            Prefs.setMediaCount(0);
            database.delete("messages", null, null);
            database.delete("message_recipients", null, null);
            database.delete("playlists", null, null);
            database.delete("playlist_medias", null, null);
            database.delete("messages_playlists", null, null);
            database.delete("messages_playlist_medias", null, null);
            database.delete("recent_medias", null, null);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database.inTransaction()) {
                database.endTransaction();
            }
        }
    }

    /**
     * Removes a media from a playlist, where -200 marks a missing playlist id. Two playlist ids
     * are virtual: the recent list deletes from recent_medias, and the most-played list hides the
     * entry through updateMostPlayed. Any other id deletes the playlist_medias link. Analytics and
     * the invalidation event follow in every case.
     */
    private void removeFromPlaylist(Intent intent) {
        Integer playlistID = intent.getIntExtra(IntentConstants.extraPlaylistId, -200);
        Long mediaID = intent.getLongExtra(IntentConstants.extraMediaId, -1);
        if (playlistID != -200 && mediaID != -1) {
            if (PlaylistLoader.RECENT_ID.equals(playlistID)) {
                DatabaseHelper.getInstance().getWritableDatabase().delete("recent_medias", "media_id = ?", new String[]{mediaID.toString()});
            } else if (PlaylistLoader.MOST_PLAYED_ID.equals(playlistID)) {
                // extraReset makes updateMostPlayed take its hide branch, using the extraMediaId
                // already in this intent.
                intent.putExtra(IntentConstants.extraReset, true);
                updateMostPlayed(intent);
            } else {
                DatabaseHelper.getInstance().getWritableDatabase().delete("playlist_medias", "playlist_id = ? AND media_id = ?", new String[]{playlistID.toString(), mediaID.toString()});
            }

            AnalyticsTracker.getInstance().storePendingSession("playlist", Arrays.asList("remove", String.valueOf(playlistID), intent.getStringExtra(IntentConstants.extraVideoId), intent.getStringExtra(IntentConstants.extraTitle), intent.getStringExtra(IntentConstants.extraArtistName), MessengerUtils.toDisplayName(intent.getStringExtra(IntentConstants.extraLocation), MessageConstants.LocationType.DEFAULT)));

            BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
        }
    }

    /**
     * Adds one media to recent_medias, then trims the table to the newest
     * Session.MAX_RECENT_MEDIAS ids. The source is picked in priority order: a medias rowid, then
     * a Media object, then a media id. For example, with a limit of 50, inserting a 51st row
     * deletes the row with the lowest id. An existing entry is ignored, not moved to the front.
     */
    private void addRecentMedia(Intent intent) {
        Media media = (Media) intent.getParcelableExtra(IntentConstants.extraMedia);
        Long mediaID = intent.getLongExtra(IntentConstants.extraMediaId, -1);
        Long rowID = intent.getLongExtra(IntentConstants.extraRowId, -1);
        if (media != null || rowID != -1 || mediaID != -1) {
            final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
            if (database != null) {
                try {
                    database.beginTransaction();
                    if (rowID > -1) {
                        // The rowid form copies media_id from the medias row. insertMedia uses it
                        // right after an insert, when only the new rowid is known.
                        database.execSQL("INSERT OR IGNORE INTO recent_medias (media_id)    " +
                                        "SELECT media_id FROM medias WHERE medias.rowid = ?",
                                new String[]{rowID.toString()});
                    } else if (media != null) {
                        ContentValues v = new ContentValues();
                        v.put("media_id", media.getId());
                        database.insertWithOnConflict("recent_medias", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                    } else if (mediaID > -1) {
                        ContentValues v = new ContentValues();
                        v.put("media_id", mediaID);
                        database.insertWithOnConflict("recent_medias", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    database.execSQL("DELETE FROM recent_medias WHERE id NOT IN (SELECT id FROM recent_medias ORDER BY id DESC LIMIT ?);", new String[]{String.valueOf(Session.MAX_RECENT_MEDIAS)});
                    database.setTransactionSuccessful();
                    BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
                } finally {
                    if (database.inTransaction()) {
                        database.endTransaction();
                    }
                }
            }
        }
    }

    /**
     * Deletes a library media by extraId. Its playlist and recent links are removed first, then
     * the medias row. MEDIAS_COUNT drops only when a medias row was actually deleted.
     * MediaDeletedEvent is posted even when nothing matched.
     */
    private void deleteMedia(Intent intent) {
        Long id = intent.getLongExtra(IntentConstants.extraId, -1);
        if (id > -1) {
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
            if (database != null) {
                database.delete("playlist_medias", "media_id = ?", new String[]{id.toString()});
                database.delete("recent_medias", "media_id = ?", new String[]{id.toString()});
                int rw = database.delete("medias", "media_id = ?", new String[]{id.toString()});
                if (rw > 0) {
                    Prefs.setMediaCount(Prefs.getIntegerPref("MEDIAS_COUNT", 0) - 1);
                }
                BusHolder.getBus().post(new MediaDeletedEvent());
            }
        }
    }

    /**
     * Uses one intent for both steps: markMessageDeleted reads its extraRowId and deleteMedia
     * reads its extraId. Both events are posted again here after the two steps.
     */
    private void deleteMessageAndMedia(Intent intent) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        if (db != null) {
            markMessageDeleted(intent);
            deleteMedia(intent);
            BusHolder.getBus().post(new MediaDeletedEvent());
            BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
        }
    }

    /**
     * Hides a message by setting its state to READ. The row itself is kept. The previous state is
     * read first, and the unread counter is recounted only when the message was UNREAD. Returns
     * the number of rows updated, or -1 when no database was available.
     */
    private int markMessageDeleted(Intent intent) {
        int rowsUp = -1;
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        Long rowID = intent.getLongExtra(IntentConstants.extraRowId, -1);
        if (database != null) {
            // get state
            int previousState = -1;
            Cursor local = database.rawQuery("SELECT state FROM messages WHERE rowid = ?", new String[]{rowID.toString()});
            if (local != null && local.moveToFirst()) {
                previousState = local.getInt(local.getColumnIndex("state"));
            }
            if (local != null) {
                local.close();
            }
            ContentValues v = new ContentValues();
            v.put("state", MessageConstants.MessageState.READ);
            rowsUp = database.update("messages", v, "rowid = ?", new String[]{rowID.toString()});
            if (rowsUp != -1 && previousState == MessageConstants.MessageState.UNREAD.intValue()) {
                refreshNewMessageCount(false);
            }
            BusHolder.getBus().post(new FlagHolder(true));
        }
        return rowsUp;
    }

    /**
     * Forwards a media as a new outgoing message. An id of 0 first queues a separate intent that
     * adds the media to the library. The message row is then created, and SaveMessageTask stores
     * its details. On success, resendMessage rebuilds the row and starts the upload.
     */
    private void saveMediaAndUpload(Intent intent) {
        final Media media = (Media) intent.getParcelableExtra(IntentConstants.extraMedia);
        Long id = media.getId();
        // The Media getters map to columns as written, for example getTitle to artist, getAlbum to
        // title and getGenre to video_id.
        if (id != null && id == 0) {
            ContentValues v = new ContentValues();
            v.put("media_path", media.getPath());
            v.put("image_path", media.getImagePath());
            v.put("artist", media.getTitle());
            v.put("album", media.getArtist());
            v.put("title", media.getAlbum());
            v.put("duration", media.getDuration());
            v.put("external_id", media.getFileName());

            v.put("video_id", media.getGenre());
            v.put("video_type", media.getMediaType());

            v.put("artist_updated_at", System.currentTimeMillis());
            v.put("username", media.getUri());
            Intent syncLib = new Intent(this, DBIntentService.class).setAction(IntentConstants.actionCreateMediaFromValues).putExtra(IntentConstants.extraValues, v).putExtra(IntentConstants.extraUpdateRecentlyAdded, true);
            // startService queues this intent behind the current one, so the library insert
            // happens after this method returns.
            startService(syncLib);
        }

        Long rowID = MessengerUtils.insertMediaMessage(media);
        String cover = media.getImagePath();

        final LinkedHashSet currentParticipants = (LinkedHashSet) intent.getSerializableExtra(IntentConstants.extraRecipients);

        if (rowID > -1) {
            final Long insertedRowID = rowID;
            // AsyncTask runs onPostExecute on the main thread, so resendMessage and its database
            // work run there, not on this service's worker thread.
            new SaveMessageTask() {
                @Override
                protected void onResult(Object[] result) {
                    if (isSuccessful(result)) {
                        resendMessage(new Intent().putExtra(IntentConstants.extraRowId, insertedRowID));
                    }
                }

                @Override
                protected void onPostExecute(Object[] result) {
                    onResult(result);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, insertedRowID, currentParticipants, null, media.getGenre(), media.getMediaType(), cover, media.getUri());
        }
    }

    /**
     * Sends an existing message again by copying its row into a new one, with the current time in
     * seconds and state BASE. Its recipients are moved to the new row and the old row is deleted.
     * It then requests an upload token. With a token, the upload or submit starts in
     * UploadService; with no token, or on an error, the new row is marked QUEUED.
     */
    private void resendMessage(Intent intent) {
        Long rowid = intent.getLongExtra(IntentConstants.extraRowId, -1);

        if (rowid != -1) {

            long currentTime = System.currentTimeMillis() / 1000;
            Cursor c = null;

            final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

            Long insertedRowID = null;
            String img = null;
            String videoId = null, videoType = null, username = null;

            try {
                c = database.rawQuery("SELECT * FROM messages WHERE rowid = ?", new String[]{rowid.toString()});

                if (c != null && c.moveToFirst()) {
                    String mediaPath = c.getString(c.getColumnIndex("media_path"));
                    img = c.getString(c.getColumnIndex("image_path"));

                    videoId = c.getString(c.getColumnIndex("video_id"));
                    videoType = c.getString(c.getColumnIndex("video_type"));
                    username = c.getString(c.getColumnIndex("username"));

                    ContentValues v = new ContentValues();

                    v.put("sender_number", c.getString(c.getColumnIndex("sender_number")));
                    v.put("sender_name", c.getString(c.getColumnIndex("sender_name")));

                    // copy original values
                    v.put("direction", c.getInt(c.getColumnIndex("direction")));
                    v.put("media_path", mediaPath);
                    v.put("media_state", c.getInt(c.getColumnIndex("media_state")));
                    v.put("image_path", img);
                    v.put("image_state", c.getInt(c.getColumnIndex("image_state")));
                    v.put("artist", c.getString(c.getColumnIndex("artist")));
                    v.put("album", c.getString(c.getColumnIndex("album")));
                    v.put("title", c.getString(c.getColumnIndex("title")));
                    v.put("recipients_count", c.getInt(c.getColumnIndex("recipients_count")));
                    v.put("duration", c.getString(c.getColumnIndex("duration")));

                    v.put("created_at", currentTime);
                    v.put("state", MessageConstants.MessageState.BASE);

                    v.put("external_id", c.getString(c.getColumnIndex("external_id")));
                    v.put("video_id", videoId);
                    v.put("video_type", videoType);
                    v.put("username", username);
                    // The insert comes first, so if it fails the old row and its recipients stay
                    // as they were.
                    long id = database.insert("messages", null, v);
                    if (id > -1) {
                        v.clear();
                        v.put("message_row_id", id);
                        // move data to new message
                        database.update("message_recipients", v, "message_row_id = ?", new String[]{String.valueOf(rowid)});
                        database.delete("messages", "messages.rowid = ?", new String[]{rowid.toString()});
                        insertedRowID = id;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                // In finally, but the token is requested only when a new row was created, so a
                // missing source row does nothing.
                if (insertedRowID != null) {
                    final Long innerInsertedRowID = insertedRowID;
                    final String innerImg = img;
                    final String finalVideoId = videoId, finalVideoType = videoType, finalUsername = username;

                    Response.Listener rl = new Response.Listener() {
                        @Override
                        public void onResponse(Object items) {

                            Context context = MMApplication.getInstance();

                            // The response object is expected to carry an AWSBundle instance under
                            // "aws_bundle". A missing one is treated like a failed token request.
                            AWSBundle bundle = (AWSBundle) ((JSONObject) items).opt("aws_bundle");

                            if (bundle == null) {
                                // Marked QUEUED through a queued intent, so queuePendingImages can
                                // retry the message later.
                                startService(new Intent(context, DBIntentService.class).setAction(IntentConstants.actionUpdateMessageState).putExtra(IntentConstants.extraRowId, innerInsertedRowID).putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.QUEUED).putExtra(IntentConstants.extraNotify, true));
                            } else {
                                // As in SaveMessageTask: a non-blank image_path is uploaded
                                // first, otherwise the message is submitted directly.
                                if (StringUtils.isNotBlank(innerImg)) {
                                    startService(new Intent(context, UploadService.class).setAction(IntentConstants.actionUploadImage).putExtra(IntentConstants.extraUploadId, bundle.getUploadId()).putExtra(IntentConstants.extraPath, innerImg).putExtra(IntentConstants.extraVideoId, finalVideoId).putExtra(IntentConstants.extraType, finalVideoType).putExtra(IntentConstants.extraUsername, finalUsername).putExtra(IntentConstants.extraRowId, innerInsertedRowID));
                                    BusHolder.getBus().post(new FlagHolder());
                                } else {
                                    context.startService(new Intent(context, UploadService.class).setAction(IntentConstants.actionSubmitMessage).putExtra(IntentConstants.extraUploadId, bundle.getUploadId()).putExtra(IntentConstants.extraRowId, innerInsertedRowID).putExtra(IntentConstants.extraVideoId, finalVideoId).putExtra(IntentConstants.extraType, finalVideoType).putExtra(IntentConstants.extraUsername, finalUsername));
                                }
                            }
                        }
                    };

                    Response.ErrorListener el = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            startService(new Intent(MMApplication.getInstance(), DBIntentService.class).setAction(IntentConstants.actionUpdateMessageState).putExtra(IntentConstants.extraRowId, innerInsertedRowID).putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.QUEUED).putExtra(IntentConstants.extraNotify, true).putExtra(IntentConstants.extraType, finalVideoType));
                        }
                    };

                    MMApplication.getRequestQueue().add(UploadTokenRequest.createUploadToken(rl, el));

                    // Posted as soon as the token request is queued, before any answer arrives, so
                    // lists show the rebuilt row right away.
                    BusHolder.getBus().post(new FlagHolder());
                }
            }
        }
    }

    /**
     * Sets every RECEIVED, UPLOADING or BASE message to QUEUED, so a later retry through
     * queuePendingImages picks them up. Listeners are notified only if some row changed.
     */
    private void resetUnsentStates(Intent intent) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        if (database != null) {
            String[] argss = new String[]{
                    MessageConstants.MessageState.RECEIVED.toString(),
                    MessageConstants.MessageState.UPLOADING.toString(),
                    MessageConstants.MessageState.BASE.toString()};

            ContentValues v = new ContentValues();
            v.put("state", MessageConstants.MessageState.QUEUED);

            int rowsUp = database.update("messages", v, "state IN (?, ?, ?)", argss);
            if (rowsUp > 0) {
                BusHolder.getBus().post(new FlagHolder());
            }
        }
    }

    /**
     * Inserts a playlist with the title in extraPlaylist and returns its rowid, or -1 when the
     * insert was ignored or failed. With extraShouldAddToPlaylist set, it also adds the media in
     * extraValues to the playlist of that title. An http image_path is downloaded first, as in
     * addMediaWithCover, so that add can finish later on a Volley callback.
     */
    private long createPlaylist(final Intent c) {
        long rowID = -1;
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        if (database != null) {
            String title = c.getStringExtra(IntentConstants.extraPlaylist);

            ContentValues v = new ContentValues();
            v.put("title", title);
            v.put("created_at", System.currentTimeMillis());
            v.put("total_minutes", 0);
            v.put("p_type", MessageConstants.PlaylistType.DEFAULT);

            rowID = database.insertWithOnConflict("playlists", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            // NameOnly is posted only for a new row.
            boolean sendSignal = rowID > -1;

            if (c.getBooleanExtra(IntentConstants.extraShouldAddToPlaylist, false)) {
                final ContentValues values = (ContentValues) c.getParcelableExtra(IntentConstants.extraValues);

                // Here the image URL comes from image_path, not from cover as in
                // addMediaWithCover.
                String url = values.getAsString("image_path");

                if (url != null && url.startsWith("http")) {
                    final String path = ImageStorage.getMediaImagePath(ApiUtils.sha1(url));
                    Request r = new Request(Request.Method.GET, url, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The original intent already carries extraPlaylist, so
                            // addMediaToPlaylistByTitle targets the playlist just created, or an
                            // existing one with the same title.
                            addMediaToPlaylistByTitle(c);
                        }
                    }) {
                        @Override
                        public int compareTo(Object another) {
                            return 0;
                        }

                        @Override
                        protected Response parseNetworkResponse(NetworkResponse response) {
                            FileOutputStream os = null;
                            try {
                                os = new FileOutputStream(path);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            Response resp;
                            if (response.statusCode == 200 && os != null) {
                                try {
                                    IOUtils.write(response.data, os);
                                    resp = Response.success(new Object(), null);
                                } catch (Exception e) {
                                    resp = Response.error(new VolleyError(e));
                                }
                            } else {
                                if (os != null) {
                                    try {
                                        os.flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                System.gc();
                                resp = Response.error(new VolleyError(response));
                            }

                            IOUtils.closeQuietly(os);
                            return resp;
                        }

                        @Override
                        protected void deliverResponse(Object response) {
                            values.put("image_path", path);
                            addMediaToPlaylistByTitle(c.putExtra(IntentConstants.extraValues, values));
                        }
                    };
                    r.setShouldCache(false);
                    MMApplication.getRequestQueue().add(r);
                } else {
                    addMediaToPlaylistByTitle(c);
                }
            }

            if (sendSignal) {
                BusHolder.getBus().post(new NameOnly(title));
            }
        }
        return rowID;
    }

    /**
     * Sends the shared media list, slot 0, as a playlist message to the recipients. When
     * MessengerUtils.createPlaylist returns a positive id, an outgoing message row and its song
     * copies are stored first. The server reply then sets that row to SENT with the server mid, or
     * to QUEUED on error.
     */
    private void syncPlaylist(Intent intent) {
        String title = intent.getStringExtra(IntentConstants.extraTitle);
        ArrayList<Media> medias = app.getMediaList(0);
        LinkedHashSet recipients = (LinkedHashSet) intent.getSerializableExtra(IntentConstants.extraRecipients);
        String strRecipients = "";

        if (recipients != null) {
            Iterator iter = recipients.iterator();
            while (iter != null && iter.hasNext()) {
                // Joins the recipients with commas and no trailing comma. For example, {"a", "b"}
                // gives "a,b".
                strRecipients = strRecipients.concat(iter.next().toString());
                if (iter.hasNext()) {
                    strRecipients = strRecipients.concat(",");
                }
            }
        }

        Long rowID = -1L;
        long playlistID = MessengerUtils.createPlaylist(title);
        if (playlistID > 0) {
            rowID = MessengerUtils.insertMessage((int) playlistID, title, recipients);
            app.setMediaList(medias, -1);
            insertPlaylistMedias(new Intent().putExtra(IntentConstants.extraPlaylistId, (int) playlistID));
        }

        int mediaLen = medias.size();
        JSONArray mediaArr = new JSONArray();
        JSONObject jo;
        for (int i = 0; i < mediaLen; i++) {
            try {
                Media m = medias.get(i);
                jo = new JSONObject();

                jo.put("video_id", m.getGenre());
                jo.put("video_type", m.getMediaType());

                String uname = m.getUri();
                if (uname != null) {
                    jo.put("username", uname);
                }
                jo.put("song_name", m.getAlbum());
                jo.put("artist_name", m.getTitle());
                Long duration = m.getDuration();
                // Durations are stored in milliseconds and sent as whole seconds. For example,
                // 215000 gives "215". A null or zero duration is left out.
                if (duration != null && duration > 0) {
                    jo.put("duration", String.valueOf(duration / 1000));
                }

                mediaArr.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSONException stops the loop, so only the songs built before it are sent.
                break;
            }
        }

        final Long finalRow = rowID;

        MMApplication.getRequestQueue().add(SendPlaylistRequest.forPlaylist(title, strRecipients, mediaArr, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                long mid = response.optLong("mid");
                // With no playlist created, finalRow is -1, and updateMessageState then matches
                // the row by the server mid instead.
                updateMessageState(new Intent().putExtra(IntentConstants.extraRowId, finalRow).putExtra(IntentConstants.extraMessageId, mid).putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.SENT).putExtra(IntentConstants.extraNotify, true));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                updateMessageState(new Intent().putExtra(IntentConstants.extraRowId, finalRow).putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.QUEUED).putExtra(IntentConstants.extraNotify, true));
            }
        }));
    }

    /**
     * Copies the shared media list, slot 0, into messages_playlist_medias under extraPlaylistId.
     * It does nothing without a list or without an id. getComment supplies selected_image_path.
     */
    private void insertPlaylistMedias(Intent intent) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

        if (database != null) {

            ArrayList<Media> mediaList = app.getMediaList(0);
            int plId = intent.getIntExtra(IntentConstants.extraPlaylistId, -1);

            if (mediaList != null && plId != -1) {
                int mlen = mediaList.size();
                for (int i = 0; i < mlen; i++) {
                    Media v = mediaList.get(i);

                    if (v != null) {
                        ContentValues vv = new ContentValues();
                        vv.put("playlist_id", plId);
                        vv.put("title", v.getAlbum());
                        vv.put("artist", v.getTitle());
                        vv.put("image_path", v.getImagePath());

                        vv.put("duration", v.getDuration());

                        vv.put("video_id", v.getGenre());
                        vv.put("video_type", v.getMediaType());

                        vv.put("selected_image_path", v.getComment());

                        vv.put("username", v.getUri());

                        database.insertWithOnConflict("messages_playlist_medias", null, vv, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                }
            }
        }
    }

    /**
     * Applies new playlist positions from two parallel string lists: entry i of the order list is
     * the p_order for entry i of the id list. The order list must have at least as many entries as
     * the id list.
     */
    private void updatePlaylistOrder(Intent c) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

        ArrayList<String> ids = c.getExtras().getStringArrayList(IntentConstants.extraIdsList);
        ArrayList<String> orders = c.getExtras().getStringArrayList(IntentConstants.extraOrderList);

        if (database != null && ids != null && orders != null) {
            for (int i = 0; i < ids.size(); i++) {
                String query = "UPDATE playlists SET p_order = ? WHERE playlist_id = ? ";
                database.execSQL(query, new String[]{orders.get(i), ids.get(i)});
            }
        }
    }

    /**
     * Same as updatePlaylistOrder, but sets sort for media rows within one playlist. The playlist
     * id is read as an int from extraPlaylist.
     */
    private void updatePlaylistMediaOrder(Intent c) {
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

        ArrayList<String> ids = c.getExtras().getStringArrayList(IntentConstants.extraIdsList);
        ArrayList<String> orders = c.getExtras().getStringArrayList(IntentConstants.extraOrderList);
        int playlistID = c.getIntExtra(IntentConstants.extraPlaylist, -1);

        if (database != null && ids != null && orders != null && playlistID != -1) {
            for (int i = 0; i < ids.size(); i++) {
                String query = "UPDATE playlist_medias SET sort = ? WHERE media_id = ? and playlist_id = ?";
                database.execSQL(query, new String[]{orders.get(i), ids.get(i), String.valueOf(playlistID)});
            }
        }
    }

    /**
     * Downloads the cover from extraArtistCover, then adds the media to the playlist named by
     * extraTitle through addPlaylistMedia. Unlike addMediaWithCover, any non-null URL is fetched,
     * not only http ones. A failed download still adds the media, with its original values.
     */
    private void addMediaWithImage(Intent c) {
        final ContentValues values = (ContentValues) c.getParcelableExtra(IntentConstants.extraValues);
        final String url = c.getStringExtra(IntentConstants.extraArtistCover);
        final long playlistID = c.getLongExtra(IntentConstants.extraRowId, -1);
        final String title = c.getStringExtra(IntentConstants.extraTitle);
        final Media media = (Media) c.getParcelableExtra(IntentConstants.extraMedia);

        if (url != null) {
            final String path = ImageStorage.getMediaImagePath(ApiUtils.sha1(url));
            Request r = new Request(Request.Method.GET, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    addPlaylistMedia(values, title, playlistID, media);
                }
            }) {
                @Override
                public int compareTo(Object another) {
                    return 0;
                }

                @Override
                protected Response parseNetworkResponse(NetworkResponse response) {
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(path);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    Response resp;
                    if (response.statusCode == 200 && os != null) {
                        try {
                            IOUtils.write(response.data, os);
                            resp = Response.success(new Object(), null);
                        } catch (Exception e) {
                            resp = Response.error(new VolleyError(e));
                        }
                    } else {
                        if (os != null) {
                            try {
                                os.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        System.gc();
                        resp = Response.error(new VolleyError(response));
                    }

                    IOUtils.closeQuietly(os);
                    return resp;
                }

                @Override
                protected void deliverResponse(Object response) {
                    values.put("image_path", path);
                    addPlaylistMedia(values, title, playlistID, media);
                }
            };
            r.setShouldCache(false);
            MMApplication.getRequestQueue().add(r);
        } else {
            addPlaylistMedia(values, title, playlistID, media);
        }
    }

    /**
     * Links a media to the playlist whose title matches extraPlaylist, ignoring case. The media is
     * found or created in this order: by extraMediaId; then from extraValues through insertMedia,
     * which reuses an existing row with the same video id; then from the message row in
     * extraRowId. The method returns early when none of these yields a media. A duplicate link is
     * ignored.
     */
    private void addMediaToPlaylistByTitle(Intent intent) {
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        if (database != null) {
            Cursor c = null;
            Cursor mc = null;

            try {
                String playlist = intent.getStringExtra(IntentConstants.extraPlaylist);
                playlist = playlist != null ? playlist.toLowerCase() : playlist;
                Long mediaID = intent.getLongExtra(IntentConstants.extraMediaId, -1);
                Long rowID = intent.getLongExtra(IntentConstants.extraRowId, -1);

                ContentValues cv = (ContentValues) intent.getParcelableExtra(IntentConstants.extraValues);
                c = database.rawQuery("SELECT media_id FROM medias WHERE media_id  = ? LIMIT 1", new String[]{mediaID.toString()});

                // && binds tighter than ||. insertMedia is tried when the id is not positive and
                // values exist, or when no medias row has that id. For example, media id 7 with no
                // such row and non-null values finds or inserts by video_id.
                if (mediaID <= 0 && cv != null || c == null || !c.moveToFirst()) {
                    mediaID = insertMedia(intent);
                }

                if (rowID != -1 && mediaID <= 0) {
                    // add media to medias table
                    Long localMediaID = insertMediaFromMessageRow(intent);
                    if (localMediaID == -1) {

                    }
                    if (c != null) {
                        c.close();
                    }
                    c = database.rawQuery("SELECT media_id FROM medias WHERE rowid = ?", new String[]{localMediaID.toString()});
                    if (c != null && c.moveToFirst()) {
                        int count = c.getCount();
                        if (count == 0) return;
                        mediaID = c.getLong(c.getColumnIndex("media_id"));
                        // The message's media also joins the recent list, keyed by the medias
                        // rowid.
                        addRecentMedia(new Intent().putExtra(IntentConstants.extraRowId, localMediaID));
                    } else {
                        return;
                    }
                }

                // The title is lowercased above, and LOWER(title) here lowercases the stored
                // value, so "Road Trip" and "road trip" match.
                mc = database.rawQuery("SELECT playlist_id FROM playlists WHERE LOWER(title)  = ? LIMIT 1", new String[]{playlist});
                if (mc != null && mc.moveToFirst()) {
                    // we have the playlist and the media
                    if (mediaID > 0) {
                        int playlistID = mc.getInt(mc.getColumnIndex("playlist_id"));
                        ContentValues v = new ContentValues();
                        v.put("media_id", mediaID);
                        v.put("playlist_id", playlistID);
                        database.insertWithOnConflict("playlist_medias", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                        AnalyticsTracker.getInstance().storePendingSession("playlist", Arrays.asList("add", String.valueOf(playlistID), intent.getStringExtra(IntentConstants.extraVideoId), intent.getStringExtra(IntentConstants.extraTitle), intent.getStringExtra(IntentConstants.extraArtistName), MessengerUtils.toDisplayName(intent.getStringExtra(IntentConstants.extraLocation), MessageConstants.LocationType.DEFAULT)));
                        BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
                    }
                }
            } finally {
                if (mc != null) {
                    mc.close();
                }
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    private void renamePlaylist(Intent c) {
        int id = c.getIntExtra(IntentConstants.extraPlaylistId, -8);
        String title = c.getStringExtra(IntentConstants.extraPlaylist);
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        if (database != null) {
            if (id > 0 && title != null) {
                database.execSQL("UPDATE playlists SET title=? WHERE playlist_id=? ", new String[]{title, String.valueOf(id)});
                BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
            }
        }
    }

    /**
     * Handles the end of a cover download. On success the server is told, and the message becomes
     * UNREAD with both upload states COMPLETE. On failure it becomes RECEIVE_FAILED.
     */
    private void updateSentMessage(Intent intent) {
        long messageID = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        boolean success = intent.getBooleanExtra(IntentConstants.extraSuccess, false);
        if (messageID != -1) {
            if (success) {
                // The server is told about a successful download before the local row is checked,
                // so it is told even when the row was QUEUED or missing.
                MMApplication.getRequestQueue().add(MarkDownloadRequest.forDownload(String.valueOf(messageID)));

                Cursor c = null;
                SQLiteDatabase database = DatabaseHelper.getInstance().getReadableDatabase();
                String[] args = new String[]{MessageConstants.MessageState.QUEUED.toString(), String.valueOf(messageID)};

                try {
                    // Rows that are QUEUED are left untouched, so a message reset for retry is not
                    // marked UNREAD.
                    c = database.rawQuery("SELECT media_state, image_state, image_path FROM messages WHERE state != ? AND message_id = ?", args);
                    if (c.moveToFirst()) {
                        String media_path = intent.getStringExtra(IntentConstants.extraPath);
                        // The path of the downloaded file, when given, replaces the stored cover
                        // URL. sendMessageMedia's no-image case sends no path, so the stored value
                        // is kept.
                        String image_path = media_path == null ? c.getString(c.getColumnIndex("image_path")) : media_path;

                        ContentValues values = new ContentValues();
                        values.put("state", MessageConstants.MessageState.UNREAD);
                        values.put("media_state", MessageConstants.UploadStates.COMPLETE);
                        values.put("image_state", MessageConstants.UploadStates.COMPLETE);
                        values.put("image_path", image_path);
                        values.put("media_state", MessageConstants.UploadStates.COMPLETE);
                        values.put("state", MessageConstants.MessageState.UNREAD);

                        updateMessage(new Intent().putExtra(IntentConstants.extraMessageId, messageID).putExtra(IntentConstants.extraValues, values));

                        BusHolder.getBus().post(new FlagHolder());
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } else {
                // The incoming intent is reused. It has no row id, so updateMessageState matches
                // the message by its server id.
                updateMessageState(intent.putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.RECEIVE_FAILED).putExtra(IntentConstants.extraMessageId, messageID).putExtra(IntentConstants.extraNotify, true));
            }
        }
    }

    /**
     * Returns the media_id of the library entry whose video_id matches extraValues, inserting one
     * when none exists. Returns -1 without values or on a failed insert. A new insert drops the
     * playlist_id and cover keys, raises MEDIAS_COUNT, and either adds to the recent list or only
     * invalidates the library. An existing match changes nothing.
     */
    private long insertMedia(Intent intent) {
        long id = -1;
        Cursor c = null;
        Cursor mc = null;
        ContentValues values = (ContentValues) intent.getParcelableExtra(IntentConstants.extraValues);
        final SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

        if (values != null) {
            String[] args = new String[]{values.getAsString("video_id")};
            if (database != null) {
                try {
                    c = database.rawQuery("SELECT video_id, media_id FROM medias WHERE video_id = ?", args);
                    if (c != null && c.moveToFirst()) {
                        id = c.getLong(c.getColumnIndex("media_id"));
                    } else { // we havent stored this video yet
                        AnalyticsTracker.getInstance().storePendingSession("add_library", Arrays.asList(values.getAsString("video_id"), values.getAsString("title"), values.getAsString("artist")));

                        values.remove("playlist_id");
                        values.remove("cover");
                        id = database.insertWithOnConflict("medias", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        if (id > -1) {
                            Prefs.setMediaCount(Prefs.getIntegerPref("MEDIAS_COUNT", 0) + 1);
                            if (intent.getBooleanExtra(IntentConstants.extraUpdateRecentlyAdded, false)) {
                                // Puts the insert rowid into this same intent. addRecentMedia
                                // checks rowid first, so it copies this exact row.
                                addRecentMedia(intent.putExtra(IntentConstants.extraRowId, id));
                            } else {
                                BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
                            }

                            // insertWithOnConflict returns a rowid, so the media_id column is read
                            // back for callers that link playlists.
                            mc = database.rawQuery("SELECT media_id FROM medias WHERE rowid = ?", new String[]{String.valueOf(id)});
                            if (mc != null && mc.moveToNext()) {
                                id = mc.getLong(mc.getColumnIndex("media_id"));
                            } else {
                                id = -1;
                            }
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    if (mc != null) {
                        mc.close();
                    }
                }
            }
        }

        return id;
    }

    /**
     * Adds a message's song to the library unless a media with that video_id exists, using the row
     * in extraRowId or, without one, the message with the server id in extraMessageId. Returns the
     * new medias rowid, 0 when nothing was inserted, or -1 when the insert was ignored. A new
     * media is also posted as LongRange(message row id, media id) and added to the recent list.
     */
    private long insertMediaFromMessageRow(Intent intent) {
        long insertedRowID = 0;
        Cursor c = null;
        Cursor mc = null;
        long messageID = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        long rowID = intent.getLongExtra(IntentConstants.extraRowId, -1);

        String whereClause = "WHERE message_id = ?";
        String[] whereArgs = new String[]{String.valueOf(messageID)};

        if (rowID != -1) {
            whereClause = "WHERE rowid = ?";
            whereArgs = new String[]{String.valueOf(rowID)};
        }
        try {
            String ps = "SELECT message_id, media_path, image_path, artist, album, title, duration, external_id, video_id, video_type, message_type    " +
                    "FROM        messages " + whereClause;
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
            c = database.rawQuery(ps, whereArgs);
            if (c != null && c.moveToFirst()) {
                // Only TEXT messages are reported read here. The unread total sent is the extra if
                // present, else the stored counter. A failed report is saved in Prefs under the
                // message id.
                if (c.getInt(c.getColumnIndex("message_type")) == MessageConstants.MessageType.TEXT.intValue()) {
                    int unreadMessagesCount = intent.getIntExtra(IntentConstants.extraTotalUnreadMsgs, Prefs.getUnreadMessages());
                    final String unreadMessageId = String.valueOf(c.getLong(c.getColumnIndex("message_id")));
                    MMApplication.getRequestQueue().add(MarkReadRequest.forRead(unreadMessageId, unreadMessagesCount, null, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Prefs.addFailedUnreadMsg(unreadMessageId);
                        }
                    }));
                }

                mc = database.rawQuery("SELECT video_id FROM medias WHERE video_id = ?", new String[]{c.getString(c.getColumnIndex("video_id"))});
                if (mc == null || !mc.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("media_path", c.getString(c.getColumnIndex("media_path")));
                    values.put("image_path", c.getString(c.getColumnIndex("image_path")));
                    values.put("artist", c.getString(c.getColumnIndex("artist")));
                    values.put("album", c.getString(c.getColumnIndex("album")));
                    values.put("title", c.getString(c.getColumnIndex("title")));
                    values.put("duration", c.getString(c.getColumnIndex("duration")));

                    values.put("external_id", c.getString(c.getColumnIndex("external_id")));
                    values.put("video_id", c.getString(c.getColumnIndex("video_id")));
                    values.put("video_type", c.getString(c.getColumnIndex("video_type")));

                    values.put("artist_updated_at", System.currentTimeMillis());

                    insertedRowID = database.insertWithOnConflict("medias", null, values, SQLiteDatabase.CONFLICT_IGNORE);

                    BusHolder.getBus().post(new LibraryDataInvalidatedEvent());

                    Cursor idCursor = database.rawQuery("SELECT media_id FROM medias WHERE rowid = ?", new String[]{String.valueOf(insertedRowID)});
                    if (idCursor != null && idCursor.moveToFirst()) {
                        Long mediaID = idCursor.getLong(0);
                        BusHolder.getBus().post(new LongRange(rowID, mediaID));
                        addRecentMedia(new Intent().putExtra(IntentConstants.extraMediaId, mediaID));
                    }
                    if (idCursor != null) {
                        idCursor.close();
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (mc != null) {
                mc.close();
            }
        }

        return insertedRowID;
    }

    /**
     * Turns a received playlist message into a local playlist named after the message title. It
     * reports a PLAYLIST-type message as read on the server, creates the playlist, then adds each
     * song stored for the message's playlist_id to the library through insertMedia. Each song is
     * linked to the new playlist. If createPlaylist returns -1, no songs are copied.
     */
    private long importMessagePlaylist(Intent intent) {
        Cursor c = null;
        Cursor mc = null;
        long messageID = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        long rowID = intent.getLongExtra(IntentConstants.extraRowId, -1);

        String whereClause = "WHERE message_id = ?";
        String[] whereArgs = new String[]{String.valueOf(messageID)};

        if (rowID != -1) {
            whereClause = "WHERE rowid = ?";
            whereArgs = new String[]{String.valueOf(rowID)};
        }

        try {
            String ps = "SELECT message_id, title, message_type, playlist_id    " + "FROM        messages " + whereClause;
            SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();

            if (database != null) {
                c = database.rawQuery(ps, whereArgs);
                if (c != null && c.moveToFirst()) {
                    if (c.getInt(c.getColumnIndex("message_type")) == MessageConstants.MessageType.PLAYLIST.intValue()) {
                        int unreadMessagesCount = intent.getIntExtra(IntentConstants.extraTotalUnreadMsgs, Prefs.getUnreadMessages());
                        final String unreadMessageId = String.valueOf(c.getLong(c.getColumnIndex("message_id")));
                        MMApplication.getRequestQueue().add(MarkReadRequest.forRead(unreadMessageId, unreadMessagesCount, null, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Prefs.addFailedUnreadMsg(unreadMessageId);
                            }
                        }));
                    }
                    String title = c.getString(c.getColumnIndex("title"));
                    int playlistID = c.getInt(c.getColumnIndex("playlist_id"));
                    // The intent has no extraShouldAddToPlaylist, so createPlaylist only inserts
                    // the row and posts NameOnly.
                    long plId = createPlaylist(new Intent().putExtra(IntentConstants.extraPlaylist, title));
                    if (plId > -1) {
                        mc = database.rawQuery("SELECT media_id, title, artist, image_path, duration, video_id, video_type, selected_image_path, username    " + "FROM        messages_playlist_medias    WHERE playlist_id = ?", new String[]{String.valueOf(playlistID)});
                        while (mc != null && mc.moveToNext()) {
                            ContentValues cv = new ContentValues();

                            String videoId = mc.getString(mc.getColumnIndex("video_id"));
                            String mediaTitle = mc.getString(mc.getColumnIndex("title"));
                            String artist = mc.getString(mc.getColumnIndex("artist"));
                            cv.put("title", mediaTitle);
                            cv.put("artist", artist);
                            cv.put("image_path", mc.getString(mc.getColumnIndex("image_path")));
                            cv.put("duration", mc.getLong(mc.getColumnIndex("duration")));
                            cv.put("video_id", videoId);
                            cv.put("video_type", mc.getString(mc.getColumnIndex("video_type")));
                            cv.put("selected_image_path", mc.getString(mc.getColumnIndex("selected_image_path")));
                            cv.put("username", mc.getString(mc.getColumnIndex("username")));
                            cv.put("artist_updated_at", System.currentTimeMillis());

                            // insertMedia reuses an existing library entry with the same video id,
                            // so a song already in the library is linked, not duplicated.
                            long id = insertMedia(new Intent().putExtra(IntentConstants.extraValues, cv).putExtra(IntentConstants.extraUpdateRecentlyAdded, true));
                            if (id > -1) {
                                ContentValues v = new ContentValues();
                                v.put("media_id", id);
                                v.put("playlist_id", plId);
                                database.insertWithOnConflict("playlist_medias", null, v, SQLiteDatabase.CONFLICT_IGNORE);
                                AnalyticsTracker.getInstance().storePendingSession("playlist", Arrays.asList("add", String.valueOf(plId), videoId, mediaTitle, artist, MessengerUtils.toDisplayName("messages", MessageConstants.LocationType.DEFAULT)));
                                BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
                            }
                        }
                    }
                }
            }

        } finally {
            if (c != null) {
                c.close();
            }
            if (mc != null) {
                mc.close();
            }
        }
        return 0;
    }

    /**
     * Starts handling a received message's cover. It needs a message id of at least 0, and first
     * marks the message RECEIVED. A real cover URL is downloaded by DownloadService, or the
     * message is set to QUEUED when external storage is missing. Without a cover, a successful
     * download-complete action is queued and the message is set to UNREAD at once.
     */
    private void sendMessageMedia(Intent intent) {
        final Long messageID = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        String path = intent.getStringExtra(IntentConstants.extraArtistCover);
        if (messageID < 0) return;

        // Reuses the caller's intent. It carries a message id and no row id, so the update matches
        // the row by message_id.
        updateMessageState(intent.putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.RECEIVED).putExtra(IntentConstants.extraNotify, true));

        Context context = MMApplication.getInstance();
        boolean hasAccess = ImageStorage.isExternalStorageMounted();

        // The text "null" is excluded because optString turns a JSON null cover into that string.
        if (StringUtils.isNotBlank(path) && !"null".equalsIgnoreCase(path)) {
            if (!hasAccess) {
                // we simply broadcast this to indicate that the sdcard is not available
                sendOrderedBroadcast(new Intent(IntentConstants.actionError).putExtra(IntentConstants.extraErrorAction, IntentConstants.actionNoSdCard), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The final result receiver runs after all other receivers of the error
                        // broadcast. It puts state and id on the broadcast intent and marks the
                        // message QUEUED for a later retry.
                        updateMessageState(intent.putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.QUEUED).putExtra(IntentConstants.extraMessageId, messageID).putExtra(IntentConstants.extraNotify, true));
                    }
                }, null, Activity.RESULT_OK, null, null);
            } else {
                // we start downloading the image data
                String targetPath = ImageStorage.getMessageImagePath(messageID, !hasAccess);
                startService(new Intent(context, DownloadService.class).setAction(IntentConstants.actionDownloadCover).putExtra(IntentConstants.extraUrl, path).putExtra(IntentConstants.extraPath, targetPath).putExtra(IntentConstants.extraMessageId, messageID).putExtra(IntentConstants.extraOnExternalStorage, hasAccess));
                ContentValues values = new ContentValues();
                values.put("image_state", MessageConstants.UploadStates.IN_PROGRESS);
                // image_state is written through a queued intent, so it runs after the current
                // intent finishes.
                startService(new Intent(context, DBIntentService.class).setAction(IntentConstants.actionUpdateMessageValues).putExtra(IntentConstants.extraMessageId, messageID).putExtra(IntentConstants.extraValues, values));
            }
        } else {
            // there is no image to download
            context.startService(new Intent(context, DBIntentService.class).setAction(IntentConstants.actionDownloadComplete).putExtra(IntentConstants.extraMessageId, messageID).putExtra(IntentConstants.extraIsMedia, true).putExtra(IntentConstants.extraSuccess, true).putExtra(IntentConstants.extraOnExternalStorage, true).putExtra(IntentConstants.extraUrl, ""));
            updateMessageState(intent.putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.UNREAD).putExtra(IntentConstants.extraNotify, true));
        }
    }

    /**
     * Checks one number with the contact sync service and saves the contact from the callback,
     * with has_mm 1 when the reply lists any members. A failed request saves it with has_mm 0. If
     * the number is the user's own, the stored user name replaces the suggested name.
     */
    private void lookupContact(Intent intent) {
        final String number = intent.getStringExtra(IntentConstants.extraContactNumber);
        String suggestedName = intent.getStringExtra(IntentConstants.extraContactName);
        final Integer contactType = intent.getIntExtra(IntentConstants.extraContactType, MessageConstants.ContactType.PHONE_CONTACT);
        final String name = Prefs.getPhoneNumber().equals(number) ? Prefs.getUserName() : suggestedName;

        JSONArray contactsBatch = new JSONArray();
        contactsBatch.put(number);

        Request r = SyncContactsRequest.createSyncContacts(contactsBatch, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONArray members = response.optJSONArray("members");
                int hasMm = members.length() > 0 ? 1 : 0;
                saveContact(hasMm, number, name, contactType);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveContact(0, number, name, contactType);
            }
        });

        MMApplication.getRequestQueue().add(r);
    }

    /**
     * Writes the given values to one message. The server message id is used when present,
     * otherwise the row id. With no values, or neither id, nothing happens.
     */
    private void updateMessage(Intent intent) {
        Long messageID = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        Long rowID = intent.getLongExtra(IntentConstants.extraRowId, -1);
        ContentValues values = (ContentValues) intent.getParcelableExtra(IntentConstants.extraValues);

        if (values != null && (messageID != -1 || rowID != -1)) {
            String where;
            String[] whereArgs;
            if (messageID > -1) {
                where = "message_id = ?";
                whereArgs = new String[]{messageID.toString()};
            } else {
                where = "rowid = ?";
                whereArgs = new String[]{rowID.toString()};
            }

            DatabaseHelper.getInstance().getWritableDatabase().update("messages", values, where, whereArgs);
        }
    }

    /**
     * Writes values to the media with extraMediaId. artist_updated_at is stamped, and ValueHolder
     * carries the new artist, only when the values contain artist and extraSendArtistChangedEvent
     * is set. The invalidation and cover-changed events are posted even if no row matched.
     */
    private void updateMedia(Intent intent) {
        Long id = intent.getLongExtra(IntentConstants.extraMediaId, -1);
        ContentValues values = (ContentValues) intent.getParcelableExtra(IntentConstants.extraValues);

        if (values != null && id != -1) {
            if (values.containsKey("artist") && intent.getBooleanExtra(IntentConstants.extraSendArtistChangedEvent, false)) {
                values.put("artist_updated_at", System.currentTimeMillis());
            }

            String[] whereArgs = new String[]{id.toString()};
            DatabaseHelper.getInstance().getWritableDatabase().update("medias", values, "media_id = ?", whereArgs);

            BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
            BusHolder.getBus().post(new MediaCoverChangedEvent());

            if (intent.getBooleanExtra(IntentConstants.extraSendArtistChangedEvent, false) && values.containsKey("artist")) {
                BusHolder.getBus().post(new ValueHolder(values.getAsString("artist")));
            }
        }
    }

    /**
     * Tracks plays. With reset and a media id, the entry is hidden and MOST_PLAYED_COUNT drops by
     * one. With a Media, the last played video id is saved, and an entry with a matching video_id
     * gets view_count + 1, is unhidden and gets last_played updated. Without a match, a row is
     * inserted with view_count 1. MOST_PLAYED_COUNT rises by one on every play: a first play takes
     * it from 4 to 5, a repeat from 5 to 6.
     */
    private void updateMostPlayed(Intent intent) {
        Cursor c = null;
        Long mediaID = intent.getLongExtra(IntentConstants.extraMediaId, -1);
        Media media = (Media) intent.getParcelableExtra(IntentConstants.extraMedia);
        boolean reset = intent.getBooleanExtra(IntentConstants.extraReset, false);
        SQLiteDatabase database = DatabaseHelper.getInstance().getWritableDatabase();
        if (database != null) {
            try {
                if (reset && mediaID != -1) {
                    database.execSQL("UPDATE most_played SET hidden_in_most_played = 1 WHERE media_id=? ", new String[]{mediaID.toString()});
                    Prefs.setMostPlayedCount(Prefs.getIntegerPref("MOST_PLAYED_COUNT", 0) - 1);
                } else if (media != null) {
                    c = database.rawQuery("SELECT media_id FROM most_played WHERE video_id = ?", new String[]{media.getGenre()});
                    Prefs.getPrefs().edit().putString("LAST_PLAYED_VIDEO_ID", media.getGenre()).commit();
                    if (c != null && c.moveToNext()) {
                        database.execSQL("UPDATE most_played SET view_count = view_count + 1, hidden_in_most_played = 0, last_played=? WHERE media_id=? ", new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(c.getLong(c.getColumnIndex("media_id")))});
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("media_path", media.getPath());
                        values.put("image_path", media.getImagePath());
                        // Whitespace in the artist and title is collapsed before storing. The
                        // other fields keep the mapping used elsewhere, with getGenre as video_id.
                        values.put("artist", MessengerUtils.collapseWhitespace(media.getTitle()));
                        values.put("album", media.getArtist());
                        values.put("title", MessengerUtils.collapseWhitespace(media.getAlbum()));
                        values.put("duration", media.getDuration());
                        values.put("video_id", media.getGenre());
                        values.put("video_type", media.getMediaType());
                        values.put("selected_image_path", media.getComment());
                        values.put("view_count", 1);
                        values.put("last_played", System.currentTimeMillis());
                        database.insertWithOnConflict("most_played", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                    }
                    Prefs.setMostPlayedCount(Prefs.getIntegerPref("MOST_PLAYED_COUNT", 0) + 1);
                }
                BusHolder.getBus().post(new LibraryDataInvalidatedEvent());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}
