/*
 * Exercises the MobileKeys and NativeUtilsManager bridge modules through HostRunner, comparing the
 * exact lines each group of calls adds. Setup runs in a fixed order: registerEndPoint, then
 * enableScanning, which first only asks for coarse location, then "@grant", then enableScanning
 * again, which starts scanning. With scanning on, "@reader" lines play a reader opening and
 * closing. The close payload decides between the disconnect event and the failure event with its
 * code.
 */
package com.mellarel.app.pacific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.calendarevents.CalendarEventsPackage;
import com.facebook.react.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileKeysTest {
    /**
     * Prefix of every MobileKeys event line; each test appends the rest of the JSON.
     */
    private static final String EVENT = "MobileKeysEvents {\"name\":";
    /**
     * A field initializer gives each test its own host, since JUnit makes a new instance for each
     * test method.
     */
    private final HostRunner host = new HostRunner();

    @Before
    public void start() throws Exception {
        host.start();
    }

    private List<String> call(String... lines) throws Exception {
        int from = host.context.lines.size();
        for (String line : lines) {
            host.call(line);
        }
        // Copied so the result does not change as later lines are recorded.
        return new ArrayList<>(host.context.lines.subList(from, host.context.lines.size()));
    }

    private void setUpAndScan() throws Exception {
        call("MobileKeys.registerEndPoint [\"ABC-123\"]", "MobileKeys.enableScanning []", "@grant",
                "MobileKeys.enableScanning []");
    }

    @Test
    public void endpointSetupThenScanningOpensReaderWithPermissionAskedFirst() throws Exception {
        // lastRequestCode is static; it is set to -1 first so the later check for 10 proves this
        // test's request set it.
        CalendarEventsPackage.lastRequestCode = -1;
        // getStatus answers through a callback with a null error and "ON".
        assertEquals(List.of("callback [null,\"ON\"]"), call("MobileKeys.getStatus []"));
        assertEquals(List.of("resolve true", EVENT + "\"mobileKeysDidSetupEndpoint\"}"),
                call("MobileKeys.registerEndPoint [\"ABC-123\"]"));
        assertEquals(List.of("resolve true", "resolve [null]"),
                call("MobileKeys.isEndpointSetup []", "MobileKeys.getSeosKeys []"));
        assertEquals(List.of("resolve true", EVENT + "\"mobileKeysDidUpdateEndpoint\"}"),
                call("MobileKeys.setupEndpoint []"));

        // The first enableScanning only requests the permission; after "@grant" the second one
        // posts the notification.
        assertEquals(List.of("permission request android.permission.ACCESS_COARSE_LOCATION",
                        "granted android.permission.ACCESS_COARSE_LOCATION",
                        "notification Pacific: Hold your phone near the reader to unlock"),
                call("MobileKeys.enableScanning []", "@grant", "MobileKeys.enableScanning []"));
        assertEquals(10, CalendarEventsPackage.lastRequestCode);

        // For this close payload the disconnect event carries valueNum OpenedByStaffKey, followed
        // by a 500 ms vibration.
        assertEquals(List.of("reader opened (phone: scanning on, HCE on)",
                        EVENT + "\"mobileKeysDidConnectToReader\"}",
                        "reader closed (phone: scanning on, HCE on)",
                        EVENT + "\"mobileKeysDidDisconnectFromReader\",\"valueNum\":\"OpenedByStaffKey\"}",
                        "vibrate [500]"),
                call("@reader opened", "@reader closed 0101001000000000000000"));
        // After stopScanning an opening is still logged, but with scanning and HCE off and no
        // event.
        assertEquals(List.of("reader opened (phone: scanning off, HCE off)"),
                call("MobileKeys.stopScanning []", "@reader opened"));
    }

    @Test
    public void badgeCountReachesTheLauncher() throws Exception {
        // The count set by changeBageCounter is what "@launcher" reports.
        assertEquals(List.of("launcher badge 7"), call("NativeUtilsManager.changeBageCounter [7]", "@launcher"));
    }

    @Test
    public void payloadWithoutUnlockGivesItsFailureCodeAndEmptyPayloadNothing() throws Exception {
        setUpAndScan();
        // The payload ends in 012C, which is 300, the code carried in the failure event's value.
        List<String> lines = call("@reader closed 010100000000000000012C");
        assertEquals(EVENT + "\"mobileKeysFailDisconnectFromReader\",\"value\":\"300\"}", lines.get(1));
        // lines.get(0) is the close line; the failure vibration is a pattern that starts 0, 400,
        // 400.
        assertTrue(lines.get(2).startsWith("vibrate [0, 400, 400"));
        // A close with no payload only logs the close, with no event or vibration.
        assertEquals(List.of("reader closed (phone: scanning on, HCE on)"), call("@reader closed"));
    }

    @Test
    public void deviceWithoutBluetoothLeIsNotEligible() throws Exception {
        // Without the BLE feature registerEndPoint still resolves true but sends the not-eligible
        // event, and isEndpointSetup then resolves false.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(List.of("resolve true", EVENT + "\"mobileKeysDeviceNotEligible\"}", "resolve false"),
                call("MobileKeys.registerEndPoint [\"ABC-123\"]", "MobileKeys.isEndpointSetup []"));
    }
}
