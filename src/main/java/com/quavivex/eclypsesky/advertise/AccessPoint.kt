package com.quavivex.eclypsesky.advertise

/**
 * Access point object.
 */
data class AccessPoint(

    /**
     * Access point configuration service UUID.
     */
    val serviceUuid : String,

    /**
     * Access point name.
     */
    val name : String,

    /**
     * Current access point advertised revision
     */
    val revision : Long,

    /**
     * Access point supported capabilities.
     */
    private val capabilities : UInt
){

    /**
     * True if the access point supports temperature.
     */
    val supportTemperature = (capabilities and DeviceCapabilities.Temperature.value) == DeviceCapabilities.Temperature.value

    /**
     * True if the access point supports light.
     */
    val supportLight = (capabilities and DeviceCapabilities.Light.value) == DeviceCapabilities.Light.value

    /**
     * True if the access point supports fan.
     */
    val supportFan = (capabilities and DeviceCapabilities.Fan.value) == DeviceCapabilities.Fan.value

    /**
     * True if the access point supports blind.
     */
    val supportBlind = (capabilities and DeviceCapabilities.Blind.value) == DeviceCapabilities.Blind.value

    /**
     * True if the access point supports scene.
     */
    val supportScene = (capabilities and DeviceCapabilities.Scene.value) == DeviceCapabilities.Scene.value

    /**
     * True if the access point supports action.
     */
    val supportAction = (capabilities and DeviceCapabilities.Action.value) == DeviceCapabilities.Action.value
}
