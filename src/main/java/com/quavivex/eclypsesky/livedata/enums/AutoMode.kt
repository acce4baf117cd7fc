/*
 * Defines three auto-mode states, each tied to an integer code.
 */
package com.quavivex.eclypsesky.livedata.enums

enum class AutoMode(val value: Int) {
    NotSupported(0x0),
    Manual(0x1),
    Full(0x2)
}
