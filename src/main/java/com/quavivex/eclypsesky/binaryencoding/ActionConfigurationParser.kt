package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.configuration.ActionConfiguration

/**
 * Static helper to parse binarized action configuration objects.
 */
object ActionConfigurationParser {

    /**
     * Denotes the beginning of an action configs list
     */
    private const val LIST_TAG_INDEX: UByte = 0x88u

    /**
     * Denotes the beginning of an action config.
     */
    private const val GROUP_TAG_INDEX: UByte = 0x08u

    /**
     * Denotes the beginning of an action config's index.
     */
    private const val INDEX_TAG_INDEX: UByte = 0x05u

    /**
     * Denotes the beginning of an action config display name.
     */
    private const val DISPLAY_NAME_TAG_INDEX: UByte = 0x0Au

    /**
     * Denotes the beginning of an action config enabled attribute.
     */
    private const val ENABLED_TAG_INDEX: UByte = 0x27u

    /**
     * Parse the list of actions defined in the global payload.
     *
     * @param payload The array of bytes which represents the list of actions.
     *
     * @return List of actions.
     */
    fun parse(payload: UByteArray) : List<ActionConfiguration> {

        val result = mutableListOf<ActionConfiguration>()

        // Payloads of 3 bytes or fewer, or not starting with the list tag, yield an empty list.
        // Groups begin right after the variable-length field at offset 2.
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
                // Skips the group tag, the size field and the content to land on the next group
                // tag.
                index = index + configurationSize + configurationSizeSize + 1
            }
        }
        return result
    }

    /**
     * Parse list of action fields and create a new action configuration.
     *
     * @param payload The array of bytes which represents the action.
     *
     * @return Action configuration.
     */
    private fun parseGroup(payload: UByteArray): ActionConfiguration {

        // These defaults stand when a group omits the matching tag.
        var index = 0
        var displayName = ""
        var configurationIndex = 0
        var enabled = false

        while (index < payload.size) {

            // The tag byte is always consumed. An unrecognised tag advances only this one byte,
            // and the bytes after it are read as tags.
            val tag = payload[index++]

            when (tag) {
                (INDEX_TAG_INDEX) -> {
                    val tagSize = BaseParser.getVariablePayloadSize(payload, index)
                    // The index value is the variable-length bytes themselves, so only those bytes
                    // are skipped.
                    configurationIndex = BaseParser.getPayloadChunk(payload,  index, tagSize).toSignedInt()
                    index += tagSize
                }
                (DISPLAY_NAME_TAG_INDEX) -> {
                    val tagSize = BaseParser.getVariablePayloadSize(payload, index)
                    val sizeOfString = BaseParser.getPayloadChunk(payload, index, tagSize).toUnsignedInt().toInt()
                    // The length counts one byte beyond the text, which is not decoded but is
                    // skipped. A length of 6 decodes 5 bytes and advances past 6.
                    displayName = BaseParser.getPayloadChunk(payload, index + tagSize, sizeOfString - 1).toUTF8String()
                    index += tagSize + sizeOfString
                }
                (ENABLED_TAG_INDEX) -> {
                    // This tag carries no value. Its presence alone means enabled, and without it
                    // the action stays disabled.
                    enabled = true
                }
            }
        }
        return ActionConfiguration(configurationIndex, displayName, enabled)
    }

}
