/*
 * One blind circuit group in the list from ConfigurationHelper.parseBlindConfiguration, with its
 * mode and auto-support and enabled flags.
 */
package com.quavivex.eclypsesky.configuration

import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationMode

data class BlindConfiguration(
        val groupIndex: Int,
        val groupName: String,
        val blindConfiguration: BlindConfigurationMode,
        val isAutoSupported: Boolean,
        val isEnabled: Boolean)
