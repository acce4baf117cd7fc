/*
 * Wraps raw AES block transforms and an AES-CMAC whose key is derived from a string with SHA-256.
 * computeMac keeps the derived key in a static field until clearKeys zeroizes it, and each call
 * replaces the key the previous call left there.
 */
package com.evrivo.developmentkit;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader session's crypto: single AES-128 blocks (the session chains them itself) and
 * AES-CMAC under a key given as a string.
 */
final class CryptoUtil {

    // Last key bytes made from a string key, kept until clearKeys.
    private static byte[] macKey;

    static byte[] encrypt(byte[] key, byte[] block) {
        return process(Cipher.ENCRYPT_MODE, key, block);
    }

    static byte[] decrypt(byte[] key, byte[] block) {
        return process(Cipher.DECRYPT_MODE, key, block);
    }

    private static byte[] process(int mode, byte[] key, byte[] block) {
        try {
            // With ECB and no padding, the block length must be a multiple of 16. Otherwise
            // doFinal throws, and the caller gets an IllegalStateException.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // AES needs a key of 16, 24 or 32 bytes.
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The CMAC key is the first 16 bytes of the SHA-256 digest of the string.
     */
    static byte[] computeMac(String key, byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest gives its bytes 0 to 15 as the key, and the digest itself is
            // wiped straight after.
            macKey = ByteUtils.copyRange(digest, 0, 16);
            ByteUtils.zeroize(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // AesCmac gets the 16-byte key just stored.
        return AesCmac.computeMac(macKey, data);
    }

    static void clearKeys() {
        // Null before any computeMac call, and after a previous clear.
        if (macKey != null) {
            ByteUtils.zeroize(macKey);
        }
        macKey = null;
    }
}
