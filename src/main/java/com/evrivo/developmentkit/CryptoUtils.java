/*
 * Thin wrappers over SHA-256 and AES/CBC with a padding suffix chosen by the caller. Every
 * failure, from a bad key length to bad padding on decrypt, comes back as null instead of an
 * exception, so callers must check the result.
 */
package com.evrivo.developmentkit;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode and SHA-256 for the exchanges with the card servers. The padding is given by the
 * caller ("/ISO10126Padding"); a failed operation gives null.
 */
final class CryptoUtils {

    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            return null;
        }
    }

    // The first 16 bytes of a digest, as an AES key
    static byte[] toKeyBytes(byte[] digest) {
        // A SHA-256 digest is 32 bytes, so this keeps its first half. A null digest, which digest
        // returns on failure, makes copyOf throw.
        return Arrays.copyOf(digest, 16);
    }

    static byte[] encrypt(byte[] key, byte[] data, byte[] iv, String padding) {
        return run(Cipher.ENCRYPT_MODE, key, data, iv, padding);
    }

    static byte[] decrypt(byte[] key, byte[] data, byte[] iv, String padding) {
        return run(Cipher.DECRYPT_MODE, key, data, iv, padding);
    }

    private static byte[] run(int mode, byte[] key, byte[] data, byte[] iv, String padding) {
        try {
            // The padding is appended as it is, so it must begin with a slash. Example:
            // "/ISO10126Padding" gives "AES/CBC/ISO10126Padding".
            Cipher cipher = Cipher.getInstance("AES/CBC" + padding);
            // The iv must be 16 bytes, the AES block size. Otherwise init throws and null is
            // returned.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
