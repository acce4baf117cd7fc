package com.mellarel.app.pacific;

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
        modules.add(new QuavivexBridge(reactContext));
        return modules;
    }
}
