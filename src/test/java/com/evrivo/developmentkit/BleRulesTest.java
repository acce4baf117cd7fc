/*
 * Robolectric tests of how scanning picks and runs readers. They cover which advertisements add a
 * device, how many beacons a reader kind needs, priority and preference between readers, a wrong
 * card key, a reader lost mid-session, connection retries, and the nonce and frame-progress
 * helpers. Each test starts scanning through BleJobTest.scanning, takes ArcBlue's first card, and
 * advertises BleReader instances built from it.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.facebook.react.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    private HostRunner host;
    private Vcard card;

    @Before
    public void start() throws Exception {
        host = BleJobTest.scanning();
        // The first stored card supplies the site code and key that the readers below are built
        // from.
        card = ArcBlue.getInstance(host.app).getVcardList().get(0);
    }

    @After
    public void stop() {
        ArcBlue.setActive(true); // statics outlive the test
        host.stop();
    }

    private BleReader reader(int kind, String key, int rssi, String address) {
        byte[] site = ByteUtils.hexToBytes(card.getSiteCode());
        // Byte 0 is the reader kind and bytes 2 and 3 are the card's site code decoded from hex;
        // the key and RSSI go to BleReader separately.
        return new BleReader(address, new byte[]{(byte) kind, 7, site[0], site[1], 3, 4, 0x11, -70, 1, 2}, key, rssi);
    }

    // Lets time pass while the reader advertises.
    private void advertise(BleReader reader, int millis) throws Exception {
        // One advertisement per 100 ms of simulated time, so 1500 ms sends 15.
        for (int t = 0; t < millis; t += 100) {
            reader.advertise();
            host.call("@wait 100");
        }
    }

    private int count(String part) {
        return BleJobTest.after(host, 0, part).size();
    }

    private static byte[] record(byte[]... structures) {
        // Zero-pads the AD structures to a fixed 62 bytes; more than 62 bytes of structures throws
        // in arraycopy.
        byte[] record = new byte[62];
        byte[] used = ByteUtils.concatAll(structures);
        System.arraycopy(used, 0, record, 0, used.length);
        return record;
    }

    @Test
    public void onlyReaderAdvertisementsAddADevice() throws Exception {
        final List<String> found = new ArrayList<>();
        // Collects the address of each new device only; updates and other events are ignored.
        BleDeviceDispatcher.addListener(new BleDeviceListener() {
            public void onNewDeviceFound(BleDevice device) { found.add(device.getAddressKey()); }
            public void onUpdateDeviceFound(BleDevice device) { }
            public void onDeviceConnect(BleDevice device) { }
            public void onDeviceDisconnect(BleDevice device) { }
            public void onStatusUpdate(int status) { }
            public void onOPcodeRead(BleDevice device, byte opcode) { }
        });
        // Each structure starts with its length. Type 0x03 lists 16-bit service UUIDs and 0xFF is
        // manufacturer data, whose first two bytes are the company id.
        byte[] service = {3, 0x03, 0x01, 0x53};
        byte[] maker = {13, (byte) 0xFF, (byte) 0xBC, 0x51, 2, 7, 0, 0, 3, 4, 1, -70, 1, 2};
        byte[] otherMaker = maker.clone();
        otherMaker[3] = 0x52;
        byte[] shortMaker = {12, (byte) 0xFF, (byte) 0xBC, 0x51, 2, 7, 0, 0, 3, 4, 1, -70, 1};
        // The address ends in the record's index, so the expected 00 and 05 mean only the first
        // record and the one with trailing bytes add a device. Another company id byte, a payload
        // one byte short, another service UUID and a missing service are all refused.
        byte[][] records = {
                record(service, maker),
                record(service, otherMaker),
                record(service, shortMaker),
                record(new byte[]{3, 0x03, 0x02, 0x53}, maker),
                record(maker),
                // After the zero padding, nothing is read.
                ByteUtils.concat(record(service, maker), new byte[]{3, 0x03, 0x02, 0x53})};
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (int i = 0; i < records.length; i++) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("F0:51:BC:53:02:0" + i);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(records[i]), -60, 0);
            // Results go straight to the callback of the first active scan, as if the radio had
            // reported them.
            shadowOf(scanner).getActiveScans().get(0).scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        host.call("@wait 300");
        assertEquals(List.of("F0:51:BC:53:02:00", "F0:51:BC:53:02:05"), found);
    }

    @Test
    public void aReaderIsTriedOnlyWithEnoughBeaconsAndFrames() throws Exception {
        // Kind 2 at -80 dBm gets no attempt from 15 advertisements.
        BleReader weak = reader(2, card.getPrimaryData(), -80, "F0:51:BC:53:03:01");
        advertise(weak, 1500);
        assertEquals(0, count("\"status\":4}"));

        // Kind 4 needs 12 beacons, one of them a frame.
        BleReader far = reader(4, card.getPrimaryData(), -60, "F0:51:BC:53:03:02");
        advertise(far, 1000);
        assertEquals(0, count("\"status\":4}"));
        // With 25 advertisements in all the count is met, and the one attempt succeeds with status
        // code 0.
        advertise(far, 1500);
        assertEquals(1, count("\"status\":4}"));
        assertEquals(1, count("\"statusCode\":0"));

        // Available readers first, the stronger first; one not heard for 3 s comes last.
        byte[] content = {2, 7, 0, 0, 3, 4, 1, -70, 1, 2};
        // Same content and different RSSI, built directly so priority can be compared without
        // scanning.
        BleDevice near = new BleDevice(host.app, ShadowBluetoothDevice.newInstance("F0:51:BC:53:03:03"), -50, content, null);
        BleDevice distant = new BleDevice(host.app, ShadowBluetoothDevice.newInstance("F0:51:BC:53:03:04"), -80, content, null);
        assertTrue(near.priority(host.app) > distant.priority(host.app));
        // Advancing the main looper's clock by 3 s with no advertisements drops near's priority to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        assertEquals(0, near.priority(host.app));
    }

    // With a primary and a non-preferred reader both ready, the primary one is tried.
    @Test
    public void primaryReadersAreTriedBeforeNonPreferredOnes() throws Exception {
        BleReader nonPreferred = BleReader.forCard(card, 2, 0x04, "F0:51:BC:53:06:01");
        BleReader primary = BleReader.forCard(card, 2, 0x01, "F0:51:BC:53:06:02");
        // With attempts held off, both readers collect six advertisements. One more from the
        // non-preferred reader then starts the attempt, and it still goes to the primary reader.
        ArcBlue.setActive(false);
        for (int t = 0; t < 600; t += 100) {
            nonPreferred.advertise();
            primary.advertise();
            host.call("@wait 100");
        }
        ArcBlue.setActive(true);
        assertEquals(0, count("\"status\":4}"));
        nonPreferred.advertise();
        while (count("\"status\":4}") == 0) {
            host.call("@wait 50");
        }
        assertEquals("F0:51:BC:53:06:02", ArcBlue.getInstance().manager.connection.device.getAddressKey());
    }

    @Test
    public void aWrongCardKeyFailsTheReadersMacAndEndsWithTheInvalidKeyToast() throws Exception {
        // Twenty advertisements bring one attempt, no completion event, the invalid-key toast once
        // and a closed connection.
        advertise(reader(2, "not the card key", -60, "F0:51:BC:53:04:01"), 2000);
        assertEquals(1, count("\"status\":4}"));
        assertEquals(0, count("\"status\":5}"));
        assertEquals(1, count("toast " + host.app.getString(R.string.toast_invalid_key)));
        assertFalse(ArcBlue.getInstance().manager.connection.isConnected());
    }

    @Test
    public void aReaderGoneMidSessionEndsItFreesTheDeviceAndScanningGoesOn() throws Exception {
        host.call("@ble reader");
        while (count("\"status\":4}") == 0) {
            host.call("@wait 50");
        }
        // A short wait lets the connection come up before it is checked.
        host.call("@wait 100");
        GattSessionManager connection = ArcBlue.getInstance().manager.connection;
        assertTrue(connection.isConnected());
        host.call("@ble gone");
        host.call("@wait 500");
        // After the reader goes, no completion is reported and the connection is neither up nor
        // pending. The device's beacon count is reset, and the first active scan still runs in
        // low-latency mode.
        assertEquals(0, count("\"status\":5}"));
        assertFalse(connection.isConnected() || connection.isConnecting());
        assertEquals(0, connection.device.getBeaconCount());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY,
                shadowOf(scanner).getActiveScans().get(0).scanSettings().getScanMode());
        ArcBlue.getInstance().manager.releaseDevice(null);
    }

    // A reader gone as the attempt starts: each failed connection is tried again, five times,
    // and every client opened is closed.
    @Test
    public void aReaderThatCannotBeReachedIsTriedFiveTimesMoreAndEachClientClosed() throws Exception {
        BleReader reader = reader(2, card.getPrimaryData(), -60, "F0:51:BC:53:05:01");
        // Advertises every 10 ms until the attempt starts, then the reader leaves.
        while (count("\"status\":4}") == 0) {
            reader.advertise();
            host.call("@wait 10");
        }
        reader.goAway();
        host.call("@wait 2000");
        BluetoothDevice device = ArcBlue.getInstance().manager.connection.device.getDevice();
        List<BluetoothGatt> clients = shadowOf(device).getBluetoothGatts();
        // Six GATT clients: the first attempt and five retries, each closed afterwards.
        assertEquals(6, clients.size());
        for (BluetoothGatt client : clients) {
            assertTrue(shadowOf(client).isClosed());
        }
    }

    @Test
    public void nonceSequenceFollowsTheFirstNonceAndFrameSizesCountWholeBlocks() throws Exception {
        NonceSource.prepare(host.app);
        byte[] first = NonceSource.nextNonce();
        // The check expects increment to advance first in place to the nonce that nextNonce
        // returns next.
        NonceSource.increment(first);
        assertArrayEquals(first, NonceSource.nextNonce());

        final int[] progress = new int[2];
        BleDataDispatcher.addListener(new BleDataListener() {
            public void onBlockProgress(int expected, int received) {
                progress[0] = expected;
                progress[1] = received;
            }
            public void onPairReceived(String header, String data) { }
            public void onFrameStart() { }
            public void onPairUpdated(String header, String data) { }
            public void onVcardReceived(Vcard vcard, int phase) { }
            public void onFrameEnd() { }
        });
        BleDataDispatcher.resetAndDispatchStart(host.app);
        // Frame bytes {0, 144} give 10 blocks expected and 1 received.
        BleDataDispatcher.dispatchFrame(host.app, new byte[]{0, (byte) 144});
        host.call("@wait 10");
        assertArrayEquals(new int[]{10, 1}, progress);
    }
}
