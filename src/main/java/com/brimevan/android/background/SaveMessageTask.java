/*
 * Saves an outgoing message in one database transaction and then starts the service that sends it.
 * doInBackground passes the caller's positional params to insertMessage. insertMessage writes one
 * message_recipients row per number and updates the existing messages row to PENDING.
 * onPostExecute runs on the main thread and hands the result array to onResult and then to
 * dispatchUpload. dispatchUpload starts UploadService on success, or asks DBIntentService to mark
 * the row FAILED.
 */
package com.brimevan.android.background;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.brimevan.android.MMApplication;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.models.ImageText;
import com.brimevan.android.services.DBIntentService;
import com.brimevan.android.services.UploadService;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;

public class SaveMessageTask extends AsyncTask<Object, Void, Object[]> {
	protected Object[] insertMessage(Object... params) {
		Object[] result = null;

		// Expected params, in order: rowId as Long, a recipient LinkedHashSet, uploadId,
		// playlistId, medium, imagePath and message, then an optional ImageText at index 7.
		long rowId = (Long) params[0];
		LinkedHashSet<String> recipients = (LinkedHashSet) params[1];
		String uploadId = (String) params[2];
		String playlistId = (String) params[3];
		String medium = (String) params[4];
		String imagePath = (String) params[5];
		String message = (String) params[6];
		ImageText imageText = ((params.length > 7) ? (ImageText) params[7] : null);

		SQLiteDatabase db = null;
		try {
			db = DatabaseHelper.getInstance().getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues();
			ArrayList<String> list = new ArrayList<String>(recipients);
			// Walks the list from last to first, so recipient rows are inserted in reverse of the
			// set's insertion order.
			for (int i = list.size() - 1; i >= 0; i--) {
				values.clear();
				values.put("message_row_id", rowId);
				values.put("number", list.get(i));
				db.insert("message_recipients", null, values);
			}

			values.clear();
			values.put("image_path", imagePath);
			values.put("state", MessageConstants.MessageState.PENDING);
			values.put("video_id", playlistId);
			values.put("video_type", medium);
			values.put("username", message);
			// Stored as seconds since the epoch, cast to int.
			values.put("created_at", (int) (System.currentTimeMillis() / 1000));
			values.put("recipients_count", recipients.size());
			db.update("messages", values, "rowid = ?", new String[]{String.valueOf(rowId)});

			values.clear();

			// Without this call, endTransaction in the finally block rolls back the recipient
			// inserts and the update.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// The failure result holds only the flag and the row id, and dispatchUpload reads
			// nothing past index 1 in that case.
			return new Object[]{false, rowId};
		} finally {
			if ((db != null) && db.inTransaction()) {
				db.endTransaction();
			}
		}

		// The element order here must match the indices that dispatchUpload reads back.
		result = new Object[]{true, rowId, uploadId, playlistId, medium, message, imagePath, imageText};

		return result;
	}

	protected void onResult(Object[] results) {
		dispatchUpload(results);
	}

	/**
	 * True only for a non-null array whose first element equals Boolean.TRUE.
	 */
	protected boolean isSuccessful(Object[] results) {
		return (results != null) && Boolean.TRUE.equals(results[0]);
	}

	protected boolean dispatchUpload(Object... results) {
		boolean result = ((results != null) && ((Boolean) results[0]));
		Long rowId = (Long) results[1];

		Context context = MMApplication.getInstance();
		if (result) {
			String uploadId = (String) results[2];
			String playlistId = (String) results[3];
			String medium = (String) results[4];
			String message = (String) results[5];
			String imagePath = (String) results[6];
			ImageText imageText = (ImageText) results[7];
			// With a null uploadId, a successful save starts no service at all.
			if (uploadId != null) {
				// A message with no overlay text and a blank image path is submitted directly.
				// Otherwise the image path and the ImageText go to the image upload action.
				if ((imageText == null) && StringUtils.isBlank(imagePath)) {
					Intent intent = new Intent(context, UploadService.class);
					intent.setAction(IntentConstants.actionSubmitMessage);
					intent.putExtra(IntentConstants.extraUploadId, uploadId);
					intent.putExtra(IntentConstants.extraRowId, rowId);
					intent.putExtra(IntentConstants.extraVideoId, playlistId);
					intent.putExtra(IntentConstants.extraType, medium);
					intent.putExtra(IntentConstants.extraUsername, message);
					context.startService(intent);
				} else {
					Intent intent = new Intent(context, UploadService.class);
					intent.setAction(IntentConstants.actionUploadImage);
					intent.putExtra(IntentConstants.extraUploadId, uploadId);
					intent.putExtra(IntentConstants.extraPath, imagePath);
					intent.putExtra(IntentConstants.extraRowId, rowId);
					intent.putExtra(IntentConstants.extraImageText, imageText);
					intent.putExtra(IntentConstants.extraVideoId, playlistId);
					intent.putExtra(IntentConstants.extraType, medium);
					intent.putExtra(IntentConstants.extraUsername, message);
					context.startService(intent);
				}
			}
		} else {
			// Marks the saved row FAILED and asks for a notification.
			Intent i = new Intent(context, DBIntentService.class);
			i.setAction(IntentConstants.actionUpdateMessageState);
			i.putExtra(IntentConstants.extraRowId, rowId);
			i.putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.FAILED);
			i.putExtra(IntentConstants.extraNotify, true);
			context.startService(i);
		}

		return result;
	}

	@Override
	protected Object[] doInBackground(Object... params) {
		return insertMessage(params);
	}

	@Override
	protected void onPostExecute(Object[] results) {
		onResult(results);
	}
}
