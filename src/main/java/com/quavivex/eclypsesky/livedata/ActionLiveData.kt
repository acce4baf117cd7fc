/*
 * Pairs an action index with whether that action is active.
 */
package com.quavivex.eclypsesky.livedata

data class ActionLiveData(
    val actionIndex: Int,
    val isActive: Boolean
)
