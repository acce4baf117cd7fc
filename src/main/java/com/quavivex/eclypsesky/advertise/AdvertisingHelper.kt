package com.quavivex.eclypsesky.advertise

import com.quavivex.eclypsesky.binaryencoding.ManufacturerData
import com.quavivex.eclypsesky.binaryencoding.ManufacturerDataParser
import com.quavivex.eclypsesky.binaryencoding.toUTF8String
import com.quavivex.eclypsesky.ble.AdvertisingDataType
import com.quavivex.eclypsesky.exceptions.ParsingException
import com.quavivex.eclypsesky.services.UnitouchV1UuidProvider
import com.quavivex.eclypsesky.services.UnitouchV2UuidProvider
import com.quavivex.eclypsesky.util.ByteHelper

/**
 * Helper for advertising payload parsing.
 */
object AdvertisingHelper {

    /**
     * Returns the UIDs of service which supports configuration over Bluetooth.
     */
    @Suppress("MemberVisibilityCanBePrivate", "UNUSED")
    fun getAdvertisedServiceUuids() : Array<String> = arrayOf(
        UnitouchV1UuidProvider.configServiceUuid,
        UnitouchV2UuidProvider.configServiceUuid
    )

    /**
     * Parses an advertising scan record into an access point.
     */
    @Throws(ParsingException::class)
    fun parseAdvertisingPayload(scanRecord: ByteArray) : AccessPoint{

        // Create a local copy of the byte array.
        val scanRecordCopy = scanRecord.toUByteArray()

        // Any failure while walking the record, including a failed require or an out-of-range
        // copy, is rethrown as ParsingException at the catch below.
        try{
            var accessPointName : String? = null
            var accessPointServiceUUID : String? = null
            var manufacturerData : ManufacturerData? = null
            var index = 0
            // Each AD structure is a length byte, a type byte, then data. The length counts the
            // type byte, so a length of 5 gives 4 data bytes.
            // A zero length ends the data (the rest of the record is padding).
            while (index < scanRecordCopy.size && scanRecordCopy[index].toInt() != 0) {

                // Is the size quarter byte present.
                require(scanRecordCopy.size >= (index + 2)) {
                    "Scan record is invalid."
                }

                // Extract the size.
                val size = (scanRecordCopy[index++].toInt() and 0xFF) - 1

                // Extract the type quarter byte.
                val type = scanRecordCopy[index++].toByte()

                // Is an extraction possible ?
                if (
                    (type == AdvertisingDataType.ShortenedLocalName.type) ||
                    (type == AdvertisingDataType.LocalName.type)
                ) {
                    // If the record holds more than one name entry, the last one wins. The same
                    // holds for the UUID and manufacturer data below.
                    accessPointName = scanRecordCopy.copyOfRange(index, index + size).toUTF8String()
                } else if (
                    (type == AdvertisingDataType.Partial128BitUuids.type) ||
                    (type == AdvertisingDataType.Complete128BitUuids.type)
                ) {
                    accessPointServiceUUID = ByteHelper.getUuidAsStringFromByteArray(scanRecordCopy.copyOfRange(index, index + size))
                } else if (type == AdvertisingDataType.ManufacturerData.type) {
                    manufacturerData = ManufacturerDataParser.parse(scanRecordCopy.copyOfRange(index, index + size))
                }

                // Switch to next AD data.
                index += size
            }
            // All three of name, service UUID and manufacturer data must be present, or parsing
            // fails.
            requireNotNull(accessPointName){
                "Scan record doesn't contain access point name."
            }
            requireNotNull(accessPointServiceUUID){
                "Scan record doesn't contain access point service UUID."
            }
            requireNotNull(manufacturerData){
                "Scan record doesn't contain access point expected manufacturer data."
            }
            // The mask keeps only the low 32 bits of the revision, so the result is in
            // 0..4294967295. For example, -1 becomes 4294967295.
            return AccessPoint(accessPointServiceUUID, accessPointName, 0x00000000FFFFFFFF and manufacturerData.revision.toLong(), manufacturerData.capabilities)
        }catch (throwable : Throwable){
            throw ParsingException(throwable)
        }
    }

    /**
     * Builds an access point, without name nor service UUID, from a manufacturer data packet.
     */
    @Throws(ParsingException::class)
    fun parseManufacturerData(manufacturerDataPacket: ByteArray): AccessPoint {
        try {
            val data = ManufacturerDataParser.parse(manufacturerDataPacket.toUByteArray())
            // Name and service UUID are left empty because a bare manufacturer packet carries
            // neither.
            return AccessPoint("", "", 0x00000000FFFFFFFF and data.revision.toLong(), data.capabilities)
        }catch (throwable : Throwable){
            throw ParsingException(throwable)
        }
    }

}
