/*
 * Creates and upgrades the app's SQLite database mm.db through one shared helper instance. A new
 * install goes through onCreate, which builds the tables, their case-insensitive unique indexes,
 * four views and three default playlist rows inside one transaction. An existing database goes
 * through onUpgrade instead, which replays the entries of MIGRATIONS from its stored version up to
 * DB_VERSION. Each entry alters tables and rebuilds the views that read them. A schema change
 * therefore has to be written into onCreate for new installs and into a new MIGRATIONS entry for
 * existing ones.
 */
package com.brimevan.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.libraries.PlaylistLoader;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passed to SQLiteOpenHelper as the target version. It must equal MIGRATIONS.length + 1,
     * because onUpgrade indexes MIGRATIONS by version minus one and would read past the end of the
     * array otherwise.
     */
    private static final int DB_VERSION = 3;

    /**
     * Entry i upgrades version i + 1 to version i + 2, so entries must stay in version order and
     * each new version appends exactly one entry.
     */
    private static final Migration[] MIGRATIONS = new Migration[] {
            // Upgrade from version 1 to 2
            new Migration() {
                @Override
                public void migrate(SQLiteDatabase db) {
                    // Existing contacts get contact_type 0 from the DEFAULT. The column has to
                    // exist before numbered_messages is rebuilt below, because the new view
                    // definition selects c.contact_type.
                    db.execSQL("ALTER TABLE contacts ADD COLUMN contact_type INTEGER DEFAULT 0");

                    // Each view selects an explicit column list, so contact_type only reaches the
                    // views through new definitions. recent_recipients and normal_contacts both
                    // filter on it.
                    db.execSQL("DROP VIEW numbered_messages");
                    db.execSQL("DROP VIEW recent_recipients");
                    db.execSQL("DROP VIEW normal_contacts");
                    // Uses the same definition as numbered_messages in onCreate.
                    // recent_recipients, created next, selects from this view.
                    db.execSQL(
                            "CREATE VIEW numbered_messages AS " +
                                    "SELECT " +
                                        "m.rowid AS message_row_id, " +
                                        "(CASE WHEN direction = " + MessageConstants.MessageDirection.OUTGOING +
                                            " THEN r.number ELSE m.sender_number END) AS display_number, " +
                                        "c.name AS display_name, " +
                                        "c.contact_id AS contact_id, " +
                                        "c.contact_type AS contact_type, " +
                                        "r.id AS mr_id, " +
                                        "(CASE WHEN c.number IS NOT NULL AND c.number != '' THEN 1 ELSE 0 END) AS in_addrbook, " +
                                        "c.has_mm AS has_mm " +
                                    "FROM " +
                                        "messages m " +
                                    "LEFT JOIN " +
                                        "(SELECT * FROM message_recipients ORDER BY id DESC) as r " +
                                    "ON " +
                                        "m.rowid = r.message_row_id " +
                                    "LEFT JOIN " +
                                        "contacts c " +
                                    "ON " +
                                        "display_number = c.number;"
                    );
                    db.execSQL(ViewQueries.RECENT_RECIPIENTS_SQL);
                    db.execSQL(ViewQueries.NORMAL_CONTACTS_SQL);

                    // Existing rows take these DEFAULTs: message_type becomes 1, and original_mid
                    // and love_state become 0. comment_body and username stay NULL.
                    db.execSQL("ALTER TABLE messages ADD COLUMN message_type INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE messages ADD COLUMN original_mid LONG DEFAULT 0");
                    db.execSQL("ALTER TABLE messages ADD COLUMN comment_body STRING");
                    db.execSQL("ALTER TABLE messages ADD COLUMN love_state INTEGER DEFAULT 0");

                    // Existing playlists get p_type 0 and a NULL p_order. Within this step only
                    // the default playlists inserted below get an explicit p_order.
                    db.execSQL("ALTER TABLE playlists ADD COLUMN p_type INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE playlists ADD COLUMN p_order INTEGER");

                    // Must come after the two playlist ALTERs above, because the insert names the
                    // p_type and p_order columns.
                    insertDefaultPlaylists(db);

                    // Existing rows of either direction are marked opened.
                    db.execSQL("UPDATE messages SET state = ? WHERE direction = ?",
                            new String[] {
                                    MessageConstants.MessageState.DELIVERED.toString(),
                                    MessageConstants.MessageDirection.OUTGOING.toString()
                            });
                    // Together with the previous statement, this sends outgoing rows to DELIVERED
                    // and incoming rows to OPENED. Rows with any other direction value keep their
                    // state.
                    db.execSQL("UPDATE messages SET state = ? WHERE direction = ?",
                            new String[] {
                                    MessageConstants.MessageState.OPENED.toString(),
                                    MessageConstants.MessageDirection.INCOMING.toString()
                            });

                    // Has the same column set as most_played in onCreate, so upgraded and freshly
                    // created databases agree on this table.
                    db.execSQL("CREATE TABLE most_played (" +
                            "media_id INTEGER PRIMARY KEY AUTOINCREMENT, media_path STRING, image_path STRING, " +
                            "artist STRING, album STRING, title STRING, " +
                            "duration LONG, video_id STRING, video_type STRING, selected_image_path STRING, " +
                            "view_count INTEGER DEFAULT 0, last_played LONG DEFAULT 0, hidden_in_most_played INTEGER DEFAULT 0, " +
                            "username STRING );");

                    db.execSQL("ALTER TABLE medias ADD COLUMN username STRING");
                    db.execSQL("ALTER TABLE messages ADD COLUMN username STRING");
                }
            },
            // Upgrade from version 2 to 3
            new Migration() {
                @Override
                public void migrate(SQLiteDatabase db) {
                    // Existing messages get playlist_id 0 from the DEFAULT.
                    db.execSQL("ALTER TABLE messages ADD COLUMN playlist_id INTEGER DEFAULT 0");
                    // messages_playlists and messages_playlist_medias use the same columns as
                    // their onCreate definitions.
                    db.execSQL("CREATE TABLE messages_playlists (" +
                            "playlist_id INTEGER PRIMARY KEY AUTOINCREMENT, title STRING, created_at LONG, total_minutes INTEGER " +
                            ");");
                    db.execSQL("CREATE TABLE messages_playlist_medias (" +
                            "media_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "playlist_id INTEGER, " +
                            "title STRING, artist STRING, " +
                            "image_path STRING, duration LONG, video_id STRING, video_type STRING, " +
                            "selected_image_path STRING, username STRING " +
                            ");");

                    // The three views are rebuilt in dependency order. normal_contacts reads only
                    // contacts, and numbered_messages reads messages, message_recipients and
                    // contacts. recent_recipients comes last because it selects from
                    // numbered_messages.
                    db.execSQL("DROP VIEW normal_contacts");

                    db.execSQL("DROP VIEW numbered_messages");
                    db.execSQL("DROP VIEW recent_recipients");

                    db.execSQL(ViewQueries.NORMAL_CONTACTS_SQL);

                    db.execSQL(
                            "CREATE VIEW numbered_messages AS " +
                                    "SELECT " +
                                    "m.rowid AS message_row_id, " +
                                    "(CASE WHEN direction = " + MessageConstants.MessageDirection.OUTGOING +
                                    " THEN r.number ELSE m.sender_number END) AS display_number, " +
                                    "c.name AS display_name, " +
                                    "c.contact_id AS contact_id, " +
                                    "c.contact_type AS contact_type, " +
                                    "r.id AS mr_id, " +
                                    "(CASE WHEN c.number IS NOT NULL AND c.number != '' THEN 1 ELSE 0 END) AS in_addrbook, " +
                                    "c.has_mm AS has_mm " +
                                    "FROM " +
                                    "messages m " +
                                    "LEFT JOIN " +
                                    "(SELECT * FROM message_recipients ORDER BY id DESC) as r " +
                                    "ON " +
                                    "m.rowid = r.message_row_id " +
                                    "LEFT JOIN " +
                                    "contacts c " +
                                    "ON " +
                                    "display_number = c.number;"
                    );
                    db.execSQL(ViewQueries.RECENT_RECIPIENTS_SQL);
                }
            }
    };

    /**
     * Created lazily by getInstance and never cleared in this class.
     */
    private static DatabaseHelper instance;

    /**
     * Private, so instances come only from getInstance. The database file is mm.db, opened at
     * DB_VERSION.
     */
    private DatabaseHelper(Context context) {
        super(context, "mm.db", null, DB_VERSION);
    }

    /**
     * synchronized makes concurrent first calls build a single helper, which uses the
     * MMApplication instance as its Context.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseHelper(MMApplication.getInstance());
        }
        return instance;
    }

    /**
     * Inserts the All Music, Recently Played and Most Played rows. Each uses its fixed
     * PlaylistLoader id as both playlist_id and p_order, with total_minutes 0 and created_at in
     * milliseconds. Titles come from string resources in the device language at insert time.
     * playlist_id is the primary key, and onCreate gives title a case-insensitive unique index, so
     * an existing row with the same id or title makes the insert throw.
     */
    private static void insertDefaultPlaylists(SQLiteDatabase db) {
        db.execSQL(
                "INSERT INTO playlists (playlist_id, title, created_at, total_minutes, p_type, p_order) VALUES (?, ?, ?, 0, ?, ?)",
                new String[] {
                        String.valueOf(PlaylistLoader.ALL_MUSIC_ID),
                        MMApplication.getInstance().getString(R.string.playlists_all_music),
                        String.valueOf(System.currentTimeMillis()),
                        String.valueOf(MessageConstants.PlaylistType.ALL_MUSIC),
                        String.valueOf(PlaylistLoader.ALL_MUSIC_ID)
                });
        db.execSQL(
                "INSERT INTO playlists (playlist_id, title, created_at, total_minutes, p_type, p_order) VALUES (?, ?, ?, 0, ?, ?)",
                new String[] {
                        String.valueOf(PlaylistLoader.RECENT_ID),
                        MMApplication.getInstance().getString(R.string.playlists_recently_played_cell),
                        String.valueOf(System.currentTimeMillis()),
                        String.valueOf(MessageConstants.PlaylistType.RECENTLY_PLAYED),
                        String.valueOf(PlaylistLoader.RECENT_ID)
                });
        db.execSQL(
                "INSERT INTO playlists (playlist_id, title, created_at, total_minutes, p_type, p_order) VALUES (?, ?, ?, 0, ?, ?)",
                new String[] {
                        String.valueOf(PlaylistLoader.MOST_PLAYED_ID),
                        MMApplication.getInstance().getString(R.string.playlists_most_played),
                        String.valueOf(System.currentTimeMillis()),
                        String.valueOf(MessageConstants.PlaylistType.MOST_PLAYED),
                        String.valueOf(PlaylistLoader.MOST_PLAYED_ID)
                });
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // If any statement throws, setTransactionSuccessful is skipped. endTransaction in finally
        // then rolls back everything done here, including the default playlists.
        try {
            db.beginTransaction();
            db.execSQL("CREATE TABLE profile (user_id LONG PRIMARY KEY, country_code INTEGER, " +
                    "name STRING, access STRING, secret STRING, created_at LONG" +
                    ");");
            db.execSQL("CREATE TABLE medias (" +
                    "media_id INTEGER PRIMARY KEY AUTOINCREMENT, media_path STRING, image_path STRING, " +
                    "artist STRING, album STRING, title STRING, " +
                    "duration LONG, external_id STRING, video_id STRING, video_type STRING, selected_image_path STRING, " +
                    "artist_updated_at LONG, " +
                    "username STRING " +
                    " );");
            // These unique indexes are case-insensitive, so two medias whose media_path or
            // external_id differ only in letter case conflict. SQLite still allows several NULLs.
            db.execSQL("CREATE UNIQUE INDEX media_path ON medias (media_path COLLATE NOCASE);");
            db.execSQL("CREATE UNIQUE INDEX external_id ON medias (external_id COLLATE NOCASE);");
            // messages already has every column that the MIGRATIONS entries add, such as
            // message_type, love_state and playlist_id, so a fresh database starts at version 3
            // without running them.
            db.execSQL("CREATE TABLE messages (" +
                    "message_id LONG PRIMARY KEY, sender_number LONG, sender_name STRING, created_at LONG, " +
                    "direction INTEGER, state INTEGER, media_path STRING, media_state INTEGER, image_path STRING, " +
                    "image_state INTEGER, received_at LONG, artist STRING, album STRING, title STRING, recipients_count INTEGER, " +
                    "duration LONG, external_id STRING, opened_at LONG, video_id STRING, video_type STRING," +
                    "message_type INTEGER DEFAULT 1," +
                    "original_mid LONG DEFAULT 0," +
                    "comment_body STRING," +
                    "love_state INTEGER DEFAULT 0," +
                    "username STRING, " +
                    "playlist_id INTEGER DEFAULT 0 " +
                    ");");
            // Holds one row per recipient of a message. message_row_id points at messages.rowid,
            // which is what numbered_messages joins on.
            db.execSQL("CREATE TABLE message_recipients (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "message_row_id LONG, message_id LONG, number STRING," +
                    "FOREIGN KEY(message_row_id) REFERENCES messages(rowid)" +
                    ");");

            db.execSQL("CREATE TABLE playlists (" +
                    "playlist_id INTEGER PRIMARY KEY AUTOINCREMENT, title STRING, created_at LONG, total_minutes INTEGER, p_type INTEGER DEFAULT 0, p_order INTEGER " +
                    ");");
            // Titles are unique ignoring case, so Rock and rock cannot both exist as playlists.
            db.execSQL("CREATE UNIQUE INDEX title ON playlists (title COLLATE NOCASE);");
            // The composite primary key lets a given media appear at most once in a given
            // playlist.
            db.execSQL("CREATE TABLE playlist_medias (playlist_id LONG NOT NULL, media_id LONG NOT NULL, " +
                    "sort INTEGER, PRIMARY KEY (playlist_id, media_id)" +
                    "FOREIGN KEY(playlist_id) REFERENCES playlists(playlist_id), FOREIGN KEY(media_id) REFERENCES medias(media_id)" +
                    ");");
            // UNIQUE(media_id) keeps at most one recent_medias row per media.
            db.execSQL("CREATE TABLE recent_medias (id INTEGER PRIMARY KEY AUTOINCREMENT, media_id LONG NOT NULL, UNIQUE(media_id)," +
                    "FOREIGN KEY(media_id) REFERENCES medias(media_id)" +
                    ");");
            // UNIQUE(number) means each join on number in the views matches at most one contact,
            // so a contact never duplicates a message row.
            db.execSQL("CREATE TABLE contacts (contact_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "number STRING, has_mm INTEGER, name STRING, is_manual BOOLEAN NOT NULL DEFAULT FALSE, orig_number STRING, " +
                    "contact_type INTEGER DEFAULT 0, " +
                    "UNIQUE(number) );");
            db.execSQL("CREATE TABLE picker_library (" +
                    "oid INTEGER PRIMARY KEY AUTOINCREMENT, otype INTEGER, media_id INTEGER, media_path STRING, image_path STRING, " +
                    "artist STRING, album STRING, title STRING, " +
                    "duration LONG, external_id STRING, video_id STRING, video_type STRING, selected_image_path STRING " +
                    ");");
            db.execSQL("CREATE TABLE most_played (" +
                    "media_id INTEGER PRIMARY KEY AUTOINCREMENT, media_path STRING, image_path STRING, " +
                    "artist STRING, album STRING, title STRING, " +
                    "duration LONG, video_id STRING, video_type STRING, selected_image_path STRING, " +
                    "view_count INTEGER DEFAULT 0, last_played LONG DEFAULT 0, hidden_in_most_played INTEGER DEFAULT 0, " +
                    "username STRING " +
                    ");");
            db.execSQL("CREATE TABLE messages_playlists (" +
                    "playlist_id INTEGER PRIMARY KEY AUTOINCREMENT, title STRING, created_at LONG, total_minutes INTEGER " +
                    " );");
            db.execSQL("CREATE TABLE messages_playlist_medias (" +
                    "media_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "playlist_id INTEGER, " +
                    "title STRING, artist STRING, " +
                    "image_path STRING, duration LONG, video_id STRING, video_type STRING, selected_image_path STRING, " +
                    "username STRING " +
                    ");");
            // Produces one row per message and recipient. Sent rows show the recipient's number
            // and any other direction shows the sender's. The LEFT JOINs keep messages that have
            // no recipient or no matching contact, and in_addrbook is 1 only when a contact with a
            // non-empty number matched.
            db.execSQL("CREATE VIEW numbered_messages AS " +
                    "SELECT " +
                        "m.rowid AS message_row_id, " +
                        "(CASE WHEN direction = " + MessageConstants.MessageDirection.OUTGOING +
                            " THEN r.number ELSE m.sender_number END) AS display_number, " +
                        "c.name AS display_name, " +
                        "c.contact_id AS contact_id, " +
                        "c.contact_type AS contact_type, " +
                        "r.id AS mr_id, " +
                        "(CASE WHEN c.number IS NOT NULL AND c.number != '' THEN 1 ELSE 0 END) AS in_addrbook, " +
                        "c.has_mm AS has_mm " +
                    "FROM " +
                        "messages m " +
                    "LEFT JOIN " +
                        "(SELECT * FROM message_recipients ORDER BY id DESC) as r " +
                    "ON " +
                        "m.rowid = r.message_row_id " +
                    "LEFT JOIN " +
                        "contacts c " +
                    "ON " +
                        "display_number = c.number;"
            );
            // recent_recipients selects from numbered_messages, so it must be created after that
            // view.
            db.execSQL(ViewQueries.RECENT_RECIPIENTS_SQL);
            db.execSQL(ViewQueries.NORMAL_CONTACTS_SQL);
            // favorite_contacts reads messages, message_recipients and contacts directly, so it
            // depends on no other view.
            db.execSQL(ViewQueries.FAVORITE_CONTACTS_SQL);

            insertDefaultPlaylists(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs MIGRATIONS[oldVersion - 1] through MIGRATIONS[newVersion - 2]. From 1 to 3 that is
        // entries 0 and 1, and from 2 to 3 only entry 1.
        for (int i = oldVersion - 1; i < newVersion - 1; i++) {
            MIGRATIONS[i].migrate(db);
        }
    }

    /**
     * Base type for the entries of MIGRATIONS. Its migrate does nothing, and each entry overrides
     * it with its own statements.
     */
    private static class Migration {
        public void migrate(SQLiteDatabase db) {
            // Do nothing
        }
    }

}
