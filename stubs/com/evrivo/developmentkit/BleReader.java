// Stand-in for a BLE card reader (there is no radio here): advertises as ARCblue readers do, serves
// GATT service 5301 (4301 write, 4302 command, 4303 data, 4304 control) on Robolectric's shadow
// GATT and answers a keyed session with the SDK's own crypto, from the card key it is given.
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class BleReader extends BluetoothGattCallback {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    // Time the radio takes to carry one GATT event.
    private static final int LATENCY_MS = 15;
    private static final int ADVERTISING_MS = 100;

    private final BluetoothDevice device;
    private final byte[] content;
    private final String key;
    private final int rssi;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic command;
    private final BluetoothGattCharacteristic data;
    private final BluetoothGattCharacteristic control;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inRange = true;
    private boolean rejectNext;
    private long lastAdvertised = -ADVERTISING_MS;

    // The keyed session under way: handshake id, reader challenge, MAC, key and blocks received.
    private boolean keyed;
    private byte handshakeId;
    private byte[] pending;
    private byte[] previous;
    private byte[] derivedKey;
    private String sessionId;
    private int blocks;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * @param content the ten content bytes of the advertisement (see BleDevice)
     * @param key     the card key the reader was installed with
     */
    public BleReader(String address, byte[] content, String key, int rssi) {
        this.device = ShadowBluetoothDevice.newInstance(address);
        this.content = content.clone();
        this.key = key;
        this.rssi = rssi;
        service = new BluetoothGattService(UUID.fromString("00005301" + BASE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = characteristic("00004301", BluetoothGattCharacteristic.PROPERTY_WRITE);
        command = characteristic("00004302", BluetoothGattCharacteristic.PROPERTY_READ);
        data = characteristic("00004303", BluetoothGattCharacteristic.PROPERTY_READ);
        control = characteristic("00004304", BluetoothGattCharacteristic.PROPERTY_READ);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{write, command, data, control}) {
            service.addCharacteristic(c);
        }
        data.setValue(new byte[16]);
        control.setValue(new byte[2]);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * A reader installed with the key and site of the phone's card, in the given mode (content
     * byte 6): 0x11 hands-free (primary, tap authorized), 0x18 tap-tap (refreshable, tap
     * authorized), 0 remote buttons only.
     */
    public static BleReader forCard(Vcard card, int kind, int mode, String address) {
        byte[] site = ByteUtils.hexToBytes(card.getSiteCode());
        byte[] serial = ByteUtils.copyRange(ByteUtils.hexToBytes(address.replace(":", "")), 4, 2);
        // Kind, version 7, site code, remote buttons 1 and 2, awaiting a key, mode, frames from
        // -70 dBm, serial number.
        byte[] content = {(byte) kind, 7, site[0], site[1], 0x03, 0x04, (byte) mode, (byte) -70, serial[0], serial[1]};
        return new BleReader(address, content, card.getPrimaryData(), -60);
    }

    private static BluetoothGattCharacteristic characteristic(String prefix, int properties) {
        return new BluetoothGattCharacteristic(UUID.fromString(prefix + BASE), properties,
                (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0
                        ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    public String getName() {
        return "ARCblue " + ByteUtils.bytesToHex(ByteUtils.copyRange(content, 8, 2), false);
    }

    /** The advertisement: flags, 16-bit service 0x5301, manufacturer data 0xBC 0x51 + content, name; zero-padded. */
    public byte[] advertisement() {
        byte[] record = new byte[62];
        byte[] used = ByteUtils.concatAll(
                new byte[]{2, 0x01, 0x06},
                new byte[]{3, 0x03, 0x01, 0x53},
                new byte[]{13, (byte) 0xFF, (byte) 0xBC, 0x51}, content,
                new byte[]{8, 0x09}, "ARCblue".getBytes());
        System.arraycopy(used, 0, record, 0, used.length);
        return record;
    }

    /**
     * Sends one advertisement, at most every 100 ms, to the scans whose filters it passes.
     */
    public void advertise() {
        long now = SystemClock.elapsedRealtime();
        if (!inRange || now - lastAdvertised < ADVERTISING_MS) {
            return;
        }
        lastAdvertised = now;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                passes |= filter.matches(result);
            }
            ScanCallback callback = scan.scanCallback();
            if (passes && callback != null) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The next key presented is refused. */
    public void rejectNextKey() {
        rejectNext = true;
    }

    /** Out of range: no more advertisements, and a link drops. */
    public void goAway() {
        inRange = false;
        if (gatt != null && shadowOf(gatt).isConnected()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private void onNewGattConnection(final BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(this);
        shadowOf(newGatt).addDiscoverableService(service);
        keyed = false;
        main.postDelayed(() -> {
            if (inRange) {
                shadowOf(newGatt).notifyConnection(device.getAddress());
            } else {
                // GATT_ERROR (133): the connection attempt failed.
                deliver(newGatt, () -> app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            }
        }, 4 * LATENCY_MS);
    }

    /** Events reach the app later, as from the radio, and none after the app closed the link. */
    private void deliver(final BluetoothGatt on, final Runnable event) {
        main.postDelayed(() -> {
            if (!shadowOf(on).isClosed()) {
                event.run();
            }
        }, LATENCY_MS);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            keyed = false;
        }
        deliver(g, () -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        deliver(g, () -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        deliver(g, () -> app.onCharacteristicRead(g, ch, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
        receive(ch.getValue());
        deliver(g, () -> app.onCharacteristicWrite(g, ch, status));
    }

    /**
     * A write to 4301 is [command, id, body]: the handshake (body is the phone's nonce), a key
     * refusal (id 0xFD), a chained block of the card, or the closing MAC.
     */
    private void receive(byte[] value) {
        byte cmd = value[0];
        byte id = value[1];
        byte[] body = ByteUtils.copyRange(value, 2, value.length - 2);
        if (id == (byte) 0xFD) {
            // The phone found our MAC wrong for this card: it may try its next card.
            keyed = false;
            control.setValue(new byte[]{cmd, 0});
        } else if (!keyed) {
            handshake(cmd, id, body);
        } else if (blocks > 0 && id == (byte) (handshakeId + 2 * blocks)) {
            close(cmd, id, body);
        } else {
            // The reader's copy of the chain: decrypt, then XOR with the previous ciphertext.
            byte[] plain = ByteUtils.xor(CryptoUtil.decrypt(derivedKey, body), previous);
            previous = body;
            received.write(plain, 0, plain.length);
            blocks++;
            command.setValue(new byte[]{cmd, (byte) (handshakeId + 1 + 2 * (blocks - 1) + 1)});
        }
    }

    private void handshake(byte cmd, byte id, byte[] nonce) {
        keyed = true;
        handshakeId = id;
        blocks = 0;
        received.reset();
        pending = ByteUtils.randomBytes(16);
        previous = pending;
        data.setValue(pending);
        sessionId = ByteUtils.bytesToHex(CryptoUtil.computeMac(key, new byte[]{cmd}), false);
        // The phone draws its next nonce for our answer: the one it sent, plus 1.
        byte[] next = nonce.clone();
        NonceSource.increment(next);
        byte[] challenge = CryptoUtil.computeMac(sessionId, ByteUtils.concat(next, pending));
        derivedKey = KeyDerivation.derive(sessionId, challenge);
        command.setValue(ByteUtils.concat(new byte[]{cmd, (byte) (id + 1)}, challenge));
    }

    private void close(byte cmd, byte id, byte[] mac) {
        byte[] output = received.toByteArray();
        boolean accepted = Arrays.equals(mac, CryptoUtil.computeMac(sessionId, ByteUtils.concat(pending, output)))
                && !rejectNext;
        rejectNext = false;
        keyed = false;
        byte[] answer = ByteUtils.concat(new byte[]{(byte) (accepted ? 1 : 0)}, output);
        command.setValue(ByteUtils.concat(new byte[]{cmd, (byte) (id + 1)}, CryptoUtil.computeMac(sessionId, answer)));
        control.setValue(new byte[]{cmd, 0});
    }
}
