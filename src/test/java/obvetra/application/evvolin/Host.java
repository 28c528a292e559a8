package obvetra.application.evvolin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import obvetra.application.evvolin.backend.api.BackendApi;
import standin.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android's activity manager for tests and the start command: it starts the
 * activities the app asks for, keeps them as a task stack, closes finished ones and hands their
 * results back to the activity that asked. It also runs the stand-in server the app is pointed at,
 * plays the system's part for alarms and services, and takes the steps a person takes on any of
 * the app's screens: taps, the drawer, the toolbar menu, tabs, settings and dialogs.
 */
public class Host {
    private static StandInServer sServer;

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Integer> mRequestCodes = new ArrayList<>();

    /** Starts the stand-in server once and points the app's backend address at it. */
    public static StandInServer server() {
        if (sServer == null) {
            try {
                sServer = StandInServer.start(0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        System.setProperty("evvolin.backend.url", sServer.url());
        return sServer;
    }

    /** A list or map that the stand-in server keeps (its store is the server's own, package-private). */
    @SuppressWarnings("unchecked")
    public static <T> T serverKept(String name) {
        try {
            Object store = serverStore();
            Field field = store.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(store);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object serverStore() throws ReflectiveOperationException {
        Field storeField = StandInServer.class.getDeclaredField("store");
        storeField.setAccessible(true);
        return storeField.get(server());
    }

    /**
     * Takes the steps while the stand-in server holds every request, as a slow network would: the
     * server answers each request once the steps are done. The server handles one request at a
     * time under its store's lock, which the steps hold.
     */
    public static void whileServerWaits(Runnable steps) {
        Object store;
        try {
            store = serverStore();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        synchronized (store) {
            steps.run();
        }
    }

    /**
     * A person's tap: the app ignores a second tap within a second (SystemClock), so the clock
     * moves on a little before each one.
     */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        if (!view.performClick()) {
            throw new AssertionError("nothing listens to a tap on " + view);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a button that acts on its own state (a toggle, a radio button) rather than through a click listener. */
    public static void press(View button) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Takes the steps while the app's backend address points at a closed port on this machine, as when the server is out of reach. */
    public static void whileServerIsOutOfReach(Runnable steps) {
        String serverUrl = System.getProperty(BackendApi.BACKEND_URL_PROPERTY);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty(BackendApi.BACKEND_URL_PROPERTY, "http://127.0.0.1:" + closedPort);
        try {
            steps.run();
        } finally {
            System.setProperty(BackendApi.BACKEND_URL_PROPERTY, serverUrl);
        }
    }

    /** Runs the main thread and background work until the condition holds, for up to 20 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    /** 20 ms of the app's time (its clock and delayed work move on too) and of background work. */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main thread and background work for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * The device's clock (its time zone) reads about noon, whatever the hour: this morning and
     * yesterday are whole past times, and the night sleep hours (21:00 to 06:00) are far off.
     */
    public static void aboutNoon() {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
    }

    public Activity start(Intent intent) {
        push(intent, -1, null);
        settle();
        return top();
    }

    /** What the launcher starts on a tap on the app's icon. */
    public Activity startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            throw new AssertionError("the top screen is " + (top == null ? "none" : top.getClass().getSimpleName())
                    + ", not " + type.getSimpleName());
        }
        return (T) top;
    }

    /** Waits until the given screen is on top, starting and closing screens as the app asks. */
    public <T extends Activity> T waitFor(Class<T> type) {
        try {
            waitUntil(type.getSimpleName(), () -> {
                settle();
                return type.isInstance(top());
            });
        } catch (AssertionError e) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            String shown = dialog != null && dialog.isShowing() ? "; a dialog shows " + texts(dialog.getWindow().getDecorView()) : "";
            throw new AssertionError(e.getMessage() + "; the screens are: " + this + shown
                    + "; the last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        return top(type);
    }

    /** Starts what the top screen asked for and closes finished screens until nothing changes. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            ShadowLooper.idleMainLooper();
            changed = false;
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Activity activity = mStack.get(i).get();
                ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
                if (next != null) {
                    launch(next.intent, next.requestCode, activity);
                    changed = true;
                    break;
                }
            }
            if (!changed && !mStack.isEmpty() && top().isFinishing()) {
                pop();
                changed = true;
            }
            // A screen that finished under another one (a start screen that hands over) goes; as
            // Android does, its result still reaches the screen that asked for it.
            for (int i = mStack.size() - 2; i >= 0 && !changed; i--) {
                Activity finished = mStack.get(i).get();
                if (finished.isFinishing()) {
                    mStack.remove(i).pause().stop().destroy();
                    if (mRequestCodes.remove(i) >= 0 && i > 0) {
                        deliverResult(mStack.get(i - 1).get(), finished);
                    }
                    changed = true;
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        for (ActivityController<? extends Activity> controller : mStack) {
            names.append(controller.get().getClass().getSimpleName()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * The device turns: Android makes the top screen anew (the app's screens don't handle the
     * change themselves), saving and restoring its state; the old screen and its fragments go.
     */
    public Activity recreateTop() {
        mStack.get(mStack.size() - 1).recreate();
        settle();
        return top();
    }

    /** The back key on the top screen. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    private void launch(Intent intent, int requestCode, Activity caller) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return; // another app's screen (share, browser, camera): not hosted here
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                destroyTop();
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().getClass().getName().equals(component.getClassName())) {
                    while (mStack.size() - 1 > i) {
                        destroyTop();
                    }
                    mStack.get(i).newIntent(intent).resume();
                    return;
                }
            }
        }
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).pause();
        }
        push(intent, requestCode, caller);
    }

    private void push(Intent intent, int requestCode, Activity caller) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (requestCode >= 0) {
                // A screen started for a result knows who asked (getCallingActivity).
                shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            }
            mStack.add(controller.setup());
            mRequestCodes.add(requestCode);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void pop() {
        Activity finished = top();
        int requestCode = mRequestCodes.get(mRequestCodes.size() - 1);
        destroyTop();
        if (!mStack.isEmpty()) {
            ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
            if (requestCode >= 0) {
                deliverResult(below.get(), finished);
            }
            below.resume();
        }
    }

    private static void deliverResult(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private void destroyTop() {
        ActivityController<? extends Activity> controller = mStack.remove(mStack.size() - 1);
        mRequestCodes.remove(mRequestCodes.size() - 1);
        controller.pause().stop().destroy();
    }

    /** A tap on the item of the screen's navigation drawer. */
    public static void drawer(Activity screen, int itemId) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        assertTrue("the drawer offers " + screen.getResources().getResourceEntryName(itemId),
                nav.getMenu().findItem(itemId).isVisible());
        assertTrue(nav.getMenu().performIdentifierAction(itemId, 0));
    }

    /** The drawer's item, then the screen it opens. */
    public <T extends Activity> T openFromDrawer(Activity from, int itemId, Class<T> screen) {
        drawer(from, itemId);
        return waitFor(screen);
    }

    /** The drawer's settings item: the settings screen. */
    public SettingsActivity openSettings(Activity from) {
        return openFromDrawer(from, R.id.nav_settings, SettingsActivity.class);
    }

    /** The preference list that a settings screen shows. */
    public static PreferenceFragmentCompat preferences(FragmentActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** A tap on the shown preference with the key. */
    public static void clickPreference(FragmentActivity settings, int keyId) {
        preferences(settings).findPreference(settings.getString(keyId)).performClick();
    }

    /** Picks an item of the menu of the screen's toolbar. */
    public static void menu(Activity screen, int itemId) {
        menu(screen.getWindow().getDecorView(), itemId);
    }

    /** Picks an item of the menu of the fragment's own toolbar, the screen's action bar. */
    public static void menu(Fragment fragment, int itemId) {
        menu(fragment.getView(), itemId);
    }

    private static void menu(View screen, int itemId) {
        // A person's pick, a while after the last tap (the app ignores a second tap within a second).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        run(100);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        if (!toolbar.getMenu().performIdentifierAction(itemId, 0)) {
            throw new AssertionError("the menu has no item " + screen.getResources().getResourceEntryName(itemId));
        }
        run(100);
    }

    /** A tap on the tab with the title in the screen's tab strip. */
    public static void tab(Activity screen, String title) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.sliding_tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (texts(tabs.getChildAt(i)).contains(title)) {
                tap(tabs.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no tab " + title + " in " + texts(tabs));
    }

    /**
     * Measure and layout 480 wide and as tall as the content (up to 4000), so that a list makes a
     * row for each of its items, as on a long screen.
     */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    /** Waits for a shown dialog that holds the text. */
    public static Dialog waitForDialogWith(String text) {
        waitUntil("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the notice that a screen shows on its first use (a dialog with a close button). */
    public static void closeNotice() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btClose) != null) {
                tap(dialog.findViewById(R.id.btClose));
            }
        }
    }

    /** The item of the latest single-choice list dialog, as a tap on its row. */
    public static void chooseItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The date, set in the date picker dialog once it shows, and its OK button. */
    public static void pickDate(Calendar date) {
        waitUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The alarms the app has scheduled for its receiver of the class. */
    public static List<ScheduledAlarm> alarmsTo(Class<?> receiver) {
        return alarms(intent -> intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName()));
    }

    /** The alarms the app has scheduled that send the action. */
    public static List<ScheduledAlarm> alarmsFor(String action) {
        return alarms(intent -> action.equals(intent.getAction()));
    }

    private static List<ScheduledAlarm> alarms(Predicate<Intent> which) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (alarm.operation != null && which.test(shadowOf(alarm.operation).getSavedIntent())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** The system's part when the alarm's time comes: it goes off, and the app handles it. */
    public static void fire(ScheduledAlarm alarm) {
        shadowOf(alarmManager()).fireAlarm(alarm);
        run(100);
    }

    private static AlarmManager alarmManager() {
        return RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    }

    /** Robolectric runs no service by itself: a bind to the app's service of the class reaches this created one. */
    public static <T extends Service> ServiceController<T> bindableService(Class<T> type) {
        ServiceController<T> service = Robolectric.buildService(type).create();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.get().onBind(new Intent(app, type)));
        return service;
    }

    /** Draws the screen at 480x800 into a PNG file (needs @GraphicsMode(NATIVE) on the test class). */
    public static File picture(Activity activity, String path) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The texts the screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
