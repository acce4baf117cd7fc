/*
 * Tests the tap-tap gesture service that the SDK's start launches. near leaves a HostRunner
 * scanning with a reader in range, and tap returns only the lines one gesture adds, so each
 * assertion sees that gesture's effects alone. A tap-tap near a tap reader opens it with an 80 ms
 * vibration. Weak or single gestures add nothing until sensitivity is raised. Without an
 * authorized reader, or with the setting off, no accelerometer listener exists. The host is kept
 * in a field so stop can end it.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.HostRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaptapServiceTest {
    private HostRunner host;

    @After
    public void stop() {
        host.stop();
    }

    /** The SDK's start (which starts the tap service), then a reader in range. */
    static HostRunner near(String reader) throws Exception {
        // statusBusy is static and outlives a test, so it is cleared before the host starts.
        TaptapService.statusBusy = false;
        HostRunner host = BleJobTest.scanning();
        host.call(reader);
        // Host time advances 1000 ms after the reader line, before any gesture is made.
        host.call("@wait 1000");
        return host;
    }

    static List<String> tap(HostRunner host, String gesture) throws Exception {
        int from = host.context.lines.size();
        host.call(gesture);
        // Copied because subList is a view of the host's list, which later lines would change
        // under it.
        return List.copyOf(host.context.lines.subList(from, host.context.lines.size()));
    }

    @Test
    public void tapTapNearAReaderOpensIt() throws Exception {
        host = near("@ble reader tap");
        assertTrue(host.context.lines.contains("service TaptapService"));
        List<String> lines = tap(host, "@tap");
        // In order: the event with mode 5 and status 4, the 80 ms vibration, then the success
        // message.
        assertTrue(lines.get(0).contains("\"mode\":5},\"status\":4}"));
        assertEquals("vibrate [80]", lines.get(1));
        assertTrue(lines.get(2).contains("\"statusMessage\":\"Authentication Successful\""));
    }

    @Test
    public void onlyATapTapAboveTheSensitivityThresholdsCounts() throws Exception {
        host = near("@ble reader tap");
        for (String gesture : new String[]{"@tap single", "@tap soft", "@tap fast"}) {
            // The gesture string is the assertion message, so a failure names the gesture that
            // added lines.
            assertEquals(gesture, List.of(), tap(host, gesture));
        }
        // With sensitivity 9 the same soft tap-tap now vibrates.
        AppSettings.setTaptapSensitivity(host.app, 9);
        assertTrue(tap(host, "@tap soft").contains("vibrate [80]"));
    }

    @Test
    public void noAccelerometerWithoutAnAuthorizedReaderOrWithTapOff() throws Exception {
        host = near("@ble reader remote");
        // A remote reader in range does not get an accelerometer listener registered.
        assertEquals(List.of("tap no accelerometer listener"), tap(host, "@tap"));
        host.call("@ble reader tap");
        host.call("@wait 1000");
        // Even with a tap reader in range, setEnabled(false) leaves no accelerometer listener.
        AppSettings.setEnabled(host.app, false);
        assertEquals(List.of("tap no accelerometer listener"), tap(host, "@tap"));
    }

    // Without the Bluetooth permission the service registers no Bluetooth state receiver, and it
    // ends without unregistering one (Android throws for a receiver that is not registered).
    @Test
    public void withoutTheBluetoothPermissionTheServiceWatchesNoBluetoothState() throws Exception {
        BleJobTest.newProcess();
        host = new HostRunner();
        host.start();
        // Permissions are denied before startBlueInstance, so the service starts without them.
        shadowOf(host.app).denyPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN");
        host.call("STiDModule.startBlueInstance []");
        assertTrue(host.context.lines.contains("service TaptapService"));
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        host.stop();
    }
}
