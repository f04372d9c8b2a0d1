/*
 * Builds the phone-layout rows of a yearly figures table, one horizontal LinearLayout per
 * IRTableData entry. getView reuses a recycled layout or makes a new one, and hands it to
 * createRowViews. setHeaderView sends the fragment's header data through the same builder.
 * createRowViews first picks cell widths by row kind (header row, row without values, or value
 * row), then adds the cells. Text size, padding, the selected rows and the second header label all
 * come from the shared year fragment, and width comes from the inherited totalWidth.
 */
package com.soltador.ir.ui.shares;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class YearTableRowPhone extends YearTableRow {

	public YearTableRowPhone(Context c, ArrayList<IRTableData> tableDataList)
	{
		super(c, tableDataList);
	}
	public int getCount() {
		// A missing list counts as zero rows, so getView is never asked for a position in that
		// case.
		return (this.tableDataList == null)?0:this.tableDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linearLayout;
		// A recycled row is cleared first so that cells from its earlier position do not pile up
		// in front of the new ones.
		if (convertView != null)
		{
			linearLayout = (LinearLayout)convertView;
			linearLayout.removeAllViews();
		}
		else
		{
			linearLayout = new LinearLayout(this.context);

		}
		IRTableData tableData = tableDataList.get(position);

		this.createRowViews(linearLayout, tableData, this.totalWidth, position);
		
		return linearLayout;
	}
	private void createRowViews(LinearLayout rowLayout, IRTableData tableData, int width, Number rowPosition)
	{
		TableRow.LayoutParams layoutParams;
		int columnWidth;
		// Each header cell asks for half the width with weight 1, so the label cell and the extra
		// header cell share the row.
		if (tableData.dataType == IRTableData.TypeHeader)
		{
			columnWidth = width; 
			layoutParams = new TableRow.LayoutParams((int)(0.5 * width), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		}
		else
		{
			// A data row without values becomes a black filler that matches its parent both ways;
			// no cells are added to it below.
			if (tableData.values == null)
			{
				rowLayout.setBackgroundColor(Color.BLACK);
				columnWidth = width;
				layoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			}
			else
			{

				// The width is split into one slot per value plus three; both operands are int, so
				// the division truncates before Math.round. For example, width 700 with 4 values
				// gives 7 slots and columnWidth 100, and width 705 also gives 100.
				final int slotCount = tableData.values.size() + 3;
				columnWidth = Math.round(width / (slotCount)) ;
				layoutParams = new TableRow.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			}
		} 
		TextView cell;
		if (tableData.dataType == IRTableData.TypeHeader)
		{
			String label = tableData.label;
			cell = new TextView(this.context);
		    cell.setLayoutParams(layoutParams);
		    cell.setText(label);
		    cell.setTextSize(this.yearFragment().textSize); 
		    cell.setGravity(Gravity.CENTER_HORIZONTAL); 
		    cell.setTextColor(Color.BLACK);
		    cell.setBackgroundColor(Color.GRAY);
			rowLayout.addView(cell);
			
			
			
			// The second header cell takes its text from the fragment's extra header data, not
			// from this row, and is skipped when that label is null or empty.
			label = this.yearFragment().extraHeaderTableData.label;
		    
			if (label != null && label.length() != 0)
			{
				// The unit is appended only for a header that also carries values; label "Sales"
				// with unit "%" becomes "Sales (%)".
				if (tableData.values != null && tableData.unit != null && tableData.unit.length() != 0)
				{
					label = label + " (" + tableData.unit + ")";
				}
			    cell = new TextView(this.context);
			    cell.setPadding(this.yearFragment().textPadding, 0, 0, 0);
			    cell.setLayoutParams(layoutParams);
			    cell.setText(label);
			    cell.setTextSize(this.yearFragment().textSize); 
			    cell.setGravity(Gravity.CENTER); 
			    cell.setTextColor(Color.BLACK);
			    cell.setBackgroundColor(Color.GRAY);
				rowLayout.addView(cell);
			}
		}
		else if (tableData.values != null)
		{
			LinearLayout.LayoutParams valueLayoutParams;
			int count = 0;
			
			valueLayoutParams = new TableRow.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			for (Number num : tableData.values)
			{

				String valueText;
				cell = new TextView(this.context);
				cell.setTextSize(this.yearFragment().textSize);
				double val = num.doubleValue();
				// NaN shows as a single space, so the column keeps its cell but looks empty.
				if	(((Double) num).isNaN())
				{
					valueText =  " "; 
				}
				else
				{
					// A whole value prints as an int: 12.0 shows "12", and 12.3 keeps its own
					// text, "12.3".
					if (val == (int) val)
					{
						int intValue = (int)val;
						valueText =  ""+intValue; 
					}
					else
					{
						valueText =  ""+num; 
					}
				}
				
				cell.setText(valueText);
			    // The first column (the row's leading value) is left-aligned and every later value
			    // is right-aligned.
			    if (count == 0)
			    {
			    	cell.setGravity(Gravity.LEFT); 
			    }
			    else
			    {
			    	cell.setGravity(Gravity.RIGHT); 
			    }
				cell.setTextColor(Color.BLACK);
				
				cell.setLayoutParams(valueLayoutParams);
			    
			    // Cells of a selected row all take the row's own colour; otherwise even columns
			    // get light gray and odd ones stay transparent, which stripes the columns.
			    if (this.yearFragment.selectedRows.contains(rowPosition))
			    {
			    	cell.setBackgroundColor(tableData.color);
			    }
			    else if (count % 2 == 0)
			    {
				    cell.setBackgroundColor(Color.LTGRAY);
			    }
			    else
			    {
			    	cell.setBackgroundColor(Color.TRANSPARENT);
			    }
				rowLayout.addView(cell);
				// count rises after the cell is added, so it is 1 right after the first column.
				count++;
				if (count == 1)
				{
					// spacer cells after the first column; they are built but not added
					for (int i = 0; i < 3; i++)
					{
						cell = new TextView(this.context);
					    cell.setLayoutParams(valueLayoutParams);
					    cell.setText(" ");
					    cell.setGravity(Gravity.CENTER); 
					    cell.setTextColor(Color.BLACK);
					}
				}
			}
		}
	}
	@Override
	public void print(String s) {
		System.out.println(s);
	}

	@Override
	public View setHeaderView(LinearLayout tableLayout) {
		// The header is built with row position -1 and the inherited totalWidth, directly into the
		// caller's layout, which is returned as is.
		this.createRowViews(tableLayout, yearFragment.tableHeaderData, this.totalWidth, -1);
		
		return tableLayout;
		
	}


}
