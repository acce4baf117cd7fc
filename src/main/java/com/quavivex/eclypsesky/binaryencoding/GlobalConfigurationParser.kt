/*
 * Decodes a global configuration from a flat stream of tagged fields, with no count or length
 * prefix for the stream. Each field starts with a variable-length identifier, followed by data
 * whose size depends on the tag: variable-length signed integers, fixed four-byte floats, or
 * nothing for presence flags. The loop keeps one cursor and moves it past the identifier and then
 * past the data. Fields may come in any order. The local values are then passed positionally to
 * the GlobalConfiguration constructor.
 */
package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.configuration.GlobalConfiguration
import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationMode
import com.quavivex.eclypsesky.configuration.enums.TemperatureSetpointMode
import com.quavivex.eclypsesky.configuration.enums.TemperatureUnit

/**
 * Parses the binary encoded payload of a global configuration.
 */
object GlobalConfigurationParser {
    /**
     * These values are compared with the decoded identifier number, not with byte offsets, so
     * their order and gaps do not matter to the loop.
     */
    private const val TEMPERATURE_UNIT_TAG_INDEX = 13
    private const val TEMPERATURE_SETPOINT_MODE_TAG_INDEX = 53
    private const val GLOBAL_BLIND_ROTATION_MODE_TAG_INDEX = 85
    private const val TEMPERATURE_SETPOINT_STEP_TAG_INDEX = 38
    private const val TEMPERATURE_DISPLAY_PRECISION_TAG_INDEX = 46
    private const val TEMPERATURE_SETPOINT_MINIMUM_TAG_INDEX = 22
    private const val TEMPERATURE_SETPOINT_MAXIMUM_TAG_INDEX = 30
    private const val FAN_STEP_COUNT_TAG_INDEX = 69
    private const val FAN_HAS_AUTO_TAG_INDEX = 79
    private const val HAS_GLOBAL_LIGHT_CONTROLS_TAG_INDEX = 63
    private const val HAS_HUMIDITY_TAG_INDEX = 95
    private const val HAS_CO2_TAG_INDEX = 103
    private const val HAS_AMBIENT_TEMPERATURE_TAG_INDEX = 111
    private const val HAS_ECOVUE_TAG_INDEX = 119

    /**
     * Parses a binary encoded payload into a global configuration.
     *
     * @param payload A payload conforming to the encoding specified in the Binary
     * Encoding document.
     *
     * @return A global configuration configuration parsed from the values
     * contained in the payload.
     */
    fun parse(
        payload: UByteArray
    ): GlobalConfiguration {
        // Any field missing from the payload keeps these defaults, so an empty payload yields
        // Celsius, Absolute, NoRotations, zeros and false flags.
        var temperatureUnit = TemperatureUnit.Celsius
        var temperatureSetpointMode = TemperatureSetpointMode.Absolute
        var globalBlindRotationMode = BlindConfigurationMode.NoRotations
        var temperatureSetpointMinimum = 0.0f
        var temperatureSetpointMaximum = 0.0f
        var temperatureSetpointStep = 0.0f
        var temperatureDisplayPrecision = 0.0f
        var hasGlobalLightControls = false
        var fanStepCount = 0
        var hasFanAuto = false
        var hasHumidity = false
        var hasCo2 = false
        var hasAmbientTemperature = false
        var hasEcoVue = false

        var index = 0
        while (index < payload.size) {
            // The identifier is itself variable-length; toUnsignedInt clears the MSB of each byte
            // and joins the 7-bit groups, lowest first, so the single byte 0x0D decodes to 13.
            val identifierPayloadSize = BaseParser.getVariablePayloadSize(payload, index)
            val identifier =
                BaseParser.getPayloadChunk(payload, index, identifierPayloadSize).toUnsignedInt().toInt()
            index += identifierPayloadSize
            // Four is the data size of the float tags, which never override it; every other branch
            // sets its own size.
            var payloadChunkSize = 4

            // A tag that appears twice simply overwrites the earlier value, since each branch
            // assigns without checking.
            when (identifier) {
                TEMPERATURE_UNIT_TAG_INDEX -> {
                    // The enum value is a variable-length, zigzag-encoded integer; its byte count
                    // is measured at the data start, just past the identifier.
                    payloadChunkSize = BaseParser.getVariablePayloadSize(payload, index)

                    val temperatureUnitPayload =
                        BaseParser.getPayloadChunk(payload, index, payloadChunkSize)
                    temperatureUnit = TemperatureUnit.fromInt(temperatureUnitPayload.toSignedInt())
                }

                TEMPERATURE_SETPOINT_MODE_TAG_INDEX -> {
                    payloadChunkSize = BaseParser.getVariablePayloadSize(payload, index)

                    val temperatureSetpointModePayload =
                        BaseParser.getPayloadChunk(payload, index, payloadChunkSize)
                    temperatureSetpointMode =  TemperatureSetpointMode.fromInt(temperatureSetpointModePayload.toSignedInt())
                }

                GLOBAL_BLIND_ROTATION_MODE_TAG_INDEX -> {
                    payloadChunkSize = BaseParser.getVariablePayloadSize(payload, index)

                    val globalBlindRotationModePayload =
                        BaseParser.getPayloadChunk(payload, index, payloadChunkSize)
                    globalBlindRotationMode = BlindConfigurationMode.fromInt(globalBlindRotationModePayload.toSignedInt())
                }

                TEMPERATURE_SETPOINT_STEP_TAG_INDEX -> {
                    // Float fields are read as exactly four bytes through ByteHelper.toFloat, with
                    // no variable-length decoding.
                    temperatureSetpointStep = BaseParser.getPayloadChunk(payload, index, payloadChunkSize).toFloat()
                }

                TEMPERATURE_DISPLAY_PRECISION_TAG_INDEX -> {
                    temperatureDisplayPrecision = BaseParser.getPayloadChunk(payload, index, payloadChunkSize).toFloat()
                }

                TEMPERATURE_SETPOINT_MINIMUM_TAG_INDEX -> {
                    temperatureSetpointMinimum = BaseParser.getPayloadChunk(payload, index, payloadChunkSize).toFloat()
                }

                TEMPERATURE_SETPOINT_MAXIMUM_TAG_INDEX -> {
                    temperatureSetpointMaximum = BaseParser.getPayloadChunk(payload, index, payloadChunkSize).toFloat()
                }

                FAN_STEP_COUNT_TAG_INDEX -> {
                    // The fan step count uses the same zigzag decoding as the enum fields, so an
                    // encoded 2 shifts right to 1 with no sign flip.
                    payloadChunkSize = BaseParser.getVariablePayloadSize(payload, index)
                    fanStepCount = BaseParser.getPayloadChunk(payload, index, payloadChunkSize).toSignedInt()
                }

                FAN_HAS_AUTO_TAG_INDEX -> {
                    // Presence flags carry no data, so finding the identifier is what sets the
                    // value to true.
                    payloadChunkSize = 0
                    hasFanAuto = true
                }

                HAS_GLOBAL_LIGHT_CONTROLS_TAG_INDEX -> {
                    payloadChunkSize = 0
                    hasGlobalLightControls = true;
                }

                HAS_HUMIDITY_TAG_INDEX -> {
                    payloadChunkSize = 0
                    hasHumidity = true;
                }

                HAS_CO2_TAG_INDEX -> {
                    payloadChunkSize = 0
                    hasCo2 = true;
                }

                HAS_AMBIENT_TEMPERATURE_TAG_INDEX -> {
                    payloadChunkSize = 0
                    hasAmbientTemperature = true;
                }
                HAS_ECOVUE_TAG_INDEX -> {
                    payloadChunkSize = 0
                    hasEcoVue = true;
                }

                else -> {
                    // Unrecognised identifiers are given no data, so the next identifier is read
                    // directly after them.
                    payloadChunkSize = 0
                }
            }

            // For example, the temperature unit identifier 13 is one byte and a one-byte value
            // follows, so the cursor moves two bytes in total for that field.
            index += payloadChunkSize
        }

        // The arguments are positional, so their order must match the constructor's parameter
        // order exactly.
        return GlobalConfiguration(
            temperatureUnit, temperatureSetpointMinimum, temperatureSetpointMaximum, temperatureSetpointStep, temperatureDisplayPrecision, temperatureSetpointMode, hasGlobalLightControls, fanStepCount, hasFanAuto, globalBlindRotationMode, hasHumidity, hasCo2, hasAmbientTemperature, hasEcoVue
        )
    }
}
