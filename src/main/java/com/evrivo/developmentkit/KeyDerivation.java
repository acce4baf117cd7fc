/*
 * The session's AES key is CryptoUtil's CMAC of the challenge, under a key hashed from the session
 * id.
 */
package com.evrivo.developmentkit;

/**
 * Derives a session's AES key from its id and the reader's challenge.
 */
final class KeyDerivation {

    static byte[] derive(String sessionId, byte[] challenge) {
        return CryptoUtil.computeMac(sessionId, challenge);
    }
}
