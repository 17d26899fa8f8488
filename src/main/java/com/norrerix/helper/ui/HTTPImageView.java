/*
 * ImageView that shows an image from a URL, keeping a week-long file cache keyed by the SHA-1 of
 * the URL. loadHTTPImage shows a fresh cached bitmap directly on the calling thread. Otherwise an
 * AsyncTask downloads and decodes the bytes in the background, then on the UI thread shows the
 * bitmap and stores it in the cache as PNG for later calls. Failures at any step are printed and
 * leave the current image in place.
 */
package com.norrerix.helper.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norrerix.helper.FileHelper;
import com.norrerix.helper.NetworkHelper;
import com.norrerix.helper.Utils;

import java.io.ByteArrayOutputStream;

public class HTTPImageView extends ImageView {

    private FileHelper fileHelper;
    /**
     * One week in milliseconds: 60 × 60 × 24 × 7 × 1000 = 604,800,000, which still fits in an int.
     */
    private final static int CACHE_LIFETIME = 60 * 60 * 24 * 7 * 1000;

    public HTTPImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fileHelper = new FileHelper(context);
    }

    public HTTPImageView(Context context) {
        super(context);
        fileHelper = new FileHelper(context);
    }

    public void loadHTTPImage(String url) {
        String cache_filename = Utils.sha1(url);
        // A cache file older than CACHE_LIFETIME counts as absent, so the image is downloaded
        // again.
        if (fileHelper.cacheFileExists(cache_filename, CACHE_LIFETIME)) {
            try {
                Bitmap bitmap = fileHelper.readCacheBitmap(cache_filename);
                this.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else new DownloadImageTask(this, fileHelper, cache_filename).execute(url);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        FileHelper fileHelper;
        String filename;

        public DownloadImageTask(ImageView bmImage, FileHelper fileHelper, String filename) {
            this.bmImage = bmImage;
            this.fileHelper = fileHelper;
            this.filename = filename;
        }

        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            NetworkHelper networkHelper = new NetworkHelper();
            Bitmap image = null;
            try {
                ByteArrayOutputStream ibytes = networkHelper.downloadFile(url);
                byte[] bitmapdata = ibytes.toByteArray();
                image = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return image;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                bmImage.setImageBitmap(result);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG ignores the quality argument, so the cached file is a lossless re-encoding
                // of the decoded bitmap rather than the downloaded bytes.
                result.compress(Bitmap.CompressFormat.PNG, 100, baos);
                try {
                    fileHelper.writeCacheFile(filename, baos.toByteArray());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
