/*
 * Runs on a background thread to prepare a media message for sending. It finds a Media either in a
 * Bundle parcelable or in the application's media list, then records it through
 * MessengerUtils.insertMediaMessage. When the image path is a web address, it downloads the image,
 * scales it to the screen width and stores it as a local JPEG. doInBackground passes its params to
 * prepareMedia, which calls downloadImage, and the task's result is {media, rowId} or null.
 */
package com.brimevan.android.background;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.brimevan.android.MMApplication;
import com.brimevan.android.libraries.IntentConstants;
import com.brimevan.android.libraries.ImageStorage;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.models.Media;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

/**
 * <code>MediaDownloadTask</code> manages the download of a media message.
 *
 * @see android.os.AsyncTask
 */
public class MediaDownloadTask extends AsyncTask<Object, Void, Object[]> {

	/**
	 * Returns true only when the fetched bitmap was written to dst. On any failure the media's
	 * image path is set to null, while its comment keeps the original URL set below.
	 */
	private boolean downloadImage(Media media, Long rowId) {
		boolean result = false;
		Bitmap bmp = null;
		FileOutputStream out = null;
		String dst = ImageStorage.getMediaImagePath("m_" + rowId + "_" + System.currentTimeMillis());

		DisplayMetrics displaymetrics = MMApplication.getInstance().getResources().getDisplayMetrics();
		// This width is in density-independent pixels: a screen 1080 pixels wide at density 3.0
		// gives 360, which caps both decoded dimensions of the request.
		int screenWidth = (int) (displaymetrics.widthPixels / displaymetrics.density);

		media.setComment(media.getImagePath());

		RequestFuture<Bitmap> future = RequestFuture.newFuture();
		ImageRequest request = new ImageRequest(media.getImagePath(), future, screenWidth, screenWidth, null, future);
		MMApplication.getRequestQueue().add(request);

		try {
			// Blocks this worker thread until Volley delivers the bitmap. Request errors arrive as
			// ExecutionException and leave result false.
			bmp = future.get();
			out = new FileOutputStream(dst);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			media.setImagePath(dst);
			result = true;
		} catch (InterruptedException ex) {
		} catch (ExecutionException ex) {
		} catch (FileNotFoundException ex) {
		} catch (IOException ex) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
			if (bmp != null) {
				bmp.recycle();
			}
		}

		if (!result) {
			media.setImagePath(null);
		}

		return result;
	}

	/**
	 * params[0] must be a Bundle or null. With a null Bundle, media stays null and no result array
	 * is built.
	 */
	protected Object[] prepareMedia(Object... params) {
		Object[] result = null;

		Media media = null;
		Bundle bundle = (Bundle) params[0];
		if (bundle != null) {
			media = bundle.getParcelable(IntentConstants.extraMedia);
			if (media == null) {
				MMApplication app = (MMApplication) MMApplication.getInstance().getApplicationContext();
				ArrayList<Media> list = app.getMediaList(0);
				if (list != null) {
					// extraIndex defaults to 0, so a Bundle with neither media nor an index picks
					// the first list entry.
					media = list.get(bundle.getInt(IntentConstants.extraIndex, 0));
				}
			}
		}

		Long rowId = MessengerUtils.insertMediaMessage(media);
		// A null or -1 row id makes the method return null.
		if ((media != null) && (rowId != null) && (rowId != -1L)) {
			media.setFileName("out_" + System.currentTimeMillis());

			// startsWith("http") also matches https. The download's return value is ignored, so a
			// failed fetch still yields a result whose image path is null.
			if ((media.getImagePath() != null) && media.getImagePath().startsWith("http")) {
				downloadImage(media, rowId);
			}

			result = new Object[]{media, rowId};
		}

		return result;
	}

	@Override
	protected Object[] doInBackground(Object... params) {
		return prepareMedia(params);
	}
}
