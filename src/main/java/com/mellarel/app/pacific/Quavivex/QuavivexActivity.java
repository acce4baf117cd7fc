/*
 * Turns raw bytes from a Bluetooth device into React Native maps, and builds command payloads to
 * write back to it. Parsing and payload building are done by five shared helper singletons. Each
 * entry point catches its own failures and finishes with one call to sendEvent, which wraps the
 * result map with an integer status and hands it to the bridge. The tmp fields carry state between
 * calls: the parse*Configuration methods fill them, and the parse*LiveData methods read them.
 * getAccessPointWithManufacturerData clears them, so for each newly found access point the
 * configurations must be parsed again before its live data. Write payloads go back Base64-encoded,
 * except the action-state payload, which goes back as an array.
 */
package com.mellarel.app.pacific.Quavivex;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.quavivex.eclypsesky.advertise.AccessPoint;
import com.quavivex.eclypsesky.advertise.AdvertisingHelper;
import com.quavivex.eclypsesky.configuration.ActionConfiguration;
import com.quavivex.eclypsesky.configuration.BlindConfiguration;
import com.quavivex.eclypsesky.configuration.ConfigurationHelper;
import com.quavivex.eclypsesky.configuration.GlobalConfiguration;
import com.quavivex.eclypsesky.configuration.LightConfiguration;
import com.quavivex.eclypsesky.livedata.ActionLiveData;
import com.quavivex.eclypsesky.livedata.BlindGroupLiveData;
import com.quavivex.eclypsesky.livedata.BlindLiveData;
import com.quavivex.eclypsesky.livedata.GlobalLiveData;
import com.quavivex.eclypsesky.livedata.LightGroupLiveData;
import com.quavivex.eclypsesky.livedata.LightLiveData;
import com.quavivex.eclypsesky.livedata.LiveDataHelper;
import com.quavivex.eclypsesky.livedata.write.WriteDataHelper;
import com.quavivex.eclypsesky.services.IUuidProvider;
import com.quavivex.eclypsesky.services.UuidProviderHelper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuavivexActivity  extends AppCompatActivity {

    /**
     * Each helper field holds that helper's shared INSTANCE, so every object of this class uses
     * the same advertising, UUID, configuration, write and live-data helpers.
     */
    AdvertisingHelper mAdvertisingHelper = AdvertisingHelper.INSTANCE;
    UuidProviderHelper mUuidProviderHelper = UuidProviderHelper.INSTANCE;
    ConfigurationHelper mConfigurationHelper = ConfigurationHelper.INSTANCE;
    WriteDataHelper mWriteDataHelper = WriteDataHelper.INSTANCE;
    LiveDataHelper mLiveDataHelper = LiveDataHelper.INSTANCE;

    /**
     * These four fields cache the latest result of the matching parse*Configuration method.
     * parseActionLiveData, parseBlindLiveData, parseGlobalLiveData and parseLightLiveData read
     * them back, and getAccessPointWithManufacturerData sets all four to null.
     */
    List<ActionConfiguration> tmpActionConfigurationList;
    List<BlindConfiguration> tmpBlindConfigurationList;
    List<LightConfiguration> tmpLightConfigurationList;
    GlobalConfiguration tmpGlobalConfiguration;
    private ReactApplicationContext rContext;
    private Context ctx;
    /**
     * Receives every params map that sendEvent builds; none of the methods below return a value,
     * so this is the only way out.
     */
    QuavivexBridge bridge;

    /**
     * Built directly with the React context and the bridge; every result leaves through
     * bridge.sendEvent.
     */
    public QuavivexActivity(ReactApplicationContext context, QuavivexBridge bridge) {
        this.rContext = context;
        this.bridge = bridge;
        this.ctx = this;
    }

    /**
     * Recursively copies a JSONObject into a WritableMap, choosing a put call by each value's
     * runtime type. Nested objects and arrays recurse, via convertJsonToArray for arrays. Types
     * with no branch, such as a Long 5000000000 or a Float, fall to the last case and arrive as
     * their string form, "5000000000".
     */
    private static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                // JSONObject.NULL also ends up here, so a JSON null reaches JavaScript as the
                // string "null", not as a null entry.
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    /**
     * Array counterpart of convertJsonToMap: it pushes the elements in index order, so each keeps
     * its position, and it applies the same type dispatch.
     */
    private static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else {
                // Byte elements, such as those of a JSONArray built from a byte[] in
                // createSetActionStatePayload, are not Integer, so they land here. Each byte is
                // pushed as its signed decimal string; a byte of 0xFF becomes "-1".
                array.pushString(value.toString());
            }
        }
        return array;
    }

    /**
     * Converts in the other direction, from a React map to JSON. Every Number is read with
     * getDouble, so an integer 3 from JavaScript becomes 3.0. A Null entry is stored as
     * JSONObject.NULL, so its key stays present in the result.
     */
    private static JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Unlike convertMapToJson, Null elements are skipped rather than stored, so the elements after
     * them move down one index: [1, null, 2] becomes [1.0, 2.0].
     */
    private static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }

    /**
     * Every success and error path ends here. The result map goes under "data" and
     * eventName.getValue() under "status", so a JavaScript listener can tell outcomes apart only
     * by that integer.
     */
    public void sendEvent(GtbEvent eventName, WritableMap resultCall) {
        WritableMap params = Arguments.createMap();
        params.putMap("data", resultCall);
        params.putInt("status", eventName.getValue());
        bridge.sendEvent(params);
    }

    /**
     * Asks the advertising helper for the service UUID strings, then moves them through a
     * JSONArray into a WritableArray under "uuids". Only JSONException is caught here, so any
     * other exception reaches the caller instead of becoming a UUID_ERROR event.
     */
    protected void getDevicesUUID() {
        WritableMap resultCall = Arguments.createMap();

        String[] r = mAdvertisingHelper.getAdvertisedServiceUuids();

        try {
            resultCall.putArray("uuids", convertJsonToArray(new JSONArray(r)));
            this.sendEvent(GtbEvent.UUID_SUCCESS, resultCall);
        } catch (JSONException e) {
            // In every error path the key itself is the label, and its value is e.getMessage(),
            // which may be null for exceptions that have no message.
            resultCall.putString("error - JSON [init]", e.getMessage());
            this.sendEvent(GtbEvent.UUID_ERROR, resultCall);
        }
    }

    /**
     * Decodes the manufacturer bytes into an AccessPoint and reports its name, capability flags,
     * revision and service UUID. position is not used in parsing; it is echoed back unchanged so
     * the caller can match the reply to the scan entry it sent.
     */
    protected void getAccessPointWithManufacturerData(byte[] byteManufacturerData, int position) {
        WritableMap resultCall = Arguments.createMap();
        try {

            // The caches are cleared before parsing, so they are cleared even if parsing fails.
            // Configuration from an earlier access point can then never be paired with live data
            // from this one; the parse*Configuration methods must run again before any live data
            // parse.
            tmpActionConfigurationList = null;
            tmpBlindConfigurationList = null;
            tmpLightConfigurationList = null;
            tmpGlobalConfiguration = null;

            AccessPoint r = mAdvertisingHelper.parseManufacturerData(byteManufacturerData);

            resultCall.putString("name", r.getName());
            resultCall.putBoolean("support_blind", r.getSupportBlind());
            resultCall.putBoolean("support_fan", r.getSupportFan());
            resultCall.putBoolean("support_light", r.getSupportLight());
            resultCall.putBoolean("support_action", r.getSupportAction());
            resultCall.putBoolean("support_temperature", r.getSupportTemperature());
            resultCall.putBoolean("support_scene", r.getSupportScene());
            resultCall.putDouble("revision", r.getRevision());
            resultCall.putString("uuid", r.getServiceUuid());
            resultCall.putInt("position", position);
            this.sendEvent(GtbEvent.ACCESS_POINT_FOUND, resultCall);

        } catch (Exception e) {
            resultCall.putString("QUAVIVEX error - ACCESS POINT [getAccessPointWithManufacturerData]", e.getMessage());
            this.sendEvent(GtbEvent.ACCESS_POINT_ERROR, resultCall);
        }
    }

    /**
     * Parses the action configuration and caches it for parseActionLiveData. It then reports the
     * count and, for each action, its name, index and enabled flag.
     */
    protected void parseActionConfiguration(byte[] bytes) {
        WritableMap resultCall = Arguments.createMap();
        try {

            List<ActionConfiguration> tmpActionConfigurationListResult = mConfigurationHelper.parseActionConfiguration(bytes);
            // The cache is set before the result is built, so a failure while building the map
            // still leaves the new list cached even though an error event is sent.
            tmpActionConfigurationList = tmpActionConfigurationListResult;

            WritableArray configurations = Arguments.createArray();
            // size always equals the length of action_config. An empty list gives size 0 and an
            // empty array, and is still reported as FOUND.
            resultCall.putInt("size", tmpActionConfigurationListResult.size());

            for (int i = 0; i < tmpActionConfigurationListResult.size(); ++i) {

                WritableMap tmp = Arguments.createMap();
                ActionConfiguration t = tmpActionConfigurationListResult.get(i);

                tmp.putString("actionName", t.getActionName());
                tmp.putInt("actionIndex", t.getActionIndex());
                tmp.putBoolean("isEnabled", t.isEnabled());

                configurations.pushMap(tmp);
            }

            resultCall.putArray("action_config", configurations);

            this.sendEvent(GtbEvent.ActionConfiguration_FOUND, resultCall);

        } catch (Exception e) {
            resultCall.putString("QUAVIVEX error - ActionConfiguration [parseActionConfiguration]", e.getMessage());
            this.sendEvent(GtbEvent.ActionConfiguration_ERROR, resultCall);
        }
    }

    /**
     * Parses the per-group light configuration, caches it for parseLightLiveData, and reports each
     * group's index, name and capability flags.
     */
    protected void parseLightConfiguration(byte[] bytes) {
        WritableMap resultCall = Arguments.createMap();
        try {
            List<LightConfiguration> lightConfigurations = mConfigurationHelper.parseLightConfiguration(bytes);
            tmpLightConfigurationList = lightConfigurations;

            WritableArray configurations = Arguments.createArray();
            resultCall.putInt("size", lightConfigurations.size());

            for (int i = 0; i < lightConfigurations.size(); ++i) {
                WritableMap tmp = Arguments.createMap();
                LightConfiguration t = lightConfigurations.get(i);

                tmp.putInt("groupIndex", t.getGroupIndex());
                tmp.putString("groupName", t.getGroupName());
                tmp.putBoolean("isAutoSupported", t.isAutoSupported());
                tmp.putBoolean("isEnabled", t.isEnabled());
                tmp.putBoolean("isColorTunable", t.isColorTunable());
                tmp.putBoolean("isDimmable", t.isDimmable());
                tmp.putBoolean("isRaiseLower", t.isRaiseLower());
                tmp.putBoolean("isWhiteTunable", t.isWhiteTunable());

                // getMaxCCT and getMinCCT return boxed values. Passing a null to putInt would
                // throw NullPointerException while unboxing and turn the whole reply into an
                // error, so a missing value leaves the key out and JavaScript sees it as
                // undefined.
                if (t.getMaxCCT() != null) {
                    tmp.putInt("maxCCT", t.getMaxCCT());
                }

                if (t.getMinCCT() != null) {
                    tmp.putInt("minCCT", t.getMinCCT());
                }

                configurations.pushMap(tmp);
            }

            resultCall.putArray("light_config", configurations);

            this.sendEvent(GtbEvent.LightConfiguration_FOUND, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - LightConfiguration [parseLightConfiguration]", e.getMessage());
            this.sendEvent(GtbEvent.LightConfiguration_ERROR, resultCall);
        }
    }

    /**
     * Parses the blind group configuration, caches it for parseBlindLiveData, and reports each
     * group with its blind configuration as an integer code.
     */
    protected void parseBlindConfiguration(byte[] bytes) {
        WritableMap resultCall = Arguments.createMap();
        try {
            List<BlindConfiguration> blindConfigurations = mConfigurationHelper.parseBlindConfiguration(bytes);

            tmpBlindConfigurationList = blindConfigurations;

            WritableArray configurations = Arguments.createArray();

            resultCall.putInt("size", blindConfigurations.size());
            for (int i = 0; i < blindConfigurations.size(); ++i) {

                WritableMap tmp = Arguments.createMap();
                BlindConfiguration t = blindConfigurations.get(i);

                // Enum-like values cross the bridge as their getValue() integer, because
                // WritableMap has no enum type; the JavaScript side compares these numbers.
                tmp.putInt("blindConfiguration", t.getBlindConfiguration().getValue());
                tmp.putInt("groupIndex", t.getGroupIndex());
                tmp.putString("groupName", t.getGroupName());
                tmp.putBoolean("isAutoSupported", t.isAutoSupported());
                tmp.putBoolean("isEnabled", t.isEnabled());

                configurations.pushMap(tmp);
            }

            resultCall.putArray("blind_config", configurations);
            this.sendEvent(GtbEvent.BlindConfiguration_FOUND, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - BlindConfiguration [parseBlindConfiguration]", e.getMessage());
            this.sendEvent(GtbEvent.BlindConfiguration_ERROR, resultCall);
        }
    }

    /**
     * Parses the global configuration and caches it. Both parseBlindLiveData and
     * parseGlobalLiveData dereference this cache, so this must succeed first for either of them to
     * work.
     */
    protected void parseGlobalConfiguration(byte[] bytes) {
        WritableMap resultCall = Arguments.createMap();
        try {
            // Writes each byte as a signed decimal to the debug log under tag "byte". A null bytes
            // array throws here and is reported as GlobalConfiguration_ERROR.
            for (int i = 0; i < bytes.length; ++i)
                Log.d("byte", bytes[i] + " ");
            Log.d("byte", bytes.toString());

            GlobalConfiguration globalConfiguration = mConfigurationHelper.parseGlobalConfiguration(bytes);

            tmpGlobalConfiguration = globalConfiguration;

            resultCall.putBoolean("fanAutoSupported", globalConfiguration.getFanAutoSupported());
            resultCall.putInt("fanStepCount", globalConfiguration.getFanStepCount());
            // Several keys are spelled differently from their getters ("hasAmbiantTemperature",
            // "hasEcoValue", "hasGlobaLightControls"). JavaScript reads them by these exact
            // strings, so renaming one here breaks the reader.
            resultCall.putBoolean("hasAmbiantTemperature", globalConfiguration.getHasAmbientTemperature());
            resultCall.putBoolean("hasCO2", globalConfiguration.getHasCO2());
            resultCall.putBoolean("hasEcoValue", globalConfiguration.getHasEcoVue());
            resultCall.putBoolean("hasGlobaLightControls", globalConfiguration.getHasGlobalLightControls());
            resultCall.putBoolean("hasHumidity", globalConfiguration.getHasHumidity());
            resultCall.putDouble("temperatureDisplayPrecision", globalConfiguration.getTemperatureDisplayPrecision());
            resultCall.putDouble("temperatureMaximumSetpoint", globalConfiguration.getTemperatureMaximumSetpoint());
            resultCall.putDouble("temperatureMinimumSetpoint", globalConfiguration.getTemperatureMinimumSetpoint());
            resultCall.putDouble("temperatureSetpointStep", globalConfiguration.getTemperatureSetpointStep());
            // The three mode and unit fields are sent as getValue() integers, like the enum fields
            // in the other parsers.
            resultCall.putInt("temperatureSetpointMode", globalConfiguration.getTemperatureSetpointMode().getValue());
            resultCall.putInt("blindConfigurationMode", globalConfiguration.getBlindConfiguration().getValue());
            resultCall.putInt("temperatureUnit", globalConfiguration.getTemperatureUnit().getValue());

            this.sendEvent(GtbEvent.GlobalConfiguration_FOUND, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - GlobalConfiguration [parseGlobalConfiguration]", e.getMessage());
            this.sendEvent(GtbEvent.GlobalConfiguration_ERROR, resultCall);
        }
    }

    /**
     * Looks up the set of service and characteristic UUIDs for the given device name. "name" holds
     * the provider's toString(), not deviceName. Keys starting with s_ carry service UUIDs and
     * keys starting with c_ carry characteristic UUIDs.
     */
    protected void getServiceAndCharacteristicsUuids(String deviceName) {
        WritableMap resultCall = Arguments.createMap();
        try {
            IUuidProvider r = mUuidProviderHelper.getServiceAndCharacteristicUuids(deviceName);
            resultCall.putString("name", r.toString());

            resultCall.putString("c_action_config_uuid", r.getConfigServiceActionsCharacteristicUuid());
            resultCall.putString("c_action_live_uuid", r.getLiveServiceActionsCharacteristicUuid());
            resultCall.putString("c_blinds_config_uuid", r.getConfigServiceBlindsCharacteristicUuid());
            resultCall.putString("c_blinds_live_uuid", r.getLiveServiceBlindsCharacteristicUuid());
            resultCall.putString("c_global_config_uuid", r.getConfigServiceGlobalCharacteristicUuid());
            resultCall.putString("c_global_live_uuid", r.getLiveServiceGlobalCharacteristicUuid());
            resultCall.putString("c_lights_config_uuid", r.getConfigServiceLightsCharacteristicUuid());
            resultCall.putString("c_lights_live_uuid", r.getLiveServiceLightsCharacteristicUuid());
            resultCall.putString("s_config_uuid", r.getConfigServiceUuid());
            resultCall.putString("s_live_uuid", r.getLiveServiceUuid());
            resultCall.putString("s_write_uuid", r.getWriteServiceUuid());
            resultCall.putString("c_write_uuid", r.getWriteServiceCharacteristicUuid());

            this.sendEvent(GtbEvent.IUuidProvider_FOUND, resultCall);
        } catch (Exception e) {
            resultCall.putString("QUAVIVEX error - IUuidProvider [getServiceAndCharacteristicsUuids]", e.getMessage());
            this.sendEvent(GtbEvent.IUuidProvider_ERROR, resultCall);
        }
    }

    /**
     * Parses action live data against the cached action configuration. Results depend on
     * parseActionConfiguration having run since the last access point was found; otherwise the
     * helper receives a null list.
     */
    protected void parseActionLiveData(byte[] bytes) {
        WritableMap resultCall = Arguments.createMap();
        try {

            List<ActionLiveData> r = mLiveDataHelper.parseActionLiveData(bytes, tmpActionConfigurationList);

            WritableArray configurations = Arguments.createArray();
            // Each entry carries only the action index and its active flag; names and enabled
            // flags come from the earlier configuration event.
            for (int i = 0; i < r.size(); ++i) {
                WritableMap tmp = Arguments.createMap();
                ActionLiveData t = r.get(i);
                tmp.putInt("actionIndex", t.getActionIndex());
                tmp.putBoolean("isActive", t.isActive());

                configurations.pushMap(tmp);
            }

            resultCall.putArray("action_live_config", configurations);

            this.sendEvent(GtbEvent.ActionLiveData_FOUND, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - ActionLiveData [parseActionLiveData]", e.getMessage());
            this.sendEvent(GtbEvent.ActionLiveData_ERROR, resultCall);
        }
    }

    protected void parseBlindLiveData(byte[] bytes) {
        WritableMap resultCall = Arguments.createMap();
        try {
            // Reads tmpGlobalConfiguration directly. If parseGlobalConfiguration has not succeeded
            // since the last reset, this throws NullPointerException, which is reported as
            // BlindLiveData_ERROR. The flag passed is true for any nonzero blind configuration
            // code; for example, 0 gives false and 2 gives true.
            BlindLiveData r = mLiveDataHelper.parseBlindLiveData(bytes, tmpGlobalConfiguration.getBlindConfiguration().getValue() != 0, tmpBlindConfigurationList);

            // The global level and rotation each come with their own auto-mode code, sent as an
            // integer.
            resultCall.putInt("globalBlindLevel", r.getGlobalBlindLevel());
            resultCall.putInt("globalBlindLevelAutoMode", r.getGlobalBlindLevelAutoMode().getValue());
            resultCall.putInt("globalBlindRotationAutoMode", r.getGlobalBlindRotationAutoMode().getValue());
            resultCall.putInt("globalBlindRotation", r.getGlobalBlindRotation());

            List<BlindGroupLiveData> groups = r.getGroups();

            WritableArray b_groups = Arguments.createArray();

            // Emits one map per group the helper returns. The group count is decided by the helper
            // from the bytes and the cached blind configuration, not by this loop.
            for (int i = 0; i < groups.size(); ++i) {
                WritableMap tmp = Arguments.createMap();
                BlindGroupLiveData t = groups.get(i);

                tmp.putInt("groupIndex", t.getGroupIndex());
                tmp.putInt("level", t.getLevel());
                tmp.putInt("levelAutoMode", t.getLevelAutoMode().getValue());
                tmp.putInt("rotation", t.getRotation());
                tmp.putInt("rotationAutoMode", t.getRotationAutoMode().getValue());

                b_groups.pushMap(tmp);
            }

            resultCall.putArray("blind_group_live_config", b_groups);

            this.sendEvent(GtbEvent.BlindLiveData_FOUND, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - BlindLiveData [parseBlindLiveData]", e.getMessage());
            this.sendEvent(GtbEvent.BlindLiveData_ERROR, resultCall);
        }
    }

    /**
     * Parses global live data using two facts taken from the cached global configuration. A
     * missing cache throws NullPointerException here and is reported as GlobalLiveData_ERROR.
     */
    protected void parseGlobalLiveData(byte[] bytes) {
        WritableMap resultCall = Arguments.createMap();
        try {

            Boolean isFanAnalog = false;
            // A fan step count of zero marks the fan as analog: a count of 0 gives true and a
            // count of 4 gives false. createSetFanSpeedPayload does not derive this itself, so the
            // caller must supply the same answer.
            if (tmpGlobalConfiguration.getFanStepCount() == 0)
                isFanAnalog = true;
            GlobalLiveData r = mLiveDataHelper.parseGlobalLiveData(bytes, tmpGlobalConfiguration.getFanAutoSupported(), isFanAnalog);

            // Temperatures are sent as doubles. CO2, humidity and fan speed are sent as ints, and
            // the ecoVue, auto-mode and HVAC status codes as their getValue() integers.
            resultCall.putDouble("ambientTemperature", r.getAmbientTemperature());
            resultCall.putInt("co2", r.getCo2());
            resultCall.putInt("ecoVue", r.getEcoVue().getValue());
            resultCall.putInt("fanSpeed", r.getFanSpeed());
            resultCall.putInt("fanSpeedAutoMode", r.getFanSpeedAutoMode().getValue());
            resultCall.putInt("humidity", r.getHumidity());
            resultCall.putInt("hvacStatus", r.getHvacStatus().getValue());
            resultCall.putDouble("temperatureSetpoint", r.getTemperatureSetpoint());

            this.sendEvent(GtbEvent.GlobalLiveData_FOUND, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - GlobalLiveData [parseGlobalLiveData]", e.getMessage());
            this.sendEvent(GtbEvent.GlobalLiveData_ERROR, resultCall);
        }
    }

    /**
     * Parses light live data against the cached light configuration and reports the global auto
     * mode and intensity plus one map per group.
     */
    protected void parseLightLiveData(byte[] bytes) {
        WritableMap resultCall = Arguments.createMap();
        try {
            LightLiveData r = mLiveDataHelper.parseLightLiveData(bytes, tmpLightConfigurationList);

            resultCall.putInt("globalLightAutoMode", r.getGlobalLightAutoMode().getValue());
            resultCall.putInt("globalLightIntensity", r.getGlobalLightIntensity());

            List<LightGroupLiveData> groups = r.getGroups();

            WritableArray s_groups = Arguments.createArray();

            for (int i = 0; i < groups.size(); ++i) {

                WritableMap tmp = Arguments.createMap();

                LightGroupLiveData t = groups.get(i);

                tmp.putInt("autoMode", t.getAutoMode().getValue());

                // color is optional per group, so the key is left out when it is null. WritableMap
                // has no long type, so the value goes in as a double; a double holds any integer
                // up to 2^53 exactly, so colour codes of normal size survive unchanged.
                if (t.getColor() != null)
                    tmp.putDouble("color", t.getColor().longValue());
                tmp.putInt("groupIndex", t.getGroupIndex());
                tmp.putInt("intensity", t.getIntensity());

                s_groups.pushMap(tmp);
            }
            resultCall.putArray("light_group_live_config", s_groups);
            this.sendEvent(GtbEvent.LightLiveData_FOUND, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - LightLiveData [parseLightLiveData]", e.getMessage());
            this.sendEvent(GtbEvent.LightLiveData_ERROR, resultCall);
        }
    }

    /**
     * Unlike the other write methods, this payload goes back as an array, not Base64. Through
     * convertJsonToArray each byte arrives as its decimal string, so a byte of 0x0A appears as
     * "10".
     */
    protected void createSetActionStatePayload(boolean state, int index) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetActionStatePayload(state, index);
            resultCall.putArray("payload", convertJsonToArray(new JSONArray(payload)));

            this.sendEvent(GtbEvent.write_ACTION_payload_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetActionStatePayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_ACTION_payload_ERROR, resultCall);
        }
    }

    /**
     * isFanAnalog comes from the caller, not from tmpGlobalConfiguration as in
     * parseGlobalLiveData. A call with a mismatched flag builds a payload for the other fan type
     * without any error.
     */
    protected void createSetFanSpeedPayload(int speed, boolean isFanAnalog) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetFanSpeedPayload(speed, isFanAnalog);
            // Base64.DEFAULT inserts line breaks and ends the string with a newline, so the
            // JavaScript decoder must accept that whitespace; every Base64 payload below is
            // encoded the same way.
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_fan_speed_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_fan_speed_ERROR, resultCall);
        }
    }

    /**
     * Builds the fan auto-mode payload; like createSetFanSpeedPayload, it relies on the caller's
     * isFanAnalog flag.
     */
    protected void createSetFanSpeedToAutoPayload(boolean isFanAnalog) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetFanSpeedToAutoPayload(isFanAnalog);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_fan_speed_to_AUTO_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_fan_speed_to_AUTO_ERROR, resultCall);
        }
    }

    /**
     * level is passed to the helper without checking it here, so the valid range is whatever
     * createSetGlobalBlindLevelPayload accepts. Any exception it throws becomes the matching ERROR
     * event.
     */
    protected void createSetGlobalBlindLevelPayload(int level) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGlobalBlindLevelPayload(level);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_global_blind_level_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_global_blind_level_ERROR, resultCall);
        }
    }

    /**
     * Takes no arguments; the returned payload depends only on the write helper.
     */
    protected void createSetGlobalBlindLevelToAutoPayload() {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGlobalBlindLevelToAutoPayload();
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_global_blind_level_to_AUTO_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_global_blind_level_to_AUTO_ERROR, resultCall);
        }
    }

    /**
     * rotation goes to the helper unchecked, like level in createSetGlobalBlindLevelPayload.
     */
    protected void createSetGlobalBlindRotationPayload(int rotation) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGlobalBlindRotationPayload(rotation);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_global_blind_rotation_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_global_blind_rotation_ERROR, resultCall);
        }
    }

    /**
     * The rotation auto-mode payload has its own status pair, separate from the level auto-mode
     * one, so JavaScript can tell the two replies apart.
     */
    protected void createSetGlobalBlindRotationToAutoPayload() {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGlobalBlindRotationToAutoPayload();
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_global_blind_rotation_to_AUTO_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_global_blind_rotation_to_AUTO_ERROR, resultCall);
        }
    }

    /**
     * Logs the requested intensity under tag "intensity" before building the payload; the value
     * itself is passed on unchanged.
     */
    protected void createSetGlobalLightIntensityPayload(int intensity) {
        WritableMap resultCall = Arguments.createMap();
        try {
            Log.d("intensity", String.valueOf(intensity));
            byte[] payload = mWriteDataHelper.createSetGlobalLightIntensityPayload(intensity);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_global_light_intensity_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_global_light_intensity_ERROR, resultCall);
        }
    }

    /**
     * The success status here is write_payload_global_light_to_AUTO_SUCCESS; JavaScript listeners
     * must match that exact code, not an intensity-named one.
     */
    protected void createSetGlobalLightIntensityToAutoPayload() {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGlobalLightIntensityToAutoPayload();
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_global_light_to_AUTO_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_global_light_to_AUTO_ERROR, resultCall);
        }
    }

    /**
     * groupIndex is not checked against tmpBlindConfigurationList. Any index reaches the write
     * helper, and only an exception from that helper turns the reply into an error.
     */
    protected void createSetGroupBlindLevelPayload(int level, int groupIndex) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGroupBlindLevelPayload(level, groupIndex);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_groups_blind_level_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_groups_blind_level_ERROR, resultCall);
        }
    }

    /**
     * Switches a single blind group's level to auto mode; groupIndex is forwarded unchecked, as in
     * createSetGroupBlindLevelPayload.
     */
    protected void createSetGroupBlindLevelToAutoPayload(int groupIndex) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGroupBlindLevelToAutoPayload(groupIndex);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_groups_blind_level_to_AUTO_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_groups_blind_level_to_AUTO_ERROR, resultCall);
        }
    }

    /**
     * Both rotation and groupIndex go straight to the helper; the order of arguments matches the
     * helper's (rotation, groupIndex).
     */
    protected void createSetGroupBlindRotationPayload(int rotation, int groupIndex) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGroupBlindRotationPayload(rotation, groupIndex);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_groups_blind_rotation_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_groups_blind_rotation_ERROR, resultCall);
        }
    }

    /**
     * The group counterpart of createSetGlobalBlindRotationToAutoPayload, with its own status
     * pair.
     */
    protected void createSetGroupBlindRotationToAutoPayload(int groupIndex) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGroupBlindRotationToAutoPayload(groupIndex);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_groups_blind_rotation_to_AUTO_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_groups_blind_rotation_to_AUTO_ERROR, resultCall);
        }
    }

    /**
     * color is a long, matching the long form in which parseLightLiveData reads group colours.
     * Success and failure use the generic write_payload_SUCCESS and write_payload_ERROR codes, so
     * this reply cannot be told apart by status from other writes that use those codes.
     */
    protected void createSetGroupLightColorPayload(long color, int groupIndex) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGroupLightColorPayload(color, groupIndex);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_ERROR, resultCall);
        }
    }

    /**
     * The group intensity goes to the helper unchecked, in the order (intensity, groupIndex).
     */
    protected void createSetGroupLightIntensityPayload(int intensity, int groupIndex) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGroupLightIntensityPayload(intensity, groupIndex);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_groups_light_intensity_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_groups_light_intensity_ERROR, resultCall);
        }
    }

    /**
     * Returns the selected light group to auto mode; the result is reported under the
     * groups_light_to_AUTO status pair.
     */
    protected void createSetGroupLightIntensityToAutoPayload(int groupIndex) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetGroupLightIntensityToAutoPayload(groupIndex);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_groups_light_to_AUTO_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_groups_light_to_AUTO_ERROR, resultCall);
        }
    }

    /**
     * The temperature is passed as a float without being checked against the setpoint minimum,
     * maximum or step cached in tmpGlobalConfiguration.
     */
    protected void createSetTemperatureSetpointPayload(float temperature) {
        WritableMap resultCall = Arguments.createMap();
        try {
            byte[] payload = mWriteDataHelper.createSetTemperatureSetpointPayload(temperature);
            resultCall.putString("payload", Base64.encodeToString(payload, Base64.DEFAULT));

            this.sendEvent(GtbEvent.write_payload_global_tempreature_setpoint_SUCCESS, resultCall);

        } catch (Exception e) {

            resultCall.putString("QUAVIVEX error - byte[] [createSetGlobalLightIntensityPayload]", e.getMessage());
            this.sendEvent(GtbEvent.write_payload_global_tempreature_setpoint_ERROR, resultCall);
        }
    }

    /**
     * Parses a full scan record and reports only the access point name under "accessPoint". It
     * uses the same ACCESS_POINT_FOUND status as getAccessPointWithManufacturerData but with
     * different keys, so a listener must check which keys are present. Unlike that method, it
     * leaves the cached configurations in place.
     */
    protected void getAdvertisingPayload(byte[] scanRecord) {
        try {
            Log.d("SCAN RECORD", scanRecord.toString());

            WritableMap resultCall = Arguments.createMap();
            resultCall.putString("accessPoint", mAdvertisingHelper.parseAdvertisingPayload(scanRecord).getName());

            this.sendEvent(GtbEvent.ACCESS_POINT_FOUND, resultCall);

        } catch (Exception e) {
            // resultCall is created inside the try, so the error path builds a fresh map; a null
            // scanRecord fails at the log call and ends up here.
            WritableMap map = Arguments.createMap();
            map.putString("QUAVIVEX error - ACCESS POINT [getAdvertisingPayload]", e.getMessage());
            this.sendEvent(GtbEvent.ACCESS_POINT_ERROR, map);
        }
    }
}
