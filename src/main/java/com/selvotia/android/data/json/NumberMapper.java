/*
 * Writes a JSON number into an INTEGER, REAL or TEXT column; a BLOB column falls through to the
 * base class, which rejects it.
 */
package com.selvotia.android.data.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.selvotia.android.data.sqlite.SQLiteColumn;

import java.io.IOException;

/**
 * Maps number in JSON to INTEGER, REAL or TEXT in SQLite.
 */
public class NumberMapper extends OneToOneMapper {
    public NumberMapper(SQLiteColumn column) {
        super(column);
    }

    @Override
    public long mapToInteger(JsonParser jp) throws JsonParseException, IOException {
        return jp.getLongValue();
    }

    @Override
    public double mapToReal(JsonParser jp) throws JsonParseException, IOException {
        // An integer token is converted to double, so 3 becomes 3.0.
        return jp.getDoubleValue();
    }

    /**
     * Keeps the number's text as written in the JSON, so 1.50 is stored as "1.50" rather than
     * reformatted.
     */
    @Override
    public String mapToText(JsonParser jp) throws JsonParseException, IOException {
        //TODO: add validation.
        return jp.getText();
    }
}
