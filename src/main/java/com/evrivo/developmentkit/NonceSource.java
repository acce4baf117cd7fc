/*
 * Holds one static counter. prepare seeds it, nextNonce returns a copy and advances it, and reset
 * wipes it. Every method that touches the counter, apart from increment, holds the class lock.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.security.SecureRandom;

/**
 * The nonces of a reader session: a random start drawn by prepare, then each draw is the previous
 * one plus 1 (big-endian), so the reader can work out every later nonce from the one it was sent.
 */
final class NonceSource {
    private static byte[] next;

    static synchronized void prepare(Context context) {
        next = new byte[16];
        // 16 random bytes, so the first nonce of a session can't be predicted from the previous
        // session.
        new SecureRandom().nextBytes(next);
    }

    static synchronized byte[] nextNonce() {
        if (next == null) {
            // A draw with no counter seeds one first, as prepare would.
            prepare(null);
        }
        // A clone, so the later increment and reset do not change the nonce handed out.
        byte[] nonce = next.clone();
        increment(next);
        return nonce;
    }

    static void increment(byte[] value) {
        for (int i = value.length - 1; i >= 0; i--) {
            // The carry runs from the last byte. Example: {0x00, 0xFF} becomes {0x01, 0x00}, and
            // all FF bytes wrap to all zero bytes.
            if (++value[i] != 0) {
                break;
            }
        }
    }

    static synchronized void reset() {
        if (next != null) {
            // Overwritten before the reference is dropped. The next draw seeds a new random start.
            ByteUtils.zeroize(next);
        }
        next = null;
    }
}
