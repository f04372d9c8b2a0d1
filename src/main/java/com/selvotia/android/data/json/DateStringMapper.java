package com.selvotia.android.data.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.selvotia.android.data.sqlite.SQLiteColumn;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Maps date time string in specific date format to INTEGER in SQLite storing timestamp in milliseconds.
 */
public class DateStringMapper extends OneToOneMapper {

    /**
     * The trailing 'Z' is matched as text and the zone is set to UTC in the static block, so the
     * result is always UTC millis.
     */
    public static final DateFormat ISO_8601_DATE_TIME_UTC_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * This has no zone set, so a day is read as midnight in the device's default zone.
     */
    public static final DateFormat ISO_8601_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd");

    static {
        // The trailing 'Z' is a literal, so the zone has to be set explicitly
        ISO_8601_DATE_TIME_UTC_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateFormat dateFormat;

    public DateStringMapper(SQLiteColumn column, DateFormat dateFormat) {
        super(column);
        this.dateFormat = dateFormat;
    }

    @Override
    public long mapToInteger(JsonParser jp) throws JsonParseException, IOException {
        try {
            // DateFormat.parse(String) may stop before the end of the text, so trailing characters
            // can be accepted. ParseException is rethrown as JsonParseException with the parser
            // location, so callers handle one error type.
            return dateFormat.parse(jp.getText()).getTime();
        } catch (ParseException e) {
            throw new JsonParseException(e.getMessage(), jp.getCurrentLocation(), e);
        }
    }
}
