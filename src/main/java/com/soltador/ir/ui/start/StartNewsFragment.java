/*
 * Lists news items from the content provider, newest first, filtered by a category index into two
 * parallel static tables of WHERE clauses and arguments. In this class the index is 0 unless a
 * saved bundle restores another value; onCreateLoader reads it when loader 0 is first created. The
 * adapter binds the headline and a formatted publish time. A click sends the item's content URI to
 * the host activity.
 */
package com.soltador.ir.ui.start;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.NewsItem;
import com.soltador.ir.ui.news.NewsListFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Responsible for displaying a list of news items.
 */
public class StartNewsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String KEY_NAVIGATE = "KEY_NAVIGATE";

    /**
     * Bundle key for the category index; in this class it is only read back in onCreate.
     */
    private static final String SELECTED_CATEGORY_INDEX ="SELECTED_CATEGORY_INDEX";

    private static final Uri sUri = NewsItem.URI;
    /**
     * Index i here and in sSelectionArgsList form the query for category i, so both lists need the
     * same length and order.
     */
    private static final ArrayList<String> sSelectionList;
    private static final ArrayList<String[]> sSelectionArgsList;

    static {
        sSelectionList = new ArrayList<String>();
        sSelectionList.add(String.format("%s=?", NewsItem.TYPE));
        // Two placeholders on the same column, so category 1 matches rows whose type is either
        // "report" or "report_year_end".
        sSelectionList.add(String.format("%s=? OR %s=?", NewsItem.TYPE, NewsItem.TYPE));
        sSelectionList.add(String.format("%s=?", NewsItem.TYPE));

        sSelectionArgsList = new ArrayList<String[]>();
        // Category 0, the default, lists only items of type "press".
        sSelectionArgsList.add(new String[] { "press" });
        sSelectionArgsList.add(new String[] { "report", "report_year_end" });
        sSelectionArgsList.add(new String[] { "report_annual" });
    }

    // select the first category by default
    private int mSelectedCategoryIndex;

    private NewsListFragment.NewsItemSelectionListener mNewsItemSelectionListener;

    private SimpleCursorAdapter mListAdapter;

    private DateFormat mDateFormat;

    /**
     * True when the fragment was rebuilt from a saved bundle.
     */
    private boolean mHasSavedInstanceState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		return inflater.inflate(R.layout.start_news_fragment, container, false);
	}
	
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; if it does not, attaching fails with
            // a ClassCastException that names the activity.
            mNewsItemSelectionListener = (NewsListFragment.NewsItemSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NewsItemSelectionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Medium date with short time; the view binder uses it for every row.
        mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                DateFormat.SHORT);
        if (savedInstanceState != null) {
            mHasSavedInstanceState = true;
            // An index missing from the bundle falls back to category 0.
            mSelectedCategoryIndex = savedInstanceState
                    .getInt(SELECTED_CATEGORY_INDEX, 0);
        } else {
            mHasSavedInstanceState = false;
            mSelectedCategoryIndex = 0;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] uiBindFrom = { "headline", "published_ts" };
        // The adapter starts without a cursor; onLoadFinished swaps one in.
        mListAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.news_list_item, null, uiBindFrom, new int[] {
                        R.id.title, R.id.date }, 0);
        mListAdapter
                .setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor,
                            int columnIndex) {
                        boolean handled = false;
                        // Only the timestamp column is handled here; returning false for other
                        // columns leaves them to the adapter's default text binding.
                        if (columnIndex == cursor
                                .getColumnIndex("published_ts")) {
                            // Convert timestamp to human-readable date
                            final long time = cursor.getLong(columnIndex);
                            final TextView label = (TextView) view;
                            // The stored value is in seconds and Date expects milliseconds, so 90
                            // becomes 90000.
                            label.setText(mDateFormat.format(new Date(time * 1000)));
                            handled = true;
                        }
                        return handled;
                    }

                });
        setListAdapter(mListAdapter);
        // In the two-pane layout the list keeps one checked row.
        if (getResources().getBoolean(R.bool.has_two_panes)) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        }
        // Starts loader 0, or reconnects to it if it already exists; onCreateLoader builds the
        // query from the current category.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        Log.i("skf", "StartNewsFragment.onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row id is the _id column of the projection, appended as the last segment of the item
        // URI.
        final Uri uri = ContentUris.withAppendedId(NewsItem.URI, id);
        mNewsItemSelectionListener.newsItemSelected(uri);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The cursor adapter needs an "_id" column; the other two feed the bound views.
        final String[] projection = { "_id",
                "headline", "published_ts" };
        return new CursorLoader(
                getActivity(), sUri, projection,
                sSelectionList.get(mSelectedCategoryIndex),
                sSelectionArgsList.get(mSelectedCategoryIndex),
                NewsItem.PUBLISHED_TS + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mListAdapter.swapCursor(cursor);
        // The adapter is set in onActivityCreated, so this only sets it again if the list adapter
        // was cleared.
        if (getListAdapter() == null) {
            setListAdapter(mListAdapter);
        }
        if (getResources().getBoolean(R.bool.has_two_panes) &&
        		!mHasSavedInstanceState && (cursor.getCount() > 0)) {
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops using data the loader is about to release.
        mListAdapter.swapCursor(null);
    }
}
