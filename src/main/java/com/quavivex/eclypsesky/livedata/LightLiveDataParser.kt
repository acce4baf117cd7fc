/*
 * Turns a raw light live-data buffer into a LightLiveData: one global entry read from the global
 * intensity fields, then one entry per configuration read at that configuration's group index.
 * Both go through createLightLiveData, which picks the auto mode and the reported intensity. Its
 * private struct results are then copied into the public group objects.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.configuration.LightConfiguration
import com.quavivex.eclypsesky.livedata.enums.AutoMode
import com.quavivex.eclypsesky.livedata.extensions.getGlobalLightIntensity
import com.quavivex.eclypsesky.livedata.extensions.getGlobalLightIntensityFeedback
import com.quavivex.eclypsesky.livedata.extensions.getLightGroupColor
import com.quavivex.eclypsesky.livedata.extensions.getLightGroupIntensity
import com.quavivex.eclypsesky.livedata.extensions.getLightGroupIntensityFeedback

internal object LightLiveDataParser {
    fun parse(data: UByteArray, configurations: List<LightConfiguration>): LightLiveData {
        // Global auto is supported only if every enabled configuration supports it; with no
        // enabled configurations, all() returns true.
        val isGlobalAutoSupported = configurations.filter { it.isEnabled }.all { it.isAutoSupported }
        // Index -1 and a zero color mark the global entry, so its color always comes out null.
        val globalData = createLightLiveData(
            groupIndex = -1,
            isAutoSupported = isGlobalAutoSupported,
            intensity = data.getGlobalLightIntensity(),
            intensityFeedback = data.getGlobalLightIntensityFeedback(),
            color = 0uL
        )

        // Every configuration is mapped, disabled ones included, in list order.
        val groupData = configurations.map { configuration ->
            createLightLiveData(
                groupIndex = configuration.groupIndex,
                isAutoSupported = configuration.isAutoSupported,
                intensity = data.getLightGroupIntensity(configuration.groupIndex),
                intensityFeedback = data.getLightGroupIntensityFeedback(configuration.groupIndex),
                color = data.getLightGroupColor(configuration.groupIndex).toULong()
            )
        }

        return LightLiveData(
            globalLightIntensity = globalData.intensity,
            globalLightAutoMode = globalData.autoMode,
            groups = groupData.map {
                LightGroupLiveData(
                    groupIndex = it.index,
                    intensity = it.intensity,
                    autoMode = it.autoMode,
                    color = it.color?.toLong()
                )
            }
        )
    }

    private fun createLightLiveData(groupIndex: Int, isAutoSupported: Boolean, intensity: Float, intensityFeedback: Float, color: ULong): LightLiveDataStruct {
        // When auto is supported, a NaN intensity means Full auto and any number means Manual.
        val autoMode = when {
            isAutoSupported -> when (!intensity.isNaN()) {
                true -> AutoMode.Manual
                else -> AutoMode.Full
            }

            else -> AutoMode.NotSupported
        }

        return LightLiveDataStruct(
            index = groupIndex,
            intensity = when (autoMode == AutoMode.Full) {
                true -> intensityFeedback.toInt()
                else -> intensity.toInt()
            },
            autoMode = autoMode,
            color = when (color != 0uL) {
                true -> color
                else -> null
            }
        )
    }

    private class LightLiveDataStruct(val index: Int, val intensity: Int, val autoMode: AutoMode, val color: ULong?)
}
