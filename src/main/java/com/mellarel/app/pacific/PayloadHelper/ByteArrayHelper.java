/*
 * Static readers for the reader status payload; each takes the raw array and reads fixed offsets.
 */
package com.mellarel.app.pacific.PayloadHelper;

/**
 * Reads the status payload that a reader hands back when a connection closes. Its layout, one
 * field per enum beside this class:
 * <pre>
 *   byte 0      access control system  (AccessControlSystem: 1 = Visionline)
 *   byte 1      result data format     (ReaderResultDataFormat: 1 = Standard)
 *   byte 2      reader battery status  (ReaderBatteryStatus: 0 good, 1 warning, 2 critical)
 *   byte 3      unlock reason          (UnlockReason: 1 guest key, 16 staff key, 32 special key;
 *                                       any other value: the lock stayed shut)
 *   bytes 4-8   the access control system's own data
 *   bytes 9-10  failure code, big-endian, when the lock stayed shut
 * </pre>
 */
public class ByteArrayHelper {
    private static final int UNLOCK_REASON = 3;

    public static boolean containsData(byte[] payload) {
        return payload != null && payload.length > 0;
    }

    /** True when byte 3 names one of the unlock reasons. */
    public static boolean didUnlock(byte[] payload) {
        // The length check runs first, so a payload of three bytes or fewer gives false instead of
        // an index error.
        return payload.length > UNLOCK_REASON && DetailedUnlockReason(payload) != UnlockReason.NotApplicable;
    }

    public static UnlockReason DetailedUnlockReason(byte[] payload) {
        // Needs at least four bytes. Masking with 0xFF keeps byte values above 0x7F positive, so
        // 0x90 is looked up as 144, not -112.
        return UnlockReason.fromInt(payload[UNLOCK_REASON] & 0xFF);
    }

    /** The bytes from offset on, at most length of them, as hex text; empty past the payload's end. */
    public static String partialResult(byte[] payload, int offset, int length) {
        StringBuilder hex = new StringBuilder();
        // Stops at whichever comes first, offset + length or the payload's end; for an 11-byte
        // payload, offset 9 with length 4 reads only bytes 9 and 10.
        for (int i = offset; i < offset + length && i < payload.length; i++) {
            hex.append(String.format("%02X", payload[i] & 0xFF));
        }
        return hex.toString();
    }
}
