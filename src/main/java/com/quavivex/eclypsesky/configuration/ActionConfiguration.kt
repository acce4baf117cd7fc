/*
 * One item in the list that ConfigurationHelper.parseActionConfiguration returns.
 */
package com.quavivex.eclypsesky.configuration

data class ActionConfiguration(val actionIndex: Int, val actionName: String, val isEnabled: Boolean)
