/*
 * Holds the byte offsets of fields in the live-data buffers and computes per-group positions as a
 * base offset plus index times a fixed stride. Light and blind groups sit after their global
 * fields, while custom actions start at zero.
 */
package com.quavivex.eclypsesky.livedata

internal object LiveDataOffsetHelper {

    /**
     * Consecutive global offsets are spaced 1, 2, 2, 1, 4, 4 and 4 bytes apart.
     */
    const val LIVEDATA_ARRAY_GLOBAL_OFFSET_ECOVUE = 4
    const val LIVEDATA_ARRAY_GLOBAL_OFFSET_HUMIDITY = 5
    const val LIVEDATA_ARRAY_GLOBAL_OFFSET_CO2 = 7
    const val LIVEDATA_ARRAY_GLOBAL_OFFSET_HVACSTATUS = 9
    const val LIVEDATA_ARRAY_GLOBAL_OFFSET_AMBIENT_TEMPERATURE = 10
    const val LIVEDATA_ARRAY_GLOBAL_OFFSET_TEMPERATURE_SETPOINT = 14
    const val LIVEDATA_ARRAY_GLOBAL_OFFSET_FANSPEED = 18
    const val LIVEDATA_ARRAY_GLOBAL_OFFSET_FANSPEED_FEEDBACK = 22

    /**
     * Each light group spans 12 bytes: intensity, intensity feedback and color, 4 bytes apart.
     * Group 0 starts at 8, right after the two 4-byte global fields.
     */
    private const val LIVEDATA_ARRAY_LIGHT_GROUP_SIZE = 12
    const val LIVEDATA_ARRAY_LIGHT_OFFSET_GLOBAL_INTENSITY = 0
    const val LIVEDATA_ARRAY_LIGHT_OFFSET_GLOBAL_INTENSITY_FEEDBACK = 4
    private const val LIVEDATA_ARRAY_LIGHT_OFFSET_GROUP_INTENSITY = 8
    private const val LIVEDATA_ARRAY_LIGHT_OFFSET_GROUP_INTENSITY_FEEDBACK = 12
    private const val LIVEDATA_ARRAY_LIGHT_OFFSET_GROUP_COLOR = 16

    /**
     * Each blind group spans 16 bytes of four 4-byte fields. Group 0 starts at 16, after the four
     * global fields.
     */
    private const val LIVEDATA_ARRAY_BLIND_GROUP_SIZE = 16
    const val LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_LEVEL = 0
    const val LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_LEVEL_FEEDBACK = 4
    const val LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_ROTATION = 8
    const val LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_ROTATION_FEEDBACK = 12
    private const val LIVEDATA_ARRAY_BLIND_OFFSET_GROUP_LEVEL = 16
    private const val LIVEDATA_ARRAY_BLIND_OFFSET_GROUP_LEVEL_FEEDBACK = 20
    private const val LIVEDATA_ARRAY_BLIND_OFFSET_GROUP_ROTATION = 24
    private const val LIVEDATA_ARRAY_BLIND_OFFSET_GROUP_ROTATION_FEEDBACK = 28

    /**
     * Each custom action state takes a single byte, so its offset equals its index.
     */
    private const val LIVEDATA_ARRAY_CUSTOM_ACTION_SIZE = 1
    private const val LIVEDATA_ARRAY_ACTION_OFFSET_STATE = 0

    /**
     * No bounds are checked, so the result may fall outside the buffer. For example, index 2 gives
     * 8 + 2 * 12 = 32.
     */
    fun getLightGroupIntensityOffset(index: Int): Int {
        return LIVEDATA_ARRAY_LIGHT_OFFSET_GROUP_INTENSITY + index * LIVEDATA_ARRAY_LIGHT_GROUP_SIZE
    }

    fun getLightGroupIntensityFeedbackOffset(index: Int): Int {
        return LIVEDATA_ARRAY_LIGHT_OFFSET_GROUP_INTENSITY_FEEDBACK + index * LIVEDATA_ARRAY_LIGHT_GROUP_SIZE
    }

    fun getLightGroupColorOffset(index: Int): Int {
        // The color of group 2 sits at 16 + 2 * 12 = 40.
        return LIVEDATA_ARRAY_LIGHT_OFFSET_GROUP_COLOR + index * LIVEDATA_ARRAY_LIGHT_GROUP_SIZE
    }

    fun getBlindGroupLevelOffset(index: Int): Int {
        return LIVEDATA_ARRAY_BLIND_OFFSET_GROUP_LEVEL + index * LIVEDATA_ARRAY_BLIND_GROUP_SIZE
    }

    fun getBlindGroupLevelFeedbackOffset(index: Int): Int {
        return LIVEDATA_ARRAY_BLIND_OFFSET_GROUP_LEVEL_FEEDBACK + index * LIVEDATA_ARRAY_BLIND_GROUP_SIZE
    }

    fun getBlindGroupRotationOffset(index: Int): Int {
        // The rotation of group 1 sits at 24 + 1 * 16 = 40.
        return LIVEDATA_ARRAY_BLIND_OFFSET_GROUP_ROTATION + index * LIVEDATA_ARRAY_BLIND_GROUP_SIZE
    }

    fun getBlindGroupRotationFeedbackOffset(index: Int): Int {
        return LIVEDATA_ARRAY_BLIND_OFFSET_GROUP_ROTATION_FEEDBACK + index * LIVEDATA_ARRAY_BLIND_GROUP_SIZE
    }

    fun getCustomActionStateOffset(index: Int): Int {
        return LIVEDATA_ARRAY_ACTION_OFFSET_STATE + index * LIVEDATA_ARRAY_CUSTOM_ACTION_SIZE
    }
}
