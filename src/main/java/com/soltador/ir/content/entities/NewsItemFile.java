/*
 * Defines the "news_files" table, which holds files attached to news items. Rows are keyed by the
 * news item id together with a file location. The class also defines MIME type strings used as
 * values for the mimetype column. The static block builds the entity description when the class
 * loads, and it links the news id column to the news table's id.
 */
package com.soltador.ir.content.entities;

import android.net.Uri;

import com.selvotia.android.data.sqlite.SQLiteColumn;
import com.selvotia.android.data.sqlite.SQLiteColumn.SQLiteType;
import com.selvotia.android.data.sqlite.SQLiteEntityDescription;
import com.soltador.ir.content.SKFContentProvider;

import java.util.HashMap;
import java.util.Map;

public class NewsItemFile {

	public static final String TABLE_NAME = "news_files";
	
	public static final Uri URI = Uri.parse("content://"
			+ SKFContentProvider.AUTHORITY + "/news_files");

	// id column
	public static final String NEWS_ID = "news_id";

	// location column
	public static final String LOCATION = "location";

	// type column
	public static final String TYPE = "type";

	// title column
	public static final String TITLE = "title";
	
	// headline column
	public static final String HEADLINE = "headline";
	
	// caption column
	public static final String CAPTION = "caption";

	// name column
	public static final String NAME = "name";

	// filesize column
	public static final String FILESIZE = "filesize";

	// MIME type column
	public static final String MIMETYPE = "mimetype";
	
	// group name column
	public static final String GROUP = "group_name";
	
	// PDF mimetype
	public static final String MIMETYPE_PDF = "application/pdf";
	
	// WORD mimetype
	public static final String MIMETYPE_WORD = "application/msword";

	// HTML mimetype
	public static final String MIMETYPE_HTML = "text/html";

	// EXCEL mimetype
	public static final String MIMETYPE_EXCEL = "application/msexcel";

	// TEXT mimetype
	public static final String MIMETYPE_TEXT = "text";
	
	// IMAGE JPEG mimetype
	public static final String MIMETYPE_IMAGE_JPEG = "image/jpeg";
	
	// IMAGE PNG mimetype
	public static final String MIMETYPE_IMAGE_PNG = "image/png";
	
	
	/**
	 * The MIME constants above are values only; none of them is registered as a column in this
	 * description.
	 */
	public static final SQLiteEntityDescription ENTITY_DESCRIPTION;

	public static final String[] ADDITIONAL_LANGUAGES = new String[] { "sv" };

	static {
		// This id map holds two columns, NEWS_ID and LOCATION, so one news item can have several
		// files that differ by location.
		Map<String, SQLiteColumn> idColumns = new HashMap<String, SQLiteColumn>();
		
		// This is the only column whose last two arguments name another table and column,
		// NewsItem.TABLE_NAME and NewsItem.ID; every other column here passes null for both.
		idColumns.put(
				NEWS_ID,
				new SQLiteColumn(NEWS_ID, SQLiteType.INTEGER, NewsItem.TABLE_NAME,
                        NewsItem.ID));

		idColumns.put(LOCATION, new SQLiteColumn(LOCATION, SQLiteType.TEXT, null,
				null));
		
		// The eight remaining columns are all TEXT, except FILESIZE, which is INTEGER.
		Map<String, SQLiteColumn> otherColumns = new HashMap<String, SQLiteColumn>();

		otherColumns.put(MIMETYPE, new SQLiteColumn(MIMETYPE, SQLiteType.TEXT, null,
				null));

		otherColumns.put(FILESIZE, new SQLiteColumn(FILESIZE, SQLiteType.INTEGER, null,
				null));
		
		otherColumns.put(NAME, new SQLiteColumn(NAME, SQLiteType.TEXT, null,
				null));
		
		otherColumns.put(HEADLINE, new SQLiteColumn(HEADLINE, SQLiteType.TEXT, null,
				null));

		otherColumns.put(TITLE, new SQLiteColumn(TITLE, SQLiteType.TEXT, null,
				null));

		otherColumns.put(CAPTION, new SQLiteColumn(CAPTION, SQLiteType.TEXT, null,
				null));

		otherColumns.put(GROUP, new SQLiteColumn(GROUP, SQLiteType.TEXT, null,
				null));
		
		otherColumns.put(TYPE, new SQLiteColumn(TYPE, SQLiteType.TEXT, null,
				null));

		// Runs after ADDITIONAL_LANGUAGES is assigned, because static initializers execute in
		// source order.
		ENTITY_DESCRIPTION = new SQLiteEntityDescription(TABLE_NAME,
				ADDITIONAL_LANGUAGES, idColumns, otherColumns);
	}

}
