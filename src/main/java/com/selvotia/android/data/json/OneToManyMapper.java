package com.selvotia.android.data.json;

import android.content.ContentValues;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.selvotia.android.data.sqlite.SQLiteColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maps json array to {@link com.selvotia.android.data.sqlite.SQLiteEntityDescription}.
 * A generic object, object in array for example, is mapped to another sqlite table. The generic
 * object is often found in one-to-many contexts, such as employees of a company or movies of a
 * director, even casts of a individual episode.
 *
 * We need to delay the insertion of arrays in the json until the main table insertion has been
 * executed to get the foreign id.
 */
public class OneToManyMapper extends JsonToSQLiteMapper {

    /**
     * Each array element becomes one row here. The rows are inserted after the parent row, which
     * supplies the foreign id.
     */
    private List<ContentValues> contentValuesList;
    private Uri uri;
    private String foreignIdColumnName;
    private Map<String, JsonToSQLiteMapper> mappers;
    private String filterColumnName;
    private List<String> filterValues;

    public OneToManyMapper(Uri uri, Map<String, JsonToSQLiteMapper> mappers, String foreignIdColumnName,
            String filterColumnName, List<String> filterValues) {
        contentValuesList = new ArrayList<ContentValues>();
        this.uri = uri;
        this.mappers = mappers;
        this.foreignIdColumnName = foreignIdColumnName;
        this.filterColumnName = filterColumnName;
        this.filterValues = filterValues;
    }

    public List<ContentValues> getContentValuesList() {
        return contentValuesList;
    }

    public Uri getUri() {
        return uri;
    }

    public String getForeignIdColumnName() {
        return foreignIdColumnName;
    }

    @Override
    public SQLiteColumn[] getColumns() {
        // This contributes no columns to the parent row, because its data goes to the table at
        // uri.
        return new SQLiteColumn[0];
    }

    /**
     * Only moves the parser past the value. Array data is gathered only through
     * collectContentValues, once the parent row's id is known.
     */
    @Override
    public void updateContentValues(ContentValues contentValues, JsonParser jp) throws JsonParseException, IOException {
        jp.skipChildren();
    }

    /**
     * The parser must be on START_ARRAY and is left on the matching END_ARRAY. Every element must
     * be an object; anything else throws.
     */
    public void collectContentValues(JsonParser jp, long foreignId) throws JsonParseException, IOException {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
            throw new IOException("Expected array");
        }

        while (jp.nextToken() != JsonToken.END_ARRAY) {
            if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
                throw new IOException("Expected object");
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put(foreignIdColumnName, foreignId);
            // insert null columns
            for (JsonToSQLiteMapper mapper : mappers.values()) {
                for (SQLiteColumn column : mapper.getColumns()) {
                    contentValues.putNull(column.getName());
                }
            }
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                JsonToken nextToken = jp.nextToken();
                JsonToSQLiteMapper mapper = mappers.get(fieldName);
                if (mapper != null) {
                    // A nested array has its whole subtree skipped, so the value is not mapped and
                    // its column stays null.
                    if (nextToken == JsonToken.START_ARRAY) {
                        // no nested array in nested object
                        jp.skipChildren();
                    } else {
                        mapper.updateContentValues(contentValues, jp);
                    }
                } else {
                    // skipChildren moves past an unmapped object or array value and does nothing
                    // on a scalar.
                    jp.skipChildren();
                }
            }
            // The filter column must hold a String, because another type fails the cast. A row is
            // kept only when its value is non-null and listed in filterValues. If that column is
            // not mapped, every row is dropped.
            String filterValue = (String) contentValues.get(filterColumnName);
            if (filterValue != null && filterValues.contains(filterValue)) {
                contentValuesList.add(contentValues);
            }

        }
    }
}
