// Stand-in for React Native's host (it can't run on a JVM): runs the app under Robolectric, creates
// the native modules through the app's ReactPackage and plays the JavaScript side. Each input line is
// one call, "Module.method" and its arguments as a JSON array; lines that begin with "@" play the
// phone's other hosts. Promise results, callbacks and events are printed one line each, and so is
// what the phone shows or does for its user: notifications, toasts, vibrations.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.cardemulation.HostApduService;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.BleReader;
import com.evrivo.developmentkit.Vcard;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.evrivo.developmentkit.CardServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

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
    // Notifications already printed; a notify() that replaces one posts a new object.
    private final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());
    private BleReader bleReader;
    private int readers;
    private HostApduService nfcService;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private byte[] nfcChallenge = new byte[0];
    // The app's background tasks (AsyncTask) run here, each settle() running what was queued.
    private final PausedExecutorService background = new PausedExecutorService();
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
        // The phone keeps the app's storage from one start to the next (Robolectric's is new each run).
        Path phone = Paths.get(System.getProperty("phone.storage", "target/phone"));
        Path data = RuntimeEnvironment.getApplication().getDataDir().toPath();
        copyTree(phone, data);
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            call(line);
        }
        stop();
        copyTree(data, phone);
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Starts the app as Android does: the manifest's Application, its launcher activity, React's modules. */
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work the app queues waits on this paused executor until settle() runs it on
        // the calling thread, so background tasks never overlap the main looper as they would on a
        // phone's thread pool.
        AsyncTask.setDefaultExecutor(background);
        grantInstallPermissions();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The phone has Bluetooth LE, turned on, and a launcher.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Its screen lock is set (the phone is unlocked now).
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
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

    /** The app ends: the services that the phone started for it are destroyed. */
    public void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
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
                    // Time passes in steps of at most 50 ms ("@wait 120" gives 50, 50, 20). The
                    // main looper runs what fell due, the reader advertises and output is reported
                    // only at the end of each step, where on a phone these happen as time flows.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                    if (bleReader != null) {
                        bleReader.advertise();
                    }
                    report();
                    left -= step;
                }
                break;
            case "grant":
                grant();
                break;
            case "ble":
                ble(rest);
                break;
            case "server":
                String[] serverArgs = rest.split("\\s+");
                CardServer server = new CardServer(Integer.parseInt(serverArgs[0]), serverArgs[1]);
                context.output("server http://127.0.0.1:" + server.getPort() + " " + server.size() + " cards");
                break;
            case "job":
                jobs();
                break;
            case "tap":
                tap(rest);
                break;
            case "nfc":
                nfc(rest);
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

    /**
     * An NFC reader held to the phone, met as Android's NFC stack meets it: a SELECT by AID binds the
     * service whose aid-filter holds that AID (6A82 when none does), other APDUs go to the bound
     * service (6F00 before a select); "off" takes the reader away: link loss, the service unbound.
     * "key <card key>" sends the reader's answer to the card's last challenge (the select of a card
     * answers 16 challenge bytes and 9000): CMAC(SHA-256(card key)[0..16], site ‖ challenge).
     */
    private void nfc(String rest) throws Exception {
        Intent intent = new Intent(HostApduService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // Only the first HCE service the package declares is looked up, and only its aid-filter
        // tags are read. Android routes a SELECT among all registered services and also honours
        // aid-prefix filters, which are ignored here.
        ServiceInfo info = app.getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
        if (rest.equals("off")) {
            if (nfcService != null) {
                nfcService.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
                nfcService.onDestroy();
                nfcService = null;
            }
            context.output("nfc off");
            return;
        }
        HexFormat hex = HexFormat.of().withUpperCase();
        if (rest.startsWith("key ")) {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(rest.substring(4).trim().getBytes(StandardCharsets.UTF_8));
            CMac mac = new CMac(AESEngine.newInstance());
            mac.init(new KeyParameter(key, 0, 16));
            mac.update(nfcChallenge, 0, nfcChallenge.length);
            byte[] proof = new byte[16];
            mac.doFinal(proof, 0);
            rest = hex.formatHex(proof);
        }
        byte[] apdu = hex.parseHex(rest);
        String aid = apdu.length > 5 && apdu[0] == 0 && apdu[1] == (byte) 0xA4 && apdu[2] == 4
                && apdu.length >= 5 + (apdu[4] & 0xFF) ? hex.formatHex(apdu, 5, 5 + (apdu[4] & 0xFF)) : null;
        List<String> aids = new ArrayList<>();
        XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), HostApduService.SERVICE_META_DATA);
        for (int event = xml.next(); event != XmlResourceParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlResourceParser.START_TAG && xml.getName().equals("aid-filter")) {
                aids.add(xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));
            }
        }
        byte[] answer;
        // Filter names are compared as written against the upper-case hex of the selected AID, so
        // a filter written in lower case never matches here, while Android matches AIDs without
        // regard to case.
        if (aid != null && !aids.contains(aid)) {
            answer = new byte[]{0x6A, (byte) 0x82};
        } else if (aid == null && nfcService == null) {
            answer = new byte[]{0x6F, 0x00};
        } else {
            if (nfcService == null) {
                nfcService = (HostApduService) Robolectric.buildService(
                        Class.forName(info.name).asSubclass(Service.class), intent).create().get();
            }
            // A null return is printed as "no answer" and ends the exchange. On Android the
            // service may answer later through sendResponseApdu, which nothing here picks up.
            answer = nfcService.processCommandApdu(apdu, null);
            if (apdu.length == 4 && apdu[0] == (byte) 0xA0 && answer != null && answer.length == 18) {
                nfcChallenge = Arrays.copyOfRange(apdu, 1, 19); // the site bytes, then the challenge
                System.arraycopy(answer, 0, nfcChallenge, 2, 16);
            }
        }
        context.output("nfc " + (answer == null ? "no answer" : hex.formatHex(answer)));
    }

    /**
     * The time for the scheduled jobs has come: as JobScheduler does, each pending job's service is
     * created and started; then whether it finished, and each job scheduled again.
     */
    private void jobs() throws Exception {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> due = scheduler.getAllPendingJobs();
        if (due.isEmpty()) {
            context.output("job none scheduled");
        }
        // "@job" runs every pending job at once, whatever its constraints, delay or period, where
        // Android's JobScheduler waits until those are met. onStopJob is never called.
        for (JobInfo job : due) {
            context.output("job " + job.getId() + " " + job.getService().getClassName());
            JobService service = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
            settle();
            context.output("job " + job.getId() + (shadowOf(service).getIsJobFinished() ? " finished" : " running"));
            JobInfo next = scheduler.getPendingJob(job.getId());
            if (next != null && next != job) {
                context.output("job " + job.getId() + " scheduled again, every " + next.getIntervalMillis() + " ms");
            }
        }
    }

    /**
     * A BLE reader (stubs' BleReader): "reader" brings a hands-free one in range ("reader tap": one
     * for a tap-tap and its remote buttons, "reader remote": its remote buttons only), installed
     * with the site and key of the phone's first card, advertising while time passes; "reject"
     * makes it refuse the next key; "gone" takes it out of range.
     */
    private void ble(String rest) {
        String[] words = rest.split("\\s+");
        if (words[0].equals("reader")) {
            List<Vcard> cards = ArcBlue.getInstance(app).getVcardList();
            if (cards == null || cards.isEmpty()) {
                context.output("error no card to install a reader with");
                return;
            }
            String mode = words.length > 1 ? words[1] : "";
            bleReader = BleReader.forCard(cards.get(0), 2, mode.equals("remote") ? 0 : mode.equals("tap") ? 0x18 : 0x11,
                    String.format("F0:51:BC:53:01:%02X", ++readers));
            context.output("ble " + bleReader.getName() + " in range");
        } else if (bleReader == null) {
            context.output("error no reader in range");
        } else if (words[0].equals("reject")) {
            bleReader.rejectNextKey();
            context.output("ble " + bleReader.getName() + " refuses the next key");
        } else if (words[0].equals("gone")) {
            bleReader.goAway();
            context.output("ble " + bleReader.getName() + " gone");
            bleReader = null;
        } else {
            context.output("error unknown @ble " + rest);
        }
    }

    /** Plays a Mobile Keys reader near the phone: "opened", "closed <status payload in hex>", "failed". */
    private void reader(String[] words) {
        ReaderConnectionController phone = MobileKeysApi.getInstance().getReaderConnectionController();
        Reader reader = new Reader();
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
                        // Every invocation of the callback prints a line, while in React Native a
                        // callback passed from JavaScript may be invoked only once.
                        values[i] = (Callback) (Object... result) ->
                                context.output("callback " + ReactApplicationContext.toJson(result));
                    } else if (types[i] == Promise.class) {
                        // Every resolve or reject is printed, even after the first. A JavaScript
                        // promise settles once, so on React Native the later calls have no effect.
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
                // The method runs on this thread, the one that drives the main looper, while React
                // Native runs module methods on its own native-modules thread.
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
        // Any other parameter type gets the argument's text, so a JSON object or array arrives as
        // a String rather than as the ReadableMap or ReadableArray React Native passes. An index
        // past the array's end counts as null: ["a"] for (String, String) gives "a" and null.
        return args.get(index).toString();
    }

    /**
     * Lets the main looper run what is due (within a millisecond) and the background tasks it queued,
     * until both are done, then reports what the phone showed or did.
     */
    public void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        } while (background.runAll() > 0 || startServices());
        report();
    }

    /** A service the app asked to start, created (once) and started as Android does. */
    private boolean startServices() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
                context.output("service " + name.substring(name.lastIndexOf('.') + 1));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The start id passed is the number of distinct services started so far, so starting
        // service A twice gives id 1 both times. Android gives each start of a service a new,
        // increasing id.
        service.withIntent(intent).startCommand(0, services.size());
        return true;
    }

    /**
     * The phone's accelerometer under a finger, samples 5 ms apart at rest (0, 0, 9.81) around the
     * taps: a tap-tap (the second tap 75 ms after the first has settled), "single" one tap, "soft"
     * a tap-tap at half strength, "fast" one whose second tap follows as soon as the first has
     * settled; then a second at rest. A reader in range goes on advertising.
     */
    private void tap(String rest) throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (shadowOf(sensors).getListeners().isEmpty()) {
            context.output("tap no accelerometer listener");
            return;
        }
        float scale = rest.contains("soft") ? 0.5f : 1f;
        float[][] tap = {{2.6f, -2f, 6.75f}, {-2f, 1.3f, -7.55f}, {1.3f, -0.65f, 2.85f}};
        boolean fast = rest.contains("fast");
        for (int i = 0; i < 30; i++) sample(sensors, accelerometer, 5, 0, 0, 0);
        for (int t = rest.contains("single") ? 1 : 0; t < 2; t++) {
            for (float[] d : tap) sample(sensors, accelerometer, 5, d[0] * scale, d[1] * scale, d[2] * scale);
            for (int i = t == 0 && fast ? 5 : 10; i > 0; i--) sample(sensors, accelerometer, 5, 0, 0, 0);
            if (t == 0 && !fast) sample(sensors, accelerometer, 75, 0, 0, 0);
        }
        for (int i = 0; i < 50; i++) sample(sensors, accelerometer, 20, 0, 0, 0);
    }

    private void sample(SensorManager sensors, Sensor sensor, long gap, float x, float y, float z)
            throws InterruptedException {
        Thread.sleep(gap);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap));
        if (bleReader != null) {
            bleReader.advertise();
        }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{x, y, 9.81f + z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        report();
    }

    private void report() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = request;
            context.output("permission request " + String.join(" ", request.requestedPermissions));
        }
        // Only the latest toast's text is printed, once, even if several toasts were shown since
        // the last report.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            context.output("toast " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        for (Notification n : posted) {
            if (notifications.add(n)) {
                context.output("notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (shadowOf(vibrator).isVibrating()) {
            long[] pattern = shadowOf(vibrator).getPattern();
            context.output("vibrate " + (pattern != null ? java.util.Arrays.toString(pattern)
                    : shadowOf(vibrator).getMilliseconds() + " ms"));
            // The vibration is cancelled once it is printed, so each one is reported once and a
            // repeating pattern stops here, where a phone would go on vibrating.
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
            // This fixed list alone decides which permissions wait for the user. Any runtime
            // permission not on it (RECORD_AUDIO, for one) is granted at install here, unlike on
            // Android.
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
