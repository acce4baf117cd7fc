/*
 * Supplies the fixed service and characteristic UUID strings of the V2 device layout through the
 * IUuidProvider contract, as a stateless singleton. UuidProviderHelper falls back to this object
 * for every advertised UUID that does not equal the V1 config service UUID, so none of these
 * values is checked when choosing a layout.
 */
package com.quavivex.eclypsesky.services

object UnitouchV2UuidProvider: IUuidProvider {
    override val writeServiceUuid: String = "00000000-0000-0000-0000-00137e5a8eef"
    override val writeServiceCharacteristicUuid: String = "00000004-0000-0000-0000-00137e5a8eef"
    override val configServiceUuid: String = "00010000-0000-0000-0000-00137e5a8eef"
    override val configServiceGlobalCharacteristicUuid: String = "00010001-0000-0000-0000-00137e5a8eef"
    override val configServiceLightsCharacteristicUuid: String = "00010002-0000-0000-0000-00137e5a8eef"
    override val configServiceBlindsCharacteristicUuid: String = "00010003-0000-0000-0000-00137e5a8eef"
    override val configServiceActionsCharacteristicUuid: String = "00010004-0000-0000-0000-00137e5a8eef"

    /**
     * The live group mirrors the config group: one service plus global, lights, blinds and actions
     * characteristics.
     */
    override val liveServiceUuid: String = "00020000-0000-0000-0000-00137e5a8eef"
    override val liveServiceGlobalCharacteristicUuid: String = "00020001-0000-0000-0000-00137e5a8eef"
    override val liveServiceLightsCharacteristicUuid: String = "00020002-0000-0000-0000-00137e5a8eef"
    override val liveServiceBlindsCharacteristicUuid: String = "00020003-0000-0000-0000-00137e5a8eef"
    override val liveServiceActionsCharacteristicUuid: String = "00020004-0000-0000-0000-00137e5a8eef"
}
