/*
 * Single-bit masks for light capabilities, which LightConfiguration tests against a packed
 * integer.
 */
package com.quavivex.eclypsesky.configuration.enums

enum class LightConfigurationMode(val value: Int) {
    None(0),
    IsDimmable(1 shl 0),
    IsColorTunable(1 shl 1),
    IsWhiteTunable(1 shl 2),
    IsRaiseLower(1 shl 3)
}
