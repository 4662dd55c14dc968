/*
 * Loads the message list from the helper's shared database on a loader background thread and keeps
 * the resulting cursor for reuse. onStartLoading hands back the cached cursor while it is open,
 * and otherwise forces loadInBackground, which calls queryMessages to build the SQL and its bound
 * arguments. When filterText is not blank, the query gains a LIKE clause on the lowercased display
 * title and binds one more argument for it. onReset cancels any running load, then closes and
 * drops the cached cursor, so the next start queries again.
 */
package com.brimevan.android.libraries;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brimevan.android.database.DatabaseHelper;

import org.apache.commons.lang3.StringUtils;

public class MessageCursorLoader extends CursorLoader {

    /**
     * Last cursor produced by loadInBackground. onStartLoading re-delivers it and onReset closes
     * it.
     */
    private Cursor cursor;
    private String filterText = "";

    private static boolean loggingEnabled = false;

    public MessageCursorLoader(final Context context, final String filterText) {

        super (context);

        this.filterText = filterText;
    }

    @Override
    public Cursor loadInBackground() {

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();

        // When no database is returned the field is left unchanged, so the previous cursor (or
        // null before any load) is returned.
        if (db != null) {
            cursor = queryMessages(db);
        }

        return cursor;
    }


    /**
     * Rows come from numbered_messages joined to messages and medias, grouped so each message row
     * appears once and ordered newest row first. The two GROUP_CONCAT subqueries gather the
     * display name and number of every recipient of that row. The WHERE clause drops the two
     * excluded states, outgoing messages with no recipients, outgoing messages of any type other
     * than the two allowed, and types not strictly between 0 and the upper bound.
     */
    private Cursor queryMessages(final SQLiteDatabase db) {


        // retrieve the saved messages, optionally filtered by display title
        final String queryString = "SELECT    mes.message_id AS _id, n.message_row_id AS rowid, mes.state AS state,    mes.direction AS direction, mes.recipients_count AS recipients_count,    mes.created_at AS created_at, mes.media_path AS media_path,    mes.image_path AS image_path, medias.media_id AS media_id, mes.artist AS artist,    mes.album AS album, mes.title AS title, medias.duration AS duration,    n.display_name AS display_name,    IFNULL(n.display_name, n.display_number) AS display_title,    mes.opened_at AS opened_at,    mes.external_id as external_id, mes.video_id AS video_id, mes.video_type AS video_type, medias.selected_image_path AS selected_image_path,    mes.username as username, mes.playlist_id as playlist_id,   (SELECT GROUP_CONCAT(display_name)    FROM numbered_messages n2    WHERE n2.message_row_id = n.message_row_id    GROUP BY n2.message_row_id) AS recipients_list,   (SELECT GROUP_CONCAT(display_number)    FROM numbered_messages n2    WHERE n2.message_row_id = n.message_row_id    GROUP BY n2.message_row_id) AS recipients_numbers_list,    mes.image_path AS image_path, mes.message_type AS message_type, mes.comment_body AS comment_body, mes.love_state AS love_state,    (SELECT m2.image_path FROM messages m2 where m2.message_id=mes.original_mid) AS original_msg_image_path,    (SELECT 1 FROM messages m3 where m3.message_id=mes.original_mid) AS original_msg_exists FROM    numbered_messages n LEFT JOIN    messages mes ON    n.message_row_id = mes.rowid LEFT OUTER JOIN    medias ON    mes.video_id = medias.video_id WHERE    state != ? AND state != ? AND    NOT (direction = ? AND mes.recipients_count = 0) AND    NOT (mes.message_type != ? AND mes.message_type != ? AND direction = ?) AND     (mes.message_type > 0 AND mes.message_type < ?) " +
                (StringUtils.isNotBlank(filterText) ? "AND LOWER(display_title) LIKE ? ESCAPE '\\' " : "") +
                "GROUP BY    mes.rowid ORDER BY    mes.rowid DESC, mes.created_at DESC, n.mr_id ASC";

        // The pattern is bound only when the LIKE clause is present. A null filterText keeps this
        // empty default and adds no clause, since isNotBlank is false for null. The clause names
        // backslash as the LIKE escape character, so a backslash in the pattern from likeContains
        // escapes the character after it.
        String searchPattern = "";
        if (filterText != null) {
            searchPattern = MessengerUtils.likeContains(filterText);
        }

        // The order must match the ? placeholders in queryString: two excluded states, sent
        // direction, the two types a user sends, sent direction, upper type bound, then the
        // pattern only if the LIKE clause was added.
        String[] queryArgs = StringUtils.isNotBlank(filterText) ? new String[]{
                MessageConstants.MessageState.PENDING.toString(),
                MessageConstants.MessageState.READ.toString(),
                MessageConstants.MessageDirection.OUTGOING.toString(),
                MessageConstants.MessageType.TEXT.toString(),
                MessageConstants.MessageType.PLAYLIST.toString(),
                MessageConstants.MessageDirection.OUTGOING.toString(),
                MessageConstants.MessageType.VIDEO.toString(),
                searchPattern
        } : new String[]{
                MessageConstants.MessageState.PENDING.toString(),
                MessageConstants.MessageState.READ.toString(),
                MessageConstants.MessageDirection.OUTGOING.toString(),
                MessageConstants.MessageType.TEXT.toString(),
                MessageConstants.MessageType.PLAYLIST.toString(),
                MessageConstants.MessageDirection.OUTGOING.toString(),
                MessageConstants.MessageType.VIDEO.toString()
        };

        // rawQuery binds each entry of queryArgs as a string to the placeholders, in array order.
        return db.rawQuery(queryString, queryArgs);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Stopping first cancels a background load still in progress before the cached cursor is
        // closed.
        onStopLoading();

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        // Clearing the field makes the next onStartLoading call forceLoad instead of delivering a
        // closed cursor.
        cursor = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached cursor that is still open is delivered at once without querying; a missing or
        // closed one triggers a fresh background load.
        if (cursor != null && !cursor.isClosed()) {
            deliverResult(cursor);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels the pending or running load but leaves the cached cursor open for the next
        // start.
        cancelLoad();
    }
}
