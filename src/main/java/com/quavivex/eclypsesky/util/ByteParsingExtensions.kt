/*
 * Reads little-endian shorts, unsigned ints and floats at a given index by copying that slice and
 * turning it into native order before ByteHelper decodes it.
 */
package com.quavivex.eclypsesky.util

@ExperimentalUnsignedTypes
fun UByteArray.parseLittleEndianDataToShort(startIndex: Int): Short {
    return ByteHelper.toShort(sliceAndPrepareLittleEndianData(startIndex, 2))
}


@ExperimentalUnsignedTypes
fun UByteArray.parseLittleEndianDataToUInt(startIndex: Int): UInt {
    return ByteHelper.toUInt(sliceAndPrepareLittleEndianData(startIndex, 4))
}


@ExperimentalUnsignedTypes
fun UByteArray.parseLittleEndianDataToFloat(startIndex: Int): Float {
    return ByteHelper.toFloat(sliceAndPrepareLittleEndianData(startIndex, 4))
}

@ExperimentalUnsignedTypes
private fun UByteArray.sliceAndPrepareLittleEndianData(startIndex: Int, length: Int): UByteArray {
    // copyOfRange throws if startIndex + length passes the end; the copy keeps the caller's array
    // unchanged when it is reversed.
    val dataArray = copyOfRange(startIndex, startIndex + length)

    dataArray.reverseIfBigEndian()

    return dataArray
}

@ExperimentalUnsignedTypes
internal fun UByteArray.reverseIfBigEndian() {
    if (!ByteHelper.isLittleEndian) {
        reverse()
    }
}
