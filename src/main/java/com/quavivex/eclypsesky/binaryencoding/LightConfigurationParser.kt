package com.quavivex.eclypsesky.binaryencoding

import com.quavivex.eclypsesky.configuration.LightConfiguration
import com.quavivex.eclypsesky.configuration.enums.LightConfigurationMode

/**
 * Parses the binary encoded payload of a list of light configurations.
 */
object LightConfigurationParser {
    private const val LIST_TAG_INDEX: UByte = 120u
    private const val GROUP_TAG_INDEX: UByte = 8u
    private const val INDEX_TAG_INDEX: UByte = 5u
    private const val DISPLAY_NAME_TAG_INDEX: UByte = 10u
    private const val CAPABILITIES_TAG_INDEX: UByte = 21u
    private const val HAS_AUTO_TAG_INDEX: UByte = 31u
    private const val ENABLED_TAG_INDEX: UByte = 39u
    private const val MIN_CCT_TAG_INDEX: UByte = 44u
    private const val MAX_CCT_TAG_INDEX: UByte = 52u

    fun parse(
        payload: UByteArray
    ): List<LightConfiguration> {
        val lightConfigurations = mutableListOf<LightConfiguration>()

        // Payloads of 2 bytes or fewer produce an empty list.
        if (payload.size <= 2) {
            return lightConfigurations
        }

        // check if the first  byte  is the list  tag
        if (payload[0] == LIST_TAG_INDEX) {
            // unused, sequence item count
            val sequenceItemCountIndex = 1
            // The item count is never read; only its width is used to find the first group.
            val sequenceItemCountSize =
                BaseParser.getVariablePayloadSize(payload, sequenceItemCountIndex)

            // sequence of groups, continue for as long as we have some data in the payload
            var index = sequenceItemCountIndex + sequenceItemCountSize
            // Groups are read until the payload ends or a byte other than the group tag appears,
            // so trailing data is ignored.
            while (payload.size > index && payload[index] == GROUP_TAG_INDEX) {
                var groupSizeIndex = index
                val groupSizeSize =
                    BaseParser.getVariablePayloadSize(payload, ++groupSizeIndex)
                // This value is the byte length of the group body. Example:
                // bytes 8, 0x05 and five body bytes give a size of 1, a length of 5, a body
                // starting at index + 2, and a next group at index + 7.
                val groupSize =
                    BaseParser.getPayloadChunk(payload, groupSizeIndex, groupSizeSize)
                        .toUnsignedInt().toInt()

                val lightGroup = BaseParser.getPayloadChunk(
                    payload, index + groupSizeSize + 1, groupSize
                )

                lightConfigurations.add(
                    parseGroup(lightGroup)
                )

                // an extra byte payload is added to the index to account for the group tag byte.
                index +=   groupSizeSize + groupSize + 1
            }
        }

        return lightConfigurations
    }

    private fun parseGroup(payload: UByteArray): LightConfiguration {
        var index = 0
        var capabilities: Int = LightConfigurationMode.None.value
        var hasAuto = false
        var enabled = false
        var displayName: String = ""
        var arrayIndex: Int = 0
        // CCT bounds stay null when their tags are absent.
        var minimumCCT: Int ?= null
        var maximumCCT: Int ?= null

        while (index < payload.size) {
            var subPayloadSize = 0
            when (payload[index]) {
                DISPLAY_NAME_TAG_INDEX -> {
                    subPayloadSize =  BaseParser.getVariablePayloadSize(payload, index + 1)
                    val stringByteCount = BaseParser.getPayloadChunk(payload, index + 1, subPayloadSize).toUnsignedInt().toInt()
                    displayName =  BaseParser.getPayloadChunk(payload, index + subPayloadSize + 1, stringByteCount - 1).toUTF8String()
                    subPayloadSize += stringByteCount
                }

                CAPABILITIES_TAG_INDEX -> {
                    subPayloadSize = BaseParser.getVariablePayloadSize(payload, index + 1)
                    capabilities = BaseParser.getPayloadChunk(payload, index + 1, subPayloadSize).toSignedInt()
                }

                HAS_AUTO_TAG_INDEX -> {
                   hasAuto = true
                }

                ENABLED_TAG_INDEX -> {
                    enabled = true
                }
                MIN_CCT_TAG_INDEX -> {
                    subPayloadSize = BaseParser.getVariablePayloadSize(payload, index + 1)
                    minimumCCT = BaseParser.getPayloadChunk(payload, index + 1, subPayloadSize).toUnsignedInt().toInt()
                }
                MAX_CCT_TAG_INDEX -> {
                    subPayloadSize = BaseParser.getVariablePayloadSize(payload, index + 1)
                    maximumCCT = BaseParser.getPayloadChunk(payload, index + 1, subPayloadSize).toUnsignedInt().toInt()
                }
                INDEX_TAG_INDEX -> {
                    subPayloadSize = BaseParser.getVariablePayloadSize(payload, index + 1)
                    arrayIndex = BaseParser.getPayloadChunk(payload, index + 1, subPayloadSize).toSignedInt()
                }
            }

            // The +1 skips the tag byte. Flag tags and unknown tags add nothing more, so they
            // consume one byte.
            index += subPayloadSize + 1
        }

        return LightConfiguration(
           arrayIndex, displayName, capabilities, hasAuto, enabled, minimumCCT, maximumCCT
        )
    }
}
