/*
 * Lists news items of one category, newest first, with the category chosen by a radio group. Two
 * parallel static tables hold a selection clause and its arguments per category, and the selected
 * index picks both when the single cursor loader is created; changing the radio choice updates the
 * index and restarts the loader. A tapped row's id is appended to the news item URI and passed to
 * the host activity, which must implement NewsItemSelectionListener. In a two-pane layout the
 * first row of a newly chosen category is clicked automatically once its data arrives.
 */
package com.soltador.ir.ui.news;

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
import com.soltador.ir.content.entities.NewsItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NewsListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		RadioGroup.OnCheckedChangeListener {
	
	private static final String SELECTED_CATEGORY_INDEX	=	"SELECTED_CATEGORY_INDEX";
	
	private static final Uri sUri = NewsItem.URI;
	/**
	 * Entry i here and in sSelectionArgsList belong together: 0 is press, 1 is report or
	 * report_year_end, 2 is report_annual, matching the indices set in onCheckedChanged.
	 */
	private static final ArrayList<String> sSelectionList = new ArrayList<String>();
	private static final ArrayList<String[]> sSelectionArgsList;

	static {

		sSelectionList.add(String.format("%s=?", NewsItem.TYPE));
		sSelectionList.add(String.format("%s=? OR %s=?", NewsItem.TYPE, NewsItem.TYPE));
		sSelectionList.add(String.format("%s=?", NewsItem.TYPE));

		sSelectionArgsList = new ArrayList<String[]>();

		sSelectionArgsList.add(new String[] { "press" });
		sSelectionArgsList.add(new String[] { "report", "report_year_end" });
		sSelectionArgsList.add(new String[] { "report_annual" });

	}
	
	private SimpleCursorAdapter mListAdapter;
	private DateFormat mDateFormat;
	private RadioGroup mRadioGroup;

	private NewsItemSelectionListener mNewsItemSelectionListener;

	private int mSelectedCategoryIndex;
	/**
	 * Set when state is restored or after the automatic first-row click, cleared on first creation
	 * and on each tab change; onLoadFinished clicks the first row only while it is false.
	 */
	private boolean mHasSavedInstanceState;

	public interface NewsItemSelectionListener {
	    public void newsItemSelected(Uri uri);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	        // A host without the interface fails at attach time with a message naming it.
	        mNewsItemSelectionListener = (NewsItemSelectionListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement NewsItemSelectionListener");
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		
		if (savedInstanceState != null) {
			mHasSavedInstanceState = true;
			mSelectedCategoryIndex = savedInstanceState.getInt(SELECTED_CATEGORY_INDEX, 0);
		} else {
			mHasSavedInstanceState = false;
			mSelectedCategoryIndex = 0;
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.news_list, container, false);
	    
	    mRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
	    
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Add the simple cursor adapter for the list
 		String[] uiBindFrom = { "headline", "published_ts" };
		int[] uiBindTo = { R.id.title, R.id.date };
		// The cursor starts as null and comes from onLoadFinished; SimpleCursorAdapter needs an
		// _id column, which the projection in onCreateLoader includes.
		mListAdapter = new SimpleCursorAdapter(getActivity(), R.layout.news_list_item, null, uiBindFrom, uiBindTo, 0);
		mListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean setViewValue = true;
				
				// Only the timestamp is formatted here, from seconds to milliseconds; returning
				// false for the headline lets the adapter bind it as plain text.
				if (columnIndex == cursor.getColumnIndex("published_ts")) {
					  long timestamp = cursor.getLong(columnIndex);
					  TextView textView = (TextView) view;
					  textView.setText(mDateFormat.format(new Date(timestamp * 1000)));
				} else {
					setViewValue = false;
				}
				
				return setViewValue;
			}
		});
		setListAdapter(mListAdapter);
		
		if (getResources().getBoolean(R.bool.has_two_panes)) {
			// Single choice so the selected item stays highlighted
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		// Initialize the loader
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStart () {
		super.onStart();
		Log.i("ir_app", "NewsFragment.onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The listener is attached only while resumed, so check changes outside that window
		// neither reset the category nor restart the loader.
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
		mHasSavedInstanceState = false;
		switch (checkedId) {
		case R.id.tabPress:
			mSelectedCategoryIndex = 0;
			break;
		case R.id.tabReports:
			mSelectedCategoryIndex = 1;
			break;
		case R.id.tabAnnualReports:
			mSelectedCategoryIndex = 2;
			break;
		}
		// Detaching the adapter hides the old category's rows until onLoadFinished attaches it
		// again.
		setListAdapter(null);
		// restartLoader discards the old query so onCreateLoader runs with the new index, where
		// initLoader would reuse the existing one.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// id is the row's _id, so id 42 yields an item URI ending in /42, whose last segment the
		// details fragment uses to find files.
		Uri uri = ContentUris.withAppendedId(NewsItem.URI, id);
		mNewsItemSelectionListener.newsItemSelected(uri);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		String[] projection = {"_id", "headline", "published_ts"};

		// Sorting newest first makes the latest item row 0, the row auto-clicked in two-pane mode.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), sUri, projection, sSelectionList.get(mSelectedCategoryIndex), sSelectionArgsList.get(mSelectedCategoryIndex), "published_ts DESC");
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mListAdapter.swapCursor(data);
		
		// Make sure the list adapter is set so the list is shown.
		if (getListAdapter() == null) {
			setListAdapter(mListAdapter);
		}
		
		// Only the first load of a tab selects its first row; a reload keeps the user's selection.
		if (getResources().getBoolean(R.bool.has_two_panes) && !mHasSavedInstanceState && data.getCount() > 0) {
			mHasSavedInstanceState = true;
			// The click goes through onListItemClick, so the host is notified as for a user tap;
			// the flag set just before stops later reloads from repeating it.
			getListView().performItemClick(getListView(), 0, getListView().getItemIdAtPosition(0));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mListAdapter.swapCursor(null);
	}
	
}
