/*
 * Serves a read-only cursor of upcoming calendar instances laid out for a list widget. query()
 * ignores its URI and arguments and hands the projection to loadNewData, which reads twelve weeks
 * of instances from the system calendar provider and tries a second authority when the first
 * returns no cursor. Each instance becomes one row indexed by CalendarProviderColumns ordinals,
 * with a formatted day, times, an icon and a divider. A month header row goes in before the first
 * event of each new month, and later events on the same day get a blank day so they group under
 * it. Each successful load also sets CalendarWidgetProvider's no-events flag and broadcasts
 * UPDATE_EVENT_IMAGE to it, and the static base_uri and EVENT_URI switch to the second authority
 * when the fallback is taken.
 */
package com.sonyericsson.widget.calendar;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class providing calendar data to ListView
 * 
 */
public class CalendarDataProvider extends ContentProvider {
    /**
     * Support when less than number of specified rows exists in data base for
     * current data range
     */
    public static final int NO_EVENT = -1;

    /**
     * Authority of this provider; CONTENT_URI and the matcher pattern are built from it.
     */
    public static final String AUTHORITY = "com.sonyericsson.widget.provider";

    /**
     * Code that the matcher returns for URIs of the form data/anything.
     */
    private static final int URI_DATA = 0;

    /**
     * Static and shared by every load; each loadNewData call rewrites it, but the instance queries
     * build their URIs from the constants instead.
     */
    private static String base_uri = "content://com.android.calendar";

    private static final String BASE_URI_SEMC_21 = "content://calendar";

    private static final String BASE_URI_SEMC_23 = "content://com.android.calendar";

    private static final String EVENT = "/events";

    private static final String INSTANCE_WHEN = "/instances/when";

    /**
     * Public and reassigned through setEvent_uri when the fallback authority is used;
     * CalendarService registers its content observer on whatever value it holds then.
     */
    public static Uri EVENT_URI = Uri.parse(base_uri + EVENT);

    private static final String TIME_FORMAT = "HH:mm";
    
    private static final String ALARM_FORMAT_12 = "h:mm";

    private static final String AM_PM = "a";

    /**
     * Cap on the number of event rows in one load; month header rows are added on top of this and
     * are not counted.
     */
    private static final int EVENT_LIMIT = 20;

    /**
     * Length of the query window: 12 × 604800000 ms = 7257600000 ms, which is 84 days from the
     * moment of the load.
     */
    private static final int WEEKS_TO_LOAD = 12;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri CONTENT_URI_MESSAGES = CONTENT_URI.buildUpon().appendEncodedPath("data")
            .build();

    /**
     * Setups content URI matcher.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, "data/*", URI_DATA);
    }

    /**
     * Projection used for Appwidget query.
     */
    public static final String[] PROJECTION_APPWIDGETS = new String[] {
            CalendarProviderColumns.position.toString(),
            CalendarProviderColumns.event_id.toString(), CalendarProviderColumns.title.toString(),
            CalendarProviderColumns.month.toString(), CalendarProviderColumns.monthBG.toString(),
            CalendarProviderColumns.startDay.toString(), CalendarProviderColumns.begin.toString(),
            CalendarProviderColumns.end.toString(), CalendarProviderColumns.icon.toString(),
            CalendarProviderColumns.divider.toString(), CalendarProviderColumns.highlight.toString(),
            CalendarProviderColumns.rawBegin.toString(), CalendarProviderColumns.rawEnd.toString()
    };

    /**
     * Flag for showing debug log.
     */
    private static final boolean DEBUG = false;

    /**
     * Context of this provider.
     */
    private Context context;

    /**
     * Keeps the provider's context for the resolver, resources and broadcasts used during loading.
     */
    @Override
    public boolean onCreate() {
        context = getContext();
        // Returns false even though the context has been stored.
        return false;
    }

    /**
     * Writes are not supported, so delete, insert and update report no change.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Every URI, selection and sort order gets the same freshly built list.
        return loadNewData(this, projection);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Precondition: the projection must list the columns in CalendarProviderColumns order, at
     * least as many as the enum has, because values are stored by enum ordinal while MatrixCursor
     * names its columns from the projection.
     */
    public MatrixCursor loadNewData(ContentProvider contentProvider, String[] projection) {

        Calendar calendarUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
        // These formatters are reset to the local calendar before each column is handled, and
        // switched to UTC only for an all-day start day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat simpleMonthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
        SimpleDateFormat simpleMonthNumFormat = new SimpleDateFormat("MM", Locale.getDefault());
        Uri.Builder builder = null;
        // Empty at the start, so the first event never matches and always opens a new day and a
        // new month with a header row.
        String lastDateSelected = "";
        String lastMonthSelected = "";
        int num = 0;
        boolean showListItem = true;
        // True when the current event opened a month header, which suppresses its divider.
        boolean isNewMonth = false;

        MatrixCursor ret = new MatrixCursor(projection);

        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;

        Date mDate = new Date();

        // One array is refilled for every event, and position is written on every pass.
        Object[] values = new Object[projection.length];

        // base_uri is static, so it is reset here on every load. This undoes a fallback chosen by
        // an earlier call. The queries below build their URIs from the constants, so a load that
        // falls back at the same time does not change them.
        setBase_uri(BASE_URI_SEMC_23);

        // Query the instances of the coming weeks; fall back to the older
        // calendar provider if this one is not available.
        builder = Uri.parse(BASE_URI_SEMC_23 + INSTANCE_WHEN).buildUpon();

        // The window is given as start and end millis appended as path segments, e.g. now and now
        // + 7257600000.
        long begin = new Date().getTime();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, begin + DateUtils.WEEK_IN_MILLIS * WEEKS_TO_LOAD);

        cur = cr.query(
                builder.build(),
                (new String[] {"event_id", "allDay", "title",
                        "startDay", "begin", "end"}),
                null, null, "startDay ASC, startMinute ASC, endDay ASC, endMinute ASC");

        // ContentResolver.query returns null when no provider answers the authority, which
        // triggers the second authority with its own column list and sort order.
        if (cur == null) {
            setBase_uri(BASE_URI_SEMC_21);
            setEvent_uri(Uri.parse(BASE_URI_SEMC_21 + EVENT));

            builder = Uri.parse(BASE_URI_SEMC_21 + INSTANCE_WHEN).buildUpon();

            ContentUris.appendId(builder, begin);
            ContentUris.appendId(builder, begin + DateUtils.WEEK_IN_MILLIS * WEEKS_TO_LOAD);
            cur = cr.query(
                    builder.build(),
                    (new String[] {"event_id", "allDay", "title", "startDay",
                            "endDay", "begin", "end"}),
                    null, null, "startDay ASC, endDay ASC, startMinute ASC, endMinute ASC");

        }

        // With neither provider available, the widget still gets a single row whose fields are all
        // null.
        if (cur == null) {
            Object[] row1 = new Object[projection.length];
            row1[CalendarProviderColumns.event_id.ordinal()] = null;
            row1[CalendarProviderColumns.month.ordinal()] = null;
            row1[CalendarProviderColumns.monthBG.ordinal()] = null;
            row1[CalendarProviderColumns.highlight.ordinal()] = null;
            row1[CalendarProviderColumns.divider.ordinal()] = null;
            ret.addRow(row1);
        } else {
            // noEvents is true only when a provider answered with no instances. The broadcast is
            // sent on every successful load, whether or not there are events.
            CalendarWidgetProvider.setNoEvents(cur.getCount() == 0);
            // sending the image to be used in case of no events today to the receiver.
            Intent intent = new Intent(context, CalendarWidgetProvider.class);
            intent.setAction(CalendarWidgetProvider.UPDATE_EVENT_IMAGE);
            context.sendBroadcast(intent);
            String dateSelected = "";
            String monthSelected = "";

            // Positions 0 to 19 are processed, so at most EVENT_LIMIT events become rows even if
            // the window holds more.
            while (cur.moveToNext() && cur.getPosition() < EVENT_LIMIT) {
                // The flag is read as a string, and any value other than "0" counts as all-day.
                boolean allDay = !cur.getString(cur.getColumnIndex("allDay")).equalsIgnoreCase("0");
                num++;

                // One-based running number of the event; header rows do not advance it.
                values[CalendarProviderColumns.position.ordinal()] = num;

                for (String column : projection) {
                    simpleDateFormat.setCalendar(currentCalendar);
                    simpleMonthFormat.setCalendar(currentCalendar);
                    simpleMonthNumFormat.setCalendar(currentCalendar);

                    if (CalendarProviderColumns.event_id.toString().equals(column)) {
                        values[CalendarProviderColumns.event_id.ordinal()] = cur.getString(cur
                                .getColumnIndex(CalendarProviderColumns.event_id.toString()));
                    }
                    if (CalendarProviderColumns.title.toString().equals(column)) {
                        values[CalendarProviderColumns.title.ordinal()] = cur.getString(cur
                                .getColumnIndex(CalendarProviderColumns.title.toString()));
                    } else if (CalendarProviderColumns.startDay.toString().equals(column)) {
                        // The day shown is taken from begin in millis and not from the provider's
                        // startDay column.
                        long dtStartEvent = (Long.parseLong(cur.getString(cur
                                .getColumnIndex(CalendarProviderColumns.begin.toString()))));
                        mDate.setTime(dtStartEvent);
                        if (allDay) {
                            // All-day instances begin at midnight UTC, so formatting them in local
                            // time could show the previous day; e.g. midnight UTC on the 5th is
                            // 19:00 on the 4th at UTC−5, while the UTC calendar yields "05".
                            simpleDateFormat.setCalendar(calendarUTC);
                            simpleMonthFormat.setCalendar(calendarUTC);
                            simpleMonthNumFormat.setCalendar(calendarUTC);
                        }
                        String date = simpleDateFormat.format(mDate);
                        String month = simpleMonthFormat.format(mDate);
                        // Both day and month must match, so the 5th of March after the 5th of
                        // February still counts as a new day.
                        if (date.equalsIgnoreCase(lastDateSelected)
                                && month.equalsIgnoreCase(lastMonthSelected)) {
                            showListItem = false;

                        } else {
                            showListItem = true;

                            if (!month.equalsIgnoreCase(lastMonthSelected)) {
                                // Month header row, e.g. event_id "-03", month "March" and the
                                // month_title_bar background, added ahead of the event row.
                                Object[] row1 = new Object[projection.length];
                                row1[CalendarProviderColumns.event_id.ordinal()] = "-"
                                        + simpleMonthNumFormat.format(mDate);
                                row1[CalendarProviderColumns.month.ordinal()] = month;
                                row1[CalendarProviderColumns.monthBG.ordinal()] = R.drawable.month_title_bar;
                                row1[CalendarProviderColumns.highlight.ordinal()] = null;
                                row1[CalendarProviderColumns.divider.ordinal()] = null;
                                ret.addRow(row1);
                                isNewMonth = true;
                            } else {
                                isNewMonth = false;
                            }
                            dateSelected = date;
                            monthSelected = month;
                            lastDateSelected = dateSelected;
                            lastMonthSelected = monthSelected;

                        }

                        // An event on the same day as the one before shows an empty day so it
                        // reads as part of that day's group.
                        if (showListItem) {
                            values[CalendarProviderColumns.startDay.ordinal()] = date;
                        } else {
                            values[CalendarProviderColumns.startDay.ordinal()] = "";
                        }

                    } else if (CalendarProviderColumns.begin.toString().equals(column)) {

                        if (allDay) {
                            values[CalendarProviderColumns.begin.ordinal()] = this.context
                                    .getResources().getString(R.string.all_day);
                        } else {
                            long dtStartEvent = (Long.parseLong(cur.getString(cur
                                    .getColumnIndex(CalendarProviderColumns.begin.toString()))));
                            mDate.setTime(dtStartEvent);
                            String hours = "";
                            String ampm = "";
                            // The device's 24-hour setting picks "14:05"; otherwise "h:mm" and the
                            // am/pm marker are lowercased and joined, giving "2:05pm".
                            if (DateFormat.is24HourFormat(context)) {
                                SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(
                                        TIME_FORMAT, Locale.getDefault());
                                hours = simpleTimeFormat.format(mDate);
                            } else {
                                SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(
                                        ALARM_FORMAT_12, Locale.getDefault());
                                hours = simpleTimeFormat.format(mDate).toLowerCase();
                                // This am/pm formatter is built without an explicit locale.
                                simpleTimeFormat = new SimpleDateFormat(AM_PM);
                                ampm = simpleTimeFormat.format(mDate).toLowerCase();
                            }

                            values[CalendarProviderColumns.begin.ordinal()] = hours + ampm;
                        }
                    }

                    else if (CalendarProviderColumns.rawBegin.toString().equals(column)) {
                        // Unformatted start millis for consumers that need the exact time.
                        long dtStartEvent = (Long.parseLong(cur.getString(cur
                                .getColumnIndex(CalendarProviderColumns.begin.toString()))));
                        values[CalendarProviderColumns.rawBegin.ordinal()] = dtStartEvent;
                    } else if (CalendarProviderColumns.rawEnd.toString().equals(column)) {
                        long dtEndEvent = (Long.parseLong(cur.getString(cur
                                .getColumnIndex(CalendarProviderColumns.end.toString()))));
                        values[CalendarProviderColumns.rawEnd.ordinal()] = dtEndEvent;
                    } 
                    
                    else if (CalendarProviderColumns.end.toString().equals(column)) {

                        // All-day events show no end time; timed events get a leading " - ", e.g.
                        // " - 3:00pm", so begin and end can be joined directly.
                        if (allDay) {
                            values[CalendarProviderColumns.end.ordinal()] = null;
                        } else {
                            long dtEndEvent = (Long.parseLong(cur.getString(cur
                                    .getColumnIndex(CalendarProviderColumns.end.toString()))));
                            mDate.setTime(dtEndEvent);
                            String hours = "";
                            String ampm = "";
                            SimpleDateFormat simpleTimeFormat;
                            if (DateFormat.is24HourFormat(context)) {
                                simpleTimeFormat = new SimpleDateFormat(TIME_FORMAT,
                                        Locale.getDefault());
                                hours = simpleTimeFormat.format(mDate);
                            } else {
                                simpleTimeFormat = new SimpleDateFormat(ALARM_FORMAT_12,
                                        Locale.getDefault());
                                hours = simpleTimeFormat.format(mDate).toLowerCase();
                                simpleTimeFormat = new SimpleDateFormat(AM_PM);
                                ampm = simpleTimeFormat.format(mDate).toLowerCase();
                            }

                            values[CalendarProviderColumns.end.ordinal()] = " - " + hours + ampm;
                        }
                    }
                }
                if (showListItem) {
                    // Marks the day with the current-day icon when the event's day and month match
                    // the load time formatted by the same formatters.
                    if (dateSelected.equalsIgnoreCase(simpleDateFormat.format(begin))
                            && monthSelected.equalsIgnoreCase(simpleMonthFormat.format(begin))) {
                        values[CalendarProviderColumns.icon.ordinal()] = R.drawable.calendar_icon_current_day;
                    } else {
                        values[CalendarProviderColumns.icon.ordinal()] = R.drawable.calendar_icon;
                    }
                    // A divider goes above each new day except the first row and the first day
                    // after a month header.
                    if ((!cur.isFirst() && !isNewMonth)) {
                        values[CalendarProviderColumns.divider.ordinal()] = R.drawable.divider;
                    } else {
                        values[CalendarProviderColumns.divider.ordinal()] = null;
                    }

                } else {

                    // Grouped events on an already shown day get no icon and a transparent
                    // divider.
                    values[CalendarProviderColumns.icon.ordinal()] = null;
                    values[CalendarProviderColumns.divider.ordinal()] = R.drawable.divider_tranparent;

                }
                values[CalendarProviderColumns.highlight.ordinal()] = R.drawable.highlight_bg;

                // A row is added only if at least one field is non-null.
                boolean toAdd = false;
                for (int position = 0; position < values.length; position++) {
                    if (values[position] != null) {
                        toAdd = true;
                    }
                }
                if (toAdd) {
                    ret.addRow(values);
                }
            }
            // Closed only on this path, once reading is done.
            cur.close();
        }
        return ret;
    }

    /**
     * Setting the uri of the base
     * 
     * @param str - string value of the uri
     */

    public static void setBase_uri(String str) {
        // Shared by every instance because the field is static.
        base_uri = str;
    }

    /**
     * Setting the uri of the events
     * 
     * @param uri - uri of the events
     */

    public static void setEvent_uri(Uri uri) {
        // Changes the URI that CalendarService observes from the next time it registers, not the
        // observer that is already registered.
        EVENT_URI = uri;
    }

    /**
     * Columns of the provided cursor.
     */

    public static enum CalendarProviderColumns {
        /**
         * position of the event in the list.
         */
        position,
        /**
         * database _id of the event.
         */
        event_id,
        /**
         * title/subject of the event.
         */
        title,
        /**
         * month of the separator/section header.
         */
        month,
        /**
         * background resource id of the separator.
         */
        monthBG,
        /**
         * day of the event.
         */
        startDay,
        /**
         * start time of the event.
         */
        begin,
        /**
         * end time of the event.
         */
        end,
        /**
         * date icon of the event.
         */
        icon,
        /**
         * divider for next event.
         */
        divider,
        /**
         * highlight background for the event.
         */
        highlight,
        /**
         * rawBegin begin time in millisecond for the event.
         */
        rawBegin,
        /**
         * rawEnd end time in millisecond for the event.
         */
        rawEnd
    }
}
