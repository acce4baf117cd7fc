package com.quavivex.eclypsesky.livedata.write

import com.quavivex.eclypsesky.livedata.LiveDataOffsetHelper
import com.quavivex.eclypsesky.util.ByteHelper

/**
 * Builds write payloads that address a value by characteristic index and offset. copyOf gives each
 * caller its own array to change freely.
 */
object WriteDataHelper {

    // Characteristic indices
    private const val GLOBAL_CHARACTERISTIC_INDEX: Short = 0x0200
    /**
     * These indices match the last group of UnitouchV1UuidProvider's live characteristic UUIDs:
     * 0200 global, 0201 lights, 0202 blinds, 0203 actions.
     */
    private const val LIGHT_CHARACTERISTIC_INDEX: Short = 0x0201
    private const val BLIND_CHARACTERISTIC_INDEX: Short = 0x0202
    private const val ACTION_CHARACTERISTIC_INDEX: Short = 0x0203

    fun createSetTemperatureSetpointPayload(setpoint: Float): ByteArray {
        // Offset 0xe (index: 0x0200) is the temperature setpoint
        return ByteHelper.parseDataToBytes(GLOBAL_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_TEMPERATURE_SETPOINT.toShort(), setpoint).asByteArray().copyOf()
    }

    fun createSetFanSpeedPayload(speed: Int, isFanAnalog: Boolean): ByteArray {
        // Offset 0x12 (index: 0x0200) is the fan mode (manual speed or auto)
        // for an analog fan the speed is sent as is
        // for a digital fan the value is the speed index + 2

        val speedValue = if (isFanAnalog) speed.toFloat() else speed.toFloat() + 2f

        // A digital fan's manual values start at 2, so they never equal 1, the auto value. For
        // example, speed index 0 sends 2.0f and index 3 sends 5.0f.
        return ByteHelper.parseDataToBytes(GLOBAL_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_FANSPEED.toShort(), speedValue).asByteArray().copyOf()
    }

    fun createSetFanSpeedToAutoPayload(isFanAnalog: Boolean): ByteArray {
        // Offset 0x12 (index: 0x0200) is the fan mode (manual speed or auto)
        // if we have a analog fan, set to invalid value (Float.NaN) else set to 1 (value for fan auto mode)
        val speedValue = if (isFanAnalog) Float.NaN else 1f
        // Analog fans take a raw speed and digital fans an index plus 2, so each fan type uses a
        // different auto value.
        return ByteHelper.parseDataToBytes(GLOBAL_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_GLOBAL_OFFSET_FANSPEED.toShort(), speedValue).asByteArray().copyOf()
    }

    /**
     * Manual intensity is passed as an Int, while the auto variant sends Float.NaN at the same
     * offset.
     */
    fun createSetGlobalLightIntensityPayload(intensity: Int): ByteArray {
        // Offset 0x0 (index: 0x0201) is the lights global intensity
        return ByteHelper.parseDataToBytes(LIGHT_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_LIGHT_OFFSET_GLOBAL_INTENSITY.toShort(), intensity.toFloat()).asByteArray().copyOf()
    }

    fun createSetGlobalLightIntensityToAutoPayload(): ByteArray {
        // Offset 0x0 (index: 0x0201) is the lights global intensity
        // Float.NaN is the invalid data field used when setting an item to auto
        return ByteHelper.parseDataToBytes(LIGHT_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_LIGHT_OFFSET_GLOBAL_INTENSITY.toShort(), Float.NaN).asByteArray().copyOf()
    }

    fun createSetGroupLightIntensityPayload(intensity: Int, groupIndex: Int): ByteArray {
        // Offsets are narrowed with toShort, which keeps only the low 16 bits. For example,
        // 0x10004 would address 0x0004.
        val offset = LiveDataOffsetHelper.getLightGroupIntensityOffset(groupIndex)
        // Offset from getLightGroupIntensityOffset (index: 0x0201) is the lights intensity
        return ByteHelper.parseDataToBytes(LIGHT_CHARACTERISTIC_INDEX, offset.toShort(), intensity.toFloat()).asByteArray().copyOf()
    }

    fun createSetGroupLightIntensityToAutoPayload(groupIndex: Int): ByteArray {
        val offset = LiveDataOffsetHelper.getLightGroupIntensityOffset(groupIndex)
        // Offset from getLightGroupIntensityOffset (index: 0x0201) is the lights intensity
        // Float.NaN is the invalid data field used when setting an item to auto
        return ByteHelper.parseDataToBytes(LIGHT_CHARACTERISTIC_INDEX, offset.toShort(), Float.NaN).asByteArray().copyOf()
    }

    fun createSetGroupLightColorPayload(color: Long, groupIndex: Int): ByteArray {
        // Long.toUInt keeps only the low 32 bits of color. For example, 0x1FF00FF00 is sent as
        // 0xFF00FF00.
        val offset = LiveDataOffsetHelper.getLightGroupColorOffset(groupIndex)
        // Offset from getLightGroupColorOffset (index: 0x0201) is the lights color
        return ByteHelper.parseDataToBytes(LIGHT_CHARACTERISTIC_INDEX, offset.toShort(), color.toUInt()).asByteArray().copyOf()
    }

    fun createSetGlobalBlindLevelPayload(level: Int): ByteArray {
        // Offset 0x0 (index: 0x0202) is the Blind Level
        return ByteHelper.parseDataToBytes(BLIND_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_LEVEL.toShort(), level.toFloat()).asByteArray().copyOf()
    }

    /**
     * Level and rotation share the blind index at offsets 0x0 and 0x8. The group variants get
     * their offsets from LiveDataOffsetHelper.
     */
    fun createSetGlobalBlindRotationPayload(rotation: Int): ByteArray {
        // Offset 0x8 (index: 0x0202) is the Blind Rotation
        return ByteHelper.parseDataToBytes(BLIND_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_ROTATION.toShort(), rotation.toFloat()).asByteArray().copyOf()
    }

    fun createSetGlobalBlindLevelToAutoPayload(): ByteArray {
        // Offset 0x0 (index: 0x0202) is the Blind Level
        // Float.NaN is the invalid data field used when setting an item to auto
        return ByteHelper.parseDataToBytes(BLIND_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_LEVEL.toShort(), Float.NaN).asByteArray().copyOf()
    }

    fun createSetGlobalBlindRotationToAutoPayload(): ByteArray {
        // Offset 0x8 (index: 0x0202) is the Blind Rotation
        // Float.NaN is the invalid data field used when setting an item to auto
        return ByteHelper.parseDataToBytes(BLIND_CHARACTERISTIC_INDEX, LiveDataOffsetHelper.LIVEDATA_ARRAY_BLIND_OFFSET_GLOBAL_ROTATION.toShort(), Float.NaN).asByteArray().copyOf()
    }

    fun createSetGroupBlindLevelPayload(level: Int, groupIndex: Int): ByteArray {
        val offset = LiveDataOffsetHelper.getBlindGroupLevelOffset(groupIndex)
        // Offset from getBlindGroupLevelOffset (index: 0x0202) is the blind level
        return ByteHelper.parseDataToBytes(BLIND_CHARACTERISTIC_INDEX, offset.toShort(), level.toFloat()).asByteArray().copyOf()
    }

    fun createSetGroupBlindRotationPayload(rotation: Int, groupIndex: Int): ByteArray {
        val offset = LiveDataOffsetHelper.getBlindGroupRotationOffset(groupIndex)
        // Offset from getBlindGroupRotationOffset (index: 0x0202) is the blind rotation
        return ByteHelper.parseDataToBytes(BLIND_CHARACTERISTIC_INDEX, offset.toShort(), rotation.toFloat()).asByteArray().copyOf()
    }

    fun createSetGroupBlindLevelToAutoPayload(groupIndex: Int): ByteArray {
        val offset = LiveDataOffsetHelper.getBlindGroupLevelOffset(groupIndex)
        // Offset from getBlindGroupLevelOffset (index: 0x0202) is the blind level
        // Float.NaN is the invalid data field used when setting an item to auto
        return ByteHelper.parseDataToBytes(BLIND_CHARACTERISTIC_INDEX, offset.toShort(), Float.NaN).asByteArray().copyOf()
    }

    fun createSetGroupBlindRotationToAutoPayload(groupIndex: Int): ByteArray {
        val offset = LiveDataOffsetHelper.getBlindGroupRotationOffset(groupIndex)
        // Offset from getBlindGroupRotationOffset (index: 0x0202) is the blind rotation
        // Float.NaN is the invalid data field used when setting an item to auto
        return ByteHelper.parseDataToBytes(BLIND_CHARACTERISTIC_INDEX, offset.toShort(), Float.NaN).asByteArray().copyOf()
    }

    fun createSetActionStatePayload(state: Boolean, actionIndex: Int): ByteArray {
        val offset = LiveDataOffsetHelper.getCustomActionStateOffset(actionIndex)
        // The state is sent as unsigned 1 for true and 0 for false. Actions have no auto payload.
        return ByteHelper.parseDataToBytes(ACTION_CHARACTERISTIC_INDEX, offset.toShort(), (if (state) 1 else 0).toUInt()).asByteArray().copyOf()
    }
}
