/*
 * Exposes the reader functions to JavaScript as the React Native module STiDModule. The
 * constructor creates one STiDActivity, and every @ReactMethod forwards to it. Results come back
 * only as events: the activity calls sendEvent, which emits each map as an STiDEvents device event
 * when a JavaScript instance is active.
 */
package com.mellarel.app.pacific.STiD;

import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class STiDBridge extends ReactContextBaseJavaModule {
    ReactApplicationContext rContext;
    private STiDActivity activity;

    public STiDBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        // Gives this thread a Looper before STiDActivity builds its Handler, which needs one, only
        // when it has none, because a second Looper.prepare on one thread throws.
        if (Looper.myLooper() == null)
            Looper.prepare();
        this.rContext = reactContext;
        // Passing this lets the activity report every event through sendEvent.
        activity = new STiDActivity(reactContext , this);
    }

    @ReactMethod
    public void startBlueInstance(){
        activity.startBlueInstance();
    }

    @ReactMethod
    public void buttonRemotePress(String cardID, int button){
        activity.onRemoteButtonPressed(cardID, button);
    }

    @ReactMethod
    public void initSTiDBridge() {
        if(activity!=null)
            activity.init();
    }

    @ReactMethod
    public void downloadVcard(String uuid, String host) {
        activity.downloadVcard(uuid, host);
    }



    @ReactMethod
    public void refreshList() {
        activity.refreshListData();
    }

    @ReactMethod
    public void getPermissions() {
        activity.getPermissions();
    }

    @ReactMethod
    public void stopScan() { activity.stopScan();}


    /**
     * The boolean from the activity's startScan is dropped, so JavaScript learns that scanning
     * started only from the scanning event.
     */
    @ReactMethod
    public void startScan() { activity.startScan();}

    public void sendEvent(WritableMap map) {
        // Events raised while no JavaScript instance is active are dropped, not queued.
        if (!rContext.hasActiveCatalystInstance()) {
            return;
        }
        rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("STiDEvents", map);
    }

    @Override
    public String getName() {
        return "STiDModule";
    }
}
