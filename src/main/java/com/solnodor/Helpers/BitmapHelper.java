/*
 * Loads, downsizes, rotates, circle-crops and saves JPEG bitmaps for pictures. Loaders first
 * decode bounds only to pick a sample size, then decode the reduced pixels. The save helpers build
 * a file name from a timestamp or an MBClient.md5 digest and pass it to saveBitmap. saveBitmap
 * writes into the app's external files directory and returns the absolute path, or null on
 * failure.
 */
package com.solnodor.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.solnodor.Network.MBClient;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class BitmapHelper {

    /**
     * Upper limit in pixels for each side of the bitmap from getFullSizeBitmapFromPath, and the
     * divisor used to pick its sample size.
     */
    public static final int FULL_PICTURE_SIZE = 640;
    public static final int THUMBNAIL_PICTURE_SIZE = 100;
    public static final String IMAGE_FILE_EXTENSION = ".jpeg";

    private static final String TAG = "BitmapHelper";

    /**
     * Returns a center crop at most 640 pixels on each side, rotated to match the file's Exif
     * orientation. Example: for a 3000x2000 file the sample size is min(4, 3) = 3. Both decoded
     * sides stay above 640, so extractThumbnail crops to 640x640. For an image under 640 on a side
     * the quotient is 0, which BitmapFactory treats like 1.
     */
    public static Bitmap getFullSizeBitmapFromPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        int width = options.outWidth;
        int height = options.outHeight;

        int size = Math.min(width / FULL_PICTURE_SIZE, height / FULL_PICTURE_SIZE);

        options.inJustDecodeBounds = false;
        options.inSampleSize = size;

        Bitmap source = BitmapFactory.decodeFile(path, options);
        Bitmap b = ThumbnailUtils.extractThumbnail(source, source.getWidth() < FULL_PICTURE_SIZE ? source.getWidth() : FULL_PICTURE_SIZE , source.getHeight() < FULL_PICTURE_SIZE ? source.getHeight() : FULL_PICTURE_SIZE);

        try {
            // Orientation is read from the file because the decoded bitmap carries none; if
            // reading fails, the unrotated crop is still returned.
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = exifToDegrees(orientation);

            Matrix rotationMatrix = new Matrix();

            // Normal and mirrored orientations map to 0 degrees, so they still pass here and get a
            // new, unrotated copy.
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                rotationMatrix.preRotate(rotation);
                b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), rotationMatrix, true);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            Crashlytics.logException(e);
        }
        return b;
    }

    public static Bitmap getBitmapFromLocalPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Uses the same bounds-then-sample decode without crop or rotation, so the result is not
     * capped at maxSize. maxSize must be positive because it divides both sides.
     */
    public static Bitmap getSizedBitmapFromLocalPath(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        int width = options.outWidth;
        int height = options.outHeight;

        int size = Math.min(width / maxSize, height / maxSize);

        options.inJustDecodeBounds = false;
        options.inSampleSize = size;

        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Fits the bitmap to a maxSize square and masks it to a circle on a transparent background;
     * null input gives null.
     */
    public static Bitmap getCircleBitmap(Bitmap srcBitmap, int maxSize) {
        if (srcBitmap == null) {
            return null;
        }

        // Scales so the shorter side equals maxSize while keeping the aspect ratio. Example:
        // 200x100 with maxSize 50 gives factor 2 and a 100x50 bitmap.
        if (!(srcBitmap.getWidth() == maxSize && srcBitmap.getHeight() == maxSize)) {
            float smallest = Math.min(srcBitmap.getWidth(), srcBitmap.getHeight());
            float factor = smallest / maxSize;
            srcBitmap = Bitmap.createScaledBitmap(srcBitmap, (int) (srcBitmap.getWidth() / factor), (int) (srcBitmap.getHeight() / factor), false);
        }

        Bitmap output = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, maxSize, maxSize);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#ff000000"));
        canvas.drawCircle(maxSize / 2, maxSize / 2, maxSize / 2, paint);
        // SRC_IN keeps bitmap pixels only where the opaque circle was drawn. The source rect takes
        // the top-left maxSize square of the scaled bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(srcBitmap, rect, rect, paint);

        return output;
    }

    /**
     * Writes the bitmap at JPEG quality 100, overwriting any file with the same name. Returns the
     * path only if compression succeeds and the file exists; otherwise it returns null, and any
     * Throwable is logged and reported.
     */
    public static String saveBitmap(Bitmap bitmap, Context context, String fileName) {
        File file = new File(context.getExternalFilesDir(null), fileName);

        try {
            OutputStream os = new FileOutputStream(file);

            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                if (file.exists()) {
                    os.close();
                    return file.getAbsolutePath();
                }
            }
            os.close();

        } catch (Throwable e) {
            Log.e(TAG, e.getMessage(), e);
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Returns false for null or empty paths, for missing files, and when the delete itself fails.
     */
    public static boolean deletePictureAtPath(String path) {
        if (path != null && !path.equals("")) {
            File fileToDelete = new File(path);
            if (fileToDelete.exists()) {
                return fileToDelete.delete();
            }
        }
        return false;
    }

    /**
     * Crops and scales the source to 100x100. The name is derived from the source file name rather
     * than the clock, so repeating it for the same name targets the same file.
     */
    public static String saveThumbnail(Bitmap source, Context context, String sourceFileName) {
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(source, THUMBNAIL_PICTURE_SIZE, THUMBNAIL_PICTURE_SIZE);
        String name = generateThumbnailName(sourceFileName) + IMAGE_FILE_EXTENSION;
        return saveBitmap(bitmap, context, name);
    }

    public static String saveChildPicture(Bitmap bitmap, Context context) {
        String name = generateChildPictureName() + IMAGE_FILE_EXTENSION;
        return saveBitmap(bitmap, context, name);
    }

    public static String saveMilestonePicture(Bitmap bitmap, Context context, int milestoneId) {
        String name = generateMilestonePictureName(milestoneId) + IMAGE_FILE_EXTENSION;
        return saveBitmap(bitmap, context, name);
    }

    public static String generatePictureName(String url) {
        return "picture_" + MBClient.md5(url);
    }

    /**
     * Names depend on the current millisecond, so two calls in the same millisecond yield the same
     * name.
     */
    public static String generateChildPictureName() {
        return "child_" + String.valueOf(Calendar.getInstance().getTimeInMillis());
    }

    public static String generateMilestonePictureName(int milestoneId) {
        return "milestone_" + String.valueOf(Calendar.getInstance().getTimeInMillis()) + "_" + String.valueOf(milestoneId);
    }

    public static String generateThumbnailName(String sourceFileName) {
        return "thumbnail_" + MBClient.md5(sourceFileName);
    }

    /**
     * Maps only the three pure rotation codes; every other orientation, including mirrored or
     * transposed ones, gives 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        int angle = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            angle = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            angle = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            angle = 270;
        }
        return angle;
    }
}
