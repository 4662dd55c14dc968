/*
 * Uploads one message's media to the server's upload-media endpoint as a Runnable and records the
 * outcome. run resolves the media path (downloading, square-cropping and saving remote art first),
 * checks the local file, marks the message row as uploading, posts a multipart request through
 * postMultipart, then writes the final state to the messages table. Each outcome is also sent to
 * the analytics tracker. On failure it asks DBIntentService to mark the message failed and
 * broadcasts a result intent carrying an error code.
 */
package com.brimevan.android.background;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.database.DatabaseHelper;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.ImageStorage;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.MessageConstants;
import com.brimevan.android.services.DBIntentService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MediaUploadTask implements Runnable {



    public static final String TAG = MediaUploadTask.class.getName();


    // Data
    protected String uploadId;
    /**
     * Reassigned in run to the local file written by downloadNetworkArt, or null if that download
     * failed; updateMessageState stores whatever it holds at call time.
     */
    protected String mediaPath;
    protected boolean isRetry;
    protected long messageId;

    protected String videoId = null;
    protected String videoType = null;
    protected String mediaTag = null;


    public MediaUploadTask(String upId, String imagePath, boolean retry, long msgId,String VideoId,String VideoType,String Tag) {
        uploadId = upId;
        mediaPath = imagePath;
        isRetry = retry;
        messageId = msgId;
        videoId=VideoId;
        videoType=VideoType;
        mediaTag=Tag;


    }
    /**
     * Returns the HTTP status code, or 0 when any exception is thrown; since 0 never equals
     * HTTP_OK, run treats it as a failed upload.
     */
    private static int postMultipart(String urlString, MultipartEntity entity) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // Read timeout is 10 s and connect timeout 15 s; a timeout surfaces as an exception
            // and yields 0.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.addRequestProperty("Content-length", entity.getContentLength()+"");
            // The multipart boundary lives in the entity's Content-Type value, so this header must
            // match the body that writeTo produces.
            conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

            OutputStream os = conn.getOutputStream();
            entity.writeTo(conn.getOutputStream());
            os.close();
            conn.connect();

            // Reading the response code waits for the server to answer the written body.
            return conn.getResponseCode();
        }
        catch (Exception e) {
            Log.e(TAG,"multipart post error " + e + "(" + urlString + ")");
        }
        finally {
            // Disconnect runs on both the success and the exception path, after the status code
            // has been read.
            if(conn != null)
                conn.disconnect();
        }

        return 0;
    }
    /**
     * Crops the centre square of the bitmap, e.g. 400x300 gives size 300, left (400-300)/2 = 50,
     * top 0; a 300x400 bitmap gives left 0, top 50.
     */
    public static Bitmap cropSquare(Bitmap srcBmp,String path)
    {
        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();
        // square of the shorter edge, centered on the longer one
        int size = height > width ? width : height;
        int left = (width - height) / 2 < 0 ? 0 : (width - height) / 2;
        int top = (height - width) / 2 < 0 ? 0 : (height - width) / 2;

        return Bitmap.createBitmap(srcBmp, left, top, size, size);
    }
    /**
     * Returns null instead of a File when nothing exists at the path, which run maps to error code
     * 2.
     */
    private File getExistingFile(String filePath) {
        File existingFile = new File(filePath);
        if(!existingFile.exists())
            existingFile = null;
        return existingFile;

    }
    /**
     * Fetches a remote image through the Volley queue, crops it square and saves it as a JPEG;
     * returns the saved file's path, or null on interruption, fetch failure or I/O error.
     */
    private String downloadNetworkArt(String imagePath, Long messageId){
        Bitmap bitmap = null;
        String imageFilePath = ImageStorage.getMediaImagePath("m_" + messageId + "_" +  System.currentTimeMillis());
        DisplayMetrics metrics = MMApplication.getInstance().getResources().getDisplayMetrics();
        // Screen width in density-independent pixels, e.g. 1080 px at density 3.0 gives 360, used
        // as both maximum width and height for the decoded image.
        int screenWidth = (int) ((metrics.widthPixels/metrics.density));
        RequestFuture<Bitmap> future = RequestFuture.newFuture();
        // The future serves as both the success and error listener, so a failed request shows up
        // as an ExecutionException from get.
        ImageRequest request = new ImageRequest(imagePath, future, screenWidth, screenWidth, null, future);
        MMApplication.getRequestQueue().add(request);
        try{
            File imageFile = new File(imageFilePath);
            imageFile.createNewFile();
            // Blocks the calling thread until Volley delivers the bitmap or an error, so this must
            // not run on the main thread.
            bitmap =  future.get();
            if(null != bitmap) {
                Log.e(TAG,"prepareNetworkMediaArt: before: " + bitmap.getWidth() + " " + bitmap.getHeight());
                bitmap=cropSquare(bitmap,imageFilePath);
                Log.e(TAG,"after: " + bitmap.getWidth() + " " + bitmap.getHeight());
                FileOutputStream out = new FileOutputStream(imageFilePath);
                try {
                    // JPEG at quality 80; the stream is closed in finally even if compress throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                } finally {
                    out.close();
                }
            }

        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            return null;
        }catch(FileNotFoundException e){
            return null;
        }catch(IOException e){
            e.printStackTrace();
            return null;
        }finally {
            // The bitmap is already written to disk by this point, so recycling it frees its pixel
            // memory.
            if(bitmap != null){
                bitmap.recycle();
            }
        }
        return imageFilePath;
    }
    /**
     * Updates the message row whose rowid equals messageId. The argument is stored as image_state,
     * media_state is set to UPLOADED on every call, and the current video id, video type and media
     * path are written along with it.
     */
    private void updateMessageState(int imageState) {
        try {
            SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("image_state", imageState);
            contentValues.put("media_state", MessageConstants.UploadStates.UPLOADED);
            contentValues.put("video_id", this.videoId);
            contentValues.put("video_type", this.videoType);
            contentValues.put("image_path", this.mediaPath);
            // A null database skips the write silently, and SQLite errors are only printed, so
            // callers never learn whether the row changed.
            if(db != null)
                db.update("messages", contentValues, "messages.rowid = ?", new String[]{String.valueOf(messageId)});
        } catch (SQLiteException s) {
            s.printStackTrace();
        }
    }

    /**
     * Decodes only the image header to log its size; for a missing or unreadable file
     * BitmapFactory reports -1 for both dimensions.
     */
    private void logImageSize(String filePath){

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);

        // Get the dimensions of the bitmap
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        Log.e(TAG, "resizeImage:  width: " + imageWidth + "" + "height: "+ imageHeight);

    }


    /**
     * Result broadcast keyed by the message row id, with success set to true.
     */
    protected Intent buildBroadcastIntent(boolean isRetry){
        return new Intent(IntentConstants.actionUploadResult)
                .putExtra(IntentConstants.extraRowId, messageId)
                .putExtra(IntentConstants.extraSuccess, true);
    }



    /**
     * Putting extraSuccess again replaces the true set by buildBroadcastIntent, so failure intents
     * carry false plus the error code.
     */
    protected Intent buildBroadcastIntentWithCode(boolean isRetry, int errorCode) {
        return buildBroadcastIntent(isRetry)
                .putExtra(IntentConstants.extraErrorCode, errorCode)
                .putExtra(IntentConstants.extraSuccess, false);
    }





    public String getUploadId() {
        return uploadId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoType() {
        return videoType;
    }

    public long getRowId() {
        return messageId;
    }

    public String getMediaTag() {
        return mediaTag;
    }

    @Override
    public void run() {

        Context context = MMApplication.getInstance();

        File existingImageFile = null;
        String imagePath = null;
        Integer errorCode = null;
        boolean uploadSuccess = false;
        String status;

        try {
            boolean imageReady = true;
            boolean isUrl = true;

            // check file is available
            if (StringUtils.startsWithIgnoreCase(mediaPath, "http")) {
                mediaPath = downloadNetworkArt(mediaPath, messageId);
            }
            if (StringUtils.startsWithIgnoreCase(mediaPath, "https://") || StringUtils.startsWithIgnoreCase(mediaPath, "http://")) {

                isUrl = true;
                imagePath = mediaPath;

            } else {
                isUrl = false;
                imagePath = mediaPath;

                logImageSize(imagePath);
                // A null result from downloadNetworkArt is blank here, so a failed download ends
                // as error code 1.
                if (StringUtils.isBlank(imagePath)) {
                    imageReady = false;
                    errorCode = 1;
                } else {
                    existingImageFile = getExistingFile(imagePath);
                    if (existingImageFile == null) {
                        imageReady = false;
                        errorCode = 2;
                    }
                }
            }
            // The row is marked UPLOADING before the request even when validation already failed;
            // the state written at the end replaces it.
            updateMessageState(MessageConstants.UploadStates.UPLOADING);

            try {
                // Upload exceptions are caught by the inner handler and only leave uploadSuccess
                // false, so they take the normal failure path below, not the outer catch.
                if (imageReady && uploadId != null) {
                    String unsignedUploadUrl = String.format("%s/%s", context.getString(R.string.api_base_url), "upload-media");

                   String uploadUrl = unsignedUploadUrl;
                    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                    multipartEntity.addPart("upload_id", new StringBody(uploadId));

                    if (isUrl) {

                        multipartEntity.addPart("url", new StringBody(imagePath));
                    } else {
                        // The extension is sent as its own part beside the raw file data.
                        String ext = FilenameUtils.getExtension(existingImageFile.getPath());
                        multipartEntity.addPart("ext", new StringBody(ext));
                        multipartEntity.addPart("filedata", new FileBody(existingImageFile));
                    }

                    int imageResult = postMultipart(uploadUrl, multipartEntity);
                    uploadSuccess = imageResult == HttpURLConnection.HTTP_OK;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            status="Image Upload Failure";
            if(uploadSuccess)
            {
                status="Image Upload Success";
            }
        }catch (Exception e){
            // possible upload failure
            e.printStackTrace();
            AnalyticsTracker.getInstance().trackEvent("Send Message","Image Upload Failure");
            Bundle bundle1 = new Bundle();
            bundle1.putString("STATE","Image Upload Failure");
            AnalyticsTracker.getInstance().trackScreenWithBundle("SendMessage",bundle1);

            // delete the local image file if it is not the original path
            if (existingImageFile != null && StringUtils.isNotBlank(imagePath) && !StringUtils.equalsIgnoreCase(mediaPath, imagePath)) {
                existingImageFile.delete();
            }
            updateMessageState(MessageConstants.UploadStates.FAILED);
            context.startService(new Intent(context, DBIntentService.class)
                    .setAction(IntentConstants.actionUpdateMessageState)
                    .putExtra(IntentConstants.extraRowId, messageId)
                    .putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.FAILED)
                    .putExtra(IntentConstants.extraNotify,true));
            // Uses the code set during validation if any, otherwise 3.
            context.sendBroadcast(buildBroadcastIntentWithCode(false, (errorCode != null) ? errorCode : 3));
            return;
        }catch (Throwable t){
            AnalyticsTracker.getInstance().trackEvent("Send Message","Image Upload Failure");
            Bundle bundle1 = new Bundle();
            bundle1.putString("STATE","Image Upload Failure");
            AnalyticsTracker.getInstance().trackScreenWithBundle("SendMessage",bundle1);

            // delete the local image file if it is not the original path
            if (existingImageFile != null && StringUtils.isNotBlank(imagePath) && !StringUtils.equalsIgnoreCase(mediaPath, imagePath)) {
                existingImageFile.delete();
            }
            updateMessageState(MessageConstants.UploadStates.FAILED);
            context.startService(new Intent(context, DBIntentService.class)
                    .setAction(IntentConstants.actionUpdateMessageState)
                    .putExtra(IntentConstants.extraRowId, messageId)
                    .putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.FAILED)
                    .putExtra(IntentConstants.extraNotify,true));
            context.sendBroadcast(buildBroadcastIntentWithCode(false, (errorCode != null) ? errorCode : 3));
            throw t;
        }

        AnalyticsTracker.getInstance().trackEvent("Send Message",status);
        Bundle bundle1 = new Bundle();
        bundle1.putString("STATE",status);
        AnalyticsTracker.getInstance().trackScreenWithBundle("SendMessage",bundle1);

        // delete the local image file if it is not the original path
        if (existingImageFile != null && StringUtils.isNotBlank(imagePath) && !StringUtils.equalsIgnoreCase(mediaPath, imagePath)) {
            existingImageFile.delete();
        }
        // A failed upload also asks DBIntentService to mark the message FAILED with notification
        // enabled; the broadcast below then reports the result to listeners.
        updateMessageState(uploadSuccess ? MessageConstants.UploadStates.UPLOADED : MessageConstants.UploadStates.FAILED);
        if(!uploadSuccess){
            context.startService(new Intent(context, DBIntentService.class)
                    .setAction(IntentConstants.actionUpdateMessageState)
                    .putExtra(IntentConstants.extraRowId, messageId)
                    .putExtra(IntentConstants.extraMessageState, MessageConstants.MessageState.FAILED)
                    .putExtra(IntentConstants.extraNotify,true));}

        if(uploadSuccess)
            context.sendBroadcast(buildBroadcastIntent(false));
        else
            context.sendBroadcast(buildBroadcastIntentWithCode(false, (errorCode != null) ? errorCode : 3));


    }
}
