/*
 * Generates one 2048-bit RSA pair per instance. getPublicKey gives its encoded public key to send,
 * and decrypt opens data sealed under that key with PKCS#1 v1.5 padding. If generation fails, the
 * pair is null, getPublicKey returns an empty array and decrypt always returns null.
 */
package com.evrivo.developmentkit;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

/**
 * A fresh RSA key pair for one exchange with a card server: the public key goes out with the
 * request, the server's answer key comes back encrypted under it.
 */
final class CryptoKeys {
    private KeyPair keyPair;

    CryptoKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            keyPair = null;
        }
    }

    byte[] getPublicKey() {
        // getEncoded gives the X.509 SubjectPublicKeyInfo form of the key.
        return keyPair == null ? new byte[0] : keyPair.getPublic().getEncoded();
    }

    // Null when the data was not encrypted under this pair's public key
    byte[] decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // With a null pair this throws, and the catch turns the exception into null. Wrong
            // padding or data too long for the key ends the same way.
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
