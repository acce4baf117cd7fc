package com.quavivex.eclypsesky.binaryencoding

/**
 * Base class for global payload parsers.
 */
object BaseParser{

    /**
     * Defines the mask to extract the size of tag data from a tag byte.
     */
    private const val MASK : UByte = 0x80u

    /**
     * Returns the number of bytes occupied by a global data tag.
     *
     * @param globalPayload         The global payload content.
     * @param startOffset           The current parsing offset index.
     *
     * @return size
     */
    fun getVariablePayloadSize(globalPayload: UByteArray, startOffset: Int): Int {

        // A byte with the high bit set means another byte follows. The count includes the final
        // byte without it, so 0x85 0x02 gives 2. Running past the end throws.
        var size = 1

        // Extract size of indexTag
        while ((globalPayload[startOffset + size - 1] and MASK) == MASK) {
            size++
        }
        return size
    }

    /**
     * Returns a segment of binary information from the global payload.
     *
     * @param bytes             The whole payload.
     * @param startOffset       The start offset where the segment begins
     * @param chunkSize         The expected size of the chunk.
     *
     * @return The segmented chunk of data requested.
     */
    fun getPayloadChunk(bytes: UByteArray, startOffset: Int, chunkSize: Int) : UByteArray {
        // Returns a new array and throws if the range extends beyond the payload.
        return bytes.copyOfRange(startOffset, startOffset + chunkSize)
    }
}
