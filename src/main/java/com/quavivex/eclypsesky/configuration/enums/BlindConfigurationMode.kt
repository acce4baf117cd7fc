/*
 * Maps an integer code to a blind rotation mode, falling back to NoRotations for unknown codes,
 * and reports whether a mode allows rotation.
 */
package com.quavivex.eclypsesky.configuration.enums

enum class BlindConfigurationMode(val value: Int) {
    NoRotations(0),
    PositiveRotations(1),
    InfiniteRotations(2),
    RaiseLowerNoRotations(3),
    RaiseLowerPositiveRotations(4),
    RaiseLowerInfiniteRotations(5);

    companion object {
        internal fun fromInt(value: Int) =
            values().firstOrNull { e -> e.value == value } ?: NoRotations
    }
}

/**
 * True for codes 1, 2, 4 and 5.
 */
internal fun BlindConfigurationMode.hasRotations() =
    this != BlindConfigurationMode.NoRotations && this != BlindConfigurationMode.RaiseLowerNoRotations
