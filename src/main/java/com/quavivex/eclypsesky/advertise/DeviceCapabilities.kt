package com.quavivex.eclypsesky.advertise

/**
 * The capabilities that a device can support.
 */
internal enum class DeviceCapabilities(val value: UInt) {
    /**
     * Each capability is a single bit, so several combine in one mask. Action is 0x20.
     */
    None(0x0000u),
    Temperature(0x0001u shl 0),
    Light(0x0001u shl 1),
    Fan(0x0001u shl 2),
    Blind(0x0001u shl 3),
    Scene(0x0001u shl 4),
    Action(0x0001u shl 5);
}
