/*
 * Reads room-wide values from the live data byte array at fixed offsets supplied by
 * LiveDataOffsetHelper. The single-byte fields for EcoVue and HVAC status come back as plain ints
 * rather than enums; the enums' fromInt methods accept such codes and map unknown ones to a
 * default.
 */
package com.quavivex.eclypsesky.livedata.extensions

import com.quavivex.eclypsesky.livedata.LiveDataOffsetHelper
import com.quavivex.eclypsesky.util.parseLittleEndianDataToFloat
import com.quavivex.eclypsesky.util.parseLittleEndianDataToShort

/**
 * The unsigned byte widens to a value from 0 to 255, so a byte of 0xFF gives 255, not -1.
 */
fun UByteArray.getEcoVue(): Int = get(LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_ECOVUE).toInt()
/**
 * Humidity and CO2 are read as little-endian shorts and then widened to Int.
 */
fun UByteArray.getHumidity(): Int = parseLittleEndianDataToShort(LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_HUMIDITY).toInt()
fun UByteArray.getCO2(): Int = parseLittleEndianDataToShort(LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_CO2).toInt()
fun UByteArray.getHVACStatus(): Int = get(LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_HVACSTATUS).toInt()
/**
 * Temperatures and fan speeds are read as little-endian floats.
 */
fun UByteArray.getAmbientTemperature(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_AMBIENT_TEMPERATURE)
fun UByteArray.getTemperatureSetpoint(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_TEMPERATURE_SETPOINT)
fun UByteArray.getFanSpeed(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_FANSPEED)
fun UByteArray.getFanSpeedFeedback(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_FANSPEED_FEEDBACK)
