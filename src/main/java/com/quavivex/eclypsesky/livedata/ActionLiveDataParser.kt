/*
 * Builds one live-data entry per configured action, keeping configuration order, with each state
 * from getCustomActionState on the raw bytes at that action's index; no configurations gives an
 * empty list.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.configuration.ActionConfiguration
import com.quavivex.eclypsesky.livedata.extensions.getCustomActionState

internal object ActionLiveDataParser {
    fun parse(data: UByteArray, configurations: List<ActionConfiguration>): List<ActionLiveData> {
        return configurations.map {
            ActionLiveData(
                it.actionIndex,
                data.getCustomActionState(it.actionIndex)
            )
        }
    }
}
