package com.quavivex.eclypsesky.binaryencoding

/**
 * The manufacturer specific data part of the BLE advertisement packet
 * @param isInCommissioningMode adds the potential COMMISSIONINGMODE tag.
 * @param revision Revision number expressed as a UINT value
 * @param capabilities Capabilities set expressed as a UINT value
 */
data class ManufacturerData(val isInCommissioningMode: Boolean, val revision: UInt, val capabilities: UInt)
