/*
 * Immutable room-wide live snapshot; as built by GlobalLiveDataParser, both temperatures are never
 * NaN, and fanSpeed is 0 when fan support is unknown.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode
import com.quavivex.eclypsesky.livedata.enums.EcoVue
import com.quavivex.eclypsesky.livedata.enums.HVACStatus

data class GlobalLiveData(
    val ecoVue: EcoVue,
    val ambientTemperature: Float,
    val temperatureSetpoint: Float,
    val hvacStatus: HVACStatus,
    val humidity: Int,
    val co2: Int,
    val fanSpeed: Int,
    val fanSpeedAutoMode: AutoMode
)
