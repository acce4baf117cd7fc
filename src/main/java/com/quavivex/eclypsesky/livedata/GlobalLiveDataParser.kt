/*
 * Decodes room-level live values from a raw unsigned byte buffer into GlobalLiveData. Enum fields
 * go through fromInt, and NaN temperatures become 0. Fan speed depends on the two optional flags:
 * if either is null, speed is 0 and auto mode stays NotSupported. Otherwise the fan's auto mode is
 * decided first, and that mode decides whether the commanded or the feedback speed is read.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode
import com.quavivex.eclypsesky.livedata.enums.EcoVue
import com.quavivex.eclypsesky.livedata.enums.HVACStatus
import com.quavivex.eclypsesky.livedata.extensions.getAmbientTemperature
import com.quavivex.eclypsesky.livedata.extensions.getCO2
import com.quavivex.eclypsesky.livedata.extensions.getEcoVue
import com.quavivex.eclypsesky.livedata.extensions.getFanSpeed
import com.quavivex.eclypsesky.livedata.extensions.getFanSpeedFeedback
import com.quavivex.eclypsesky.livedata.extensions.getHVACStatus
import com.quavivex.eclypsesky.livedata.extensions.getHumidity
import com.quavivex.eclypsesky.livedata.extensions.getTemperatureSetpoint

object GlobalLiveDataParser {
    fun parse(data: UByteArray,
              fanAutoSupported: Boolean? = null,
              isFanAnalog: Boolean? = null
    ): GlobalLiveData {
        val ecoVue = EcoVue.fromInt(data.getEcoVue())
        val ambientTemperature = data.getAmbientTemperature()
        val temperatureSetpoint = data.getTemperatureSetpoint()
        val hvacStatus = HVACStatus.fromInt(data.getHVACStatus())
        val humidity = data.getHumidity()
        val co2 = data.getCO2()

        // Stays NotSupported unless both fan flags are given and fanAutoSupported is true.
        var fanSpeedAutoMode = AutoMode.NotSupported
        // the element might not be available; report 0 instead of NaN
        val temperature = if (ambientTemperature.isNaN()) 0f else ambientTemperature
        val setpoint = if (temperatureSetpoint.isNaN()) 0f else temperatureSetpoint

        // Both flags must be known; one null flag alone skips the fan entirely and yields 0.
        val fanSpeed = if (fanAutoSupported != null && isFanAnalog != null) {
            val fan = data.getFanSpeed()
            if (fanAutoSupported) {
                // An analog fan signals auto with a NaN command, a non-analog one with the value
                // 1.0.
                fanSpeedAutoMode = if ((isFanAnalog && fan.isNaN()) || (!isFanAnalog && fan == 1.0f)
                ) {
                    AutoMode.Full
                } else {
                    AutoMode.Manual
                }
            }

            (if (fanSpeedAutoMode == AutoMode.Full) {
                // In Full mode the command carries only the auto marker, so the actual speed comes
                // from feedback.
                data.getFanSpeedFeedback().toInt()
            } else {
                fan.toInt()
            }).run {
                // non-analog fan: positive values are shifted down by 2
                if (!isFanAnalog && this > 0) {
                    // For example, a non-analog command of 4.0 gives 4 and then 2, while 0 stays
                    // 0.
                    this - 2
                } else {
                    this
                }
            }
        } else 0

        return GlobalLiveData(
            ecoVue = ecoVue,
            ambientTemperature = temperature,
            temperatureSetpoint = setpoint,
            hvacStatus = hvacStatus,
            humidity = humidity,
            co2 = co2,
            fanSpeed = fanSpeed,
            fanSpeedAutoMode = fanSpeedAutoMode
        )
    }

}
