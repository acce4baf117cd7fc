/*
 * Exposes the four live-data parsers behind one entry point. Each method copies the caller's
 * bytes, views the copy as unsigned bytes, delegates to the matching parser and turns any failure
 * into a ParsingException.
 */
package com.quavivex.eclypsesky.livedata

import com.quavivex.eclypsesky.configuration.ActionConfiguration
import com.quavivex.eclypsesky.configuration.BlindConfiguration
import com.quavivex.eclypsesky.configuration.LightConfiguration
import com.quavivex.eclypsesky.exceptions.ParsingException

object LiveDataHelper {
    @Throws(ParsingException::class)
    fun parseGlobalLiveData(
        data: ByteArray,
        fanAutoSupported: Boolean? = null,
        isFanAnalog: Boolean? = null
    ): GlobalLiveData {
        try {
            // asUByteArray shares storage with its source, so copying first keeps the parser from
            // seeing or altering the caller's array.
            return GlobalLiveDataParser.parse(data.copyOf().asUByteArray(), fanAutoSupported, isFanAnalog)
        }
        catch (exception: Throwable) {
            throw ParsingException(exception)
        }
    }

    @Throws(ParsingException::class)
    fun parseLightLiveData(
        data: ByteArray,
        configurations: List<LightConfiguration>
    ): LightLiveData {
        try {
            return LightLiveDataParser.parse(data.copyOf().asUByteArray(), configurations)
        }
        catch (exception: Throwable) {
            throw ParsingException(exception)
        }
    }

    @Throws(ParsingException::class)
    fun parseBlindLiveData(
        data: ByteArray,
        hasGlobalRotation: Boolean,
        configurations: List<BlindConfiguration>
    ): BlindLiveData {
        try {
            return BlindLiveDataParser.parse(data.copyOf().asUByteArray(), hasGlobalRotation, configurations)
        }
        catch (exception: Throwable) {
            throw ParsingException(exception)
        }
    }

    @Throws(ParsingException::class)
    fun parseActionLiveData(
        data: ByteArray,
        configurations: List<ActionConfiguration>
    ): List<ActionLiveData> {
        try {
            return ActionLiveDataParser.parse(data.copyOf().asUByteArray(), configurations)
        }
        catch (exception: Throwable) {
            throw ParsingException(exception)
        }
    }
}
