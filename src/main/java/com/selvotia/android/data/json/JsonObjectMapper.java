/*
 * Flattens one JSON object into a single ContentValues row by handing each field's value to the
 * sub-mapper registered under that field name. The combined column list is built once in the
 * constructor by joining every sub-mapper's columns. Parsing expects the parser to sit on the
 * object's START_OBJECT token.
 */
package com.selvotia.android.data.json;

import android.content.ContentValues;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.selvotia.android.data.sqlite.SQLiteColumn;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class JsonObjectMapper extends JsonToSQLiteMapper {

    private Map<String, JsonToSQLiteMapper> subMappers;
    private SQLiteColumn[] columns;

    public JsonObjectMapper(Map<String, JsonToSQLiteMapper> subMappers) {
        this.subMappers = subMappers;
        SQLiteColumn[] columns = null;
        for (JsonToSQLiteMapper mapper : subMappers.values()) {
            // ArrayUtils.addAll accepts null as the first array, so the join can start from null;
            // with no sub-mappers the result stays null.
            columns = ArrayUtils.addAll(columns, mapper.getColumns());
        }
        this.columns = columns;
    }

    @Override
    public SQLiteColumn[] getColumns() {
        return columns;
    }

    @Override
    public void updateContentValues(ContentValues contentValues, JsonParser jp) throws JsonParseException, IOException {
        if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
            throw new IOException("Expected object");
        }

        // Each pass starts on a field name, and the loop ends on the matching END_OBJECT, leaving
        // the parser there.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            // Moves onto the value so that the sub-mapper or skipChildren starts from the value
            // token.
            jp.nextToken();
            // Fields without a mapper are ignored, and the parser is moved past their value.
            JsonToSQLiteMapper mapper = subMappers.get(fieldName);
            if (mapper != null) {
                mapper.updateContentValues(contentValues, jp);
            } else {
                jp.skipChildren();
            }

        }
    }
}
