package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * The host of a run (stubs/): Robolectric plays the device and the launcher. It starts the ad server stand-in
 * (AdServer, which sets the app's server settings), launches AppActivity, then reads lines from standard input, each
 * one a call of an AppActivity entry point as the game's script makes it, an answer of a stand-in, a change of the
 * device's configuration, or a user's act on the screen in front; after each it prints the SDK's and the helpers'
 * log lines (tags TapAdHelper, TapAD) and what the user sees.
 * <pre>
 * call NAME [ARG...]       an AppActivity entry point, called as the engine's reflection bridge calls it
 * login OPENID UNIONID NAME AVATAR KID MACKEY | login-cancel | login-fail MESSAGE
 * compliance USERID CODE   the code the compliance service gives that user
 * oaid VALUE               the device's OAID, as the MSA SDK stand-in gives it
 * oaid-service msa|samsung VALUE   the device's OAID service (MSA service app or Samsung's) and the OAID it gives
 * no-ads SPACE             the ad server stand-in's data loses that ad space (its answer is then "no ad")
 * overlay SPACE            that space's ads carry the data file's animation overlay
 * popup SPACE            that space's ads carry the data file's reward popup, notification strip and shortcut offer
 * feed SPACE               the feed ad example (FeedExample): load a feed ad of the space, render and register it
 * config QUALIFIERS        the device's configuration (Robolectric qualifiers, e.g. mcc001 for the settings variant
 *                          in stubs/res/values-mcc001); the activity in front is recreated
 * ad SPACE TRACK           the ad server stand-in answers that space with the ad of that track id in its data's "ads"
 * page METHOD [ARG...]     the script of the playable page in front calls its bridge's method
 * interstitial SPACE      the interstitial ad example (InterstitialExample): load an interstitial ad and show it
 * tap ID-NAME|TEXT         tap a view of the screen in front
 * wait SECONDS             let time pass
 * back                     the back key
 * restart                  the system ends the app's process and the player starts the app again (its storage stays)
 * home | open              the home key (the app goes to the background) | the app's icon (back to the front)
 * splash SPACE             the splash ad example (SplashExample): load a splash ad for the space and show it
 * shake                    the user shakes the phone (Device)
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPage.class)
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private String lastScreen = "";
    private String lastLauncher = "";
    private Toast lastToast;
    private List<String> lastNotifications = new ArrayList<>();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // 3: the run goes on in a new process (stubs/run.sh starts it)
        System.exit(!result.wasSuccessful() ? 1 : System.getProperties().containsKey("host.restart") ? 3 : 0);
    }

    @Test
    public void run() throws Exception {
        AdServer.start();
        Device.start();
        // the device's browser: it opens web pages, and the launcher's shortcuts to them
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        deviceApp(browser, web);
        // the system installer (APKs shared by content URI), and an app that an ad's deep link (coffee://) opens;
        // an intent that nothing on the device resolves fails
        ComponentName installer = new ComponentName("com.android.packageinstaller",
                "com.android.packageinstaller.InstallStart");
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        apk.addCategory(Intent.CATEGORY_DEFAULT);
        apk.addDataScheme("content");
        deviceApp(installer, apk);
        ComponentName coffee = new ComponentName("com.example.coffee", "com.example.coffee.MenuActivity");
        IntentFilter deeplink = new IntentFilter(Intent.ACTION_VIEW);
        deeplink.addCategory(Intent.CATEGORY_DEFAULT);
        deeplink.addDataScheme("coffee");
        deviceApp(coffee, deeplink);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.matches("(?s)./(TapAdHelper|TapAD): .*")) {
                    System.out.println("[log] " + line);
                }
            }
        };
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Fixed memory figures (4 GiB total, 2 GiB available) that never change while the run goes
        // on, unlike a real device's ActivityManager.
        memory.totalMem = 4L << 30;
        memory.availMem = 2L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        if (System.getProperty("host.storage") != null) {
            copy(Paths.get(System.getProperty("host.storage")), RuntimeEnvironment.getApplication().getDataDir().toPath());
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), AppActivity.class);
        stack.add(Robolectric.buildActivity(AppActivity.class, launch).setup());
        settle(Duration.ofMillis(200));
        // Read unbuffered: after a restart, the next process reads the lines that are left.
        InputStream in = new FileInputStream(FileDescriptor.in);
        for (String line; !System.getProperties().containsKey("host.restart") && (line = readLine(in)) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                execute(line.split("\\s+"));
            } catch (Exception e) {
                System.out.println("[host] " + e);
            }
        }
    }

    private void execute(String[] words) throws Exception {
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (words[0]) {
            case "call":
                callEntryPoint(words[1], Arrays.copyOfRange(words, 2, words.length));
                break;
            case "login":
                TapTapLogin.answer(new TapTapAccount(args[0], args[1], args[3], args[2],
                        new TapTapAccount.AccessToken(args[4], args[5])));
                break;
            case "login-cancel":
                TapTapLogin.answer(null);
                break;
            case "login-fail":
                TapTapLogin.fail(String.join(" ", args));
                break;
            case "compliance":
                TapTapCompliance.codes.put(args[0], Integer.parseInt(args[1]));
                break;
            case "oaid":
                MdidSdkHelper.oaid = args[0];
                break;
            case "oaid-service":
                OaidServices.register(args[0], args[1]);
                break;
            case "restart":
                // Unlike a real process kill, which runs no onDestroy, every activity on the stack
                // gets its destroy callbacks here before the storage is copied.
                top().pause().stop();
                while (!stack.isEmpty()) {
                    stack.remove(stack.size() - 1).destroy();
                }
                QueuedWork.waitToFinish();
                copy(RuntimeEnvironment.getApplication().getDataDir().toPath(),
                        Paths.get(System.getProperty("host.storage")));
                System.setProperty("host.restart", "true");
                return;
            case "no-ads":
                AdServer.start().data.getJSONObject("spaces").remove(args[0]);
                break;
            case "overlay":
                JSONArray ads = AdServer.start().data.getJSONObject("spaces").getJSONArray(args[0]);
                for (int i = 0; i < ads.length(); i++) {
                    ads.getJSONObject(i).put("lottie_overlay_json", AdServer.start().data.getJSONObject("overlay").toString());
                }
                break;
            case "popup":
                JSONArray popupAds = AdServer.start().data.getJSONObject("spaces").getJSONArray(args[0]);
                JSONObject popup = AdServer.start().data.getJSONObject("popup");
                for (int i = 0; i < popupAds.length(); i++) {
                    popupAds.getJSONObject(i).put("reward_popup", popup.get("reward_popup"))
                            .put("notification_config", popup.get("notification_config"))
                            .put("extra", popup.get("extra").toString());
                }
                break;
            case "config":
                RuntimeEnvironment.setQualifiers(args[0]);
                top().configurationChange();
                break;
            case "ad":
                JSONArray pool = AdServer.start().data.getJSONArray("ads");
                for (int i = 0; i < pool.length(); i++) {
                    if (pool.getJSONObject(i).getString("track_id").equals(args[1])) {
                        AdServer.start().data.getJSONObject("spaces").put(args[0], new JSONArray().put(pool.getJSONObject(i)));
                    }
                }
                break;
            case "page":
                page(args);
                break;
            case "interstitial":
                InterstitialExample.show(top().get(), Long.parseLong(args[0]));
                break;
            case "feed":
                FeedExample.show(top().get(), Long.parseLong(args[0]));
                break;
            case "tap":
                tap(String.join(" ", args));
                break;
            case "wait":
                settle(Duration.ofMillis((long) (Double.parseDouble(args[0]) * 1000)));
                show();
                return;
            case "back": {
                // the key goes to the window in front as the system delivers it (a dialog, else the activity; either
                // may consume it)
                Window.Callback front = frontDialog() != null ? frontDialog() : top().get();
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
            case "splash":
                SplashExample.load(top().get(), Long.parseLong(args[0]));
                break;
            case "shake":
                Device.shake();
                break;
            case "home":
                processImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
                // Only onPause and onStop run here. Android also calls onSaveInstanceState when
                // the app goes to the background, and this controller does not unless it is asked
                // to.
                top().pause().stop();
                break;
            case "open":
                processImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                top().restart().resume();
                break;
            default:
                System.out.println("[host] unknown: " + words[0]);
        }
        settle(Duration.ofMillis(200));
        show();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; line.write(b)) {
            if (b < 0) {
                return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** The device's storage, which outlives the app's process. */
    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The system's view of the app's process, as it changes when the app leaves or comes back to the front. */
    public static void processImportance(int importance) {
        Application app = RuntimeEnvironment.getApplication();
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(),
                new String[] {app.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** The engine's bridge finds a static method by name and passes strings, numbers and booleans. */
    private void callEntryPoint(String name, String[] args) throws Exception {
        for (Method m : AppActivity.class.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    values[i] = t == String.class ? args[i] : t == int.class ? (Object) Integer.valueOf(args[i])
                            : t == long.class ? (Object) Long.valueOf(args[i])
                            : t == boolean.class ? (Object) Boolean.valueOf(args[i]) : Double.valueOf(args[i]);
                }
                m.invoke(null, values);
                return;
            }
        }
        System.out.println("[host] AppActivity has no entry point " + name + " with " + args.length + " arguments");
    }

    /** The script of the page in front calls the bridge the app gave it (MRAIDInterface), from the script's thread. */
    private void page(String[] args) throws Exception {
        WebView view = find(top().get().getWindow().getDecorView(), WebView.class);
        if (view == null) {
            System.out.println("[host] no page");
            return;
        }
        Object bridge = shadowOf(view).getJavascriptInterface("MRAIDInterface");
        for (Method m : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
            if (m.getName().equals(args[0]) && m.getParameterCount() == args.length - 1) {
                Object[] values = new Object[args.length - 1];
                for (int i = 0; i < values.length; i++) {
                    Class<?> t = m.getParameterTypes()[i];
                    values[i] = t == float.class ? (Object) Float.valueOf(args[i + 1]) : args[i + 1];
                }
                Object[] result = new Object[1];
                Thread script = new Thread(() -> {
                    try {
                        result[0] = m.invoke(bridge, values);
                    } catch (Exception e) {
                        result[0] = e.getCause();
                    }
                });
                script.start();
                script.join();
                if (m.getReturnType() != void.class) {
                    System.out.println("[page] " + args[0] + " -> " + result[0]);
                }
                return;
            }
        }
        System.out.println("[host] the page's bridge has no " + args[0] + " with " + (args.length - 1) + " arguments");
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** Lets the given time pass in small steps, acting as the system for activities started and finished. */
    private void settle(Duration time) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (long passed = 0; passed <= time.toMillis(); passed += 100) {
            // Time passes in whole 100 ms steps, and the bound is inclusive. So "wait 0.25" runs
            // three steps (0, 100, 200) for 300 ms, and "wait 0" still runs one step. Posted work
            // fires at step boundaries, not at its exact time as on Android.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Device.frame(top().get());
            Thread.sleep(20);
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                launch(started);
            }
            // A finishing activity is destroyed only while another lies below it. A finishing root
            // activity stays on the stack, whereas Android would destroy it.
            while (stack.size() > 1 && top().get().isFinishing()) {
                top().pause().stop().destroy();
                stack.remove(stack.size() - 1);
                top().restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        if (intent.getComponent() == null) {
            // for another app (the system installer, a browser): only told
            System.out.println("[host] started " + intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            top().pause();
            // Intent flags and launch modes are ignored, so every intent with a component pushes a
            // new instance. Android may reuse an existing one instead (singleTop,
            // FLAG_ACTIVITY_CLEAR_TOP).
            ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent).setup()
                    .windowFocusChanged(true);
            top().stop();
            stack.add(next);
        } catch (ClassNotFoundException e) {
            System.out.println("[host] no activity " + intent.getComponent());
        }
    }

    private void tap(String target) {
        View root = screenRoot();
        int id = root.getResources().getIdentifier(target, "id", root.getContext().getPackageName());
        View view = id != 0 ? root.findViewById(id) : findByText(root, target);
        if (view == null || !view.isShown()) {
            System.out.println("[host] nothing to tap: " + target);
            return;
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The dialog in front of the activity, if one shows. */
    private static Dialog frontDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** An activity of another app on the device, and the intents it opens. */
    private static void deviceApp(ComponentName activity, IntentFilter filter) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private View screenRoot() {
        Dialog dialog = frontDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return top().get().getWindow().getDecorView();
    }

    private static View findByText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add("\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof Animatable) {
            out.add("[animation]");
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            out.add("[image]");
        }
        if (view instanceof SurfaceView && Device.hasSurface((SurfaceView) view)) {
            out.add("[video]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of a view that is not on a window (a notification's): those not hidden. */
    private static void visibleTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add("\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Prints the screen in front when it has changed: the top activity, its visible texts and a dialog's; then a new
     * toast, and the launcher's pinned shortcuts when they have changed.
     */
    private void show() {
        List<String> out = new ArrayList<>();
        texts(top().get().getWindow().getDecorView(), out);
        Dialog dialog = frontDialog();
        if (dialog != null) {
            out.add("| dialog:");
            texts(dialog.getWindow().getDecorView(), out);
        }
        String screen = "[screen] " + top().get().getClass().getSimpleName() + " " + String.join(" ", out);
        if (!screen.equals(lastScreen)) {
            System.out.println(screen);
            lastScreen = screen;
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        List<String> pinned = new ArrayList<>();
        for (ShortcutInfo shortcut : RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class)
                .getPinnedShortcuts()) {
            pinned.add(shortcut.getShortLabel() + " (" + shortcut.getId() + ") -> " + shortcut.getIntent().getData());
        }
        String launcher = "[launcher] pinned shortcuts: " + String.join(", ", pinned);
        if (!pinned.isEmpty() && !launcher.equals(lastLauncher)) {
            System.out.println(launcher);
            lastLauncher = launcher;
        }
        Application app = RuntimeEnvironment.getApplication();
        List<String> lines = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications()) {
            List<String> shown = new ArrayList<>();
            RemoteViews content = notification.contentView;
            if (content != null) {
                visibleTexts(content.apply(app, new FrameLayout(app)), shown);
            } else {
                shown.add("\"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"");
                shown.add("\"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
            lines.add("[notification] " + String.join(" ", shown));
        }
        if (!lines.equals(lastNotifications)) {
            lines.forEach(System.out::println);
            lastNotifications = lines;
        }
    }
}
