/*
 * Checks the rows CalendarDataProvider serves for a widget's data URI, read through the content
 * resolver as the launcher reads them. Each test registers CalendarStorage under a calendar
 * authority (or registers none), writes events through its insert, then calls rows() and checks
 * month header rows and event rows: positions, day labels, icons, dividers and formatted times.
 * setUp points the provider at the newer events URI and forces 24-hour time, so the 12-hour and
 * older-authority tests change that state after setUp runs. The last tests check what a load does
 * besides building rows: it closes the calendar cursor, records the authority that answered, and
 * sets CalendarWidgetProvider.noEvents along with a header redraw broadcast.
 */
package com.sonyericsson.widget.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.sonyericsson.widget.calendar.CalendarDataProvider.CalendarProviderColumns;

import host.CalendarStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/** The rows that CalendarDataProvider.query serves, as the launcher asks for them. */
@RunWith(RobolectricTestRunner.class)
public class CalendarDataProviderTest {
    /**
     * Events URI of the newer authority; setUp hands it to the provider and the timed insert
     * helper writes here.
     */
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CalendarDataProvider.setEvent_uri(EVENTS);
        // "24" makes begin and end come out as HH:mm, e.g. "09:00"; twelveHourTimes overrides it
        // with "12".
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    /**
     * The last path segment is the widget id (1 here), and the projection is the one the launcher
     * is given. Every call runs a fresh load, so each call repeats the load's side effects.
     */
    private Cursor rows() {
        return app.getContentResolver().query(Uri.parse(CalendarDataProvider.CONTENT_URI_MESSAGES + "/1"),
                CalendarDataProvider.PROJECTION_APPWIDGETS, null, null, null);
    }

    /**
     * The column index is the enum constant's ordinal, so these checks hold only while the
     * cursor's columns follow the declaration order of CalendarProviderColumns.
     */
    private static String get(Cursor rows, int row, CalendarProviderColumns column) {
        rows.moveToPosition(row);
        return rows.getString(column.ordinal());
    }

    /** A local time that many months ahead, on the given day of the month. */
    private static Calendar at(int months, int day, int hour, int minute) {
        // The months are added before the day is set, so a day past the month's end would roll
        // into the next month under lenient Calendar. For example, on the 31st, add(MONTH, 1)
        // clamps to the 30th of a 30-day month, and then DAY_OF_MONTH 10 gives the 10th. Starting
        // a month or more ahead keeps the events after the current time whatever day the tests
        // run.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MONTH, months);
        time.set(Calendar.DAY_OF_MONTH, day);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /**
     * Writes the four columns CalendarStorage.insert reads; allDay is 1 or 0. Returns the new
     * event's URI.
     */
    private Uri insert(Uri events, String title, long begin, long end, int allDay) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("dtstart", begin);
        values.put("dtend", end);
        values.put("allDay", allDay);
        return app.getContentResolver().insert(events, values);
    }

    private long insert(String title, Calendar begin, int minutes) {
        // The 60000L literal makes the product a long, so a large minute count cannot overflow int
        // arithmetic.
        insert(EVENTS, title, begin.getTimeInMillis(), begin.getTimeInMillis() + minutes * 60000L, 0);
        // The begin time is returned so a caller can compare it with the rawBegin column.
        return begin.getTimeInMillis();
    }

    /**
     * A month header row has "-" plus the two-digit month in event_id (e.g. "-03" for March), the
     * full month name in the default locale, and no position, so it carries nothing for a tap to
     * use.
     */
    private static void assertMonthHeader(Cursor rows, int row, Calendar month) {
        assertEquals("-" + new SimpleDateFormat("MM").format(month.getTime()),
                get(rows, row, CalendarProviderColumns.event_id));
        assertEquals(new SimpleDateFormat("MMMM").format(month.getTime()), get(rows, row, CalendarProviderColumns.month));
        assertEquals(String.valueOf(R.drawable.month_title_bar), get(rows, row, CalendarProviderColumns.monthBG));
        assertNull(get(rows, row, CalendarProviderColumns.position));
    }

    /**
     * A position counts event rows only, from 1, and skips headers. A null icon or divider means
     * the column itself is null. Every event row has the highlight drawable.
     */
    private static void assertEvent(Cursor rows, int row, int position, String day, Integer icon, Integer divider) {
        assertEquals(String.valueOf(position), get(rows, row, CalendarProviderColumns.position));
        assertEquals(day, get(rows, row, CalendarProviderColumns.startDay));
        assertEquals(icon == null ? null : String.valueOf(icon), get(rows, row, CalendarProviderColumns.icon));
        assertEquals(divider == null ? null : String.valueOf(divider), get(rows, row, CalendarProviderColumns.divider));
        assertEquals(String.valueOf(R.drawable.highlight_bg), get(rows, row, CalendarProviderColumns.highlight));
    }

    @Test
    public void monthHeadersDaysOnceDividersAnd24HourTimes() {
        Robolectric.setupContentProvider(CalendarStorage.class, "com.android.calendar");
        // Three events next month (two on the 10th, one on the 11th) and one the month after, so
        // there are 4 event rows plus 2 headers, giving 6 rows.
        long begin = insert("Standup", at(1, 10, 9, 0), 90);
        insert("Dinner", at(1, 10, 21, 5), 55);
        insert("Review", at(1, 11, 9, 0), 60);
        insert("Dentist", at(2, 5, 8, 0), 60);

        Cursor rows = rows();
        assertEquals(6, rows.getCount());
        assertMonthHeader(rows, 0, at(1, 10, 9, 0));
        // The first event under a header has no divider.
        assertEvent(rows, 1, 1, "10", R.drawable.calendar_icon, null);
        assertEquals("Standup", get(rows, 1, CalendarProviderColumns.title));
        assertEquals("09:00", get(rows, 1, CalendarProviderColumns.begin));
        // The end has a " - " prefix: 09:00 plus 90 minutes gives " - 10:30".
        assertEquals(" - 10:30", get(rows, 1, CalendarProviderColumns.end));
        // rawBegin and rawEnd carry the raw millis as decimal strings.
        assertEquals(String.valueOf(begin), get(rows, 1, CalendarProviderColumns.rawBegin));
        assertEquals(String.valueOf(begin + 90 * 60000L), get(rows, 1, CalendarProviderColumns.rawEnd));
        // A second event on the same day leaves the day label empty, shows no icon and gets the
        // transparent divider.
        assertEvent(rows, 2, 2, "", null, R.drawable.divider_tranparent);
        // A new day in the same month shows its day and icon with the normal divider.
        assertEvent(rows, 3, 3, "11", R.drawable.calendar_icon, R.drawable.divider);
        assertMonthHeader(rows, 4, at(2, 5, 8, 0));
        // Under the new month's header the divider is dropped again, but the position keeps
        // counting: 4, not 1.
        assertEvent(rows, 5, 4, "05", R.drawable.calendar_icon, null);
    }

    @Test
    public void twelveHourTimes() {
        Robolectric.setupContentProvider(CalendarStorage.class, "com.android.calendar");
        // 21:05 becomes "9:05pm", with no leading zero and a lowercase suffix; 21:05 plus 55
        // minutes gives " - 10:00pm".
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        insert("Dinner", at(1, 10, 21, 5), 55);

        Cursor rows = rows();
        // Row 0 is the month header, so the only event is row 1.
        assertEquals("9:05pm", get(rows, 1, CalendarProviderColumns.begin));
        assertEquals(" - 10:00pm", get(rows, 1, CalendarProviderColumns.end));
    }

    @Test
    public void allDayEventsSayAllDayWithNoEndOnTheirUtcDate() {
        TimeZone saved = TimeZone.getDefault();
        // The default zone is JVM-wide; Los Angeles sits behind UTC, so local and UTC dates differ
        // for a UTC-midnight time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            Robolectric.setupContentProvider(CalendarStorage.class, "com.android.calendar");
            // Midnight UTC on the 12th of next month: the 11th in Los Angeles.
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            day.add(Calendar.MONTH, 1);
            // This set overload leaves milliseconds untouched, which is why the next line clears
            // them.
            day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 12, 0, 0, 0);
            day.set(Calendar.MILLISECOND, 0);
            insert(EVENTS, "Holiday", day.getTimeInMillis(), day.getTimeInMillis() + 86400000L, 1);

            Cursor rows = rows();
            // "12" rather than "11" shows that an all-day event's day is taken in UTC, not in the
            // default zone.
            assertEquals("12", get(rows, 1, CalendarProviderColumns.startDay));
            assertEquals(app.getString(R.string.all_day), get(rows, 1, CalendarProviderColumns.begin));
            assertNull(get(rows, 1, CalendarProviderColumns.end));
        } finally {
            // Restored so the other tests do not format in Los Angeles time.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void todaysDateIconDiffersFromAnotherDays() {
        Robolectric.setupContentProvider(CalendarStorage.class, "com.android.calendar");
        // An event starting now lands on today, so its row gets the current-day icon.
        long now = System.currentTimeMillis();
        insert(EVENTS, "Ongoing", now, now + 3600000L, 0);
        insert("Later", at(2, 5, 8, 0), 60);

        Cursor rows = rows();
        assertEquals(String.valueOf(R.drawable.calendar_icon_current_day), get(rows, 1, CalendarProviderColumns.icon));
        // Row 2 is the header of the month two ahead, so "Later" is row 3.
        assertEquals(String.valueOf(R.drawable.calendar_icon), get(rows, 3, CalendarProviderColumns.icon));
    }

    @Test
    public void atMostTwentyEvents() {
        Robolectric.setupContentProvider(CalendarStorage.class, "com.android.calendar");
        // 25 consecutive days all fall inside next month, since every month has at least 25 days,
        // so there is only one header.
        for (int day = 1; day <= 25; day++) {
            insert("Event " + day, at(1, day, 9, 0), 30);
        }

        Cursor rows = rows();
        // 1 header plus 20 events: the 25 inserted events are cut to 20.
        assertEquals(21, rows.getCount());
        assertEquals("20", get(rows, 20, CalendarProviderColumns.position));
    }

    @Test
    public void olderCalendarAuthorityWhenTheNewerDoesNotAnswer() {
        // Nothing answers the newer authority, so the load must fall back to the older one. It
        // also records the older URI in EVENT_URI, which setUp resets.
        Robolectric.setupContentProvider(CalendarStorage.class, "calendar");
        Uri olderEvents = Uri.parse("content://calendar/events");
        long begin = at(1, 10, 9, 0).getTimeInMillis();
        insert(olderEvents, "Standup", begin, begin + 3600000L, 0);

        Cursor rows = rows();
        assertEquals(2, rows.getCount());
        assertEquals("Standup", get(rows, 1, CalendarProviderColumns.title));
        assertEquals(olderEvents, CalendarDataProvider.EVENT_URI);
    }

    /** Calendar storage that keeps the last cursor it answered with. */
    public static class RecordingStorage extends CalendarStorage {
        /**
         * Static so the test can read it without a reference to the provider; it holds only the
         * most recent query's cursor.
         */
        static Cursor answered;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return answered = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void loadClosesTheCalendarCursor() {
        Robolectric.setupContentProvider(RecordingStorage.class, "com.android.calendar");
        insert("Standup", at(1, 10, 9, 0), 60);
        // The rows are still readable after the calendar cursor is closed, so the load copies the
        // data out before it returns.
        assertEquals(2, rows().getCount());
        assertTrue(RecordingStorage.answered.isClosed());
    }

    @Test
    public void noCalendarProviderGivesOneEmptyRow() {
        // With no calendar provider registered, the result is a single row whose columns are all
        // null, not an empty cursor.
        Cursor rows = rows();
        assertEquals(1, rows.getCount());
        for (CalendarProviderColumns column : CalendarProviderColumns.values()) {
            assertNull(get(rows, 0, column));
        }
    }

    @Test
    public void loadSetsTheNoEventsFlagAndAsksForTheHeaderRedraw() {
        Robolectric.setupContentProvider(CalendarStorage.class, "com.android.calendar");
        // Empty storage sets noEvents and sends UPDATE_EVENT_IMAGE explicitly to
        // CalendarWidgetProvider. The broadcast list is cumulative, hence anyMatch.
        rows();
        assertTrue(CalendarWidgetProvider.noEvents);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                CalendarWidgetProvider.UPDATE_EVENT_IMAGE.equals(intent.getAction())
                        && intent.getComponent().getClassName().equals(CalendarWidgetProvider.class.getName())));

        insert("Standup", at(1, 10, 9, 0), 60);
        // A load that finds an event clears the flag again.
        rows();
        assertFalse(CalendarWidgetProvider.noEvents);
    }
}
