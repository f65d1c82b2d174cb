package com.solnodor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.jalrinor.solnodor.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings a picture picked from the gallery or another app into a file of this app, so that the
 * crop screen can work on a local copy.
 */
public class ImagePickerHelper {

    private final static String TAG = Logger.makeLogTag(ImagePickerHelper.class);

    private Context mContext;

    public ImagePickerHelper(Context context) {
        mContext = context;
    }

    /**
     * The file-system path of the picture from the MediaStore DATA column, or null when the
     * provider gives none.
     */
    public String getFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        try {
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (cursor.moveToFirst() && columnIndex >= 0) {
                    path = cursor.getString(columnIndex);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return path;
    }

    /**
     * Reads the picture behind the uri (for example one kept in the cloud) into a file under the
     * app's external files directory. Returns that file's path, or null when it cannot be read.
     */
    public String downloadImage(Uri uri) {
        File imageFile = new File(mContext.getExternalFilesDir(null), "picked_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream input = mContext.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }
            copy(input, new FileOutputStream(imageFile));
            return imageFile.getAbsolutePath();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Copies the file at src over the file at dest. A failure is only logged.
     */
    public void copyPhoto(String src, String dest) {
        try {
            copy(new FileInputStream(src), new FileOutputStream(dest));
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    private void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte data[] = new byte[8192];
            int read;
            while ((read = input.read(data)) != -1) {
                output.write(data, 0, read);
            }
        } finally {
            input.close();
            output.close();
        }
    }
}
