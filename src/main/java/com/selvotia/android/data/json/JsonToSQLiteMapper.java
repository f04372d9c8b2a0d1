package com.selvotia.android.data.json;

import android.content.ContentValues;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.selvotia.android.data.sqlite.SQLiteColumn;

import java.io.IOException;

/**
 * Provides a mapping from json data into sqlite.
 * A JsonToSQLiteMapper can collect more than one immutable column mappings.
 */
public abstract class JsonToSQLiteMapper {

    /**
     * Return {@code SQLiteColumn} required for insertion.
     */
    public abstract SQLiteColumn[] getColumns();

    /**
     * Load with {@code JsonParser}. The current token should be either START_OBJECT or START_ARRAY
     * for more complex JSON structures.
     */
    public abstract void updateContentValues(
            ContentValues contentValues, JsonParser jp) throws JsonParseException, IOException;
}
