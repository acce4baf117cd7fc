/*
 * Exposes one React Native call, under the module name NativeUtilsManager, that sets the launcher
 * icon badge number through ShortcutBadger. The activity-result and new-intent callbacks it
 * implements do nothing.
 */
package com.mellarel.app.pacific;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.onesignal.shortcutbadger.ShortcutBadger;

public class NativeUtilsModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    public final int VIDEO_CODE = 1;
    private Context context = null;

    public NativeUtilsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "NativeUtilsManager";
    }

    @ReactMethod
    public void changeBageCounter(int count) {
        // The context is the React application context taken in the constructor; when it is null
        // the badge update is skipped rather than passed to ShortcutBadger.
        if(this.context != null){
            ShortcutBadger.applyCount(this.context, count);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
