/*
 * Builds file paths for cached JPEG images and copies streams into files. Message and media paths
 * are formed from an ID and passed to getImagePath. getImagePath picks the app's external Pictures
 * directory when external storage is mounted and the internal files directory otherwise.
 * writeStreamToFile is independent of the path helpers and takes any destination File.
 */
package com.brimevan.android.libraries;

import android.content.Context;
import android.os.Environment;

import com.brimevan.android.MMApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageStorage {

    /**
     * For example, messageId 42 gives mm_msg_42_image.jpg. A null messageId throws
     * NullPointerException at toString().
     */
    public static String getMessageImagePath(Long messageId, boolean createDir) {
        return getImagePath(String.format("mm_msg_%s_image.jpg", messageId.toString()), createDir);
    }

    /**
     * For example, artworkId "abc" gives mm_media_abc_image.jpg, resolved with createDir false.
     */
    public static String getMediaImagePath(String artworkId) {
        return getInternalImagePath(String.format("mm_media_%s_image.jpg", artworkId));
    }

    public static String getImagePath(String fileName, boolean createDir) {
        String path;

        Context application = MMApplication.getInstance();

        // createDir forces the internal files directory, the same path used when external storage
        // is not mounted; its Pictures subfolder is created here. Either way the file sits in a
        // Pictures subfolder.
        if (createDir || ! isExternalStorageMounted()) {
            path = application.getFilesDir() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + fileName;
            // The parent folders are created only on this internal branch; getExternalFilesDir on
            // the other branch creates its own directory.
            new File(path).getParentFile().mkdirs();
        } else {
            path = application.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + fileName;
        }

        return path;
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies the stream in 1024-byte chunks. It returns true only after all bytes have been
     * written and flushed; any exception is logged and yields false.
     */
    public static boolean writeStreamToFile(File destinationFile, InputStream streamToRead) {
        boolean written = false;

        try {
            File dir = destinationFile.getParentFile();
            // getParentFile() is null for a bare file name with no directory part, so nothing is
            // created in that case.
            if (dir != null) {
                dir.mkdirs();
            }

            OutputStream output = new FileOutputStream(destinationFile);
            try {
                byte[] buffer = new byte[1024];
                int read;

                while ((read = streamToRead.read(buffer)) != -1) {
                   output.write(buffer, 0, read);
                }

                output.flush();
                written = true;
            } finally {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The input stream is closed in every case, including a failed open of the output.
            // Callers therefore must not reuse streamToRead after this call.
            try {
                streamToRead.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        return written;
    }

    /**
     * Passes createDir false, so the file goes to external app storage when it is mounted and to
     * internal storage only when it is not.
     */
    public static String getInternalImagePath(String fileName) {
        return getImagePath(fileName, false);
    }
}
