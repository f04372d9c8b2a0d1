/*
 * Defines the "images" table as constants for its content URI and its columns: a numeric id, a
 * numeric timestamp, a category, a title, a description and three image locations. The static
 * block turns these into one entity description when the class loads.
 */
package com.soltador.ir.content.entities;

import android.net.Uri;

import com.selvotia.android.data.sqlite.SQLiteColumn;
import com.selvotia.android.data.sqlite.SQLiteColumn.SQLiteType;
import com.selvotia.android.data.sqlite.SQLiteEntityDescription;
import com.soltador.ir.content.SKFContentProvider;

import java.util.HashMap;
import java.util.Map;

public class Image {

	public static final String TABLE_NAME = "images";
	
	public static final Uri URI = Uri.parse("content://"
			+ SKFContentProvider.AUTHORITY + "/images");

	public static final String ID = "_id";

	// category column
	public static final String CATEGORY = "category";
	
	// date column
	public static final String DATE_TS = "date_ts";

	// title column
	public static final String TITLE = "title";
	
	// decription column
	public static final String DESCRIPTION = "decription";
	
	// thumbnail column
	public static final String LOCATION_THUMBNAIL = "location_thumbnail";

	// location lowres column
	public static final String LOCATION_LOWRES = "location_lowres";

	// location highres column
	public static final String LOCATION_HIGHRES = "location_highres";

	public static final SQLiteEntityDescription ENTITY_DESCRIPTION;

	/**
	 * This array is empty, while the other entities pass { "sv" }; it is still a non-null array
	 * handed to the description.
	 */
	public static final String[] ADDITIONAL_LANGUAGES = new String[] { };

	static {
		// This block relies on ADDITIONAL_LANGUAGES being assigned above it, since static
		// initializers run in source order.
		Map<String, SQLiteColumn> idColumns = new HashMap<String, SQLiteColumn>();
		
		// Each map key equals the column's own name, so callers can look up a column by the same
		// constant they use in queries.
		idColumns.put(
				ID,
				new SQLiteColumn(ID, SQLiteType.INTEGER, null, null));

		Map<String, SQLiteColumn> otherColumns = new HashMap<String, SQLiteColumn>();

		otherColumns.put(DATE_TS, new SQLiteColumn(DATE_TS, SQLiteType.INTEGER, null,
				null));

		otherColumns.put(CATEGORY, new SQLiteColumn(CATEGORY, SQLiteType.TEXT, null,
				null));
		
		otherColumns.put(TITLE, new SQLiteColumn(TITLE, SQLiteType.TEXT, null,
				null));

		// The stored column name is exactly the DESCRIPTION string, "decription", so code must use
		// the constant rather than a typed-out name.
		otherColumns.put(DESCRIPTION, new SQLiteColumn(DESCRIPTION, SQLiteType.TEXT, null,
				null));
		
		// All three location columns are TEXT.
		otherColumns.put(LOCATION_THUMBNAIL, new SQLiteColumn(LOCATION_THUMBNAIL, SQLiteType.TEXT,
				null, null));

		otherColumns.put(LOCATION_LOWRES, new SQLiteColumn(LOCATION_LOWRES, SQLiteType.TEXT,
				null, null));

		otherColumns.put(LOCATION_HIGHRES, new SQLiteColumn(LOCATION_HIGHRES, SQLiteType.TEXT,
				null, null));
		
		ENTITY_DESCRIPTION = new SQLiteEntityDescription(TABLE_NAME,
				ADDITIONAL_LANGUAGES, idColumns, otherColumns);
	}

}
