package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the system's calendar storage (content://com.android.calendar, on older devices
 * content://calendar), which Robolectric does not have. It keeps events in SQLite, takes new ones
 * through insert on .../events (title, dtstart, dtend, allDay, as the calendar app writes them),
 * notifies the observers of .../events, and answers .../instances/when/<begin>/<end> with the
 * events that overlap that range, in the columns and the sort order asked for. Register it under
 * either authority with Robolectric.setupContentProvider(CalendarStorage.class, authority).
 */
public class CalendarStorage extends ContentProvider {
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    /** Julian day number of 1970-01-01, the day that startDay and endDay count from. */
    private static final long EPOCH_JULIAN_DAY = 2440588;

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // The database lives in memory and is lost with the provider instance, unlike the platform
        // calendar provider, which keeps its events on disk.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE events (event_id INTEGER PRIMARY KEY, title TEXT,"
                + " allDay INTEGER, begin INTEGER, end INTEGER, startDay INTEGER,"
                + " startMinute INTEGER, endDay INTEGER, endMinute INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long begin = values.getAsLong("dtstart");
        long end = values.getAsLong("dtend");
        boolean allDay = values.getAsInteger("allDay") != null && values.getAsInteger("allDay") != 0;
        // All-day events are stored at UTC midnight, so their days are counted in UTC.
        TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
        ContentValues row = new ContentValues();
        row.put("title", values.getAsString("title"));
        row.put("allDay", allDay ? 1 : 0);
        row.put("begin", begin);
        row.put("end", end);
        putDayAndMinute(row, "start", begin, zone);
        putDayAndMinute(row, "end", end, zone);
        long id = database.insert("events", null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    private static void putDayAndMinute(ContentValues row, String prefix, long time, TimeZone zone) {
        long local = time + zone.getOffset(time);
        row.put(prefix + "Day", Math.floorDiv(local, DAY_IN_MILLIS) + EPOCH_JULIAN_DAY);
        row.put(prefix + "Minute", Math.floorMod(local, DAY_IN_MILLIS) / 60000);
    }

    /** Answers instances/when/<begin>/<end>. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> path = uri.getPathSegments();
        // The selection and selectionArgs passed in are ignored here, whereas the platform
        // provider applies them to the instances query.
        return database.query("events", projection, "begin < ? AND end > ?",
                new String[] {path.get(3), path.get(2)}, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted and 0 is reported, unlike the platform provider, which removes the
        // matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
