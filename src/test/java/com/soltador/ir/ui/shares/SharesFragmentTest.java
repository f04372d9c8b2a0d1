package com.soltador.ir.ui.shares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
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
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Job 9: the quote panel, the price and volume graphs per period, the OMX index line. */
@RunWith(RobolectricTestRunner.class)
public class SharesFragmentTest {

    static {
        AppHost.init();
    }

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
        AppHost.waitFor(() -> text(R.id.last).length() > 0, 10000);
        JsonNode quote = quoteFeed();
        assertPanel(quote.path("MDA:1828").path("values"));
        click(R.id.skfa);
        assertPanel(quote.path("MDA:5079").path("values"));
    }

    @Test
    public void eachPeriodReloadsBothGraphsInItsResolution() throws Exception {
        open();
        Calendar now = Calendar.getInstance();
        DateFormatSymbols names = new DateFormatSymbols();
        assertGraphs(330, 370, names.getShortMonths()[now.get(Calendar.MONTH)]);
        click(R.id.periodMonth);
        assertGraphs(600, 750, "" + now.get(Calendar.DAY_OF_MONTH));
        click(R.id.periodWeek);
        assertGraphs(140, 200, names.getShortWeekdays()[now.get(Calendar.DAY_OF_WEEK)]);
        click(R.id.periodDay);
        assertGraphs(1, 288, "17");

        // The day's last price is the quote's last price, of the share checked.
        JsonNode quote = quoteFeed();
        assertEquals(quote.path("MDA:1828").path("values").path("last").asDouble(), y(graph(0), 0, -1), 0);
        click(R.id.skfa);
        assertEquals(quote.path("MDA:5079").path("values").path("last").asDouble(), y(graph(0), 0, -1), 0);
    }

    @Test
    public void dayGraphHoldsTodaysStockholmStepsOnADeviceInAnotherZone() throws Exception {
        ZoneId market = ZoneId.of("Europe/Stockholm");
        // A zone whose date now differs from Stockholm's (ahead in the afternoon, behind before).
        TimeZone.setDefault(TimeZone.getTimeZone(
                ZonedDateTime.now(market).getHour() < 12 ? "Pacific/Pago_Pago" : "Pacific/Kiritimati"));
        open();
        click(R.id.periodDay);
        AppHost.waitFor(() -> !series(graph(0)).isEmpty(), 10000);
        ZonedDateTime now = ZonedDateTime.now(market);
        long steps = (now.toEpochSecond() - now.toLocalDate().atStartOfDay(market).toEpochSecond()) / 300 + 1;
        assertEquals(steps, points(graph(0), 0).length);
    }

    @Test
    public void omxToggleAddsTheIndexLineFromTheSharesFirstPriceAndRemovesIt() throws Exception {
        open();
        AppHost.waitFor(() -> !series(graph(0)).isEmpty(), 10000);
        click(R.id.toggleOMX);
        assertEquals(2, series(graph(0)).size());
        assertEquals(y(graph(0), 0, 0), y(graph(0), 1, 0), 1e-9);

        click(R.id.periodWeek); // the line stays on through a reload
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
        AppHost.waitFor(() -> controller.get().findViewById(R.id.stockGroup) != null, 10000);
        view = controller.get().getSupportFragmentManager().findFragmentById(R.id.main_pane).getView();
    }

    private void assertPanel(JsonNode q) {
        assertEquals(String.format("%.2f SEK", q.path("last").asDouble()), text(R.id.last));
        String[] keys = {"high", "low", "buy", "sell"};
        int[] ids = {R.id.high, R.id.low, R.id.buy, R.id.sell};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(keys[i], String.format("%.2f", q.path(keys[i]).asDouble()), text(ids[i]));
        }
        assertEquals(String.format("%,d", q.path("volume").asLong()), text(R.id.volume));
        double diff = q.path("diff").asDouble();
        String sign = diff > 0 ? "+" : diff < 0 ? "" : "\u00B1";
        NumberFormat percent = NumberFormat.getPercentInstance();
        percent.setMinimumFractionDigits(1);
        assertEquals(sign + new DecimalFormat("0.0").format(diff) + " (" + sign
                + percent.format(q.path("diffpercent").asDouble() / 100) + ")", text(R.id.diff));
        Drawable arrow = ((ImageView) view.findViewById(R.id.arrowView)).getDrawable();
        assertEquals(diff > 0 ? R.drawable.green_up_arrow : diff < 0 ? R.drawable.red_down_arrow : 0,
                arrow == null ? 0 : shadowOf(arrow).getCreatedFromResId());
    }

    /** Waits for the reloaded graphs: the price points, a volume bar each, the last label. */
    private void assertGraphs(int minPoints, int maxPoints, String lastLabel) {
        AppHost.waitFor(() -> !series(graph(0)).isEmpty(), 10000);
        int points = points(graph(0), 0).length;
        assertTrue(points + " points", points >= minPoints && points <= maxPoints);
        assertEquals(points, points(graph(1), 0).length);
        String[] labels = ReflectionHelpers.getField(graph(1), "horizontalLabels");
        assertEquals(lastLabel, labels[labels.length - 2]);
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
        return ReflectionHelpers.<Double>getField(points[point < 0 ? points.length + point : point], "y");
    }
}
