/*
 * Lists the Image rows of one category with their picture, title and text. A CursorLoader queries
 * the provider with the category and date order that ImagesDetailsFragment also uses, and
 * onLoadFinished swaps each new cursor into a SimpleCursorAdapter. A ViewBinder sends the _ID
 * column to ImageWorker and the text columns to the TextViews. A row click reports the category
 * and the row position to the host. On two-pane layouts the first load with rows clicks row 0
 * itself, so the details pane is filled.
 */
package com.soltador.ir.ui.images;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.Image;
import com.soltador.ir.util.ImageWorker;

/**
 * Lists the images of one category in the order ImagesDetailsFragment pages them, newest first, so
 * a row's position is the page it opens there. The host activity must implement
 * ImageSelectionListener.
 */
public class ImagesFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // ImagesDetailsFragment's default category
    private static final String CATEGORY = "company";

    /**
     * Starts without a cursor; each load replaces it through swapCursor.
     */
    private SimpleCursorAdapter mListAdapter;
    /**
     * Made again on every activity creation, since it is tied to the current activity.
     */
    private ImageWorker mImageWorker;

    private ImageSelectionListener mImageSelectionListener;

    /**
     * True until the first row has been selected on two panes. A restored fragment keeps its
     * selection, and so do later reloads: each image download notifies the list.
     */
    private boolean mSelectFirstRow;

    public interface ImageSelectionListener {
        /**
         * pos is the row position in newest-first order, which is also the details page index.
         */
        public void imageSelected(String type, int pos);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting in onAttach makes a host without the interface fail at once rather than on
            // the first click.
            mImageSelectionListener = (ImageSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ImageSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation selects the first row; a restored fragment keeps what it had.
        mSelectFirstRow = savedInstanceState == null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mImageWorker = new ImageWorker(getActivity());

        // The row id goes to the picture, which is loaded from the row's Uri.
        String[] uiBindFrom = { BaseColumns._ID, "title", "decription" };
        int[] uiBindTo = { R.id.imageView, R.id.title, R.id.description };
        // The cursor is null until the loader delivers one, and flag 0 leaves requerying to the
        // loader.
        mListAdapter = new SimpleCursorAdapter(getActivity(), R.layout.image_item, null, uiBindFrom, uiBindTo, 0);
        mListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The _ID column binds the image. Every other bound column is text, so the cast to
                // TextView holds only while uiBindTo pairs columns and views this way.
                if (columnIndex == cursor.getColumnIndex(BaseColumns._ID)) {
                    // For example row id 42 gives Image.URI/42, which ImageWorker reads through
                    // the content provider.
                    mImageWorker.loadImage(ContentUris.withAppendedId(Image.URI, cursor.getLong(columnIndex)),
                            (ImageView) view);
                } else {
                    // Trimmed as on the details pages
                    String text = cursor.getString(columnIndex);
                    ((TextView) view).setText(text == null ? null : text.trim());
                }
                // Returning true tells the adapter the view is bound, so its default binding is
                // skipped for all columns.
                return true;
            }
        });
        setListAdapter(mListAdapter);

        if (getResources().getBoolean(R.bool.has_two_panes)) {
            // Single choice so the selected item stays highlighted
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        // Loader id 0 reconnects to the running loader after recreation, instead of querying again
        // from nothing.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Sends the position, not the row id, because the details pages are indexed by position.
        mImageSelectionListener.imageSelected(CATEGORY, position);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { BaseColumns._ID, "title", "decription" };

        // Same selection and order as ImagesDetailsFragment, which the positions index.
        return new CursorLoader(getActivity(), Image.URI, projection, "category=?",
                new String[] { CATEGORY }, "date_ts DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mListAdapter.swapCursor(data);

        // An empty result leaves mSelectFirstRow true, so the first later load that has rows still
        // selects row 0.
        if (getResources().getBoolean(R.bool.has_two_panes) && mSelectFirstRow && data.getCount() > 0) {
            mSelectFirstRow = false;
            // performItemClick goes through onListItemClick, which notifies the host, and in
            // single choice mode it also checks row 0.
            getListView().performItemClick(getListView(), 0, getListView().getItemIdAtPosition(0));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the loader can close it.
        mListAdapter.swapCursor(null);
    }

}
