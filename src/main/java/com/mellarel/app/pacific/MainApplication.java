/*
 * React Native asks getPackages for its native packages, and this app supplies MobileKeysPackage
 * alone.
 */
package com.mellarel.app.pacific;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * The app's Application: hands React Native the package that creates the native modules.
 */
public class MainApplication extends Application implements ReactApplication {

    @Override
    public List<ReactPackage> getPackages() {
        // singletonList is immutable, so callers cannot add packages to it.
        return Collections.singletonList(new MobileKeysPackage());
    }
}
