/*
 * Supplies the fixed service and characteristic UUID strings of the V1 device layout through the
 * IUuidProvider contract, as a stateless singleton. UuidProviderHelper returns this object only
 * when a device's advertised service UUID equals its configServiceUuid, so that one value also
 * serves as the key for detecting this layout.
 */
package com.quavivex.eclypsesky.services

object UnitouchV1UuidProvider: IUuidProvider {
    override val writeServiceUuid: String = "00000000-0000-0001-0000-00137e5a8eef"
    override val writeServiceCharacteristicUuid: String = "00000000-0000-0000-0004-00137e5a8eef"
    /**
     * Editing this string also changes which devices UuidProviderHelper treats as V1, since it is
     * compared against the advertised service UUID.
     */
    override val configServiceUuid: String = "00000000-0000-0001-0100-00137e5a8eef"
    override val configServiceGlobalCharacteristicUuid: String = "00000000-0000-0000-0100-00137e5a8eef"
    override val configServiceLightsCharacteristicUuid: String = "00000000-0000-0000-0101-00137e5a8eef"
    override val configServiceBlindsCharacteristicUuid: String = "00000000-0000-0000-0102-00137e5a8eef"
    override val configServiceActionsCharacteristicUuid: String = "00000000-0000-0000-0103-00137e5a8eef"

    override val liveServiceUuid: String = "00000000-0000-0001-0200-00137e5a8eef"
    override val liveServiceGlobalCharacteristicUuid: String = "00000000-0000-0000-0200-00137e5a8eef"
    override val liveServiceLightsCharacteristicUuid: String = "00000000-0000-0000-0201-00137e5a8eef"
    override val liveServiceBlindsCharacteristicUuid: String = "00000000-0000-0000-0202-00137e5a8eef"
    override val liveServiceActionsCharacteristicUuid: String = "00000000-0000-0000-0203-00137e5a8eef"
}
