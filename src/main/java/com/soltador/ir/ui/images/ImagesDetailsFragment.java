/*
 * Shows the images of one category as swipeable pages, newest first. A CursorLoader queries
 * Image.URI for rows whose category equals mCategory, and ViewPagerAdapter turns each row into a
 * page whose image ImageWorker fills in the background, from a local file or by downloading it.
 * Each page is keyed by a content URI built from its row id; that URI is both the page view's tag
 * and the object the adapter hands to the ViewPager. mPosition follows the selected page, is saved
 * with the instance state and is reapplied after every load. The adapter's methods share one
 * cursor and move it, and updateItem reads whatever row the cursor is on, so callers position it
 * first.
 */
package com.soltador.ir.ui.images;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.Image;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ImagesDetailsFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

    public static final String CATEGORY_KEY = "CATEGORY_KEY";
    public static final String POSITION_KEY = "POSITION_KEY";

    private String mCategory;
    private int mPosition;

    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;

    /**
     * Restarting loader 0 makes onCreateLoader build a new query from the new mCategory, and
     * onLoadFinished then moves the pager to the new mPosition.
     */
    public void swap(String category, int position) {
        mCategory = category;
        mPosition = position;
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing position defaults to 0; without any arguments the "company" category is shown
        // from its first page.
        Bundle args = getArguments();
        if (args != null) {
            mCategory = args.getString(CATEGORY_KEY);
            mPosition = args.getInt(POSITION_KEY, 0);
        } else {
            mCategory = "company";
            mPosition = 0;
        }

        // The saved category and page win over the arguments, so a restart returns to the last
        // page viewed, also after a swap, rather than the one first opened.
        if (savedInstanceState != null) {
            mCategory = savedInstanceState.getString(CATEGORY_KEY);
            mPosition = savedInstanceState.getInt(POSITION_KEY, 0);
        }

        View root = inflater.inflate(R.layout.images_details, container, false);

        mViewPager = (ViewPager) root.findViewById(R.id.pager);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.contacts_page_margin));

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter starts without a cursor, so getCount is 0 and no pages are built until the
        // first load finishes.
        mViewPagerAdapter = new ViewPagerAdapter(getActivity(), null);
        mViewPager.setAdapter(mViewPagerAdapter);

        // If loader 0 already exists, initLoader reuses it and delivers its current cursor instead
        // of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only between onResume and onPause, so mPosition follows the
        // user's selection only while the fragment is resumed.
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mViewPager.setOnPageChangeListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView when the fragment is recreated.
        outState.putString(CATEGORY_KEY, mCategory);
        outState.putInt(POSITION_KEY, mPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pages go with the view: this unregisters their content observers.
        mViewPagerAdapter.swapCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If onDestroyView has already cleared the cursor, swapCursor sees no change and does
        // nothing.
        mViewPagerAdapter.swapCursor(null);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(int position) {
        // Keeping the selected page lets onSaveInstanceState store it and onLoadFinished return to
        // it after a reload.
        mPosition = position;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // These column names must match those read by getPageTitle and updateItem, including
        // "decription" as spelled here.
        String[] projection = new String[] {
                BaseColumns._ID,
                "date_ts",
                "title",
                "decription",
                "location_lowres"
        };
        // Only rows of the current category are loaded, sorted by date_ts descending, so page 0 is
        // the newest image.
        Loader<Cursor> loader = new CursorLoader(
                getActivity(), Image.URI, projection, "category=?",
                new String[] { mCategory }, "date_ts DESC"
        );
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // notifyDataSetChanged inside swapCursor makes the ViewPager ask getItemPosition for each
        // page; pages whose row id is gone get POSITION_NONE and are destroyed.
        mViewPagerAdapter.swapCursor(cursor);
        // Pages that keep their position are not rebuilt, so each page shown is filled again from
        // the new rows.
        for (int i = 0; i < mViewPager.getChildCount(); i++) {
            View page = mViewPager.getChildAt(i);
            int position = mViewPagerAdapter.getItemPosition(page.getTag());
            if (position >= 0) {
                // updateItem reads the cursor's current row, so the cursor is moved to the page's
                // row first.
                cursor.moveToPosition(position);
                mViewPagerAdapter.updateItem(page, (Uri) page.getTag());
            }
        }
        mViewPager.setCurrentItem(mPosition, false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset loader is about to close its cursor, so the adapter must stop reading it.
        mViewPagerAdapter.swapCursor(null);
    }

    /**
     * Builds one page per cursor row and matches pages to rows by id rather than by index, so a
     * page whose row moves after a reload keeps its view.
     */
    private static class ViewPagerAdapter extends PagerAdapter {

        private LayoutInflater mInflater;
        private ImageWorker mImageWorker;
        private Cursor mCursor;
        private Context mContext;

        public ViewPagerAdapter(Context context, Cursor cursor) {
            mContext = context;
            mCursor = cursor;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mImageWorker = new ImageWorker(mContext);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Moves the shared cursor, so callers that rely on its row must reposition it
            // afterwards.
            mCursor.moveToPosition(position);
            return mCursor.getString(mCursor.getColumnIndex("title")).trim();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            mCursor.moveToPosition(position);

            final Uri uri = ContentUris.withAppendedId(Image.URI,
                    mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID)));

            // The Handler is created on the thread running instantiateItem, the UI thread, so
            // onChange runs there and may touch the page's views.
            ContentObserver contentObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    // The row index is looked up again because it may have changed since the page
                    // was built; nothing happens if the row is no longer in the cursor or the page
                    // view is gone.
                    int itemPosition = getItemPosition(uri);
                    View view = container.findViewWithTag(uri);

                    if (itemPosition >= 0 && view != null) {
                        mCursor.moveToPosition(itemPosition);
                        updateItem(view, uri);
                    }
                }

            };

            // With notifyForDescendants set to true, changes to URIs below this item's URI also
            // reach the observer.
            mContext.getContentResolver().registerContentObserver(uri, true, contentObserver);

            View view = mInflater.inflate(R.layout.image_item, container, false);
            view.setTag(uri);
            // Kept on the view so destroyItem can unregister the same observer instance.
            view.setTag(R.id.content_observer, contentObserver);

            updateItem(view, uri);

            container.addView(view);
            // The URI, not the view, is the page's key; isViewFromObject and getItemPosition rely
            // on it.
            return uri;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // findViewWithTag matches the tag by equals, so the URI object passed back by the
            // ViewPager finds the page's view.
            View view = container.findViewWithTag(object);

            mContext.getContentResolver().unregisterContentObserver(
                    (ContentObserver) view.getTag(R.id.content_observer));

            container.removeView(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Compares by identity, which holds because the view's tag is the very Uri instance
            // instantiateItem returned.
            return view.getTag() == object;
        }

        @Override
        public int getCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        /**
         * Scans the cursor from the first row for the URI's id; for ids 9, 7, 5 in that order and
         * a URI ending in 7 it returns 1. On a match the cursor is left on that row; with no
         * cursor, an empty cursor or no match it returns POSITION_NONE, which makes the ViewPager
         * destroy the page.
         */
        @Override
        public int getItemPosition(Object object) {
            if (mCursor != null) {
                long id = ContentUris.parseId((Uri) object);
                int column = mCursor.getColumnIndex(BaseColumns._ID);
                mCursor.moveToFirst();

                for (int i = 0; i < mCursor.getCount(); i++) {
                    if (mCursor.getLong(column) == id) {
                        return i;
                    }

                    mCursor.moveToNext();
                }

                return POSITION_NONE;
            }

            return POSITION_NONE;
        }

        /**
         * Fills the page from the cursor's current row, so the cursor must already be on the row
         * for this page.
         */
        public void updateItem(View item, Uri uri) {
            ImageView imageView = (ImageView) item.findViewById(R.id.imageView);

            long id = mCursor.getLong(mCursor.getColumnIndex(BaseColumns._ID));
            String remoteUrl = mCursor.getString(
                    mCursor.getColumnIndex("location_lowres"));
            // The cache file name comes from the row id, so id 42 is stored as "lowres_42" and
            // reused by later loads of the same row.
            mImageWorker.loadBitmap("lowres_" + id, remoteUrl, imageView);

            TextView title = (TextView) item.findViewById(R.id.title);
            title.setText(mCursor.getString(mCursor.getColumnIndex("title")).trim());

            TextView description = (TextView) item.findViewById(R.id.description);
            description.setText(mCursor.getString(mCursor.getColumnIndex("decription")).trim());
        }

        public void swapCursor(Cursor c) {
            // Compared by identity, so passing the current cursor again causes no notification and
            // no page changes.
            if (mCursor != c) {
                mCursor = c;
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Loads bitmaps off the UI thread, caching each download in the app's private files, and ties
     * each task to its ImageView through an AsyncDrawable placeholder so late results for a reused
     * view are dropped.
     */
    private static class ImageWorker {

        private static final int FADE_IN_TIME = 200;
        private static final int BUFFER_SIZE = 8 * 1024;

        private Context mContext;

        public ImageWorker(Context context) {
            mContext = context;
        }

        /**
         * Load an image specified by the remoteUrl parameter into the
         * imageView. A local cache will be used if available.
         */
        public void loadBitmap(String filename, String remoteUrl, ImageView imageView) {
            // Starts a new task unless the same file is already being loaded into this view.
            if (cancelPotentialWork(filename, imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, filename, remoteUrl);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(task);
                // The placeholder is set before the task starts so that later calls and
                // onPostExecute find the task through the view.
                imageView.setImageDrawable(asyncDrawable);
                task.execute();
            }
        }

        /**
         * Returns true if the current download has been canceled or if there
         * was no download in progress.
         * 
         * @param filename Local file name of the image to be downloaded
         * @param imageView The ImageView to bind the downloaded image to
         * @return True if the current download has been canceled or if there
         *         was no download in progress.
         */
        public static boolean cancelPotentialWork(String filename, ImageView imageView) {
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (bitmapWorkerTask != null) {
                final String file = bitmapWorkerTask.filename;
                // A different file name means the view now shows another row, so the older task is
                // cancelled.
                if (!file.equals(filename)) {
                    bitmapWorkerTask.cancel(true);
                }
                else {
                    // The same work is already in progress
                    return false;
                }
            }
            // No task associated with the ImageView, or an existing task was
            // cancelled
            return true;
        }

        /**
         * @param imageView Any imageView
         * @return Retrieve the currently active work task (if any) associated
         *         with this imageView. null if there is no such task.
         */
        private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
            if (imageView != null) {
                final Drawable drawable = imageView.getDrawable();
                if (drawable instanceof AsyncDrawable) {
                    final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                    return asyncDrawable.getBitmapWorkerTask();
                }
            }
            return null;
        }

        private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
            // Fades the bitmap in from transparent over FADE_IN_TIME milliseconds.
            Drawable[] layers = new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT),
                    new BitmapDrawable(mContext.getResources(), bitmap)
            };
            TransitionDrawable drawable = new TransitionDrawable(layers);

            imageView.setImageDrawable(drawable);
            drawable.startTransition(FADE_IN_TIME);
        }

        /**
         * The actual AsyncTask that will asynchronously download the image.
         */
        private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

            private final WeakReference<ImageView> imageViewReference;
            private String filename;
            private String remoteUrl;

            public BitmapWorkerTask(ImageView imageView, String filename, String remoteUrl) {
                // Use a WeakReference to ensure the ImageView can be garbage
                // collected
                imageViewReference = new WeakReference<ImageView>(imageView);
                this.filename = filename;
                this.remoteUrl = remoteUrl;
            }

            // Decode image in background.
            @Override
            public Bitmap doInBackground(Void... params) {
                Bitmap bitmap;
                // getFileStreamPath resolves the name in the same private directory that
                // openFileOutput writes to, so a downloaded file is found on the next load.
                File file = mContext.getFileStreamPath(filename);

                if (file.exists()) {
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }
                else {
                    downloadFile(filename, remoteUrl);
                    // A failed download deletes the file, so decodeFile finds nothing and returns
                    // null, and onPostExecute then leaves the placeholder in place.
                    bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A cancelled task's result is dropped even if decoding finished.
                if (isCancelled()) {
                    bitmap = null;
                }

                if (imageViewReference != null && bitmap != null) {
                    final ImageView imageView = imageViewReference.get();
                    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                    // The bitmap is applied only if this task is still the one attached to the
                    // view; a view reused for another image carries a newer AsyncDrawable.
                    if (this == bitmapWorkerTask && imageView != null) {
                        setImageBitmap(imageView, bitmap);
                    }
                }
            }

            /**
             * Downloads file from specified remote URL.
             * 
             * @return <code>true</code> if download completed successfully;
             *         <code>false</code> otherwise.
             */
            private boolean downloadFile(String filename, String remoteUrl) {
                boolean downloadCompleted = false;

                URL url;
                HttpURLConnection urlConnection = null;
                InputStream in = null;
                FileOutputStream out = null;

                try {
                    url = new URL(remoteUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();

                    // Any other response code leaves downloadCompleted false, so no file is
                    // written and the cleanup below runs.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        in = new BufferedInputStream(urlConnection.getInputStream(), BUFFER_SIZE);
                        out = mContext.openFileOutput(filename, Context.MODE_PRIVATE);

                        byte[] buffer = new byte[BUFFER_SIZE];
                        int bytesRead = -1;

                        // Copies the response in chunks of up to BUFFER_SIZE bytes until read
                        // returns -1 at the end of the stream.
                        while ((bytesRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                        downloadCompleted = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }

                    IOUtils.closeQuietly(out);
                }

                // Removes a partly written file after an exception, so a later load downloads
                // again instead of decoding a broken cache file.
                if (!downloadCompleted) {
                    mContext.deleteFile(filename);
                }

                return downloadCompleted;
            }

        }

        /**
         * A custom Drawable that will be attached to the imageView while the
         * download is in progress.
         */
        private static class AsyncDrawable extends ColorDrawable {

            /**
             * Weak, so the placeholder does not keep a finished or cancelled task alive;
             * getBitmapWorkerTask then returns null.
             */
            private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

            public AsyncDrawable(BitmapWorkerTask bitmapWorkerTask) {
                super(Color.TRANSPARENT);
                bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
            }

            public BitmapWorkerTask getBitmapWorkerTask() {
                return bitmapWorkerTaskReference.get();
            }

        }

    }

}
