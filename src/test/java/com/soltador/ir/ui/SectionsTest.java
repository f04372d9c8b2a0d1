/*
 * Builds MainActivity, opens sections by drop-down index through open(), and polls views with
 * waitFor until asynchronously loaded content shows. The first test checks the start page's image,
 * press news, results and ticker, and how the start image is kept in the cache directory according
 * to a timestamp file. Other tests check the calendar's upcoming and archived order, image
 * thumbnails fetched only once, the image pager on phone and on two panes, and the contacts pager.
 * texts() and pictured() look at each child of a list or pager and skip children without the view
 * asked for.
 */
package com.soltador.ir.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.soltador.ir.AppHost;
import com.soltador.ir.R;
import com.soltador.ir.content.SKFContentProvider;
import com.soltador.ir.content.entities.Image;
import com.soltador.ir.service.SKFDownloaderIntentService;
import com.soltador.ir.ui.images.ImagesDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The start page and ticker, the calendar, the image archive and the contacts. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /**
     * Press news titles as the start page lists them, in list toString form.
     */
    private static final String PRESS = "[Notice of annual general meeting, Soltador appoints new Chief Financial Officer]";
    /**
     * Results and events titles in the order the start page shows them.
     */
    private static final String RESULTS = "[Annual general meeting 2024, Interim report Q1 2024, Annual report 2023, "
            + "Year-end report 2023, Capital markets day 2023]";
    /**
     * Image titles in list order; position 1, Head office, is the row the pager tests tap.
     */
    private static final String IMAGES = "[Production plant, Head office]";

    static {
        // Runs once when the class loads, before any activity is built.
        AppHost.init();
    }

    @Test
    public void startPageOnPhoneShowsImageNewsResultsTickerAndCachesTheImage() throws Exception {
        MainActivity activity = start();
        // The start page's parts live in the start fragment's child fragment manager.
        FragmentManager pages = activity.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager();
        // On phone the ticker sits in the same child manager as the other parts, so the same
        // manager is passed for both.
        Fragment ticker = waitForStartPage(pages, pages);
        // Frames in the same order as the names checked below.
        int[] frames = {R.id.SKF_A_Frame, R.id.SKF_B_Frame, R.id.OMX_SPI_Frame};
        for (int i = 0; i < 3; i++) {
            View frame = ticker.getView().findViewById(frames[i]);
            assertEquals(new String[] {"SKF A", "SKF B", "OMXPSI"}[i], text(frame, R.id.name_textView));
            // The last update shows a time such as 9:35.
            assertTrue(text(frame, R.id.lastUpdate_textView).matches(".*\\d:\\d\\d.*"));
            // Two decimals, with " SEK" only for the two shares (i < 2) and not for the index.
            assertTrue(text(frame, R.id.lastValue_textView).matches("\\d+\\.\\d\\d" + (i < 2 ? " SEK" : "")));
            TextView diff = (TextView) frame.findViewById(R.id.diffView_textView);
            char sign = diff.getText().charAt(0);
            // A leading '-' means red and a leading '+' means the app's green; anything else is
            // black.
            assertEquals(sign == '-' ? Color.RED : sign == '+' ? activity.getResources().getColor(R.color.skf_green)
                    : Color.BLACK, diff.getCurrentTextColor());
        }

        // kept, with the time it was fetched, until the feed has a newer image
        File cached = new File(activity.getCacheDir(), "startimage");
        // Marks the cached image with a known modification time, 1000000000000L.
        assertTrue(cached.setLastModified(1000000000000L));
        // A fresh start while the cache is current must not rewrite the file, so the time stays
        // the same.
        waitForStartImage(start());
        assertEquals(1000000000000L, cached.lastModified());
        // Writing "1" as the cache's timestamp makes the feed's image count as newer, so the next
        // start fetches it again and the file's time changes.
        FileWriter timestamp = new FileWriter(new File(activity.getCacheDir(), "timestamp_for_startimage_cache"));
        timestamp.write("1");
        timestamp.close();
        waitForStartImage(start());
        assertNotEquals(1000000000000L, cached.lastModified());

        // the pages are the start fragment's own: they go with it, and come back once with it
        open(activity, 1, R.id.main_pane);
        Fragment again = open(activity, 0, R.id.main_pane);
        // Only the start fragment is in the activity's manager, since its pages belong to its
        // child manager. Null slots the manager may keep are allowed.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            assertTrue(fragment == null || fragment == again);
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void startPageOnTwoPanesShowsTheFourParts() {
        FragmentManager fm = start().getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager();
        // In the large layout all four parts, the ticker included, are found in the start
        // fragment's child manager.
        waitForStartPage(fm, fm);
    }

    @Test
    public void calendarListsUpcomingAscendingAndArchivedDescending() {
        MainActivity activity = start();
        // Section 7 is the calendar.
        ListFragment calendar = (ListFragment) open(activity, 7, R.id.main_pane);
        // Upcoming items come first, in ascending date order.
        waitFor(() -> titles(calendar).equals("[Annual general meeting, Interim report Q2, Capital markets day]"));
        // Order 1 means every date is strictly later than the one before and none is in the past.
        checkDates(calendar, 1);

        // The archived control switches the list to past items.
        activity.findViewById(R.id.archived).performClick();
        waitFor(() -> titles(calendar).equals("[Interim report Q1, Year-end report]"));
        // Order -1 means strictly earlier each row, and every date is before now.
        checkDates(calendar, -1);
    }

    @Test
    public void imagesListShowsThumbnailsDownloadedOnceAndOpensThePager() {
        // The number of service runs so far, so only this test's runs are looked at below.
        int ran = AppHost.ranServices().size();
        MainActivity activity = start();
        ListView first = ((ListFragment) open(activity, 8, R.id.main_pane)).getListView();
        waitFor(() -> texts(first, R.id.title).equals(IMAGES) && pictured(first));
        // Leaving for the calendar and returning makes the images list a second time, this time
        // with its thumbnails already fetched.
        open(activity, 7, R.id.main_pane);
        ListView list = ((ListFragment) open(activity, 8, R.id.main_pane)).getListView();
        waitFor(() -> texts(list, R.id.title).equals(IMAGES) && pictured(list));
        List<String> imageSyncs = new ArrayList<String>();
        for (Intent sync : AppHost.ranServices().subList(ran, AppHost.ranServices().size())) {
            if (SKFDownloaderIntentService.ACTION_SYNC_IMAGE_BYTES.equals(sync.getAction())) {
                imageSyncs.add(sync.getDataString());
            }
        }
        // Sorting removes any dependence on the order the services ran in.
        imageSyncs.sort(null);
        // Exactly one byte download per image, for rows 1 and 2, even though the list was shown
        // twice.
        assertEquals("[" + Image.URI + "/1, " + Image.URI + "/2]", imageSyncs.toString());

        // Taps the second row; the intent carries its category and position 1.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagesDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("company", intent.getStringExtra("CATEGORY_KEY"));
        assertEquals(1, intent.getIntExtra("POSITION_KEY", -1));
        // The details activity is built from the intent the list started.
        ViewPager pager = (ViewPager) Robolectric.buildActivity(ImagesDetailsActivity.class, intent).setup().get()
                .findViewById(R.id.pager);
        waitFor(() -> texts(pager, R.id.title).contains("Head office") && pictured(pager));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Head office", pager.getAdapter().getPageTitle(1));

        // a changed row is shown on its page
        Cursor row = activity.getContentResolver().query(Image.URI, null, "_id=1", null, null);
        row.moveToFirst();
        ContentValues values = new ContentValues();
        // Copies every column of the row so the update writes back a whole row with only the title
        // changed.
        DatabaseUtils.cursorRowToContentValues(row, values);
        row.close();
        values.put("title", "Head office, Stockholm");
        ((SKFContentProvider) activity.getContentResolver().acquireContentProviderClient(SKFContentProvider.AUTHORITY)
                .getLocalContentProvider()).update(Image.URI, null, new ArrayList<String>(), Arrays.asList(values));
        // The pager picks up the provider change without being reopened.
        waitFor(() -> texts(pager, R.id.title).contains("Head office, Stockholm"));
    }

    @Test
    @Config(qualifiers = "large")
    public void imagesOnTwoPanesSwapTheDetailsToTheTappedRow() {
        MainActivity activity = start();
        // On two panes the list sits in the left pane, and the pager is on the same screen.
        ListView list = ((ListFragment) open(activity, 8, R.id.left_pane)).getListView();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        waitFor(() -> texts(list, R.id.title).equals(IMAGES) && pager.getAdapter().getCount() == 2);
        // The first row is checked from the start.
        assertEquals(0, list.getCheckedItemPosition());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The tap moves the pager that is already shown to page 1, and no activity is started.
        waitFor(() -> pager.getCurrentItem() == 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void contactsPagerShowsEachContactWithPictureNameAndDescription() {
        MainActivity activity = start();
        // Section 9 is the contacts.
        Fragment contacts = open(activity, 9, R.id.main_pane);
        ViewGroup pager = (ViewGroup) contacts.getView().findViewById(R.id.pager);
        // A length over 2 means more than the "[]" of an empty list.
        waitFor(() -> texts(pager, R.id.titleName).length() > 2 && pictured(pager));
        assertEquals("[Erik Lind, Chief Financial Officer, Anna Berg, Head of Investor Relations]",
                texts(pager, R.id.titleName));
        assertEquals("[+46 8 555 010 20, erik.lind@soltador.example, +46 8 555 010 00, anna.berg@soltador.example]",
                texts(pager, R.id.description));

        // a view made again (as on a return through the back stack) leaves its pages' observers no more
        Uri contact = ContentUris.withAppendedId(Image.URI, 3);
        int observers = shadowOf(activity.getContentResolver()).getContentObservers(contact).size();
        // Detaching and attaching the fragment destroys and recreates its view.
        activity.getSupportFragmentManager().beginTransaction().detach(contacts).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().beginTransaction().attach(contacts).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        ViewGroup again = (ViewGroup) contacts.getView().findViewById(R.id.pager);
        waitFor(() -> texts(again, R.id.titleName).length() > 2);
        // The same count afterwards means the old pages' observers were removed when the new ones
        // were added.
        assertEquals(observers, shadowOf(activity.getContentResolver()).getContentObservers(contact).size());
    }

    private static MainActivity start() {
        // Each call builds a new MainActivity with setup run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the start image, the press news, the results and the quotes; returns the ticker. */
    private Fragment waitForStartPage(FragmentManager fm, FragmentManager tickerFm) {
        ListFragment news = (ListFragment) find(fm, "StartNewsFragment");
        ListFragment events = (ListFragment) find(fm, "StartEventsFragment");
        Fragment ticker = find(tickerFm, "StartTickerFragment");
        // Done only when the image is drawn, both lists match, and the ticker shows a name.
        waitFor(() -> hasImage(fm) && titles(news).equals(PRESS) && titles(events).equals(RESULTS)
                && ticker.getView() != null && text(ticker.getView(), R.id.name_textView).length() > 0);
        return ticker;
    }

    private void waitForStartImage(MainActivity activity) {
        waitFor(() -> hasImage(activity.getSupportFragmentManager().findFragmentById(R.id.main_pane).getChildFragmentManager()));
    }

    private static boolean hasImage(FragmentManager fm) {
        View view = find(fm, "StartImageFragment").getView();
        // An image view with no drawable yet counts as not loaded.
        return view != null && ((ImageView) view.findViewById(R.id.startImageView)).getDrawable() != null;
    }

    private static void checkDates(ListFragment calendar, int order) {
        // Starts below every date for ascending and above every date for descending, so the first
        // row always passes the comparison.
        long previous = order > 0 ? 0 : Long.MAX_VALUE;
        for (int i = 0; i < calendar.getListAdapter().getCount(); i++) {
            // Column 1 of each calendar row holds the date in milliseconds.
            long date = ((Cursor) calendar.getListAdapter().getItem(i)).getLong(1);
            // Long.compare gives -1, 0 or 1, so equal dates fail. For example, with order 1 and
            // dates 5 then 7, compare(7, 5) is 1, and 7 must also be at or after now.
            assertTrue(Long.compare(date, previous) == order && (date >= System.currentTimeMillis()) == order > 0);
            previous = date;
        }
    }

    private static Fragment open(MainActivity activity, int section, int pane) {
        activity.getSupportActionBar().setSelectedNavigationItem(section);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper first lets the fragment transaction run before the pane is read.
        return activity.getSupportFragmentManager().findFragmentById(pane);
    }

    private static Fragment find(FragmentManager fm, String type) {
        for (Fragment fragment : fm.getFragments()) {
            // Fragments are matched by simple class name; null slots are skipped.
            if (fragment != null && fragment.getClass().getSimpleName().equals(type)) {
                return fragment;
            }
        }
        // Fails the test when no fragment of that class is present.
        throw new AssertionError("no " + type);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The titles a list's adapter shows. */
    private static String titles(ListFragment list) {
        return Shown.titles(list).toString();
    }

    /** The texts of the view with the id in each row or page shown. */
    private static String texts(ViewGroup group, int id) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Children without the view, such as headers, add nothing to the list.
            if (group.getChildAt(i).findViewById(id) != null) {
                texts.add(text(group.getChildAt(i), id));
            }
        }
        return texts.toString();
    }

    /** Whether every row or page shown has its picture, not a placeholder. */
    private static boolean pictured(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            ImageView picture = (ImageView) group.getChildAt(i).findViewById(R.id.imageView);
            // A ColorDrawable counts as a placeholder, as does no drawable; children with no image
            // view are ignored.
            if (picture != null && (picture.getDrawable() == null || picture.getDrawable() instanceof ColorDrawable)) {
                return false;
            }
        }
        return true;
    }

    private static void waitFor(Callable<Boolean> condition) {
        // Polls the condition for up to 10000 ms.
        AppHost.waitFor(condition, 10000);
    }
}
