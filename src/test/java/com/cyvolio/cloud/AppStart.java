/*
 * Plays the system's role for a manual run of the app. start launches an activity, replays the key
 * steps and may keep the app running, calling show after each step. stack holds the task's
 * activities with the front one last, and settle keeps it current: it advances the main looper
 * with real time, launches started activities, pops finished ones, hands results back and
 * republishes the task. press sends keys to the window focusedWindow picks, while focusWindows and
 * updateSurfaces supply the window-focus and surface callbacks the framework would.
 */
package com.cyvolio.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The start: the host's part of running the app, as Android would, under Robolectric. Not part of
 * the default test run (README: mvn -B test -Dtest=AppStart ...).
 * <ul>
 * <li>-Dactivity=CLASS starts that activity instead of the manifest's launcher; -Dextras=k=v,k:i=1,k:b=true,k:l=2
 * gives it intent extras (as am start's --es, --ei, --ez, --el);</li>
 * <li>-Dkeys=DPAD_RIGHT,DPAD_CENTER,BACK,MENU,... presses remote-control keys one by one (BACK+BACK: at once; DPAD_CENTER~long: held).</li>
 * <li>-Dwait=SECONDS keeps the app running after the keys, so that a phone can send requests to its remote server.</li>
 * </ul>
 * After each step it prints the front activity, the texts on screen, in a popup and in a dialog, the toast shown, and writes
 * target/start-NN.png (-Dstart.out=DIR for another folder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Controllers from bottom to top, the front activity last; launch pushes and settle removes
     * finished ones, and front and reportTask both read it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    /**
     * Numbers each show, including one with no activity, and names its screenshot, e.g. step 3
     * writes start-03.png.
     */
    private int step;
    /** The request code that each activity was started with (-1: not for a result). */
    private final Map<Activity, Integer> requests = new HashMap<Activity, Integer>();
    /**
     * Toasts already reported; only a rise in the shown count prints, and then only the latest
     * toast's text.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        StandIns.start();
        StandIns.mediaPlayable(60000, 0);
        try {
            String activity = System.getProperty("activity", "");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // With no -Dactivity, the first activity in this package answering MAIN with the
            // LAUNCHER category is used; with none, get(0) throws.
            if (activity.length() == 0) {
                intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
                activity = RuntimeEnvironment.getApplication().getPackageManager()
                        .queryIntentActivities(intent, 0).get(0).activityInfo.name;
            }
            putExtras(intent, System.getProperty("extras", ""));
            launch(Class.forName(activity), intent);
            show("start " + activity);
            // Steps split on commas or whitespace, and an empty keys property yields one empty
            // string that is skipped. Keys joined by "+" go out one after another with 200 ms of
            // looper time between them. Example: "DPAD_CENTER~long" becomes KEYCODE_DPAD_CENTER,
            // pressed and held.
            for (String step : System.getProperty("keys", "").split("[,\\s]+")) {
                if (step.length() == 0) continue;
                for (String key : step.split("\\+")) {
                    press(KeyEvent.keyCodeFromString("KEYCODE_" + key.replace("~long", "")), key.endsWith("~long"));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                }
                show("key " + step);
            }
            waitForPhone(Long.getLong("wait", 0));
        } finally {
            StandIns.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Class<?> cls, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        // A controller destroyed here still lands on stack with isFinishing true; settle then
        // removes it and skips the pause, stop and destroy it has already had.
        ActivityController<Activity> c = Robolectric.buildActivity((Class<Activity>) cls, intent).create();
        // An activity that finishes in onCreate is destroyed without being started or resumed, as on Android.
        stack.add(c.get().isFinishing() ? c.destroy() : c.start().postCreate(null).resume().visible().topActivityResumed(true));
    }

    /**
     * Pairs split on commas, so a value cannot contain one, and on the first "=", so a value may
     * contain more. A ":i", ":l" or ":b" suffix picks int, long or boolean and is cut from the
     * key. Example: "id:i=5,name=tv" puts int 5 under "id" and "tv" under "name".
     */
    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            // parseInt and parseLong throw on bad numbers; parseBoolean turns anything but "true",
            // in any case, into false.
            if (key.endsWith(":i")) intent.putExtra(key.substring(0, key.length() - 2), Integer.parseInt(value));
            else if (key.endsWith(":l")) intent.putExtra(key.substring(0, key.length() - 2), Long.parseLong(value));
            else if (key.endsWith(":b")) intent.putExtra(key.substring(0, key.length() - 2), Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
    }

    private Activity front() {
        // Null once every activity has finished, which press, focusWindows, show and reportTask
        // check for.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** As the window manager does: to the focused window; a held key repeats once as a long press. */
    private void press(int code, boolean held) {
        if (front() == null) return;
        // The window is chosen once, so the down, any repeat and the up all reach it even if a
        // dialog appears meanwhile.
        View window = focusedWindow();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        down(window, down);
        if (held) {
            // Runs the looper for the long-press timeout, then resends the down as a first repeat
            // flagged FLAG_LONG_PRESS, stamped with the current uptime.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
            down(window, KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 1, KeyEvent.FLAG_LONG_PRESS));
        }
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** An unhandled D-pad key moves focus, or with none gives the window its default focus. */
    private static void down(View window, KeyEvent event) {
        int code = event.getKeyCode();
        // dispatchKeyEvent returns false when no view consumed the key; only then is focus moved,
        // as the framework's own navigation does.
        boolean handled = window.dispatchKeyEvent(event);
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (!handled && direction != 0) {
            View focused = window.findFocus();
            // When focusSearch finds nothing in that direction, next is null and focus stays; with
            // no focus at all, the window's default focus is restored.
            View next = focused == null ? null : focused.focusSearch(direction);
            if (focused == null) window.restoreDefaultFocus();
            else if (next != null) next.requestFocus(direction);
        }
    }

    /** The front activity's shown windows, bottom up: its own, then its dialogs and popups. */
    private List<View> windows() {
        List<View> windows = new ArrayList<View>();
        // Tokens of windows already taken. A visible window joins when its layout token is among
        // them, and its own window token is then added, so a popup on a dialog is taken once the
        // dialog has been.
        List<IBinder> tokens = new ArrayList<IBinder>();
        tokens.add(front().getWindow().getAttributes().token);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!tokens.contains(((WindowManager.LayoutParams) v.getLayoutParams()).token) || v.getVisibility() != View.VISIBLE) continue;
            windows.add(v);
            tokens.add(v.getWindowToken());
        }
        return windows;
    }

    /** The window that takes the keys: the top focusable one (a shown dialog, a focusable popup, else the activity's). */
    private View focusedWindow() {
        View focused = front().getWindow().getDecorView();
        for (View v : windows()) {
            // The last window without FLAG_NOT_FOCUSABLE wins; a PopupWindow that is not focusable
            // carries that flag, so keys pass it by for the dialog or activity below.
            if ((((WindowManager.LayoutParams) v.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) focused = v;
        }
        return focused;
    }

    /** As the window manager does: the focused window has window focus, every other window none. */
    private void focusWindows() {
        View focused = front() == null ? null : focusedWindow();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Only windows whose focus differs from the wanted state get a call, so each gains or
            // loses window focus once per change; views not rooted in a ViewRootImpl are passed
            // over.
            if (v.hasWindowFocus() != (v == focused) && v.getParent() instanceof ViewRootImpl) {
                ((ShadowViewRootImpl) Shadow.extract(v.getParent())).callWindowFocusChanged(v == focused);
            }
        }
    }

    /** As the platform does for a SurfaceView that is shown: its surface is created, and destroyed when it goes. */
    private final List<SurfaceView> surfaces = new ArrayList<SurfaceView>();

    private void updateSurfaces(View v, List<SurfaceView> shown) {
        if (!v.isShown()) return;
        if (v instanceof SurfaceView) shown.add((SurfaceView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) updateSurfaces(g.getChildAt(i), shown);
        }
    }

    private void updateSurfaces() {
        List<SurfaceView> shown = new ArrayList<SurfaceView>();
        // Only the front activity is scanned, so a surface left under a newly started activity
        // counts as gone.
        if (front() != null) updateSurfaces(front().getWindow().getDecorView(), shown);
        for (SurfaceView s : new ArrayList<SurfaceView>(surfaces)) {
            if (shown.contains(s)) continue;
            surfaces.remove(s);
            SurfaceHolder holder = s.getHolder();
            for (SurfaceHolder.Callback c : shadowOf(s).getFakeSurfaceHolder().getCallbacks()) c.surfaceDestroyed(holder);
        }
        for (SurfaceView s : shown) {
            if (surfaces.contains(s)) continue;
            surfaces.add(s);
            SurfaceHolder holder = s.getHolder();
            for (SurfaceHolder.Callback c : shadowOf(s).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, PixelFormat.RGBA_8888, s.getWidth(), s.getHeight());
            }
        }
    }

    /** Runs the main looper (and real time for background threads), follows started and finished activities. */
    private void settle() throws Exception {
        // Forty rounds of 100 ms each, about 4 s of both looper and real time per call, so work on
        // other threads can post back.
        for (int i = 0; i < 40; i++) {
            focusWindows();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            ShadowActivity.IntentForResult started;
            // Every activity started since the last round is launched on top, and its request code
            // is kept for giveResult.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
                Intent next = started.intent;
                int request = started.requestCode;
                // An implicit intent has no component here; it is only printed, not launched.
                if (next.getComponent() == null) {
                    System.out.println("[start] not handled here: " + next);
                    continue;
                }
                launch(Class.forName(next.getComponent().getClassName()), next);
                requests.put(front(), request);
            }
            updateSurfaces();
            // Walks from the top down, so removing index j leaves the lower indices still to visit
            // intact.
            for (int j = stack.size() - 1; j >= 0; j--) {
                ActivityController<? extends Activity> c = stack.get(j);
                if (c.get().isFinishing()) {
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                    stack.remove(j);
                    if (j == 0) continue;
                    // Checked after the removal: j equal to the new size means the removed
                    // activity was the front. Example: with stack A, B and B finishing, j is 1 and
                    // the size 1, so A is restarted, gets B's result and is resumed. A finished
                    // middle activity passes its result without that restart.
                    boolean top = j == stack.size();
                    if (top) stack.get(j - 1).restart();
                    giveResult(c.get(), stack.get(j - 1).get());
                    if (top) stack.get(j - 1).resume();
                }
            }
            // Republished every round so the app's getRunningTasks sees the current stack.
            reportTask();
        }
    }

    /** As Android does when an activity started for a result finishes: the one that started it gets the result before it resumes. */
    private void giveResult(Activity done, Activity caller) {
        // remove makes each result go out at most once. An activity launched directly has no
        // entry, and one not started for a result has -1, so neither sends a result.
        Integer request = requests.remove(done);
        if (request != null && request >= 0) {
            shadowOf(caller).internalCallDispatchActivityResult(null, request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
    }

    /** As ActivityManager.getRunningTasks answers on Android: the app's task, the front activity on top. */
    private void reportTask() {
        // Base is the bottom of stack, top the front, and the count its size; with no activity the
        // list is empty.
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
        if (front() != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.baseActivity = stack.get(0).get().getComponentName();
            task.topActivity = front().getComponentName();
            task.numActivities = stack.size();
            tasks.add(task);
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** -Dwait=SECONDS: the app keeps running (the main looper idling) so that a phone can send it requests. */
    private void waitForPhone(long seconds) throws Exception {
        if (seconds <= 0) return;
        System.out.println("[start] running for " + seconds + " s; the phone remote server listens on port 8095");
        Activity shown = front();
        // Each settle takes about 4 s, so the run ends on the first settle that finishes after the
        // deadline.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
            settle();
            // A change of front activity while waiting gets its own printed step and screenshot.
            if (front() != shown) {
                shown = front();
                show("while waiting");
            }
        }
        show("waited " + seconds + " s");
    }

    private void show(String what) throws Exception {
        // Settling first lets posted work and started or finished activities land before anything
        // is printed.
        settle();
        Activity a = front();
        System.out.println("[start] step " + step + ": " + what + " -> " + (a == null ? "(no activity: left the app)" : a.getClass().getName()));
        if (a == null) { step++; return; }
        View root = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("[start]   texts: " + texts);
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[start]   toast: " + ShadowToast.getTextOfLatestToast());
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            List<String> popupTexts = new ArrayList<String>();
            collectTexts(popup.getContentView(), popupTexts);
            System.out.println("[start]   popup: " + popupTexts);
        }
        for (View d : dialogs()) {
            List<String> dialogTexts = new ArrayList<String>();
            collectTexts(d, dialogTexts);
            System.out.println("[start]   dialog: " + dialogTexts);
        }
        View focus = focusedWindow().findFocus();
        System.out.println("[start]   focus: " + (focus == null ? "none" : focus.getClass().getSimpleName() + " " + idName(focus)));
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            for (View d : dialogs()) drawWindow(canvas, d);
            if (popup != null && popup.isShowing()) drawWindow(canvas, popup.getContentView().getRootView());
            File out = new File(System.getProperty("start.out", "target"), String.format("start-%02d.png", step));
            out.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
            System.out.println("[start]   screenshot: " + out.getPath());
        }
        step++;
    }

    /** The front activity's shown dialogs (its windows that are neither its own nor a popup), bottom up. */
    private List<View> dialogs() {
        List<View> dialogs = new ArrayList<View>();
        // Popups are sub-windows, typed at or above FIRST_SUB_WINDOW, while dialogs use
        // application window types below it, so the type alone separates them.
        for (View v : windows()) {
            if (v != front().getWindow().getDecorView()
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type < WindowManager.LayoutParams.FIRST_SUB_WINDOW) dialogs.add(v);
        }
        return dialogs;
    }

    /** Draws a window where the window manager places it on the screen: by its gravity and offsets. */
    private static void drawWindow(Canvas canvas, View window) {
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) window.getLayoutParams();
        Rect at = new Rect();
        // Gravity.apply places the window inside the screen by its gravity and x, y offsets.
        // Example: a 400 by 300 dialog centred on 1280 by 720 with no offsets lands at left 440,
        // top 210.
        Gravity.apply(p.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), p.x, p.y, at);
        // FLAG_DIM_BEHIND darkens everything already drawn; e.g. dimAmount 0.6 paints black at
        // alpha 153 over the whole canvas.
        if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (p.dimAmount * 255), 0, 0, 0));
        canvas.save();
        canvas.translate(at.left, at.top);
        window.draw(canvas);
        canvas.restore();
    }

    private static String idName(View v) {
        try {
            // An id without a resource entry throws a RuntimeException such as
            // Resources.NotFoundException, which yields the same empty name as NO_ID.
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static void collectTexts(View v, List<String> texts) {
        // A view that is invisible or gone is skipped with its subtree; texts are trimmed, blank
        // ones dropped, and the rest kept in depth-first order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }
}
