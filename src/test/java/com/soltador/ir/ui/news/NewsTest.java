/*
 * Robolectric tests of the News section of MainActivity: the list on each tab, the details screen
 * a tapped row opens, and the two-pane layout on a large screen. Each test syncs the app's data
 * through AppHost and then opens the activity at navigation item 1 through news(). The titles,
 * sizes and texts asserted come from that synced data. Shown.list and Shown.html do the waiting,
 * since lists and pages fill in asynchronously.
 */
package com.soltador.ir.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soltador.ir.AppHost;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.NewsItem;
import com.soltador.ir.ui.MainActivity;
import com.soltador.ir.ui.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

/** The news list by category, the details with files and share, on one and two panes. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private static final String NOTICE = "Notice of annual general meeting";
    private static final String CFO = "Soltador appoints new Chief Financial Officer";
    private static final String ANNUAL = "Annual report 2023 published";

    static {
        // Runs once when the class loads, ahead of every test in it.
        AppHost.init();
    }

    @Test
    public void eachTabListsItsTypesNewestFirstAndTheTabSurvivesRecreation() {
        ActivityController<MainActivity> controller = news();
        // With 0 no tab is clicked, so this reads the default tab, which lists the same two items
        // that tabPress lists at the end.
        Shown.list(controller.get(), 0, NOTICE, CFO);
        Shown.list(controller.get(), R.id.tabReports, "Interim report January-March 2024", "Year-end report 2023");
        Shown.list(controller.get(), R.id.tabAnnualReports, ANNUAL);

        // recreate keeps the instance state, so the annual reports tab, checked last, must still
        // be the one shown.
        controller.recreate();
        Shown.list(controller.get(), 0, ANNUAL);
        // and after the process has ended: from the saved state alone, no loaders kept
        Bundle state = new Bundle();
        // Saving into a Bundle and building a new controller from it leaves only the saved state
        // to carry over, so the checked radio button must be restored from it.
        controller.pause().saveInstanceState(state).stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup(state);
        Shown.list(controller.get(), 0, ANNUAL);
        RadioGroup tabs = (RadioGroup) controller.get().findViewById(R.id.radioGroup);
        assertEquals(R.id.tabAnnualReports, tabs.getCheckedRadioButtonId());
        Shown.list(controller.get(), R.id.tabPress, NOTICE, CFO);
    }

    @Test
    public void aTappedRowOpensTheDetailsWithHtmlFilesAndShare() {
        MainActivity main = news().get();
        ListFragment list = Shown.list(main, 0, NOTICE, CFO);
        // Position 1 is the second row, CFO; its item id is passed along so the click handler sees
        // the same id as a real tap would give.
        list.getListView().performItemClick(null, 1, list.getListView().getItemIdAtPosition(1));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The row id 1 travels in the data URI, which is all the details activity gets to find the
        // item.
        assertEquals(ContentUris.withAppendedId(NewsItem.URI, 1), intent.getData());

        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        String html = Shown.html(details, CFO);
        // The expected date uses the JVM's default locale and zone, so the expected text follows
        // whatever the test runs with.
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(1705564800000L)); // 2024-01-18 08:00 UTC
        // matches needs the whole string, hence the leading and trailing .*; CFO holds no regex
        // metacharacters, so it can stand in the pattern unquoted.
        assertTrue(html, html.matches(".*<h1>" + CFO + "</h1><p>" + date + "</p>"
                + "<p>Erik Lind will take up the position of Chief Financial Officer on 1 April 2024.</p>.*"));

        ViewGroup files = (ViewGroup) details.findViewById(R.id.fileContainer);
        // The file rows arrive after the page, so their count is awaited separately.
        AppHost.waitFor(() -> files.getChildCount() == 2, 10000);
        // A TreeSet sorts the entries by file name, so the check does not depend on the order the
        // rows were added in.
        Set<String> shown = new TreeSet<String>();
        for (int i = 0; i < files.getChildCount(); i++) {
            View row = files.getChildAt(i);
            int icon = shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
            // The replaceAll keeps only what follows the last slash, the file name; the size label
            // is the byte count over 1024 with one decimal, so 1314 / 1024 = 1.28 gives 1.3 KB and
            // 606 / 1024 = 0.59 gives 0.6 KB.
            shown.add(row.getTag(R.id.file_location).toString().replaceAll(".*/", "") + " "
                    + details.getResources().getResourceEntryName(icon) + " "
                    + ((TextView) row.findViewById(R.id.sizeLabel)).getText());
        }
        // portrait.jpg has 1314 bytes, report.pdf 606
        assertEquals("[portrait.jpg file_type_image 1.3 KB, report.pdf file_type_pdf 0.6 KB]", shown.toString());

        details.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(CFO + "\n\nhttps://play.google.com/store/apps/details?id=com.soltador.ir",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPanesShowTheFirstRowsDetailsInTheMainPane() {
        MainActivity main = news().get();
        // On a large screen the list sits in left_pane and the first row's details load into
        // main_pane, so NOTICE, the newest item, is awaited as the page's headline.
        Shown.html(main, NOTICE);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.left_pane) instanceof NewsListFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof NewsDetailsFragment);
        // Nothing is started: the details are shown in place, not in a new activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** MainActivity on synced data, at the News section. */
    private static ActivityController<MainActivity> news() {
        AppHost.syncData();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Item 1 of the action bar's navigation is the News section.
        controller.get().getSupportActionBar().setSelectedNavigationItem(1);
        return controller;
    }
}
