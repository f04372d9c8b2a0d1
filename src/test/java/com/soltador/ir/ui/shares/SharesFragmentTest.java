/*
 * Robolectric tests of the shares section, navigation item 3, which check what the fragment shows
 * against the same feed it reads: the test fetches the quote and history JSON itself from
 * Config.DATA_BASE_URL with Jackson and compares the two. Graph contents are read by reflection
 * from GraphView's private fields (series, values, x, y, viewport and labels), and the fragment's
 * jsonRoot and downloadShareTask fields tell when a reload has finished. open() sets the
 * controller and view fields that every helper uses, so each test must call it first. tearDown
 * destroys the activity and restores the default time zone that a test may have changed.
 */
package com.soltador.ir.ui.shares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jjoe64.graphview.GraphView;
import com.soltador.ir.AppHost;
import com.soltador.ir.Config;
import com.soltador.ir.R;
import com.soltador.ir.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The quote panel, the price and volume graphs per period, the OMX index line. */
@RunWith(RobolectricTestRunner.class)
public class SharesFragmentTest {

    static {
        AppHost.init();
    }

    /**
     * A and B are the two share ids in the feed; B is the one checked when the section opens, as
     * the first assertions show.
     */
    private static final String A = "MDA:5079";
    private static final String B = "MDA:1828";

    /**
     * Taken per test instance before any test changes the zone, so tearDown can put it back.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private View view;

    @After
    public void tearDown() {
        controller.pause().stop().destroy(); // stops the fragment's timer
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void quotePanelShowsTheFeedsValuesForTheCheckedShare() throws Exception {
        open();
        // The last price label stays empty until the quote arrives, so its length tells when the
        // panel is filled.
        AppHost.waitFor(() -> text(R.id.last).length() > 0, 10000);
        JsonNode quote = quoteFeed();
        assertPanel(quote.path(B).path("values"));
        // Clicking skfa makes A the checked share, so the panel must now show A's values.
        click(R.id.skfa);
        assertPanel(quote.path(A).path("values"));
    }

    @Test
    public void eachPeriodShowsAllTheFeedsPointsInBothGraphs() throws Exception {
        open();
        // now and names give the expected last labels in the JVM's own zone and locale.
        Calendar now = Calendar.getInstance();
        DateFormatSymbols names = new DateFormatSymbols();
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Stockholm"));
        // The year view asks for data from the first day of the next month one year back; any day
        // in May, for example, gives the first of June of the year before, and its last label is
        // the current month's short name.
        assertGraphs(B, "day", today.withDayOfMonth(1).plusMonths(1).minusYears(1),
                names.getShortMonths()[now.get(Calendar.MONTH)]);
        click(R.id.periodMonth);
        // Month: hourly points from four weeks back, with today's day of the month as the last
        // label.
        assertGraphs(B, "60min", today.minusWeeks(4), "" + now.get(Calendar.DAY_OF_MONTH));
        click(R.id.periodWeek);
        String weekday = names.getShortWeekdays()[now.get(Calendar.DAY_OF_WEEK)];
        // Week: hourly points from six days back, seven days counting today.
        assertGraphs(B, "60min", today.minusDays(6), weekday);
        click(R.id.skfa);
        assertGraphs(A, "60min", today.minusDays(6), weekday);
        click(R.id.periodDay);
        assertGraphs(A, "5min", today, "17");

        // While a session is open, the day's last price is the quote's last price.
        if (!series(graph(0)).isEmpty()) {
            // An index of -1 reads the last point of the first price series.
            assertEquals(quoteFeed().path(A).path("values").path("last").asDouble(), y(graph(0), 0, -1), 0);
        }
    }

    @Test
    public void dayGraphHoldsTodaysStockholmStepsOnADeviceInAnotherZone() throws Exception {
        // Pago_Pago is at UTC-11 and Kiritimati at UTC+14, so at 10:00 in Stockholm it is the
        // evening before in Pago Pago, and at 14:00 it is already past midnight in Kiritimati.
        ZoneId market = ZoneId.of("Europe/Stockholm");
        // A zone whose date now differs from Stockholm's (ahead in the afternoon, behind before).
        TimeZone.setDefault(TimeZone.getTimeZone(
                ZonedDateTime.now(market).getHour() < 12 ? "Pacific/Pago_Pago" : "Pacific/Kiritimati"));
        // open() builds the activity after the zone change, so the fragment sees the other zone
        // from the start.
        open();
        click(R.id.periodDay);
        // The expected query still uses Stockholm's date, so the graph must not follow the
        // device's date.
        assertGraphs(B, "5min", LocalDate.now(market), "17");
    }

    @Test
    public void omxToggleAddsTheIndexLineFromTheSharesFirstPriceAndRemovesIt() throws Exception {
        open();
        // The index line is placed from the share's series, so that series has to be loaded before
        // the toggle.
        AppHost.waitFor(() -> !series(graph(0)).isEmpty(), 10000);
        click(R.id.toggleOMX);
        assertEquals(2, series(graph(0)).size());
        // Both lines start at the same y, the share's first price; 1e-9 allows for rounding when
        // the index is scaled to it.
        assertEquals(y(graph(0), 0, 0), y(graph(0), 1, 0), 1e-9);

        click(R.id.periodWeek); // the line stays on through a reload
        // The period change reloads the data, so the wait is for both series to be back.
        AppHost.waitFor(() -> series(graph(0)).size() == 2, 10000);
        click(R.id.toggleOMX);
        assertEquals(1, series(graph(0)).size());
    }

    private void open() throws InterruptedException {
        // The quote moves every 5 minutes: start well inside a step, so app and test read the same.
        long left = 300 - System.currentTimeMillis() / 1000 % 300;
        if (left < 20) {
            Thread.sleep(left * 1000 + 1000);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getSupportActionBar().setSelectedNavigationItem(3);
        // stockGroup exists once the shares fragment's layout is in main_pane, so the fragment can
        // be looked up next.
        AppHost.waitFor(() -> controller.get().findViewById(R.id.stockGroup) != null, 10000);
        view = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_pane).getView();
    }

    private void assertPanel(JsonNode q) {
        // String.format without a Locale uses the JVM default, so the expected text follows the
        // locale the test runs with.
        assertEquals(String.format("%.2f SEK", q.path("last").asDouble()), text(R.id.last));
        String[] keys = {"high", "low", "buy", "sell"};
        int[] ids = {R.id.high, R.id.low, R.id.buy, R.id.sell};
        for (int i = 0; i < ids.length; i++) {
            // The key is the assertion's message and names the field that differs.
            assertEquals(keys[i], String.format("%.2f", q.path(keys[i]).asDouble()), text(ids[i]));
        }
        assertEquals(String.format("%,d", q.path("volume").asLong()), text(R.id.volume));
        double diff = q.path("diff").asDouble();
        // A positive change gets an explicit +, a negative one already carries its minus from the
        // formatters, and zero gets ±; for diff 1.5 and diffpercent 2.34 in an English locale this
        // expects +1.5 (+2.3%).
        String sign = diff > 0 ? "+" : diff < 0 ? "" : "\u00B1";
        NumberFormat percent = NumberFormat.getPercentInstance();
        percent.setMinimumFractionDigits(1);
        assertEquals(sign + new DecimalFormat("0.0").format(diff) + " (" + sign
                + percent.format(q.path("diffpercent").asDouble() / 100) + ")", text(R.id.diff));
        Drawable arrow = ((ImageView) view.findViewById(R.id.arrowView)).getDrawable();
        // A zero change expects no arrow, and a null drawable counts as 0.
        assertEquals(diff > 0 ? R.drawable.green_up_arrow : diff < 0 ? R.drawable.red_down_arrow : 0,
                arrow == null ? 0 : shadowOf(arrow).getCreatedFromResId());
    }

    /**
     * Waits for the reload, then checks that the price and volume graphs hold every point that
     * the stand-in serves for the query, at x 0, 1, 2..., all inside the viewport, and the last
     * label. A day whose session has not opened has no points.
     */
    private void assertGraphs(String share, String resolution, LocalDate from, String lastLabel) throws Exception {
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_pane);
        // jsonRoot set and downloadShareTask cleared mean that a download has finished and no
        // other is running.
        AppHost.waitFor(() -> ReflectionHelpers.getField(fragment, "jsonRoot") != null
                && ReflectionHelpers.getField(fragment, "downloadShareTask") == null, 10000);
        // The same history query the fragment is expected to make; LocalDate prints from as
        // yyyy-MM-dd.
        JsonNode feed = new ObjectMapper().readTree(new URL(Config.DATA_BASE_URL + "?type=history&id=" + share
                + "&resolution=" + resolution + "&from=" + from + "&format=json")).path("data").path(share).path("series");
        String[] keys = {"openprice", "volume"};
        for (int index = 0; index < keys.length; index++) {
            // With no points in the feed both graphs must be empty, and the label check below is
            // skipped.
            if (feed.size() == 0) {
                assertTrue(series(graph(index)).isEmpty());
                continue;
            }
            Object[] points = points(graph(index), 0);
            assertEquals(resolution + " from " + from, feed.size(), points.length);
            for (int i = 0; i < points.length; i++) {
                // x is the point's index, not its time.
                assertEquals(i, ReflectionHelpers.<Double>getField(points[i], "x"), 0);
                assertEquals(feed.get(i).path(keys[index]).asDouble(), y(graph(index), 0, i), 0);
            }
            double start = ReflectionHelpers.getField(graph(index), "viewportStart");
            double size = ReflectionHelpers.getField(graph(index), "viewportSize");
            // The viewport must span x 0 to the last index; 8 points, for example, need start at
            // most 0 and start plus size at least 7.
            assertTrue(resolution + " viewport " + start + "+" + size, start <= 0 && start + size >= points.length - 1);
        }
        if (feed.size() > 0) {
            String[] labels = ReflectionHelpers.getField(graph(1), "horizontalLabels");
            // The label second from the end of horizontalLabels is the one compared, not the last
            // entry.
            assertEquals(lastLabel, labels[labels.length - 2]);
        }
    }

    private static JsonNode quoteFeed() throws Exception {
        return new ObjectMapper().readTree(new URL(Config.DATA_BASE_URL
                + "?type=quote&id=MDA:5079|MDA:1828&format=json")).path("data");
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        AppHost.waitFor(() -> true, 0);
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** 0: the price graph, 1: the volume graph. */
    private GraphView graph(int index) {
        // The price and volume graphs are the children of graph_layout, in that order.
        return (GraphView) ((ViewGroup) view.findViewById(R.id.graph_layout)).getChildAt(index);
    }

    static List<?> series(GraphView graph) {
        return ReflectionHelpers.getField(graph, "series");
    }

    static Object[] points(GraphView graph, int series) {
        return ReflectionHelpers.getField(series(graph).get(series), "values");
    }

    /** The y of a point; a negative index counts from the end. */
    static double y(GraphView graph, int series, int point) {
        Object[] points = points(graph, series);
        // With 10 points, -1 reads index 9.
        return ReflectionHelpers.<Double>getField(points[point < 0 ? points.length + point : point], "y");
    }
}
