/*
 * Builds an image of text drawn over a cover, then uploads it through MediaUploadTask. run loads
 * the cover with Picasso, falling back to a bundled default cover. It renders imageText's text in
 * an off-screen view and draws both onto one width-by-height bitmap. It then saves that bitmap as
 * a JPEG to imageText.outputPath. Only a successful save leads to the parent's run; otherwise a
 * coded intent is broadcast instead.
 */
package com.brimevan.android.background;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.brimevan.android.MMApplication;
import com.brimevan.android.R;
import com.brimevan.android.libraries.MessengerUtils;
import com.brimevan.android.models.ImageText;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * <code>TextImageRenderer</code> causes the creation of an overlay image and the merging of two images.
 *
 * @see com.brimevan.android.background.MediaUploadTask
 */
public class TextImageRenderer extends MediaUploadTask {
	private ImageText imageText;
	/**
	 * Kept in a field so run's finally block can free the drawing cache after the text bitmap has
	 * been drawn.
	 */
	private FrameLayout container;

	public TextImageRenderer(String uploadId, boolean retry, long rowId, ImageText imageText, String pageId, String tag, String message) {
		// imageText.outputPath is handed to the parent as the upload path, and saveBitmap writes
		// the merged image to that same file.
		super(uploadId, imageText.outputPath, retry, rowId, pageId, tag, message);
		this.imageText = imageText;
	}
	
	/**
	 * Lays out an EditText in a frame of imageText.width by imageText.height pixels, offset by x and
	 * y, and returns the frame's drawing cache.
	 */
	private Bitmap renderBitmap(Context context) {
		this.container = new FrameLayout(context);
		this.container.setLayoutParams(new ViewGroup.LayoutParams(this.imageText.width, this.imageText.height));
		FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(this.imageText.width, this.imageText.height);
		f.leftMargin = this.imageText.x;
		f.topMargin = this.imageText.y;

		EditText content = new EditText(context);
		content.setSingleLine(false);
		content.setLayoutParams(f);
		content.setBackgroundColor(Color.TRANSPARENT);
		content.setPadding(0, 0, 0, 0);

		String fontFamily = this.imageText.fontName;
		if (fontFamily != null) {
			content.setTypeface(Typeface.createFromAsset(MMApplication.getInstance().getAssets(), fontFamily));
		}

		// Text size is in raw pixels, taken straight from imageText.scale.
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.imageText.scale);
		content.setText(this.imageText.text);
		content.setTextColor(this.imageText.textColor);
		content.setGravity(Gravity.CENTER_HORIZONTAL);

		this.container.addView(content);

		// A view never attached to a window has no size. Measuring with EXACTLY specs and laying
		// out at 0,0 gives the frame its full width and height before the drawing cache is built.
		this.container.measure(View.MeasureSpec.makeMeasureSpec(this.imageText.width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(this.imageText.height, View.MeasureSpec.EXACTLY));
		this.container.layout(0, 0, this.imageText.width, this.imageText.height);

		this.container.buildDrawingCache();
		return this.container.getDrawingCache();
	}

	/**
	 * Returns whatever compress reports, or false if the output file can't be opened.
	 */
	private boolean saveBitmap(Bitmap b) {
		boolean result = false;

		FileOutputStream out = null;
		try {
			File f = new File(this.imageText.outputPath);
			out = new FileOutputStream(f);
			result = b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return result;
	}

	@Override
	public void run() {
		// Views built in renderBitmap may create Handlers, which need a Looper on this thread, so
		// one is prepared here if the worker thread has none.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}

		Context context = MMApplication.getInstance();
		Picasso picasso = Picasso.with(context);

		RequestCreator r;
		Bitmap baseBmp = null;
		Bitmap loadedBmp = null;
		Bitmap newBmp = null;

		// A blank coverPath falls back to the bundled default cover.
		if (StringUtils.isBlank(this.imageText.coverPath)) {
			r = picasso.load(R.drawable.default_cover);
		} else {
			r = picasso.load(MessengerUtils.toUri(this.imageText.coverPath));
		}

		try {
			// This first fetch runs only for a given cover. If it throws IOException, r is
			// switched to the default cover so the load below still has an image.
			if (StringUtils.isNotBlank(this.imageText.coverPath)) {
				baseBmp = r.resize(this.imageText.width, this.imageText.height).centerCrop().get();
			}
		} catch (IOException ex) {
			r = picasso.load(R.drawable.default_cover);
		}

		boolean success = false;

		try {
			// Loads again from r, which is now either the given cover or the default, scaled and
			// center-cropped to the output size.
			baseBmp = r.resize(this.imageText.width, this.imageText.height).centerCrop().get();
			loadedBmp = renderBitmap(context);
			// ARGB_8888 uses 4 bytes per pixel, so a 640 by 640 output needs 1,638,400 bytes.
			// Large sizes can therefore raise the OutOfMemoryError caught below.
			newBmp = Bitmap.createBitmap(this.imageText.width, this.imageText.height, Bitmap.Config.ARGB_8888);

			final Resources res = context.getResources();
			final BitmapDrawable d1 = new BitmapDrawable(res, baseBmp);
			final BitmapDrawable d2 = new BitmapDrawable(res, loadedBmp);

			d1.setBounds(0, 0, this.imageText.width, this.imageText.height);
			d2.setBounds(0, 0, this.imageText.width, this.imageText.height);

			final Canvas c = new Canvas(newBmp);
			// Draw order matters: the cover goes first and the text layer, with its transparent
			// background, goes on top.
			d1.draw(c);
			d2.draw(c);

			success = saveBitmap(newBmp);
		} catch (IOException ex) {
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		} finally {
			// The text layer and the merged image are both recycled here, after saving, so neither
			// may be used once run moves on.
			if (loadedBmp != null) {
				loadedBmp.recycle();
			}

			if (newBmp != null) {
				newBmp.recycle();
			}

			if (this.container != null) {
				this.container.destroyDrawingCache();
				this.container = null;
			}
		}

		// The upload in super.run reads the file that saveBitmap just wrote.
		if (success) {
			super.run();
		} else {
			// Skips the upload and broadcasts the parent's intent built with true and code 100.
			context.sendBroadcast(buildBroadcastIntentWithCode(true, 100));
		}
	}
}
