/*
 * Hosts the news details screen by passing the launching intent's data URI as an argument to one
 * details fragment placed in the window's content area.
 */
package com.soltador.ir.ui.news;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class NewsDetailsActivity extends SherlockFragmentActivity {

	private static final String TAG = "NewsDetailsFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager restores the earlier fragment under this tag, so a
		// new one is created and added only on first launch; otherwise two copies would stack.
		Fragment newsDetailsFragment = fragmentManager.findFragmentByTag(TAG);

		if (newsDetailsFragment == null) {
			newsDetailsFragment = new NewsDetailsFragment();
			Bundle arguments = new Bundle();
			arguments.putParcelable(NewsDetailsFragment.URI_KEY, getIntent().getData());
			newsDetailsFragment.setArguments(arguments);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragmentTransaction.add(android.R.id.content, newsDetailsFragment, TAG);

			fragmentTransaction.commit();
		}
	}
}
