/*
 * Maps integer codes to EcoVue levels; fromInt turns any unmatched code, such as 0 or 9, into
 * Unsupported.
 */
package com.quavivex.eclypsesky.livedata.enums

enum class EcoVue(val value: Int) {
    One(1),
    Two(2),
    Three(3),
    Four(4),
    Unsupported(5);

    companion object {
        internal fun fromInt(value: Int) = EcoVue.values().firstOrNull { it.value == value } ?: Unsupported
    }
}
