/*
 * Hosts the app's sections behind an action-bar drop-down list and swaps fragments into a main
 * pane, plus a left pane on layouts that include one. Selecting a drop-down position runs a
 * listener that builds one fragment transaction per section, tagging the main-pane fragment with
 * the section title so a repeat selection is skipped. The list fragments call back into this
 * activity when an item is picked, and it either updates the detail fragment beside them or starts
 * a detail activity. The selected position and the left pane's visibility survive recreation, a
 * navigation extra from the download service opens news or results, and each resume asks that
 * service to sync.
 */
package com.soltador.ir.ui;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.google.android.gcm.GCMRegistrar;
import com.soltador.ir.R;
import com.soltador.ir.gcm.ServerRegistrationIntentService;
import com.soltador.ir.service.SKFDownloaderIntentService;
import com.soltador.ir.ui.calendar.CalendarFragment;
import com.soltador.ir.ui.contacts.ContactsFragment;
import com.soltador.ir.ui.images.ImagesDetailsActivity;
import com.soltador.ir.ui.images.ImagesDetailsFragment;
import com.soltador.ir.ui.images.ImagesFragment;
import com.soltador.ir.ui.mydownloads.MyDownloadsFragment;
import com.soltador.ir.ui.news.NewsDetailsActivity;
import com.soltador.ir.ui.news.NewsDetailsFragment;
import com.soltador.ir.ui.news.NewsListFragment;
import com.soltador.ir.ui.results.ResultsDetailsActivity;
import com.soltador.ir.ui.results.ResultsDetailsFragment;
import com.soltador.ir.ui.results.ResultsListFragment;
import com.soltador.ir.ui.shares.SharesFragment;
import com.soltador.ir.ui.shares.YearFragment;
import com.soltador.ir.ui.shares.YearFragmentPhoneTable;
import com.soltador.ir.ui.start.StartPhoneFragment;
import com.soltador.ir.ui.start.StartTabletFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends SherlockFragmentActivity
        implements ActionBar.TabListener,
        NewsListFragment.NewsItemSelectionListener,
        ResultsListFragment.ResultsItemSelectionListener,
        ImagesFragment.ImageSelectionListener {

    /**
     * Every *_NAV_INDEX value is a position in the drop-down list. Each must equal the entry's
     * index in both navigation resource arrays.
     */
    private static final int DATA_PER_SHARE_NAV_INDEX = 6;
    private static final int CONTACTS_NAV_INDEX = 9;
    private static final int NEWS_NAV_INDEX = 1;
    private static final int IMAGES_NAV_INDEX = 8;
    private static final int RESULTS_NAV_INDEX = 2;
    private static final int SHARES_NAV_INDEX = 3;
    private static final int CALENDAR_NAV_INDEX = 7;
    private static final int START_NAV_INDEX = 0;
    private static final int DOWNLOADS_NAV_INDEX = 4;
    private static final int SEVEN_YEAR_REVIEW_NAV_INDEX = 5;
    private static final int VISIT_SKF_NAV_INDEX = 10;

    // key for saving state
    private static final String SELECTED_NAVIGATION_INDEX = "SELECTED_NAVIGATION_INDEX";
    private static final String LEFT_PANE_VISIBILITY = "LEFT_PANE_VISIBILITY";


    /**
     * Built once in setUpListNavigation. Every drop-down change runs through it, including those
     * made in code with setSelectedNavigationItem.
     */
    private ActionBar.OnNavigationListener mOnNavigationListener;
    /**
     * Null when main_layout has no left_pane view. Every branch treats null as the single-pane
     * layout and non-null as two panes.
     */
    private View mLeftPane;

    private SimpleAdapter mSpinnerAdapter;
    private String[] mNavigationItemTitles; // order must match the *_NAV_INDEX constants
    private int mShownNavigationIndex; // the section shown
    /**
     * Recycled at the end of onCreate, so it may only be read while setUpListNavigation builds the
     * adapter.
     */
    private TypedArray mNavigationItemIcons; // order must match the *_NAV_INDEX constants
    /**
     * When non-zero, a fresh start opens the seven-year review section instead of reading the
     * navigation extra. Restoring saved state works the same either way.
     */
    int debug = 0;

    /**
     * Writes the string to the log at info level under the SKF_debug tag.
     */
    public void print(String string) {
        Log.i("SKF_debug", string);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        mLeftPane = findViewById(R.id.left_pane);
        mNavigationItemIcons = getResources().obtainTypedArray(R.array.navigation_item_icons);
        mNavigationItemTitles = getResources().getStringArray(R.array.navigation_item_titles);
        setUpListNavigation(savedInstanceState);
        // Recycled only after setUpListNavigation has read every icon id into the adapter data.
        mNavigationItemIcons.recycle();

        // Server registration runs only on a first creation. A recreation after rotation has a
        // saved Bundle and skips it.
        if (savedInstanceState == null) {
            Intent serverRegistrationIntent = new Intent(ServerRegistrationIntentService.ACTION_REGISTER);
            ServerRegistrationIntentService.runIntentInServiceWithWakeLock(getApplicationContext(), serverRegistrationIntent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent){
        // Replaces the stored intent, so later getIntent calls see this one and not the intent
        // that first started the activity.
        setIntent(intent);
        // Changing the selected position fires mOnNavigationListener, which builds the section. A
        // later restore then uses the saved index instead.
        String navigate = intent.getStringExtra(SKFDownloaderIntentService.KEY_NAVIGATE);
        if (navigate != null) {
            // change the title in the drop down menu
            getSupportActionBar().setSelectedNavigationItem(getNavigationIndex(navigate));
        }
    }


    /**
     * Chooses a position from the extra's prefix. For example, "results..." gives
     * RESULTS_NAV_INDEX (2), while "news" or any other value gives NEWS_NAV_INDEX (1).
     */
    private static int getNavigationIndex(String navigate) {
        return navigate.startsWith("results") ? RESULTS_NAV_INDEX : NEWS_NAV_INDEX;
    }

    /**
     * Builds the drop-down adapter from the title and icon arrays, installs the selection
     * listener, then picks the first section from the saved state, the intent extra or the debug
     * setting.
     */
    private void setUpListNavigation(Bundle savedInstanceState) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < mNavigationItemTitles.length; i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            // The icon at each title's index is read, with 0 when the entry has no resource. The
            // "img" and "text" keys are matched below to imageView and textView.
            m.put("img", mNavigationItemIcons.getResourceId(i, 0));
            m.put("text", mNavigationItemTitles[i]);
            data.add(m);
        }
        mSpinnerAdapter = new SimpleAdapter(this, data,
                R.layout.navigation_list_item,
                new String[]{"img", "text"},
                new int[]{R.id.imageView, R.id.textView});
        // Apply the custom layout
        mSpinnerAdapter.setDropDownViewResource(R.layout.navigation_list_item_drop_down);


        mOnNavigationListener = new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {

                // Do not create the fragment if its already loaded!
                FragmentManager fm = getSupportFragmentManager();
                // A fragment restored by the FragmentManager keeps its tag. Reselecting its title
                // only records the index and leaves both panes and the left pane's visibility as
                // they are.
                Fragment fragment = fm.findFragmentById(R.id.main_pane);
                if(fragment != null) {
                    String currentFragmentTag = fragment.getTag();
                    if (currentFragmentTag.equals(mNavigationItemTitles[itemPosition])) {
                        mShownNavigationIndex = itemPosition;
                        return true;
                    }
                }

                // All pane changes for one selection go into this single transaction. They show
                // together when it commits.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();


                // Remove any left pane fragment
                fragment = fm.findFragmentById(R.id.left_pane);
                if(fragment != null) {
                    transaction.remove(fragment);
                }


                switch (itemPosition) {
                    // With two panes the start screen uses the full width, so the left pane is
                    // hidden. The phone layout gets its own start fragment.
                    case START_NAV_INDEX:
                        if (mLeftPane != null) {
                            mLeftPane.setVisibility(View.GONE);
                            fragment = new StartTabletFragment();
                            transaction.replace(R.id.main_pane,
                                    fragment,
                                    mNavigationItemTitles[itemPosition]);
                        } else {
                            fragment = new StartPhoneFragment();
                            transaction.replace(R.id.main_pane,
                                    fragment,
                                    mNavigationItemTitles[itemPosition]);
                        }
                        break;
                    // With two panes the list goes in left_pane and the details in main_pane. On a
                    // phone the list alone fills main_pane, and item picks open
                    // NewsDetailsActivity.
                    case NEWS_NAV_INDEX:
                        if (mLeftPane != null) {
                            mLeftPane.setVisibility(View.VISIBLE);
                            transaction.add(R.id.left_pane,
                                    new NewsListFragment());
                            fragment = new NewsDetailsFragment();
                            transaction.replace(R.id.main_pane,
                                    fragment,
                                    mNavigationItemTitles[itemPosition]);

                        } else {
                            fragment = new  NewsListFragment();
                            transaction.replace(R.id.main_pane,
                                    fragment,
                                    mNavigationItemTitles[itemPosition]);
                        }
                        break;
                    // Follows the same two-pane and one-pane split as news. Here
                    // ImagesDetailsFragment sits beside the grid.
                    case IMAGES_NAV_INDEX:
                        if (mLeftPane != null) {
                            mLeftPane.setVisibility(View.VISIBLE);
                            transaction.add(R.id.left_pane,
                                    new ImagesFragment());
                            fragment = new ImagesDetailsFragment();
                            transaction.replace(R.id.main_pane,
                                    fragment,
                                    mNavigationItemTitles[itemPosition]);

                        } else {
                            fragment = new ImagesFragment();
                            transaction.replace(R.id.main_pane,
                                    fragment,
                                    mNavigationItemTitles[itemPosition]);
                        }
                        break;
                    // Follows the same split as news. Here ResultsDetailsFragment sits beside
                    // ResultsListFragment.
                    case RESULTS_NAV_INDEX:
                        if (mLeftPane != null) {
                            mLeftPane.setVisibility(View.VISIBLE);
                            transaction.add(R.id.left_pane,
                                    new ResultsListFragment());
                            fragment = new ResultsDetailsFragment();
                            transaction.replace(R.id.main_pane,
                                    fragment,
                                    mNavigationItemTitles[itemPosition]);
                        } else {
                            fragment = new ResultsListFragment();
                            transaction.replace(R.id.main_pane,
                                    fragment,
                                    mNavigationItemTitles[itemPosition]);
                        }
                        break;
                    // Shares, calendar, downloads and contacts each use one fragment on every
                    // layout. They only hide the left pane when it exists.
                    case SHARES_NAV_INDEX:
                        if (mLeftPane != null) {
                            mLeftPane.setVisibility(View.GONE);
                        }
                        fragment = new SharesFragment();
                        transaction.replace(R.id.main_pane,
                                fragment,
                                mNavigationItemTitles[itemPosition]);
                        break;
                    case CALENDAR_NAV_INDEX:
                        if (mLeftPane != null) {
                            mLeftPane.setVisibility(View.GONE);
                        }
                        fragment = new CalendarFragment();

                        transaction.replace(R.id.main_pane,
                                fragment,
                                mNavigationItemTitles[itemPosition]);
                        break;
                    case DOWNLOADS_NAV_INDEX:
                        if (mLeftPane != null) {
                            mLeftPane.setVisibility(View.GONE);
                        }
                        fragment = new MyDownloadsFragment();
                        transaction.replace(R.id.main_pane,
                                fragment,
                                mNavigationItemTitles[itemPosition]);
                        break;
                    // The phone layout gets YearFragmentPhoneTable and the two-pane layout gets
                    // YearFragment with the left pane hidden.
                    case SEVEN_YEAR_REVIEW_NAV_INDEX:
                        if(mLeftPane == null) {
                            fragment = new YearFragmentPhoneTable();
                        } else {
                            mLeftPane.setVisibility(View.GONE);
                            fragment = new YearFragment();
                        }
                        transaction.replace(R.id.main_pane,
                                fragment,
                                mNavigationItemTitles[itemPosition]);
                        break;
                    // Builds the same fragments as the seven-year review. The one difference is
                    // the dataPerShare flag, set before commit so it is in place when the fragment
                    // is created.
                    case DATA_PER_SHARE_NAV_INDEX:
                        if(mLeftPane == null) {
                            fragment = new YearFragmentPhoneTable();
                        } else {
                            mLeftPane.setVisibility(View.GONE);
                            fragment = new YearFragment();
                        }
                        ((YearFragment)fragment).dataPerShare = true;
                        transaction.replace(R.id.main_pane,
                                fragment,
                                mNavigationItemTitles[itemPosition]);
                        break;
                    case CONTACTS_NAV_INDEX:
                        if (mLeftPane != null) {
                            mLeftPane.setVisibility(View.GONE);
                        }
                        fragment = new ContactsFragment();
                        transaction.replace(R.id.main_pane,
                                fragment,
                                mNavigationItemTitles[itemPosition]);
                        break;
                    // This only launches the browser. The drop-down goes back to the section shown,
                    // so a recreation does not open the site again, and the transaction is not
                    // committed, so that section keeps its panes.
                    case VISIT_SKF_NAV_INDEX:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.soltador.com/investors"));
                        startActivity(browserIntent);
                        getSupportActionBar().setSelectedNavigationItem(mShownNavigationIndex);
                        return true;
                    }
                // The index is recorded only after a section commits, so the browser item can send
                // the drop-down back to it.
                transaction.commit();
                mShownNavigationIndex = itemPosition;


                return true;
            }
        };

        // Set up the dropdown list navigation in the action bar.
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);

        // The restore branch is identical in both debug modes. Only a fresh start differs.
        if (debug == 0) {
            if (savedInstanceState != null) {
                // Falls back to news (1) if the index is missing. Selecting it runs the listener,
                // which normally meets the restored, tagged fragment and returns early.
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt(SELECTED_NAVIGATION_INDEX, NEWS_NAV_INDEX));
                if (mLeftPane != null) {
                    // That early return never sets visibility, so the saved value is applied here.
                    // VISIBLE is the default when none was saved.
                    mLeftPane.setVisibility(savedInstanceState.getInt(LEFT_PANE_VISIBILITY, View.VISIBLE));
                }
            } else {
                String navigate = getIntent().getStringExtra(SKFDownloaderIntentService.KEY_NAVIGATE);
                // A KEY_NAVIGATE value starting with "results" opens the results section, where
                // ResultsListFragment picks its tab from it; any other value opens news.
                if (navigate != null) {
                    // change the title in the drop down menu
                    actionBar.setSelectedNavigationItem(getNavigationIndex(navigate));
                }			}
        } else {
            // Restores as the non-debug branch does. A fresh start instead jumps straight to the
            // seven-year review.
            if (savedInstanceState != null) {
                actionBar.setSelectedNavigationItem(savedInstanceState.getInt(SELECTED_NAVIGATION_INDEX, NEWS_NAV_INDEX));
                if (mLeftPane != null) {
                    mLeftPane.setVisibility(savedInstanceState.getInt(LEFT_PANE_VISIBILITY, View.VISIBLE));
                }
            } else {
                // Development settings
                actionBar.setSelectedNavigationItem(SEVEN_YEAR_REVIEW_NAV_INDEX);
            }
        }
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        // Only calls the superclass. The navigation state is read back in onCreate through
        // setUpListNavigation.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Starts the download service with its sync action on every resume, holding a wake lock
        // through the service's helper.
        Intent intent = new Intent(SKFDownloaderIntentService.ACTION_SYNC_DATA_IF_NEEDED);
        SKFDownloaderIntentService.runIntentInServiceWithWakeLock(this, intent);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stores the position shown in the drop-down. After the browser item this is the section
        // it returned to.
        outState.putInt(SELECTED_NAVIGATION_INDEX,
                getSupportActionBar().getSelectedNavigationIndex());
        if (mLeftPane != null) {
            // Saved only on the two-pane layout. On restore, VISIBLE is assumed when the key is
            // absent.
            outState.putInt(LEFT_PANE_VISIBILITY, mLeftPane.getVisibility());
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // Any exception from GCMRegistrar.onDestroy is caught and dropped, so activity
            // teardown continues.
            GCMRegistrar.onDestroy(getApplicationContext());
        }catch(Exception e){}
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the items from R.menu.activity_main to the action bar. Returning true shows the
        // menu.
        getSupportMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    /**
     * The action bar runs in list mode and this class adds no tabs, so the three tab callbacks do
     * nothing.
     */
    @Override
    public void onTabSelected(com.actionbarsherlock.app.ActionBar.Tab tab,
                              FragmentTransaction ft) {
    }

    @Override
    public void onTabUnselected(com.actionbarsherlock.app.ActionBar.Tab tab,
                                FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(com.actionbarsherlock.app.ActionBar.Tab tab,
                                FragmentTransaction ft) {
    }

    /**
     * Updates the detail pane in place only when two panes exist and main_pane holds a
     * NewsDetailsFragment. Otherwise, including every phone case, it opens NewsDetailsActivity
     * with the URI as its data.
     */
    @Override
    public void newsItemSelected(Uri uri) {
        // Check if we should replace fragment or launch new activity
        if (mLeftPane != null
                && getSupportFragmentManager().findFragmentById(R.id.main_pane)
                instanceof NewsDetailsFragment) {
            NewsDetailsFragment fragment = (NewsDetailsFragment)
                    getSupportFragmentManager().findFragmentById(R.id.main_pane);
            fragment.swapUri(uri);
        } else {
            Intent i = new Intent(this, NewsDetailsActivity.class);
            i.setData(uri);
            startActivity(i);
        }

    }

    /**
     * On two panes it asks the fragment in main_pane to show the category and position. On a phone
     * it passes both to ImagesDetailsActivity as extras under the fragment's keys.
     */
    @Override
    public void imageSelected(String type, int pos) {
        // Check if we should replace fragment or launch new activity
        if(mLeftPane != null) {
            ImagesDetailsFragment fragment = (ImagesDetailsFragment)
                    getSupportFragmentManager().findFragmentById(R.id.main_pane);
            fragment.swap(type,pos);
        } else {
            Intent i = new Intent(this, ImagesDetailsActivity.class);
            i.putExtra(ImagesDetailsFragment.CATEGORY_KEY, type);
            i.putExtra(ImagesDetailsFragment.POSITION_KEY, pos);
            startActivity(i);
        }

    }

    /**
     * Works like newsItemSelected. Results shown beside the list are swapped in place, otherwise
     * ResultsDetailsActivity is started with the URI.
     */
    @Override
    public void resultsItemSelected(Uri uri) {
        // Check if we should replace fragment or launch new activity
        if (mLeftPane != null
                && getSupportFragmentManager().findFragmentById(R.id.main_pane)
                instanceof ResultsDetailsFragment) {
            ResultsDetailsFragment fragment = (ResultsDetailsFragment)
                    getSupportFragmentManager().findFragmentById(R.id.main_pane);
            fragment.swapUri(uri);
        } else {
            Intent i = new Intent(this, ResultsDetailsActivity.class);
            i.setData(uri);
            startActivity(i);
        }

    }

}
