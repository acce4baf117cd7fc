package com.evrivo.developmentkit;

/**
 * Builds a {@link Packet} from two integer values and a byte array.
 */
interface PacketHandler
{
    /**
     * Implementations decide how the two integers and the bytes combine into the returned packet.
     */
    Packet process(int length, int type, byte[] data);
}
