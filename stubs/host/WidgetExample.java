package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.widget.calendar.CalendarService;
import com.sonyericsson.widget.calendar.CalendarWidgetProvider;
import com.sonyericsson.widget.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The start: runs the widget in Robolectric, doing the host's part only. It puts the events of a
 * file (-Devents, by default stubs/events.txt; dates count from today) into the calendar storage
 * stand-in, adds one widget instance as Android and a launcher do, prints the header and each row
 * as the launcher stand-in shows it, taps the row numbered -Dtap (default 2) and prints the intent
 * that opened.
 * mvn -B -q test -Dtest=WidgetExample -Devents=stubs/events.txt -Dtap=2
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {
    public static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarStorage.class, "com.android.calendar");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("events", "stubs/events.txt")))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                addEvent(app, line.trim().split("\\s+", 4));
            }
        }
        Launcher launcher = Launcher.register(app);
        int widgetId = addWidget(app, 1);

        View header = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        System.out.println("header: " + ((TextView) header.findViewById(R.id.tvCurrentMonth)).getText()
                + ", calendar image " + (header.findViewById(R.id.calImage).getVisibility() == View.VISIBLE
                        ? "shown" : "hidden"));
        List<View> rows = launcher.lists.get(widgetId);
        int[] viewIds = launcher.starts.get(widgetId).getIntArrayExtra(Launcher.HPP + "EXTRA_VIEW_IDS");
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder text = new StringBuilder("row " + (i + 1) + ":");
            for (int id : viewIds) {
                View view = rows.get(i).findViewById(id);
                String value = view instanceof TextView ? ((TextView) view).getText().toString()
                        : ((ImageView) view).getDrawable() == null ? ""
                        : app.getResources().getResourceEntryName(
                                shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
                if (!value.isEmpty()) {
                    text.append(' ').append(app.getResources().getResourceEntryName(id)).append("=[")
                            .append(value).append(']');
                }
            }
            System.out.println(text);
        }

        int tap = Integer.getInteger("tap", 2);
        System.out.println("tap row " + tap);
        rows.get(tap - 1).findViewById(R.id.ivHighLight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        if (opened == null) {
            System.out.println("opened: nothing");
        } else {
            System.out.println("opened: " + opened.getAction() + " " + opened.getData()
                    + " beginTime=" + time(opened.getLongExtra("beginTime", 0))
                    + " endTime=" + time(opened.getLongExtra("endTime", 0)));
        }
    }

    private static String time(long millis) {
        return millis + " (" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis)) + ")";
    }

    /**
     * Writes one event as the calendar app would: fields are days from today, start (HH:mm or
     * all-day), end (HH:mm, or - for all-day) and title.
     */
    public static Uri addEvent(Context context, String[] fields) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(fields[0]));
        ContentValues values = new ContentValues();
        values.put("title", fields[3]);
        if (fields[1].equals("all-day")) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            values.put("dtstart", utc.getTimeInMillis());
            utc.add(Calendar.DAY_OF_MONTH, 1);
            values.put("dtend", utc.getTimeInMillis());
            values.put("allDay", 1);
        } else {
            values.put("dtstart", at(day, fields[1]));
            values.put("dtend", at(day, fields[2]));
            values.put("allDay", 0);
        }
        return context.getContentResolver().insert(EVENTS, values);
    }

    private static long at(Calendar day, String hourMinute) {
        String[] parts = hourMinute.split(":");
        day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        day.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * Adds a widget instance as Android and a launcher do: the first one is enabled and starts the
     * service as the system starts it, then the update and the launcher's ready broadcast follow.
     */
    public static int addWidget(Context context, int widgetId) {
        ComponentName provider = new ComponentName(context, CalendarWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        shadowOf(manager).bindAppWidgetId(widgetId, provider);
        if (manager.getAppWidgetIds(provider).length == 1) {
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records startService requests and never creates the service, so the
            // service is built here from the recorded intent, where on a device the system would
            // start it.
            startService(context);
        }
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        context.sendBroadcast(new Intent(Launcher.HPP + "ACTION_READY")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
        return widgetId;
    }

    /** Starts CalendarService as the system does once startService was asked for. */
    public static ServiceController<CalendarService> startService(Context context) {
        Intent started = shadowOf((Application) context.getApplicationContext()).peekNextStartedService();
        // The start id is always 1 here, while the system gives each start of a running service a
        // new, increasing id.
        return Robolectric.buildService(CalendarService.class, started).create().startCommand(0, 1);
    }
}
