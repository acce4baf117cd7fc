/*
 * Holds the state of one emulated card session and builds its responses. storeData and
 * advanceSession set the key, site and challenge. isValidKey checks the reader's MAC, and only
 * then does startSession open the session. After that, buildAuthResponse and handleData answer the
 * reader. shutdown, or a new storeData, zeroizes the key and challenge.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The card side of an NFC reader session. The select of a card stores that card's key and site,
 * then the select response carries a fresh 16-byte challenge. The reader answers it with
 * CMAC(key, site ‖ challenge), the key taken as the BLE session takes it (CryptoUtil); only then is
 * the session open, the reply is CMAC(key, 01 ‖ site ‖ challenge), and the card's data may be read.
 */
final class CommandProcessor
{
    /**
     * Appended to every successful response.
     */
    private static final byte[] STATUS_OK = {(byte)0x90, 0x00};
    /**
     * The one-byte answer to a data request outside an open session.
     */
    private static final byte[] NOT_AVAILABLE = {0x7E};

    private final SecureRandom random = new SecureRandom();

    private byte[] site;
    private byte[] key;
    private byte[] challenge;
    /**
     * Set only by startSession. clear and advanceSession set it back to false.
     */
    private boolean sessionOpen = false;

    CommandProcessor(Context context) {
    }

    /** Keeps the selected card's key and its two site code bytes for this session. */
    void storeData(int siteCode, byte[] data) {
        // Clearing first wipes the previous card's key and challenge, so a new card also needs
        // advanceSession before a select response can be built.
        clear();
        // Big-endian low 16 bits of the site code: 0x1234 gives {0x12, 0x34}. Any higher bits are
        // dropped.
        site = new byte[]{(byte) (siteCode >> 8), (byte) siteCode};
        // The caller's array is kept as it is. clear zeroizes it in place, so the caller's copy is
        // wiped too.
        key = data;
    }

    /** A new select starts a new session: the reader must answer a new challenge. */
    void advanceSession() {
        // The session is closed before the new challenge exists, so a proof made for the old
        // challenge can't open the new session.
        sessionOpen = false;
        challenge = new byte[16];
        random.nextBytes(challenge);
    }

    byte[] buildSelectResponse() {
        // Needs a challenge from advanceSession. The reader gets 16 challenge bytes followed by 90
        // 00.
        return ByteUtils.concat(challenge, STATUS_OK);
    }

    /** The reader's key proof: CMAC under the card's key over the site and the challenge. */
    boolean isValidKey(byte[] command) {
        // No key or no challenge means no session was set up, so every proof fails.
        if (key == null || challenge == null) return false;
        // The key bytes become a String with the platform charset, and CryptoUtil hashes its UTF-8
        // form. Arrays.equals needs exactly the MAC bytes, with nothing appended.
        return Arrays.equals(command, CryptoUtil.computeMac(new String(key), ByteUtils.concat(site, challenge)));
    }

    void startSession() {
        sessionOpen = true;
    }

    byte[] buildAuthResponse() {
        // The leading 01 makes this MAC differ from the reader's proof over the same site and
        // challenge.
        byte[] message = ByteUtils.concat(new byte[]{0x01}, ByteUtils.concat(site, challenge));
        // The 16-byte MAC followed by 90 00.
        return ByteUtils.concat(CryptoUtil.computeMac(new String(key), message), STATUS_OK);
    }

    /** The card's data (hex) and 9000 in an open session; 7E when there is none to give. */
    byte[] handleData(byte[] command, String data) {
        // Until startSession, and for null or empty data, only 7E comes back. The command bytes
        // are not examined.
        if (!sessionOpen || data == null || data.length() == 0) return NOT_AVAILABLE;
        // Example: the data string 0A1B gives the bytes 0A 1B followed by 90 00.
        return ByteUtils.concat(ByteUtils.hexToBytes(data), STATUS_OK);
    }

    void shutdown() {
        clear();
    }

    private void clear() {
        sessionOpen = false;
        // Both arrays are overwritten before their references are dropped.
        if (key != null) ByteUtils.zeroize(key);
        if (challenge != null) ByteUtils.zeroize(challenge);
        key = null;
        challenge = null;
    }
}
