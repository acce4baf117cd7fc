package com.quavivex.eclypsesky.services

/**
 * Service and characteristic UUIDs of a device:
 *   WRITE - for specific individual value-write requests
 *   CONFIG - for CONFIG read operations
 *   LIVE - for reading realtime data for items in the room
 */
interface IUuidProvider {
    val writeServiceUuid: String
    val writeServiceCharacteristicUuid: String

    /**
     * UuidProviderHelper compares configServiceUuid with the advertised UUID to pick a provider.
     * The match is exact string equality, so case and hyphens matter.
     */
    val configServiceUuid: String
    val configServiceGlobalCharacteristicUuid: String
    val configServiceLightsCharacteristicUuid: String
    val configServiceBlindsCharacteristicUuid: String
    val configServiceActionsCharacteristicUuid: String

    val liveServiceUuid: String
    val liveServiceGlobalCharacteristicUuid: String
    val liveServiceLightsCharacteristicUuid: String
    val liveServiceBlindsCharacteristicUuid: String
    val liveServiceActionsCharacteristicUuid: String
}
