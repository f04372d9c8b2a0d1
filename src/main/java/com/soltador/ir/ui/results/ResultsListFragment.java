/*
 * Lists results items newest first, filtered by a category chosen from four radio tabs, and
 * reports the picked item to the host activity as a content URI. A single cursor loader, ID 0,
 * restarts whenever the category changes, either through a tab click or a KEY_NAVIGATE extra on
 * the activity intent. Its query takes selection and arguments from two parallel static lists at
 * mSelectedCategoryIndex. In two-pane layouts a fresh load clicks the first row unless
 * mHasSavedInstanceState says a selection should be kept. The category index survives recreation
 * through saved state.
 */
package com.soltador.ir.ui.results;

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

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ResultsListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Intent extra naming a category route such as results/annual; read and cleared in onResume.
	 */
	public static final String KEY_NAVIGATE = "KEY_NAVIGATE";
	private static final String SELECTED_CATEGORY_INDEX = "SELECTED_CATEGORY_INDEX";

	private static final Uri sUri = ResultsItem.URI;
	/**
	 * Parallel to sSelectionArgsList and indexed by mSelectedCategoryIndex: 0 All, 1 Quarterly
	 * (type report), 2 Annual (type report_annual), 3 Other; entry 0 has no arguments.
	 */
	private static final ArrayList<String> sSelectionList;
	private static final ArrayList<String[]> sSelectionArgsList;

	/**
	 * Index into both selection lists; the code only sets it to 0 through 3.
	 */
	private int mSelectedCategoryIndex;

	static {
		sSelectionList = new ArrayList<String>();
		sSelectionList.add("");
		sSelectionList.add(String.format("%s=?", ResultsItem.TYPE));
		sSelectionList.add(String.format("%s=?", ResultsItem.TYPE));
		sSelectionList.add(String.format("%s=?", ResultsItem.TYPE));

		sSelectionArgsList = new ArrayList<String[]>();
		sSelectionArgsList.add(null);
		sSelectionArgsList.add(new String[] { "report" });
		sSelectionArgsList.add(new String[] { "report_annual" });
		// The argument is the text null, so Other matches rows whose type column holds that text,
		// not rows where it is SQL NULL.
		sSelectionArgsList.add(new String[] { "null" }); // Other
	}

	/**
	 * While this is true, the automatic first-row click is skipped so a restored selection is
	 * kept. It is set by that click too, so a reload keeps the user's selection, and cleared once
	 * the user changes tab.
	 */
	private boolean mHasSavedInstanceState;

	private DateFormat mDateFormat;
	private SimpleCursorAdapter mListAdapter;
	private RadioGroup mRadioGroup;

	private ResultsItemSelectionListener mResultsItemSelectionListener;

	public interface ResultsItemSelectionListener {
		public void resultsItemSelected(Uri uri);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement the listener; otherwise attaching fails with a
			// ClassCastException naming the activity.
			mResultsItemSelectionListener = (ResultsItemSelectionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ResultsItemSelectionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure we have the correct locale when displaying times /
		// dates.
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		if (savedInstanceState != null) {
			mHasSavedInstanceState = true;
			// Falls back to index 0, all categories, if the saved state lacks the key.
			mSelectedCategoryIndex = savedInstanceState.getInt(SELECTED_CATEGORY_INDEX, 0);
		} else {
			mHasSavedInstanceState = false;
			mSelectedCategoryIndex = 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.results_list, container, false);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] uiBindFrom = { "headline", "published_ts" };
		int[] uiBindTo = { R.id.title, R.id.date };

		mListAdapter = new SimpleCursorAdapter(getActivity(), R.layout.results_list_item, null, uiBindFrom, uiBindTo, 0);
		mListAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean boundValue = false;

				// Only the timestamp column gets custom formatting, seconds times 1000 for Date's
				// milliseconds. Returning false for the headline lets the adapter bind it as plain
				// text.
				if (columnIndex == cursor.getColumnIndex("published_ts")) {
					long publishedTs = cursor.getLong(columnIndex);

					TextView tv = ((TextView) view);
					tv.setText(mDateFormat.format(new Date(publishedTs * 1000)));

					boundValue = true;
				}

				return boundValue;
			}
		});

		setListAdapter(mListAdapter);

		if (getResources().getBoolean(R.bool.has_two_panes)) {
			// Single choice keeps the clicked row highlighted beside the details pane.
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		// The same ID 0 serves every category; restartLoader swaps the query when the category
		// changes.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("skf", "ResultsFragment.onStart");
	}

	@Override
	public void onResume() {
		super.onResume();

		// A navigation extra jumps to a tab, e.g. results/annual checks the annual tab and sets
		// index 2. An unknown value keeps the current category but still reloads.
		String navigate = getActivity().getIntent().getStringExtra(ResultsListFragment.KEY_NAVIGATE);
		if (navigate != null) {
			if ("results/all".equals(navigate)) {
				mRadioGroup.check(R.id.tabAll);
				mSelectedCategoryIndex = 0;
			} else if ("results/quarterly".equals(navigate)) {
				mRadioGroup.check(R.id.tabQuartely);
				mSelectedCategoryIndex = 1;
			} else if ("results/annual".equals(navigate)) {
				mRadioGroup.check(R.id.tabAnnual);
				mSelectedCategoryIndex = 2;
			} else if ("results/other".equals(navigate)) {
				mRadioGroup.check(R.id.tabOther);
				mSelectedCategoryIndex = 3;
			}

			// Clearing the extra makes the jump happen once, not on every later resume.
			getActivity().getIntent().putExtra(ResultsListFragment.KEY_NAVIGATE, (String) null);
			// Detaching the adapter hides the previous category's rows until onLoadFinished
			// attaches it again.
			setListAdapter(null);
			getLoaderManager().restartLoader(0, null, this);
		}

		// Set after the check calls above and removed in onPause, so those calls don't reach
		// onCheckedChanged and cause a second reload.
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
		// A newly chosen category gets its own default selection, so the first-row click is
		// allowed again.
		mHasSavedInstanceState = false;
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
		setListAdapter(null);
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// id is the row's _id, which SimpleCursorAdapter supplies because the projection includes
		// it; e.g. _id 7 becomes the ResultsItem URI with 7 appended.
		Uri uri = ContentUris.withAppendedId(ResultsItem.URI, id);
		mResultsItemSelectionListener.resultsItemSelected(uri);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		String[] projection = { "_id", "headline", "published_ts" };

		// The loader ID is ignored; the query always uses the current category, newest first.
		CursorLoader cursorLoader = new CursorLoader(getActivity(), sUri, projection,
				sSelectionList.get(mSelectedCategoryIndex), sSelectionArgsList.get(mSelectedCategoryIndex),
				"published_ts DESC");

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mListAdapter.swapCursor(cursor);

		// Check if a list adapter has already been added (when rotating, etc)
		if (getListAdapter() == null) {
			setListAdapter(mListAdapter);
		}

		// give a default selection for the list
		if (getResources().getBoolean(R.bool.has_two_panes) && !mHasSavedInstanceState && cursor.getCount() > 0) {
			mHasSavedInstanceState = true;
			// performItemClick goes through onListItemClick, so the host receives row 0's URI just
			// as for a user tap.
			getListView().performItemClick(getListView(), 0, getListView().getItemIdAtPosition(0));
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor before the loader closes it.
		mListAdapter.swapCursor(null);
	}
}
