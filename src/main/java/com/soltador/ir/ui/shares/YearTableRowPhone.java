package com.soltador.ir.ui.shares;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Builds one horizontal row of TextViews per table entry. Header entries, entries without values
 * and entries with values each get a different cell layout.
 */
public class YearTableRowPhone extends YearTableRow {

	public YearTableRowPhone(Context c, ArrayList<IRTableData> tableDataList)
	{
		super(c, tableDataList);
	}
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		return (this.tableDataList == null)?0:this.tableDataList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linearLayout;
		if (convertView != null)
		{
			linearLayout = (LinearLayout)convertView;
			// A recycled row still holds the cells of the entry it showed before, so they are
			// cleared before new ones are added.
			linearLayout.removeAllViews();
		}
		else
		{
			linearLayout = new LinearLayout(this.context);

		}
		IRTableData tmp = tableDataList.get(position);

		this.createRowViews(linearLayout, tmp, this.totalWidth, position);
		
		return linearLayout;
	}
	private void createRowViews(LinearLayout lin, IRTableData tmp, int width, Number row)
	{
		TableRow.LayoutParams llp;
		int columnWidth;
		if (tmp.dataType == IRTableData.TypeHeader)
		{
			columnWidth = width; 
			// Header cells ask for half the row width each, with weight 1, so the label and the
			// optional extra header share the row.
			llp = new TableRow.LayoutParams((int)(0.5 * width), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		}
		else
		{
			if (tmp.values == null)
			{
				lin.setBackgroundColor(Color.BLACK);
				columnWidth = width;
				llp = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			}
			else
			{

				// The row width is shared among the values plus three extra slots. For example, 5
				// values on a 720-pixel row give 720 / 8 = 90 pixels per cell.
				final int totalYears = tmp.values.size() + 3;
				columnWidth = Math.round(width / (totalYears)) ;
				llp = new TableRow.LayoutParams(columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			}
		} 
		TextView valueView1;
		if (tmp.dataType == IRTableData.TypeHeader)
		{
			String label = tmp.label;
			valueView1 = new TextView(this.context);
		    valueView1.setLayoutParams(llp);
		    valueView1.setText(label);
		    valueView1.setTextSize(this.yearFragment().textSize); 
		    valueView1.setGravity(Gravity.CENTER_HORIZONTAL); 
		    valueView1.setTextColor(Color.BLACK);
		    valueView1.setBackgroundColor(Color.GRAY);
			lin.addView(valueView1);
			
			
			
			label = this.yearFragment().extraHeaderTableData.label;
		    
			if (label != null && label.length() != 0)
			{
				// The unit is appended only when the header entry carries values and a non-empty
				// unit, so "Sales" with unit "SEK" becomes "Sales (SEK)".
				if (tmp.values != null && tmp.unit != null && tmp.unit.length() != 0)
				{
					label = label + " (" + tmp.unit + ")";
				}
			    valueView1 = new TextView(this.context);
			    valueView1.setPadding(this.yearFragment().textPadding, 0, 0, 0);
			    valueView1.setLayoutParams(llp);
			    valueView1.setText(label);
			    valueView1.setTextSize(this.yearFragment().textSize); 
			    valueView1.setGravity(Gravity.CENTER); 
			    valueView1.setTextColor(Color.BLACK);
			    valueView1.setBackgroundColor(Color.GRAY);
				lin.addView(valueView1);
			}
		}
		else if (tmp.values != null)
		{
			LinearLayout.LayoutParams llpp;
			int count = 0;
			NumberFormat.getInstance();
			
			llpp = new TableRow.LayoutParams(columnWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			for (Number num : tmp.values)
			{

				String valueS;
				valueView1 = new TextView(this.context);
				valueView1.setTextSize(this.yearFragment().textSize);
				double val = num.doubleValue();
				if	(((Double) num).isNaN())
				{
					valueS =  " "; 
				}
				else
				{
					// A whole value prints as an int: 12.0 shows "12", and 12.3 keeps its own
					// text, "12.3".
					if (val == (int) val)
					{
						int valI = (int)val;
						valueS =  ""+valI; 
					}
					else
					{
						valueS =  ""+num; 
					}
				}
				
				valueView1.setText(valueS);
			    // The first value is left-aligned and the rest are right-aligned.
			    if (count == 0)
			    {
			    	valueView1.setGravity(Gravity.LEFT); 
			    }
			    else
			    {
			    	valueView1.setGravity(Gravity.RIGHT); 
			    }
				valueView1.setTextColor(Color.BLACK);
				
				valueView1.setLayoutParams(llpp);
			    
			    // A selected row's colour takes precedence over the alternating stripe. Otherwise
			    // even-indexed cells are light grey.
			    if (this.yearFragment.selectedRows.contains(row))
			    {
			    	valueView1.setBackgroundColor(tmp.color);
			    }
			    else if (count % 2 == 0)
			    {
				    valueView1.setBackgroundColor(Color.LTGRAY);
			    }
			    else
			    {
			    	valueView1.setBackgroundColor(Color.TRANSPARENT);
			    }
				lin.addView(valueView1);
				count++;
				if (count == 1)
				{
					// spacer cells after the first column; they are built but not added
					for (int mm = 0; mm < 3; mm++)
					{
						valueView1 = new TextView(this.context);
					    valueView1.setLayoutParams(llpp);
					    valueView1.setText(" ");
					    valueView1.setGravity(Gravity.CENTER); 
					    valueView1.setTextColor(Color.BLACK);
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
	public View setHeaderView(LinearLayout lin) {
		LinearLayout linearLayout;
		linearLayout = lin;
		
		// -1 stands for the header here instead of a list position.
		this.createRowViews(linearLayout, yearFragment.tableHeaderData, this.totalWidth, -1);
		
		return lin;
		
	}


}
