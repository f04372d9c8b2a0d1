/*
 * Shows the yearly table in phone layout: the top-level instance lists row labels only, and a tap
 * opens a second instance that shows that row as year/value pairs, with a graph when the row has a
 * graph attribute. selectRow builds the second instance's rows and series and hands them over
 * through its fields before replacing the main pane. preventUpdate and preventSelect stop that
 * instance from downloading, rebuilding or opening further details, and setTableData picks the
 * adapter by mode.
 */
package com.soltador.ir.ui.shares;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;

import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphView.GraphViewSeries;
import com.jjoe64.graphview.GraphView.GraphViewStyle;
import com.soltador.ir.R;

import java.util.ArrayList;

public class YearFragmentPhoneTable extends YearFragment {

	public boolean preventUpdate = false; 
	public boolean preventSelect = false;
	/**
	 * Drives both onlyTable() and phoneMode(), so table-only instances also skip the title and
	 * first selection in updateGraph.
	 */
	public boolean onlyTable = true;
	public boolean detailedRows = false;
	
	public boolean onlyTable() {
		return onlyTable ;
	}
	
	public boolean phoneMode() {
		return onlyTable ;
	}
	
	@Override
	protected void initViews(View v) {
		super.initViews(v);
	
	}
	
	protected void setupViewsAfterLoad() {
		if (onlyTable()) {
			print("REMOVING SERIES!");
			LinearLayout layout =  (LinearLayout) mainView.findViewById(R.id.graph_layout);
			ViewGroup group = (ViewGroup) mainView;
			group.removeView(layout);
		}
	}
	
	@Override
	public void selectRow(int row) {
		if (preventSelect)
			return;
		if (onlyTable()) {
			IRTableData tableData = tableDataList.get(row);

			if (tableData.values != null) {
				ArrayList<IRTableData> phoneTableDataList = new ArrayList<IRTableData>();
				// One detail row per value, paired with the heading value at the same index; the
				// heading row must have at least as many values as this row.
				for (int i=0;i<tableData.values.size();i++) {
					IRTableData newTableData = new IRTableData();
					IRTableData.TypeData = 4;
					newTableData.label = " ";
					Number value =  tableData.values.get(i);
					Number year = tableHeaderData.values.get(i);
					ArrayList<Number> valueNumbers = new ArrayList<Number>();
					valueNumbers.add(year);
					valueNumbers.add(value);
					newTableData.values = valueNumbers;
					phoneTableDataList.add(newTableData);
				}

				GraphViewStyle graphViewStyle = new GraphViewStyle(tableData.color, 2);
				// Built here because the detail fragment loads no data; its initViews adds the
				// series once its views exist.
				ArrayList<GraphViewData> dataList = addTableData(tableData);
				GraphViewSeries stockSeries = new GraphViewSeries(null,graphViewStyle, dataList.toArray(new GraphViewData[dataList.size()]));

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

				YearFragmentPhoneTable detailFragment = new YearFragmentPhoneTable();
				detailFragment.preventSelect = true;
				// Only rows with a graph attribute leave table-only mode and so keep the graph
				// container.
				if (tableData.attribute_show != null) {
					detailFragment.onlyTable = false;
				}
				detailFragment.detailedRows = true;
				detailFragment.extraHeaderTableData = tableData;
				detailFragment.tableHeaderData =  tableHeaderData;
				detailFragment.tableDataList = phoneTableDataList;
				detailFragment.preventUpdate = true;
				detailFragment.phoneStockSeries = stockSeries;
				
				// The back stack entry lets Back return to the label list.
				fragmentTransaction.replace(R.id.main_pane, detailFragment, "EXTRA_FRAGMENTS");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}
	}
	
	
	public void loadSeries(GraphViewSeries stockSeries) {
		
		print ("graphView " + graphView + " stockSeries " + stockSeries);
		graphView.addSeries(stockSeries);
	}
	
	/**
	 * A detail instance has no jsonRoot of its own, so with preventUpdate set it neither rebuilds
	 * here nor downloads in loadShareData.
	 */
	protected void updateGraph() { 
		if (!preventUpdate)
			super.updateGraph();
	}


	
	protected void loadShareData() {
		if (!preventUpdate)
			super.loadShareData();
	}

	
	
	public void setTableData(ArrayList<IRTableData> tableDataList) {
		
		// Graph and detail views use YearTableRowPhone; the top-level list uses YearTableRow with
		// labels only, spanning the full width.
		if (!onlyTable() || detailedRows) {			
			mListAdapter = new YearTableRowPhone(getActivity(),tableDataList);
		} else {
			mListAdapter = new YearTableRow(getActivity(),tableDataList);
			mListAdapter.onlyLabels = true;
		}
		
		print("Setting PHONE table data " + listView + " mListAdapter.yearFragment");
		mListAdapter.totalWidth = listView.getWidth();
		if(mListAdapter.totalWidth<100)
			mListAdapter.totalWidth = getWindowWidth();
		// The adapter reads text size, padding, selection and tableHeaderData from this fragment,
		// so it is linked before setHeaderView.
		mListAdapter.setYearFragment(this);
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
}
