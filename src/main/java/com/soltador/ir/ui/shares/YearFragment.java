/*
 * Downloads a JSON table of yearly figures, turns each series into an IRTableData row, lists the
 * rows and draws a graph line for each selected row. loadShareData starts a background download,
 * and its result reaches shareTaskCompleted, which stores jsonRoot and calls updateGraph.
 * updateGraph rebuilds the rows, colours, x-axis labels and title from jsonRoot on every call,
 * then passes the rows to setTableData, which builds a YearTableRow adapter. Taps toggle list
 * positions in selectedRows, and both the graph lines and the row tints follow that set.
 * Subclasses change behaviour by overriding onlyTable and phoneMode and by presetting
 * phoneStockSeries and tableDataList.
 */
package com.soltador.ir.ui.shares;

import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.GraphViewSeries;
import com.jjoe64.graphview.GraphView.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;
import com.soltador.ir.Config;
import com.soltador.ir.R;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Fragment showing the multi-year review as a table, with a graph of the selected rows.
 */
public class YearFragment extends Fragment implements
	OnCheckedChangeListener,
	OnClickListener {
	public enum Period {
		DAY, WEEK, MONTH, YEAR, QUOTE
	}
	protected TextView headerLabel;
	protected LineGraphView graphView;
	protected JsonNode jsonRoot;
	protected Timer updateTimer;
	protected AsyncTask<StockAndPeriod, Integer, JsonNode> downloadQuoteTask;
	protected AsyncTask<StockAndPeriod, Integer, JsonNode> downloadShareTask;
	protected TimeZone swedenTimeZone = TimeZone.getTimeZone("Europe/Stockholm");

	protected StockAndPeriod sap;
	LinearLayout tableHeader;
	/**
	 * Value ranges that addTableData widens across every point it processes; updateGraph resets
	 * them before each rebuild.
	 */
	protected double maxX, maxY, minY;
	protected ListView listView;
	protected YearTableRow mListAdapter;
	public YearSidePanel sidePanel;
	/**
	 * Index into colors for the next data row; it wraps, so the seventh row reuses the first
	 * colour.
	 */
	public int currentColor = 0;
	public int [] colors;
	/**
	 * List positions whose lines are on the graph, stored as boxed Integers so contains(position)
	 * matches after an int is autoboxed.
	 */
	public HashSet<Number> selectedRows;
	/**
	 * Picks the per-share table in the download URL; it is read when the task builds its URL.
	 */
	public boolean dataPerShare = false;
	public YearFragment() {
		selectedRows = new HashSet<Number>();
	}

	/**
	 * Points for the graph; updateGraph recreates this list on each rebuild.
	 */
	ArrayList<GraphViewData> stockList;
	/**
	 * Graphable rows in arrival order; their indices are the list positions used by selectRow and
	 * selectedRows.
	 */
	ArrayList<IRTableData> tableDataList;
	
	/**
	 * When this is set before the views are built, initViews draws it and shows tableDataList at
	 * once, without a download.
	 */
	public GraphViewSeries phoneStockSeries = null;
	/**
	 * The 'headinglong' series, whose label becomes the title text.
	 */
	IRTableData headerData;
	/**
	 * The 'heading' series, kept out of tableDataList; its values label the x axis and the table
	 * header.
	 */
	IRTableData tableHeaderData;
	public IRTableData extraHeaderTableData = null;
	@Override
	public void onResume() {
		super.onResume();

		// A table that did not arrive (a failed download) is asked for again.
		if (jsonRoot == null && downloadShareTask == null) {
			loadShareData();
		}
		updateGraph();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();

		// A cancelled AsyncTask skips onPostExecute, so a download that ends late does not reach
		// this destroyed fragment.
		if (downloadQuoteTask != null) {
			downloadQuoteTask.cancel(true);
			downloadQuoteTask = null;
		}
		if (downloadShareTask != null) {
			downloadShareTask.cancel(true);
			downloadShareTask = null;
		}
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	public float textSize = 18;
	public int textPadding=14;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Six line and tint colours, taken in turn by updateGraph through currentColor.
		colors = new int[]{Color.rgb(66, 132, 210), Color.rgb(31, 124, 98), Color.rgb(251, 156, 34), 
        		Color.rgb(39, 78, 124), Color.rgb(91, 75, 215), Color.rgb(0, 0, 255)};
		// The retained instance keeps jsonRoot and the running task across configuration changes,
		// so the download starts here, and again in onResume only when no table arrived.
		setRetainInstance(true);

		loadShareData();
	}

	protected void initViews(View v) {
		graphView = new LineGraphView(getActivity(), null);
		graphView.setHorizontalLabels(new String[] { "" });
		LinearLayout layout =  (LinearLayout) v.findViewById(R.id.graph_layout);

		// In table-only mode the graph container is taken out of the layout, though graphView is
		// still created and still receives series.
		if (onlyTable()) {
			ViewGroup group = (ViewGroup) v;
			group.removeView(layout);
		} else {
			layout.addView(graphView);
		}


		headerLabel =  (TextView) v.findViewById(R.id.header_label);
		headerLabel.setTextSize(textSize);

		tableHeader =  (LinearLayout)  v.findViewById(R.id.table_header);
		LinearLayout tableLayout =  (LinearLayout)  v.findViewById(R.id.table_layout);
		listView = new ListView(getActivity());
		tableLayout.addView(listView);
		
		// A preset series means the creator already filled this fragment, so the graph and rows
		// are shown now instead of after a download.
		if (phoneStockSeries != null) {
			graphView.addSeries(phoneStockSeries);
			setTableData(tableDataList);
		}
	}

	/**
	 * Uses Display.getSize from API 13 on and the older getWidth below that; both give the width
	 * in pixels.
	 */
	public int getWindowWidth(){ 
	    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    int width = 0;
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
	        Point size = new Point();
	        display.getSize(size);
	        width = size.x;
	    } else {
	        width = display.getWidth();  // deprecated
	    }
	    return width;
	}
	
	/**
	 * The adapter is rebuilt on every call, so rows and header are redrawn from scratch; a tap
	 * toggles selection and then refreshes the list so tints follow selectedRows.
	 */
	public void setTableData(ArrayList<IRTableData> tableDataList) {
		this.print("Setting table data " + listView + " width: " + listView.getWidth());
		mListAdapter = new YearTableRow(getActivity(),tableDataList);
		// Before layout the list's width is still 0, so anything under 100 pixels falls back to
		// the window width.
		mListAdapter.totalWidth = listView.getWidth();
		if(mListAdapter.totalWidth<100)
			mListAdapter.totalWidth = getWindowWidth();
		mListAdapter.yearFragment=this;
		// The header row is drawn into tableHeader from tableHeaderData, which must already be
		// set.
		mListAdapter.setHeaderView(tableHeader);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (selectedRows.contains(position)) {
					deselectRow(position);
				} else {
					selectRow(position);
				}
				YearTableRow adapter = (YearTableRow) listView.getAdapter();
				adapter.notifyDataSetChanged();
			}
        });
        listView.invalidateViews();
	}
	
	public boolean onlyTable() {
		return false;
	}
	
	public boolean phoneMode() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.year_review, container, false);
		// Kept so updateGraph and subclasses can remove the graph container after the view is
		// built.
		mainView = v;
		initViews(v);
		
		return v;
	}


	// Cleanup or whatever needs to be done after the download task has
	// finished. Updates the graph.
	private void shareTaskCompleted(JsonNode jsonRoot) {
		// Clearing the task reference lets onResume retry when the download returned null; a null
		// jsonRoot makes updateGraph return without drawing.
		downloadShareTask = null;
		this.jsonRoot = jsonRoot;
		updateGraph();
	}
	
	
	
	public void print(String s) {
		Log.i("IR_debug", s);
	}

	/**
	 * Returns early, leaving the current views untouched, when data.table.series is absent or
	 * empty.
	 */
	protected void updateGraph() {
		if (jsonRoot == null
				|| jsonRoot.path("data").path("table").path("series")
						.isMissingNode()
				|| jsonRoot.path("data").path("table").path("series").size() == 0) {
			return;
		}

		currentColor = 0;
		maxX = 0.0;
		// Starting at the opposite extremes lets the first point set both bounds.
		maxY = -Double.MAX_VALUE;
		minY = Double.MAX_VALUE;

		graphView.removeAllSeries();
		// A redraw (onResume) starts from the first graphable row again, with one header row,
		// so the table's tints, the lines and the header match what is shown.
		selectedRows.clear();
		tableHeader.removeAllViews();
		ArrayList<GraphViewSeries> seriesList = new ArrayList<GraphViewSeries>();
		ArrayList<Integer> seriesIndexList = new ArrayList<Integer>();
		stockList = new ArrayList<GraphViewData>();
		tableDataList =  new ArrayList<IRTableData>();
		
		
		for (JsonNode seriesNode : jsonRoot.path("data").path("table").path("series")) {
			IRTableData tableData = new IRTableData();
			
				
			tableData.label = seriesNode.path("label").asText();
			
			// Style sorts the series: 'heading' becomes tableHeaderData and 'headinglong' becomes
			// headerData, and neither joins tableDataList; any other row joins it only if its
			// label is not empty.
			JsonNode styleNode = seriesNode.path("attributes").path("style");
			if (styleNode != null) {
				String style = styleNode.asText();
				if (style.equals("heading")) {
					tableData.dataType = IRTableData.TypeHeader;
					tableHeaderData = tableData;
				} else if (style.equals("headinglong")) {
					tableData.dataType = IRTableData.TypeHeaderLabel;
					headerData = tableData;
				} else if (tableData.label != null && tableData.label.length() != 0) {
					tableDataList.add(tableData);
				}
			}
			
			JsonNode unitNode = seriesNode.path("attributes").path("unit");
			if (unitNode != null) {
				String unit = unitNode.asText();
				// A JSON null reads as the text "null", which is treated as no unit.
				if (!unit.equals("null")) {
					tableData.unit = unit;
				}
			}
			
			JsonNode attrNode = seriesNode.path("attributes").path("graph").path("attr");
			if (attrNode != null) {
				String attribute_show = attrNode.asText();
				if (!attribute_show.equals("null")) {
					tableData.attribute_show = attribute_show;
				}
			}
			
			
			JsonNode valuesNodes = seriesNode.path("values");
			boolean atLeastOneDouble = false;
			ArrayList<Number> valueNumbers = new ArrayList<Number>();
			// A blank value adds NaN so later values keep their column; e.g. ["2.1", "", "3"]
			// gives [2.1, NaN, 3.0].
			for (JsonNode valueNode : valuesNodes) {
				String valueString = valueNode.asText();
				if(valueString==null || valueString.length()==0) {
					if (valueString!=null)
						valueNumbers.add(Double.NaN);
					continue;
				}
				double value = valueNode.asDouble();
				valueNumbers.add(value);
				atLeastOneDouble = true;
			}
			
			// A series made only of blanks is emptied, so its values stay null and the table draws
			// it as a grey label row.
			if (!atLeastOneDouble)
				valueNumbers.clear();

			// Only draw series that have data.
			if (valueNumbers.size() > 0) {
				tableData.values = valueNumbers;
				if (tableData.dataType == IRTableData.TypeHeader) {
					//Do nothing
				} else {
					// Called here only to widen maxX, minY and maxY; the returned points are not
					// drawn.
					addTableData(tableData);
					// Colours go in list order; with six colours the seventh graphable row gets
					// colors[0] again.
					tableData.color = colors[currentColor];
				
					
					currentColor++;
					currentColor = currentColor % colors.length;
				}
			}
			
			if (tableData.dataType == IRTableData.TypeHeader) {
				// The heading series supplies the x-axis labels, one per column.
				setHorizontalLabels(tableData);
			}
		}
		
		
		setTableData(tableDataList);
		
		
		// In phone mode the subclass handles the title and the first selection.
		if (!phoneMode()) {
			headerLabel.setText(headerData.label);
			
			int row = 0;
			boolean rowAdded = false;
			// Preselects the first row that can be graphed; if no row qualifies, the graph
			// container is removed from the view.
			for (IRTableData data: tableDataList) {
				if (data.dataType != IRTableData.TypeHeader && data.values != null && data.attribute_show != null) {
					rowAdded = true;
					selectRow(row);
					break;
				}
				row++;	
			}
			if (!rowAdded) {
				LinearLayout layout =  (LinearLayout) mainView.findViewById(R.id.graph_layout);
				ViewGroup group = (ViewGroup) mainView;
				group.removeView(layout);
			}
		}
	}
	
	/**
	 * Turns a row's values into graph points, skipping NaN, and widens maxX, minY and maxY as it
	 * goes; the ranges build up across calls until updateGraph resets them.
	 */
	public ArrayList<GraphViewData> addTableData(IRTableData tableData) {
		ArrayList<GraphViewData> dataList = new ArrayList<GraphViewData>();
		int index = -1;
		for (Number value : tableData.values) {
			// The cast assumes values hold Doubles, as updateGraph builds them. x is the value's
			// column, so [1, NaN, 3] gives (0,1) and (2,3), leaving a gap at the blank.
			index++;
			if (((Double) value).isNaN())
				continue;
			
			double dval = value.doubleValue();
			if (dval > maxY)
				maxY = dval;
			if (dval < minY)
				minY = dval;

			GraphViewData dataPoint = new GraphViewData(index, dval);
			dataList.add(dataPoint);

			if (index > maxX)
				maxX = index;
		}
		return dataList;
	}
	
	/**
	 * Rows without values or without a graph attribute are ignored, so they never enter
	 * selectedRows and a tap on them leaves the graph unchanged.
	 */
	public void selectRow(int row) {
		IRTableData tableData = tableDataList.get(row);
		if (tableData.values != null && tableData.attribute_show != null) {
			GraphViewStyle graphViewStyle = new GraphViewStyle(tableData.color, 2);
			ArrayList<GraphViewData> dataList = addTableData(tableData);
			GraphViewSeries stockSeries = new GraphViewSeries(null,graphViewStyle, dataList.toArray(new GraphViewData[dataList.size()]));
			graphView.addSeries(stockSeries);
			selectedRows.add(row);
		} 
	}
	
	/**
	 * Clears every line and redraws the rows still in selectedRows, in the set's iteration order.
	 */
	public void deselectRow(int row) {
		graphView.removeAllSeries();
        selectedRows.remove(row);
        for (Number selectedRow: selectedRows) {
        	
        	selectRow(selectedRow.intValue());
        }
	}
	

	/**
	 * Turns on the graph's half-label mode and left alignment; each label is the integer part of a
	 * heading value, e.g. 2019.0 gives "2019", and NaN gives an empty label.
	 */
	private void setHorizontalLabels(IRTableData tableData) {
		graphView.setHalfLabels(true);
		graphView.setHorizontalLabelAlign(Align.LEFT);
		String[] labels = new String[tableData.values.size()];
		int index = 0;
		for (Number value : tableData.values) {
			String label ="";
			if (((Double) value).isNaN()) {
				label = "";
				
			} else {
				label = label +value.intValue();
			}
			labels[index] = label;
			index++;
		}
		graphView.setHorizontalLabels(labels);
	}


	// Reset the graph's data and labels.
	private void clearGraphsData() {
		// Also clears jsonRoot, so a later updateGraph draws nothing until new data arrives.
		graphView.removeAllSeries();
		jsonRoot = null;
		graphView.setViewPort(0, 0);
		graphView.setHorizontalLabels(new String[] {""});
		graphView.setHalfLabels(false);
	}

	/**
	 * Pairs a stock name with a Period as the download task's parameter.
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
	 * Fetches the table JSON in the background and delivers it on the UI thread; any failure comes
	 * back as null.
	 */
	private class DownloadShareDataTask extends
			AsyncTask<StockAndPeriod, Integer, JsonNode> {
		private Calendar calendar = Calendar.getInstance();
		private Boolean isQuoteTask = false;

		public DownloadShareDataTask() {
			calendar.setTimeZone(swedenTimeZone);
		}

		public DownloadShareDataTask(Boolean isQuote) {
			this.isQuoteTask = isQuote;
		}
		
		/**
		 * Picks Per_Share_Data-X when dataPerShare is set, otherwise Seven_year_review-Y, and asks
		 * the data service for JSON.
		 */
		public final String getTableUrl () {
			String tableName = "Seven_year_review-Y"; 
			if (dataPerShare) {
				tableName = "Per_Share_Data-X";
			}
		    return Config.DATA_BASE_URL + "?type=table&name=" + tableName +  "&format=json";
		  }
		
		@Override
		protected JsonNode doInBackground(StockAndPeriod... params) {
			URL remoteURL;
			try {
				remoteURL = new URL(getTableUrl());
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
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(JsonNode returnValue) {
			// Quote tasks carry no table, so only share results are passed on.
			if (!isQuoteTask) {
				shareTaskCompleted(returnValue);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	/**
	 * Cancels any running download first, so only the newest request delivers a result.
	 */
	protected void loadShareData() {
		if (downloadShareTask != null)
			downloadShareTask.cancel(true);

		downloadShareTask = new DownloadShareDataTask();
		downloadShareTask.execute(sap);
	}

	@Override
	public void onClick(View v) {
	}
	public View mainView;
	
	
}
