/*
 * Robolectric tests of the yearly tables, navigation items 5 (seven-year review) and 6 (per share
 * data). On a large screen YearFragment shows the table and the graph together; on a phone
 * YearFragmentPhoneTable lists only labels, and a tap opens one value's page. The tests read the
 * table through the ListView inside table_layout, building each row's view from the adapter and
 * reading its TextViews in order, and read the graph through the reflection helpers of
 * SharesFragmentTest. open() sets the controller field that shown() and the taps depend on.
 */
package com.soltador.ir.ui.shares;

import static com.soltador.ir.ui.shares.SharesFragmentTest.points;
import static com.soltador.ir.ui.shares.SharesFragmentTest.series;
import static com.soltador.ir.ui.shares.SharesFragmentTest.y;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.soltador.ir.AppHost;
import com.soltador.ir.R;
import com.soltador.ir.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stub.DataServer;

/** The seven-year review and the data per share, on two panes and on phone. */
@RunWith(RobolectricTestRunner.class)
public class YearReviewTest {

    static {
        AppHost.init();
    }

    /**
     * The first column of every review row, section rows included, in list order.
     */
    private static final List<String> LABELS = asList("Income statement", "Net sales (SEK m)",
            "Operating profit (SEK m)", "Operating margin (%)", "Balance sheet", "Total assets (SEK m)",
            "Equity ratio (%)", "Number of employees");
    /**
     * The header row: the unit label and then the seven years, oldest first.
     */
    private static final List<String> HEADER = asList("SEK m", "2017", "2018", "2019", "2020", "2021", "2022",
            "2023");

    private ActivityController<MainActivity> controller;

    @Test
    @Config(qualifiers = "large")
    public void twoPanesShowTheReviewAndTapsAddOrRemoveGraphLines() {
        View view = open(5, YearFragment.class);
        assertEquals("Seven-year review", title(view));
        assertEquals(HEADER, texts(view.findViewById(R.id.table_header)));
        assertEquals(LABELS, labels(view));
        assertEquals(asList("Net sales (SEK m)", "8120", "8655", "8930", "7985", "9410", "10370", "10990"),
                row(view, 1));

        // The first graphable row is drawn; a tap on a row with a graph adds or removes its line.
        assertLines(view, 8120d);
        // Row 2, operating profit, adds a line starting at 902.
        tap(view, 2);
        assertLines(view, 8120d, 902d);
        // A second tap on row 1 removes the net sales line.
        tap(view, 1);
        tap(view, 5); // Total assets: no graph
        tap(view, 4); // a section row
        // Only the operating profit line is left, since the taps on rows 5 and 4 changed nothing.
        assertLines(view, 902d);

        // Decimals show unless the value is whole; after a blank cell, values keep their years.
        tap(view, 6);
        // The blank 2019 cell shows as a single space, and 45 shows without decimals.
        assertEquals(asList("Equity ratio (%)", "41.5", "42.8", " ", "44.6", "45", "46.3", "47.1"), row(view, 6));
        // x is the year's index among HEADER's years: 2019, index 2, is skipped, so the line has
        // six points.
        assertEquals(asList(0d, 1d, 3d, 4d, 5d, 6d), xs(view, 1));
    }

    @Test
    @Config(qualifiers = "large")
    public void returningToTheReviewRedrawsOneHeaderAndTheLinesTheRowsShow() {
        View view = open(5, YearFragment.class);
        tap(view, 2);
        // After pause and resume the fragment draws again; the header must not be added twice, and
        // only the first graphable row's line is back, because row 2's line was not kept.
        controller.pause().resume();
        AppHost.waitFor(() -> true, 0);
        assertEquals(HEADER, texts(view.findViewById(R.id.table_header)));
        assertLines(view, 8120d);
        tap(view, 2); // shown without its line: a tap adds it
        assertLines(view, 8120d, 902d);
    }

    @Test
    @Config(qualifiers = "large")
    public void aTableThatFailedToArriveIsAskedForOnReturn() {
        // While data is refused the table request fails; the finally turns refusal off again even
        // if the wait throws, so later requests get data.
        DataServer.refuseData(true);
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.get().getSupportActionBar().setSelectedNavigationItem(5);
            // downloadShareTask back to null means the failed request has ended.
            AppHost.waitFor(() -> shown() instanceof YearFragment
                    && ReflectionHelpers.getField(shown(), "downloadShareTask") == null, 10000);
        } finally {
            DataServer.refuseData(false);
        }
        // On resume the fragment must ask again for the table it lacks.
        controller.pause().resume();
        AppHost.waitFor(() -> list(shown().getView()).getCount() > 0, 10000);
        assertEquals(LABELS, labels(shown().getView()));
    }

    @Test
    @Config(qualifiers = "large")
    public void dataPerShareShowsThePerShareTable() {
        View view = open(6, YearFragment.class);
        assertEquals("Per share data", title(view));
        assertEquals(asList("Earnings per share (SEK)", "Dividend per share (SEK)", "Equity per share (SEK)",
                "Share price at year-end (SEK)", "P/E ratio"), labels(view));
        // The first per share row with a graph starts at 4.81.
        assertLines(view, 4.81d);
    }

    @Test
    public void phoneRowOpensItsValuePageWithAGraphIfItHasOne() {
        View view = open(5, YearFragmentPhoneTable.class);
        // On a phone a row shows only its label.
        assertEquals(asList("Net sales (SEK m)"), row(view, 1));
        tap(view, 0); // a section row opens nothing
        // The fragment's tag is still the section's title, so the section row left the table in
        // place.
        assertEquals("Seven-year review", shown().getTag());

        // On the value page each year is a row holding the year and its value.
        tap(view, 6); // Equity ratio, blank in 2019
        View page = shown().getView();
        assertEquals(asList("SEK m", "Equity ratio"), texts(page.findViewById(R.id.table_header)));
        assertEquals(asList("2017", "41.5"), row(page, 0));
        assertEquals(asList("2019", " "), row(page, 2));
        assertEquals(asList("2022", "46.3"), row(page, 5));
        // Same x values as on the large screen: the blank 2019 is skipped.
        assertEquals(asList(0d, 1d, 3d, 4d, 5d, 6d), xs(page, 0));

        controller.get().onBackPressed();
        // After back the table fragment's view is created again, so it is awaited and looked up
        // again, not reused.
        AppHost.waitFor(() -> shown().getView() != null, 10000);
        assertEquals(LABELS, labels(shown().getView()));
        tap(shown().getView(), 5); // Total assets: no graph
        // Total assets has no graph, so its page has no graph_layout.
        assertNull(shown().getView().findViewById(R.id.graph_layout));
        assertEquals(asList("2017", "9650"), row(shown().getView(), 0));
    }

    private View open(int section, Class<? extends YearFragment> type) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getSupportActionBar().setSelectedNavigationItem(section);
        // The class must match exactly, not as a subclass, since YearFragmentPhoneTable extends
        // YearFragment.
        AppHost.waitFor(() -> type.equals(shown().getClass()) && list(shown().getView()).getCount() > 0, 10000);
        return shown().getView();
    }

    private Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.main_pane);
    }

    private static String title(View view) {
        return ((TextView) view.findViewById(R.id.header_label)).getText().toString();
    }

    private static ListView list(View view) {
        // The table's ListView is the first child of table_layout.
        return (ListView) ((ViewGroup) view.findViewById(R.id.table_layout)).getChildAt(0);
    }

    private static List<String> row(View view, int position) {
        // A fresh row view is built with no convertView, so reading does not depend on what the
        // list has laid out.
        return texts(list(view).getAdapter().getView(position, null, list(view)));
    }

    private static List<String> labels(View view) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list(view).getCount(); i++) {
            labels.add(row(view, i).get(0));
        }
        return labels;
    }

    private static List<String> texts(View row) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
            // Every child of a row must be a TextView; any other view makes the cast throw
            // ClassCastException.
            texts.add(((TextView) ((ViewGroup) row).getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static void tap(View view, int position) {
        ListView list = list(view);
        // The position is passed as the id too, so the click handler gets both as a real tap would
        // give them.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.waitFor(() -> true, 0);
    }

    private static GraphView graph(View view) {
        return (GraphView) ((ViewGroup) view.findViewById(R.id.graph_layout)).getChildAt(0);
    }

    /** The x of each point of a line. */
    private static List<Double> xs(View view, int line) {
        List<Double> xs = new ArrayList<Double>();
        for (Object point : points(graph(view), line)) {
            xs.add(ReflectionHelpers.<Double>getField(point, "x"));
        }
        return xs;
    }

    /** The graph holds a line of the seven years per value, in order, each starting at it. */
    private static void assertLines(View view, Double... firsts) {
        GraphView graph = graph(view);
        List<Double> actual = new ArrayList<Double>();
        for (int i = 0; i < series(graph).size(); i++) {
            assertEquals(7, points(graph, i).length);
            actual.add(y(graph, i, 0));
        }
        // Lines are compared in the order the graph holds them; after a tap on row 2, for example,
        // that is 8120 and then 902.
        assertEquals(asList(firsts), actual);
    }
}
