package com.quavivex.eclypsesky.configuration

import com.quavivex.eclypsesky.binaryencoding.ActionConfigurationParser
import com.quavivex.eclypsesky.binaryencoding.BlindConfigurationParser
import com.quavivex.eclypsesky.binaryencoding.GlobalConfigurationParser
import com.quavivex.eclypsesky.binaryencoding.LightConfigurationParser
import com.quavivex.eclypsesky.exceptions.ParsingException

/**
 * Contains methods to parse the "Configuration" characteristics contained in
 * the "Configuration" service.
 */
object ConfigurationHelper {

    /**
     * Parses the `GlobalConfiguration` characteristic, which contains
     * information about global device configuration.
     */
    @Throws(ParsingException::class)
    fun parseGlobalConfiguration(payload: ByteArray): GlobalConfiguration {
        // Every Throwable from the parser is rethrown as ParsingException, so callers handle one
        // declared type for any bad payload.
        try {
            // Bytes are read as unsigned, so 0xFF becomes 255 rather than -1.
            return GlobalConfigurationParser.parse(payload.toUByteArray())
        } catch (cause: Throwable) {
            // The original failure is kept as the cause.
            throw ParsingException(cause)
        }
    }

    /**
     * Parses the `LightConfiguration` characteristic which contains
     * information about the light circuits.
     */
    @Throws(ParsingException::class)
    fun parseLightConfiguration(payload: ByteArray): List<LightConfiguration> {
        // Wrapped the same way as the global parse.
        try {
            return LightConfigurationParser.parse(payload.toUByteArray())
        } catch (cause: Throwable) {
            throw ParsingException(cause)
        }
    }

    /**
     * Parses the `BlindConfiguration` characteristic which contains
     * information about the blind circuits.
     */
    @Throws(ParsingException::class)
    fun parseBlindConfiguration(payload: ByteArray): List<BlindConfiguration> {
        try {
            // The unsigned view keeps each byte in 0..255 for the parser.
            return BlindConfigurationParser.parse(payload.toUByteArray())
        } catch (cause: Throwable) {
            throw ParsingException(cause)
        }
    }

    /**
     * Parses the `ActionConfiguration` characteristic which contains the custom
     * action names.
     */
    @Throws(ParsingException::class)
    fun parseActionConfiguration(payload: ByteArray): List<ActionConfiguration> {
        try {
            return ActionConfigurationParser.parse(payload.toUByteArray())
        } catch (cause: Throwable) {
            throw ParsingException(cause)
        }
    }
}
