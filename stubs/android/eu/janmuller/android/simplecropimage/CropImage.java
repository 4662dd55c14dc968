// Stand-in for SimpleCropImage's CropImage: centre-crops the image to the asked aspect, no crop UI.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    /** Result extra: the Uri (file://) of the written crop. */
    public static final String CROPPED_URI = "cropped-uri";
    private static final int IMAGE_MAX_SIZE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        File out = null;
        try {
            out = crop(intent.getStringExtra(IMAGE_PATH), intent.getBooleanExtra(SCALE, false),
                    intent.getIntExtra(ASPECT_X, 0), intent.getIntExtra(ASPECT_Y, 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (out != null) {
            setResult(RESULT_OK, new Intent().putExtra(CROPPED_URI, Uri.fromFile(out)));
        } else {
            // Any failure to read, decode or write the image, or a missing path, ends here as a
            // cancelled result.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private InputStream open(String path) throws Exception {
        return path.startsWith("content:") ? getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path);
    }

    private File crop(String path, boolean scale, int aspectX, int aspectY) throws Exception {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (scale) {
            options.inJustDecodeBounds = true;
            InputStream in = open(path);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            int side = Math.max(options.outWidth, options.outHeight);
            int sample = 1;
            while (side / (sample * 2) >= IMAGE_MAX_SIZE) {
                sample *= 2;
            }
            options.inSampleSize = sample;
        }
        InputStream in = open(path);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Where the library lets the user drag a crop box, this keeps the largest centred box of
        // the asked ratio. A 4000x3000 bitmap at 1:1 becomes 3000x3000, starting at x=500. With no
        // ratio, the whole bitmap is kept.
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                w = (int) ((long) h * aspectX / aspectY);
            } else {
                h = (int) ((long) w * aspectY / aspectX);
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getFilesDir();
        }
        dir.mkdirs();
        File out = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        OutputStream os = new FileOutputStream(out);
        try {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } finally {
            os.close();
        }
        return out;
    }
}
