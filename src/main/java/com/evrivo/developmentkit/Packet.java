/*
 * Immutable pair of one advertisement structure's type and data, as AdvertisementParser hands them
 * to ReaderScanner.
 */
package com.evrivo.developmentkit;

/**
 * One [length][type][data] structure of an advertisement record.
 */
final class Packet {
    private final int type;
    private final byte[] data;

    Packet(int type, byte[] data) {
        // Masking with 0xFF turns a signed byte such as -1 into 255.
        this.type = type & 0xFF;
        this.data = data;
    }

    // 0..255, so that it compares with 0xFF and 0x03.
    int getType() {
        return type;
    }

    byte[] getData() {
        return data;
    }
}
