/*
 * Shows contact entries as pages of a ViewPager, loaded from Image.URI rows whose category is
 * "app_contact", highest _id first. The loader's cursor is handed to the nested ViewPagerAdapter,
 * which builds one page per row, tags each page view with its row's content URI and registers a
 * content observer that refreshes that page when the row changes. destroyItem unregisters the
 * observer again. The selected page index is tracked by the page change listener, saved with the
 * instance state and reapplied after every load.
 */
package com.soltador.ir.ui.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.Image;
import com.soltador.ir.util.ImageWorker;

public class ContactsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener{
	/**
	 * Bundle key for mPosition.
	 */
	public static final String POSITION_KEY = "POSITION_KEY";
	
	private ViewPagerAdapter mViewPagerAdapter;
	/**
	 * Index of the last selected page, reapplied in onLoadFinished.
	 */
	private int mPosition;
	private ViewPager mViewPager;
	private PagerTitleStrip mPagerTitleStrip;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		if(savedInstanceState!=null){
			// Restored before the first load so onLoadFinished can return to the same page.
			mPosition = savedInstanceState.getInt(POSITION_KEY, 0);
		}
		View rootView = inflater.inflate(R.layout.contacts, container,false);
		mPagerTitleStrip = (PagerTitleStrip)rootView.findViewById(R.id.pager_title_strip);
		mViewPager = (ViewPager)rootView.findViewById(R.id.pager);
		mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.contacts_page_margin));
		// Keeps two pages on each side alive, so up to five pages, each with its own registered
		// observer, exist at once.
		mViewPager.setOffscreenPageLimit(2);
	    return rootView;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // Starts without a cursor, so getCount is 0 until the load finishes.
	    mViewPagerAdapter = new ViewPagerAdapter(getActivity(),null);
	    mViewPager.setAdapter(mViewPagerAdapter);
	    getLoaderManager().initLoader(0, null, this);
	    
    }
	
	@Override
    public void onResume() {
	    super.onResume();
	    
	    mViewPager.setOnPageChangeListener(this);
	}
	
	@Override
    public void onPause() {
	    super.onPause();
	    
	    mViewPager.setOnPageChangeListener(null);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		outState.putInt(POSITION_KEY, mPosition);
	    super.onSaveInstanceState(outState);
	}

	@Override
    public void onDestroyView() {
	    super.onDestroyView();
	    // The pages go with the view: this unregisters their content observers.
	    mViewPagerAdapter.swapCursor(null);
	}

	@Override
    public void onDestroy() {
	    super.onDestroy();
	    
	    // After onDestroyView this is a no-op, since swapCursor ignores a cursor identical to the
	    // current one.
	    mViewPagerAdapter.swapCursor(null);
	}

	@Override
    public void onPageScrollStateChanged(int state) {
    }

	@Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    }

	@Override
    public void onPageSelected(int position) {
		mPosition = position;
    }

	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // These column names must match the ones read in getPageTitle and updateItem.
        String[] projection = { "_id", "title", "decription" };
        CursorLoader cursorLoader = new CursorLoader(getActivity(), 
        		Image.URI, 
        		projection, 
        		"category=?", 
        		new String[] {"app_contact"}, 
        		"_id DESC");

        return cursorLoader;
    }

	@Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mViewPagerAdapter.swapCursor(data);
		// Jumps without animation to the restored or last selected page.
		mViewPager.setCurrentItem(mPosition, false);
		// Makes the title strip lay out again after the set of pages changed.
		mPagerTitleStrip.requestLayout();
    }

	@Override
    public void onLoaderReset(Loader<Cursor> loader) {
		mViewPagerAdapter.swapCursor(null);
    }
	
	/**
	 * Pages are keyed by the content URI of their row: instantiateItem returns that Uri, and it is
	 * also the page view's tag.
	 */
	private static class ViewPagerAdapter extends PagerAdapter {
		private Context mContext;
		private ImageWorker mImageWorker;
		private LayoutInflater mInflater;
		private Cursor mCursor;
		
		public ViewPagerAdapter(Context context , Cursor cursor) {
			mContext = context;
			mCursor = cursor;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageWorker = new ImageWorker(mContext);
		}
		
		@Override
        public CharSequence getPageTitle(int position) {
	        // The cursor is shared, so it must be moved to the row before reading the title.
	        mCursor.moveToPosition(position);
	        
	        return mCursor.getString(mCursor.getColumnIndex("title")).trim();
        }
		
		@Override
        public Object instantiateItem(final ViewGroup container, int position) {
			mCursor.moveToPosition(position);
			// For example, a row with _id 42 gives Image.URI with /42 appended.
			final Uri uri = ContentUris.withAppendedId(Image.URI, mCursor.getLong(mCursor.getColumnIndex("_id")));
			// Refreshes the page when the underlying image row changes
			ContentObserver contentObserver = new ContentObserver(new Handler()) {
				
				@Override
				public void onChange(boolean selfChange) {
					// Looks up the row again by id, since a reload may have moved it; both -1 and
					// POSITION_NONE fail the check below.
					int position = getItemPosition(uri);
					// findViewWithTag compares tags with equals, so an equal Uri finds the page.
					View view = container.findViewWithTag(uri);
					
					if(position >= 0 && view!=null) {
						mCursor.moveToPosition(position);
						updateItem(view, uri);
					}
				}
			};
			
			// Passing true also reports changes to URIs below this one.
			mContext.getContentResolver().registerContentObserver(uri, true, contentObserver);
			
			View rootView = mInflater.inflate(R.layout.contact_item, container, false);
			rootView.setTag(uri);
			// The observer is kept on the view so destroyItem can unregister it.
			rootView.setTag(R.id.content_observer, contentObserver);
			
			updateItem(rootView, uri);
			container.addView(rootView);
			
			return uri;
        }
		
		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
			// Finds the page through the same Uri key that instantiateItem returned.
			View view = container.findViewWithTag(object);
			mContext.getContentResolver().unregisterContentObserver((ContentObserver)view.getTag(R.id.content_observer));
			container.removeView(view);
        }

		@Override
        public boolean isViewFromObject(View view, Object object) {
	        // Identity comparison works because instantiateItem stores the returned Uri instance
	        // itself as the tag.
	        return view.getTag() == object;
        }

		@Override
        public int getCount() {
	        return mCursor == null?0:mCursor.getCount();
        }

		/**
		 * Returns the row index for a known Uri, otherwise POSITION_NONE, which makes the pager drop
		 * that page after notifyDataSetChanged. An empty cursor also yields POSITION_NONE; the scan
		 * is linear in the row count.
		 */
		@Override
		public int getItemPosition(Object object) {
			if(mCursor!=null){
				// parseId reads the trailing numeric id from the URI.
				long id = ContentUris.parseId((Uri)object);
				int imgIdColumnIndex = mCursor.getColumnIndex("_id");
				
				// The scan leaves the cursor moved, so callers reposition it before reading again,
				// as onChange does.
				mCursor.moveToFirst();
				for(int i = 0 ;i < mCursor.getCount(); i++){
					if(mCursor.getLong(imgIdColumnIndex)== id) {
						return i;
					}
					else{
						mCursor.moveToNext();
					}
				}
				
				return POSITION_NONE;
			}
			else{
				return POSITION_NONE;
			}

		} 
		
		/**
		 * Reads the texts from the current cursor row, so callers must position the cursor first;
		 * the image is fetched by ImageWorker using the row's URI.
		 */
		public void updateItem(View view, Uri uri) {
			ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
			mImageWorker.loadImage(uri, imageView);
			TextView textView = (TextView)view.findViewById(R.id.titleName);
			textView.setText(mCursor.getString(mCursor.getColumnIndex("title")).trim());
			textView = (TextView)view.findViewById(R.id.description);
			textView.setText(mCursor.getString(mCursor.getColumnIndex("decription")).trim());
		}
		
		public void swapCursor(Cursor cursor){
			// The identity check skips the refresh when the same cursor is delivered again.
			if(mCursor!=cursor){
				mCursor = cursor;
				notifyDataSetChanged();
			}
		}
		
	}
	
}
