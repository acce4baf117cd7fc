// Stand-in for React Native's host (it can't run on a JVM): runs the app under Robolectric, creates
// the native modules through the app's ReactPackage and plays the JavaScript side. Each input line is
// one call, "Module.method" and its arguments as a JSON array; lines that begin with "@" play the
// phone's other hosts. Promise results, callbacks and events are printed one line each, and so is
// what the phone shows or does for its user: notifications, toasts, vibrations.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HostRunner {
    public Application app;
    public Activity activity;
    public ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    private ShadowActivity.PermissionsRequest asked;
    private int toasts;
    private int notifications;
    private int badge;
    private static final String LAUNCHER = "com.android.launcher3";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostRunner.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            call(line);
        }
    }

    /** Starts the app as Android does: the manifest's Application, its launcher activity, React's modules. */
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        grantInstallPermissions();
        // The phone has Bluetooth LE, turned on, and a launcher.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        installLauncher();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int layout = content == null ? 0 : content.getSourceLayoutResId();
        context = new ReactApplicationContext(app);
        context.setCurrentActivity(activity);
        context.output("started " + launcher.getSimpleName()
                + (layout == 0 ? "" : " " + app.getResources().getResourceEntryName(layout)));
        for (ReactPackage reactPackage : ((ReactApplication) app).getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        context.output("modules " + String.join(" ", modules.keySet()));
        settle();
    }

    /** One input line: a call of a module's method, or an "@" line for another host. */
    public void call(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        try {
            if (parts[0].startsWith("@")) {
                host(parts[0].substring(1), rest);
            } else {
                invoke(parts[0], new JSONArray(rest.isEmpty() ? "[]" : rest));
            }
        } catch (InvocationTargetException e) {
            context.output("error " + e.getCause());
        } catch (Exception e) {
            context.output("error " + e);
        }
        settle();
    }

    private void host(String command, String rest) throws Exception {
        switch (command) {
            case "wait":
                long left = Long.parseLong(rest);
                while (left > 0) {
                    long step = Math.min(50, left);
                    Thread.sleep(step);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                    report();
                    left -= step;
                }
                break;
            case "grant":
                grant();
                break;
            case "reader":
                reader(rest.split("\\s+"));
                break;
            case "launcher":
                context.output("launcher badge " + badge);
                break;
            default:
                context.output("error unknown host line @" + command);
        }
    }

    /** Plays a Mobile Keys reader near the phone: "opened", "closed <status payload in hex>", "failed". */
    private void reader(String[] words) {
        ReaderConnectionController phone = MobileKeysApi.getInstance().getReaderConnectionController();
        Reader reader = new Reader("reader");
        switch (words[0]) {
            case "opened":
                phone.readerOpened(reader);
                break;
            case "closed":
                phone.readerClosed(reader, words.length > 1 ? hex(words[1]) : new byte[0]);
                break;
            case "failed":
                phone.readerFailed(reader);
                break;
            default:
                throw new IllegalArgumentException("@reader opened|closed <hex>|failed");
        }
        context.output("reader " + words[0] + " (phone: scanning " + (phone.isScanning() ? "on" : "off")
                + ", HCE " + (phone.isHceEnabled() ? "on" : "off") + ")");
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Plays the home screen: a launcher app whose receiver takes badge counts. ShortcutBadger picks
     * its badger by the home app's package; it has none of its own for this one, so its default
     * badger broadcasts the count to the receivers that take it.
     */
    private void installLauncher() {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Launcher");
        pm.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(home, homeFilter);
        ComponentName receiver = new ComponentName(LAUNCHER, LAUNCHER + ".BadgeReceiver");
        pm.addReceiverIfNotPresent(receiver);
        IntentFilter badges = new IntentFilter("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
        badges.addAction("android.intent.action.BADGE_COUNT_UPDATE");
        pm.addIntentFilterForReceiver(receiver, badges);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badge = intent.getIntExtra("badge_count", 0);
            }
        }, badges, Context.RECEIVER_EXPORTED);
    }

    /** Answers the last permission request as the user would: granted, handed to the activity. */
    private void grant() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            context.output("error no permission request to answer");
            return;
        }
        answered = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        context.output("granted " + String.join(" ", request.requestedPermissions));
    }

    private void invoke(String target, JSONArray args) throws Exception {
        int dot = target.indexOf('.');
        NativeModule module = modules.get(target.substring(0, dot));
        if (module == null) {
            throw new IllegalArgumentException("no module " + target.substring(0, dot));
        }
        String name = target.substring(dot + 1);
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                int next = 0;
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == Callback.class) {
                        values[i] = (Callback) (Object... result) ->
                                context.output("callback " + ReactApplicationContext.toJson(result));
                    } else if (types[i] == Promise.class) {
                        values[i] = new Promise() {
                            @Override
                            public void resolve(Object value) {
                                context.output("resolve " + ReactApplicationContext.toJson(value));
                            }

                            @Override
                            public void reject(String code, Throwable error) {
                                context.output("reject " + code + " " + error);
                            }
                        };
                    } else {
                        values[i] = argument(types[i], args, next++);
                    }
                }
                method.invoke(module, values);
                return;
            }
        }
        throw new IllegalArgumentException("no @ReactMethod " + target);
    }

    private static Object argument(Class<?> type, JSONArray args, int index) throws Exception {
        if (args.isNull(index)) return null;
        if (type == int.class || type == Integer.class) return args.getInt(index);
        if (type == double.class || type == Double.class) return args.getDouble(index);
        if (type == boolean.class || type == Boolean.class) return args.getBoolean(index);
        return args.get(index).toString();
    }

    /** Lets the main looper run what is due, then reports what the phone showed or did. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        report();
    }

    private void report() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            context.output("permission request " + String.join(" ", request.requestedPermissions));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            context.output("toast " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        for (int i = notifications; i < posted.size(); i++) {
            Notification n = posted.get(i);
            context.output("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = posted.size();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (shadowOf(vibrator).isVibrating()) {
            long[] pattern = shadowOf(vibrator).getPattern();
            context.output("vibrate " + (pattern != null ? java.util.Arrays.toString(pattern)
                    : shadowOf(vibrator).getMilliseconds() + " ms"));
            vibrator.cancel();
        }
    }

    /** As Android does at install: the manifest's normal permissions are granted, dangerous ones wait. */
    private void grantInstallPermissions() throws Exception {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions == null) {
            return;
        }
        for (String permission : info.requestedPermissions) {
            if (!DANGEROUS.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
    }

    /** Android's runtime (dangerous) permissions among those an app of this kind asks for. */
    private static final List<String> DANGEROUS = List.of(
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.POST_NOTIFICATIONS",
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR",
            "android.permission.CAMERA",
            "android.permission.READ_PHONE_STATE");
}
