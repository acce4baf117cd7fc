/*
 * Global blind level and rotation with their auto modes, plus the live state of each blind group.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.livedata.enums.AutoMode

data class BlindLiveData(
    val globalBlindLevel: Int,
    val globalBlindRotation: Int,
    val globalBlindLevelAutoMode: AutoMode,
    val globalBlindRotationAutoMode: AutoMode,
    val groups: List<BlindGroupLiveData>
)
