package com.quavivex.eclypsesky.livedata.extensions

import com.quavivex.eclypsesky.util.parseLittleEndianDataToFloat
import com.quavivex.eclypsesky.util.parseLittleEndianDataToShort

/**
 * Layout: EcoVue byte at 4, humidity and CO2 as 2-byte values at 5 and 7, and HVAC status at 9.
 */
fun UByteArray.getEcoVue(): Int = get(4).toInt()
fun UByteArray.getHumidity(): Int = parseLittleEndianDataToShort(5).toInt()
fun UByteArray.getCO2(): Int = parseLittleEndianDataToShort(7).toInt()
fun UByteArray.getHVACStatus(): Int = get(9).toInt()
/**
 * The four floats are 4 bytes apart, at 10, 14, 18 and 22.
 */
fun UByteArray.getAmbientTemperature(): Float = parseLittleEndianDataToFloat(10)
fun UByteArray.getTemperatureSetpoint(): Float = parseLittleEndianDataToFloat(14)
fun UByteArray.getFanSpeed(): Float = parseLittleEndianDataToFloat(18)
fun UByteArray.getFanSpeedFeedback(): Float = parseLittleEndianDataToFloat(22)
