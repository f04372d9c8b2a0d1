/*
 * Adapter that draws each IRTableData as a horizontal row of TextViews, a label cell followed by
 * one cell per value, sized from totalWidth. Each getView builds the cells from scratch and reuses
 * only the outer LinearLayout. Text size, padding, the selection set and the header row come from
 * the linked yearFragment, which must be set before any row or header is drawn.
 */
package com.soltador.ir.ui.shares;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class YearTableRow extends BaseAdapter {

	public Context context;
	public ArrayList<IRTableData> tableDataList ;
	public IRTableData headerData;
	public YearFragment yearFragment;
	public int totalWidth;
	public boolean onlyLabels = false;
	
	public YearTableRow(Context c, ArrayList<IRTableData> tableDataList) {
		context = c;
		this.tableDataList = tableDataList;
		// Keeps the last heading row that has values.
		for (IRTableData data: tableDataList) {
			if (data.dataType == IRTableData.TypeHeader && data.values != null) {
				headerData = data;
			}	
		}
	}
	
	public YearFragment yearFragment() {
		return this.yearFragment;
	}
	
	public void setYearFragment(YearFragment yearFragment) {
		this.yearFragment = yearFragment;
	}
	
	@Override
	public int getCount() {
		return tableDataList==null? 0:tableDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void print(String s) {
		System.out.println(s);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout rowLayout;
		
		// A recycled row is emptied, because createRowViews always adds fresh cells.
		if (convertView != null) {
			rowLayout = (LinearLayout)convertView;
			rowLayout.removeAllViews();
		} else {
			rowLayout =	new LinearLayout(context);
		} 

		IRTableData tableData = tableDataList.get(position);
		
		createRowViews(rowLayout, tableData,totalWidth, position);
		
		return rowLayout;
	}
	
	private void createRowViews(LinearLayout rowLayout, IRTableData tableData, int totalWidth, Number rowPosition) {
		int widthUnits = 1;
		LayoutParams layoutParams ;
		int cellWidth; 
		
		// Widths are in units: a label-only row gets the whole width; otherwise the label takes
		// two units and each value one. E.g. totalWidth 1000 with 7 values gives 9 units, a
		// cellWidth of 111 by integer division and a 222-pixel label.
		if (onlyLabels || tableData.values == null) {
			cellWidth = Math.round(totalWidth/widthUnits);
			layoutParams = new TableRow.LayoutParams(cellWidth, LayoutParams.WRAP_CONTENT, 1.0f);
		} else {
			widthUnits = widthUnits +tableData.values.size()+1;
			cellWidth = Math.round(totalWidth/widthUnits);
			layoutParams = new TableRow.LayoutParams(2*cellWidth, LayoutParams.WRAP_CONTENT,1.0f);
		} 
		
		String label = tableData.label;
			
		// The unit is shown only on rows with values, and never when it is empty or the text
		// "null".
		if (tableData.values != null && tableData.unit != null && tableData.unit.length() != 0 && !tableData.unit.equals("null")) {
			label = label + " (" + tableData.unit +")";
		}
		
		TextView firstColumn = new TextView(context);
		
		firstColumn.setPadding(yearFragment().textPadding,0, 0, 0);
		firstColumn.setLayoutParams(layoutParams);
		firstColumn.setText(label);
		firstColumn.setGravity(Gravity.LEFT);

		firstColumn.setTextColor(Color.BLACK);
		firstColumn.setTextSize(yearFragment().textSize);
		
		// Rows without values and heading rows are grey and a selected row takes its colour;
		// rowPosition is a boxed Integer, so it can match selectedRows, while the header's -1
		// never does.
		if (tableData.values == null || tableData.dataType == IRTableData.TypeHeader) {
			firstColumn.setBackgroundColor(Color.GRAY);	
		} else if (yearFragment().selectedRows.contains(rowPosition)) {
			firstColumn.setBackgroundColor(tableData.color);
		}
		
		rowLayout.addView(firstColumn);
		
		if (!onlyLabels && tableData.values != null) {
			TableRow.LayoutParams dataLayoutParams = new TableRow.LayoutParams(cellWidth, LayoutParams.MATCH_PARENT,1.0f);

			int i = 0;
			
			for (Number value: tableData.values) {
				TextView data = new TextView(context);
				data.setTextSize(yearFragment().textSize);
				double val = value.doubleValue();
				String formattedString ;
				// NaN shows as blank and whole numbers drop the decimal (12.0 gives "12"); other
				// values use Double's text, including values beyond int range, which fail the
				// equality test and print like 3.0E9.
				if (((Double) value).isNaN()) {
					formattedString =" ";	
				} else if (val == (int) val)  {
					int integerPart = (int) val;
					formattedString = "" + integerPart;	
				} else {
					formattedString = "" + value;
				}

				data.setText(formattedString);
				data.setGravity(Gravity.RIGHT);

				data.setTextColor(Color.BLACK);
				data.setLayoutParams(dataLayoutParams);
				
				
				
				// Unselected cells alternate light grey and transparent by column, starting with
				// grey.
				if (yearFragment().selectedRows.contains(rowPosition)) {
					data.setBackgroundColor(tableData.color);	
				} else if (	i%2 ==0) {
					data.setBackgroundColor(Color.LTGRAY);	
				} else {
					data.setBackgroundColor(Color.TRANSPARENT);
				}
				
				rowLayout.addView(data);
				i++;
			}
		} 
	}

	/**
	 * Draws the fragment's tableHeaderData into the given layout at position -1, so
	 * tableHeaderData must not be null.
	 */
	public View setHeaderView(LinearLayout tableLayout) {	
		createRowViews(tableLayout, yearFragment().tableHeaderData, totalWidth,-1);
		return tableLayout;
	}

}
