/*
 * Turns a raw unsigned byte buffer of live values into a BlindLiveData snapshot holding one global
 * entry and one entry per blind configuration. The global values and each group's values go
 * through the same helper, which picks an auto mode for level and for rotation and then chooses
 * either the commanded or the feedback value. Results pass through a private intermediate struct
 * before being copied into the public types, and nothing is kept between calls.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.configuration.BlindConfiguration
import com.quavivex.eclypsesky.configuration.enums.hasRotations
import com.quavivex.eclypsesky.livedata.enums.AutoMode
import com.quavivex.eclypsesky.livedata.extensions.getBlindGroupLevel
import com.quavivex.eclypsesky.livedata.extensions.getBlindGroupLevelFeedback
import com.quavivex.eclypsesky.livedata.extensions.getBlindGroupRotation
import com.quavivex.eclypsesky.livedata.extensions.getBlindGroupRotationFeedback
import com.quavivex.eclypsesky.livedata.extensions.getGlobalBlindLevel
import com.quavivex.eclypsesky.livedata.extensions.getGlobalBlindLevelFeedback
import com.quavivex.eclypsesky.livedata.extensions.getGlobalBlindRotation
import com.quavivex.eclypsesky.livedata.extensions.getGlobalBlindRotationFeedback

object BlindLiveDataParser {
    fun parse(data: UByteArray, hasGlobalRotation: Boolean, configurations: List<BlindConfiguration>): BlindLiveData {
        // The global auto check looks only at enabled configurations; with none enabled, `all`
        // returns true, so auto counts as supported.
        val enabledConfigurations = configurations.filter { it.isEnabled }
        val isAutoSupported = enabledConfigurations.all { it.isAutoSupported }

        // Index -1 tags the global entry; it is never copied out, since only level, rotation and
        // the two modes reach BlindLiveData.
        val globalBlindLiveData = createBlindLiveData(
            groupIndex = -1,
            isAutoSupported = isAutoSupported,
            hasRotations = hasGlobalRotation,
            blindLevel = data.getGlobalBlindLevel(),
            blindLevelFeedback = data.getGlobalBlindLevelFeedback(),
            blindRotation = data.getGlobalBlindRotation(),
            blindRotationFeedback = data.getGlobalBlindRotationFeedback()
        )

        // Maps every configuration, enabled or not, so the group list always has one entry per
        // configuration passed in.
        val blindGroupsLiveData = configurations.map { configuration ->
            createBlindLiveData(
                groupIndex = configuration.groupIndex,
                isAutoSupported = configuration.isAutoSupported,
                hasRotations = configuration.blindConfiguration.hasRotations(),
                blindLevel = data.getBlindGroupLevel(configuration.groupIndex),
                blindLevelFeedback = data.getBlindGroupLevelFeedback(configuration.groupIndex),
                blindRotation = data.getBlindGroupRotation(configuration.groupIndex),
                blindRotationFeedback = data.getBlindGroupRotationFeedback(configuration.groupIndex)
            )
        }

        return BlindLiveData(
            globalBlindLevel = globalBlindLiveData.level,
            globalBlindRotation = globalBlindLiveData.rotation,
            globalBlindLevelAutoMode = globalBlindLiveData.levelAutoMode,
            globalBlindRotationAutoMode = globalBlindLiveData.rotationAutoMode,
            groups = blindGroupsLiveData.map {
                BlindGroupLiveData(
                    groupIndex = it.index,
                    level = it.level,
                    rotation = it.rotation,
                    levelAutoMode = it.levelAutoMode,
                    rotationAutoMode = it.rotationAutoMode
                )
            }
        )
    }

    private fun createBlindLiveData(
        groupIndex: Int,
        isAutoSupported: Boolean,
        hasRotations: Boolean,
        blindLevel: Float,
        blindLevelFeedback: Float,
        blindRotation: Float,
        blindRotationFeedback: Float
    ): BlindLiveDataStruct {
        // A NaN commanded level is what signals auto here: with auto supported, NaN gives Full and
        // any real number gives Manual.
        val levelAutoMode = if (isAutoSupported) {
            if (blindLevel.isNaN()) AutoMode.Full else AutoMode.Manual
        } else {
            AutoMode.NotSupported
        }

        // Rotation can only be auto when the blind both has rotations and supports auto; otherwise
        // it is NotSupported, whatever the data holds.
        val rotationAutoMode = if (hasRotations && isAutoSupported) {
            if (blindRotation.isNaN()) AutoMode.Full else AutoMode.Manual
        } else {
            AutoMode.NotSupported
        }

        // In Full mode the feedback is reported instead of the NaN command; toInt truncates toward
        // zero and turns NaN into 0, so feedback 42.7 gives 42, and a NaN command under
        // NotSupported gives 0.
        val level = if (levelAutoMode == AutoMode.Full) blindLevelFeedback.toInt() else blindLevel.toInt()
        val rotation = if (rotationAutoMode == AutoMode.Full) blindRotationFeedback.toInt() else blindRotation.toInt()

        return BlindLiveDataStruct(groupIndex, level, rotation, levelAutoMode, rotationAutoMode)
    }

    /**
     * Lives only inside this parser, between createBlindLiveData and the BlindLiveData it builds.
     */
    private class BlindLiveDataStruct(
        val index: Int,
        val level: Int,
        val rotation: Int,
        val levelAutoMode: AutoMode,
        val rotationAutoMode: AutoMode
    )
}
