/*
 * Runs a home-screen calendar widget whose event list is drawn by a launcher's scrollable-list
 * extension, with onReceive sorting system, launcher and service broadcasts into handlers. Refresh
 * actions pass each widget id of this provider to ListViewManager, which asks the launcher to bind
 * the list to CalendarDataProvider. A background thread then notifies the provider's URI and,
 * after a pause, redraws the header. A launcher ready signal that arrives before boot is
 * remembered in isReady and replayed when boot completes. A tapped list item is matched to a
 * provider row to open that event.
 */
package com.sonyericsson.widget.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class CalendarWidgetProvider extends AppWidgetProvider
{
    private static final boolean DEBUG = false;
    private static final String TAG = "CalendarWidgetProvider";
    private final static String POSITION = "position";
    private final static String EVENT_ID = "event_id";
    private final static String EVENT_BEGIN_TIME = "beginTime";
    private final static String EVENT_END_TIME = "endTime";
    private final static String RAW_BEGIN = "rawBegin";
    private final static String RAW_END = "rawEnd";
    private final static String PACKAGE_NAME = "com.android.calendar";
    private final static String CLASS_NAME = PACKAGE_NAME + ".EditEvent";

    public static final String UPDATE_LIST = "com.sonyericsson.widget.calendar.update_widget";
    public static final String UPDATE_FROM_SERVICE = "com.sonyericsson.widget.calendar.update_from_service";
    public static final String UPDATE_EVENT_BOOTED = "android.intent.action.BOOT_COMPLETED";
    public static final String UPDATE_EVENT_IMAGE = "com.sonyericsson.widget.calendar.update_event_image";
    /**
     * Static, so shared by every instance this process creates for each broadcast; set by
     * onEnabled, onUpdate and the boot branch.
     */
    private static boolean isBooted = false;
    private static boolean isReady = false;

    /**
     * Read by updateTitle to decide whether the calendar image is shown.
     */
    public static boolean noEvents = false;


    @Override
    public void onEnabled(Context context)
    {
        isBooted = true;
        super.onEnabled(context);
        // AppWidgetProvider calls onEnabled when the first instance is placed, and onDisabled
        // below when the last one is removed, so the service runs only while a widget exists.
        context.startService(new Intent(context, CalendarService.class));
    }

    @Override
    public void onDisabled(Context context)
    {
        super.onDisabled(context);
        context.stopService(new Intent(context, CalendarService.class));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
        isBooted = true;
        // Only the header is redrawn here; the list is bound later by a ready or refresh
        // broadcast.
        updateTitle(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {

        for (int appWidgetId : appWidgetIds)
        {
        }

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (TextUtils.equals(action, UPDATE_EVENT_BOOTED))
        {
            isBooted = true;
            if (isReady)
                updateBooted(context, intent);
        }

        else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            // Only a real id is forwarded, wrapped in a one-element array.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                int[] appWidgetIds = new int[] { appWidgetId };
                this.onDeleted(context, appWidgetIds);
            }
        }

        else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_READY"))
        {
            // The launcher is ready before boot: remember it and bind nothing yet, because the
            // boot branch calls updateBooted once isReady is set.
            if (!isBooted)
            {
                isReady = true;
            }
            else
            {
                // Binds the list only for the widget id that the launcher's own intent carries.
                ListViewManager.onAppWidgetReady(context, intent);
            }
        }

        else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_FINISH")
                || TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK"))
        {
            // Nothing to do for these actions
        }

        else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ACTION_VIEW_CLICK"))
        {
            onClick(context, intent);
        }

        // Logs the errors reported by the launcher's scrollable list.
        else if (TextUtils.equals(action, "mobi.intuitit.android.hpp.ERROR_SCROLL_CURSOR"))
        {
            Log
                    .e(TAG, ""
                            + intent
                                    .getStringExtra("mobi.intuitit.android.hpp.EXTRA_ERROR_MESSAGE"));
        }

        else if (TextUtils.equals(action, UPDATE_LIST))
        {
            // UPDATE_LIST is also fired by tapping the month label (wired in updateTitle), so that
            // tap rebinds and refreshes every widget.
            updateBooted(context, intent);
        }

        else if (TextUtils.equals(action, UPDATE_FROM_SERVICE))
        {
            updateBooted(context, intent);
        }

        else if (TextUtils.equals(action, UPDATE_EVENT_IMAGE))
        {
            // Redraws only the header, with no list rebind or provider notification.
            updateTitle(context);
        }

        else
        {
            // Standard widget actions such as APPWIDGET_UPDATE reach onUpdate, onEnabled and
            // onDisabled through the superclass dispatch.
            super.onReceive(context, intent);
        }

    }

    /**
     * Reuses the incoming intent as the ready request: for widget ids {7, 9} it sends two bind
     * broadcasts, then starts one refresh. With no widgets nothing is sent.
     */
    private void updateBooted(Context context, Intent intent)
    {

        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);

        int[] appWidgetIds = appWidgetManager
                .getAppWidgetIds(new ComponentName(context, CalendarWidgetProvider.class));

        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++)
        {
            // Each pass replaces the previous id, so after the loop the intent holds the last
            // widget's id.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            ListViewManager.onAppWidgetReady(context, intent);

        }

        if (N != 0)
            updateWidget(context, intent);
    }

    /**
     * Runs on a new thread because it sleeps 4000 ms, which would otherwise block the broadcast
     * receiver. If interrupted, it logs and still redraws the header.
     */
    private void updateWidget(final Context context, Intent intent)
    {
        new Thread(new Runnable()
        {

            public void run()
            {

                updateList(context);

                try
                {
                    Thread.sleep(4000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                updateTitle(context);

            }
        }).start();

    }

    private void updateList(Context context)
    {
        // A null observer means every observer registered on CONTENT_URI is notified, so the
        // launcher can requery the list.
        context.getContentResolver().notifyChange(
                CalendarDataProvider.CONTENT_URI, null);
    }

    /**
     * Builds a new calendar_main RemoteViews for each widget and pushes it with updateAppWidget;
     * it sets only the month label's click and the calendar image, not the list.
     */
    private void updateTitle(Context context)
    {
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);

        ComponentName appWidgetComponentName = new ComponentName(context,
                CalendarWidgetProvider.class);

        int[] appWidgetIds = appWidgetManager
                .getAppWidgetIds(appWidgetComponentName);
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.calendar_main);

            Intent intentUpdate = new Intent(context, this.getClass());
            intentUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetIds[i]);
            intentUpdate.setAction(UPDATE_LIST);
            // With request code 0 and FLAG_UPDATE_CURRENT, all widgets share one PendingIntent
            // because the intents differ only in extras; each pass overwrites those extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intentUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.tvCurrentMonth, pendingIntent);

            // noEvents, set through setNoEvents, decides whether the calendar image is shown and opens
            // the calendar app's event editor. Otherwise the image is GONE and takes no space.
            if (noEvents)
            {
                views.setImageViewResource(R.id.calImage, R.drawable.calendar);
                views.setViewVisibility(R.id.calImage, View.VISIBLE);

                // Explicit component in the calendar app's package, so no intent resolution is
                // involved.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(PACKAGE_NAME, CLASS_NAME);
                PendingIntent pending = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.calImage, pending);
            }
            else
            {
                views.setViewVisibility(R.id.calImage, View.GONE);
            }

            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }

    /**
     * The launcher reports the tapped position as a string. A missing value stays 0 and nothing
     * opens, and a non-numeric one makes parseInt throw. For a position above 0, the whole
     * provider cursor is scanned for the row whose position column matches. If none matches, the
     * URI stays EVENT_URI/position with no times. Example: "3" matching a row with event_id 42
     * opens EVENT_URI/42 with that row's rawBegin and rawEnd.
     */
    private void onClick(Context context, Intent intent)
    {
        String strResult = intent.getStringExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS");
        int eventPosition = 0;

        if (strResult != null)
        {
            eventPosition = Integer.parseInt(strResult);
        }

        if (eventPosition > 0)
        {
            Uri uri = Uri
                    .parse(CalendarDataProvider.EVENT_URI + "/" + eventPosition);
            Intent queryIntent = new Intent(Intent.ACTION_VIEW);
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cur = contentResolver.query(
                    CalendarDataProvider.CONTENT_URI,
                    CalendarDataProvider.PROJECTION_APPWIDGETS, null, null,
                    null);

            if (cur.moveToFirst())
            {
                do
                {
                    long tmpPosition = cur.getLong(cur.getColumnIndex(POSITION));
                    if (tmpPosition == eventPosition)
                    {
                        long id = cur.getLong(cur.getColumnIndex(EVENT_ID));
                        uri = Uri.parse(CalendarDataProvider.EVENT_URI + "/"
                                + id);
                        long rawBegin = cur.getLong(cur
                                .getColumnIndex(RAW_BEGIN));
                        queryIntent.putExtra(EVENT_BEGIN_TIME, rawBegin);
                        long rawEnd = cur.getLong(cur.getColumnIndex(RAW_END));
                        queryIntent.putExtra(EVENT_END_TIME, rawEnd);
                        break;
                    }
                }
                while (cur.moveToNext());

            }
            cur.close();
            queryIntent.setData(uri);
            // Required because the activity is started from a receiver context, not from an
            // Activity.
            queryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(queryIntent);
        }

    }

    /**
     * Only sets the flag; the image changes at the next updateTitle call.
     */
    public static void setNoEvents(boolean noEvents)
    {
        CalendarWidgetProvider.noEvents = noEvents;
    }
}
