/*
 * Converts a JSON boolean into a SQLite INTEGER or TEXT value for its single column, with
 * OneToOneMapper choosing the method by column type.
 */
package com.selvotia.android.data.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.selvotia.android.data.sqlite.SQLiteColumn;

import java.io.IOException;

/**
 * Maps boolean to INTEGER or TEXT in SQLite.
 */
public class BooleanMapper extends OneToOneMapper {

    public BooleanMapper(SQLiteColumn column) {
        super(column);
    }

    @Override
    public long mapToInteger(JsonParser jp) throws JsonParseException, IOException {
        // true stores 1 and false stores 0.
        return jp.getBooleanValue() ? 1 : 0;
    }

    @Override
    public String mapToText(JsonParser jp) throws JsonParseException, IOException {
        // Yields the string "true" or "false".
        return Boolean.valueOf(jp.getBooleanValue()).toString();
    }
}
