/*
 * Loads share data and shows a rotating quote ticker for three instruments. A Timer fires once a
 * minute and, on the UI thread, starts two DownloadShareDataTask runs: a history request for the
 * window in sap, and a quote request. Each task builds a URL, reads JSON with Jackson in the
 * background and returns null on failure. onPostExecute routes the result by isQuoteTask. Quote
 * data is kept in quoteRoot and drawn into three inflated subviews; history data is kept in
 * jsonRoot. onDestroy cancels the timer and any pending tasks.
 */
package com.soltador.ir.ui.start;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockFragment;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.soltador.ir.Config;
import com.soltador.ir.R;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class StartTickerFragment extends SherlockFragment {
    
	/**
	 * Picks the history window and resolution; QUOTE asks for the latest quote instead of history.
	 */
	public enum Period {
	    DAY,
	    WEEK,
	    MONTH,
	    YEAR,
	    QUOTE;	  
	}
	
	/**
	 * These ids are the keys under "data" in the quote JSON and pick each subview's label; the
	 * URLs request the same three ids.
	 */
	private final String SKF_A = "MDA:5079";
	private final String SKF_B = "MDA:1828";
	private final String OMX_SPI = "MDA:6486";
	
	/**
	 * doInBackground reads only chosenPeriod, because every URL asks for all three ids at once.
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
	 * AsyncTask can execute only once, so each download uses a new instance.
	 */
	private class DownloadShareDataTask extends
			AsyncTask<StockAndPeriod, Integer, JsonNode> {
		/**
		 * %s takes the start day as yyyy-MM-dd. WEEK and MONTH share the 60min resolution and
		 * differ only in the start day.
		 */
		private final String SHARES_HISTORY_DAY_URL = Config.DATA_BASE_URL + "?type=history&id=MDA:5079|MDA:1828|MDA:6486&resolution=5min&from=%s&format=json";
	    private final String SHARES_HISTORY_WEEK_URL = Config.DATA_BASE_URL + "?type=history&id=MDA:5079|MDA:1828|MDA:6486&resolution=60min&from=%s&format=json";
	    private final String SHARES_HISTORY_MONTH_URL = Config.DATA_BASE_URL + "?type=history&id=MDA:5079|MDA:1828|MDA:6486&resolution=60min&from=%s&format=json";
	    private final String SHARES_HISTORY_YEAR_URL = Config.DATA_BASE_URL + "?type=history&id=MDA:5079|MDA:1828|MDA:6486&resolution=day&from=%s&format=json";
	    private final String SHARES_QUOTE_URL = Config.DATA_BASE_URL + "?type=quote&id=MDA:5079|MDA:1828|MDA:6486&format=json";

	    private final DateFormat fromDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    /**
	     * Holds the moment the task was created; the chosen branch shifts it once to find the
	     * start day.
	     */
	    private Calendar calendar = Calendar.getInstance();
		private Boolean isQuoteTask = false;
		
		public DownloadShareDataTask() {
			super();
			calendar.setTimeZone(swedenTimeZone);
		}
		
		public DownloadShareDataTask(Boolean isQuote) {
			super();
			isQuoteTask = isQuote;
		}

		@Override
		protected JsonNode doInBackground(StockAndPeriod... stockAndPeriods) {
			try {
				URL remoteURL;
				Date fromDate;
				// Only the first argument is used.
				StockAndPeriod sp = stockAndPeriods[0];
				switch (sp.chosenPeriod) {
				case DAY:
					// Adding 0 leaves today as the start day.
					calendar.add(Calendar.DAY_OF_MONTH, 0);
				    fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_DAY_URL,
							fromDateFormat.format(fromDate)));
					break;
				case WEEK:
				    // Going back 6 days gives 7 days including today; day 10 starts at day 4.
				    calendar.add(Calendar.DAY_OF_MONTH, -6);
				    fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_WEEK_URL,
							fromDateFormat.format(fromDate)));
					break;
				case MONTH:
					// Four weeks back, that is 28 days.
					calendar.add(Calendar.WEEK_OF_YEAR, -4);
					fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_MONTH_URL,
							fromDateFormat.format(fromDate)));
					break;
				case YEAR:
					// Moves to the first day of next month, one year earlier. From the 15th of
					// March: 15 April, then 1 April, then 1 April of the previous year, so twelve
					// month starts are covered.
					calendar.add(Calendar.MONTH, 1);
					calendar.set(Calendar.DATE, 1);
					calendar.add(Calendar.YEAR, -1);
					fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_YEAR_URL,
							fromDateFormat.format(fromDate)));
					break;
				case QUOTE: 
					remoteURL = new URL(SHARES_QUOTE_URL);
					break;
				default:
					calendar.add(Calendar.DAY_OF_MONTH, -1);
					fromDate = calendar.getTime();
					remoteURL = new URL(String.format(SHARES_HISTORY_DAY_URL,
							fromDateFormat.format(fromDate)));
					break;
				}
				// Any parse or IO failure is printed and null is returned, so both completion
				// handlers must accept null.
				ObjectMapper mapper = new ObjectMapper();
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
			if(isQuoteTask) {
				quoteTaskCompleted(result);
			} else {
				shareTaskCompleted(result);
			}
		}

	}

	/**
	 * A non-null reference means the task may still be pending, so the next load cancels it before
	 * replacing it.
	 */
	private AsyncTask<StockAndPeriod, Integer, JsonNode> downloadQuoteTask;
	private AsyncTask<StockAndPeriod, Integer, JsonNode> downloadShareTask;
	private StockAndPeriod sap;
	private JsonNode jsonRoot;
	/**
	 * Holds the last successful quote response; a failed download does not clear it.
	 */
	private JsonNode quoteRoot;
	private View SKF_A_view;
	private View SKF_B_view;
	private View OMX_SPI_view;
	private Timer updateTimer;
	/**
	 * Quote timestamps are shown in this zone.
	 */
	private TimeZone swedenTimeZone = TimeZone.getTimeZone("Europe/Stockholm");
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		Log.i("Ticker", "onCreateView()");
		View view = inflater.inflate(R.layout.start_ticker_fragment, container, false);
		ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.tickerViewFlipper);
		// Cycles the frames every 4000 ms.
		flipper.setFlipInterval(4000);
		flipper.startFlipping();
		
		ViewGroup SKF_A_viewGroup = (ViewGroup) view.findViewById(R.id.SKF_A_Frame);
		ViewGroup SKF_B_viewGroup = (ViewGroup) view.findViewById(R.id.SKF_B_Frame);
		ViewGroup OMX_SPI_viewGroup = (ViewGroup) view.findViewById(R.id.OMX_SPI_Frame);
		
		// Inflated detached and then added by hand, so each frame holds exactly one subview.
		SKF_A_view = inflater.inflate(R.layout.start_ticker_subview, SKF_A_viewGroup, false);
		SKF_B_view = inflater.inflate(R.layout.start_ticker_subview, SKF_B_viewGroup, false);
		OMX_SPI_view = inflater.inflate(R.layout.start_ticker_subview, OMX_SPI_viewGroup, false);
		SKF_A_viewGroup.addView(SKF_A_view);
		SKF_B_viewGroup.addView(SKF_B_view);
		OMX_SPI_viewGroup.addView(OMX_SPI_view);
		
		// Draws any quote already held. With no data yet, the subviews keep their layout defaults.
		updateQuoteInView(SKF_A, SKF_A_view);
		updateQuoteInView(SKF_B, SKF_B_view);
		updateQuoteInView(OMX_SPI, OMX_SPI_view);
		
		return view;
	}

	@Override
	public void onDestroyView() {
		Log.i("StartTicker", "onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		Log.i("Ticker", "onResume()");
		super.onResume();
		// Redraws from the held quote when the fragment comes back to the front.
		updateQuoteInView(SKF_A, SKF_A_view);
		updateQuoteInView(SKF_B, SKF_B_view);
		updateQuoteInView(OMX_SPI, OMX_SPI_view);
	}

	@Override
	public void onDestroy() {
		Log.i("Ticker", "onDestroy()");
		super.onDestroy();
		if (downloadQuoteTask != null) {
			downloadQuoteTask.cancel(true);
			downloadQuoteTask = null;
		}
		if (downloadShareTask != null) {
			downloadShareTask.cancel(true);
			downloadShareTask = null;
		}
		// Stops future ticks; the nulled field also makes an already posted tick skip loading.
		if(updateTimer != null) {
		    updateTimer.cancel();	
		    updateTimer = null;
		}
	}

	@Override
	public void onPause() {
		Log.i("Ticker", "onPause()");
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("Ticker", "onCreate()");
		super.onCreate(savedInstanceState);
		updateTimer = new Timer();
	    // A delay of 0 and a period of 60000 ms load at once and then every minute. The Timer
	    // thread only posts to the UI thread, where views are touched and AsyncTask is started.
	    updateTimer.scheduleAtFixedRate(new TimerTask() {
       @Override
		public void run() {
		    getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A tick posted just before onDestroy starts nothing.
				if (updateTimer != null) {
					loadShareData();
					loadQuoteData();
				}
			}
			
		    });
		}}, 0, 1000 * 60);
		// History requests use the second id and the YEAR window.
		sap = new StockAndPeriod(SKF_B, Period.YEAR);
	}

	private void quoteTaskCompleted(JsonNode root) {
		// Clearing the reference stops the next load from cancelling an already finished task. A
		// null root keeps the last quote, so the views show their previous text.
		downloadQuoteTask = null;
		if (root != null) {
			quoteRoot = root;
		}
		updateQuoteInView(SKF_A, SKF_A_view);
		updateQuoteInView(SKF_B, SKF_B_view);
		updateQuoteInView(OMX_SPI, OMX_SPI_view);
	}

	private void updateQuoteInView(String instrument, View view) {
		Log.i("Ticker", "updateQuote " + instrument);
		// path() never returns null and yields a missing node instead, so the chain can be walked
		// when keys are absent. Without values, the view keeps its previous text.
		if (quoteRoot != null && !quoteRoot.path("data").path(instrument).path("values").isMissingNode()) {
			Log.i("Ticker", "updateQuote containing data for " + instrument);
			TextView nameTextView = (TextView) view.findViewById(R.id.name_textView);
			TextView lastUpdateTextView = (TextView) view.findViewById(R.id.lastUpdate_textView);
			TextView lastPriceTextView = (TextView) view.findViewById(R.id.lastValue_textView);
			TextView diffView = (TextView) view.findViewById(R.id.diffView_textView);

			if (instrument.equals(SKF_A)) {
				nameTextView.setText("SKF A");
			} else if(instrument.equals(SKF_B)) {
				nameTextView.setText("SKF B");
			}
			else if(instrument.equals(OMX_SPI)) {
				nameTextView.setText("OMXPSI");
			}
			else {
				nameTextView.setText("-");
			}
			
			
			// Timestamp of quote first
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(swedenTimeZone);

			// The timestamp is in seconds; 60 becomes 60000 ms.
			calendar.setTimeInMillis(quoteRoot.path("data").path(instrument)
					.path("values").path("timestamp").asLong() * 1000);
			
			// A quote from today shows only the short time; older ones also show the date.
			if(DateUtils.isToday(calendar.getTimeInMillis())) {
				lastUpdateTextView.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(calendar.getTime()));
			}
			else {
			    lastUpdateTextView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT).format(calendar.getTime()));
			}
			// 123.456 becomes "123.46"; only the index value omits the " SEK" suffix.
			DecimalFormat twoDForm = new DecimalFormat("0.00");
			
			if(instrument.equals(OMX_SPI)) {
				lastPriceTextView.setText(twoDForm.format(quoteRoot.path("data").path(instrument).path("values").path("last").asDouble()));
			}
			else {
				lastPriceTextView.setText(twoDForm.format(quoteRoot.path("data").path(instrument).path("values").path("last").asDouble())+ " SEK");				
			}
			
			DecimalFormat groupedIntFormat = new DecimalFormat();
			groupedIntFormat.setGroupingUsed(true);
			groupedIntFormat.setMaximumFractionDigits(0);
			
			double diff = quoteRoot.path("data").path(instrument).path("values").path("diff").asDouble();
			double diffPercent = quoteRoot.path("data").path(instrument).path("values").path("diffpercent").asDouble();
			
			DecimalFormat oneDForm = new DecimalFormat("0.0");
			// diffpercent arrives as a percent number, so it is divided by 100 before percent
			// formatting. In an English locale, 1.26 becomes 0.0126 and then "1.3%".
			NumberFormat percentForm = DecimalFormat.getPercentInstance();
			percentForm.setMinimumFractionDigits(1);
			
			
			// Negative values already carry "-", so only positive ones get "+" and zero gets "±";
			// the colours are red, green and black.
			if(diff < 0) {
				diffView.setText(oneDForm.format(diff) + " (" + percentForm.format(diffPercent/100) + ")");
				diffView.setTextColor(Color.RED);				
			}
			else if(diff > 0) {
				diffView.setText("+" + oneDForm.format(diff) + " (+" + percentForm.format(diffPercent/100) + ")");
				diffView.setTextColor(getResources().getColor(R.color.skf_green));
			}
			else {
				diffView.setText("±" + oneDForm.format(diff) + " (±" + percentForm.format(diffPercent/100) + ")");
				diffView.setTextColor(Color.BLACK);
			}

		} 
	}
	
	/**
	 * Unlike quotes, a null result replaces the held history.
	 */
	private void shareTaskCompleted(JsonNode root) {
		downloadShareTask = null;
		jsonRoot = root;
	}

	private void clearGraphsData() {
		jsonRoot = null;
	}

	/**
	 * Cancels a still pending history task, then starts a new one, because a task cannot run
	 * twice.
	 */
	private void loadShareData() {
		if (downloadShareTask != null) {
			downloadShareTask.cancel(true);
		}
		downloadShareTask = new DownloadShareDataTask();
		downloadShareTask.execute(sap);
	}

	private void loadQuoteData() {
		if (downloadQuoteTask != null) {
			downloadQuoteTask.cancel(true);
		}
		downloadQuoteTask = new DownloadShareDataTask(true);
		// The quote URL is fixed, so no instrument is passed.
		downloadQuoteTask.execute(new StockAndPeriod(null,Period.QUOTE));
	}

}
