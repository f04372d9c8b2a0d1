/*
 * Shows calendar entries in a list, split into upcoming and archived by a radio group. A single
 * loader queries CalendarItem.URI with the selection and sort order picked by
 * mSelectedCategoryIndex, comparing string_date against the current time in milliseconds. A radio
 * change updates the index, detaches the list adapter and restarts the loader; onLoadFinished
 * swaps in the new cursor and reattaches the adapter. The index survives recreation through the
 * saved instance state, and a view binder formats dates and hides blank info text.
 */
package com.soltador.ir.ui.calendar;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.CalendarItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CalendarFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener {
	/**
	 * Bundle key under which mSelectedCategoryIndex is saved and restored.
	 */
	private static final String SELECTED_CATEGORY_INDEX ="SELECTED_INDEX";
	private static final Uri sUri = CalendarItem.URI;
	/**
	 * Each selection has one placeholder, filled in onCreateLoader with the current time as epoch
	 * milliseconds.
	 */
	private static final ArrayList<String> sSelectionList = new ArrayList<String>();
	
	private static final ArrayList<String> sSortOrderList;

	// Index 0: upcoming items, index 1: archived items
	static {
		sSelectionList.add(String.format("%s>=?", "string_date"));
		sSelectionList.add(String.format("%s<?", "string_date"));
		
		sSortOrderList = new ArrayList<String>();
		// Upcoming entries sort soonest first; archived entries sort most recent first.
		sSortOrderList.add(String.format("%s ASC", "string_date"));
		sSortOrderList.add(String.format("%s DESC", "string_date"));
	}
	
	private DateFormat mDateFormat;
	private SimpleCursorAdapter mListAdapter;
	
	private RadioGroup mRadioGroup;
	
	/**
	 * Only 0 or 1 is ever assigned; it indexes both static lists at once.
	 */
	private int mSelectedCategoryIndex;
	
	@Override
    public void onAttach(Activity activity) {
	    super.onAttach(activity);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Short locale date style used by the view binder for the string_date column.
	    mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	    
	    if(savedInstanceState!=null){
	    	mSelectedCategoryIndex = savedInstanceState.getInt(SELECTED_CATEGORY_INDEX, 0);
	    }
	    else{
	    	mSelectedCategoryIndex = 0;
	    }
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.calendar, container, false);
		
		// The radio listener is attached in onResume, not here.
		mRadioGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup);
		
		return rootView;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

		String[] uiBindFrom = {"string_date", "title", "info_text"};
		
		// Created without a cursor; the loader supplies one through swapCursor.
		mListAdapter = new SimpleCursorAdapter(
				getActivity(), 
				R.layout.calendar_item,
				null, 
				uiBindFrom,
				new int[] { R.id.date, R.id.title, R.id.text }, 
	            0);
		
		mListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean result = false;

				// The column holds milliseconds since the epoch, so it is shown as a short locale
				// date instead of the raw number.
				if(columnIndex ==	cursor.getColumnIndex("string_date")) {
					long timeStamp = cursor.getLong(columnIndex);
					((TextView)view).setText(mDateFormat.format(new Date(timeStamp)));
					result = true;
				}
				else if(columnIndex == cursor.getColumnIndex("info_text")){
					
					String infoText = cursor.getString(columnIndex);
					// Whitespace-only text hides the view, and returning true stops the adapter
					// from also setting the text.
					if(infoText.trim().equals("")){
						view.setVisibility(View.GONE);
						result = true;
					}
					else{
						// Recycled views may have been hidden before
						view.setVisibility(View.VISIBLE);
					}

				}

				// Returning false lets SimpleCursorAdapter bind the column as plain text, which is
				// how the title and non-blank info_text are shown.
				return result;
			}

		});
		
		setListAdapter(mListAdapter);
		
		// Loader id 0 is the only one used; onCheckedChanged restarts it.
		getLoaderManager().initLoader(0, null, this);
    }
	
	@Override
    public void onStart() {
	    super.onStart();
	}

	@Override
    public void onResume() {
	    super.onResume();
	    
	    // Paired with onPause so category changes only restart the loader while the fragment is
	    // resumed.
	    mRadioGroup.setOnCheckedChangeListener(this);
	}

	@Override
    public void onPause() {
	    super.onPause();
	    
	    mRadioGroup.setOnCheckedChangeListener(null);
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
		// An id other than these two leaves the index unchanged but still restarts the loader.
		switch (checkedId) {
        case R.id.upcoming:
            mSelectedCategoryIndex = 0;
            
            break;
            
        case R.id.archived:
            mSelectedCategoryIndex = 1;
            
            break;
		}
		
		// Clears the list so rows of the previous category are not shown until onLoadFinished
		// reattaches the adapter.
		setListAdapter(null);
		getLoaderManager().restartLoader(0, null, this);
    }

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "_id", "string_date", "title", "info_text" };
        CursorLoader cursorLoader = new CursorLoader(getActivity(), 
        		sUri,
        		projection,
        		sSelectionList.get(mSelectedCategoryIndex),
        		new String[] {String.valueOf(System.currentTimeMillis())},
        		sSortOrderList.get(mSelectedCategoryIndex));

        return cursorLoader;
    }

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	    // The loader owns the cursor, so it is swapped rather than closed here.
	    mListAdapter.swapCursor(data);
	    // Reattaches the adapter after onCheckedChanged cleared it.
	    if(getListAdapter()==null) {
	    	setListAdapter(mListAdapter);
	    }
    }

	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the reference before the loader closes the cursor.
		mListAdapter.swapCursor(null);
    }

}
