/*
 * Shows a share's price line, volume bars and latest quote, loading JSON history and quote replies
 * in background tasks and refreshing them once a minute. A timer started in onCreate posts ticks
 * to the UI thread; each tick starts one history download for the current StockAndPeriod and one
 * quote download. Their completion handlers store the replies in jsonRoot and quoteRoot and redraw
 * through updateGraph and updateQuote. A stock change only redraws from data already held, because
 * every history request asks for all three ids; a period change clears the graphs and downloads
 * again. The OMX toggle adds a rescaled index line to the price graph, and onDestroy cancels both
 * tasks and the timer.
 */
package com.soltador.ir.ui.shares;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jjoe64.graphview.BarGraphView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.BorderType;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.GraphViewSeries;
import com.jjoe64.graphview.GraphView.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;
import com.soltador.ir.Config;
import com.soltador.ir.R;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The instance is retained across configuration changes, so fields, the timer and the downloaded
 * data outlive a recreated view; onCreateView builds fresh views each time.
 */
public class SharesFragment extends Fragment implements OnCheckedChangeListener , OnClickListener {	
	/**
	 * Right edge, in point indices, of the day viewport that both graphs share.
	 */
	private static final int PACKETS_DAY = 101;
	/** Data points per day in the week and month graphs */
	private static final int PACKETS_PER_DAY = 8;

	/**
	 * The bar graph carries the visible x labels; the price graph above it is given blank labels
	 * of the same count.
	 */
	private GraphView volumeGraphView;

	/**
	 * Each task field holds the running download or null; the completion handler nulls it, and
	 * each load method cancels the old task before starting a new one.
	 */
	private AsyncTask<StockAndPeriod, Integer, JsonNode> downloadQuoteTask;
	private AsyncTask<StockAndPeriod, Integer, JsonNode> downloadShareTask;

	/**
	 * Last history reply, holding series for every requested id; clearGraphsData sets it to null
	 * on a period change.
	 */
	private JsonNode jsonRoot;
	/**
	 * Last quote reply; it is only replaced by a successful download, never cleared.
	 */
	private JsonNode quoteRoot;
	/**
	 * Current selection, read by both draw methods and handed by reference to the history task.
	 */
	private StockAndPeriod sap;

	/**
	 * Set to null in onDestroy; the posted runnable checks this before loading.
	 */
	private Timer updateTimer;

	private RadioGroup stockGroup;
	private RadioGroup periodGroup;

	private LineGraphView graphView;

	private TextView highPriceTextView;
	private TextView lastPriceTextView;
	private TextView lowPriceTextView;
	private TextView buyPriceTextView;
	private TextView sellPriceTextView;
	private TextView volumeTextView;
	private TextView lastUpdatedTextView;
	private TextView diffView;
	private ImageView arrowView;

	/**
	 * QUOTE is only passed to the quote download; the radio handlers and onCreate set the other
	 * four.
	 */
	public static enum Period {DAY, WEEK, MONTH, YEAR, QUOTE};

	/**
	 * These ids are used as keys under "data" in both replies.
	 */
	private final String SKF_A = "MDA:5079";
	private final String SKF_B = "MDA:1828";
	private final String OMX_SPI = "MDA:6486";

	private ToggleButton toggleOMXBtn;

	private boolean showOMX;

	/**
	 * Timestamps, the from date and the remaining-days count are all computed in this zone.
	 */
	private TimeZone swedenTimeZone = TimeZone.getTimeZone("Europe/Stockholm");

	/**
	 * Listeners are attached only between onResume and onPause. The redraw fills graphs that a
	 * recreated view starts empty.
	 */
	@Override
	public void onResume() {
		super.onResume();

		stockGroup.setOnCheckedChangeListener(this);
		periodGroup.setOnCheckedChangeListener(this);

		updateGraph();
		updateQuote();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(downloadQuoteTask != null) {
			downloadQuoteTask.cancel(true);
			downloadQuoteTask = null;
		}
		if(downloadShareTask != null) {
			downloadShareTask.cancel(true);
			downloadShareTask = null;
		}

		if(updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		stockGroup.setOnCheckedChangeListener(null);
		periodGroup.setOnCheckedChangeListener(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);

		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// The timer thread only posts to the UI thread, because the AsyncTasks are created
				// and executed from there. It fires at once, then every 60 seconds, until
				// onDestroy cancels it. A tick while the retained fragment is detached is skipped;
				// onResume redraws, and the next tick loads.
				Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// A tick posted just before onDestroy starts nothing.
						if (updateTimer != null) {
							loadShareData();
							loadQuoteData();
						}
					}
				});
			}
		}, 0, 60 * 1000);

		sap = new StockAndPeriod(SKF_B, Period.YEAR);
		showOMX = false;
	}

	/**
	 * Both graphs are built in code and added to graph_layout. The bar graph's minimum Y is 0 so
	 * bars rise from zero, and each graph starts with one blank label until a draw sets real ones.
	 */
	private void initViews(View view) {
		toggleOMXBtn = (ToggleButton) view.findViewById(R.id.toggleOMX);
		toggleOMXBtn.setOnClickListener(this);

		stockGroup = (RadioGroup) view.findViewById(R.id.stockGroup);
		periodGroup = (RadioGroup) view.findViewById(R.id.periodGroup);

		graphView = new LineGraphView(getActivity(), (String) null);
		volumeGraphView = new BarGraphView(getActivity(),"");

		graphView.setBorderType(BorderType.TOP);
		volumeGraphView.setBorderType(BorderType.BOTTOM);
		volumeGraphView.setMinY(0);
		
		graphView.setHorizontalLabels(new String[] {""});
		volumeGraphView.setHorizontalLabels(new String[] {""});

		LinearLayout layout = (LinearLayout) view.findViewById(R.id.graph_layout);
		layout.addView(graphView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1));

		layout.addView(volumeGraphView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 2));


		lastUpdatedTextView = (TextView) view.findViewById(R.id.lastUpdated);
		lastPriceTextView = (TextView) view.findViewById(R.id.last);
		highPriceTextView = (TextView) view.findViewById(R.id.high);
		lowPriceTextView = (TextView) view.findViewById(R.id.low);
		buyPriceTextView = (TextView) view.findViewById(R.id.buy);
		sellPriceTextView = (TextView) view.findViewById(R.id.sell);
		volumeTextView = (TextView) view.findViewById(R.id.volume);
		diffView = (TextView) view.findViewById(R.id.diff);
		arrowView = (ImageView) view.findViewById(R.id.arrowView);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shares, container, false);
		initViews(view);

		return view;
	}

	/**
	 * Runs on the UI thread from onPostExecute. Clearing the field first means the next
	 * loadQuoteData has no finished task to cancel.
	 */
	private void quoteTaskCompleted(JsonNode result) {
		downloadQuoteTask = null;
		// A failed download keeps the last quote.
		if (result != null) {
			quoteRoot = result;
		}
		updateQuote();
	}

	/**
	 * Returns early while no quote is held or the chosen stock has no "values" node, leaving the
	 * last texts on screen.
	 */
	private void updateQuote() {
		if (quoteRoot == null) return;
		if (quoteRoot.path("data").path(sap.chosenStock).path("values").isMissingNode()) return;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(swedenTimeZone);
		// The reply's timestamp is in seconds; times 1000 gives milliseconds, e.g. 60 becomes
		// 60000.
		calendar.setTimeInMillis(quoteRoot.path("data").path(sap.chosenStock).path("values").path("timestamp").asLong() * 1000);

		// Today's quotes show the localized word for today plus a short time; older ones show a
		// short date and time.
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			lastUpdatedTextView.setText(String.format("%s %s",
					getResources().getString(R.string.today),
					DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime())));
		} else {
			lastUpdatedTextView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(calendar.getTime()));
		}

		// "0.00" rounds to two decimals, e.g. 123.456 prints as 123.46, using the locale's decimal
		// separator.
		DecimalFormat twoDForm = new DecimalFormat("0.00");

		lastPriceTextView.setText(twoDForm.format(quoteRoot.path("data").path(sap.chosenStock).path("values").path("last").asDouble()) + " SEK");
		highPriceTextView.setText(twoDForm.format(quoteRoot.path("data").path(sap.chosenStock).path("values").path("high").asDouble()));
		lowPriceTextView.setText(twoDForm.format(quoteRoot.path("data").path(sap.chosenStock).path("values").path("low").asDouble()));
		buyPriceTextView.setText(twoDForm.format(quoteRoot.path("data").path(sap.chosenStock).path("values").path("buy").asDouble()));
		sellPriceTextView.setText(twoDForm.format(quoteRoot.path("data").path(sap.chosenStock).path("values").path("sell").asDouble()));

		// Grouping on and no fraction digits, so 1234567 prints as 1,234,567 in an English locale.
		DecimalFormat groupedIntFormat = new DecimalFormat();
		groupedIntFormat.setGroupingUsed(true);
		groupedIntFormat.setMaximumFractionDigits(0);

		volumeTextView.setText(groupedIntFormat.format(quoteRoot.path("data").path(sap.chosenStock).path("values").path("volume").asInt()));

		// diffpercent arrives in percent units and is divided by 100 for the percent formatter, so
		// 2.5 becomes 0.025 and prints as 2.5%.
		double diff = quoteRoot.path("data").path(sap.chosenStock).path("values").path("diff").asDouble();
		double diffPercent = quoteRoot.path("data").path(sap.chosenStock).path("values").path("diffpercent").asDouble();

		DecimalFormat oneDForm = new DecimalFormat("0.0");	
		NumberFormat percentForm = DecimalFormat.getPercentInstance();
		percentForm.setMinimumFractionDigits(1);

		// The sign of diff picks text, colour and arrow. A negative value already carries its
		// minus sign, a positive one gets an explicit "+", and zero gets "±" and no arrow.
		if (diff < 0) {
			diffView.setText(oneDForm.format(diff) + " (" + percentForm.format(diffPercent / 100) + ")");
			diffView.setTextColor(Color.RED);
			arrowView.setImageDrawable(getResources().getDrawable(R.drawable.red_down_arrow));
		} else if (diff > 0) {
			diffView.setText("+" + oneDForm.format(diff) + " (+" + percentForm.format(diffPercent / 100) + ")");
			diffView.setTextColor(getResources().getColor(R.color.skf_green));
			arrowView.setImageDrawable(getResources().getDrawable(R.drawable.green_up_arrow));
		} else {
			diffView.setText("\u00B1" + oneDForm.format(diff) + " (\u00B1" + percentForm.format(diffPercent / 100) + ")");
			diffView.setTextColor(Color.BLACK);
			arrowView.setImageDrawable(null);
		}
	}

	private void shareTaskCompleted(JsonNode result) {
		downloadShareTask = null;
		// A failed download keeps the last history.
		if (result != null) {
			jsonRoot = result;
		}
		// The graph is redrawn even after a failed download, from whatever history is still held.
		updateGraph();
	}

	/**
	 * Returns early without touching the graphs while there is no history or the chosen stock's
	 * series is missing or empty. Otherwise both graphs are emptied and rebuilt from jsonRoot.
	 */
	private void updateGraph() {
		if (jsonRoot == null) return;
		if (jsonRoot.path("data").path(sap.chosenStock).path("series").isMissingNode()) return;
		if (jsonRoot.path("data").path(sap.chosenStock).path("series").size() == 0) return;

		graphView.removeAllSeries();
		volumeGraphView.removeAllSeries();

		double normalizedPrice = -1;
		Calendar cal;
		ArrayList<Calendar> days = new ArrayList<Calendar>();
		// i is the x position and counts every point, including those skipped below, so a skipped
		// point leaves a gap instead of shifting later points left.
		int i = 0;
		ArrayList<GraphViewData> volumeList = new ArrayList<GraphViewData>();
		ArrayList<GraphViewData> stockList = new ArrayList<GraphViewData>();
		for (JsonNode point : jsonRoot.path("data").path(sap.chosenStock).path("series")) {
			cal = Calendar.getInstance();
			cal.setTimeZone(swedenTimeZone);
			cal.setTimeInMillis(point.path("timestamp").asLong() * 1000);

			// days keeps one Calendar per run of equal day-of-year, in order. Each point is
			// compared only with the last entry, so for points on days 10, 10, 11 the list holds
			// two entries.
			if (days.size() == 0) {
				days.add(cal);
			} else {
				if (days.get(days.size() - 1).get(Calendar.DAY_OF_YEAR) != cal.get(Calendar.DAY_OF_YEAR)) {
					days.add(cal);
				}
			}			

			// -1 marks "not yet set", and a zero open price is passed over, so this takes the first
			// non-zero open price. It is handed to updateOMX so the index line starts at the
			// share's first price.
			if (normalizedPrice <= 0) {
				normalizedPrice = point.path("openprice").asDouble();
			}

			// Points whose open price is zero get neither a line point nor a volume bar. Their
			// index is still used up.
			if (point.path("openprice").asDouble() != 0) {
				GraphViewData lineData = new GraphViewData(i, point.path("openprice").asDouble());
				stockList.add(lineData);

				GraphViewData volumeData = new GraphViewData(i, point.path("volume").asLong());
				volumeList.add(volumeData);
			}
			i++;
		}
		
		// Add today to the list of graphable days if the series does not end today
		if (days.get(days.size() - 1).get(Calendar.DAY_OF_YEAR) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {	
			days.add(Calendar.getInstance());
		}

		// DAY is handled apart from the chain below. In WEEK and MONTH each listed day spans 8 x
		// positions, so 6 days give a viewport of 0 to 47.
		if (sap.chosenPeriod == Period.DAY) {
			setDayLabels();
			graphView.setViewPort(0, PACKETS_DAY);
			volumeGraphView.setViewPort(0, PACKETS_DAY);
		}

		if (sap.chosenPeriod == Period.WEEK) {
			setWeekLabels(days);
			graphView.setViewPort(0, days.size() * PACKETS_PER_DAY - 1);
			volumeGraphView.setViewPort(0, days.size() * PACKETS_PER_DAY - 1);
		} else if (sap.chosenPeriod == Period.MONTH) {
			setMonthLabels(days);
			graphView.setViewPort(0, days.size() * PACKETS_PER_DAY - 1);
			volumeGraphView.setViewPort(0, days.size() * PACKETS_PER_DAY - 1);
		} else if (sap.chosenPeriod == Period.YEAR) {
			setYearLabels();
			graphView.setViewPort(0, days.size() + getRemainingWorkDaysOfMonth());
			volumeGraphView.setViewPort(0, days.size() + getRemainingWorkDaysOfMonth());
		}

		// Share line and volume bars share one white style of width 2.
		GraphViewStyle style = new GraphViewStyle(Color.WHITE, 2);
		GraphViewSeries stockSeries = new GraphViewSeries(null, style, stockList.toArray(new GraphViewData[stockList.size()]));
		graphView.addSeries(stockSeries);

		GraphViewSeries volSeries = new GraphViewSeries(null, style, volumeList.toArray(new GraphViewData[volumeList.size()]));
		volumeGraphView.addSeries(volSeries);

		// The overlay is scaled so that it starts at the share's first non-zero open price.
		if (showOMX) {
			updateOMX(normalizedPrice);
		}
	}

	/**
	 * Scales the calendar days left in the month, today included, to 21 work days per 30. For a
	 * 31-day month on the 20th: 31 - 20 + 1 = 12, and 12 / 30 * 21 = 8.4, which rounds to 8.
	 */
	private int getRemainingWorkDaysOfMonth() {
		int WORK_DAYS = 21;
		Calendar now = Calendar.getInstance();
		now.setTimeZone(swedenTimeZone);

		// Days left in this month, including today
		int daysDiff = now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH) + 1;
		return (int) (Math.round((daysDiff / 30.0) * WORK_DAYS));
	}

	/**
	 * Graphs OMX next to the share graph
	 */
	private void updateOMX(double normalizedSKFPrice) {
		ArrayList<GraphViewData> serieList = new ArrayList<GraphViewData>();
		int i = 0;
		double normalizedPrice = -1;
		for (JsonNode point : jsonRoot.path("data").path(OMX_SPI).path("series")) {
			// The first non-zero open price is the index's base.
			if (normalizedPrice <= 0) {
				normalizedPrice = point.path("openprice").asDouble();
			}

			if (point.path("openprice").asDouble() != 0) {
				GraphViewData lineData = new GraphViewData(i,
						((point.path("openprice").asDouble() - normalizedPrice)  / normalizedPrice + 1) * normalizedSKFPrice);
				serieList.add(lineData);
			}

			i++;
		}

		GraphViewStyle style = new GraphViewStyle(Color.BLACK, 2);
		GraphViewSeries lineSeries = new GraphViewSeries(null, style, serieList.toArray(new GraphViewData[serieList.size()]));
		graphView.addSeries(lineSeries);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int radioCheckedId = group.getCheckedRadioButtonId();
		if (group.getId() == R.id.stockGroup) {
			switch (radioCheckedId) {
			case R.id.skfa:
				sap.chosenStock = SKF_A;
				break;
			case R.id.skfb:
				sap.chosenStock = SKF_B;
				break;
			}
			updateGraph();
			updateQuote();
		} else if (group.getId() == R.id.periodGroup) {

			// Clearing first keeps the old period's series and labels off screen. With jsonRoot
			// null, stock changes and toggles draw nothing until the new reply arrives.
			clearGraphsData();

			switch (radioCheckedId) {
			case R.id.periodYear:
				sap.chosenPeriod = Period.YEAR;
				break;
			case R.id.periodMonth:
				sap.chosenPeriod = Period.MONTH;
				break;
			case R.id.periodWeek:
				sap.chosenPeriod = Period.WEEK;
				break;
			case R.id.periodDay:
				sap.chosenPeriod = Period.DAY;
				break;
			}
			loadShareData();
		}
	}

	/**
	 * Mutable holder for the selection. Because the fragment's own instance is passed to the
	 * history task, the task reads whatever period is set when doInBackground runs.
	 */
	private class StockAndPeriod {
		public String chosenStock;
		public Period chosenPeriod;

		public StockAndPeriod(String skf, Period p) {
			chosenStock = skf;
			chosenPeriod = p;
		}

	}

	/**
	 * Thirteen slots, starting with the month after the current one a year back. In March the
	 * labels run from April through March, and the thirteenth slot is blanked. This start matches
	 * the YEAR from date in doInBackground.
	 */
	private void setYearLabels() {
		int MONTHS = 12;
		String [] labels = new String[MONTHS + 1];
		String [] emptyLabels = new String[MONTHS + 1];
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, -1);
		cal.add(Calendar.MONTH, 1);
		for (int j = 0; j < labels.length; j++) {
			// Short month names come from the default locale and are indexed by Calendar.MONTH,
			// which is zero-based like the array.
			labels[j] = new DateFormatSymbols().getShortMonths()[cal.get(Calendar.MONTH)];
			emptyLabels[j] = "";
			cal.add(Calendar.MONTH, 1);
		}
		labels[labels.length - 1] = "";

		graphView.setHorizontalLabels(emptyLabels);
		volumeGraphView.setHorizontalLabels(labels);
	}

	/**
	 * One day-of-month number per entry in days, plus a trailing blank; three days give four
	 * labels.
	 */
	private void setMonthLabels(ArrayList<Calendar> days) {
		int daysInmonth = days.size();
		String[] labels = new String[daysInmonth + 1];
		String[] emptyLabels = new String[daysInmonth + 1];
		labels[daysInmonth] = "";
		emptyLabels[daysInmonth] = "";

		for (int j = 0; j < labels.length - 1; j++) {
			labels[j] = days.get(j).get(Calendar.DAY_OF_MONTH) + "";
			emptyLabels[j] = "";
		}

		graphView.setHorizontalLabels(emptyLabels);
		volumeGraphView.setHorizontalLabels(labels);
	}

	/**
	 * getShortWeekdays is indexed directly by Calendar.DAY_OF_WEEK (1 to 7), because that array
	 * leaves index 0 empty.
	 */
	private void setWeekLabels(ArrayList<Calendar> days) {
		int WORK_DAYS = days.size();
		String [] workLabels = new String[WORK_DAYS + 1];
		String [] emptyLabels = new String[WORK_DAYS + 1];
		workLabels[WORK_DAYS] = "";
		emptyLabels[WORK_DAYS] = "";
		int i = 0;
		for (Calendar cal : days) {
			workLabels[i] = (new DateFormatSymbols().getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)]);
			emptyLabels[i] = "";
			i++;
		}

		graphView.setHorizontalLabels(emptyLabels);
		volumeGraphView.setHorizontalLabels(workLabels);
	}

	/**
	 * Eighteen slots with an hour number in every other one, from 9 to 17; half labels are turned
	 * on for both graphs.
	 */
	private void setDayLabels() {
		graphView.setHalfLabels(true);
		volumeGraphView.setHalfLabels(true);

		graphView.setHorizontalLabels(new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});
		volumeGraphView.setHorizontalLabels(new String[] {"9", "", "10", "", "11", "", "12", "", "13", "", "14", "", "15", "", "16", "", "17", ""});
	}

	/**
	 * Also turns half labels back off, so periods drawn after DAY do not inherit them from
	 * setDayLabels.
	 */
	private void clearGraphsData() {
		graphView.removeAllSeries();
		volumeGraphView.removeAllSeries();
		jsonRoot = null;

		// Reset viewport and labels
		graphView.setViewPort(0, 0);
		volumeGraphView.setViewPort(0, 0);
		graphView.setHorizontalLabels(new String[] {""});
		volumeGraphView.setHorizontalLabels(new String[] {""});
		graphView.setHalfLabels(false);
		volumeGraphView.setHalfLabels(false);
	}

	/**
	 * A cancelled AsyncTask does not call onPostExecute, so an older, slower reply cannot
	 * overwrite the newer one. The task gets the live sap.
	 */
	private void loadShareData() {
		if (downloadShareTask != null) {
			downloadShareTask.cancel(true);	
		}
		downloadShareTask = new DownloadShareDataTask();
		downloadShareTask.execute(sap);
	}

	/**
	 * The quote task is built with the quote flag, so its reply goes to quoteTaskCompleted. Its
	 * stock is null because the quote request asks for both share ids and updateQuote picks the
	 * chosen one.
	 */
	private void loadQuoteData() {
		if (downloadQuoteTask != null) {
			downloadQuoteTask.cancel(true);	
		}
		downloadQuoteTask = new DownloadShareDataTask(true);
		downloadQuoteTask.execute(new StockAndPeriod(null, Period.QUOTE));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toggleOMX) {
			showOMX = ((ToggleButton) v).isChecked();
			if (jsonRoot != null) updateGraph();
		}
	}

	/**
	 * One task class serves both downloads. isQuoteTask chooses the completion handler, and each
	 * period picks a URL template whose ids and resolution are fixed.
	 */
	private class DownloadShareDataTask extends AsyncTask<StockAndPeriod, Integer, JsonNode> {
		private final String SHARES_HISTORY_DAY_URL = Config.DATA_BASE_URL + "?type=history&id=MDA:5079|MDA:1828|MDA:6486&" +
				"resolution=5min&from=%s&format=json";

		private final String SHARES_HISTORY_WEEK_URL = Config.DATA_BASE_URL + "?type=history&id=MDA:5079|MDA:1828|MDA:6486&" +
				"resolution=60min&from=%s&format=json";

		private final String SHARES_HISTORY_MONTH_URL = Config.DATA_BASE_URL + "?type=history&id=MDA:5079|MDA:1828|MDA:6486&" +
				"resolution=60min&from=%s&format=json";

		private final String SHARES_HISTORY_YEAR_URL = Config.DATA_BASE_URL + "?type=history&id=MDA:5079|MDA:1828|MDA:6486&" +
				"resolution=day&from=%s&format=json";

		private final String SHARES_QUOTE_URL = Config.DATA_BASE_URL + "?type=quote&id=MDA:5079|MDA:1828&" +
				"format=json";

		/**
		 * Each task builds its own formatter, and only its background thread uses it.
		 */
		private final DateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		private Calendar calendar = Calendar.getInstance();
		/**
		 * Stays false for history tasks built with the no-argument constructor.
		 */
		private Boolean isQuoteTask = false;

		public DownloadShareDataTask() {
			super();
			calendar.setTimeZone(swedenTimeZone);
			// The from date is the Stockholm date, whatever the device's zone.
			fromDateFormat.setTimeZone(swedenTimeZone);
		}

		/**
		 * Used for quote downloads, which need no from date.
		 */
		public DownloadShareDataTask(Boolean isQuote) {
			super();
			isQuoteTask = isQuote;
		}

		@Override
		protected JsonNode doInBackground(StockAndPeriod... params) {
			try {
				StockAndPeriod sp = params[0];
				URL remoteURL;

				switch(sp.chosenPeriod) {
				case DAY:
					calendar.add(Calendar.DAY_OF_MONTH, 0);
					Date fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_DAY_URL, fromDateFormat.format(fromDate)));
					break;		
				case WEEK:
					// History from six days back, including today
					calendar.add(Calendar.DAY_OF_MONTH, -6);
					fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_WEEK_URL, fromDateFormat.format(fromDate)));
					break;
				case MONTH:
					// History from four weeks back, including today
					calendar.add(Calendar.WEEK_OF_YEAR, -4);
					fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_MONTH_URL, fromDateFormat.format(fromDate)));
					break;
				case YEAR:
					// From the 15th of March: one month on gives the 15th of April, day 1 gives
					// the 1st of April, and one year back gives the 1st of April last year.
					calendar.add(Calendar.MONTH, 1);
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					// History from the first day of next month one year back
					calendar.add(Calendar.YEAR, -1);
					fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_YEAR_URL, fromDateFormat.format(fromDate)));
					break;
				case QUOTE:
					remoteURL = new URL(SHARES_QUOTE_URL);
					break;

				default:
					calendar.add(Calendar.DAY_OF_MONTH, -1);

					fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_DAY_URL, fromDateFormat.format(fromDate)));
				}

				// readValue opens the URL, reads the whole body and parses it into a tree.
				ObjectMapper mapper = new ObjectMapper();

				// Any read or parse failure returns null. The completion handlers then keep the
				// last data.
				return mapper.readValue(remoteURL, JsonNode.class);
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(JsonNode result) {
			if (isQuoteTask) {
				quoteTaskCompleted(result);

			} else {
				shareTaskCompleted(result);
			}
		}
	}
}
