/*
 * Holds one table row: label, unit, numeric values, a row kind from the Type constants, a graph
 * attribute and a tint colour.
 */
package com.soltador.ir.ui.shares;

import java.util.ArrayList;

public class IRTableData {
	public static int TypeHeader = 1;
	public static int TypeHeaderLabel = 2;
	public static int TypeLabel = 3;
	public static int TypeData = 4;
	public String label;
	public String unit;
	public ArrayList<Number> values ;
	public int dataType;
	public String attribute_show;
	public int color;
}
