/*
 * Current level and rotation of one blind group, each with its auto mode.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode

data class BlindGroupLiveData(
    val groupIndex: Int,
    val level: Int,
    val rotation: Int,
    val levelAutoMode: AutoMode,
    val rotationAutoMode: AutoMode
)
