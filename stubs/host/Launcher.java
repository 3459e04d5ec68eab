package host;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a home-screen launcher with the scrollable-list API (the mobi.intuitit.android.hpp
 * actions), which cannot be had here. On ACTION_SCROLL_WIDGET_START it queries the widget's data
 * URI, inflates the item layout for each row and binds column EXTRA_CURSOR_INDICES[i] to view
 * EXTRA_VIEW_IDS[i] (type 100: the text, type 102: the image resource). A new start for a widget
 * id replaces that id's list. A click on a row's clickable view sends ACTION_VIEW_CLICK with, as
 * EXTRA_ITEM_POS, the text of the row's column EXTRA_ITEM_ACTION_VIEW_URI_INDEX.
 */
public class Launcher extends BroadcastReceiver {
    public static final String HPP = "mobi.intuitit.android.hpp.";

    /** The last start intent of each widget id. */
    public final Map<Integer, Intent> starts = new HashMap<>();

    /** The item views of each widget id's list, in cursor order. */
    public final Map<Integer, List<View>> lists = new HashMap<>();

    public static Launcher register(Context context) {
        Launcher launcher = new Launcher();
        context.registerReceiver(launcher, new IntentFilter(HPP + "ACTION_SCROLL_WIDGET_START"));
        return launcher;
    }

    @Override
    public void onReceive(Context context, Intent start) {
        int widgetId = start.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        int[] viewIds = start.getIntArrayExtra(HPP + "EXTRA_VIEW_IDS");
        int[] viewTypes = start.getIntArrayExtra(HPP + "EXTRA_VIEW_TYPES");
        int[] columns = start.getIntArrayExtra(HPP + "EXTRA_CURSOR_INDICES");
        boolean[] clickable = start.getBooleanArrayExtra(HPP + "EXTRA_VIEW_CLICKABLE");
        int positionColumn = start.getIntExtra(HPP + "EXTRA_ITEM_ACTION_VIEW_URI_INDEX", 0);
        Cursor cursor = context.getContentResolver().query(
                Uri.parse(start.getStringExtra(HPP + "EXTRA_DATA_URI")),
                start.getStringArrayExtra(HPP + "EXTRA_PROJECTION"),
                start.getStringExtra(HPP + "EXTRA_SELECTION"),
                start.getStringArrayExtra(HPP + "EXTRA_SELECTION_ARGUMENTS"),
                start.getStringExtra(HPP + "EXTRA_SORT_ORDER"));
        List<View> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            View row = LayoutInflater.from(context)
                    .inflate(start.getIntExtra(HPP + "EXTRA_ITEM_LAYOUT_ID", 0), null);
            String position = cursor.getString(positionColumn);
            for (int i = 0; i < viewIds.length; i++) {
                View view = row.findViewById(viewIds[i]);
                if (viewTypes[i] == 100) {
                    ((TextView) view).setText(cursor.getString(columns[i]));
                } else if (viewTypes[i] == 102) {
                    ((ImageView) view).setImageResource(
                            cursor.isNull(columns[i]) ? 0 : cursor.getInt(columns[i]));
                }
                if (clickable[i]) {
                    view.setOnClickListener(v -> {
                        Intent click = new Intent(HPP + "ACTION_VIEW_CLICK");
                        click.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        click.putExtra(HPP + "EXTRA_ITEM_POS", position);
                        context.sendBroadcast(click);
                    });
                }
            }
            rows.add(row);
        }
        cursor.close();
        starts.put(widgetId, start);
        lists.put(widgetId, rows);
    }
}
