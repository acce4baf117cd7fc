/*
 * Live state of one light group: its intensity, its auto mode, and an optional colour held as a
 * Long.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode

typealias LightGroupColor = Long

data class LightGroupLiveData(
    val groupIndex: Int,
    val intensity: Int,
    val autoMode: AutoMode,
    val color: LightGroupColor?
)
