/*
 * Robolectric tests that drive the SDK through HostRunner text commands: calls written as
 * "Module.method [args]" and @-prefixed steps such as @grant, @ble and @wait. scanning clears
 * process statics and replays the start-up calls. Checks search the host's recorded output lines,
 * using a saved line count to look only at events after a step. BleRulesTest reuses scanning and
 * after.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import com.facebook.react.HostRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class BleJobTest {
    private HostRunner host;

    /**
     * Statics outlive a test: the singletons bound to the last test's Application and the download
     * listeners of its modules are dropped, as a new process would.
     */
    static void newProcess() throws Exception {
        // Each class's private static field named instance is set to null by reflection, so no
        // singleton from an earlier test survives; renaming any of these fields makes setup throw
        // NoSuchFieldException.
        for (Class<?> type : new Class<?>[]{ArcBlue.class, ActiveCard.class, ReaderScanner.class, GattSessionManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field listeners = VcardOnlineDispatcher.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        listeners.set(null, null);
    }

    static HostRunner scanning() throws Exception {
        newProcess();
        HostRunner host = new HostRunner();
        host.start();
        // Order matters: the instance and bridge come up, permissions are granted and fetched, and
        // startScan runs last.
        for (String line : new String[]{"STiDModule.startBlueInstance []", "STiDModule.initSTiDBridge []",
                "@grant", "STiDModule.getPermissions []", "STiDModule.startScan []"}) {
            host.call(line);
        }
        return host;
    }

    /**
     * Matching is by substring, so a part such as "\"status\":4}" picks events by their closing
     * status field; from is an index into the line log.
     */
    static List<String> after(HostRunner host, int from, String part) {
        List<String> found = new ArrayList<>();
        List<String> lines = host.context.lines;
        for (int i = from; i < lines.size(); i++) {
            if (lines.get(i).contains(part)) {
                found.add(lines.get(i));
            }
        }
        return found;
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void readerInRangeIsAuthenticatedThenRefusesAKeyAndScanStops() throws Exception {
        host = scanning();
        assertTrue(host.context.lines.contains("STiDEvents {\"status\":\"scanning\"}"));

        // @wait 3000 lets the reader session run to its end before the log is searched.
        host.call("@ble reader");
        host.call("@wait 3000");
        List<String> detected = after(host, 0, "\"status\":4}");
        assertTrue(detected.get(0).contains("\"isCsn\":true") && detected.get(0).contains("\"mode\":2"));
        List<String> complete = after(host, 0, "\"status\":5}");
        assertEquals(1, complete.size());
        assertTrue(complete.get(0).contains("\"statusMessage\":\"Authentication Successful\",\"RSSI\":-60,\"statusCode\":0"));
        assertEquals(1, after(host, 0, "notification null: Hold your phone near the reader").size());

        // Only lines after this mark count, so the first session's result is not matched again.
        int mark = host.context.lines.size();
        host.call("@ble reject");
        host.call("@wait 6000");
        assertTrue(after(host, mark, "\"status\":5}").get(0).contains("\"statusMessage\":\"Bad Key\",\"RSSI\":-60,\"statusCode\":1"));

        host.call("STiDModule.stopScan []");
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    @Test
    public void remoteButtonOpensAReaderAndVibrates() throws Exception {
        host = scanning();
        host.call("STiDModule.refreshList []");
        // The reader id comes from the first list event (status 1); \w+ stops at the closing
        // quote.
        Matcher id = Pattern.compile("\"id\":\"(\\w+)\"").matcher(after(host, 0, "\"status\":1}").get(0));
        assertTrue(id.find());
        host.call("@ble reader remote");
        host.call("@wait 1000");
        // A reader advertising in remote mode starts no attempt on its own within a second.
        assertEquals(0, after(host, 0, "\"status\":4}").size());

        int mark = host.context.lines.size();
        host.call("STiDModule.buttonRemotePress [\"" + id.group(1) + "\", 1]");
        // The vibrate line containing 80 is checked before any wait; the session events follow
        // after it.
        assertTrue(after(host, mark, "vibrate").get(0).contains("80"));
        host.call("@wait 2000");
        assertTrue(after(host, mark, "\"status\":4}").get(0).contains("\"mode\":1"));
        assertTrue(after(host, mark, "\"status\":5}").get(0).contains("\"statusCode\":0"));
    }
}
