/*
 * Holds a UInt so ByteHelper can encode it through Value.
 */
package com.quavivex.eclypsesky.util

@ExperimentalUnsignedTypes
internal class UIntValue(val value: UInt) : Value()
