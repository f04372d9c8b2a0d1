/*
 * Exposes the app's SQLite data through content URIs. query maps each URI to a table, localized by
 * the device language through the entity descriptions, and returns a cursor bound to that URI.
 * Writes go only through the custom update method, which deletes rows by id and then inserts or
 * replaces new rows in one transaction before notifying observers of the URI. openFile maps a
 * URI's last segment to a private app file. The nested helper creates every table of its listed
 * entity descriptions and, on a version change, drops and recreates them all.
 */
package com.soltador.ir.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.selvotia.android.data.sqlite.SQLiteEntityDescription;
import com.soltador.ir.content.entities.CalendarItem;
import com.soltador.ir.content.entities.Image;
import com.soltador.ir.content.entities.NewsItem;
import com.soltador.ir.content.entities.NewsItemFile;
import com.soltador.ir.content.entities.ResultsItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Content provider acting as an interface to the database
 */
public class SKFContentProvider extends ContentProvider {

	/**
	 * URIs must use this authority, or sURIMatcher returns NO_MATCH for them.
	 */
	public static final String AUTHORITY = "com.soltador.ir.content.SKFContentProvider";

	// Used for the UriMatcher
	private static final int NEWS = 100;
	private static final int NEWS_ID = 110;
	private static final int NEWS_FILES = 200;
	private static final int IMAGES = 300;
	private static final int IMAGE_ID = 310;
	private static final int CALENDAR = 400;
	private static final int CALENDAR_ID = 410;
	private static final int RESULTS = 500;
	private static final int RESULTS_ID = 510;

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sURIMatcher.addURI(AUTHORITY, "news", NEWS);
		// "#" matches only a numeric segment, so the *_ID codes guarantee a digits-only last
		// segment; for example, "news/42" matches NEWS_ID.
		sURIMatcher.addURI(AUTHORITY, "news/#", NEWS_ID);
		sURIMatcher.addURI(AUTHORITY, "news_files", NEWS_FILES);
		sURIMatcher.addURI(AUTHORITY, "images", IMAGES);
		sURIMatcher.addURI(AUTHORITY, "images/#", IMAGE_ID);
		sURIMatcher.addURI(AUTHORITY, "calendar", CALENDAR);
		sURIMatcher.addURI(AUTHORITY, "calendar/#", CALENDAR_ID);
		sURIMatcher.addURI(AUTHORITY, "results", RESULTS);
		sURIMatcher.addURI(AUTHORITY, "results/#", RESULTS_ID);
	}
	
	/**
	 * Created in onCreate and shared by query and update, which both open their database through
	 * it.
	 */
	private SKFSQLiteOpenHelper mSQLiteOpenHelper;
	
	@Override
	public boolean onCreate() {
		mSQLiteOpenHelper = new SKFSQLiteOpenHelper(getContext());
		return true;
	}

	/**
	 * Deleting through the standard API does nothing and always reports 0 rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		// Not supported
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Not supported
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		// For language "sv", getTableName returns "news_sv" only if "sv" is an additional language
		// of the entity, and otherwise the base table. Because the name is chosen on every query,
		// a locale change takes effect without reopening the database.
		String language = getContext().getResources().getConfiguration().locale.getLanguage();

		int uriType = sURIMatcher.match(uri);
		switch(uriType) {
			case NEWS:
				builder.setTables(NewsItem.ENTITY_DESCRIPTION.getTableName(language));
				break;
			case NEWS_ID:
				builder.setTables(NewsItem.ENTITY_DESCRIPTION.getTableName(language));
				// For "news/42" this adds "_id=42" to the WHERE clause, and it is combined with
				// any caller selection.
				builder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case NEWS_FILES:
				builder.setTables(NewsItemFile.ENTITY_DESCRIPTION.getTableName(language));
				break;
			case IMAGES:
				// Images have one unlocalized table, whatever the language.
				builder.setTables("images");
				break;
			case IMAGE_ID:
				builder.setTables("images");
				builder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case CALENDAR:
				builder.setTables(CalendarItem.ENTITY_DESCRIPTION.getTableName(language));
				break;
			case CALENDAR_ID:
				builder.setTables(CalendarItem.ENTITY_DESCRIPTION.getTableName(language));
				builder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			case RESULTS:
				builder.setTables(ResultsItem.ENTITY_DESCRIPTION.getTableName(language));
				break;
			case RESULTS_ID:
				builder.setTables(ResultsItem.ENTITY_DESCRIPTION.getTableName(language));
				builder.appendWhere("_id=" + uri.getLastPathSegment());
				break;
			// Unregistered paths, such as "news_files/5", end here.
			default:
				throw new IllegalArgumentException("Unknown URI");
		}

		Cursor result = builder.query(
				mSQLiteOpenHelper.getReadableDatabase(),
				projection, selection, selectionArgs, null, null, sortOrder);

		// Lets content observers of this URI know to requery when update calls notifyChange on it.
		result.setNotificationUri(getContext().getContentResolver(), uri);

		return result;
	}

	/**
	 * The standard update is a no-op that always returns 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Not supported. Use update(Uri, String, List, List) below instead
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file lives in the app's private files directory. For example, ".../images/7" maps to
		// "__7".
		File file = getContext().getFileStreamPath("__" + uri.getLastPathSegment());
		// A missing file is created only for write modes. In read-only mode a missing file makes
		// ParcelFileDescriptor.open throw FileNotFoundException. A failed create is only printed.
		if (mode.contains("w") && !file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		int fileMode = 0;
		// "w" is checked first; "rw" opens the file for reading and writing.
		if (mode.contains("w")) {
			// A mode such as "rw" gets MODE_READ_WRITE, and a plain "w" gets MODE_WRITE_ONLY.
			fileMode |= mode.contains("r") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_WRITE_ONLY;
		}
		else if (mode.contains("r")) {
			fileMode |= ParcelFileDescriptor.MODE_READ_ONLY;
		}
		return ParcelFileDescriptor.open(file, fileMode);
	}

	/**
	 * Deletes rows and performs an insert or replace operation on multiple rows within a transaction.
	 * Will send notification to observers on the change.
	 * 
	 * @param uri The URI for content to be updated
	 * @param language The current locale
	 * @param idsToDelete Ids of the rows to delete
	 * @param valuesToInsertOrReplace The rows to insert or replace
	 */
	public void update(Uri uri, String language, List<String> idsToDelete, List<ContentValues> valuesToInsertOrReplace) {
		// Only collection URIs are accepted here, so an item URI such as "news/5" throws.
		String table;
		String idColumn;
		switch (sURIMatcher.match(uri)) {
			case NEWS:
				table = NewsItem.ENTITY_DESCRIPTION.getTableName(language);
				idColumn = "_id";
				break;
			case NEWS_FILES:
				table = NewsItemFile.ENTITY_DESCRIPTION.getTableName(language);
				// News files are deleted by their news_id, so each listed news id removes all of
				// that item's file rows.
				idColumn = "news_id";
				break;
			case IMAGES:
				table = "images";
				idColumn = "_id";
				break;
			case CALENDAR:
				table = CalendarItem.ENTITY_DESCRIPTION.getTableName(language);
				idColumn = "_id";
				break;
			case RESULTS:
				table = ResultsItem.ENTITY_DESCRIPTION.getTableName(language);
				idColumn = "_id";
				break;
			default:
				throw new IllegalArgumentException("Invalid URI");
		}

		SQLiteDatabase sqlDB = mSQLiteOpenHelper.getWritableDatabase();
		sqlDB.beginTransaction();
		// The ids are joined unquoted. For example, ["3", "8"] gives "_id IN (3,8)".
		String ids = TextUtils.join(",", idsToDelete);
		sqlDB.delete(table, String.format("%s IN (%s)", idColumn, ids), null);
		DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(sqlDB, table);
		try {
			for (ContentValues values : valuesToInsertOrReplace) {
				// Must run before binding each row, so the following execute performs INSERT OR
				// REPLACE and a row with an existing primary key is overwritten.
				insertHelper.prepareForReplace();
				for (Map.Entry<String, Object> entry : values.valueSet()) {
					String key = entry.getKey();
					Object value = entry.getValue();
					int index = insertHelper.getColumnIndex(key);
					// Only null, byte[], Long, Double and String values are bound. Any other type,
					// such as an Integer, throws SQLException, which rolls back the whole batch.
					if (value == null) {
						insertHelper.bindNull(index);
					} else if (value instanceof byte[]) {
						insertHelper.bind(index, (byte[]) value);
					} else if (value instanceof Long) {
						insertHelper.bind(index, (Long) value);
					} else if (value instanceof Double) {
						insertHelper.bind(index, (Double) value);
					} else if (value instanceof String) {
						insertHelper.bind(index, (String) value);
					}
					else {
						throw new SQLException(String.format("Type not supported: %s=%s", key, value));
					}
				}
				// execute returns the new row id, or a negative value when the insert failed.
				long rowId = insertHelper.execute();
				if (rowId < 0) {
					// Caught below, so the transaction is rolled back
					throw new SQLException("Failed to insert row");
				}
			}
			// Reached only when every row was written. Otherwise endTransaction rolls back the
			// inserts and the earlier delete alike.
			sqlDB.setTransactionSuccessful();
		} catch (SQLException e) {
			// The error is only logged. The caller is not told, and the change notification below
			// still goes out.
			Log.i("irapp", "Rollback after SQLExecption: " + e.getMessage());
		} finally {
			insertHelper.close();
			sqlDB.endTransaction();
		}

		// Observers are notified after the transaction ends, whether it committed or rolled back.
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Class for initial setup of SQLite database.
	 * Will create/update the database for all entity descriptions added in the static block below.
	 */
	private static class SKFSQLiteOpenHelper extends SQLiteOpenHelper {

		private static final String DB_NAME = "data";
		/**
		 * Raising this makes onUpgrade drop and recreate every table.
		 */
		private static final int DB_VERSION = 4;
		/**
		 * Only entities added here get tables. Each entity yields its base table plus one table
		 * per additional language.
		 */
		private static final List<SQLiteEntityDescription> entityDescriptions = new ArrayList<SQLiteEntityDescription>();
		static {
			entityDescriptions.add(NewsItem.ENTITY_DESCRIPTION);
			entityDescriptions.add(NewsItemFile.ENTITY_DESCRIPTION);
			entityDescriptions.add(Image.ENTITY_DESCRIPTION);
			entityDescriptions.add(CalendarItem.ENTITY_DESCRIPTION);
			entityDescriptions.add(ResultsItem.ENTITY_DESCRIPTION);
		}
		
		public SKFSQLiteOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (SQLiteEntityDescription entityDescription : entityDescriptions) {
				for (String creationCommand : entityDescription.getCreateTableStrings()) {
					Log.i("irapp", "execSQL: " + creationCommand);
					db.execSQL(creationCommand);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops all tables and creates them again; existing data is lost
			for (SQLiteEntityDescription entityDescription : entityDescriptions) {
				for (String deletionCommand : entityDescription.getDropTableStrings()) {
					Log.i("irapp", "execSQL: " + deletionCommand);
					db.execSQL(deletionCommand);
				}
			}
			// Recreates the tables from the current descriptions, leaving them empty.
			onCreate(db);
		}
	}
}
