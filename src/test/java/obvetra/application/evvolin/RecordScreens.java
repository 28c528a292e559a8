package obvetra.application.evvolin;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.DailyItemButtons;

/**
 * What tests do with the day's records on the main screen as a person would: the quick-add
 * buttons, the rows of the day's list, the last-event strip and the sync. Lists get a measure and
 * a layout first, as on a screen, so that their rows exist.
 */
class RecordScreens {
    /** The quick-add buttons on the main screen, in their order. */
    static List<View> quickAddButtons(EvvoLin main) {
        RecyclerView buttons = main.findViewById(R.id.recycler_daily_item);
        Host.layout(buttons);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            views.add(buttons.getChildAt(i));
        }
        return views;
    }

    static String typeOf(View quickAddButton) {
        Object tag = quickAddButton.getTag();
        return tag instanceof DailyItemButtons.DailyItemButton ? ((DailyItemButtons.DailyItemButton) tag).activityType : null;
    }

    static View quickAddButton(EvvoLin main, String type) {
        for (View button : quickAddButtons(main)) {
            if (type.equals(typeOf(button))) {
                return button;
            }
        }
        throw new AssertionError("no quick-add button for " + type);
    }

    /** A person's long press on a view. */
    static void longPress(View view) {
        Host.run(1100);
        if (!view.performLongClick()) {
            throw new AssertionError("nothing listens to a long press on " + view);
        }
        Host.run(100);
    }

    /** The texts of each record row of the shown day, newest first. */
    static List<List<String>> rows(EvvoLin main) {
        ListView list = main.findViewById(R.id.IndexList);
        Host.layout(list);
        List<List<String>> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount() - list.getFooterViewsCount(); i++) {
            rows.add(Host.texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The first row of the shown day whose record has the type. */
    static int rowOf(EvvoLin main, String type) {
        for (int i = 0; i < rows(main).size(); i++) {
            if (type.equals(record(main, i).getType())) {
                return i;
            }
        }
        throw new AssertionError("no row of " + type + ": " + rows(main));
    }

    /** A tap on a record row: the editor opens. */
    static EvvoLinEditActivity openRow(Host host, EvvoLin main, int row) {
        ListView list = main.findViewById(R.id.IndexList);
        Host.layout(list);
        int position = list.getHeaderViewsCount() + row;
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return host.waitFor(EvvoLinEditActivity.class);
    }

    /** The record a row of the shown day shows, as the app's database holds it. */
    static DailyRecordItem record(EvvoLin main, int row) {
        ListView list = main.findViewById(R.id.IndexList);
        Host.layout(list);
        long rowId = list.getItemIdAtPosition(list.getHeaderViewsCount() + row);
        return ActivityRecordDatabaseHelper.getInstance(main).getEventData(rowId, BabyListManager.getInstance().getCurrentBabyId());
    }

    /** Waits until the app has sent every changed record of the baby up to the server. */
    static void waitUntilUploaded(Activity activity) {
        String babyId = BabyListManager.getInstance().getCurrentBabyId();
        Host.waitUntil("the changed records to go up", () -> {
            Cursor dirty = ActivityRecordDatabaseHelper.getInstance(activity).getCursorOfDirtyItems(babyId, 0);
            try {
                return dirty.getCount() == 0;
            } finally {
                dirty.close();
            }
        });
    }

    /** The last-event strip: title, then what and when, of each item. */
    static List<String> lastEvents(EvvoLin main) {
        ViewGroup strip = main.findViewById(R.id.records_last_info);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            items.add(String.join(" | ", Host.texts(strip.getChildAt(i))));
        }
        return items;
    }

    /** The main screen's sync menu item, until no record waits for upload. */
    static void syncFromMainScreen(EvvoLin main) {
        Host.menu(main, R.id.records_menu_sync);
        waitUntilUploaded(main);
    }
}
