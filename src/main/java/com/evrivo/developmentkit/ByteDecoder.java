/*
 * Turns an array of ASCII hex characters into the bytes they spell; static only and stateless.
 */
package com.evrivo.developmentkit;

/**
 * Decodes a stored key blob: pairs of hex characters give one byte each. No blob gives 16 zero
 * bytes.
 */
final class ByteDecoder {
    private ByteDecoder() {
    }

    static byte[] decode(byte[] encoded) {
        if (encoded == null) {
            return new byte[16];
        }
        byte[] result = new byte[encoded.length / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit gives -1 for a non-hex character, which max turns into 0, so "1g"
            // decodes to 0x10. With an odd length, the last character is dropped.
            int high = Math.max(0, Character.digit((char) encoded[2 * i], 16));
            int low = Math.max(0, Character.digit((char) encoded[2 * i + 1], 16));
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }
}
