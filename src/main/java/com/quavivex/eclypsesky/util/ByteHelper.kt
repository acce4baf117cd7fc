/*
 * Converts numbers to and from byte arrays, prints a 16-byte UUID as dashed lowercase hex, and
 * packs an index, offset and value into one little-endian record. The number conversions pass
 * straight to ByteHelperInternal, which uses the host's native byte order. The record builder then
 * flips each part with reverseIfBigEndian, so its output is little-endian on any host.
 */
package com.quavivex.eclypsesky.util

@ExperimentalUnsignedTypes
object ByteHelper {

    val isLittleEndian = ByteHelperInternal.isLittleEndian

    fun getUuidAsStringFromByteArray(uuid: UByteArray): String {

        if (uuid.size != 16) {
            throw IllegalArgumentException("The UUID in input does not contain 16 bytes.")
        }

        // Works on a copy so the reverse below leaves the caller's array unchanged.
        val workArray = uuid.copyOf()

        // On a little-endian host all 16 bytes are reversed, so byte 15 is printed first.
        if (isLittleEndian) {
            // Reverse the array as it will be presented from little to big endian
            workArray.reverse()
        }

        val uuidString = StringBuilder(36)

        for (i in workArray.indices) {
            // Forcing lowercase ease testing, is such a rabbit-hole important?...
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                // Append some dashes
                uuidString.append('-')
            }
            // Each byte becomes two hex digits, and dashes before bytes 4, 6, 8 and 10 give the
            // 8-4-4-4-12 layout in exactly 36 characters.
            uuidString.append(workArray[i].toString(16).padStart(2, '0').lowercase())
        }


        return uuidString.toString()
    }

    fun toUByteArray(value: Short): UByteArray = ByteHelperInternal.toUByteArray(value)

    fun toUByteArray(value: UInt): UByteArray = ByteHelperInternal.toUByteArray(value)

    fun toUByteArray(value: Float): UByteArray = ByteHelperInternal.toUByteArray(value)

    /**
     * Value is sealed, so this when covers every case without an else branch.
     */
    private fun toUByteArray(value: Value): UByteArray = when (value) {
            is UIntValue -> toUByteArray(value.value)
            is FloatValue -> toUByteArray(value.value)
        }

    fun toUInt(value: UByteArray): UInt {
        return ByteHelperInternal.toUInt(value)
    }

    fun toInt(value: UByteArray): Int {
        return ByteHelperInternal.toInt(value)
    }

    fun toShort(value: UByteArray): Short {
        return ByteHelperInternal.toShort(value)
    }

    fun toFloat(value: UByteArray): Float {
        return ByteHelperInternal.toFloat(value)
    }

    fun parseDataToBytes(index: Short, offset: Short, data: Float): UByteArray =
        parseDataToBytes(index, offset, FloatValue(data))

    fun parseDataToBytes(index: Short, offset: Short, data: UInt): UByteArray =
        parseDataToBytes(index, offset, UIntValue(data))

    /**
     * The result is 8 bytes: index, then offset, then data, each little-endian; for example index
     * 1, offset 2 and data 3u give 01 00 02 00 03 00 00 00.
     */
    private fun parseDataToBytes(index: Short, offset: Short, data: Value): UByteArray {
        val resultArray = mutableListOf<UByte>()
        val uIndex = toUByteArray(index)
        val uOffset = toUByteArray(offset)
        val uData = toUByteArray(data)

        // Reverse the byte arrays if we're on a big-endian system
        uIndex.reverseIfBigEndian()
        uOffset.reverseIfBigEndian()
        uData.reverseIfBigEndian()

        resultArray.addAll(uIndex)
        resultArray.addAll(uOffset)
        resultArray.addAll(uData)

        return resultArray.toUByteArray()
    }

}
