package com.sonyericsson.widget.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

/**
 * Manage the ListView of the App Widget
 */
public class ListViewManager
{
	private static boolean DEBUG = false;
	private static final String TAG = "ListViewManager";

	// String used to check for right feature to be applied
	private static final String alignRightCountryArabic = "arIL";
	private static final String alignRightCountryArabicSecond = "arEG";
	private static final String alignRightCountryHebrew = "iwIL";
	private static final String alignRightCountryPersian = "faIR";

	/**
	 * 
	 * The HPP framework is ready to receive mapping between layout ids and data
	 * from app widget, and retarget intents to the views defined by those
	 * layout ids
	 * 
	 * @param context
	 * @param intent
	 */
	public static void onAppWidgetReady(Context context, Intent intent)
	{
		if (intent == null)
		{
			if (DEBUG)
				Log.e("ListViewManager.onAppWidgetReady",
						"Intent is null, returning");
			return;
		}

		if (DEBUG)
			Log.d(TAG, "onAppWidgetReady");

		// gets the app widget id from the ready intent
		int appWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

		if (DEBUG)
			Log.e("ListViewManager.onAppWidgetReady", "WidgetId " + appWidgetId);

		// A missing id extra reads as 0 and still passes. Only negative ids stop here.
		if (appWidgetId < 0)
		{
			if (DEBUG)
				Log.e(TAG, "Cannot get app widget id from ready intent");
			return;
		}

		// One broadcast tells the launcher which list view, layouts, data URI and column-to-view
		// mapping belong to this instance. The id becomes a path segment, e.g. id 12 gives
		// CONTENT_URI_MESSAGES + "/12".
		Intent replaceDummy = new Intent("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");

		// identifies the widget to return value for
		replaceDummy.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

		// identifies the ListView
		replaceDummy.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_ID", R.id.lvMeetings);
		// Allows the data provider to be requeried
		replaceDummy.putExtra(
				"mobi.intuitit.android.hpp.EXTRA_DATA_PROVIDER_ALLOW_REQUERY", true);

		 replaceDummy.putExtra("mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID",
		 R.layout.calendar_widget_dummy_listview);

		/** Right to Left **/
		// Check for the correct layout to be applied
		if (isCountryLanguage())
		{
			// The alternate item layout is used only for the locales matched in isCountryLanguage.
			replaceDummy.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
					R.layout.calendar_list_item_a);
		}
		else
		{
			replaceDummy.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
					R.layout.calendar_list_item);
		}

		// identifies the provider
		putProvider(
				replaceDummy,
				CalendarDataProvider.CONTENT_URI_MESSAGES.buildUpon()
						.appendEncodedPath(Integer.toString(appWidgetId))
						.toString());

		// identifies columns to bind to the views
		putMapping(replaceDummy);

		// Enables each item view to be able to have clickable children
		replaceDummy.putExtra(
				"mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE", true);

		// Identifies the column that contains the URIs of the items
		replaceDummy.putExtra(
				"mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", 0);

		// sends the fully-built intent to the launcher
		context.sendBroadcast(replaceDummy);

	}

	/**
	 * Identifies the content provider. The appWidgetId is appended to the uri
	 * as a path segment
	 * 
	 * @param intent
	 * @param widgetUri
	 */
	public static void putProvider(Intent intent, String widgetUri)
	{
		// A null intent is left untouched. Selection, its arguments and sort order are all sent as
		// null, so no filtering or ordering is requested from the provider.
		if (intent != null)
		{
			String selection = null;
			String sortOrder = null;
			String[] selectionArgs = null;

			// Identifies the uri
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI", widgetUri);

			if (DEBUG)
			{
				Log.d(TAG, "widgetUri pushed to Launcher : " + widgetUri);
			}

			// Identifies the projection used. This is a list of column names of
			// the cursor that the uri points to
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION",
					CalendarDataProvider.PROJECTION_APPWIDGETS);

			// identifies selection criteria used when getting data from the
			// provider
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION", selection);

			// identifies selection arguments used when getting data from the
			// provider
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SELECTION_ARGUMENTS",
					selectionArgs);

			// Identifies the sort order used by the provider when getting the
			// data
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_SORT_ORDER", sortOrder);
		}

	}

	/**
	 * builds arrays of cursor column indices and view properties, and puts them
	 * into the intent
	 * 
	 * @param intent
	 */
	public static void putMapping(Intent intent)
	{
		if (intent != null)
		{
			// Arrays are sized to the enum, but exactly 13 entries are filled below. With fewer
			// enum values the fill overruns the arrays. With more, the trailing slots stay 0 and
			// false.
			final int NB_ITEMS_TO_FILL = CalendarDataProvider.CalendarProviderColumns
					.values().length;

			int viewTypes[] = new int[NB_ITEMS_TO_FILL];
			int views[] = new int[NB_ITEMS_TO_FILL];
			int cIndex[] = new int[NB_ITEMS_TO_FILL];
			boolean clickable[] = new boolean[NB_ITEMS_TO_FILL];

			// The four arrays are parallel: entry i binds cursor column cIndex[i] to view views[i]
			// with type viewTypes[i] and clickability clickable[i]. iItem advances only in the
			// clickable assignment, so that line must stay last in each block.
			int iItem = 0;

			// position
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.position
					.ordinal();
			// Enum ordinals serve as cursor column indices, so the enum order has to follow the
			// column order of PROJECTION_APPWIDGETS sent in putProvider.
			viewTypes[iItem] = 100;
			views[iItem] = R.id.position;
			clickable[iItem++] = false;

			// tvEventId
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.event_id
					.ordinal();
			viewTypes[iItem] = 100;
			views[iItem] = R.id.tvEventId;
			clickable[iItem++] = false;

			// tvMeetingInfo
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.title
					.ordinal();
			viewTypes[iItem] = 100;
			views[iItem] = R.id.tvMeetingInfo;
			clickable[iItem++] = false;

			// tvMonthList
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.month
					.ordinal();
			viewTypes[iItem] = 100;
			views[iItem] = R.id.tvMonthList;
			clickable[iItem++] = false;

			// ivMonthListBG
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.monthBG
					.ordinal();
			viewTypes[iItem] = 102;
			views[iItem] = R.id.ivMonthListBG;
			clickable[iItem++] = false;

			// tvDate
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.startDay
					.ordinal();
			viewTypes[iItem] = 100;
			views[iItem] = R.id.tvDate;
			clickable[iItem++] = false;

			// tvStartTime
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.begin
					.ordinal();
			viewTypes[iItem] = 100;
			views[iItem] = R.id.tvStartTime;
			clickable[iItem++] = false;

			// tvEndTime
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.end
					.ordinal();
			viewTypes[iItem] = 100;
			views[iItem] = R.id.tvEndTime;
			clickable[iItem++] = false;

			// ivDateBg
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.icon
					.ordinal();
			viewTypes[iItem] = 102;
			views[iItem] = R.id.ivDateBg;
			clickable[iItem++] = false;

			// ivDivider
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.divider
					.ordinal();
			viewTypes[iItem] = 102;
			views[iItem] = R.id.ivDivider;
			clickable[iItem++] = false;

			// ivHighLight
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.highlight
					.ordinal();
			viewTypes[iItem] = 102;
			views[iItem] = R.id.ivHighLight;
			// This is the only entry marked clickable, so item clicks come from this view alone.
			clickable[iItem++] = true;

			// rawBegin
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.rawBegin
					.ordinal();
			viewTypes[iItem] = 100;
			views[iItem] = R.id.rawBegin;
			clickable[iItem++] = false;

			// rawEnd
			cIndex[iItem] = CalendarDataProvider.CalendarProviderColumns.rawEnd
					.ordinal();
			viewTypes[iItem] = 100;
			views[iItem] = R.id.rawEnd;
			clickable[iItem++] = false;

			// Length and alignment must stay equal across all four arrays, since the launcher
			// pairs them by index.
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS", views);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES", viewTypes);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE", clickable);
			intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES", cIndex);

		}
	}

	/**
	 * Identifies the configuration language and country of the phone. This 
	 * will confirm what should be applied (if some feature). If nothing specific
	 * to be made the method will return false.
	 */
	public static boolean isCountryLanguage()
	{
		// Language and country are joined with no separator, e.g. locale ar_EG gives "ar" + "EG" =
		// "arEG". Only these four exact pairs return true. The same language with another country,
		// such as "arSA", returns false.
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		String languageAndCountry = language + country;
		if (alignRightCountryPersian.equals(languageAndCountry)
				|| alignRightCountryHebrew.equals(languageAndCountry)
				|| alignRightCountryArabic.equals(languageAndCountry)
				|| alignRightCountryArabicSecond.equals(languageAndCountry))
		{
			return true;
		}

		return false;
	}
}
