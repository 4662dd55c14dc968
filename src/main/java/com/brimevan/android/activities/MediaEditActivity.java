/*
 * Extends BaseSongActivity so that media details can be edited and a cover image chosen. When the
 * edit fields lose focus, the album and title are written back to the tagged Media.
 * showImageSourceDialog locks the screen to portrait and offers camera, library or cancel;
 * handleImageChoice starts the camera (request 3) or the image picker (request 1), and
 * onActivityResult passes the resulting file path to cropImage. The request-3 result relies on
 * tmpImagePath, which the camera branch stores before launching. primaryEdit, audioService,
 * loadedMedia and originalImagePath are superclass state shared with these methods.
 */
package com.brimevan.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brimevan.android.R;
import com.brimevan.android.libraries.AnalyticsTracker;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.libraries.UiUtils;
import com.brimevan.android.models.Media;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides shared logic for editing media details and choosing a cover image.
 */
public abstract class MediaEditActivity extends BaseSongActivity {

    @Override
    protected void onEditFocusLost() {
        super.onEditFocusLost();
        Media m = (Media) primaryEdit.getTag(R.id.TAG_MEDIA);
        if (m != null) {
            coverUrls = null;
            String primary = primaryEdit.getText().toString().trim();
            String secondary = secondaryEdit.getText().toString().trim();
            if (StringUtils.isBlank(primary)) {
                primary = m.getAlbum();
            }
            if (StringUtils.isBlank(secondary)) {
                secondary = m.getTitle();
            }
            m.setAlbum(primary);
            primaryEdit.setText(primary);
            m.setTitle(secondary);
            secondaryEdit.setText(secondary);
        }
    }

    /**
     * Displays a dialog asking user to choose from library, take a photo, or cancel.
     *
     * @param context   the current context to display the dialog from
     * @param isCapture whether playback is allowed while the image is being chosen
     */
    protected void showImageSourceDialog(final Context context, final boolean isCapture) {
        // Portrait is held while the dialog is up; both the cancel and the click paths call
        // unlockOrientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (isCapture) {
            // In capture mode, playback is allowed while the choice is made, and the cancel
            // listener withdraws it.
            audioService.setPlaybackAllowed(true);
        }
        final String[] items = new String[]{getString(R.string.button_camera_button), getString(R.string.button_library_button), getString(R.string.button_cancel_button)};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.add_image_dialog_title)).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isCapture) {
                    audioService.setPlaybackAllowed(false);
                }
                unlockOrientation();
            }
        }).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopPlaybackIfActive();
                // Any choice that is not handled (Cancel) cancels the dialog so the cancel listener
                // restores playback state.
                if (!handleImageChoice(dialog, which, isCapture, context)) {
                    dialog.cancel();
                }
                unlockOrientation();
            }
        });
        builder.create().show();
    }

    protected boolean handleImageChoice(DialogInterface dialog, int which, boolean isCapture, Context context) {
        boolean handled = false;
        // Index 0 starts camera capture (result code 3), index 1 starts the image picker (result
        // code 1); other indices return false.
        switch (which) {
            case 0:
                AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "Change Image", "Add Photo");

                //Create a directory for the photo.
                File albumStorageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // getExternalFilesDir returns null when external storage is unavailable; a
                // Pictures subfolder named after the app is then used instead.
                if (albumStorageDir == null) {
                    albumStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
                }
                if (albumStorageDir != null) {
                    albumStorageDir.mkdirs();
                }
                //The directory could not be created
                if (albumStorageDir != null && !albumStorageDir.exists()) {

                    // If the folder cannot be created, an error is shown instead of starting the
                    // camera, and true is returned so the dialog is not cancelled.
                    UiUtils.showAlertDialog(context, getString(R.string.dir_file_error), getString(R.string.error_sd_card), getString(R.string.button_ok_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }, null, null);
                    handled = true;
                    break;
                }
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                Uri imageFileUri = Uri.fromFile(new File(albumStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg"));
                tmpImagePath = imageFileUri.toString().replace("file://", "");

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                // In capture mode, the media now playing and its current image path are saved
                // before leaving for the camera.
                if (isCapture) {
                    if (audioService != null) {
                        loadedMedia = audioService.getCurrentMedia();
                        if (loadedMedia != null) {
                            originalImagePath = loadedMedia.getImagePath();
                        }
                    }
                }

                // The photo is written to imageFileUri through EXTRA_OUTPUT, and the result
                // returns as request 3.
                startActivityForResult(cameraIntent, 3);
                dialog.dismiss();
                handled = true;
                break;
            case 1:
                AnalyticsTracker.getInstance().trackEventWithLabel("Send Message", "Change Image", "Add Photo");
                AnalyticsTracker.getInstance().trackMessage("AddPhoto");
                // Same capture-mode bookkeeping as the camera branch.
                if (isCapture) {
                    if (audioService != null) {
                        loadedMedia = audioService.getCurrentMedia();
                        if (loadedMedia != null) {
                            originalImagePath = loadedMedia.getImagePath();
                        }
                    }
                }
                Intent choosePhotoIntent = MessengerUtils.createImagePickerIntent(context);
                // The picked image comes back as request 1.
                startActivityForResult(choosePhotoIntent, 1);
                dialog.dismiss();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri p = intent == null ? null : intent.getData();
                    if (p != null) {
                        cropImage(p.toString().replace("file://", ""));
                    }
                }
                break;
            case 4:
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    cropImage(tmpImagePath);
                }
                break;
        }
    }
}
