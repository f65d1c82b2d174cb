/*
 * Saves an image's bytes from an input stream into a file in the app's external files directory.
 * It then records that file and a thumbnail on the matching Image row. download fills
 * mLocalImagePath, and callback takes the row id and the file path, so the row is updated only
 * once the file exists.
 */
package com.solnodor.Network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.Network.Model.Image;
import com.jalrinor.solnodor.Logger;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageDownloader implements Runnable {

    private String mImageUrl;
    private int mImageId;
    private String mFileName;
    /**
     * Absolute path of the saved file. It is set only after the whole stream is copied, so it
     * stays null when download fails.
     */
    private String mLocalImagePath;
    private Context mContext;

    private final static String TAG = Logger.makeLogTag(ImageDownloader.class);

    /**
     * Opens and closes its own Realm instead of borrowing one, because Realm instances are bound
     * to one thread. The thumbnail is built from the file at localFilePath, so that file must
     * exist before this call.
     */
    public void callback(int id, String localFilePath) {

        Realm realm = Realm.getInstance(mContext);
        Image image = realm.where(Image.class).equalTo("id", id).findFirst();
        realm.beginTransaction();
        image.setLocalFilePath(localFilePath);
        // The bitmap is scaled to THUMBNAIL_PICTURE_SIZE and written out by saveThumbnail. The
        // returned path is stored in the same transaction as the original's path.
        Bitmap resized = BitmapHelper.getSizedBitmapFromLocalPath(localFilePath, BitmapHelper.THUMBNAIL_PICTURE_SIZE);
        String thumbnailPath = BitmapHelper.saveThumbnail(resized, mContext, localFilePath);
        image.setThumbnailPath(thumbnailPath);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Only stores its arguments; no file or network work happens here.
     */
    public ImageDownloader(int imageId, String url, String fileName, Context context) {

        mImageId = imageId;
        mImageUrl = url;
        mFileName = fileName;
        mContext = context;
    }

    protected void download(InputStream instream) {

        // A null type gives the root of the app's external files directory. An existing file with
        // the same name is overwritten.
        File imageFile = new File(mContext.getExternalFilesDir(null), mFileName);

        try {

            OutputStream output = new FileOutputStream(imageFile);

            byte data[] = new byte[1024];
            int read;

            // Copies in 1024-byte chunks until read returns -1 at the end of the stream. Each
            // write uses the count actually read, since the last chunk is usually shorter.
            while ((read = instream.read(data)) != -1) {

                output.write(data, 0, read);
            }

            mLocalImagePath = imageFile.getAbsolutePath();

            output.close();
            instream.close();
        }
        catch(Exception ex){

            // Errors are only logged. The caller gets no signal other than mLocalImagePath staying
            // unset.
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void run() {
    }
}
