/*
 * Sealed parent of the number wrappers that ByteHelper dispatches on when encoding.
 */
package com.quavivex.eclypsesky.util

internal sealed class Value
