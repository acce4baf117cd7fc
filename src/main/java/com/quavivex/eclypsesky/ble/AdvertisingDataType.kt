package com.quavivex.eclypsesky.ble

/**
 * The advertising data types to specify what kind of information is contained
 * in an Advertising Data structure field.
 */
enum class AdvertisingDataType(val type: Byte) {
    /**
     * Used to specify a partial list of 128-bit service UUIDs available for connection.
     */
    Partial128BitUuids(0x06),

    /**
     * Used to specify a list of 128-bit service UUIDs available for connection.
     */
    Complete128BitUuids(0x07),

    /**
     * Used to specify the device name. When the name is too long to fit in the
     * advertising packet, it is "shortened".
     */
    ShortenedLocalName(0x08),

    /**
     * Used to specify the name of the device.
     */
    LocalName(0x09),

    /**
     * Used to provide manufacturer-specific information.
     */
    ManufacturerData(0xFF.toByte())
}
