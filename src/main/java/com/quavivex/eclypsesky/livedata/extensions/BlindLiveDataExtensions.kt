/*
 * Decodes blind positions from the live data byte array as little-endian floats. Fixed offsets
 * cover all blinds together, and offsets computed by LiveDataOffsetHelper from a group index cover
 * single groups. Both level and rotation have a value getter and a matching feedback getter, each
 * reading its own offset.
 */
package com.quavivex.eclypsesky.livedata.extensions

import com.quavivex.eclypsesky.livedata.LiveDataOffsetHelper
import com.quavivex.eclypsesky.util.parseLittleEndianDataToFloat

// global
fun UByteArray.getGlobalBlindLevel(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_LEVEL)
/**
 * Feedback is a separate field at its own offset, so it can differ from the level read just above.
 */
fun UByteArray.getGlobalBlindLevelFeedback(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_LEVEL_FEEDBACK)
fun UByteArray.getGlobalBlindRotation(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_ROTATION)
fun UByteArray.getGlobalBlindRotationFeedback(): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_ROTATION_FEEDBACK)

// group
fun UByteArray.getBlindGroupLevel(index: Int): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.getBlindGroupLevelOffset(index))
/**
 * The group index is passed to the helper as it is; the helper alone decides where each group's
 * field sits in the array.
 */
fun UByteArray.getBlindGroupLevelFeedback(index: Int): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.getBlindGroupLevelFeedbackOffset(index))
fun UByteArray.getBlindGroupRotation(index: Int): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.getBlindGroupRotationOffset(index))
fun UByteArray.getBlindGroupRotationFeedback(index: Int): Float = parseLittleEndianDataToFloat(LiveDataOffsetHelper.getBlindGroupRotationFeedbackOffset(index))
