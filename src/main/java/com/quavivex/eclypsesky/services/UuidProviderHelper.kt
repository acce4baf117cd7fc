/*
 * Chooses the UUID layout from the service UUID a device advertises.
 */
package com.quavivex.eclypsesky.services

object UuidProviderHelper {
    fun getServiceAndCharacteristicUuids(advertisedServiceUuid: String): IUuidProvider {
        // Exact, case-sensitive string match; any other value yields V2.
        return if (advertisedServiceUuid == UnitouchV1UuidProvider.configServiceUuid) {
            UnitouchV1UuidProvider
        } else {
            UnitouchV2UuidProvider
        }
    }
}
