/*
 * Runs AppHost.syncData against the feed and reads the resulting rows back through column(), which
 * queries the ContentResolver sorted by the column being read. The tests check three things: the
 * device locale decides which language's tables a sync fills, a second sync within ten minutes
 * leaves locally changed rows alone, and a sync after the pause restores exactly the feed's rows.
 * A last test drives JsonObjectMapper by hand. It shows that keys without a mapper, and a
 * one-to-many value that is an object, are stepped over without losing the parser's place. The
 * static block runs AppHost.init once, before any test.
 */
package com.soltador.ir.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.selvotia.android.data.json.JsonObjectMapper;
import com.selvotia.android.data.json.JsonToSQLiteMapper;
import com.selvotia.android.data.json.OneToManyMapper;
import com.selvotia.android.data.json.StringMapper;
import com.soltador.ir.AppHost;
import com.soltador.ir.content.SKFContentProvider;
import com.soltador.ir.content.entities.CalendarItem;
import com.soltador.ir.content.entities.Image;
import com.soltador.ir.content.entities.NewsItem;
import com.soltador.ir.content.entities.NewsItemFile;
import com.soltador.ir.content.entities.ResultsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The data sync per language, its ten-minute pause, and how it brings the feed's rows back. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * News row 1's English headline, already wrapped in brackets because column() returns a list's
     * toString form.
     */
    private static final String CFO = "[Soltador appoints new Chief Financial Officer]";

    static {
        // Runs once when the class loads, so every test below can call AppHost.syncData.
        AppHost.init();
    }

    @Test
    public void syncFillsTheTablesOfTheDeviceLanguage() {
        AppHost.syncData();
        // A null selection reads every row, so this checks the feed's full set of five news ids.
        assertEquals("[1, 2, 3, 4, 5]", column(NewsItem.URI, "_id", null));
        assertEquals(CFO, column(NewsItem.URI, "headline", "_id=1"));
        assertEquals("[application/pdf, image/jpeg]", column(NewsItemFile.URI, "mimetype", "news_id=1"));
        assertEquals("[101, 102, 103, 104, 105]", column(ResultsItem.URI, "_id", null));
        // The files of results item 101 are kept in the same NewsItemFile table as news files,
        // under news_id=101, and come back sorted by name.
        assertEquals("[report.pdf, slides.pdf, tables.xls, webcast.html]", column(NewsItemFile.URI, "name", "news_id=101"));
        assertEquals("[1, 2, 3, 4, 5, 6]", column(Image.URI, "_id", null));
        assertEquals("[1, 2, 3, 4, 5]", column(CalendarItem.URI, "_id", null));
    }

    @Test
    @Config(qualifiers = "sv")
    public void swedishGoesToItsOwnTablesAndPausesApart() {
        AppHost.syncData();
        // The "sv" qualifier makes Swedish the device language before the sync, so Swedish
        // headlines are what gets stored.
        assertEquals("[Soltador utser ny finansdirektör]", column(NewsItem.URI, "headline", "_id=1"));
        assertEquals("[Delårsrapport Q1 2024, Presentation Q1 2024, Tabeller Q1 2024, Webbsändning]",
                column(NewsItemFile.URI, "title", "news_id=101"));
        assertEquals("[Årsstämma]", column(CalendarItem.URI, "title", "_id=3"));
        // Six images here, as in the English test.
        assertEquals("[1, 2, 3, 4, 5, 6]", column(Image.URI, "_id", null));

        // Switching to English shows empty English tables, so the sync above wrote only the
        // Swedish ones.
        RuntimeEnvironment.setQualifiers("en");
        assertEquals("[]", column(NewsItem.URI, "_id", null));
        // This sync fills English straight away even though Swedish synced moments ago, so each
        // language keeps its own pause.
        AppHost.syncData();
        assertEquals(CFO, column(NewsItem.URI, "headline", "_id=1"));
    }

    @Test
    public void syncWaitsTenMinutesThenReplacesAddsAndDeletes() {
        AppHost.syncData();
        // The provider is taken directly so its update method can change rows without going
        // through the feed.
        SKFContentProvider provider = (SKFContentProvider) RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(SKFContentProvider.AUTHORITY).getLocalContentProvider();
        // After this sync the ids are 0, 1, 3, 4, 5 and 99: row 2 is gone, rows 0 and 99 are
        // added, and row 1 is rewritten.
        provider.update(NewsItem.URI, "en", Collections.singletonList("2"),
                Arrays.asList(news(0, "Not in the feed"), news(1, "Changed"), news(99, "Not in the feed")));
        // This second sync is inside ten minutes, so the local edits above are expected to survive
        // it.
        AppHost.syncData();
        assertEquals("[0, 1, 3, 4, 5, 99]", column(NewsItem.URI, "_id", null));
        assertEquals("[Changed]", column(NewsItem.URI, "headline", "_id=1"));

        // Sets the English LAST_SYNC back 11 × 60 × 1000 = 660000 ms, which is past the ten-minute
        // pause, so the next sync runs against the feed.
        RuntimeEnvironment.getApplication().getSharedPreferences("SKFDownloaderIntentService_en", Context.MODE_PRIVATE)
                .edit().putLong("LAST_SYNC", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        AppHost.syncData();
        // The feed wins: 0 and 99 are deleted, 2 is back, and row 1 has its feed headline again.
        assertEquals("[1, 2, 3, 4, 5]", column(NewsItem.URI, "_id", null));
        assertEquals(CFO, column(NewsItem.URI, "headline", "_id=1"));
    }

    @Test
    public void objectMappersStepOverValuesTheyDoNotMap() throws Exception {
        // as syncImages maps the versions, with an unmapped version and an object for a one-to-many field
        Map<String, JsonToSQLiteMapper> location = new HashMap<String, JsonToSQLiteMapper>();
        // The StringMapper writes under Image's location_highres column, so every version mapped
        // with it lands on that one key.
        location.put("location", new StringMapper(Image.ENTITY_DESCRIPTION.getAllColumns().get("location_highres")));
        Map<String, JsonToSQLiteMapper> versions = new HashMap<String, JsonToSQLiteMapper>();
        versions.put("highres", new JsonObjectMapper(location));
        // The JSON below gives "files" an object rather than a list, so this mapper has to step
        // over a value shaped differently than it maps.
        versions.put("files", new OneToManyMapper(NewsItemFile.URI, location, "news_id", "mimetype", null));
        JsonParser jp = new JsonFactory().createParser("{\"medium\": {\"location\": \"m\"}, "
                + "\"files\": {\"location\": \"f\"}, \"highres\": {\"location\": \"h\"}}");
        // Moves the parser onto the opening brace, where updateContentValues begins reading.
        jp.nextToken();
        ContentValues values = new ContentValues();
        // Keys are read in order: medium (no mapper), then files, then highres.
        new JsonObjectMapper(versions).updateContentValues(values, jp);
        // All three objects would write the same key, and highres comes last. Getting "h" shows
        // that after skipping medium and files the parser was still in step when it reached
        // highres.
        assertEquals("h", values.get("location_highres"));
        // No token is left, so the mapper consumed the input up to and including the outer
        // object's closing brace.
        assertNull(jp.nextToken()); // left on the object's own end
    }

    /**
     * Builds a row holding only _id and headline, in the form the provider's update takes.
     */
    private static ContentValues news(long id, String headline) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("headline", headline);
        return values;
    }

    /** The column's values in the rows selected, in the column's order, through the ContentResolver. */
    private static String column(Uri uri, String column, String selection) {
        // The column is also the sort order, so values come back ascending; ids come out 0, 1, 3,
        // 4, 5, 99, which is numeric order.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[] {column}, selection, null, column);
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        // Renders as "[a, b]", or as "[]" when no row matches, which is the form the assertions
        // compare against.
        return values.toString();
    }
}
