/*
 * Drives CalendarWidgetProvider through the broadcasts the system and a launcher send, then checks
 * what each one leads to. A registered Launcher receiver records each widget's
 * ACTION_SCROLL_WIDGET_START intent and the list rows it built from CalendarDataProvider, and
 * Robolectric's AppWidgetManager shadow holds each instance's header view. setUp clears the
 * provider's static flags, resets the events URI and registers CalendarStorage, so every test
 * begins with no events and nothing booted; WidgetExample.addWidget then plays enable, service
 * start, update and ready. send idles the main looper so receivers have run before any assertion,
 * and after each test the provider's background refresh threads are joined.
 */
package com.sonyericsson.widget.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import host.CalendarStorage;
import host.Launcher;
import host.WidgetExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/** The widget's receiver and service, driven through the manifest and the host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CalendarWidgetProviderTest {
    /**
     * Prefix of every launcher action and extra used below.
     */
    private static final String HPP = Launcher.HPP;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ComponentName provider = new ComponentName(app, CalendarWidgetProvider.class);
    /**
     * A new receiver per test, so starts and lists hold only this test's bindings, keyed by widget
     * id.
     */
    private Launcher launcher;

    @Before
    public void setUp() {
        // The provider's boot and ready state is static and outlives a test in the same process.
        ReflectionHelpers.setStaticField(CalendarWidgetProvider.class, "isBooted", false);
        ReflectionHelpers.setStaticField(CalendarWidgetProvider.class, "isReady", false);
        // CalendarDataProviderTest can leave EVENT_URI on the older authority, so it is set back
        // here.
        CalendarDataProvider.setEvent_uri(WidgetExample.EVENTS);
        Robolectric.setupContentProvider(CalendarStorage.class, "com.android.calendar");
        launcher = Launcher.register(app);
    }

    /** Waits for the refresh threads (list notify, then the header after 4 s) of this test. */
    @After
    public void waitForRefreshThreads() throws InterruptedException {
        // A thread is matched by a frame of CalendarWidgetProvider$1.run, the provider's first
        // anonymous class. A thread that has already ended shows an empty stack and is skipped;
        // join may wait the full 4 s delay.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains(CalendarWidgetProvider.class.getName() + "$1.run")) {
                thread.join();
            }
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper, so receivers run only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Carries no widget id, unlike the clicks the launcher sends.
     */
    private Intent click(String position) {
        return new Intent(HPP + "ACTION_VIEW_CLICK").putExtra(HPP + "EXTRA_ITEM_POS", position);
    }

    private View header(int widgetId) {
        // The view Robolectric inflated from the RemoteViews the provider last gave for that id.
        return shadowOf(manager).getViewFor(widgetId);
    }

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void firstInstanceStartsTheServiceAndDrawsTheHeaderAndRemovingTheLastStopsIt() {
        // The first instance records a service start, and its header layout holds the list view.
        WidgetExample.addWidget(app, 1);
        assertEquals(CalendarService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(R.id.lvMeetings, header(1).findViewById(R.id.lvMeetings).getId());

        // DISABLED is what Android sends after the last instance goes; the provider answers by
        // stopping the service.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
        assertEquals(CalendarService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void readyBindsTheListToTheLauncher() {
        // The event is added before the widget, so the first load already has it.
        WidgetExample.addEvent(app, new String[] {"1", "09:00", "10:00", "Standup"});
        WidgetExample.addWidget(app, 5);

        Intent start = launcher.starts.get(5);
        assertEquals(R.id.lvMeetings, start.getIntExtra(HPP + "EXTRA_VIEW_ID", 0));
        assertEquals(R.layout.calendar_list_item, start.getIntExtra(HPP + "EXTRA_ITEM_LAYOUT_ID", 0));
        // The data URI ends in the widget id, 5.
        assertEquals("content://com.sonyericsson.widget.provider/data/5",
                start.getStringExtra(HPP + "EXTRA_DATA_URI"));
        assertArrayEquals(CalendarDataProvider.PROJECTION_APPWIDGETS,
                start.getStringArrayExtra(HPP + "EXTRA_PROJECTION"));
        // Row 0 is the month header, so the event is row 1.
        assertEquals("Standup", text(launcher.lists.get(5).get(1), R.id.tvMeetingInfo));
    }

    @Test
    public void rightToLeftItemLayoutForItsFourLocalesOnly() {
        Locale saved = Locale.getDefault();
        WidgetExample.addWidget(app, 1);
        try {
            // Only ar_IL, ar_EG, iw_IL and fa_IR get the _a layout; ar_SA shows that the language
            // alone does not choose it.
            for (String locale : new String[] {"ar_IL", "ar_EG", "iw_IL", "fa_IR", "ar_SA"}) {
                Locale.setDefault(new Locale(locale.substring(0, 2), locale.substring(3)));
                // Each ready replaces starts.get(1), so the check reads the binding made under
                // this locale.
                send(new Intent(HPP + "ACTION_READY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
                assertEquals(locale, locale.equals("ar_SA") ? R.layout.calendar_list_item
                        : R.layout.calendar_list_item_a,
                        launcher.starts.get(1).getIntExtra(HPP + "EXTRA_ITEM_LAYOUT_ID", 0));
            }
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void readyBeforeBootIsKeptUntilBootBindsEveryInstance() {
        // Ids are bound without enable, update or ready, so the provider is not booted.
        shadowOf(manager).bindAppWidgetId(1, provider);
        shadowOf(manager).bindAppWidgetId(2, provider);
        send(new Intent(HPP + "ACTION_READY").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        // The ready is held rather than answered before boot.
        assertTrue(launcher.starts.isEmpty());

        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot binds every bound instance, including 2, which never sent ready.
        assertEquals(Set.of(1, 2), launcher.starts.keySet());
    }

    @Test
    public void withoutEventsTheHeaderImageShowsAndOpensEditEvent() {
        WidgetExample.addWidget(app, 1);
        // With no events the calendar image is shown; its click opens the calendar app's
        // EditEvent.
        View image = header(1).findViewById(R.id.calImage);
        assertEquals(View.VISIBLE, image.getVisibility());

        image.performClick();
        assertEquals(new ComponentName("com.android.calendar", "com.android.calendar.EditEvent"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void monthTitleTapRebindsEveryInstance() {
        WidgetExample.addWidget(app, 1);
        WidgetExample.addWidget(app, 2);
        // Cleared so that only the bindings caused by the tap are counted.
        launcher.starts.clear();

        header(1).findViewById(R.id.tvCurrentMonth).performClick();
        // The tap's broadcast is queued until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of(1, 2), launcher.starts.keySet());
    }

    @Test
    public void tappedRowOpensItsEventWithBeginAndEnd() {
        // The opened intent's data must equal the inserted event's URI, and its extras carry that
        // event's begin and end, which are checked in local HH:mm.
        Uri event = WidgetExample.addEvent(app, new String[] {"1", "09:00", "10:30", "Standup"});
        WidgetExample.addWidget(app, 1);

        launcher.lists.get(1).get(1).findViewById(R.id.ivHighLight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(event, opened.getData());
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        assertEquals("09:00", time.format(new Date(opened.getLongExtra("beginTime", 0))));
        assertEquals("10:30", time.format(new Date(opened.getLongExtra("endTime", 0))));
    }

    @Test
    public void tapsWithoutAMatchingPositiveRowPosition() {
        WidgetExample.addEvent(app, new String[] {"1", "09:00", "10:30", "Standup"});
        WidgetExample.addWidget(app, 1);

        // The month header row has no position.
        launcher.lists.get(1).get(0).findViewById(R.id.ivHighLight).performClick();
        send(click("0"));
        send(new Intent(HPP + "ACTION_VIEW_CLICK"));
        // Neither a null position, position 0 nor a missing extra opens anything.
        assertNull(shadowOf(app).getNextStartedActivity());

        send(click("7"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // A positive position with no row of its own still opens EVENTS plus that number, but
        // without begin or end extras.
        assertEquals(Uri.parse(WidgetExample.EVENTS + "/7"), opened.getData());
        assertFalse(opened.hasExtra("beginTime"));
    }

    @Test
    public void timeZoneChangeRebindsEveryInstanceAndNotifiesTheListData() throws Exception {
        WidgetExample.addWidget(app, 1);
        WidgetExample.addWidget(app, 2);
        launcher.starts.clear();

        // One broadcast rebinds both instances and also starts a thread that notifies CONTENT_URI.
        send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(Set.of(1, 2), launcher.starts.keySet());
        // Waited for here, because the notify comes from the background thread.
        waitForRefreshThreads();
        assertTrue(shadowOf(app.getContentResolver()).getNotifiedUris().stream()
                .anyMatch(notified -> notified.uri.equals(CalendarDataProvider.CONTENT_URI)));
    }

    @Test
    public void localeChangeAlsoSendsReady() {
        WidgetExample.addWidget(app, 1);
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The ready sent on a locale change has no extras at all, so it names no widget id.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(
                intent -> (HPP + "ACTION_READY").equals(intent.getAction()) && intent.getExtras() == null));
    }

    @Test
    public void calendarChangeRebindsTheListWithTheNewEventAndRedrawsTheHeader() {
        WidgetExample.addWidget(app, 1);
        // With storage registered but empty, the list has no rows.
        assertTrue(launcher.lists.get(1).isEmpty());

        // The insert notifies observers of the events URI; idling lets the provider rebind and
        // redraw the header, which then hides the calendar image.
        WidgetExample.addEvent(app, new String[] {"2", "21:05", "22:00", "Dinner"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dinner", text(launcher.lists.get(1).get(1), R.id.tvMeetingInfo));
        assertEquals(View.GONE, header(1).findViewById(R.id.calImage).getVisibility());
    }

    @Test
    public void launcherListErrorsAreLogged() {
        send(new Intent(HPP + "ERROR_SCROLL_CURSOR").putExtra(HPP + "EXTRA_ERROR_MESSAGE", "cursor closed"));
        // The launcher's error message is logged unchanged under the provider's tag.
        assertEquals("cursor closed", ShadowLog.getLogsForTag("CalendarWidgetProvider").get(0).msg);
    }
}
