/*
 * Maps an integer code to a setpoint mode; unknown codes fall back to Absolute.
 */
package com.quavivex.eclypsesky.configuration.enums

enum class TemperatureSetpointMode(val value: Int) {
    Absolute(0),
    Relative(1);

    companion object {
        internal fun fromInt(value: Int) =
            values().firstOrNull { e -> e.value == value } ?: Absolute
    }
}
