/*
 * Two static checks made before a server exchange. isCompromised looks for a test-keys build tag
 * or an su binary at three fixed paths. isDeviceBusy asks the ArcBlue singleton whether a reader
 * exchange is running.
 */
package com.evrivo.developmentkit;

import android.os.Build;

import java.io.File;

/**
 * Checks of the phone's state before an exchange with a card server.
 */
final class DeviceStateChecker {

    // A test-keys build or an su binary: the phone can't be trusted with card keys
    static boolean isCompromised() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Any one path that exists is enough.
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    // A reader exchange is running
    static boolean isDeviceBusy() {
        ArcBlue arcBlue = ArcBlue.getInstance();
        // False while no ArcBlue instance exists.
        return arcBlue != null && arcBlue.isBusy();
    }
}
