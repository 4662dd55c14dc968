/*
 * Builds one MatrixCursor of contact rows from the local message database in up to three blocks.
 * Favorites come first when the max.favorites preference is above zero, then either recent
 * recipients or the caller's phone contacts, then all normal contacts. loadInBackground runs
 * buildResultCursor, which stores its result in cachedResult. onStartLoading hands that cached
 * cursor back until onReset clears it, and forces a new load when there is none. Every row follows
 * the five columns of ContactsMatrixCursor.
 */
package com.brimevan.android.libraries;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brimevan.android.models.PhoneContact;

import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class ContactsCursorLoader extends CursorLoader {
    /**
     * Row id matched against message_row_id in numbered_messages when recents are drawn from one
     * message.
     */
    private final Long contactId;
    private final PhoneContact currentContact;
    private ArrayList<PhoneContact> phoneContacts;
    /**
     * Optional search text. Blank text adds no SQL condition, and only null turns off the
     * in-memory name checks in buildResultCursor.
     */
    private String filter;
    /**
     * The last built cursor, delivered again by onStartLoading until onReset clears it.
     */
    private Cursor cachedResult;
    private final SQLiteOpenHelper dbHelper;

    public ContactsCursorLoader(Context context, SQLiteOpenHelper dbHelper, Long contactId, ArrayList<PhoneContact> phoneContacts, PhoneContact currentContact, String filter) {
        super(context);
        this.dbHelper = dbHelper;
        this.contactId = contactId;
        this.phoneContacts = phoneContacts;
        this.currentContact = currentContact;
        this.filter = filter;
    }

    /**
     * A favorite is a number the user both received messages from and sent messages to within the
     * last favorites.days days.
     */
    private Cursor queryFavorites(int favoritesLimit) {
        int favoritesReceivedWindow = Prefs.getIntegerPref("favorites.received", 1);
        int favoritesSentWindow = Prefs.getIntegerPref("favorites.sent", 3);
        int favoritesNoOfDays = Prefs.getIntegerPref("favorites.days", 30);

        // The inner UNION counts incoming TEXT messages per sender in DELIVERED, UNREAD or READ
        // state, and outgoing TEXT messages per recipient in SENT, OPENED or READ state. Each side
        // needs at least its window count and is tagged with in_flag or out_flag. The outer query
        // joins contacts, keeps numbers found in both halves, and ranks them by summed count, then
        // by latest timestamp. With the default windows of 1 and 3, two received and four sent
        // messages give score 6, while two received and two sent drop out.
        String sql =
                "SELECT " +
                        "f.number, c.name as name, SUM(f.score) AS score, MAX(f.most_recent_ts), SUM(in_flag), SUM(out_flag), c.has_mm as has_mm " +
                        "FROM " +
                        "  (SELECT " +
                        "       sender_number AS number, COUNT(sender_number) AS score, MAX(created_at) AS most_recent_ts, " +
                        "       1 as in_flag, " +
                        "       0 as out_flag " +
                        "       FROM " +
                        "           messages " +
                        "       WHERE " +
                        "           direction = " + MessageConstants.MessageDirection.INCOMING + " AND STATE IN (" +
                        MessageConstants.MessageState.DELIVERED + ", " + MessageConstants.MessageState.UNREAD + ", " + MessageConstants.MessageState.READ + ")" +
                        "       AND " +
                        "           created_at >= STRFTIME('%s', DATE('now', '-" + favoritesNoOfDays + " days')) " +
                        "       AND message_type = " + MessageConstants.MessageType.TEXT+"" +
                        "       GROUP BY " +
                        "           sender_number HAVING COUNT(number) >= " + favoritesReceivedWindow + " " +
                        "     UNION " +
                        "          SELECT number, COUNT(number), MAX(created_at), " +
                        "        0 as in_flag, " +
                        "       1 as out_flag " +
                        "          FROM " +
                        "               message_recipients mr " +
                        "          INNER JOIN " +
                        "               messages mes " +
                        "           ON " +
                        "               mr.message_row_id = mes.rowid " +
                        "           WHERE " +
                        "               state IN (" + MessageConstants.MessageState.SENT + ", " + MessageConstants.MessageState.OPENED + ", " + MessageConstants.MessageState.READ + ")" +
                        "           AND " +
                        "               created_at >= STRFTIME('%s', DATE('now', '-" + favoritesNoOfDays + " days')) " +
                        "           AND mes.message_type = " + MessageConstants.MessageType.TEXT +
                        "          GROUP BY " +
                        "               number HAVING COUNT(number) >= " + favoritesSentWindow + "" +
                        "  ) f " +
                        "    JOIN " +
                        "       contacts c " +
                        "   ON " +
                        "       f.number = c.number " +
                        "   GROUP BY " +
                        "       f.number " +
                        "   HAVING SUM(in_flag)>0 AND SUM(out_flag)>0 " +
                        "   ORDER BY " +
                        "       SUM(f.score) DESC, MAX(f.most_recent_ts) DESC " +
                        "  LIMIT ?";

        // Only the row limit is bound; the day count and the windows are integers concatenated
        // into the SQL.
        String[] parameters = new String[]{
                String.valueOf(favoritesLimit)
        };

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.rawQuery(sql, parameters);
    }

    /**
     * Returns the recipients of the message whose row id is contactId, limited to phone contacts
     * or rows with no contact type.
     */
    private Cursor queryMessageRecipients() {
        // The filter is lowercased and wrapped in %, so "ann" becomes "%ann%".
        String filterQuery = StringUtils.isNotBlank(filter) ? "AND LOWER(display_name) LIKE ? ESCAPE '\\'" : "";

        String query = "" +
                "SELECT " +
                "   display_number, display_name, has_mm " +
                "FROM numbered_messages WHERE " +
                "   message_row_id = ? " + filterQuery +
                " AND " +
                "(contact_type = " + MessageConstants.ContactType.PHONE_CONTACT +
                " " +
                "OR " +
                "contact_type IS NULL" +
                ")";

        // The filter is bound as a parameter rather than spliced into the SQL
        String[] parameters = StringUtils.isNotBlank(filter)
                ? new String[]{contactId.toString(), MessengerUtils.likeContains(filter)}
                : new String[]{contactId.toString()};

        // Returns null when there is no dbHelper. The parameters follow placeholder order: the row
        // id first and the LIKE pattern second.
        return dbHelper != null ? dbHelper.getReadableDatabase().rawQuery(query, parameters) : null;
    }

    private Cursor queryRecentRecipients() {
        // The LIKE pattern is bound before the limit because the WHERE clause comes before LIMIT
        // in the statement.
        String filterQuery = StringUtils.isNotBlank(filter) ? "WHERE LOWER(display_name) LIKE ? ESCAPE '\\'" : "";

        // The result is capped at Session.TWELVE rows through the bound LIMIT.
        String sql = String.format("SELECT display_number, display_name, has_mm FROM recent_recipients %s LIMIT ?", filterQuery.equals("") ? "" : filterQuery);

        String[] parameters = StringUtils.isNotBlank(filter)
                ? new String[]{MessengerUtils.likeContains(filter), Session.TWELVE.toString()}
                : new String[]{Session.TWELVE.toString()};

        return dbHelper != null ? dbHelper.getReadableDatabase().rawQuery(sql, parameters) : null;
    }

    private Cursor queryNormalContacts() {
        String query = "";
        // Stays null without a filter; rawQuery accepts null selection args when the SQL has no
        // placeholders.
        String[] parameters = null;

        if (StringUtils.isNotBlank(filter)) {
            query = "WHERE LOWER(display_name) LIKE ? ESCAPE '\\'";
            parameters = new String[]{MessengerUtils.likeContains(filter)};
        }

        String sql =
                "SELECT " +
                        "   display_number, display_name , has_mm " +
                        "FROM " +
                        "   normal_contacts nc_1 " + query + ";";
        // Reads every normal contact, or only those whose lowercased display name matches the
        // bound pattern.
        return dbHelper != null ? dbHelper.getReadableDatabase().rawQuery(sql, parameters) : null;
    }

    /**
     * Rows are added in display order: favorites, then recents or phone contacts, then normal
     * contacts. backFillCount tallies favorites and recents so the recent backfill knows how many
     * slots remain.
     */
    protected Cursor buildResultCursor() {
        ContactsMatrixCursor contactsMatrixCursor = new ContactsMatrixCursor();
        Cursor cursor = null;
        HashSet<String> recentNumbers = new HashSet<>();

        // A limit of zero or less skips favorites entirely.
        int no_of_favorites_limit = Prefs.getIntegerPref("max.favorites", Session.ZERO);
        int backFillCount = 0;

        if (no_of_favorites_limit > 0) {
            try {
                cursor = queryFavorites(no_of_favorites_limit);
                // getCount is checked before moveToFirst, so an empty result adds no rows.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        String number = cursor.getString(0);
                        String display_name = cursor.getString(1);

                        // In a do-while, continue jumps to moveToNext, so a skipped row still
                        // advances the cursor. Rows with a null name are kept whatever the filter
                        // is.
                        if (display_name != null && filter != null && !(StringUtils.containsIgnoreCase(display_name, filter))) continue;

                        // A blank name is replaced by the number, so every favorite row has a
                        // non-blank display_name.
                        if (StringUtils.isBlank(display_name)) display_name = number;

                        // Favorites carry a single space as name_for_sort, and has_mm is read by
                        // column name from the favorites query.
                        contactsMatrixCursor.addRow(new Object[]{
                                number,
                                display_name,
                                MessageConstants.ContactGroup.FAVORITE,
                                ' ',
                                cursor.getInt(cursor.getColumnIndex("has_mm"))
                        });
                        backFillCount++;
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    // Nulling the closed cursor keeps a later finally block from closing it again
                    // if the next query throws before cursor is reassigned.
                    cursor = null;
                }
            }
        }

        // Without caller-supplied phone contacts, recents come from the database; otherwise the
        // given list takes their place.
        if (phoneContacts == null || phoneContacts.size() == 0) {
            // No phone contacts given, backfill with recents
            if (contactId != null) {
                try {
                    cursor = queryMessageRecipients();

                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            String recent_number = cursor.getString(0);
                            String recent_name = cursor.getString(1);

                            contactsMatrixCursor.addRow(new Object[]{
                                    recent_number,
                                    recent_name,
                                    MessageConstants.ContactGroup.RECENT,
                                    ' ',
                                    cursor.getInt(cursor.getColumnIndex("has_mm"))
                            });
                            recentNumbers.add(recent_number);
                            backFillCount++;

                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }

            // General recents are added only while fewer than Session.TWELVE - 1 rows are counted,
            // and the loop below stops once the count reaches Session.TWELVE.
            if (backFillCount < Session.TWELVE - 1) {
                try {
                    cursor = queryRecentRecipients();

                    if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            // A number already added from the message is skipped and does not
                            // count toward the limit.
                            if (recentNumbers.contains(cursor.getString(0))) continue;

                            contactsMatrixCursor.addRow(new Object[]{
                                cursor.getString(0),
                                cursor.getString(1),
                                MessageConstants.ContactGroup.RECENT,
                                ' ',
                                cursor.getInt(cursor.getColumnIndex("has_mm"))
                            });
                            backFillCount++;

                            // Favorites and message recipients counted earlier reduce how many
                            // general recents fit before this break.
                            if (backFillCount >= Session.TWELVE) break;

                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
            }
        }
        else {
            // The current contact is listed first in the RECENT group, even when it would not
            // match the filter.
            if (currentContact != null) {
                contactsMatrixCursor.addRow(new Object[]{
                        currentContact.getNumber(),
                        currentContact.getName(),
                        MessageConstants.ContactGroup.RECENT,
                        ' ',
                        currentContact.getContactId()
                });
            }

            for (PhoneContact phoneContact : phoneContacts) {
                // Skipped here because it was already added above; equals decides the match.
                if (phoneContact.equals(currentContact)) continue;

                String name = phoneContact.getName();
                String number = phoneContact.getNumber();

                // With a filter, a contact stays when its name or its number contains it.
                if (filter != null && !StringUtils.containsIgnoreCase(name, filter) && !StringUtils.containsIgnoreCase(number, filter)) continue;

                contactsMatrixCursor.addRow(new Object[]{
                        phoneContact.getNumber(),
                        name,
                        MessageConstants.ContactGroup.RECENT,
                        ' ',
                        phoneContact.getContactId()
                });
            }
        }

        try {
            // Normal contacts are appended in every case, after the earlier blocks.
            cursor = queryNormalContacts();
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String displayName = cursor.getString(1);
                    // A blank name becomes a single space, used both as display_name and as
                    // name_for_sort.
                    String name_for_sort = StringUtils.isBlank(displayName) ? " " : displayName;

                    contactsMatrixCursor.addRow(new Object[]{
                        cursor.getString(0),
                        name_for_sort,
                        MessageConstants.ContactGroup.NORMAL,
                        name_for_sort,
                        cursor.getInt(cursor.getColumnIndex("has_mm"))
                    });

                    backFillCount++;
                } while (cursor.moveToNext());
            }
        } finally {
            // This cursor is not nulled because no later block reuses the variable.
            if (cursor != null)
                cursor.close();
        }
        // Cached so that onStartLoading can redeliver this cursor without querying again.
        cachedResult = contactsMatrixCursor;

        return contactsMatrixCursor;

    }

    public String getFilter() {
        return filter;
    }

    @Override
    public Cursor loadInBackground() {
        // CursorLoader calls this on a background thread, and the cursor returned here is what it
        // delivers to its callbacks.
        return buildResultCursor();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Dropping the cache makes the next onStartLoading run a fresh query.
        cachedResult = null;
    }

    /**
     * Reuses the cached cursor when there is one; otherwise forceLoad starts loadInBackground.
     */
    @Override
    protected void onStartLoading() {
        if (cachedResult != null) {
            deliverResult(cachedResult);

        } else {
            forceLoad();
        }
    }

    /**
     * The row shape shared by every block: the number as _id, the display name, a ContactGroup
     * value, a sort name and has_mm.
     */
    public static class ContactsMatrixCursor extends MatrixCursor {
        public ContactsMatrixCursor() {
            super(new String[]{
                "_id",
                "display_name",
                "contact_group",
                "name_for_sort",
                "has_mm"});
        }
    }
}
