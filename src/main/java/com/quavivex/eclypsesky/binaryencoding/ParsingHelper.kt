package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.util.ByteHelper

/**
 * Helper function to remove the MSB value of bytes when
 * prior knowledge was available about the information they convey.
 * VariableLengthQuantity in binary encoding uses the MSB bit
 * of each byte to know if it necessitates being concatenated
 * with the following byte's 7 bits or not. Once using the
 * information contained in the MSB bit, it is obsolete and
 * other binary encoding data types need to be used to read
 * the data. (But only in the case of sequences).
 * */
fun UByteArray.removeMsbFromVariablePayload(): UByteArray {
    var value = 0u

    for (i in this.indices) {
        // clear the MSB and place the remaining 7 bits after the previous bytes' bits
        value += (this[i].toUInt() and 0x80u.inv()) shl (i * 7)
    }

    return ByteHelper.toUByteArray(value)
}

/**
 * Helper function used for signed int parsing.
 * Signed ints are "zigzag encoded" according to protobuf.
 * This revolves around negative numbers having a  1  LSB
 * while positive numbers have a 0. The negative sign is
 * included afterwards by XOR'ing the ByteArray
 * with 0xFF
 *
 * We perform the LSB value check after the VariableLengthQuantity MSB
 * removal.
 * */
fun UByteArray.xorIfLsbSet(): UByteArray {
    // reading LSB
    val negativeSign =  ((this[0].toUInt() and 0b00000001u) == 1u)

    // right shift (divide by 2)
    ByteHelper.toUByteArray(ByteHelper.toUInt(this) shr 1).copyInto(this)

    // add minus sign
    if(negativeSign) {
        // XOR all values with 0xFF
        for (i in 0 until this.size) {
            // Zigzag mapping: 4 decodes to 2. A raw 3 shifts to 1, then inverting gives -2.
            this[i] = this[i].inv()
        }
    }

    // The receiver itself is modified and returned.
    return this
}

/**
 * Wrapper around [ByteHelper]'s function
 * that adds MSB removal.
 * */
fun UByteArray.toUnsignedInt(): UInt {
    return ByteHelper.toUInt(this.removeMsbFromVariablePayload())
}
/**
 * Wrapper around [ByteHelper]'s function
 * that adds MSB removal and zigzag conversion.
 * */
fun UByteArray.toSignedInt(): Int {
    val valueToParse =  this.removeMsbFromVariablePayload().xorIfLsbSet()


    return ByteHelper.toInt(valueToParse)
}

/**
 * Wrapper around [ByteHelper]'s function.
 * */
fun UByteArray.toFloat(): Float {
    // Floats are read raw, without MSB removal, so they keep their fixed 4-byte width.
    return ByteHelper.toFloat(this)
}

fun UByteArray.toUTF8String(): String {
    // Malformed UTF-8 is replaced with the replacement character rather than throwing.
    return this.asByteArray().decodeToString()
}
