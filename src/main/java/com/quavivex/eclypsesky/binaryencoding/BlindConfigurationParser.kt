package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.configuration.BlindConfiguration
import com.quavivex.eclypsesky.configuration.enums.BlindConfigurationMode

/**
 * Static helper to parse binarized blind configuration objects.
 */
object BlindConfigurationParser {

    /**
     * Denotes the beginning of a blind configs list
     */
    private const val LIST_TAG_INDEX: UByte = 0x80u

    /**
     * Denotes the beginning of a blind configuration.
     */
    private const val GROUP_TAG_INDEX: UByte = 0x08u

    /**
     * Denotes the beginning of a blind configuration's index.
     */
    private const val INDEX_TAG_INDEX: UByte = 0x05u

    /**
     * Denotes the beginning of a blind configuration display name.
     */
    private const val DISPLAY_NAME_TAG_INDEX: UByte = 0x0Au

    /**
     * Denotes the beginning of a blind configuration ROTATION MODE.
     */
    private const val ROTATION_MODE_TAG_INDEX: UByte = 0x15u

    /**
     * Denotes the beginning of an blind config rotation has auto.
     */
    private const val HAS_AUTO_TAG_INDEX: UByte = 0x1Fu

    /**
     * Denotes the beginning of an blind config enabled attribute.
     */
    private const val ENABLED_TAG_INDEX: UByte = 0x27u

    /**
     * Parse the list of blind configurations defined in the global payload
     *
     * @param payload The array of bytes which represents the list of blind configurations.
     *
     * @return List of blind configurations.
     */
    fun parse(payload: UByteArray): List<BlindConfiguration> {

        val result = mutableListOf<BlindConfiguration>()

        // The list tag here is 0x80, unlike the action list. A mismatching first byte or a short
        // payload yields an empty list.
        if (payload.size > 3 && payload[0] == LIST_TAG_INDEX) {
            val listTotalSize = BaseParser.getVariablePayloadSize(payload, 2)
            var index = 2 + listTotalSize
            // Parsing stops at the end of the payload or at the first byte that is not a group
            // tag.
            while (payload.size > index && payload[index] == GROUP_TAG_INDEX) {
                // A group is its tag, a variable-length size field, then configurationSize bytes
                // of content.
                val configurationSizeSize = BaseParser.getVariablePayloadSize(payload, index + 1)
                val configurationSize = (BaseParser.getPayloadChunk(payload, index + 1, configurationSizeSize).toUnsignedInt().toInt())
                result.add(
                    parseGroup(
                        BaseParser.getPayloadChunk(payload, index + configurationSizeSize + 1, configurationSize)
                    )
                )
                // Moves past the group tag, size field and content to the next group tag.
                index = index + configurationSize + configurationSizeSize + 1
            }
        }
        return result
    }

    /**
     * Parse list of blind configuration fields and create a new blind configuration.
     *
     * @param payload The array of bytes which represents the blind configuration.
     *
     * @return Blind configuration.
     */
    private fun parseGroup(payload: UByteArray): BlindConfiguration {
        var index = 0
        var displayName = ""
        var configurationIndex = 0
        // These defaults apply when the matching tag is absent from the group.
        var rotationMode = BlindConfigurationMode.NoRotations
        var enabled = false
        var rotationHasAuto = false
        while (index < payload.size) {
            // The tag byte is always consumed. Unknown tags advance only one byte, so their data
            // is then read as tags.
            val tag = payload[index++]

            when (tag) {
                (INDEX_TAG_INDEX) -> {
                    val tagSizeSize = BaseParser.getVariablePayloadSize(payload, index)
                    // These bytes hold the index value itself, not a length.
                    val indexPayload = BaseParser.getPayloadChunk(payload, index, tagSizeSize)
                    configurationIndex = indexPayload.toSignedInt()
                    index += tagSizeSize
                }
                (DISPLAY_NAME_TAG_INDEX) -> {
                    val tagSizeSize = BaseParser.getVariablePayloadSize(payload, index)
                    val tagSize = BaseParser.getPayloadChunk(payload, index, tagSizeSize).toUnsignedInt().toInt()
                    // The length includes one trailing byte that is skipped but not decoded. A
                    // length of 4 decodes 3 bytes and advances 4.
                    displayName = BaseParser.getPayloadChunk(payload, index + tagSizeSize, tagSize - 1).toUTF8String()
                    index += tagSizeSize + tagSize
                }
                (ROTATION_MODE_TAG_INDEX) -> {
                    val tagSizeSize = BaseParser.getVariablePayloadSize(payload, index)
                    // The mode is a signed value mapped through BlindConfigurationMode.fromInt.
                    // Only its own bytes are skipped.
                    val rotationModeValue = BaseParser.getPayloadChunk(payload, index, tagSizeSize).toSignedInt()
                    rotationMode = BlindConfigurationMode.fromInt(rotationModeValue)
                    index += tagSizeSize
                }
                (ENABLED_TAG_INDEX) -> {
                    // Presence-only flag: the tag has no value bytes, and absence leaves it false.
                    enabled = true
                }

                (HAS_AUTO_TAG_INDEX) -> {
                    // Presence-only flag, like enabled. No value bytes follow it.
                    rotationHasAuto = true
                }
            }
        }
        return BlindConfiguration(configurationIndex, displayName, rotationMode, rotationHasAuto, enabled)
    }
}
