/*
 * Defines the "results" table with the same five columns as the news table: id, publish timestamp,
 * type, headline and body. It exposes the URI and column names as constants and builds the entity
 * description when the class loads.
 */
package com.soltador.ir.content.entities;

import android.net.Uri;

import com.selvotia.android.data.sqlite.SQLiteColumn;
import com.selvotia.android.data.sqlite.SQLiteColumn.SQLiteType;
import com.selvotia.android.data.sqlite.SQLiteEntityDescription;
import com.soltador.ir.content.SKFContentProvider;

import java.util.HashMap;
import java.util.Map;

public class ResultsItem {

	public static final String TABLE_NAME = "results";
	
	public static final Uri URI = Uri.parse("content://"
			+ SKFContentProvider.AUTHORITY + "/results");

	public static final String ID = "_id";

	// headline column
	public static final String HEADLINE = "headline";

	// type column
	public static final String TYPE = "type";

	// published_ts column
	public static final String PUBLISHED_TS = "published_ts";

	// body news item column
	public static final String BODY = "body";
	
	public static final SQLiteEntityDescription ENTITY_DESCRIPTION;

	/**
	 * Passes the single extra language "sv".
	 */
	public static final String[] ADDITIONAL_LANGUAGES = new String[] { "sv" };

	static {
		// Static initializers run in source order, so this block sees ADDITIONAL_LANGUAGES already
		// assigned.
		Map<String, SQLiteColumn> idColumns = new HashMap<String, SQLiteColumn>();
		
		idColumns.put(
				ID,
				new SQLiteColumn(ID, SQLiteType.INTEGER, null, null));

		Map<String, SQLiteColumn> otherColumns = new HashMap<String, SQLiteColumn>();

		// The column set is identical to the news entity's, so a change to one schema does not
		// carry over to the other.
		otherColumns.put(PUBLISHED_TS, new SQLiteColumn(PUBLISHED_TS, SQLiteType.INTEGER, null,
				null));

		otherColumns.put(TYPE, new SQLiteColumn(TYPE, SQLiteType.TEXT, null,
				null));
		
		otherColumns.put(HEADLINE, new SQLiteColumn(HEADLINE, SQLiteType.TEXT, null,
				null));
		
		otherColumns.put(BODY, new SQLiteColumn(BODY, SQLiteType.TEXT, null,
				null));

		ENTITY_DESCRIPTION = new SQLiteEntityDescription(TABLE_NAME,
				ADDITIONAL_LANGUAGES, idColumns, otherColumns);
	}

}
