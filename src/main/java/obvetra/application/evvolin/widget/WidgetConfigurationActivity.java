/*
 * Lets the user pick which baby a home-screen widget shows, and also shows widget error help when
 * launched with the help flag instead of a widget id. onCreate reads the widget id and help flag
 * from the launch extras, then either fills the list from BabyListManager's baby items or shows
 * the help text. Tapping a baby stores its id in "evvolin_pref" under a key built from the widget
 * id, shows a loading text on the widget, schedules a reload broadcast 500 ms later and returns
 * RESULT_OK. The static helpers let other code read or clear that per-widget mapping.
 */
package obvetra.application.evvolin.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.StandaloneBaseActivity;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.BabyListItem;

public class WidgetConfigurationActivity extends StandaloneBaseActivity {
    public static final String TAG = "WidgetConfig";
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launch extras; the click handler uses it
     * both as the preference key suffix and as the widget to update.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Keys are this prefix plus the widget id, so widget 7 maps to
     * "pref_key_baby_id_of_widget_id_7".
     */
    private static final String PREF_KEY_PREFIX_BABY_ID_OF_WIDGET_ID = "pref_key_baby_id_of_widget_id_";

    private TextView tvTitle;
    private TextView tvMessage;

    /**
     * Boolean extra key; when true the screen shows help text and a widget id is not required.
     */
    public static final String ACTION_SHOW_WIDGET_ERROR_HELP = "show_widget_error_help";

    /**
     * Removes the stored baby id for each given widget id; a null or empty array returns before
     * the preferences are opened.
     */
    public static void clearBabyIdForThisWidget(@NonNull Context context, int[] appWidgetIds) {
        // Delete previous setup configuration
        if ((appWidgetIds == null) || (appWidgetIds.length == 0)) return;

        SharedPreferences pref = context.getSharedPreferences(
                "evvolin_pref",
                Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            // apply() writes to disk asynchronously, but the in-memory preferences change at once,
            // so the contains() check right after already sees the removal.
            pref.edit().remove(getPrefKeyForWidgetBabyId(appWidgetId)).apply();

            if (!pref.contains(getPrefKeyForWidgetBabyId(appWidgetId))) {
                // 삭제 성공
            }
        }
    }

    /**
     * Returns null when no baby has been chosen for this widget id, or after
     * clearBabyIdForThisWidget removed it.
     */
    public static String getBabyIdForThisWidget(@NonNull Context context, int appWidgetId) {
        // Return current setup configuration
        SharedPreferences pref = context.getSharedPreferences(
                "evvolin_pref",
                Context.MODE_PRIVATE);

        return pref.getString(getPrefKeyForWidgetBabyId(appWidgetId), null);
    }

    public static String getPrefKeyForWidgetBabyId(int appWidgetId) {
        return PREF_KEY_PREFIX_BABY_ID_OF_WIDGET_ID + appWidgetId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set cancelled first, so backing out of the screen leaves the widget host with a
        // cancelled configuration; only a baby tap replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_configuration);

        ListView babyListView = (ListView) findViewById(R.id.babyListView);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvMessage = (TextView) findViewById(R.id.tvMessage);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        boolean showErrorHelp = false;
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            showErrorHelp = extras.getBoolean(ACTION_SHOW_WIDGET_ERROR_HELP, false);
        }

        // Only help mode can work without a widget id, because choosing a baby needs one to build
        // the preference key.
        if (!showErrorHelp && mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // 이 경우는 작동할 가능성이 없다. Widget ID를 가지고 설정창(Configuration 창)을 열어야 한다
            finish();
        }

        if (!showErrorHelp) {
            tvTitle.setText(R.string.select_baby_for_this_widget);
            tvMessage.setVisibility(View.GONE);
            babyListView.setEmptyView(findViewById(R.id.EmptyData));
            babyListView.setOnItemClickListener(mOnItemClickListener);

            ListViewAdapter adapter = new ListViewAdapter();

            // 아기 리스트 정보를 읽어들인다. 정보가 없다면 동기화할 필요가 있다
            ArrayList<BabyListItem> itemList = BabyListManager.getInstance().getBabyListItems();

            // A null or empty baby list ends configuration with RESULT_CANCELED that still carries
            // the widget id, plus a toast asking the user to run the app.
            if ((itemList != null) && (itemList.size() > 0)) {
                for (BabyListItem item : itemList) {
                    adapter.addItem(item.getDownloadedImageForIcon(), // 아기 이미지
                            item.getBabyName(), // 아기 이름
                            item.getBabyId());  // 아기 고유ID
                }
            } else {
                // 아기 정보를 로딩할 수 없다면... 결국 아기 선택 여부를 판단할수가 없다, 아기 체크를 하려면 앱의 로긴이 필요하다...
                Log.e(TAG, "No baby data!");
                Toast.makeText(getApplicationContext(), R.string.no_baby_data_so_check_baby_info_by_running_app, Toast.LENGTH_LONG).show();
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_CANCELED, resultValue);
                finish();
            }

            babyListView.setAdapter(adapter); // listview 객체에 adapter 객체를 바인딩시킵니다.
        } else { // show Error help
            tvTitle.setText(R.string.widget_error_help_title_on_widget_click);
            tvMessage.setVisibility(View.VISIBLE);
            // The string resource holds HTML markup, which Html.fromHtml turns into styled text;
            // tapping the message closes the screen.
            tvMessage.setText(Html.fromHtml(getString(R.string.widget_error_help_message_on_widget_click_html)));
            tvMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // Both the list and its empty view are hidden, so only the title and help message are
            // visible.
            babyListView.setVisibility(View.GONE);
            findViewById(R.id.EmptyData).setVisibility(View.GONE);
        }
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // getItemAtPosition returns the adapter's ListViewItem from getItem, so the cast
            // matches what addItem stored.
            ListViewItem item = (ListViewItem) parent.getItemAtPosition(position);

            String name = item.getName();
            String babyId = item.getBabyId();

            SharedPreferences pref = getSharedPreferences(
                    "evvolin_pref",
                    Context.MODE_PRIVATE);
            // The mapping is written before the reload is scheduled, so it is in place when the
            // broadcast fires 500 ms later.
            pref.edit().putString(getPrefKeyForWidgetBabyId(mAppWidgetId), babyId).apply();

            String packageName = getPackageName();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            // The provider's initialLayout is inflated as RemoteViews, and only tv1stDelay is set,
            // to the loading text, until the reload fills the widget.
            AppWidgetProviderInfo widgetProviderInfo = appWidgetManager.getAppWidgetInfo(mAppWidgetId);
            RemoteViews views = new RemoteViews(packageName, widgetProviderInfo.initialLayout);
            views.setTextViewText(R.id.tv1stDelay, getString(R.string.loading));
            // An update failure is only logged; the reload is still scheduled and the activity
            // still returns RESULT_OK.
            try {
                appWidgetManager.updateAppWidget(mAppWidgetId, views);
            } catch (RuntimeException e) {
                Log.e(TAG, "Update error: " + Log.getStackTraceString(e));
            }

            // 가능하면 아기 아이디를 셋업한 후에 위젯을 새로 고침시킨다.
            Intent reloadIntent = new Intent(getApplicationContext(), EvvoLinWidget.class);
            reloadIntent.setAction("EVVOLIN_WIDGET_RELOAD"); //BroadCast 가 받을 이벤트 ACTION
            // Fires 500 ms after the tap, e.g. a tap at 1,000,000 ms schedules the broadcast for
            // 1,000,500 ms.
            long alarmTime = System.currentTimeMillis() + 500L;
            // Request code 1925, the "EVVOLIN_WIDGET_RELOAD" action and the EvvoLinWidget target
            // match the broadcast built in WidgetDataRefreshService, so both places produce an
            // equal PendingIntent.
            PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 1925, reloadIntent, 0);

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // AlarmManager.RTC uses wall-clock time and does not wake the device when the alarm
            // fires.
            Util.setExactAndAllowWhileIdleWithoutAppKill(am, AlarmManager.RTC, alarmTime, pi);

            // The widget host expects the widget id back in the result intent to accept the
            // configuration.
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    /**
     * Keeps items in the order addItem is called; getItemId returns the position, so ids are 0, 1,
     * 2 and so on.
     */
    public static class ListViewAdapter extends BaseAdapter {
        // Adapter에 추가된 데이터를 저장
        private ArrayList<ListViewItem> mListViewItemList = new ArrayList<ListViewItem>();

        // 아이템 추가(아이템에 데이터 추가용)
        public void addItem(File imageFile, String name, String babyId) {
            ListViewItem item = new ListViewItem();

            item.setImageFile(imageFile);
            item.setName(name);
            item.setBabyId(babyId);

            mListViewItemList.add(item);
        }

        @Override
        public int getCount() { return mListViewItemList.size(); } // 전체 아이템 개수 반환

        @Override
        public Object getItem(int position) { return mListViewItemList.get(position); } // i 번째 아이템 반환

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final int position = pos;
            final Context context = parent.getContext();

            // "baby_change_list_item_for_widget_configuration" Layout을 inflate하여 convertView 객체로 사용한다
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.baby_change_list_item_for_widget_configuration, parent, false);
            }

            TextView tvName = (TextView) convertView.findViewById(R.id.baby_name);
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.baby_icon);

            // corresponding data position
            ListViewItem listViewItem = mListViewItemList.get(position);

            // set data to each item.
            Glide.with(context.getApplicationContext())
                    .load(listViewItem.getImageFile())
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(imgIcon);
            tvName.setText(listViewItem.getName());

            return convertView;
        }
    }

    /**
     * Plain holder for one row: the icon file, the shown name and the baby id saved when the row
     * is tapped.
     */
    public static class ListViewItem {
        private File imageFile ;
        private String name ;
        private String babyId;

        public String getBabyId() { return babyId; }

        public File getImageFile() { return imageFile; }

        public String getName() { return name; }

        public void setBabyId(String _babyId) { this.babyId = _babyId; }

        public void setImageFile(File icon) { imageFile = icon; }

        public void setName(String tv) { name = tv; }
    }

}
