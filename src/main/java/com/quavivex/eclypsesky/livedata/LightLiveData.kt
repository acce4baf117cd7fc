/*
 * Live lighting snapshot: one global intensity and auto mode, plus one entry per light group.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode

data class LightLiveData(
    val globalLightIntensity: Int,
    val globalLightAutoMode: AutoMode,
    val groups: List<LightGroupLiveData>
)
