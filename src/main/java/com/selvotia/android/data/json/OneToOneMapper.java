/*
 * Base for mappers that turn one JSON value into exactly one SQLite column. updateContentValues
 * picks the conversion from the column's declared type and stores the result under the column's
 * name. Subclasses override only the mapTo methods for the types they support. The other mapTo
 * methods throw IllegalArgumentException naming the subclass.
 */
package com.selvotia.android.data.json;

import android.content.ContentValues;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.selvotia.android.data.sqlite.SQLiteColumn;

import java.io.IOException;

/**
 * Maps json one-to-one relationship, a single json value into a single sqlite column.
 */
public abstract class OneToOneMapper extends JsonToSQLiteMapper {
    private SQLiteColumn column;

    public OneToOneMapper(SQLiteColumn column) {
        this.column = column;
    }

    @Override
    public SQLiteColumn[] getColumns() {
        // Builds a new one-element array on each call, which JsonObjectMapper joins with the
        // columns of its sibling mappers.
        return new SQLiteColumn[] { column };
    }

    @Override
    public void updateContentValues(ContentValues contentValues, JsonParser jp) throws JsonParseException,
            IOException {
        // A column type outside the four cases below puts nothing, so contentValues is left
        // unchanged for this column.
        switch (column.getType()) {
        case BLOB:
            contentValues.put(column.getName(), mapToBlob(jp));
            break;
        case INTEGER:
            contentValues.put(column.getName(), mapToInteger(jp));
            break;
        case REAL:
            contentValues.put(column.getName(), mapToReal(jp));
            break;
        case TEXT:
            contentValues.put(column.getName(), mapToText(jp));
            break;
        }
    }

    public byte[] mapToBlob(JsonParser jp) throws JsonParseException, IOException {
        // This exception is unchecked, so it is not among the declared exceptions; for example, a
        // BooleanMapper on a BLOB column throws "BooleanMapper cannot map to BLOB".
        throw new IllegalArgumentException(String.format("%s cannot map to BLOB", this.getClass().getSimpleName()));
    }

    public long mapToInteger(JsonParser jp) throws JsonParseException, IOException {
        throw new IllegalArgumentException(String.format("%s cannot map to INTEGER", this.getClass().getSimpleName()));
    }

    public double mapToReal(JsonParser jp) throws JsonParseException, IOException {
        throw new IllegalArgumentException(String.format("%s cannot map to REAL", this.getClass().getSimpleName()));
    }

    public String mapToText(JsonParser jp) throws JsonParseException, IOException {
        throw new IllegalArgumentException(String.format("%s cannot map to TEXT", this.getClass().getSimpleName()));
    }
}
