/*
 * Builds the phone start screen: a three-page ViewPager (image, news, events) fed by a
 * FragmentStatePagerAdapter that creates each page on request, above a ticker child fragment
 * placed in start_ticker_content. onCreate adds the ticker once, and setRetainInstance keeps this
 * fragment across configuration changes. onCreateView builds the adapter and pager, onResume and
 * onPause attach and detach the page listener, and onPageSelected records the page index.
 * onSaveInstanceState stores that index under POSITION_KEY, and onCreateView reads it back.
 */
package com.soltador.ir.ui.start;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.soltador.ir.R;

public class StartPhoneFragment extends SherlockFragment implements ViewPager.OnPageChangeListener {

	/**
	 * Creates a new page fragment whenever the pager asks for one; the state adapter may destroy
	 * far pages and rebuild them later.
	 */
	private static class StartPagerAdapter extends
			FragmentStatePagerAdapter {

		private Context _context;
		
		public StartPagerAdapter(FragmentManager fm, Context c) {
			super(fm);
			_context = c;
		}

		private Fragment imageFragment;
		private Fragment newsFragment;
		private Fragment eventFragment;

		/**
		 * Fixes the page count at 3, so getItem and getPageTitle are only asked for positions 0 to
		 * 2, and their switches never fall through to null or "".
		 */
		@Override
		public int getCount() {
			// Start, News and Events pages
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment result = null;
			switch (position) {
			case 0:
				result = new StartImageFragment();
				break;
			case 1:
				result = new StartNewsFragment();
				break;
			case 2:
				result = new StartEventsFragment();
				break;
			}
			return result;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = "";
			switch (position) {
			case 0:
				title = _context.getResources().getString(R.string.start);
				break;
			case 1:
				title = _context.getResources().getString(R.string.news);
				break;
			// The events page (position 2) uses the results string as its title.
			case 2:
				title = _context.getResources().getString(R.string.results);
				break;
			}
			return title;
		}
	}

	public static final String POSITION_KEY = "POSITION_KEY";

	private StartPagerAdapter mViewPagerAdapter;

	private Fragment tickerFragment;

	private ViewPager mViewPager;

	private int mPosition;
	
	public StartPhoneFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tickerFragment = new StartTickerFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Runs after commit, once the manager executes it; because the instance is retained,
		// onCreate is not called again on rotation, so the ticker is added only once.
		ft.replace(R.id.start_ticker_content, tickerFragment);
		ft.commit();
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Falls back to 0 when the bundle lacks the key.
			mPosition = savedInstanceState.getInt(POSITION_KEY, 0);
		}
		View root = inflater.inflate(R.layout.start_fragment, container, false);
		mViewPagerAdapter = new StartPagerAdapter(getChildFragmentManager(), inflater.getContext());
		mViewPager = (ViewPager) root.findViewById(R.id.pager);
		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setPageMargin(getResources().getDimensionPixelSize(
				R.dimen.contacts_page_margin));
		// With 3 pages, a limit of 2 keeps all of them alive from any position; from page 0, pages
		// 1 and 2 both stay created.
		mViewPager.setOffscreenPageLimit(2);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is set only while resumed, so page changes made while paused do not update
		// mPosition.
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mViewPager.setOnPageChangeListener(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the index before calling super.
		outState.putInt(POSITION_KEY, mPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() { 
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mPosition = position;
	}

}
