package com.quavivex.eclypsesky.binaryencoding

/**
 * Parses a payload conforming to the binary encoding
 * specified for the manufacturer specific data section of the BLE advertisement packet.
 */
object ManufacturerDataParser {
    private const val CAPABILITIES_TAG_INDEX: UByte = 0x14u
    private const val COMMISSIONINGMODE_TAG_INDEX: UByte = 0x07u
    private const val REVISION_TAG_INDEX: UByte = 0x0Cu

    /**
     * Parses a binary encoded payload into a ManufacturerData object.
     *
     * @param manufacturerPayload A payload conforming to the encoding specified in
     * the Binary Encoding document, in the section specifying
     * the Manufacturer Specific Data portion of the advertisement packet.
     *
     * @throws IllegalArgumentException When fails to find revision number info in the payload.
     * @throws IllegalArgumentException When fails to find capabilities info in the payload.
     *
     * @return A Manufacturer specific data object parsed from the values
     * contained in the payload.
     */
    fun parse(
        manufacturerPayload: UByteArray
    ): ManufacturerData {
        var isInCommissioningMode = false
        var revision: UInt? = null
        var capabilities: UInt? = null

        // The first two bytes are not tagged data and are skipped.
        var index = 2
        while (index < manufacturerPayload.size) {
            var payloadChunkSize = 0
            when (manufacturerPayload[index]) {
                COMMISSIONINGMODE_TAG_INDEX -> {
                    isInCommissioningMode = true
                }

                REVISION_TAG_INDEX -> {
                    payloadChunkSize = BaseParser.getVariablePayloadSize(manufacturerPayload, index + 1)
                    revision = BaseParser.getPayloadChunk(manufacturerPayload, index + 1, payloadChunkSize).toUnsignedInt()
                }

                CAPABILITIES_TAG_INDEX -> {
                    payloadChunkSize = BaseParser.getVariablePayloadSize(manufacturerPayload, index + 1)
                    capabilities =  BaseParser.getPayloadChunk(manufacturerPayload, index + 1, payloadChunkSize).toUnsignedInt()
                }
            }

            // The +1 skips the tag byte; the commissioning tag has no data.
            index += payloadChunkSize + 1
        }

        // Revision and capabilities are required; the commissioning flag defaults to false when
        // absent.
        if (revision == null) {
            throw IllegalArgumentException("Revision not found in manufacturer payload.")
        }


        if(capabilities == null) {
            throw IllegalArgumentException("Capabilities not found in manufacturer payload.")
        }

        // After the two null checks above, both values are smart-cast to non-null.
        return ManufacturerData(isInCommissioningMode, revision, capabilities)
    }
}
