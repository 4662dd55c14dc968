/*
 * Reacts to DownloadManager completion broadcasts by looking up the finished download and reading
 * a message id and a storage flag from its description. It then tells DBIntentService whether the
 * download succeeded, adding the file path on success. The cursor from the download query is
 * closed in every case.
 */
package com.brimevan.android.libraries;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.brimevan.android.services.DBIntentService;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is logged and ignored.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            Log.d("DownloadReceiver", "received intent for incomplete DownloadReceiver action: "  + action);
            return;
        }

        // Defaults to 0 when the extra is missing.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);

        Cursor c = null;
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {

                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // Build ID from description
                String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                // The description is pipe-separated; split takes a regex, hence the escape.
                // Example: "42|x|1" gives message id 42 and external storage true, and the middle
                // part is not read. Fewer than three parts or a non-numeric id throws, and nothing
                // here catches it.
                String[] parts = description.split("\\|");

                long messageId = Long.valueOf(parts[0]);
                // Any value other than "1" means internal storage.
                boolean onExternalStorage = parts[2].equals("1");

                // Downloads that are still pending, running or paused send nothing.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Uri downUri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                    context.startService(new Intent(context, DBIntentService.class)
                        .setAction(IntentConstants.actionDownloadComplete)
                        .putExtra(IntentConstants.extraMessageId, messageId)
                        .putExtra(IntentConstants.extraSuccess, true)
                        .putExtra(IntentConstants.extraOnExternalStorage, onExternalStorage)
                        .putExtra(IntentConstants.extraPath, downUri.getPath()));
                } else if (status == DownloadManager.STATUS_FAILED) {
                    context.startService(new Intent(context, DBIntentService.class)
                        .setAction(IntentConstants.actionDownloadComplete)
                        .putExtra(IntentConstants.extraMessageId, messageId)
                        .putExtra(IntentConstants.extraSuccess, false)
                        .putExtra(IntentConstants.extraOnExternalStorage, onExternalStorage));
                }
            }
        } finally {
            // Runs on every path, including exceptions from parsing the description.
            if (c != null) {
                c.close();
            }
        }
    }
}
