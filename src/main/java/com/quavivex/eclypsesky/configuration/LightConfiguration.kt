/*
 * Holds one light group's settings and derives four capability flags by masking the packed
 * lightConfiguration integer with LightConfigurationMode bits; minCCT and maxCCT default to null.
 */
package com.quavivex.eclypsesky.configuration

import com.quavivex.eclypsesky.configuration.enums.LightConfigurationMode

data class LightConfiguration(
    val groupIndex: Int,
    val groupName: String,
    private val lightConfiguration: Int,
    val isAutoSupported: Boolean,
    val isEnabled: Boolean,
    val minCCT: Int? = null,
    val maxCCT: Int? = null
) {
    /**
     * A flag is true only when its bit is set: for example, 5 (binary 101) makes isDimmable and
     * isWhiteTunable true and the other two false.
     */
    val isDimmable =
        (lightConfiguration and LightConfigurationMode.IsDimmable.value) == LightConfigurationMode.IsDimmable.value
    val isColorTunable =
        (lightConfiguration and LightConfigurationMode.IsColorTunable.value) == LightConfigurationMode.IsColorTunable.value
    val isWhiteTunable =
        (lightConfiguration and LightConfigurationMode.IsWhiteTunable.value) == LightConfigurationMode.IsWhiteTunable.value
    val isRaiseLower =
        (lightConfiguration and LightConfigurationMode.IsRaiseLower.value) == LightConfigurationMode.IsRaiseLower.value
}
