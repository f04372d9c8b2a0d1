/*
 * Defines the "calendar" table as constants for its content URI and its four column names, a
 * numeric id, a date, a title and a text column. The static block gathers them into one entity
 * description when the class is first loaded.
 */
package com.soltador.ir.content.entities;

import android.net.Uri;

import com.selvotia.android.data.sqlite.SQLiteColumn;
import com.selvotia.android.data.sqlite.SQLiteColumn.SQLiteType;
import com.selvotia.android.data.sqlite.SQLiteEntityDescription;

import java.util.HashMap;
import java.util.Map;

public class CalendarItem {

	public static final String TABLE_NAME = "calendar";
	
	/**
	 * The authority is written out here as a literal, so it has to be kept in step with the
	 * provider's authority by hand.
	 */
	public static final Uri URI = Uri.parse("content://com.soltador.ir.content.SKFContentProvider/calendar");

	public static final String ID = "_id";
	
	// info date column
	public static final String DATE = "string_date";
	
	// info title column
	public static final String TITLE = "title";

	// info text column
	public static final String TEXT = "info_text";

	public static final SQLiteEntityDescription ENTITY_DESCRIPTION;

	public static final String[] ADDITIONAL_LANGUAGES = new String[] { "sv" };

	static {
		// Static initializers run in source order, so this block sees ADDITIONAL_LANGUAGES already
		// assigned; moving it above that field would pass null to the description.
		Map<String, SQLiteColumn> idColumns = new HashMap<String, SQLiteColumn>();
		
		idColumns.put(
				ID,
				new SQLiteColumn(ID, SQLiteType.INTEGER, null, null));

		Map<String, SQLiteColumn> otherColumns = new HashMap<String, SQLiteColumn>();

		otherColumns.put(DATE, new SQLiteColumn(DATE, SQLiteType.INTEGER, null,
				null));

		otherColumns.put(TITLE, new SQLiteColumn(TITLE, SQLiteType.TEXT, null,
				null));
		
		otherColumns.put(TEXT, new SQLiteColumn(TEXT, SQLiteType.TEXT, null,
				null));

		ENTITY_DESCRIPTION = new SQLiteEntityDescription(TABLE_NAME,
				ADDITIONAL_LANGUAGES, idColumns, otherColumns);
	}

}
