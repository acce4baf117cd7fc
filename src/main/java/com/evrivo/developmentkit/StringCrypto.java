/*
 * Encrypts and decrypts strings with AES in CBC mode under a key that secretKey derives from the
 * key string, so both directions must be given the same string. The output is hex of a fresh
 * 16-byte IV followed by the cipher text, and decrypt splits it back at byte 16. Every failure
 * becomes an unchecked IllegalStateException wrapping the cause; deriveBytes gives an HMAC
 * instead.
 */
package com.evrivo.developmentkit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String encryption for card data: AES-CBC under the SHA-256 of the key string, with a random IV
 * in front of the cipher text, all in hex.
 */
final class StringCrypto {
    private StringCrypto() {
    }

    static String encrypt(String key, String plain) {
        try {
            // A new IV per call makes two encryptions of the same text differ; decrypt finds it
            // again as the first 16 bytes.
            byte[] iv = ByteUtils.randomBytes(16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(ByteUtils.toBytes(plain));
            return ByteUtils.bytesToHex(ByteUtils.concat(iv, encrypted), false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String key, String encrypted) {
        try {
            byte[] bytes = ByteUtils.hexToBytes(encrypted);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Input shorter than 16 bytes cannot supply an IV and fails here, and a wrong key
            // usually fails the padding check in doFinal; both surface as IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(bytes, 0, 16));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String digest(String value) {
        return HashUtils.hash(value);
    }

    // Goes in front of the device id in a card's id key.
    static String keyPrefix() {
        return "vcard:";
    }

    // HMAC-SHA256 of data under key.
    static byte[] deriveBytes(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ByteUtils.toBytes(key), "HmacSHA256"));
            return mac.doFinal(ByteUtils.toBytes(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec secretKey(String key) {
        // The digest serves as the AES key, so a key string of any length yields a key of one
        // fixed size.
        return new SecretKeySpec(ByteUtils.digest(ByteUtils.toBytes(key)), "AES");
    }
}
