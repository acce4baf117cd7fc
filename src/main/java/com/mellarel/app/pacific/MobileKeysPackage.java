/*
 * Registers the app's native modules with React Native: each call to createNativeModules builds
 * four new modules over the same ReactApplicationContext.
 */
package com.mellarel.app.pacific;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mellarel.app.pacific.Quavivex.QuavivexBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's ReactPackage: creates the native modules that JavaScript calls by name.
 */
public class MobileKeysPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new NativeUtilsModule(reactContext));
        modules.add(new MobileKeysBridge(reactContext));
        modules.add(new QuavivexBridge(reactContext));
        modules.add(new com.mellarel.app.pacific.STiD.STiDBridge(reactContext));
        return modules;
    }

    /**
     * Asks the current activity for the location permission that scanning needs; request code 10
     * is IntegrationActivity's REQUEST_LOCATION_PERMISSION.
     */
    public Activity getActivity(ReactApplicationContext reactContext) {
        // The permission request is asynchronous and its answer goes to the activity's
        // onRequestPermissionsResult, so the returned activity tells nothing about whether access
        // was granted.
        Activity activity = reactContext.getCurrentActivity();
        ActivityCompat.requestPermissions(activity,
                new String[] { "android.permission.ACCESS_COARSE_LOCATION" }, IntegrationActivity.REQUEST_LOCATION_PERMISSION);
        return activity;
    }
}
