/*
 * Loads the playlist list in the background as one MatrixCursor. It holds up to three built-in
 * rows (all music, recently played, most played) with fixed negative ids, followed by the user's
 * playlists from SQLite. A non-blank filter keeps a built-in row only when its localized label
 * contains the filter, and narrows the playlists by title in SQL. The built cursor is cached,
 * handed back on the next start without requerying, and closed on reset.
 */
package com.brimevan.android.libraries;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.brimevan.android.R;

import org.apache.commons.lang3.StringUtils;

public class PlaylistLoader extends CursorLoader {
	
	/**
	 * Negative so they never clash with stored playlists, which queryPlaylists limits to ids above
	 * 0; the other queries read each built-in row's p_order from playlists under these ids.
	 */
	public static final Integer ALL_MUSIC_ID  = -30;
	public static final Integer RECENT_ID  = -20;
	public static final Integer MOST_PLAYED_ID = -10;
	
	/**
	 * Opaque value for callers; never read here.
	 */
	private Object tag;
	private SQLiteOpenHelper dbHelper;
	private String filter;
	private Cursor cachedCursor;
	
	public PlaylistLoader(Context context, SQLiteOpenHelper dbHelper, String filter) {
		super(context);
		this.dbHelper = dbHelper;
		this.filter = filter;
	}
	
	/**
	 * The filter goes in as a bind argument, with backslash as the LIKE escape character. The LEFT
	 * JOIN keeps empty playlists with songs_count 0. The cover is the first media with an image,
	 * ordered by sort, or by rowid when sort is NULL. p_order falls back to the playlist id.
	 */
	private Cursor queryPlaylists(String filter) {
		String whereClause = "WHERE p.playlist_id > 0 ";
		String[] args = null;

		if (StringUtils.isNotBlank(filter)) {
			whereClause += "AND LOWER(p.title) LIKE ? ESCAPE '\\' ";
			args = new String[] { MessengerUtils.likeContains(filter) };
		}
		
		String sql = new StringBuilder("SELECT p.playlist_id AS playlist_id, p.title AS title, COUNT(pm.media_id) AS songs_count, ")
			.append("(SELECT m.image_path FROM medias m, playlist_medias pm2 WHERE pm2.media_id = m.media_id ")
				.append("AND pm2.playlist_id=p.playlist_id AND m.image_path IS NOT NULL ")
				.append("ORDER BY IFNULL(pm2.sort, pm2.rowid) limit 1) AS image_path, ")
			.append("IFNULL(p.p_order, p.playlist_id) as p_order ")
				.append("FROM playlists p ")
				.append("LEFT JOIN playlist_medias pm ON p.playlist_id = pm.playlist_id ")
				.append(whereClause)
				.append("GROUP BY p.playlist_id ")
				.append("ORDER BY LOWER(p.title)")
				.toString(); 		
		return dbHelper.getReadableDatabase().rawQuery(sql, args);
	}
	
	/**
	 * Yields one aggregate row counting recent entries whose media still exists, since the join
	 * plus IS NOT NULL drops orphans. image_path sits beside COUNT(*), so SQLite takes it from one
	 * of the counted rows, or gives NULL when there are none.
	 */
	private Cursor queryRecent() {
		String sql =    "SELECT "
			+ "   m.image_path AS image_path,"
			+ "   COUNT(*) AS songs_count "
			+ ", (SELECT p_order FROM playlists WHERE playlist_id = " + RECENT_ID + ") as p_order "
			+ "  FROM "
			+ "       recent_medias rm "
			+ "   LEFT JOIN "
			+ "       medias m "
			+ "   ON "
			+ "       rm.media_id = m.media_id "
			+ "   WHERE "
			+ "       m.media_id IS NOT NULL";
		return dbHelper.getReadableDatabase().rawQuery(sql, null);
	}
	
	/**
	 * Counts at most Session.MOST_PLAYED_LIMIT played, visible entries; the cover comes from the
	 * top one by view count, then by last played.
	 */
	private Cursor queryMostPlayed() {
		String sql =    "SELECT "
		    + "  (SELECT m.image_path FROM most_played m WHERE (m.view_count > 0 and m.hidden_in_most_played != 1) ORDER BY m.view_count DESC, m.last_played DESC LIMIT 1) as image_path, "
		    + "   COUNT(*) AS songs_count "
			+ ", (SELECT p_order FROM playlists WHERE playlist_id = " + MOST_PLAYED_ID + ") as p_order "
			+ "  FROM "
			+ "       (SELECT * FROM most_played "
			+ "   WHERE "
			+ "       view_count > 0 "
			+ "   AND "
			+ "       hidden_in_most_played != 1 "
			+ "   ORDER BY view_count DESC, last_played DESC "
			+ "   LIMIT " + Session.MOST_PLAYED_LIMIT + ")";
		return dbHelper.getReadableDatabase().rawQuery(sql, null);
	}
	
	/**
	 * Counts every media row; image_path comes from one of them.
	 */
	private Cursor queryAllMusic() {
		String sql =    "SELECT "
			+ "   m.image_path AS image_path,"
			+ "   COUNT(*) AS songs_count "
			+ ", (SELECT p_order FROM playlists WHERE playlist_id = " + ALL_MUSIC_ID + ") as p_order "
			+ "  FROM "
			+ "       medias m"
			+ "   WHERE "
			+ "       m.media_id IS NOT NULL";
		return dbHelper.getReadableDatabase().rawQuery(sql, null);
	}
	
	public Object getTag() {
		return tag;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	@Override
	public Cursor loadInBackground() {
		// _id is the column name CursorAdapter needs.
		MatrixCursor playlists = new MatrixCursor(new String[] { "_id", "title", "image_path", "songs_count", "p_order"});
		Cursor cursor = null;
		String allmusics = getContext().getString(R.string.playlists_all_music);
		String recent = getContext().getString(R.string.playlists_recently_played_cell);
		String mostPlayed = getContext().getString(R.string.playlists_most_played);
		
		// query allmusics
		if (!StringUtils.isNotBlank(filter) || (StringUtils.containsIgnoreCase(allmusics, filter))) {
			// The block runs for a blank filter, or when the label contains the filter ignoring
			// case; e.g. filter "mus" keeps this row only if the all-music label contains "mus".
			try {
				cursor = queryAllMusic(); 
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						int songsCount = cursor.getInt(cursor.getColumnIndex("songs_count"));
						// An empty library adds no all-music row.
						if (songsCount > 0) {
							playlists.addRow(new Object[] {ALL_MUSIC_ID, allmusics, cursor.getString(cursor.getColumnIndex("image_path")), songsCount,
									cursor.getInt(cursor.getColumnIndex("p_order")) });
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					// Nulled so that a throw from the next query doesn't leave the next finally
					// block closing this cursor again.
					cursor = null;
				}
			}
		}
		
		// query recent 
		if (!StringUtils.isNotBlank(filter) || (StringUtils.containsIgnoreCase(recent, filter))) {
			try {
				cursor = queryRecent(); 
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						int songsCount = cursor.getInt(cursor.getColumnIndex("songs_count"));
						if (songsCount > 0) {
							playlists.addRow(new Object[] {RECENT_ID, recent, cursor.getString(cursor.getColumnIndex("image_path")), songsCount,
									cursor.getInt(cursor.getColumnIndex("p_order")) });
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		
		// query most played
		if (!StringUtils.isNotBlank(filter) || (StringUtils.containsIgnoreCase(mostPlayed, filter))) {
			try {
				cursor = queryMostPlayed(); 
				if (cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						
						int songsCount = cursor.getInt(cursor.getColumnIndex("songs_count"));
						// The threshold pref is a string parsed as a number; a non-numeric value
						// throws.
						Long mostPlayedThreshold = Long.valueOf(Prefs.getStringPref("most.played", String.valueOf(Session.ONE)));
						Boolean showMostPlayed = Prefs.getBooleanPref("SHOW_MOST_PLAYED_PLAYLIST", false);
						
						// Example with threshold 5: count 3 hides the row; count 5 shows it and
						// sets the flag; later, count 2 still shows it. A count of 0 always hides
						// it.
						if (songsCount > 0 && (songsCount >= mostPlayedThreshold || showMostPlayed)) {
							if (!showMostPlayed) {
								// keep showing the playlist once the threshold has been reached
								Prefs.getPrefs().edit().putBoolean("SHOW_MOST_PLAYED_PLAYLIST", true).commit();
							}
							
							playlists.addRow(new Object[] {MOST_PLAYED_ID, mostPlayed, cursor.getString(cursor.getColumnIndex("image_path")), songsCount,
									cursor.getInt(cursor.getColumnIndex("p_order")) });
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}
		
		// query playlists
		try {
			// Always runs, even when the filter matched no built-in label; these rows follow the
			// built-in ones, in title order.
			cursor = queryPlaylists(this.filter);
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					// Indexes are looked up once, outside the row loop.
					int id_index = cursor.getColumnIndex("playlist_id");
					int image_index = cursor.getColumnIndex("image_path");
					int title_index = cursor.getColumnIndex("title");
					int songs_index = cursor.getColumnIndex("songs_count");
					int p_order_index = cursor.getColumnIndex("p_order");
					
					do {
						playlists.addRow(new Object[] { cursor.getInt(id_index), cursor.getString(title_index), cursor.getString(image_index), cursor.getInt(songs_index), cursor.getInt(p_order_index) });
						
					} while (cursor.moveToNext());
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		
		this.cachedCursor = playlists;
		return this.cachedCursor;
	}
	
	@Override 
	protected void onReset() {
		super.onReset();
		
		// Checks isClosed so a cursor already closed elsewhere is not closed twice.
		if (cachedCursor != null && !cachedCursor.isClosed()) {
			cachedCursor.close();
		}
		this.cachedCursor = null;
	}
	
	@Override
	protected void onStartLoading() {
		// Reuses the cached cursor after the first load; only a reset, which nulls it, makes the
		// next start query again.
		if (cachedCursor != null) {
			deliverResult(cachedCursor);
		}
		else {
			forceLoad();
		}
	}
}
