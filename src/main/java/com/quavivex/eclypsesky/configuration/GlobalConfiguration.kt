/*
 * Device-wide settings that ConfigurationHelper.parseGlobalConfiguration returns as a single
 * value, unlike the light, blind and action parsers, which each return a list.
 */
package com.quavivex.eclypsesky.configuration

import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationMode
import com.quavivex.eclypsesky.configuration.enums.TemperatureSetpointMode
import com.quavivex.eclypsesky.configuration.enums.TemperatureUnit

/**
 * Fields fall into temperature setpoint settings, then light, fan and blind control settings, then
 * flags for humidity, CO2, ambient temperature and EcoVue.
 */
data class GlobalConfiguration(
        val temperatureUnit: TemperatureUnit,
        val temperatureMinimumSetpoint: Float,
        val temperatureMaximumSetpoint: Float,
        val temperatureSetpointStep: Float,
        val temperatureDisplayPrecision: Float,

        val temperatureSetpointMode: TemperatureSetpointMode,

        val hasGlobalLightControls: Boolean,
        val fanStepCount: Int,
        val fanAutoSupported: Boolean,
        val blindConfiguration: BlindConfigurationMode,

        val hasHumidity: Boolean,
        val hasCO2: Boolean,
        val hasAmbientTemperature: Boolean,
        val hasEcoVue: Boolean)
