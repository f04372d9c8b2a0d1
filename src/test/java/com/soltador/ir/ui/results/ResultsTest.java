/*
 * Robolectric tests of the results section, navigation item 2: the list on each tab, the details
 * page of item 101, and how that page's WebViewClient handles its links. Both tests sync data
 * first. The second test builds the details activity straight from an intent carrying the item's
 * URI, without going through the list.
 */
package com.soltador.ir.ui.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltador.ir.AppHost;
import com.soltador.ir.R;
import com.soltador.ir.content.entities.ResultsItem;
import com.soltador.ir.ui.MainActivity;
import com.soltador.ir.ui.Shown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The results list per tab, the details with file links by group, and a link's download. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {

    private static final String Q1 = "Interim report Q1 2024";

    static {
        AppHost.init();
    }

    @Test
    public void eachTabListsItsTypesAndARowOpensDetailsWithFileLinksByGroup() {
        AppHost.syncData();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getSupportActionBar().setSelectedNavigationItem(2);
        // The default tab holds all five items; each named tab below keeps a subset of them.
        Shown.list(main, 0, "Annual general meeting 2024", Q1, "Annual report 2023", "Year-end report 2023",
                "Capital markets day 2023");
        Shown.list(main, R.id.tabAnnual, "Annual report 2023");
        Shown.list(main, R.id.tabOther, "Annual general meeting 2024", "Capital markets day 2023");
        ListFragment list = Shown.list(main, R.id.tabQuartely, Q1, "Year-end report 2023");

        // Position 0 of the quarterly tab is Q1, whose row id is 101.
        list.getListView().performItemClick(null, 0, list.getListView().getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ResultsDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(ResultsItem.URI, 101), intent.getData());
        String html = Shown.html(Robolectric.buildActivity(ResultsDetailsActivity.class, intent).setup().get(), Q1);
        // The page is reduced before matching: each link becomes [name] from the part after
        // /files/, each h2 becomes #heading followed by a space, and every other tag except h1 and
        // p is dropped, as is a p tag right before a #; for example <h2>Report</h2><a
        // href='.../files/report.pdf'>Interim report Q1 2024</a> becomes #Report
        // [report.pdf]Interim report Q1 2024.
        String shown = html.replaceAll("<a href='[^']*/files/([^']*)'>", "[$1]")
                .replaceAll("<h2>([^<]*)</h2>", "#$1 ").replaceAll("<(?!/?h1|/?p>)[^>]*>|</?p>(?=#)", "");
        // The alternation repeated {2} lets the two Presentation links come in either order; a ]
        // outside a character class is literal, so only [ needs escaping.
        assertTrue(shown, shown.matches(".*<h1>" + Q1 + "</h1><p>.*</p>"
                + "<p>Report, presentation and tables for the first quarter.</p>"
                + "#Report \\[report.pdf]" + Q1
                + "#Presentation (\\[slides.pdf]Presentation Q1 2024|\\[webcast.html]Webcast){2}"
                + "#Related \\[tables.xls]Tables Q1 2024"));
    }

    @Test
    public void aFileLinkIsDownloadedAndOpenedAndAWebcastLinkGoesToTheBrowser() {
        AppHost.syncData();
        // Item 101 is the same quarterly item the first test reaches with a tap.
        Intent intent = new Intent().setData(ContentUris.withAppendedId(ResultsItem.URI, 101));
        ResultsDetailsActivity details = Robolectric.buildActivity(ResultsDetailsActivity.class, intent).setup().get();
        String html = Shown.html(details, Q1);
        WebView webView = (WebView) details.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true: handled by the app, the WebView does not go on to load the link itself
        String webcast = html.replaceAll(".*href='([^']*/webcast.html)'.*", "$1");
        // The regex reduces the whole page to the href ending in webcast.html; the client must
        // claim that URL and start a browser with exactly it.
        assertTrue(client.shouldOverrideUrlLoading(webView, webcast));
        Intent browser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(webcast, browser.getDataString());

        // A PDF link is claimed too, but instead of opening a browser it starts a download that
        // ends in an ACTION_VIEW of the saved file.
        assertTrue(client.shouldOverrideUrlLoading(webView, html.replaceAll(".*href='([^']*/slides.pdf)'.*", "$1")));
        Shown.opens(details, "slides.pdf", "application/pdf");
        // Equal lengths show that the whole file from stubs/server/files reached the download
        // directory.
        assertEquals(new File("stubs/server/files/slides.pdf").length(), new File(Shown.downloads(), "slides.pdf").length());
    }
}
