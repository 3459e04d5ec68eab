package com.sonyericsson.widget.calendar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;

/**
 * Service that listens to content changes of the Calendar Provider.
 * 
 */
public class CalendarService extends Service {
    /**
     * Action that forces an update of the widget.
     */
    public static final String ACTION_UPDATE_CALENDAR_WIDGET = "com.sonyericsson.widget.calendar.update_widget";

    /**
     * Flag indicating if debug log is showed or not.
     */
    private static final boolean DEBUG = false;

    /**
     * The observer for Calendar Provider updates.
     */
    private Observer mContentObserver = null;

    /**
     * Broadcast receiver for Time, date and TimeZone.
     */
    private CalendarReceiver mReceiver = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mReceiver = new CalendarReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // ACTION_TIME_TICK arrives once a minute and can only be received by a receiver registered
        // in code, so the widget refreshes every minute while this service runs.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(ACTION_UPDATE_CALENDAR_WIDGET);
        registerReceiver(mReceiver, filter);
        mContentObserver = new Observer(new Handler(), this);
        // The observer is tied to EVENT_URI as it is at this moment. With descendants enabled,
        // changes under that path also notify.
        getContentResolver().registerContentObserver(CalendarDataProvider.EVENT_URI, true,
                mContentObserver);
        // START_STICKY lets the system restart the service after it is killed, which runs this
        // registration again.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Updates the Calendar Widget by sending a broadcast with a
     * specific action.
     */
    private void update() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, CalendarWidgetProvider.class);
        intent.setAction(CalendarWidgetProvider.UPDATE_FROM_SERVICE);
        context.sendBroadcast(intent);
    }

    /**
     * Broadcast receiver that listens to Time, timezone and date changes, these
     * will force an update of the widget.
     */
    public class CalendarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent != null) {
                // A locale change also sends the ready action. Every broadcast, including
                // ACTION_UPDATE_CALENDAR_WIDGET, then falls through to the same update.
                if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                    Intent pluginIntent = new Intent();
                    pluginIntent
                            .setAction("mobi.intuitit.android.hpp.ACTION_READY");
                    ctx.sendBroadcast(pluginIntent);
                }
            }

            // This runs even when the intent is null.
            Intent i = new Intent(ctx, CalendarWidgetProvider.class);
            i.setAction(CalendarWidgetProvider.UPDATE_FROM_SERVICE);
            ctx.sendBroadcast(i);
        }
    }

    /**
     * The actual observer for Calendar Provider changes.
     */
    private static class Observer extends ContentObserver {
        /**
         * Calendar service object associated with this observer.
         */
        private CalendarService mService;

        /**
         * Constructor for the Calendar Provider content observer
         * 
         * @param handler Handler
         * @param service Service to update on changes
         */
        public Observer(Handler handler, CalendarService service) {
            // The Handler was created in onStartCommand, which runs on the main thread, so
            // onChange is delivered there.
            super(handler);
            mService = service;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The class is static and holds the service explicitly, so updates go through that
            // reference.
            mService.update();
        }
    }
}
