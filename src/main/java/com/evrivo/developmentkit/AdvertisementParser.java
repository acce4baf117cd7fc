/*
 * Splits a BLE advertisement record into length-type-data structures and turns each into a Packet
 * through its own process method. One shared instance, which holds no state, serves all callers.
 */
package com.evrivo.developmentkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an advertisement record into its structures. Records from the scanner are zero-padded,
 * so a length of 0 ends the record.
 */
final class AdvertisementParser implements PacketHandler {
    private static final AdvertisementParser instance = new AdvertisementParser();

    static AdvertisementParser getInstance() {
        return instance;
    }

    List<Packet> parse(byte[] record) {
        List<Packet> packets = new ArrayList<>();
        int ptr = 0;
        while (record != null && ptr < record.length) {
            int length = record[ptr] & 0xFF;
            // A structure that runs past the end of the record is dropped with the rest.
            if (length == 0 || ptr + 1 + length > record.length) {
                break;
            }
            // A structure is one length byte, then a type byte and length - 1 data bytes. For
            // bytes 03 FF 01 02 at ptr 0, length 3 gives type 0xFF, data 01 02, and ptr moves to
            // 4.
            packets.add(process(length, record[ptr + 1], ByteUtils.copyRange(record, ptr + 2, length - 1)));
            ptr += 1 + length;
        }
        return packets;
    }

    @Override
    public Packet process(int length, int type, byte[] data) {
        return new Packet(type, data);
    }
}
