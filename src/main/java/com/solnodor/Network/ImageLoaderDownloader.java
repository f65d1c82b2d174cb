/*
 * Downloads one remote image through the shared Universal Image Loader and records where it was
 * saved on the Realm Image row with the given id. run only starts the asynchronous load. When the
 * listener reports completion, the bitmap is written to local storage under the supplied file
 * name, and callback then builds a thumbnail and stores both paths on the row in one transaction.
 * Failures and cancellations are only logged, so the row keeps whatever paths it already had.
 */
package com.solnodor.Network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.solnodor.BuildConfig;
import com.solnodor.Helpers.BitmapHelper;
import com.solnodor.ImageLoaderImpl;
import com.solnodor.Network.Model.Image;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.realm.Realm;

public class ImageLoaderDownloader implements Runnable {

    private String mLocalImagePath;
    private Context mContext;
    private ImageLoader imageLoader;
    private final String mFileName;
    private final String mImageUrl;
    private final int mImageId;

    /**
     * A null path means the bitmap save failed, and nothing is touched. The thumbnail is built and
     * written before the lookup result is checked, so the file is created even when no Image row
     * with this id exists. The Realm instance is opened and closed within this call, on whichever
     * thread runs it.
     */
    public void callback(int imageId, String localFilePath) {
        if (localFilePath != null) {
            Realm realm = Realm.getInstance(mContext);
            Image image = realm.where(Image.class).equalTo("id", imageId).findFirst();
            Bitmap bm = BitmapHelper.getSizedBitmapFromLocalPath(localFilePath, BitmapHelper.THUMBNAIL_PICTURE_SIZE);
            String thumbnailPath = BitmapHelper.saveThumbnail(bm, mContext, localFilePath);
            if (image != null) {
                realm.beginTransaction();
                image.setLocalFilePath(localFilePath);
                // If the thumbnail save fails, the new local file path is still committed and the
                // previous thumbnail path stays on the row.
                if (thumbnailPath != null) {
                    image.setThumbnailPath(thumbnailPath);
                }
                realm.commitTransaction();
            }
            realm.close();
        }
    }

    public ImageLoaderDownloader(int imageId, String url, String fileName, Context context) {
        this.mImageId = imageId;
        this.mImageUrl = url;
        if (BuildConfig.VERSION_NAME.contains("dev")) {
            this.mImageUrl.replace("https://test.api.example", "https://api.example");
        }
        this.mFileName = fileName;
        this.mContext = context;
    }

    private void load() {
        // With a null URL no request is made, and callback never runs for this image.
        if (mImageUrl != null) {
            ImageLoader imageLoader = ImageLoaderImpl.getImageLoader(mContext);
            // The stored URL is relative; prefixing the API endpoint gives the absolute address
            // the loader fetches. The call returns at once, and results arrive only through the
            // listener below.
            imageLoader.loadImage(MBClient.API_ENDPOINT + mImageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Log.v("+++", "Loading started");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.e("+++", imageUri + " " + failReason.toString());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The full bitmap is saved first, and its path feeds callback, which reads
                    // that file back to make the thumbnail.
                    String localFilePath = BitmapHelper.saveBitmap(loadedImage, mContext, mFileName);
                    callback(mImageId, localFilePath);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Log.e("+++", "Download cancelled " + imageUri);
                }
            });
        }
    }

    @Override
    public void run() {
        load();
    }
}
