/*
 * Builds the tablet start screen, which shows image, news, events and ticker fragments side by
 * side, each in its own container of start_tablet_fragment. Each onCreateView call creates four
 * new child fragments and puts them in with one transaction. Because replace swaps out whatever
 * fragment holds each container, a recreated view ends with one child per container.
 */
package com.soltador.ir.ui.start;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.soltador.ir.R;

public class StartTabletFragment extends SherlockFragment {
    public Fragment imageFragment;
    public Fragment newsFragment;
    public Fragment eventsFragment;
    public Fragment tickerFragment;

	public StartTabletFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.start_tablet_fragment,
				container, false);
 		// Retaining the instance keeps the fields across configuration changes. The view is still
 		// rebuilt each time, so new children are created anyway.
 		setRetainInstance(true);
		imageFragment = new StartImageFragment();

		newsFragment = new StartNewsFragment();

		eventsFragment = new StartEventsFragment();
		
		tickerFragment = new StartTickerFragment();
		
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.start_image_content, imageFragment);
		ft.replace(R.id.start_news_content, newsFragment);
		ft.replace(R.id.start_events_content, eventsFragment);
		ft.replace(R.id.start_ticker_content, tickerFragment);
		// All four replacements commit together, so the containers fill as one step.
		ft.commit();
		return root;
	}

	@Override
	public void onDestroyView() {
		Log.i("StartTablet", "onDestroyView");
		super.onDestroyView();
	}

}
