/*
 * Reports whether at least one Media in the first list argument points to a file that exists on
 * disk, stopping at the first match.
 */
package com.brimevan.android.background;

import android.os.AsyncTask;

import com.brimevan.android.models.Media;

import java.io.File;
import java.util.ArrayList;

/**
 * Checks for existence of returned Media
 */
public class MediaExistenceTask extends AsyncTask<ArrayList<Media>, Void, Boolean> {

    /**
     * Null entries and entries without a path are skipped; an empty list gives false. Only
     * params[0] is read, even if more lists are passed.
     */
    protected Boolean hasExistingMedia(ArrayList<Media>... params) {
        boolean hasMedia = false;
        for (Media media : params[0]) {
            if (media == null || media.getPath() == null) {
                continue;
            }
            File file = new File(media.getPath());
            if (file.exists()) {
                hasMedia = true;
                break;
            }
        }
        return hasMedia;
    }

    @SafeVarargs
    @Override
    protected final Boolean doInBackground(ArrayList<Media>... params) {
        return hasExistingMedia(params);
    }


}
