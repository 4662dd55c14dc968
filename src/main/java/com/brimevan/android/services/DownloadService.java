/*
 * Reads the cover URL, target path, message id and storage flag from the intent and queues one
 * DownloadManager request that saves the file straight to that path.
 */
package com.brimevan.android.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brimevan.android.libraries.IntentConstants;

import java.io.File;

/**
 * Hands a message cover to the system DownloadManager. DownloadReceiver reads the message id and
 * the storage flag back from the description "messageId|cover|1 or 0".
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super(DownloadService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (!IntentConstants.actionDownloadCover.equals(intent.getAction())) return;

        String url = intent.getStringExtra(IntentConstants.extraUrl);
        String path = intent.getStringExtra(IntentConstants.extraPath);
        // A missing id becomes -1.
        long messageId = intent.getLongExtra(IntentConstants.extraMessageId, -1);
        boolean onExternalStorage = intent.getBooleanExtra(IntentConstants.extraOnExternalStorage, false);

        // For message 42 on external storage the description is "42|cover|1"; the id is the first
        // field of that text.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setDestinationUri(Uri.fromFile(new File(path)))
                .setDescription(messageId + "|cover|" + (onExternalStorage ? "1" : "0"));
        ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
