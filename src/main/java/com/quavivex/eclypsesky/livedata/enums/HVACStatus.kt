/*
 * Maps integer codes to HVAC states; fromInt turns any unmatched code, such as 0, into Idle.
 */
package com.quavivex.eclypsesky.livedata.enums

enum class HVACStatus(val value: Int) {
    Idle(1),
    Heating(2),
    Cooling(3);

    companion object {
        internal fun fromInt(value: Int) = HVACStatus.values().firstOrNull { it.value == value } ?: Idle
    }
}
