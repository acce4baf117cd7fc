/*
 * Decodes light intensities from the live data byte array as little-endian floats. Fixed offsets
 * cover all lights together and index-based offsets cover single groups, and each intensity has a
 * matching feedback getter.
 */
package com.quavivex.eclypsesky.livedata.extensions

import com.quavivex.eclypsesky.livedata.LiveDataOffsetHelper
import com.quavivex.eclypsesky.util.parseLittleEndianDataToFloat
import com.quavivex.eclypsesky.util.parseLittleEndianDataToUInt

// global
fun UByteArray.getGlobalLightIntensity(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_LIGHT_OFFSET_GLOBAL_INTENSITY)
fun UByteArray.getGlobalLightIntensityFeedback(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_LIGHT_OFFSET_GLOBAL_INTENSITY_FEEDBACK)

// group
fun UByteArray.getLightGroupIntensity(index: Int): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.getLightGroupIntensityOffset(index))
fun UByteArray.getLightGroupIntensityFeedback(index: Int): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.getLightGroupIntensityFeedbackOffset(index))
/**
 * Colour is read as an unsigned little-endian integer instead of a float, so the caller gets the
 * raw bits of the stored value.
 */
fun UByteArray.getLightGroupColor(index: Int): UInt = parseLittleEndianDataToUInt(LiveDataOffsetHelper.getLightGroupColorOffset(index))
