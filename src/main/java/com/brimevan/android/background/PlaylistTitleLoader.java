/*
 * Reads every playlist with a positive playlist_id in p_order order and turns the rows into an
 * array of titles for a chooser. The first entry of that array is always the localized
 * add-playlist title. doInBackground only delegates to loadPlaylistTitles.
 */
package com.brimevan.android.background;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.models.Playlist;

import java.util.ArrayList;

public class PlaylistTitleLoader extends AsyncTask<Void, Void, String[]> {
	protected String[] loadPlaylistTitles(Void... voids) {
		String[] titles = null;

		Cursor cursor = null;
		ArrayList<Playlist> playlists = null;

		try {
			SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
			cursor = db.rawQuery("SELECT * FROM playlists WHERE playlist_id > 0 order by p_order", null);
			int tInd = cursor.getColumnIndex("title");
			int lInd = cursor.getColumnIndex("playlist_id");
			int cInd = cursor.getColumnIndex("created_at");
			// With no matching rows, playlists stays null and the result is just the single
			// add-playlist entry.
			if (cursor.moveToFirst()) {
				playlists = new ArrayList<>();

				do {
					// Cancelling mid-read drops what was already collected, so a cancelled task
					// also returns only the first entry.
					if (isCancelled()) {
						playlists = null;
						break;
					}

					Playlist p = new Playlist();
					p.setName(cursor.getString(tInd));
					p.setId(cursor.getInt(lInd));
					p.setDateAdded(cursor.getLong(cInd));
					playlists.add(p);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		if (playlists != null) {
			// Titles shift by one: with two playlists the array has length 3, and titles[1] and
			// titles[2] hold their names.
			titles = new String[playlists.size() + 1];
			titles[0] = MMApplication.getInstance().getString(R.string.add_playlist_dialog_title);
			for (int i = 1; i < titles.length; i++) {
				titles[i] = playlists.get(i - 1).getName();
			}
		} else {
			titles = new String[]{MMApplication.getInstance().getString(R.string.add_playlist_dialog_title)};
		}

		return titles;
	}

	@Override
	protected String[] doInBackground(Void... voids) {
		return loadPlaylistTitles(voids);
	}
}
