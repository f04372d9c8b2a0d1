/*
 * Downloads JSON feeds from the data server (press releases, event results, an image archive and
 * calendar entries) and turns each entity into ContentValues through tables of JSON-to-SQLite
 * mappers. It then reconciles those values against the rows held by the app's content provider.
 * Every start must go through runIntentInServiceWithWakeLock, which acquires a shared partial wake
 * lock that onHandleIntent releases in its finally block. A full sync runs at most once per ten
 * minutes per language and is recorded in shared preferences only when all four feeds succeed. The
 * other actions fetch only news and post a notification, or download one image's low-resolution
 * bytes into the provider.
 */
package com.soltador.ir.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.v4.app.NotificationCompat;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.selvotia.android.data.json.DateStringMapper;
import com.selvotia.android.data.json.JsonObjectMapper;
import com.selvotia.android.data.json.JsonToSQLiteMapper;
import com.selvotia.android.data.json.NumberMapper;
import com.selvotia.android.data.json.OneToManyMapper;
import com.selvotia.android.data.json.StringMapper;
import com.selvotia.android.data.sqlite.SQLiteColumn;
import com.soltador.ir.Config;
import com.soltador.ir.R;
import com.soltador.ir.content.SKFContentProvider;
import com.soltador.ir.content.entities.CalendarItem;
import com.soltador.ir.content.entities.Image;
import com.soltador.ir.content.entities.NewsItem;
import com.soltador.ir.content.entities.NewsItemFile;
import com.soltador.ir.content.entities.ResultsItem;
import com.soltador.ir.ui.MainActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;

public class SKFDownloaderIntentService extends IntentService {
    /**
     * Intent actions dispatched by onHandleIntent; any other action is rejected there with an
     * IllegalArgumentException.
     */
    public static final String ACTION_SYNC_DATA_IF_NEEDED = "com.soltador.ir.service.HarrysDownloaderIntentService.ACTION_SYNC_DATA_IF_NEEDED";
    public static final String ACTION_SYNC_NEWS_AND_NOTIFY = "com.soltador.ir.service.HarrysDownloaderIntentService.ACTION_SYNC_NEWS_AND_NOTIFY";
    public static final String ACTION_SYNC_IMAGE_BYTES = "com.soltador.ir.service.HarrysDownloaderIntentService.ACTION_SYNC_IMAGE_BYTES";
    /**
     * Read from incoming intents and also put back as an extra on the MainActivity intent that the
     * notification opens.
     */
    public static final String KEY_NAVIGATE = "KEY_NAVIGATE";
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    /**
     * Copy buffer size for image downloads: 8 * 1024 = 8192 bytes.
     */
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * Minimum gap between full syncs: 10 * 60 * 1000 = 600,000 ms, i.e. ten minutes.
     */
    private static final long SYNC_INTERVAL = 10 * 60 * 1000;
    private static final String LAST_SYNC = "LAST_SYNC";
    /**
     * Base name only; onHandleIntent appends "_" and the language, giving one preference file per
     * language, e.g. "SKFDownloaderIntentService_sv".
     */
    private static final String PREFERENCE_FILE = SKFDownloaderIntentService.class.getSimpleName();
    /**
     * The class object itself serves as the monitor guarding creation and release of sWakeLock.
     */
    private static final Object LOCK = SKFDownloaderIntentService.class;
    /**
     * The %s placeholder is filled with the normalized language code before the URL is built.
     */
    private static final String NEWS_PRESS_RELEASES_URL = Config.DATA_BASE_URL + "?type=press&issuer=skf&category=press&lang=%s&limit=100&format=json";
    /**
     * Object keys followed from the JSON root down to the array of entities; traverseToEntityArray
     * consumes one key per level.
     */
    private static final String[] NEWS_JSON_TRAIL = {"data", "skf", "series"};
    private static final String RESULTS_URL = Config.DATA_BASE_URL + "?type=events&lang=%s&limit=2000&format=json";
    private static final String[] RESULTS_JSON_TRAIL = {"data", "events", "series"};
    /**
     * Has no language placeholder, so the image archive is the same for every language.
     */
    private static final String IMAGES_URL = Config.DATA_BASE_URL + "?type=imagearchive&format=json";
    private static final String[] IMAGES_JSON_TRAIL = {"data", "imagearchive", "series"};
    /**
     * The archived and upcoming views are fetched together and merged into one list before
     * reconciliation.
     */
    private static final String CALENDAR_ARCHIVED_URL = Config.DATA_BASE_URL + "?type=calendar&view=archived&lang=%s&format=json";
    private static final String CALENDAR_UPCOMING_URL = Config.DATA_BASE_URL + "?type=calendar&view=upcoming&lang=%s&format=json";
    private static final String[] CALENDAR_JSON_TRAIL = {"data", "calendar", "series"};

    /**
     * Created lazily once and shared by all starts; each acquire in runIntentInServiceWithWakeLock
     * is paired with one release after the intent is handled.
     */
    private static PowerManager.WakeLock sWakeLock;

    /**
     * Acquires the shared wake lock and starts this service with the given intent; the lock is released
     * once the intent has been handled.
     */
    public static void runIntentInServiceWithWakeLock(Context context, Intent intent) {
        // Only creation is synchronized, so concurrent callers still end up with a single WakeLock
        // instance; acquire happens outside the monitor.
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SKFDownloaderIntentService.class.getName());
            }
        }
        // Acquired before startService so the device stays awake while the intent waits in the
        // queue; onHandleIntent releases it.
        sWakeLock.acquire();
        // Forces the intent onto this service whatever component the caller had set.
        intent.setClassName(context, SKFDownloaderIntentService.class.getName());
        context.startService(intent);
    }

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public SKFDownloaderIntentService() {
        super("SKFDownloaderIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The locale is normalized so
     * that only Swedish keeps its code and every other language, e.g. "de", falls back to "en".
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String lang = getResources().getConfiguration().locale.getLanguage();
        if ("sv".equals(lang)) {
            lang = "sv";
        } else {
            lang = "en";
        }
        final String action = intent.getAction();
        try {
            if (ACTION_SYNC_DATA_IF_NEEDED.equals(action)) {
                // Preferences are kept per language, so after switching between sv and en the new
                // language syncs on its own schedule.
                SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE + "_" + lang, MODE_PRIVATE);
                long lastSync = prefs.getLong(LAST_SYNC, 0L);
                long syncTime = System.currentTimeMillis();
                // With no stored value lastSync is 0, so the first request always syncs; a sync 5
                // minutes ago gives 300,000 ms, which does not exceed 600,000, so nothing is
                // fetched.
                if (syncTime - lastSync > SYNC_INTERVAL) {
                    // The compound &= always evaluates its right side, so all four feeds are
                    // attempted even after an earlier one fails.
                    boolean success = true;
                    success &= syncNews(lang);
                    success &= syncResults(lang);
                    success &= syncImages();
                    success &= syncCalendar(lang);
                    // The start time of this run is stored, and only when every feed succeeded, so
                    // any failure lets the next request retry at once.
                    if (success) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong(LAST_SYNC, syncTime);
                        editor.commit();
                    }
                }
            } else if (ACTION_SYNC_NEWS_AND_NOTIFY.equals(action)) {
                // The sync result is ignored; the notification is shown even when the news
                // download failed.
                syncNews(lang);
                displayNotification(this, intent.getStringExtra(KEY_NAVIGATE), intent.getStringExtra(KEY_MESSAGE));
            } else if (ACTION_SYNC_IMAGE_BYTES.equals(action)) {
                // The intent data is the content URI of one image row.
                syncImage(intent.getData());
            } else {
                throw new IllegalArgumentException();
            }
        } finally {
            // Runs for every action, including the rejected one, so each acquire is matched by a
            // release.
            synchronized (LOCK) {
                sWakeLock.release();
            }
        }
    }

    /**
     * Maps top-level JSON fields of a press release to NewsItem columns, and the nested "files"
     * array to NewsItemFile rows linked by news_id, then reconciles the result against
     * NewsItem.URI. A malformed URL counts as failure.
     */
    private boolean syncNews(String lang) {
        Map<String, SQLiteColumn> allColumns = NewsItem.ENTITY_DESCRIPTION.getAllColumns();
        Map<String, JsonToSQLiteMapper> mappers = new HashMap<String, JsonToSQLiteMapper>();
        mappers.put("id", new StringMapper(allColumns.get(BaseColumns._ID)));
        mappers.put("published_ts", new NumberMapper(allColumns.get("published_ts")));
        mappers.put("type", new StringMapper(allColumns.get("type")));
        mappers.put("headline", new StringMapper(allColumns.get("headline")));
        mappers.put("body", new StringMapper(allColumns.get("body")));
        Map<String, SQLiteColumn> allFileColumns = NewsItemFile.ENTITY_DESCRIPTION.getAllColumns();
        Map<String, JsonToSQLiteMapper> filesMappers = new HashMap<String, JsonToSQLiteMapper>();
        filesMappers.put("location", new StringMapper(allFileColumns.get("location")));
        filesMappers.put("mimetype", new StringMapper(allFileColumns.get("mimetype")));
        filesMappers.put("filesize", new StringMapper(allFileColumns.get("filesize")));
        // Mimetype values handed to OneToManyMapper as the filter for the "mimetype" column of
        // child file rows.
        List<String> filterValues = new ArrayList<String>();
        filterValues.add("application/msexcel");
        filterValues.add("text/html");
        filterValues.add("image/jpeg");
        filterValues.add("image/png");
        filterValues.add("application/pdf");
        filterValues.add("text");
        filterValues.add("application/msword");
        mappers.put("files", new OneToManyMapper(NewsItemFile.URI, filesMappers, "news_id", "mimetype", filterValues));
        boolean success;
        try {
            List<URL> remoteURLs = new ArrayList<URL>();
            remoteURLs.add(new URL(String.format(NEWS_PRESS_RELEASES_URL, lang)));
            success = sync(remoteURLs, lang, NEWS_JSON_TRAIL, mappers, NewsItem.URI, BaseColumns._ID);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Same shape as syncNews, but file entries also carry a name and a nested "attributes" object
     * whose fields are flattened into title, caption, group_name and type columns. Results write
     * their parent rows to ResultsItem.URI, while their files go to the NewsItemFile table.
     */
    private boolean syncResults(String lang) {
        Map<String, SQLiteColumn> allColumns = ResultsItem.ENTITY_DESCRIPTION.getAllColumns();
        Map<String, JsonToSQLiteMapper> mappers = new HashMap<String, JsonToSQLiteMapper>();
        mappers.put("id", new StringMapper(allColumns.get(BaseColumns._ID)));
        mappers.put("published_ts", new NumberMapper(allColumns.get("published_ts")));
        mappers.put("type", new StringMapper(allColumns.get("type")));
        mappers.put("headline", new StringMapper(allColumns.get("headline")));
        mappers.put("body", new StringMapper(allColumns.get("body")));
        Map<String, SQLiteColumn> allFileColumns = NewsItemFile.ENTITY_DESCRIPTION.getAllColumns();
        Map<String, JsonToSQLiteMapper> filesMappers = new HashMap<String, JsonToSQLiteMapper>();
        filesMappers.put("location", new StringMapper(allFileColumns.get("location")));
        filesMappers.put("mimetype", new StringMapper(allFileColumns.get("mimetype")));
        filesMappers.put("name", new StringMapper(allFileColumns.get("name")));
        Map<String, JsonToSQLiteMapper> attributesMapper = new HashMap<String, JsonToSQLiteMapper>();
        attributesMapper.put("title", new StringMapper(allFileColumns.get("title")));
        attributesMapper.put("caption", new StringMapper(allFileColumns.get("caption")));
        // The JSON key "group" is stored in the column group_name.
        attributesMapper.put("group", new StringMapper(allFileColumns.get("group_name")));
        attributesMapper.put("type", new StringMapper(allFileColumns.get("type")));
        filesMappers.put("attributes", new JsonObjectMapper(attributesMapper));
        List<String> filterValues = new ArrayList<String>();
        filterValues.add("application/msexcel");
        filterValues.add("text/html");
        filterValues.add("image/jpeg");
        filterValues.add("image/png");
        filterValues.add("application/pdf");
        filterValues.add("text");
        filterValues.add("application/msword");
        mappers.put("files", new OneToManyMapper(NewsItemFile.URI, filesMappers, "news_id", "mimetype", filterValues));
        boolean success;
        try {
            List<URL> remoteURLs = new ArrayList<URL>();
            remoteURLs.add(new URL(String.format(RESULTS_URL, lang)));
            success = sync(remoteURLs, lang, RESULTS_JSON_TRAIL, mappers, ResultsItem.URI, BaseColumns._ID);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Language-independent, so sync receives a null lang. Each image's "versions" object holds
     * thumbnail, lowres and highres objects whose "location" fields are flattened onto the image
     * row; e.g. {"versions":{"lowres":{"location":X}}} stores X in location_lowres, which
     * syncImage later downloads.
     */
    private boolean syncImages() {
        Map<String, SQLiteColumn> allColumns = Image.ENTITY_DESCRIPTION.getAllColumns();
        Map<String, JsonToSQLiteMapper> mappers = new HashMap<String, JsonToSQLiteMapper>();
        mappers.put("id", new StringMapper(allColumns.get(BaseColumns._ID)));
        mappers.put("date_ts", new StringMapper(allColumns.get("date_ts")));
        mappers.put("category", new StringMapper(allColumns.get("category")));
        mappers.put("title", new StringMapper(allColumns.get("title")));
        mappers.put("description", new StringMapper(allColumns.get("decription")));
        Map<String, JsonToSQLiteMapper> locationThumbnailMappers = new HashMap<String, JsonToSQLiteMapper>();
        locationThumbnailMappers.put("location", new StringMapper(allColumns.get("location_thumbnail")));
        Map<String, JsonToSQLiteMapper> locationLowresMappers = new HashMap<String, JsonToSQLiteMapper>();
        locationLowresMappers.put("location", new StringMapper(allColumns.get("location_lowres")));
        Map<String, JsonToSQLiteMapper> locationHighresMappers = new HashMap<String, JsonToSQLiteMapper>();
        locationHighresMappers.put("location", new StringMapper(allColumns.get("location_highres")));
        Map<String, JsonToSQLiteMapper> versionMappers = new HashMap<String, JsonToSQLiteMapper>();
        versionMappers.put("thumbnail", new JsonObjectMapper(locationThumbnailMappers));
        versionMappers.put("lowres", new JsonObjectMapper(locationLowresMappers));
        versionMappers.put("highres", new JsonObjectMapper(locationHighresMappers));
        mappers.put("versions", new JsonObjectMapper(versionMappers));
        boolean success;
        try {
            List<URL> remoteURLs = new ArrayList<URL>();
            remoteURLs.add(new URL(IMAGES_URL));
            success = sync(remoteURLs, null, IMAGES_JSON_TRAIL, mappers, Image.URI, BaseColumns._ID);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Merges archived and upcoming calendar entries into one list, so a stored row survives if it
     * appears in either view and is deleted only when absent from both. The "date" field is parsed
     * with the ISO 8601 date format into string_date.
     */
    private boolean syncCalendar(String lang) {
        Map<String, SQLiteColumn> allColumns = CalendarItem.ENTITY_DESCRIPTION.getAllColumns();
        Map<String, JsonToSQLiteMapper> mappers = new HashMap<String, JsonToSQLiteMapper>();
        mappers.put("id", new StringMapper(allColumns.get(BaseColumns._ID)));
        mappers.put("date", new DateStringMapper(allColumns.get("string_date"), DateStringMapper.ISO_8601_DATE_FORMAT));
        mappers.put("title", new StringMapper(allColumns.get("title")));
        mappers.put("text", new StringMapper(allColumns.get("info_text")));
        boolean success;
        try {
            List<URL> remoteURLs = new ArrayList<URL>();
            remoteURLs.add(new URL(String.format(CALENDAR_ARCHIVED_URL, lang)));
            remoteURLs.add(new URL(String.format(CALENDAR_UPCOMING_URL, lang)));
            success = sync(remoteURLs, lang, CALENDAR_JSON_TRAIL, mappers, CalendarItem.URI, BaseColumns._ID);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Parses every URL into one list, sorts it by ascending id because update walks local rows in
     * the same order, writes the parent table, then writes each child table collected by
     * OneToManyMappers during parsing. Returns false only on JSON or IO errors; the mappers are
     * built fresh by each caller, so collected child rows do not carry over between syncs.
     */
    private boolean sync(List<URL> remoteURLs, final String lang, String[] jsonTrailToEntityArray, Map<String, JsonToSQLiteMapper> mappers, Uri uri, final String idColumnName) {
        try {
            List<ContentValues> remoteContentValues = new ArrayList<ContentValues>();
            for (URL remoteURL : remoteURLs) {
                remoteContentValues.addAll(getContentValuesList(remoteURL, jsonTrailToEntityArray, mappers, idColumnName));
            }
            // The id values are read as Long here, so the id mapper's output is expected to be a
            // Long.
            Collections.sort(remoteContentValues, new Comparator<ContentValues>() {
                @Override
                public int compare(ContentValues lhs, ContentValues rhs) {
                    return (int) ((Long) lhs.get(idColumnName) - (Long) rhs.get(idColumnName));
                }
            });
            update(uri, lang, idColumnName, remoteContentValues);
            // Child tables are written only after the parent update, from values each
            // OneToManyMapper accumulated while getContentValues parsed its arrays.
            for (JsonToSQLiteMapper mapper : mappers.values()) {
                if (mapper instanceof OneToManyMapper) {
                    OneToManyMapper oneToManyMapper = (OneToManyMapper) mapper;
                    updateChildTable(oneToManyMapper.getUri(), lang, oneToManyMapper.getForeignIdColumnName(), oneToManyMapper.getContentValuesList());
                }
            }
            return true;
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Descends the JSON one trail key per recursion level. With an empty trail the next token must
     * start an array, and the parser is left on it. Otherwise the next token must start an object
     * whose fields are scanned; a matching field name recurses with the rest of the trail, whose
     * first nextToken reads that field's value. For example, trail {"data","skf","series"} on
     * {"meta":{...},"data":{"skf":{"series":[...]}}} skips meta, then follows data, skf and series
     * to the array.
     */
    private void traverseToEntityArray(JsonParser jp, String[] jsonTrailToEntityArray) throws JsonParseException, IOException {
        JsonToken nextToken = jp.nextToken();
        if (jsonTrailToEntityArray.length != 0 || nextToken != JsonToken.START_ARRAY) {
            if (jsonTrailToEntityArray.length == 0 && nextToken != JsonToken.START_ARRAY) {
                throw new IOException("Expected array");
            }
            if (nextToken != JsonToken.START_OBJECT) {
                throw new IOException("Expected object");
            }
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                if (jp.getCurrentName().equals(jsonTrailToEntityArray[0])) {
                    traverseToEntityArray(jp, ArrayUtils.subarray(jsonTrailToEntityArray, 1, jsonTrailToEntityArray.length));
                    return;
                }
                // Moves onto the unmatched field's value; skipChildren then jumps past a nested
                // object or array and does nothing for a scalar.
                jp.nextToken();
                jp.skipChildren();
            }
            // Reached when the object ends without a field named by the current trail key.
            throw new IOException("Could not follow the trail to the entity array");
        }
    }

    /**
     * Streams the JSON straight from the URL. After traversal the parser sits on the entity
     * array's start, and each element must be an object; any other element type throws and fails
     * the whole sync. The parser is closed even when parsing throws.
     */
    private List<ContentValues> getContentValuesList(URL remoteURL, String[] jsonTrailToEntityArray, Map<String, JsonToSQLiteMapper> mappers, String idColumnName) throws JsonParseException, IOException {
        List<ContentValues> list = new ArrayList<ContentValues>();
        JsonFactory jsonF = new JsonFactory();
        JsonParser jp = jsonF.createJsonParser(remoteURL);
        try {
            traverseToEntityArray(jp, jsonTrailToEntityArray);
            while (jp.nextToken() != JsonToken.END_ARRAY) {
                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                    list.add(getContentValues(jp, mappers, idColumnName));
                } else {
                    throw new IOException("Expected object");
                }
            }
        } finally {
            jp.close();
        }
        return list;
    }

    /**
     * Pre-fills every column that any mapper reports with null, so a field missing from the JSON
     * clears the stored value and every column takes part in isEqual. Each field's value is then
     * dispatched to its mapper, and unmapped fields are skipped whole.
     */
    private ContentValues getContentValues(JsonParser jp, Map<String, JsonToSQLiteMapper> mappers, String idColumnName) throws JsonParseException, IOException {
        ContentValues contentValues = new ContentValues();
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
                // An array value is handed to the mapper as a one-to-many relation, with the
                // parent id taken from values already mapped; that id is present only if the "id"
                // field came earlier in the object.
                if (nextToken == JsonToken.START_ARRAY) {
                    ((OneToManyMapper) mapper).collectContentValues(jp, (Long) contentValues.get(idColumnName));
                } else {
                    mapper.updateContentValues(contentValues, jp);
                }
            } else {
                jp.skipChildren();
            }
        }
        return contentValues;
    }

    /**
     * Merge-joins the sorted remote list with local rows queried in ascending id order, collecting
     * local ids to delete and remote rows that are new or changed; unchanged rows are left out.
     * For example, local 1,3,5 against remote 2,3,6 deletes 1 and 5, inserts 2 and 6, and skips 3
     * when its values are equal.
     */
    private void update(Uri uri, String lang, String idColumnName, List<ContentValues> remoteContentValues) {
        ContentProviderClient contentProviderClient = getContentResolver().acquireContentProviderClient(SKFContentProvider.AUTHORITY);
        try {
            Cursor cursor = contentProviderClient.query(uri, null, null, null, idColumnName + " ASC");
            int idColumnIndex = cursor.getColumnIndex(idColumnName);
            List<String> idsToDelete = new ArrayList<String>();
            List<ContentValues> valuesToInsertOrReplace = new ArrayList<ContentValues>();
            // On an empty table the cursor is already after last, so every remote row is queued
            // for insertion.
            cursor.moveToFirst();
            for (ContentValues contentValues : remoteContentValues) {
                if (cursor.isAfterLast()) {
                    valuesToInsertOrReplace.add(contentValues);
                    continue;
                }
                long remoteId = (Long) contentValues.get(idColumnName);
                long localId = cursor.getLong(idColumnIndex);
                if (remoteId < localId) {
                    valuesToInsertOrReplace.add(contentValues);
                    continue;
                } else if (remoteId == localId) {
                    if (!isEqual(contentValues, cursor)) {
                        valuesToInsertOrReplace.add(contentValues);
                    }
                    cursor.moveToNext();
                    continue;
                }
                // Marks every local id smaller than the current remote id for deletion, since the
                // remote list holds no such id.
                while (!cursor.isAfterLast() && (localId = cursor.getLong(idColumnIndex)) < remoteId) {
                    idsToDelete.add(Long.toString(localId));
                    cursor.moveToNext();
                }
                if (cursor.isAfterLast() || remoteId < localId) {
                    valuesToInsertOrReplace.add(contentValues);
                } else if (remoteId == localId) {
                    if (!isEqual(contentValues, cursor)) {
                        valuesToInsertOrReplace.add(contentValues);
                    }
                    cursor.moveToNext();
                }
            }
            // Local rows left here have ids larger than every remote id, so all of them are
            // deleted.
            while (!cursor.isAfterLast()) {
                idsToDelete.add(Long.toString(cursor.getLong(idColumnIndex)));
                cursor.moveToNext();
            }
            cursor.close();
            // The provider is touched only when there is something to delete or write.
            if (idsToDelete.size() > 0 || valuesToInsertOrReplace.size() > 0) {
                // getLocalContentProvider only returns the provider object when it runs in this
                // process; it is cast to reach SKFContentProvider's four-argument update, which
                // also receives lang (null for images).
                SKFContentProvider contentProvider = (SKFContentProvider) contentProviderClient.getLocalContentProvider();
                contentProvider.update(uri, lang, idsToDelete, valuesToInsertOrReplace);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            contentProviderClient.release();
        }
    }

    /**
     * Compares each remote value with the cursor column of the same key, choosing the cursor
     * getter by the Java type of the remote value. A null on one side only counts as a difference.
     * getColumnIndexOrThrow throws if a mapped column is missing from the query, and an
     * unsupported value type throws IllegalArgumentException, which sync does not catch.
     */
    private boolean isEqual(ContentValues contentValues, Cursor cursor) {
        boolean equal = true;
        for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            int columnIndex = cursor.getColumnIndexOrThrow(key);
            if (value == null) {
                if (!cursor.isNull(columnIndex)) {
                    equal = false;
                    break;
                }
            } else if (cursor.isNull(columnIndex)) {
                if (value != null) {
                    equal = false;
                    break;
                }
            } else if (value instanceof byte[]) {
                byte[] field = cursor.getBlob(columnIndex);
                if (!Arrays.equals(field, (byte[]) value)) {
                    equal = false;
                    break;
                }
            } else if (value instanceof Long) {
                long field = cursor.getLong(columnIndex);
                if (field != (Long) value) {
                    equal = false;
                    break;
                }
            } else if (value instanceof Double) {
                double field = cursor.getDouble(columnIndex);
                if (field != (Double) value) {
                    equal = false;
                    break;
                }
            } else if (value instanceof String) {
                String field = cursor.getString(columnIndex);
                if (!field.equals(value)) {
                    equal = false;
                    break;
                }
            } else {
                throw new IllegalArgumentException("Type not supported by SQLite: " + value);
            }
        }
        return equal;
    }

    /**
     * Collects the distinct parent ids referenced by the child rows and passes them as the delete
     * list together with every child row. For example, three file rows for news 7 and one for news
     * 9 give ids {"7","9"} and four rows. A parent that now has no children appears in neither
     * list.
     */
    private void updateChildTable(Uri uri, String lang, String foreignIdColumnName, List<ContentValues> remoteContentValues) {
        ContentProviderClient contentProviderClient = getContentResolver().acquireContentProviderClient(SKFContentProvider.AUTHORITY);
        Set<String> uniqueIdsToDelete = new HashSet<String>();
        for (ContentValues contentValues : remoteContentValues) {
            uniqueIdsToDelete.add(((Long) contentValues.get(foreignIdColumnName)).toString());
        }
        List<String> idsToDelete = new ArrayList<String>(uniqueIdsToDelete);
        // Both lists are empty exactly when no child rows were collected, and in that case the
        // provider is not called.
        if (idsToDelete.size() > 0 || remoteContentValues.size() > 0) {
            SKFContentProvider contentProvider = (SKFContentProvider) contentProviderClient.getLocalContentProvider();
            contentProvider.update(uri, lang, idsToDelete, remoteContentValues);
        }
        contentProviderClient.release();
    }

    /**
     * Reads the image row's location_lowres, downloads it over HTTP and streams the bytes into the
     * provider's output stream for the same URI. Observers of that URI are notified afterwards,
     * even if the download failed or the response was not 200. A URI with no row does nothing.
     */
    private void syncImage(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, new String[]{"location_lowres"}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                HttpURLConnection urlConnection = null;
                OutputStream out = null;
                try {
                    URL url = new URL(cursor.getString(cursor.getColumnIndex("location_lowres")));
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream(), BUFFER_SIZE);
                        out = getContentResolver().openOutputStream(uri);
                        // Copies 8 KiB at a time; read returns -1 at the end of the stream, which
                        // ends the loop.
                        for (byte[] buffer = new byte[BUFFER_SIZE]; true; ) {
                            int bytesRead = in.read(buffer);
                            // everything has been transmitted
                            if (bytesRead <= 0) {
                                break;
                            }
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    // Closes the provider stream whether or not an exception occurred, which
                    // completes what was written.
                    IOUtils.closeQuietly(out);
                }
                getContentResolver().notifyChange(uri, null);
            }
            cursor.close();
        }
    }

    /**
     * Tapping the notification opens MainActivity with the KEY_NAVIGATE value. CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance instead of stacking a new one, and
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent so the extra is always the latest.
     */
    private void displayNotification(Context context, String navigate, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_news)
                .setTicker(message)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(KEY_NAVIGATE, navigate), PendingIntent.FLAG_CANCEL_CURRENT))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, builder.build());
    }
}
