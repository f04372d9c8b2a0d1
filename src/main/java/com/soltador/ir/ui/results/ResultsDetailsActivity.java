/*
 * Shows the results details fragment full-screen and passes it the item URI from the launching
 * intent's data. The fragment is added only when no fragment with its tag exists yet. After a
 * rotation the restored instance keeps its own state, and no second copy is stacked on top.
 */
package com.soltador.ir.ui.results;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ResultsDetailsActivity extends SherlockFragmentActivity {
	@SuppressWarnings("unused")
	private static final String TAG = "ResultsDetailsFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Check if a fragment has already been added (when rotating, etc)
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment resultsDetailsFragment = fragmentManager
				.findFragmentByTag(ResultsDetailsFragment.class.getSimpleName());
		if (resultsDetailsFragment == null) {
			resultsDetailsFragment = new ResultsDetailsFragment();

			Bundle args = new Bundle();
			// The fragment reads this URI back under URI_KEY in onCreateView.
			args.putParcelable(ResultsDetailsFragment.URI_KEY, getIntent().getData());
			resultsDetailsFragment.setArguments(args);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(android.R.id.content, resultsDetailsFragment,
					ResultsDetailsFragment.class.getSimpleName());
			fragmentTransaction.commit();
		}
	}
}
