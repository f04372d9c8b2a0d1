/*
 * Lists results items from the content provider, newest first, filtered by a category index. That
 * index comes from the radio group in onCheckedChanged or from saved state, and it picks a WHERE
 * clause and its arguments from two parallel static tables that onCreateLoader reads. A category
 * change detaches the adapter and restarts loader 0, and onLoadFinished attaches it again. Each
 * row shows the headline and a formatted publish time. A click sends the item's content URI to the
 * host activity.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.ResultsItem;
import com.soltador.ir.ui.results.ResultsListFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Responsible for displaying a list of results items. Registers as listener for
 * changes in the selected category and updates the list accordingly.
 */
public class StartEventsFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener {

	public static final String KEY_NAVIGATE = "KEY_NAVIGATE";

    /**
     * Bundle key that carries the selected category index across recreation.
     */
    private static final String SELECTED_CATEGORY_INDEX ="SELECTED_CATEGORY_INDEX";

    private static final Uri sUri = ResultsItem.URI;
    /**
     * Index i of this list and of sSelectionArgsList together form the query for category i, so
     * both need four entries in the order used by onCheckedChanged.
     */
    private static final ArrayList<String> sSelectionList;
    private static final ArrayList<String[]> sSelectionArgsList;

    static {
        sSelectionList = new ArrayList<String>();
        // Category 0 has an empty selection and null arguments, so it is not filtered by type.
        sSelectionList.add("");
        sSelectionList.add(String.format("%s=?", ResultsItem.TYPE));
        sSelectionList.add(String.format("%s=?", ResultsItem.TYPE));
        sSelectionList.add(String.format("%s=?", ResultsItem.TYPE));

        sSelectionArgsList = new ArrayList<String[]>();
        sSelectionArgsList.add(null);
        sSelectionArgsList.add(new String[] { "report" });
        sSelectionArgsList.add(new String[] { "report_annual" });
        // Category 3 binds the literal text "null" as the type value.
        sSelectionArgsList.add(new String[] { "null" });
    }
    // select the first category by default
    private int mSelectedCategoryIndex;

    private ResultsListFragment.ResultsItemSelectionListener mResultsItemSelectionListener;

    private SimpleCursorAdapter mListAdapter;

    private DateFormat mDateFormat;

    /**
     * True only when state came from a saved bundle; picking a category clears it.
     */
    private boolean mHasSavedInstanceState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; if it does not, attaching fails with
            // a ClassCastException that names the activity.
            mResultsItemSelectionListener = (ResultsListFragment.ResultsItemSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ResultsItemSelectionListener");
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		return inflater.inflate(R.layout.start_events_fragment, container, false);
	}
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] uiBindFrom = { "headline", "published_ts" };
        // The adapter starts without a cursor; onLoadFinished swaps one in.
        mListAdapter = new SimpleCursorAdapter(getActivity(),
                R.layout.results_list_item, null, uiBindFrom, new int[] {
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
        // Loader id 0 is the same id that onCheckedChanged restarts.
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        Log.i("skf", "StartEventsFragment.onStart");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_CATEGORY_INDEX, mSelectedCategoryIndex);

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
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mHasSavedInstanceState = false;
        // An id not in the switch leaves the previous category in place.
        switch (checkedId) {
            case R.id.tabAll:
                mSelectedCategoryIndex = 0;
                break;
            case R.id.tabQuartely:
                mSelectedCategoryIndex = 1;
                break;
            case R.id.tabAnnual:
                mSelectedCategoryIndex = 2;
                break;
            case R.id.tabOther:
                mSelectedCategoryIndex = 3;
                break;
        }
        // The adapter is detached so the old category's rows vanish while the loader reloads;
        // onLoadFinished attaches it again.
        setListAdapter(null);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row id is the _id column of the projection, appended as the last segment of the item
        // URI.
        final Uri uri = ContentUris.withAppendedId(ResultsItem.URI, id);
        mResultsItemSelectionListener.resultsItemSelected(uri);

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
                ResultsItem.PUBLISHED_TS + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mListAdapter.swapCursor(cursor);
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
