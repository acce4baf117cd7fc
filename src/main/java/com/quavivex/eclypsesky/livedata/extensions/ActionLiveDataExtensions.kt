/*
 * Reads a custom action's state from the live data bytes at an offset derived from its index,
 * treating any nonzero byte as true.
 */
package com.quavivex.eclypsesky.livedata.extensions

import com.quavivex.eclypsesky.livedata.LiveDataOffsetHelper

fun UByteArray.getCustomActionState(index : Int): Boolean {
    val offset = LiveDataOffsetHelper.getCustomActionStateOffset(index)
    return get(offset).toInt() != 0
}
