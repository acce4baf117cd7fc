/*
 * Encodes and decodes shorts, ints, unsigned ints and floats through ByteBuffer in the host's
 * native byte order, which isLittleEndian also records for callers that need a fixed order.
 */
package com.quavivex.eclypsesky.util

import java.nio.ByteBuffer
import java.nio.ByteOrder

@ExperimentalUnsignedTypes
internal object ByteHelperInternal {

    val isLittleEndian = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN

    fun toUByteArray(value: Short): UByteArray {
        val array = ByteArray(2)

        ByteBuffer.wrap(array).order(ByteOrder.nativeOrder()).putShort(0, value)

        return array.toUByteArray()
    }

    fun toUByteArray(value: UInt): UByteArray {
        val array = ByteArray(4)

        // The UInt is stored by its bits, so 0xFFFFFFFFu is written as the Int -1 with the same
        // four bytes.
        ByteBuffer.wrap(array).order(ByteOrder.nativeOrder()).putInt(0, value.toInt())

        return array.toUByteArray()
    }

    fun toUByteArray(value: Float): UByteArray {
        val array = ByteArray(4)

        ByteBuffer.wrap(array).order(ByteOrder.nativeOrder()).putFloat(0, value)

        return array.toUByteArray()
    }

    /**
     * Reads from the start of the array; an array shorter than 4 bytes throws
     * BufferUnderflowException, and any extra bytes are ignored.
     */
    fun toUInt(value: UByteArray): UInt {
        return ByteBuffer.wrap(value.toByteArray()).order(ByteOrder.nativeOrder()).int.toUInt()
    }

    fun toInt(value: UByteArray): Int {
        return ByteBuffer.wrap(value.toByteArray()).order(ByteOrder.nativeOrder()).int
    }

    fun toShort(value: UByteArray): Short {
        return ByteBuffer.wrap(value.toByteArray()).order(ByteOrder.nativeOrder()).short
    }

    fun toFloat(value: UByteArray): Float {
        return ByteBuffer.wrap(value.toByteArray()).order(ByteOrder.nativeOrder()).float
    }


}
