/*
 * Loads the picture of an Image row into an ImageView on a background task. loadImage records
 * which Uri each view now shows and starts a decode. When the decode finishes, the bitmap is shown
 * only if the view still wants that Uri. If the bytes cannot be read, the worker asks the
 * downloader service once per Uri. When the service changes the row, the list rebinds and
 * loadImage runs again.
 */
package com.soltador.ir.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.soltador.ir.service.SKFDownloaderIntentService;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Shows the image bytes the content provider keeps for Image rows. Bytes not there yet are asked
 * from SKFDownloaderIntentService; its change notification on the row Uri makes the caller load
 * the image again.
 */
public class ImageWorker {

    /**
     * Used on background threads to open streams and to start the service.
     */
    private Context mContext;

    /**
     * The Uri each view was last asked to show, so a decode finishing for a view since rebound to
     * another row is not shown there. Weak keys let recycled views go.
     */
    private Map<ImageView, Uri> mViewUris = new WeakHashMap<ImageView, Uri>();

    /**
     * Uris whose bytes were already asked for. The sync notifies even when its download fails, so
     * asking again on every change would loop.
     */
    private Set<Uri> mRequestedUris = new HashSet<Uri>();

    public ImageWorker(Context context) {
        mContext = context;
    }

    /**
     * Loads the bytes of an Image row Uri, for example Image.URI/42, into the view.
     */
    public void loadImage(Uri uri, ImageView imageView) {
        // A view rebound to another row drops the old picture at once; the same row keeps it while
        // it is decoded again, so reloads don't flicker.
        if (!uri.equals(mViewUris.put(imageView, uri))) {
            // put returns the previous Uri, which is null on a view's first bind, so a new view is
            // cleared as well.
            imageView.setImageDrawable(null);
        }
        // Nothing is cached, so every bind decodes again from the provider.
        new BitmapWorkerTask(uri, imageView).execute();
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private final Uri mUri;
        private final ImageView mImageView;

        public BitmapWorkerTask(Uri uri, ImageView imageView) {
            mUri = uri;
            mImageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            InputStream in = null;
            try {
                // SKFContentProvider.openFile serves the file "__<id>"; it is missing until the
                // bytes have been synced.
                in = mContext.getContentResolver().openInputStream(mUri);
                // decodeStream returns null for bytes it cannot decode, which onPostExecute treats
                // like missing bytes.
                return BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException e) {
                return null;
            } finally {
                IOUtils.closeQuietly(in);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                // Missing or undecodable bytes are asked for once per Uri.
                if (mRequestedUris.add(mUri)) {
                    SKFDownloaderIntentService.runIntentInServiceWithWakeLock(mContext,
                            new Intent(SKFDownloaderIntentService.ACTION_SYNC_IMAGE_BYTES).setData(mUri));
                }
            } else if (mUri.equals(mViewUris.get(mImageView))) {
                mImageView.setImageBitmap(bitmap);
            }
        }

    }

}
