/*
 * Static helpers that the session code calls at each stage. deriveSessionId computes a MAC of the
 * last command byte under the session id. commitSession and refreshSession both derive the session
 * key again from its challenge. completeSession remembers the session id, and isSessionValid gives
 * that id to a session opened by the reader.
 */
package com.evrivo.developmentkit;

import java.util.List;

/**
 * Keys of the reader sessions. A session's MAC key is derived from the card key and the command;
 * its AES key from that and the reader's challenge. The id of the last completed session is kept
 * for the sessions a reader opens itself.
 */
final class KeyValidator {
    /**
     * Shared by all sessions. It is null until a session completes, and only completeSession sets
     * it.
     */
    private static String completedSessionId;

    static String deriveSessionId(SecureSession session) {
        if (session.sessionId == null) {
            return null;
        }
        // Example: lastCommand 0x40 gives the CMAC of the single byte 40, rendered as 32
        // lower-case hex characters.
        return ByteUtils.bytesToHex(CryptoUtil.computeMac(session.sessionId, new byte[]{session.lastCommand}), false);
    }

    static void commitSession(SecureSession session, ActiveCard card) {
        // Both methods derive from the session's current challenge, so the key changes only if a
        // new challenge was set beforehand.
        session.deriveKey(session.challenge);
    }

    static void refreshSession(SecureSession session, ActiveCard card) {
        session.deriveKey(session.challenge);
    }

    static void completeSession(SecureSession session, ActiveCard card) {
        // Copies: the session's strings are zeroized when it is released.
        completedSessionId = new String(session.sessionId.toCharArray());
    }

    /**
     * A reader may open a session only after one was completed with it; the new session then
     * uses that session's id.
     */
    static boolean isSessionValid(SecureSession session) {
        if (completedSessionId == null) {
            return false;
        }
        // Every call succeeds once any session has completed. The call replaces the new session's
        // own id with a copy of the stored one.
        session.sessionId = new String(completedSessionId.toCharArray());
        return true;
    }

    // True when a reader-opened session ran during the connection.
    static boolean hadReaderSession(List<Integer> responseBuffer) {
        // Null and an empty buffer both mean that no reader-opened session ran.
        return responseBuffer != null && !responseBuffer.isEmpty();
    }
}
