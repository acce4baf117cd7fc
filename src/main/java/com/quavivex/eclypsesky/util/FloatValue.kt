/*
 * Holds a Float so ByteHelper can encode it through Value.
 */
package com.quavivex.eclypsesky.util

internal class FloatValue(val value: Float) : Value()
