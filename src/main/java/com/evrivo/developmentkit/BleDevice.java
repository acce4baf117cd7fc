/*
 * Holds the latest advertisement of one reader, plus counters, and decodes the ten content bytes
 * on every getter call. updateFrom runs on each advertisement: it refreshes signal, content and
 * last-seen time, and counts beacons and frames. prepareConnect, storeData and getPendingBytes
 * carry reader data through a connection; release then resets the counters and wipes that data.
 * clone gives a snapshot whose content array is separate from the original's.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

/**
 * A reader found while scanning. The ten content bytes of its advertisement are:
 * 0 kind, 1 firmware version, 2-3 site code, 4 remote buttons (one bit per button),
 * 5 reader state (0x04 awaiting a key, bit 1 refresh requested, bit 3 reader-initiated sessions),
 * 6 mode (bit 0 primary, 1 secondary, 2 non-preferred, 3 refreshable, 4 tap authorized),
 * 7 the lowest RSSI that counts as a frame (signed), 8-9 serial number.
 */
final class BleDevice implements Cloneable {

    // A reader not heard from for this long is no longer available.
    private static final long AVAILABLE_MILLIS = 3000;

    /**
     * Bit 1 of byte 5, refreshed on every updateFrom.
     */
    boolean refreshRequested;

    private BluetoothDevice device;
    private int rssi;
    private byte[] content;
    private int beaconCount;
    private int frameCount;
    private long lastSeen;
    private byte[] pendingBytes;

    BleDevice(Context context, BluetoothDevice device, int rssi, byte[] content, ArcBlue arcBlue) {
        // The founding advertisement goes through updateFrom, so a new device starts with one
        // beacon counted.
        updateFrom(device, rssi, content);
    }

    BluetoothDevice getDevice() {
        return device;
    }

    String getAddressKey() {
        return device.getAddress();
    }

    /**
     * Records one more advertisement. It counts as a beacon, and as a frame when its signal
     * reaches the reader's frame threshold.
     */
    void updateFrom(BluetoothDevice device, int rssi, byte[] content) {
        this.device = device;
        this.rssi = rssi;
        this.content = content;
        this.lastSeen = SystemClock.elapsedRealtime();
        // content needs at least eight bytes for indexes 5 and 7 here, and ten for the getters.
        this.refreshRequested = ByteUtils.isBitSet(content[5], 1);
        beaconCount++;
        // content[7] is signed, so 0xB5 means -75: rssi -70 counts as a frame and -80 does not.
        if (rssi >= content[7]) {
            frameCount++;
        }
    }

    int getRssi() {
        return rssi;
    }

    int getKind() {
        return content[0] & 0xFF;
    }

    int getVersion() {
        return content[1] & 0xFF;
    }

    String getSiteCode() {
        // Bytes 2 and 3 as four lowercase hex characters: 0x1A, 0x2B give "1a2b".
        return ByteUtils.bytesToHex(ByteUtils.copyRange(content, 2, 2), false);
    }

    int getBeaconCount() {
        return beaconCount;
    }

    int getFrameCount() {
        return frameCount;
    }

    byte getCurrentState() {
        return content[5];
    }

    boolean isReady() {
        // The whole byte is compared, so 0x06, with bit 1 also set, is not ready.
        return getCurrentState() == 0x04;
    }

    boolean isActive() {
        return ByteUtils.isBitSet(content[5], 3);
    }

    boolean isPrimary() {
        return ByteUtils.isBitSet(content[6], 0);
    }

    boolean isSecondary(Context context) {
        return ByteUtils.isBitSet(content[6], 1);
    }

    boolean isNonPreferred(Context context) {
        return ByteUtils.isBitSet(content[6], 2);
    }

    boolean isRefreshable(Context context) {
        return ByteUtils.isBitSet(content[6], 3);
    }

    boolean isAuthorized() {
        return ByteUtils.isBitSet(content[6], 4);
    }

    boolean isAvailable() {
        // elapsedRealtime does not jump when the wall clock changes, so the 3000 ms window holds.
        return SystemClock.elapsedRealtime() - lastSeen < AVAILABLE_MILLIS;
    }

    /**
     * Available readers come first, the stronger signal first among them.
     */
    int priority(Context context) {
        // At -60 dBm an available reader scores 196, at -80 it scores 176. Any RSSI above -256
        // keeps available readers above unavailable ones, which score 0.
        return isAvailable() ? 256 + rssi : 0;
    }

    boolean matchesCard(Vcard vcard) {
        return vcard != null && vcard.getSiteCode() != null
                && vcard.getSiteCode().equalsIgnoreCase(getSiteCode());
    }

    // True when the reader has the remote button of this number.
    boolean matchesRemoteButton(byte button) {
        // Byte 4 has eight bits, so only buttons 0 to 7 can match; button 2 tests bit 2 (0x04).
        return button >= 0 && button < 8 && ByteUtils.isBitSet(content[4], button);
    }

    String getDisplayName(Context context) {
        // Uses serial bytes 8 and 9 as lowercase hex.
        return "ARCblue " + ByteUtils.bytesToHex(ByteUtils.copyRange(content, 8, 2), false);
    }

    // Called when the link comes up: no reader data is held yet.
    void prepareConnect() {
        // A fresh 16-byte zero buffer replaces whatever was held before.
        pendingBytes = new byte[16];
    }

    void storeData(byte[] data) {
        // storeData keeps a copy, so later changes to the caller's array do not reach it, and
        // wiping it in release does not touch the caller's array; null clears it.
        pendingBytes = data == null ? null : data.clone();
    }

    byte[] getPendingBytes() {
        return pendingBytes;
    }

    /**
     * Once a connection is over, the reader must be heard again before the next attempt.
     */
    void release() {
        beaconCount = 0;
        frameCount = 0;
        if (pendingBytes != null) {
            ByteUtils.zeroize(pendingBytes);
        }
        pendingBytes = null;
    }

    @Override
    public BleDevice clone() {
        try {
            BleDevice copy = (BleDevice) super.clone();
            // super.clone copies fields shallowly: content is cloned, but device and pendingBytes
            // stay shared, so release on one copy wipes the other's pending bytes.
            copy.content = content.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
