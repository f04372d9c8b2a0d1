/*
 * Stores a JSON string in whichever SQLite type its column declares, parsing the text for numeric
 * columns.
 */
package com.selvotia.android.data.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.selvotia.android.data.sqlite.SQLiteColumn;

import java.io.IOException;

/**
 * Maps text in JSON data to TEXT, INTEGER, REAL, or BLOB in SQLite.
 */
public class StringMapper extends OneToOneMapper {
    public StringMapper(SQLiteColumn column) {
        super(column);
    }

    @Override
    public byte[] mapToBlob(JsonParser jp) throws JsonParseException, IOException {
        // The text is encoded with the platform default charset.
        return jp.getText().getBytes();
    }

    @Override
    public long mapToInteger(JsonParser jp) throws JsonParseException, IOException {
        // Long.valueOf throws NumberFormatException for text that is not a whole number, so "42"
        // gives 42 but "12.5" or "abc" throw.
        return Long.valueOf(jp.getText());
    }

    @Override
    public double mapToReal(JsonParser jp) throws JsonParseException, IOException {
        // Accepts Java double syntax, so "1e3" gives 1000.0.
        return Double.valueOf(jp.getText());
    }

    @Override
    public String mapToText(JsonParser jp) throws JsonParseException, IOException {
        // TODO: add validation
        return jp.getText();
    }
}
