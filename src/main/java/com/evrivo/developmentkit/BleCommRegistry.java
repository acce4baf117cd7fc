/*
 * Registration only initializes CommandRouter with the given context; listeners are added
 * separately through ArcBlue.addListener.
 */
package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Sets up the relay of reader communication events for a component that listens to them.
 */
final class BleCommRegistry {

    // The listener itself is added through ArcBlue.addListener; this readies the router that
    // delivers the events on the main thread.
    static void register(Context context, ArcBlue arcBlue) {
        CommandRouter.initialize(context);
    }
}
