/*
 * Maps an integer code to a temperature unit; unknown codes fall back to Celsius.
 */
package com.quavivex.eclypsesky.configuration.enums

enum class TemperatureUnit(val value: Int) {
    Celsius(0),
    Fahrenheit(1);

    companion object {
        internal fun fromInt(value: Int) =
            values().firstOrNull { e -> e.value == value } ?: Celsius
    }
}
