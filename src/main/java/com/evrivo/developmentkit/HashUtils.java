/*
 * Hashes a string or a byte array with ByteUtils.digest and renders the result through
 * ByteUtils.bytesToHex.
 */
package com.evrivo.developmentkit;

import java.security.MessageDigest;

/**
 * SHA-256 as lower-case hex.
 */
final class HashUtils {
    private HashUtils() {
    }

    /**
     * The string is converted with ByteUtils.toBytes, so the charset it uses decides the hash of
     * non-ASCII text.
     */
    static String hash(String value) {
        return hash(ByteUtils.toBytes(value));
    }

    static String hash(byte[] value) {
        // The false argument gives the lower-case form.
        return ByteUtils.bytesToHex(ByteUtils.digest(value), false);
    }
}
