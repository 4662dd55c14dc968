package com.brimevan.android.database;

import com.brimevan.android.libraries.MessageConstants;

public class ViewQueries {

    /**
     * Lists sent messages whose number belongs to a phone contact in the address book, one row
     * per number. The WHERE on mes.direction drops unmatched rows, so the LEFT JOIN behaves as an
     * inner join.
     */
    public static final String RECENT_RECIPIENTS_SQL =
            "CREATE VIEW recent_recipients AS " +
                    // Select messages with at least one recipient in the address book
                    "SELECT " +
                        "nm.display_number AS display_number, nm.display_name AS display_name, nm.has_mm AS has_mm, " +
                        MessageConstants.ContactGroup.RECENT.toString() + " AS contact_group " +
                    "FROM " +
                        "numbered_messages nm " +
                    "LEFT JOIN " +
                        "messages mes " +
                    "ON " +
                        "nm.message_row_id = mes.rowid " +
                    "WHERE " +
                        "mes.direction = " + MessageConstants.MessageDirection.OUTGOING + " AND " +
                        "nm.in_addrbook = 1 AND " +
                        "nm.display_number IS NOT NULL AND " +
                        "nm.display_number != '' AND " +
                        "nm.contact_type = " + MessageConstants.ContactType.PHONE_CONTACT + " " +
                    "GROUP BY " +
                        "nm.display_number " +
                    "ORDER BY " +
                        "MAX(mes.created_at) DESC, nm.mr_id ASC " +
                    ";";

    /**
     * Worked ordering, where false sorts before true: a name starting with '!' sorts as (0, 1),
     * one starting with 'A' or 'a' as (1, 0), and one starting with '5' as (1, 1). Any other first
     * character above '9' groups with the letters.
     */
    public static final String NORMAL_CONTACTS_SQL =
            // Order by name: symbols, letters, digits, nulls last
            "CREATE VIEW normal_contacts AS " +
                    "SELECT " +
                        "number AS display_number, name AS display_name, has_mm AS has_mm, " +
                            MessageConstants.ContactGroup.NORMAL.toString() + " AS contact_group " +
                    "FROM " +
                        "contacts " +
                    "WHERE " +
                        "contact_type = " + MessageConstants.ContactType.PHONE_CONTACT + " " +
                    "ORDER BY " +
                        // Nulls last
                        "name IS NULL, " +
                        // Names starting with a digit after the others
                        "SUBSTR(name, 1, 1) >= '0', " +
                        "SUBSTR(name, 1, 1) <= '9', " +
                        "LOWER(name) ASC" +
                    ";";

    /**
     * Each branch yields at most one row per number, so COUNT(number) > 1 keeps only numbers found
     * in both branches that are also in contacts. The first branch counts received DELIVERED or
     * UNREAD messages. The second counts SENT or OPENED recipient rows and needs at least 5 of
     * them. score is the sum of the two counts. The window starts at midnight UTC 30 days ago,
     * expressed as Unix seconds.
     */
    public static final String FAVORITE_CONTACTS_SQL =
            // Scores numbers by their messages of the last 30 days
            "CREATE VIEW favorite_contacts AS " +
                    "SELECT " +
                        "number, SUM(score) AS score, MAX(most_recent_ts) " +
                    "FROM " +
                        "(SELECT " +
                                "sender_number AS number, " +
                                "COUNT(sender_number) AS score, " +
                                "MAX(created_at) AS most_recent_ts " +
                            "FROM " +
                                "messages " +
                            "WHERE " +
                                "direction = " + MessageConstants.MessageDirection.INCOMING + " " +
                                "AND STATE IN (" + MessageConstants.MessageState.DELIVERED + ", " +
                                    MessageConstants.MessageState.UNREAD + ") " +
                                "AND " +
                                    "created_at >= STRFTIME('%s', DATE('now', '-30 days')) " +
                            "GROUP BY " +
                                "sender_number " +
                        "UNION ALL " +
                        "SELECT " +
                                "number, COUNT(number), MAX(created_at) " +
                            "FROM " +
                                "message_recipients mr " +
                            "INNER JOIN " +
                                "messages mes " +
                            "ON " +
                                "mr.message_row_id = mes.rowid " +
                            "WHERE " +
                                "state IN (" + MessageConstants.MessageState.SENT + ", " +
                                    MessageConstants.MessageState.OPENED + ") " +
                            "AND " +
                                "created_at >= STRFTIME('%s', DATE('now', '-30 days')) " +
                            "GROUP BY " +
                                "number HAVING COUNT(number) >= 5 " +
                        ") " +
                    "GROUP BY " +
                        "number " +
                    "HAVING " +
                        "COUNT(number) > 1 " +
                        "AND " +
                        "number IN (SELECT number FROM contacts) " +
                    "ORDER BY " +
                        "score DESC, most_recent_ts DESC";

}
