/*
 * Forwards each JavaScript call one-to-one to a single QuavivexActivity that the constructor
 * creates and holds for the bridge's lifetime. That activity is given this bridge so it can report
 * results through sendEvent, which emits on the React device event emitter. Inputs are converted
 * without checks. Malformed Base64 makes decode throw IllegalArgumentException, and a non-numeric,
 * empty or out-of-range string makes the parse calls throw NumberFormatException, in both cases
 * before the activity is reached.
 */
package com.mellarel.app.pacific.Quavivex;

import android.os.Looper;
import android.util.Base64;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * React Native module published to JS as "QuavivexModule". Base64 strings from JS are decoded to
 * bytes, and numeric strings are parsed before each call goes to QuavivexActivity. Results return
 * asynchronously as "QuavivexEvents".
 */
public class QuavivexBridge extends ReactContextBaseJavaModule {

    ReactApplicationContext rContext;
    private QuavivexActivity activity;

    public QuavivexBridge(ReactApplicationContext reactContext){
        super(reactContext);

        // Prepares a Looper for the constructing thread only if it has none, because
        // Looper.prepare throws when called a second time on one thread. This runs before
        // QuavivexActivity is built so that anything it creates on this thread that needs a Looper
        // finds one.
        if(Looper.myLooper() == null)
            Looper.prepare();

        rContext = reactContext;

        // QuavivexActivity receives this bridge as well as the React context.
        activity = new QuavivexActivity(reactContext, this);
    }

    @Override
    public String getName() {
        return "QuavivexModule";
    }

    @ReactMethod
    public void getAccessPointWithManufacturerData(String buffer, String slaveAddr){
        // The activity field is assigned in the constructor, so this check passes for any
        // constructed bridge.
        if(activity != null){
            // slaveAddr arrives as a decimal string, e.g. "12" becomes 12, while a hex form such
            // as "0x0C" makes parseInt throw.
            activity.getAccessPointWithManufacturerData(Base64.decode(buffer, Base64.DEFAULT), Integer.parseInt(slaveAddr));
        }
    }

    @ReactMethod
    public void getDevicesUUID(){
        if(activity != null){
            activity.getDevicesUUID();
        }
    }

    @ReactMethod
    public void getAdvertisingPayload(String adv){
        activity.getAdvertisingPayload(Base64.decode(adv, Base64.DEFAULT));
    }

    public void sendEvent(WritableMap map){
        // Without an active Catalyst instance the event is dropped silently rather than queued for
        // later delivery.
        if(!this.rContext.hasActiveCatalystInstance()){
            return;
        }

        this.rContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("QuavivexEvents", map);
    }

    @ReactMethod
    public void getServiceAndCharacteristicsUuids(String serviceUUID)
    {
        // The service UUID string is passed through unchanged, with no decoding.
        activity.getServiceAndCharacteristicsUuids(serviceUUID);
    }

    @ReactMethod
    public void parseActionConfiguration(String buffer){
        activity.parseActionConfiguration(Base64.decode(buffer, Base64.DEFAULT));
    }

    @ReactMethod
    public void parseGlobalConfiguration(String buffer){
        activity.parseGlobalConfiguration(Base64.decode(buffer, Base64.DEFAULT));
    }

    @ReactMethod
    public void parseBlindConfiguration(String buffer){
        activity.parseBlindConfiguration(Base64.decode(buffer, Base64.DEFAULT));
    }

    @ReactMethod
    public void parseLightConfiguration(String buffer){
        activity.parseLightConfiguration(Base64.decode(buffer, Base64.DEFAULT));
    }

    @ReactMethod
    public void parseActionLiveData(String buffer){
        activity.parseActionLiveData(Base64.decode(buffer, Base64.DEFAULT));
    }

    @ReactMethod
    public void parseBlindLiveData(String buffer){
        activity.parseBlindLiveData(Base64.decode(buffer, Base64.DEFAULT));
    }

    @ReactMethod
    public void parseGlobalLiveData(String buffer){
        activity.parseGlobalLiveData(Base64.decode(buffer, Base64.DEFAULT));
    }

    @ReactMethod
    public void parseLightLiveData(String buffer){
        activity.parseLightLiveData(Base64.decode(buffer, Base64.DEFAULT));
    }

    @ReactMethod
    public void createSetActionStatePayload(boolean onOff, int id){
        // onOff and id arrive already typed from JS, so unlike the numeric values of the other
        // setters nothing is parsed here.
        activity.createSetActionStatePayload(onOff, id);
    }

    @ReactMethod
    public void createSetGlobalLightIntensityPayload(String value){
        activity.createSetGlobalLightIntensityPayload(Integer.parseInt(value));
    }

    @ReactMethod
    public void createSetGlobalLightIntensityToAutoPayload(){
        activity.createSetGlobalLightIntensityToAutoPayload();
    }

    @ReactMethod
    public void createSetFanSpeedPayload(String value, Boolean isFanAnalog){
        // isFanAnalog is a boxed Boolean, so a null from JS is forwarded as null rather than
        // turned into false.
        activity.createSetFanSpeedPayload(Integer.parseInt(value), isFanAnalog);
    }

    @ReactMethod
    public void createSetFanSpeedToAutoPayload(Boolean isFanAnalog){
        activity.createSetFanSpeedToAutoPayload(isFanAnalog);
    }

    @ReactMethod
    public void createSetGlobalBlindLevelPayload(String value){
        activity.createSetGlobalBlindLevelPayload(Integer.parseInt(value));
    }

    @ReactMethod
    public void createSetGlobalBlindLevelToAutoPayload(){
        activity.createSetGlobalBlindLevelToAutoPayload();
    }

    @ReactMethod
    public void createSetGlobalBlindRotationPayload(String value){
        activity.createSetGlobalBlindRotationPayload(Integer.parseInt(value));
    }

    @ReactMethod
    public void createSetGlobalBlindRotationToAutoPayload(){
        activity.createSetGlobalBlindRotationToAutoPayload();
    }

    @ReactMethod
    public void createSetGroupBlindLevelPayload(String level, String id){
        // Level and group id are both parsed from decimal strings, e.g. "75" and "2" give 75 and
        // 2.
        activity.createSetGroupBlindLevelPayload(Integer.parseInt(level), Integer.parseInt(id));
    }

    @ReactMethod
    public void createSetGroupBlindLevelToAutoPayload(String id){
        activity.createSetGroupBlindLevelToAutoPayload(Integer.parseInt(id));
    }

    @ReactMethod
    public void createSetGroupBlindRotationPayload(String value, String id){
        activity.createSetGroupBlindRotationPayload(Integer.parseInt(value), Integer.parseInt(id));
    }

    @ReactMethod
    public void createSetGroupBlindRotationToAutoPayload(String id){
        activity.createSetGroupBlindRotationToAutoPayload(Integer.parseInt(id));
    }

    @ReactMethod
    public void createSetGroupLightColorPayload(String color, String id){
        // The color is parsed as a long, so values above Integer.MAX_VALUE are accepted, e.g.
        // "4294967295" parses where parseInt would throw.
        activity.createSetGroupLightColorPayload(Long.parseLong(color), Integer.parseInt(id));
    }

    @ReactMethod
    public void createSetGroupLightIntensityPayload(String value, String id){
        activity.createSetGroupLightIntensityPayload(Integer.parseInt(value), Integer.parseInt(id));
    }

    @ReactMethod
    public void createSetGroupLightIntensityToAutoPayload(String id){
        activity.createSetGroupLightIntensityToAutoPayload(Integer.parseInt(id));
    }

    @ReactMethod
    public void createSetTemperatureSetpointPayload(String value){
        // The setpoint is parsed as a float, so a fractional string such as "21.5" is kept as
        // 21.5, while the integer setters reject it.
        activity.createSetTemperatureSetpointPayload(Float.parseFloat(value));
    }
}
