package obvetra.application.evvolin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android's activity manager for tests and the start command: it starts the
 * activities the app asks for, keeps them as a task stack, closes finished ones and hands their
 * results back to the activity that asked. It also runs the stand-in server the app is pointed at.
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

    public Activity start(Intent intent) {
        push(intent, -1, null);
        settle();
        return top();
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
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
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
