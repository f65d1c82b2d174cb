// Stand-in for eu.janmuller.android.simplecropimage.CropImage (simple-crop-image-lib, not served by
// any registry): a crop screen without a picker. At once it crops the image at IMAGE_PATH to the
// centred largest region of the asked aspect (aspectX:aspectY; the whole image without one),
// scales it to outputX x outputY when SCALE is set and both are given, writes it back over the
// same file as JPEG and returns that path under IMAGE_PATH with RESULT_OK (RESULT_CANCELED when
// the image cannot be read or written).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";

    private static final String TAG = "CropImage";
    /** Longest side the image is read at, as the library's crop screen reads it. */
    private static final int IMAGE_MAX_SIZE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in.getStringExtra(IMAGE_PATH);
        Bitmap cropped = path == null ? null : crop(path, in.getIntExtra("aspectX", 0), in.getIntExtra("aspectY", 0),
                in.getBooleanExtra(SCALE, false), in.getIntExtra("outputX", 0), in.getIntExtra("outputY", 0));
        if (cropped != null && save(cropped, path)) {
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static Bitmap crop(String path, int aspectX, int aspectY, boolean scale, int outputX, int outputY) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > IMAGE_MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap image = decode(path, options);
        if (image == null) {
            Log.e(TAG, "cannot read " + path);
            return null;
        }
        int w = image.getWidth(), h = image.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) {
                w = Math.max(1, h * aspectX / aspectY);
            } else {
                h = Math.max(1, w * aspectY / aspectX);
            }
        }
        Bitmap result = Bitmap.createBitmap(image, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
        if (scale && outputX > 0 && outputY > 0) {
            result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
        }
        return result;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean save(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + path, e);
            return false;
        }
    }
}
